/*
 * Stretches or compresses interleaved 16-bit audio in time with a phase vocoder, with optional
 * phase locking around spectral peaks. applyFilter appends each call's samples to a per-channel
 * input buffer. While at least one 4096-sample window is buffered, each channel goes through Hann
 * window, FFT shift and forward real FFT, has its phases rewritten, then goes back through inverse
 * FFT, shift and window and is overlap-added into output_buffer. Each frame consumes N_analysis
 * input samples and emits N_synthesis output samples, so their ratio sets the speed. Phase state
 * from the previous frame is kept per channel across calls until setTimeStretchFactor clears it.
 */
package eu.melvono.scientific.funplayer.dsp.old;

import android.util.Log;

import eu.melvono.scientific.funplayer.MathTools;
import eu.melvono.scientific.funplayer.dsp.DSPReturnBuffer;

import net.jafama.FastMath;

import org.jtransforms.fft.FloatFFT_1D;

public class CrazyPhaseLockedTimeShiftEngine {

    // FFT entries
    private final int N_window = 4096;

    // DSPProcessing parameters
    private int N_channels;
    private int Fs;

    //Stft processing parameters
    private final int N_synthesis;
    /**
     * Input hop, the samples consumed per frame, ceil(N_synthesis*speed_factor): 1024 at speed 1
     * and 1536 at speed 1.5.
     */
    private int N_analysis;
    /**
     * Per-channel capacity of input_buffer and return_buffer; buffered plus newly stored samples,
     * and the samples emitted in one call, must stay within it.
     */
    private final int N_max_input_samples = 40000;

    // FFT object and window
    private FloatFFT_1D jtrans;
    /**
     * Applied both before the forward FFT and after the inverse; the root-Hann branch is taken
     * only for a 50% hop.
     */
    private float[] hann_window;

    // Time shifting parameters
    private float[][] input_buffer;
    /**
     * Zero sources for the System.arraycopy clears of the peak arrays and FFT_buffer.
     */
    private final int[] zero_array_int;
    private final float[] zero_array_float;
    private int input_buffer_entries;
    private float[][] return_buffer;
    private int return_buffer_entries;
    private float[][] output_buffer;
    /**
     * Per-frame work vectors shared by all channels, in JTransforms bin order: index 0 is DC,
     * index 1 is Nyquist, and index i ≥ 2 is bin i-1.
     */
    private float[] phi_vec, modulus_vec, delta_phi_vec;
    /**
     * Expected phase advance of each bin over one analysis hop, in the same order; it depends on
     * N_analysis and so is rebuilt whenever that changes.
     */
    private float[] omega_vec;
    private float[] FFT_buffer,FFT_shift_buffer;
    /**
     * Converts a measured phase advance into an output phase advance: N_synthesis/N_analysis from
     * the constructor, 1/speed_factor after setTimeStretchFactor.
     */
    private float time_stretch_factor;
    private float[][] phi0_vec; // Phase of the previous input signal block
    private float[][] psi_vec; // Phase of the previous output signal block
    private float[][] psi2_vec; // Phase-locked output phases of the current block
    /**
     * Ascending bin indices of this frame's peaks per channel; only the first
     * n_spectral_peaks[chan] entries are valid.
     */
    private int[][] peak_location_vec;
    /**
     * Two entries, so at most two channels are handled here, as in storeInputSamplesInBuffer.
     */
    private int n_spectral_peaks[] = {0,0};
    private int[][] peak_location_vec_prev;
    private int n_spectral_peaks_old[] = {0,0};
    private boolean apply_phase_locking = false;
    private DSPReturnBuffer my_return_buffer;

    // Some variables
    private final String TAG = "TimeShiftEngine";
    private MathTools mathTools;

    /**
     * Input samples consumed per output sample; above 1 plays faster.
     */
    private float speed_factor = 1.0f;

    public CrazyPhaseLockedTimeShiftEngine(int fs, int N_channels)
    {
        this.Fs = fs;
        this.N_channels = N_channels;
        // Output hop of 1024, giving a 75% overlap between successive windows.
        this.N_synthesis = N_window/4;
        N_analysis = (int)Math.ceil(N_synthesis * speed_factor);
        /*FFT function objects*/
        jtrans = new FloatFFT_1D(N_window);

        // False for N_synthesis 1024, so the plain Hann window is used.
        if (N_synthesis == N_window/2)
            hann_window = new MathTools().getRootHanningWindow(N_window);
        else
            hann_window = new MathTools().getHanningWindow(N_window);

        input_buffer = new float[N_channels][N_max_input_samples];
        zero_array_int = new int[N_window];
        zero_array_float = new float[N_window];
        for (int i=0;i<N_window;i++)
        {
            zero_array_int[i] = 0;
            zero_array_float[i] = 0.0f;
        }

        // Allocates return_buffer and FFT_buffer; input_buffer_entries is still 0 here, so
        // resetReturnBuffer's zeroing loop does nothing.
        resetReturnBuffer();
        resetFFTBuffer();

        input_buffer_entries = 0;
        return_buffer_entries = 0;
        output_buffer = new float[N_channels][N_window];
        phi_vec = new float[N_window/2+1];
        modulus_vec = new float[N_window/2+1];
        delta_phi_vec = new float[N_window/2+1];
        phi0_vec = new float[N_channels][N_window/2+1];
        psi_vec = new float[N_channels][N_window/2+1];
        psi2_vec = new float[N_channels][N_window/2+1];
        peak_location_vec = new int[N_channels][N_window/2+1];
        peak_location_vec_prev = new int[N_channels][N_window/2+1];
        for (int chan=0;chan<N_channels;chan++)
        {
            for (int i=0;i<N_window/2+1;i++)
                phi0_vec[chan][i] = 0.0f;
            for (int i=0;i<N_window/2+1;i++)
                psi_vec[chan][i] = 0.0f;
            for (int i=0;i<N_window/2+1;i++)
                psi2_vec[chan][i] = 0.0f;
            for (int i=0;i<N_window/2+1;i++)
                peak_location_vec[chan][i] = 0;
            for (int i=0;i<N_window/2+1;i++)
                peak_location_vec_prev[chan][i] = 0;
            for (int i=0;i<N_window;i++)
                output_buffer[chan][i] = 0.0f;

        }
        // Needs N_analysis, which is set above.
        initializeOmegaVec();

        // 1.0 at the default speed of 1.
        time_stretch_factor = N_synthesis/(float)N_analysis;
        mathTools = new MathTools();
        my_return_buffer = new DSPReturnBuffer();
    }

    /**
     * Example: factor 0.5 gives N_analysis 512 and time_stretch_factor 2, so each 512 input
     * samples yield 1024 output samples and playback runs at half speed. The phase, peak-location
     * and overlap-add arrays are cleared because they belong to the old hop size; buffered input
     * is kept.
     */
    public void setTimeStretchFactor(float factor) {
        this.speed_factor = factor;
        time_stretch_factor = 1.0f/this.speed_factor;
        N_analysis = (int)Math.ceil(N_synthesis * speed_factor);
        clearAllBuffers();
        initializeOmegaVec();
    }

    public void setPhaseLocking(boolean do_it) {
        apply_phase_locking = do_it;
    }

    /**
     * Returns null for empty input, when no full window is buffered yet, or when an index goes out
     * of range during processing; otherwise it returns my_return_buffer, the same object on every
     * call, filled with the samples produced. Example at speed 1, mono: a first call with 8192
     * samples runs frames while 8192, 7168, 6144, 5120 and 4096 samples remain, so it emits 5 ×
     * 1024 = 5120 samples and keeps 3072 for the next call.
     */
    public DSPReturnBuffer applyFilter(int N_samples, short[] sample_buffer)
    {
        if (N_samples<1 || sample_buffer==null)
            return null;
        storeInputSamplesInBuffer(N_samples, sample_buffer);

        /* If not enough samples have been accumulated in input buffer no result is returned */
        resetReturnBuffer();

        return_buffer_entries = 0;


        // 4096/1024 = 4; each output sample sums four overlapping windowed frames, and the sum is
        // divided by this.
        float NormalizationFactor = N_window/(float)N_synthesis;

        while (input_buffer_entries >= N_window) {
            try {
                for (int chan = 0; chan < N_channels; chan++) {
                    //////////// ACTUAL FILTERING STARTS HERE ////////////
                    resetFFTBuffer();
                    // Always the oldest N_window samples of this channel, because earlier frames
                    // have shifted the buffer to start at the current hop.
                    System.arraycopy(input_buffer[chan], 0, FFT_buffer, 0, N_window);

                    applyHannToFFTBuffer();
                    // Swapping halves puts the window centre at time zero, so phases are measured
                    // relative to the frame centre.
                    FFTshift(FFT_buffer);
                    // Works in place, packed as re[0], re[N/2], then re[k], im[k] pairs; the
                    // modulus and phase helpers unpack this layout.
                    jtrans.realForward(FFT_buffer);
                    computeFFTModulusJTrans();
                    computeFFTPhaseJTrans();

                    // With locking off the peaks are cleared, so no stale peaks are locked to.
                    if (apply_phase_locking) findPeaks(chan); else resetPeakVec(chan);

                    // Locking needs peaks in both this frame and the previous frame of this
                    // channel; otherwise, including the first frame after locking is turned on,
                    // each bin is propagated on its own.
                    if (n_spectral_peaks[chan] > 0 && n_spectral_peaks_old[chan] > 0 ) {
                        propagateSpectralPeaks(chan);
                    } else {
                        // Compute phase difference
                        for (int i = 0; i < delta_phi_vec.length; i++) {
                            // Measured advance is the expected advance plus the wrapped deviation
                            // from it. Example: index 2 (bin 1) expects π/2 at speed 1, so a phase
                            // difference of π/2+0.1 gives π/2+0.1.
                            delta_phi_vec[i] = omega_vec[i] + princArg(phi_vec[i] - phi0_vec[chan][i] - omega_vec[i]);
                            // The output phase accumulates the measured advance scaled to the
                            // output hop and is wrapped to stay bounded.
                            psi_vec[chan][i] = princArg(psi_vec[chan][i] + delta_phi_vec[i] * time_stretch_factor);
                        }
                    }

                    // Store phases
                    System.arraycopy(phi_vec, 0, phi0_vec[chan], 0, phi_vec.length);
                    // The current phases and peaks become the reference for this channel's next
                    // frame; this has to follow the propagation above, which reads the old values.
                    System.arraycopy(peak_location_vec[chan], 0, peak_location_vec_prev[chan], 0, peak_location_vec[chan].length);
                    n_spectral_peaks_old[chan] = n_spectral_peaks[chan];

                    /* Now we convert it back to Cartesian coordinates and perform the inverse FFT */
                    multiplyModulusWithComplexPhaseJTrans(psi_vec[chan]);
                    // The true flag scales the inverse by 1/N, so a forward and inverse pair
                    // returns the input.
                    jtrans.realInverse(FFT_buffer, true);
                    // Undoes the earlier shift, since swapping halves of an even-length vector is
                    // its own inverse.
                    FFTshift(FFT_buffer);
                    applyHannToFFTBuffer();

                    for (int i = 0; i < N_window; i++) {
                        output_buffer[chan][i] += FFT_buffer[i] / NormalizationFactor;
                    }
                }

                // Runs after the loop over channels, because both advance every channel at once.
                advanceInputBuffer();
                advanceOutputBuffer();


            } catch (IndexOutOfBoundsException exc) {
                Log.e(TAG, exc.getLocalizedMessage());
                return null;
            }
        }

        if (return_buffer_entries == 0) {
            //Not enough samples in input buffer for processing
            return null;
        } else {

            my_return_buffer.storeBuffer(return_buffer,return_buffer_entries);
            return my_return_buffer;
        }
    }

    /**
     * Deinterleaves N_samples shorts (L, R, L, R for stereo) into per-channel rows after the
     * existing entries. N_samples/N_channels truncates, so a trailing odd stereo sample is
     * dropped; only 1 and 2 channels are written.
     */
    private void storeInputSamplesInBuffer(int N_samples, short[] sample_buffer) {
        int N_samples_per_channel = N_samples / N_channels;

        for (int k=0; k<N_samples_per_channel; k++)
        {
            if (N_channels == 1)
                input_buffer[0][input_buffer_entries + k] = sample_buffer[k];
            if (N_channels == 2)
            {
                input_buffer[0][input_buffer_entries + k] = sample_buffer[2*k];
                input_buffer[1][input_buffer_entries + k] = sample_buffer[2*k+1];
            }

        }
        input_buffer_entries +=  N_samples_per_channel;
    }

    /**
     * Drops the N_analysis oldest samples and moves the rest to the front; the first N_window -
     * N_analysis of those reappear in the next frame.
     */
    private void advanceInputBuffer()
    {
        input_buffer_entries -= N_analysis;
        for (int i=0;i<N_channels;i++)
            System.arraycopy(input_buffer[i], N_analysis, input_buffer[i], 0, input_buffer_entries);
    }

    /**
     * The first N_synthesis samples of output_buffer get no further frames added, so they are
     * final and are appended to return_buffer. The remainder shifts down, and the freed tail is
     * zeroed for the next frame's overlap-add. Example: after four frames at speed 1,
     * return_buffer_entries is 4096.
     */
    private void advanceOutputBuffer()
    {
        // output_buffer is copied into result vector after return_buffer_entries samples
        for (int i=0;i<N_channels;i++)
            System.arraycopy(output_buffer[i], 0, return_buffer[i], return_buffer_entries, N_synthesis);
        return_buffer_entries += N_synthesis;

        // Advance output buffer
        for (int i=0;i<N_channels;i++)
        {
            System.arraycopy(output_buffer[i], N_synthesis, output_buffer[i], 0, N_window- N_synthesis);
            for (int k=N_window- N_synthesis; k<N_window;k++)
                output_buffer[i][k] = 0;
        }
    }


    /**
     * Skipped without effect if either array is missing.
     */
    private void applyHannToFFTBuffer()
    {
        if (hann_window != null && FFT_buffer != null)
        {
            for (int i=0; i<N_window; i++)
                FFT_buffer[i] = FFT_buffer[i]*hann_window[i];
        }
    }

    private void resetFFTBuffer()
    {
        if (FFT_buffer==null)
            FFT_buffer = new float[N_window];
        System.arraycopy( zero_array_float, 0, FFT_buffer, 0, N_window);
    }

    /**
     * Clears all N_window/2+1 slots so no peak from an earlier frame survives past the new count.
     */
    private void resetPeakVec(int chan ) {
        System.arraycopy(zero_array_int, 0, peak_location_vec[chan], 0, N_window/2+1);
        n_spectral_peaks[chan] = 0;
    }

    /**
     * Marks index i as a peak when its magnitude is strictly above the two neighbours on each
     * side. Candidates are 4, 7, … up to 2044, so peaks come out ascending and at least 3 apart;
     * DC, Nyquist and indices 2 and 3 are never chosen.
     */
    private void findPeaks(int chan) {
        resetPeakVec(chan);

        for (int i=4;i<N_window/2-1;i+=3) {
            // TODO: Instead of just >, perhaps keep record on the max height of an envelope function
            if (modulus_vec[i-2]< modulus_vec[i] &&
                    modulus_vec[i-1]< modulus_vec[i] &&
                    modulus_vec[i+1]< modulus_vec[i] &&
                    modulus_vec[i+2]< modulus_vec[i]) {
                peak_location_vec[chan][n_spectral_peaks[chan]] = i;
                n_spectral_peaks[chan]++;
            }
        }
    }

    /**
     * Pairs each current peak with the nearest previous-frame peak, estimates its true phase
     * advance, and derives one correction that is added to the input phase of every bin in the
     * peak's region, so bins around a peak keep their input phase relations. Peak 0 writes every
     * bin, and each later peak overwrites from the midpoint with its predecessor. Example with
     * peaks 10, 40, 70: indices 0–24 take peak 10's correction, 25–54 take peak 40's, and 55–2048
     * take peak 70's.
     */
    private void propagateSpectralPeaks(int chan) {
        // For each peak
        int current_peak;
        int closest_old_peak;
        float current_omega;
        float current_psi0;
        int current_region_large;
        int current_region_small;
        for ( int npeak=0; npeak<n_spectral_peaks[chan]; npeak++ ) {
            current_peak = peak_location_vec[chan][npeak];
            // Returns a bin index from the previous frame rather than a position, so it indexes
            // phi0_vec and psi_vec directly.
            closest_old_peak = findClosestElement(current_peak, peak_location_vec_prev[chan], n_spectral_peaks_old[chan] );
            // Expected phase difference. Index i ≥ 2 holds bin i-1.
            current_omega = (float) (N_analysis * 2.0d * Math.PI * ( (closest_old_peak+current_peak)*0.5f - 1) / N_window );
            // Difference between real phase and expected phase
            current_omega += princArg( phi_vec[current_peak] - phi0_vec[chan][closest_old_peak] - current_omega);
            // Propagated phase of old peak
            current_psi0 = princArg( psi_vec[chan][closest_old_peak] + current_omega * time_stretch_factor );
            // Take difference between current real phase and last propagated phase as the constant
            // correction factor used for the whole region
            float correction_factor = princArg(current_psi0 - phi_vec[current_peak]);
            // This part tries to find the midpoints between the peaks on both sides of the current peak
            if (n_spectral_peaks[chan] == 1 || npeak == 0)
                current_region_small = 0;
            else
                current_region_small = (int)Math.round( (peak_location_vec[chan][npeak-1] + current_peak)*0.5) ;

            if (n_spectral_peaks[chan] == 1 || npeak == 0 || npeak == n_spectral_peaks[chan]-1)
                current_region_large = N_window/2+1;
            else
                current_region_large = (int)Math.round( (peak_location_vec[chan][npeak+1] + current_peak)*0.5) ;
            //  Set values of the extended region.
            for (int k=current_region_small; k<current_region_large; k++ ) {
                psi2_vec[chan][k] = princArg(phi_vec[k] + correction_factor);

            }
        }
        // Peak 0's region wrote every index from 0 to N_window/2, so the whole vector can replace
        // psi_vec.
        System.arraycopy(psi2_vec[chan],0,psi_vec[chan],0,psi_vec[chan].length);

    }

    /**
     * Returns the value nearest to element_bin among the first n_elements entries of the ascending
     * array_in, and needs n_elements ≥ 1. Values outside the range clamp to the end values, so
     * after a search that finds no exact match, lo = hi + 1 and both index valid entries. Ties go
     * to the lower value. Example: [10, 40, 70] with 30 ends at lo 1, hi 0; since 40-30 < 30-10,
     * it returns 40.
     */
    private int findClosestElement(int element_bin, int[] array_in, int n_elements) {

        if (element_bin < array_in[0])
            return array_in[0];
        else if (element_bin > array_in[n_elements-1])
            return array_in[n_elements-1];

        int lo = 0;
        int hi = n_elements-1;
        while (lo <= hi) {
            int mid = (hi + lo) / 2;
            if (element_bin < array_in[mid]) {
                hi = mid - 1;
            } else if (element_bin > array_in[mid]) {
                lo = mid + 1;
            } else {
                return array_in[mid];
            }
        }
        // end of search lo is index right of target, hi is left
        if (array_in[lo] - element_bin < element_bin - array_in[hi])
            return array_in[lo];
        else
            return array_in[hi];
    }

    /**
     * Moves the Nyquist value from index 1 to the end and shifts bins 1..N/2-1 down one slot, so
     * index i then holds bin i.
     */
    private void convertToMatlabOrder(float[] vector_in)
    {
        float first_element = vector_in[1];
        System.arraycopy( vector_in, 2, vector_in, 1, N_window/2-1);
        vector_in[N_window/2] = first_element;
    }

    /**
     * Applies the same reordering to both phi_vec and modulus_vec.
     */
    private void convertToMatlabOrder()
    {
        float first_element = phi_vec[1];
        System.arraycopy( phi_vec, 2, phi_vec, 1, N_window/2-1);
        phi_vec[N_window/2] = first_element;
        first_element = modulus_vec[1];
        System.arraycopy( modulus_vec, 2, modulus_vec, 1, N_window/2-1);
        modulus_vec[N_window/2] = first_element;
    }

    /**
     * Reverses convertToMatlabOrder: index 1 takes bin N/2, and bins 1..N/2-1 move up to indices
     * 2..N/2.
     */
    private void convertToJTransformsOrder()
    {
        float last_element = phi_vec[N_window/2];
        System.arraycopy( phi_vec, 1, phi_vec, 2, N_window/2-1);
        phi_vec[1] = last_element;
        last_element = modulus_vec[N_window/2];
        System.arraycopy( modulus_vec, 1, modulus_vec, 2, N_window/2-1);
        modulus_vec[1] = last_element;
    }
    private void convertToJTransformsOrder(float[] vector_in)
    {
        float last_element = vector_in[N_window/2];
        System.arraycopy( vector_in, 1, vector_in, 2, N_window/2-1);
        vector_in[1] = last_element;
    }

    /**
     * Allocates return_buffer once at N_max_input_samples per channel, then zeroes its first
     * input_buffer_entries samples per channel; advanceOutputBuffer overwrites every slot it
     * emits.
     */
    private void resetReturnBuffer()
    {
        if (return_buffer == null)
        {
            return_buffer = new float[N_channels][N_max_input_samples];
            for (int chan=0; chan<N_channels;chan++)
                for (int k=0;k<return_buffer[chan].length;k++)
                    return_buffer[chan][k] = 0;
            Log.e(TAG,"New creation");
        }
        //Zero the Result buffer
        for(int chan=0; chan < N_channels; chan++) {
            for (int i=0; i< input_buffer_entries; i++)
                return_buffer[chan][i] = 0;
        }
    }

    /**
     * Swaps the two halves of a length-N_window vector in place through FFT_shift_buffer; null and
     * other lengths are left unchanged.
     */
    private void FFTshift(float[] FFT_vec)
    {
        if (FFT_shift_buffer == null)
            FFT_shift_buffer = new float[N_window/2];

        if (FFT_vec != null)
        {
            if (FFT_vec.length == N_window)
            {
                System.arraycopy(FFT_vec, 0, FFT_shift_buffer, 0, N_window / 2);
                System.arraycopy(FFT_vec, N_window / 2, FFT_vec, 0, N_window / 2);
                System.arraycopy(FFT_shift_buffer, 0, FFT_vec, N_window / 2, N_window / 2);
            }
        }

    }

    /**
     * omega_i = 2π·i·N_analysis/N_window, the expected advance of bin i, not wrapped, as it is
     * scaled by the stretch factor. Example: i=1, N_analysis 1024 gives π/2. It is then put in the
     * order of phi_vec.
     */
    private void initializeOmegaVec()
    {
        omega_vec = new float[N_window/2+1];

        for (int i=0;i<N_window/2+1;i++)
        {
            omega_vec[i] = (float) ( N_analysis*2.0d*Math.PI*i/N_window);
        }
        // Nyquist to index 1, bin i to index i+1, as in phi_vec
        convertToJTransformsOrder(omega_vec);
    }
    /**
     * DC and Nyquist are real, so their magnitude is the absolute value; index i ≥ 2 reads the re,
     * im pair of bin i-1 at 2i-2 and 2i-1, for example FFT_buffer[2] and [3] for i = 2.
     */
    private void computeFFTModulusJTrans() {
        modulus_vec[0] = Math.abs(FFT_buffer[0]);
        modulus_vec[1] = Math.abs(FFT_buffer[1]);
        for (int i=2; i<N_window / 2 + 1; i++)
        {
            modulus_vec[i] = (float)FastMath.sqrt( FFT_buffer[2*i-2] * FFT_buffer[2*i-2] + FFT_buffer[2*i-1] * FFT_buffer[2*i-1]);
        }
    }

    /**
     * The real DC and Nyquist terms get phase 0 or π from their sign; the others use the
     * arctangent of im over re.
     */
    private void computeFFTPhaseJTrans()
    {
        if (FFT_buffer[0]>=0)
            phi_vec[0] = (float) 0.0;
        else
            phi_vec[0] = (float) Math.PI;
        if (FFT_buffer[1]>=0)
            phi_vec[1] = (float) 0.0;
        else
            phi_vec[1] = (float) Math.PI;
        for (int i=2; i<N_window / 2 + 1; i++)
        {
            phi_vec[i] = (float) mathTools.fastAtan2(FFT_buffer[2*i-1], FFT_buffer[2*i-2]);
        }
    }

    /**
     * Reverses the two helpers above by writing modulus·cos and modulus·sin back into the packed
     * layout; for DC and Nyquist, a phase of π restores a negative sign.
     */
    private void multiplyModulusWithComplexPhaseJTrans(float[] phase_vec) {

        /*Convert from Polar to Cartesian coordinates in one step*/
        FFT_buffer[0] = modulus_vec[0] * (float)mathTools.fastCos( phase_vec[0] );
        FFT_buffer[1] = modulus_vec[1] * (float)mathTools.fastCos( phase_vec[1] );
        for (int k=2; k<N_window/2+1 ; k++)
        {
            FFT_buffer[2*k-2] = modulus_vec[k] * (float)mathTools.fastCos( phase_vec[k] );
            FFT_buffer[2*k-1] = modulus_vec[k] * (float)mathTools.fastSin( phase_vec[k] );
        }
    }

    /**
     * Zeroes the per-channel phase, peak-location and overlap-add arrays; input_buffer, its count
     * and the peak counts are kept.
     */
    private void clearAllBuffers() {
        for (int chan=0;chan<N_channels;chan++) {
            for (int i = 0; i < N_window / 2 + 1; i++)
                phi0_vec[chan][i] = 0.0f;
            for (int i = 0; i < N_window / 2 + 1; i++)
                psi_vec[chan][i] = 0.0f;
            for (int i = 0; i < N_window / 2 + 1; i++)
                psi2_vec[chan][i] = 0.0f;
            for (int i = 0; i < N_window / 2 + 1; i++)
                peak_location_vec[chan][i] = 0;
            for (int i = 0; i < N_window / 2 + 1; i++)
                peak_location_vec_prev[chan][i] = 0;
            for (int i = 0; i < N_window; i++)
                output_buffer[chan][i] = 0.0f;
        }
    }

    /**
     * Wraps an angle into [-π, π] by shifting it, taking Java's remainder (which keeps the
     * dividend's sign), and shifting back. Example: 4 gives (4+π) % 2π - π = 4 - 2π ≈ -2.283, and
     * -4 gives ≈ 2.283.
     */
    private float princArg(float angle)
    {
        if (angle>=0)
            return (float) ((angle+Math.PI) % (2.0d * Math.PI) - Math.PI);
        else
            return (float) ((angle-Math.PI) % (-2.0d * Math.PI) + Math.PI);
    }
}
