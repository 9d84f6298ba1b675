/*
 * Time-stretches audio in real time using a fixed 16384-sample frame, with either plain windowed
 * overlap-add or a phase-locked phase vocoder. Incoming samples go into a per-channel input FIFO.
 * Each full frame is windowed, and for the vocoder also transformed, phase-adjusted and
 * inverse-transformed, then added into a summation buffer. After each frame the input advances by
 * the analysis hop and synthesis_hop_size finished samples move to the return buffer. Since
 * analysis hop = ceil(synthesis hop × speedup), speed 1.5 with an 8192 synthesis hop consumes
 * 12288 input samples for every 8192 output samples. Changing speed or algorithm rebuilds the
 * engine under the object lock, which drops buffered input and phase history.
 */
package eu.melvono.scientific.funplayer.dsp;

import android.support.annotation.Nullable;
import android.util.Log;

import eu.melvono.scientific.funplayer.MathTools;

import java.lang.reflect.Array;

import net.jafama.FastMath;

import org.jtransforms.fft.FloatFFT_1D;

public class TimeShiftEngine{

    /**
     * Set in initializeEngine as synthesis hop divided by analysis hop, so it is the reciprocal of
     * the speed up to ceil rounding; the vocoder scales each bin's phase advance by it.
     */
    private float time_stretch_factor; // 1.0 no time-stretching, < 1 speed up, > 1 slow down
    /**
     * Divisor applied to every windowed frame before it is summed; it is larger for the N/4
     * variants, where more frames overlap at each output sample.
     */
    private float volume_down_scaling_factor;
    /**
     * Playback speed; values above 1 make the analysis hop longer than the synthesis hop, so input
     * is consumed faster than output is produced.
     */
    private float speedup_factor;
    private int Fs;

    /**
     * Row count of every per-channel buffer; interleaved short input is split only for 1 or 2
     * channels.
     */
    private int N_channels;

    // FFT
    private final int N_window = 16384;
    /**
     * Sized for N_window; realForward leaves a packed half-spectrum with DC real at [0], Nyquist
     * real at [1], then re/im pairs for bins 1..N/2-1.
     */
    private FloatFFT_1D jtrans;

    // windows
    private float[] window;

    // buffers
    private final int N_max_input_samples = 40000;
    /**
     * Chooses between the OLA and vocoder paths in applyFilter, and the hop, window and scaling in
     * initializeEngine.
     */
    private TimeStretchAlgorithmType algorithmType;
    // N_window samples, also holds the packed output of the real to complex FFT
    private float[]  FFT_buffer;
    /**
     * Scratch half used by FFTshift to swap the two halves of a frame.
     */
    private float[] FFT_shift_buffer; // 8192
    /**
     * After the compute methods reorder the packed FFT output, index k is bin k for 0..N/2.
     */
    private float[] modulus_vec,phi_vec, temp_phase_vec; // 8193

    /**
     * Expected phase advance of each bin over one analysis hop, 2π·hop·n/N.
     */
    private float[] omega_vec;    // 8193
    /**
     * Analysis phases of the previous frame, per channel, used to measure each bin's phase
     * advance.
     */
    private float[][] phi0_vec;   // 2 x 8193
    private float[] delta_phi_vec;// 8193

    /**
     * Only the first n_spectral_peaks[ch] entries are valid, in ascending bin order.
     */
    private int[][] peak_location_vec; // 2 x 8193
    private int[][] peak_location_vec_prev; // 2 x 8193
    /**
     * Synthesis phase carried from frame to frame, per channel.
     */
    private float[][] psi_vec;  // 2 x 8193
    /**
     * Staging area for peak-locked phases before they replace psi_vec.
     */
    private float[][] psi2_vec; // 2 x 8193
    /**
     * Sized for two channels regardless of N_channels.
     */
    private int[] n_spectral_peaks;
    private int[] n_spectral_peaks_old;

    /**
     * Capacity is 40000 samples per channel; entries past input_buffer_entries are stale.
     */
    private float[][] input_buffer; // 2 x N_max, FIFO
    private int input_buffer_entries; // valid samples in input buffer
    /**
     * Overlap-add accumulator; its first synthesis hop is complete once a frame has been added.
     */
    private float[][] summation_buffer; // 2 x N_window samples

    /**
     * Allocated once and reused; each call writes from index 0.
     */
    private float[][] return_buffer; // 2 x N_max

    private int return_buffer_entries; // valid samples in the output buffer
    /**
     * Copy sources for System.arraycopy when clearing buffers; their 40000 length bounds how much
     * can be cleared in one copy.
     */
    private final int zero_array_int[]; // all zeros initialized array
    private final float zero_array_float[];

    private int synthesis_hop_size; // OLA hop size
    private int analysis_hop_size;
    private MathTools mathTools;
    /**
     * When true, setAlgorithmType swaps between the N_2 and N_4 variant according to
     * speedup_factor.
     */
    private boolean auto_select_active = false;

    {
        n_spectral_peaks = new int[]{0, 0};
        n_spectral_peaks_old = new int[]{0, 0};
    }

    private final String TAG = "TimeShiftEngine";

    private DSPReturnBuffer my_return_buffer;

    public TimeShiftEngine(int sample_rate,int numberOfChannels, float speed){
        Fs=sample_rate;
        N_channels= numberOfChannels;
        speedup_factor = speed;
        // initializeEngine needs a type to pick hops and window, so OLA_N_2 is the starting
        // choice.
        algorithmType = TimeStretchAlgorithmType.OLA_N_2;
        
        zero_array_int = new int[N_max_input_samples];
        zero_array_float = new float[N_max_input_samples];      
        
        for(int idx=0;idx<N_max_input_samples;idx++) {
            zero_array_int[idx]=0;
            zero_array_float[idx]=0.0f;
        }
                
        // Must come after the zero arrays are created, since the reset methods it calls copy from
        // zero_array_float.
        initializeEngine();
    }

    /**
     * Rebuilds all per-channel state from algorithmType and speedup_factor. Buffered input,
     * partial overlap-add output and phase history are dropped; the return buffer is kept and only
     * its count is reset.
     */
    private void initializeEngine(){
        switch (algorithmType) {
            case VOCODER_PHASE_LOCKED_N_2:
                synthesis_hop_size = N_window / 2;
                volume_down_scaling_factor = 1.05f;
                window = new MathTools().getRootHanningWindow(N_window);
                break;
            case VOCODER_PHASE_LOCKED_N_4:
                synthesis_hop_size = N_window / 4;
                volume_down_scaling_factor = 2.1f;
                window = new MathTools().getRootHanningWindow(N_window);
                break;
            case OLA_N_2:
                synthesis_hop_size = N_window / 2;
                window = new MathTools().getHannWindow(N_window, true);
                volume_down_scaling_factor = 1.1f;
                break;
            case OLA_N_4:
                synthesis_hop_size = N_window / 4;
                window = new MathTools().getHannWindow(N_window, true);
                volume_down_scaling_factor = 2.1f;
                break;
            // Reached for HPSS: only the hop changes, so window and scaling keep their previous
            // values.
            default:
                synthesis_hop_size = N_window / 4;
        }

        // Example: OLA_N_4 hop 4096 at speed 0.75 gives 3072; at 1.1 gives ceil(4505.6) = 4506.
        analysis_hop_size = (int)java.lang.Math.ceil((float)(synthesis_hop_size) * speedup_factor);
        // init jtransforms
        jtrans = new FloatFFT_1D(N_window);

        // init input and output buffer
        input_buffer = new float[N_channels][N_max_input_samples];

        // Allocates the return buffer only on the first call; later calls clear the used part.
        resetReturnBuffer();
        resetFFTBuffer();
        input_buffer_entries = 0;

        summation_buffer = new float[N_channels][N_window];

        phi_vec = new float[N_window/2+1];
        modulus_vec = new float[N_window/2+1];
        delta_phi_vec = new float[N_window/2+1];
        temp_phase_vec = new float[N_window/2+1];

        phi0_vec = new float[N_channels][N_window/2+1];
        psi_vec= new float[N_channels][N_window/2+1];
        psi2_vec= new float[N_channels][N_window/2+1];

        peak_location_vec = new int[N_channels][N_window/2+1];
        peak_location_vec_prev = new int[N_channels][N_window/2+1];

        // initialize buffers
        for(int m=0;m<N_channels;m++) {
            for (int n = 0; n < N_window / 2 + 1; n++) {
                phi0_vec[m][n] = 0.0f;
            }
            for (int n = 0; n < N_window / 2 + 1; n++) {
                psi_vec[m][n] = 0.0f;
            }
            for (int n = 0; n < N_window / 2 + 1; n++) {
                psi2_vec[m][n] = 0.0f;
            }
            for (int n = 0; n < N_window / 2 + 1; n++) {
                peak_location_vec[m][n] = 0;
            }
            for (int n = 0; n < N_window / 2 + 1; n++) {
                peak_location_vec_prev[m][n] = 0;
            }
        }
        for(int m=0;m<N_channels;m++){
            for(int n=0;n<N_window;n++){
                summation_buffer[m][n]=0.0f;
            }
        }

        // Reads analysis_hop_size, so it has to run after the hop is computed.
        initializeOmegaVec();

        // For 4096 and 4506 this gives about 0.909, so each phase advance shrinks to match the
        // shorter output hop.
        time_stretch_factor = (float) synthesis_hop_size /(float) analysis_hop_size;
        mathTools = new MathTools();

        my_return_buffer = new DSPReturnBuffer();

        // Only indexes 0 and 1 exist in these arrays.
        n_spectral_peaks[0]=0;
        n_spectral_peaks[1]=0;
        n_spectral_peaks_old[0]=0;
        n_spectral_peaks_old[1]=0;
    }


    /**
     * Every call rebuilds the engine, so audio already buffered is lost each time the speed
     * changes.
     */
    public void setSpeedUpFactor(float speedUpFactor){
        synchronized (this){
            this.speedup_factor = speedUpFactor;
            if (!auto_select_active){
                initializeEngine();
            } else {
                // Passing the current type lets auto-select move between the N_2 and N_4 variant
                // for the new speed, and that call also reinitialises.
                setAlgorithmType(this.algorithmType);
            }
        }
    }

    /**
     * With auto-select on, the call takes newType's family and switches between its N_2 and N_4
     * variant at fixed speed thresholds.
     */
    public void setAlgorithmType(TimeStretchAlgorithmType newType){
        synchronized (this) {
            if (!auto_select_active){
                algorithmType = newType;
            } else {
                algorithmType = newType;
                // automatically switch algorithms depending on the set time stretching factor
                switch (newType){
                    case VOCODER_PHASE_LOCKED_N_2:
                        if (speedup_factor > 1.0) algorithmType = TimeStretchAlgorithmType.VOCODER_PHASE_LOCKED_N_4;
                        break;
                    case VOCODER_PHASE_LOCKED_N_4:
                        if (speedup_factor < 1.0) algorithmType = TimeStretchAlgorithmType.VOCODER_PHASE_LOCKED_N_2;
                        break;
                    case OLA_N_2:
                        if (speedup_factor > 1.35) algorithmType = TimeStretchAlgorithmType.OLA_N_4;
                        break;
                    case OLA_N_4:
                        if (speedup_factor <= 1.35) algorithmType = TimeStretchAlgorithmType.OLA_N_2;
                        break;
                }
            }
            initializeEngine();
        }
    }

    public void setAutoSelect(boolean isActive){
        // Neither locks nor reinitialises; the mode takes effect at the next setSpeedUpFactor or
        // setAlgorithmType call.
        this.auto_select_active = isActive;
    }

    // apply time stretching in real-time
    // return: audio buffer for playback
    public DSPReturnBuffer applyFilter(int samplesRead, short[] inSamples) {

        // Near speed 1 the samples are only deinterleaved into the return buffer and skip the
        // FIFO; samplesRead counts shorts across all channels.
        if (!isTimeStretchingActive()){
            return passOnSamplesWithoutProcessing(samplesRead,inSamples);
        }

        if (samplesRead < 1 || inSamples == null){
            return null;
        }
        // Frames are processed only once the FIFO holds N_window samples, so with 4096-frame
        // chunks the first three calls return an empty buffer with count 0.
        storeInputSamplesInBuffer(samplesRead,inSamples);
        resetReturnBuffer();

        if (algorithmType == TimeStretchAlgorithmType.OLA_N_2 || algorithmType == TimeStretchAlgorithmType.OLA_N_4){
            return applyFilterOLA();
        } else {
            return applyFilterVocoder();
        }

    }

    /**
     * Unlike the short[] overload, this one has no bypass check and processes even at speed 1.
     */
    public DSPReturnBuffer applyFilter(@Nullable  DSPReturnBuffer inputBuffer){

        if (inputBuffer == null){
            return null;
        }
        storeInputSamplesInBuffer(inputBuffer);
        resetReturnBuffer();

        if (algorithmType == TimeStretchAlgorithmType.OLA_N_2 || algorithmType == TimeStretchAlgorithmType.OLA_N_4){
            return applyFilterOLA();
        } else {
            return applyFilterVocoder();
        }

    }

    private boolean isTimeStretchingActive() {
        // Example: 1.005 is bypassed and 1.02 is processed.
        return java.lang.Math.abs(speedup_factor - 1) > .01;
    }


    /**
     * Each full frame, for every channel, goes through: window, centre with FFTshift, forward FFT,
     * magnitude and phase, new phases, rebuild, inverse FFT, shift back, window again, accumulate.
     * The loop runs until fewer than N_window samples remain, so one call can emit several hops or
     * none.
     */
    private DSPReturnBuffer applyFilterVocoder(){

        synchronized (this) {
            // process input buffer
            while (input_buffer_entries >= N_window) {
                try {
                    // for each channel
                    for (int m = 0; m < N_channels; m++) {
                        // The buffer still holds the previous channel's inverse result, so it is
                        // cleared before the new frame goes in.
                        resetFFTBuffer();

                        // copy data
                        System.arraycopy(input_buffer[m], 0, FFT_buffer, 0, N_window);

                        // apply window
                        applyWindowToFFTBuffer();

                        // FFT shift
                        FFTshift(FFT_buffer);

                        // FFT
                        jtrans.realForward(FFT_buffer);

                        // phase aware overlap and addition
                        // 1. FFT of one frame of the input signal
                        computeFFTModulusJTrans();
                        computeFFTPhaseJTrans();

                        // 2. find peaks
                        findPeaks(m);

                        // 3. If peaks were found in this and the previous frame, propagate phases around the peaks
                        if (n_spectral_peaks[m] > 0 && n_spectral_peaks_old[m] > 0) {
                            // With peaks in both frames, bins near each peak share its phase
                            // correction (phase locking); otherwise each bin is propagated on its
                            // own.
                            propagateSpectralPeaks(m);
                        } else // phase propagation per bin
                        {
                            for (int i = 0; i < delta_phi_vec.length; i++) {
                                // Expected advance plus the wrapped deviation. Example: omega 1.0
                                // and a measured difference of 1.2 give 1.2; with factor 0.667,
                                // psi advances by 0.8.
                                delta_phi_vec[i] = omega_vec[i] + princArg(phi_vec[i] - phi0_vec[m][i] - omega_vec[i]);
                                psi_vec[m][i] = princArg(psi_vec[m][i] + delta_phi_vec[i] * time_stretch_factor);
                            }
                        }

                        // 4. Prepare variables for new run
                        System.arraycopy(phi_vec, 0, phi0_vec[m], 0, phi_vec.length);
                        // Must follow propagation, which reads the previous frame's peaks and
                        // phases.
                        System.arraycopy(peak_location_vec[m], 0, peak_location_vec_prev[m], 0, peak_location_vec[m].length);
                        n_spectral_peaks_old[m] = n_spectral_peaks[m];

                        // psi_vec[m] was updated by whichever branch ran, so the rebuilt spectrum
                        // keeps the measured magnitudes with the synthesis phases.
                        multiplyModulusWithComplexPhaseJTrans(psi_vec[m]);

                        // With scaling on, the inverse divides by N, so an unmodified spectrum
                        // returns the original frame.
                        jtrans.realInverse(FFT_buffer, true);

                        // FFT shift
                        FFTshift(FFT_buffer);

                        // The root-Hann window applied at both analysis and synthesis multiplies
                        // to a Hann window overall.
                        applyWindowToFFTBuffer();

                        // write into summation buffer
                        for (int nn = 0; nn < N_window; nn++)
                            summation_buffer[m][nn] += FFT_buffer[nn] / volume_down_scaling_factor;
                    }  // end for all channels

                    // Advances once per frame after all channels, which keeps the channels
                    // aligned.
                    advanceInputBuffer();
                    advanceOutputBuffer();


                } catch (IndexOutOfBoundsException e) {
                    // Logs and returns null; hops already moved to return_buffer during this call
                    // are not handed back.
                    Log.e(TAG, e.getLocalizedMessage());
                    return null;
                }
            }

            my_return_buffer.storeBuffer(return_buffer, return_buffer_entries);
            return my_return_buffer;
        }
    }

    /**
     * Time-domain overlap-add with no FFT: input frames taken every analysis hop are laid down
     * every synthesis hop. FFT_buffer is used only as a scratch frame and exists because
     * initializeEngine allocates it.
     */
    private DSPReturnBuffer applyFilterOLA(){
        synchronized (this) {
            // process input buffer
            while (input_buffer_entries >= N_window) {
                try {
                    // for each channel
                    for (int m = 0; m < N_channels; m++) {

                        // copy data
                        System.arraycopy(input_buffer[m], 0, FFT_buffer, 0, N_window);

                        // apply window
                        applyWindowToFFTBuffer();




                        // write into summation buffer
                        for (int nn = 0; nn < N_window; nn++)
                            summation_buffer[m][nn] += FFT_buffer[nn] / volume_down_scaling_factor;

                    }  // end for all channels

                    advanceInputBuffer();
                    advanceOutputBuffer();


                } catch (IndexOutOfBoundsException e) {
                    Log.e(TAG, e.getLocalizedMessage());
                    return null;
                }
            }

            my_return_buffer.storeBuffer(return_buffer, return_buffer_entries);
            return my_return_buffer;
        }
    }

    private void storeInputSamplesInBuffer(DSPReturnBuffer inputBuffer) {
        synchronized (this){
            float[][] inputSamples = inputBuffer.getSamples();
            int samplesPerChannel = inputBuffer.getNumberOfEntriesPerChannel();

            if (inputSamples == null || samplesPerChannel < 1)
                return;

            for (int channelIndex = 0; channelIndex < N_channels; channelIndex++){
                // inputSamples must have at least N_channels rows, and the total must stay within
                // 40000 or the copy throws.
                System.arraycopy(inputSamples[channelIndex],0,input_buffer[channelIndex],
                            input_buffer_entries, samplesPerChannel);
            }
            input_buffer_entries += samplesPerChannel;
        }

    }

    private void storeInputSamplesInBuffer(int samplesRead, short[] inSamples) {
        synchronized (this) {
            // Example: 4096 stereo shorts give 2048 frames; inSamples[2i] goes to channel 0 and
            // [2i+1] to channel 1. Values keep their raw 16-bit scale.
            int numberOfFrames = samplesRead / N_channels; // number of all samples divided by channel count

            for (int i = 0; i < numberOfFrames; i++) {
                if (N_channels == 1) {
                    input_buffer[0][input_buffer_entries + i] = inSamples[i];
                }
                if (N_channels == 2) {
                    input_buffer[0][input_buffer_entries + i] = inSamples[2 * i];
                    input_buffer[1][input_buffer_entries + i] = inSamples[2 * i + 1];
                } // end if
            } // end for

            input_buffer_entries = input_buffer_entries + numberOfFrames;
        }
    }

    private DSPReturnBuffer passOnSamplesWithoutProcessing(int samplesRead, short[] inSamples){
        synchronized (this) {
            // Output starts at index 0 each call; the FIFO and summation buffer are untouched.
            resetReturnBuffer();

            int numberOfFrames = samplesRead / N_channels; // number of all samples divided by channel count

            for (int i = 0; i < numberOfFrames; i++) {
                // write into output variables
                if (N_channels == 1)
                    return_buffer[0][i] = inSamples[i];
                if (N_channels == 2) {
                    return_buffer[0][i] = inSamples[2 * i];
                    return_buffer[1][i] = inSamples[2 * i + 1];
                } // end if
            }
            my_return_buffer.storeBuffer(return_buffer, numberOfFrames);
            return my_return_buffer;
        }
    }

    private void advanceInputBuffer(){
        synchronized (this) {
            // subtract hop size from the entries in the input buffer
            input_buffer_entries = input_buffer_entries - analysis_hop_size;

            // Example: 20000 entries with hop 12288 leave 7712, which are moved to the front; if
            // the hop exceeds the count, the count becomes 0.
            if (input_buffer_entries < 0) input_buffer_entries = 0;

            // move the remaining samples to the beginning of the input block
            for (int m = 0; m < N_channels; m++) {
                // System.arraycopy copies overlapping ranges within one array as if through a
                // temporary copy, so the left shift is correct.
                System.arraycopy(input_buffer[m], analysis_hop_size, input_buffer[m], 0, input_buffer_entries);

            }
        }
    }

    /**
     * The first synthesis hop of the accumulator gets no further contributions, because the next
     * frame is added one hop later. It is appended to the return buffer, and the accumulator then
     * shifts left by that hop.
     */
    private void advanceOutputBuffer(){
        synchronized (this) {
            // create return block
            for (int m = 0; m < N_channels; m++) {

                // Write output (OLA buffer) into return buffer
                System.arraycopy(summation_buffer[m], 0, return_buffer[m], return_buffer_entries, synthesis_hop_size);

            }
            return_buffer_entries += synthesis_hop_size;

            // Move remaining summation buffer entries to the beginning and re-init other entries in order to make space for the next block of samples
            for (int m = 0; m < N_channels; m++) {
                System.arraycopy(summation_buffer[m], synthesis_hop_size, summation_buffer[m], 0, N_window - synthesis_hop_size);

                // The freed tail is zeroed so the next frame adds onto silence.
                for (int i = N_window - synthesis_hop_size; i < N_window; i++) summation_buffer[m][i] = 0;
            }
        }
    }


    private void applyWindowToFFTBuffer(){
        if (window==null || FFT_buffer == null)
            return;
        for( int nn=0;nn<N_window;nn++)
            FFT_buffer[nn]=FFT_buffer[nn]*window[nn];
    }

    private void resetFFTBuffer(){
        // Allocated lazily on first use, then only cleared.
        if (FFT_buffer == null) FFT_buffer = new float[N_window];

        System.arraycopy(zero_array_float, 0, FFT_buffer, 0, N_window);
    }

    private void resetPeakVec(int ch){

        System.arraycopy(zero_array_int, 0, peak_location_vec[ch], 0, N_window/2+1);
        n_spectral_peaks[ch] = 0;
    }

    /**
     * Tests only bins 2, 5, 8, ... because the step is 3. A bin counts when it is strictly above
     * two neighbours on each side, so a peak at a skipped bin is not found. Peaks are stored in
     * ascending order, which findClosestElement relies on.
     */
    private void findPeaks(int ch) {
        resetPeakVec(ch);
        final int num_neighbors = 2;
        for (int n = num_neighbors; n < modulus_vec.length - num_neighbors; n = n + num_neighbors +1) {
            if (modulus_vec[n-2] < modulus_vec[n] &&
                    modulus_vec[n-1] < modulus_vec[n] &&
                    modulus_vec[n+1] < modulus_vec[n] &&
                    modulus_vec[n+2] < modulus_vec[n] )
            {
                peak_location_vec[ch][n_spectral_peaks[ch]] = n;
                n_spectral_peaks[ch]++;
            } // end if
        }
    }

    private void propagateSpectralPeaks(int ch) {
        int currentFreqBin = 0;
        int prev_peak_bin = 0;

        float phase_corr = 0;
        int M = n_spectral_peaks[ch];
        // for all peaks, M
        for (int k = 0; k < M; k++) {
            currentFreqBin = peak_location_vec[ch][k];
            // Returns the previous frame's peak bin nearest to this one, used as an index into the
            // previous phases.
            prev_peak_bin = findClosestElement(currentFreqBin, peak_location_vec_prev[ch], n_spectral_peaks_old[ch]);

            // phase difference between the current peak and the closest peak of the previous frame,
            // referenced to the mean angular frequency of both peaks
            float phase_diff = phi_vec[currentFreqBin] - phi0_vec[ch][prev_peak_bin];
            // Expected phase advance at the mean of the two peak bins over one analysis hop.
            float omega_k1 = (float) (2 * java.lang.Math.PI * analysis_hop_size * ((float) currentFreqBin + (float) prev_peak_bin) / 2f / (float) N_window);
            float omega_k1_plus = omega_k1 + princArg(phase_diff - omega_k1);

            // bin phase correction
            phase_corr = princArg(princArg(psi_vec[ch][prev_peak_bin] + omega_k1_plus * time_stretch_factor) - phi_vec[currentFreqBin]);


            // propagate phase
            // round to nearest integer
            // Area of processing
            int subregion_k_start;
            int subregion_k_end;

            // if only one spectral peak was found
            if (n_spectral_peaks[ch] == 1 || k == 0) // first peak or single peak. Process whole spectrum
            {
                subregion_k_start = 0; // start at lowest frequency bin
                subregion_k_end = N_window/2+1; // process to the last frequency bin

            } else if (k == n_spectral_peaks[ch]-1) // last peak
            {
                subregion_k_start = java.lang.Math.round(((float)peak_location_vec[ch][k] + (float)peak_location_vec[ch][k-1])*0.5f);
                subregion_k_end = N_window/2+1; // last frequency bin

            } else // other peaks
            {
                subregion_k_start = java.lang.Math.round(((float)peak_location_vec[ch][k] + (float)peak_location_vec[ch][k-1])*0.5f);
                subregion_k_end = java.lang.Math.round((peak_location_vec[ch][k]+(float)peak_location_vec[ch][k+1])*0.5f);
            }


            // Update phase
            for (int i = subregion_k_start; i < subregion_k_end; i++) {
                psi2_vec[ch][i] = princArg(phi_vec[i] + phase_corr);
            }
        }

        // Every bin was written, because the first peak covers the whole spectrum.
        System.arraycopy(psi2_vec[ch], 0, psi_vec[ch], 0, psi_vec[ch].length);
    }

    // input must be sorted! Only its first n_elements entries are searched.
    private int findClosestElement(int search_start, int[] search_array, int n_elements) {
        // Needs n_elements of at least 1, and returns the element value (a bin), not its position.
        if (search_start < search_array[0]) // outside
        {
            return search_array[0];
        }
        else if (search_start > search_array[n_elements-1]) // outside
        {
            return search_array[n_elements-1];
        }
        else // iterative search
        {
            int tl = 0;
            int th = n_elements-1;
            int m;
            do {

                m = (th+tl)/2;

                if (search_start < search_array[m])
                {
                    th = m-1;

                }
                else if (search_start > search_array[m] )
                {
                    tl = m+1;
                }
                else
                {
                    return search_array[m];
                }

            }while (tl <= th);

            // The loop ends with tl = th + 1 around search_start. Example: [5, 20, 50] and 30 give
            // a = 20 and b = 10, so it returns 20; ties go to the lower value.
            int a= (search_array[tl]-search_start);
            int b=(search_start-search_array[th]);
            if (a<b) return search_array[tl];
            else return search_array[th];
        }
    }

    /**
     * Clears only the first return_buffer_entries samples, so it has to run before that count is
     * reset. The first call allocates 40000 samples per channel.
     */
    private void resetReturnBuffer(){
        synchronized (this){
            if (return_buffer == null){
                return_buffer = new float[N_channels][N_max_input_samples];
                // set to zero
                for (int channelIndex = 0; channelIndex < N_channels;channelIndex++)
                    System.arraycopy(zero_array_float,0,return_buffer[channelIndex],0,return_buffer[channelIndex].length);
                Log.d(TAG, "New creation");
            }

            for (int channelIndex = 0; channelIndex < N_channels;channelIndex++)
                System.arraycopy(zero_array_float,0,return_buffer[channelIndex],0,return_buffer_entries);

                return_buffer_entries = 0;
        }
    }


    /**
     * Swaps the two halves, a circular shift by N/2, so applying it twice restores the frame. It
     * does nothing unless the array length is N_window.
     */
    private void FFTshift(float[] complexSpectrumVec) {
        if (FFT_shift_buffer == null)
            FFT_shift_buffer = new float[N_window/2];

        if (complexSpectrumVec == null || complexSpectrumVec.length != 2*FFT_shift_buffer.length) return;

        System.arraycopy(complexSpectrumVec, 0,              FFT_shift_buffer, 0,            FFT_shift_buffer.length);
        System.arraycopy(complexSpectrumVec, FFT_shift_buffer.length,complexSpectrumVec, 0,       FFT_shift_buffer.length);
        System.arraycopy(FFT_shift_buffer,            0,complexSpectrumVec, FFT_shift_buffer.length,FFT_shift_buffer.length);
    }


    private void initializeOmegaVec() {
        omega_vec  = new float[N_window/2+1];
        for (int n = 0; n < N_window/2+1; n++){
            omega_vec[n] = (float) (2 * java.lang.Math.PI * analysis_hop_size * n / N_window);
        }
    }

    // calculate function object M(k)

    private void computeFFTModulusJTrans() {
        // Turns the packed FFT output into magnitudes by bin. Nyquist is read from [1] and then
        // moved to the last slot after the complex bins shift down by one.
        final float firstval;

        // real values (DC and FS/2)
        modulus_vec[0] = Math.abs(FFT_buffer[0]);
        modulus_vec[1] = Math.abs(FFT_buffer[1]);

        // complex bins
        for(int k=1;k<N_window/2;k++){
            modulus_vec[k+1] = (float) FastMath.sqrt((FFT_buffer[2*k] * FFT_buffer[2*k] + FFT_buffer[2*k+1] * FFT_buffer[2*k+1]));
        }

        // move the FS/2 value to the end
        firstval = modulus_vec[1];

        System.arraycopy(modulus_vec, 2,modulus_vec,1,modulus_vec.length - 2);

        modulus_vec[modulus_vec.length-1] = firstval;

    }


    /**
     * DC and Nyquist are real, so their phase is 0 or π by sign; other bins use fastAtan2(im, re)
     * and are reordered in the same way as the magnitudes.
     */
    private void computeFFTPhaseJTrans() {
        final float firstval;

        // real values
        if (FFT_buffer[0] >= 0f)
            phi_vec[0] = 0f;
        else
            phi_vec[0] = (float)java.lang.Math.PI;

        if (FFT_buffer[1] >= 0f)
            phi_vec[1] = 0f;
        else
            phi_vec[1] = (float)java.lang.Math.PI;

        // complex bins
        for(int k=1; k < N_window/2;k++){
            phi_vec[k+1] = (float)mathTools.fastAtan2(FFT_buffer[2*k+1], FFT_buffer[2*k]);
        }
        // move the FS/2 value to the end
        firstval=phi_vec[1];

        System.arraycopy(phi_vec, 2,phi_vec,1 ,phi_vec.length - 2);
        phi_vec[phi_vec.length-1] = firstval;
    }



    // Calculate function Z(k)
    private void multiplyModulusWithComplexPhaseJTrans(float[] phase_vector) {
        // Rebuilds the packed layout from magnitude and phase. This leaves modulus_vec in packed
        // order, which is fine because the next frame recomputes it.
        float firstval;

        // move the FS/2 value back to index 1 (packed jtransforms layout)
        firstval=modulus_vec[modulus_vec.length-1];

        System.arraycopy(modulus_vec, 1,modulus_vec,2   ,modulus_vec.length-2);

        modulus_vec[1]=firstval;

        temp_phase_vec[0] = phase_vector[0];
        temp_phase_vec[1] = phase_vector[phase_vector.length - 1];

        System.arraycopy(phase_vector, 1,temp_phase_vec,2 ,temp_phase_vec.length-2);

        // DC
        FFT_buffer[0] = modulus_vec[0] * (float) mathTools.fastCos(temp_phase_vec[0]);

        // FS/2
        FFT_buffer[1] = modulus_vec[1] * (float) mathTools.fastCos(temp_phase_vec[1]);


        // Slot k in the temp arrays holds bin k-1, written as re/im at 2k-2 and 2k-1.
        for (int k = 2; k < (N_window/2+1); k++)
        {
            FFT_buffer[2*k-2] = modulus_vec[k] * (float) mathTools.fastCos(temp_phase_vec[k]);
            FFT_buffer[2*k-1] = modulus_vec[k] * (float) mathTools.fastSin(temp_phase_vec[k]);
        }

    }

    /**
     * Wraps a phase into an interval of width 2π around zero. Example: 4 becomes 4 - 2π ≈ -2.283.
     */
    private float princArg(float input_argument){
        if (input_argument >= 0){
            return (float) ((input_argument + java.lang.Math.PI) % (2 * java.lang.Math.PI) - java.lang.Math.PI);

        }
        else{
            return (float) ((input_argument - java.lang.Math.PI) % (-2 * java.lang.Math.PI) + java.lang.Math.PI);
        }
    }

}
