package eu.melvono.scientific.funplayer.dsp;

import android.util.Log;

import eu.melvono.scientific.funplayer.MathTools;

import net.jafama.FastMath;

import org.jtransforms.fft.FloatFFT_1D;

public class ExperimentalTimeShiftEngine {

    private final int N_window = 16384;
    private final int N_max_input_samples = 40000;
    private int Fs;                    // [samples/second]
    private FloatFFT_1D jtrans;

    // Playback speed changes are done via change of the analysis hop size, in integer samples
    private int analysis_hop_size;      // [samples]
    private int synthesis_hop_size;     // [samples]
    private float time_stretch_factor; // synthesis_hop_size / analysis_hop_size

    // (Stereo) input/output buffer
    private float[][] input_buffer;
    private float[][] output_buffer;
    private float[][] return_buffer;
    private int input_buffer_entries;
    private int return_buffer_entries;

    // Window to be applied to the signal before fft and after ifft
    private float[] window;

    // FFT/iFFT buffer
    private float[] FFT_buffer;
    private float[] FFT_shift_buffer;
    private int N_channels;

    // Incrementally maintained variables
    private float[] phi_vec;
    private float[] modulus_vec;
    private float[] delta_phi_vec;
    private float[] temp_phase_vec;
    private float[][] phi0_vec;
    private float[][] psi_vec;
    private float[][] psi2_vec;
    private int[][] peak_location_vec;
    private int[][] peak_location_vec_prev;


    private float[] omega_vec;
    private boolean apply_phase_locking = true;

    // Helpers
    private TimeStretchAlgorithmType algorithmType;
    private float speedup_factor;
    private  MathTools mathTools;
    private  DSPReturnBuffer my_return_buffer;
    private float volume_scaling_factor;
    private int n_spectral_peaks_neu[] = {0, 0};
    private int n_spectral_peaks_old[] = {0, 0};
    private final String TAG = "TimeShiftEngine";

    // Zero-filled arrays used to reset buffers
    private final int[] zero_array_int;
    private final float[] zero_array_float;

    /** Constructor function. Input arguments are mandatory for setting up the time stretch engine properly!
     *
     * @param Fs        	(int) sampling rate in samples/second
     * @param N_channels	(int) number of (audio) channels in input signal (1 --> mono, 2 --> stereo)
     * @param speedup_factor (float) speedup_factor could be in range 0.5x ... 2x
     *
     * @return              none
     */
    public ExperimentalTimeShiftEngine(int Fs, int N_channels, float speedup_factor) {
        // Set internal variables
        this.Fs = Fs;
        this.N_channels = N_channels;
        this.speedup_factor = speedup_factor;
        this.algorithmType = TimeStretchAlgorithmType.OLA_N_2;

        zero_array_int = new int[N_max_input_samples];
        zero_array_float = new float[N_max_input_samples];
        for (int ii = 0; ii < N_max_input_samples; ii++) {
            zero_array_int[ii] = 0;
            zero_array_float[ii] = 0.0f;
        }


        initializeEngine();
    }

    private void initializeEngine() {
        // Set/initialize hop sizes for time-stretching
        switch (algorithmType) {
            case VOCODER_PHASE_LOCKED_N_2:

                // Set fixed synthesis hop size to N_window/2
                synthesis_hop_size = N_window/2;

                // Set volume scaling factor
                volume_scaling_factor = (float) 1.0;

                // Get window to be used for processing
                window = new MathTools().getRootHanningWindow(N_window);

                break;
            case VOCODER_PHASE_LOCKED_N_4:

                // Set fixed synthesis hop size to N_window/4
                synthesis_hop_size = N_window/4;

                // Set volume scaling factor
                volume_scaling_factor = (float) 2.0;

                // Get window to be used for processing
                window = new MathTools().getRootHammingWindow(N_window);

                break;
            case OLA_N_2:

                // Set fixed synthesis hop size to N_window/2
                synthesis_hop_size = N_window/2;

                // Get Hanning window to be used for processing
                window = new MathTools().getHanningWindow(N_window);

                // Set volume scaling factor
                volume_scaling_factor = (float) 1.0;

                break;

            case OLA_N_4:

                // Set fixed synthesis hop size to N_window/4
                synthesis_hop_size = N_window/4;

                // Get Hanning window to be used for processing
                window = new MathTools().getHanningWindow(N_window);

                // Set volume scaling factor
                volume_scaling_factor = (float) 2.0;

                break;

            default:
                synthesis_hop_size = N_window/4;
                break;
        }

        // The analysis hop sets the speed, and ceil keeps it at least one sample for any positive
        // factor. For example, speed 1.5 with hop 8192 gives 12288, and speed 0.5 with hop 4096
        // gives 2048.
        analysis_hop_size = (int) Math.ceil(synthesis_hop_size * speedup_factor);

        // Create JTransforms object
        jtrans = new FloatFFT_1D(N_window);

        // Create input buffer
        input_buffer = new float[N_channels][N_max_input_samples];

        // Create return buffer
        resetReturnBuffer();

        // Create/reset FFT buffer
        resetFFTBuffer();

        // Create/reset input buffer entries counter
        input_buffer_entries = 0;

        // Create output buffer
        output_buffer = new float[N_channels][N_window];

        // Initialize necessary buffers
        phi_vec = new float[N_window/2 + 1];
        modulus_vec = new float[N_window/2 + 1];
        delta_phi_vec = new float[N_window/2 + 1];
        temp_phase_vec = new float[N_window/2 + 1];
        phi0_vec = new float[N_channels][N_window/2 + 1];
        psi_vec = new float[N_channels][N_window/2 + 1];
        psi2_vec = new float[N_channels][N_window/2 + 1];
        peak_location_vec = new int[N_channels][N_window/2 + 1];
        peak_location_vec_prev = new int[N_channels][N_window/2 + 1];
        for(int cc = 0; cc < N_channels; cc++) {
            for (int ii = 0; ii < (N_window / 2 + 1); ii++) {
                phi0_vec[cc][ii] = 0.0f;
            }
            for (int ii = 0; ii < (N_window / 2 + 1); ii++) {
                psi_vec[cc][ii] = 0.0f;
            }
            for (int ii = 0; ii < (N_window / 2 + 1); ii++) {
                psi2_vec[cc][ii] = 0.0f;
            }
            for (int ii = 0; ii < (N_window / 2 + 1); ii++) {
                peak_location_vec[cc][ii] = 0;
            }
            for (int ii = 0; ii < (N_window / 2 + 1); ii++) {
                peak_location_vec_prev[cc][ii] = 0;
            }
            for(int ii = 0; ii < N_window; ii++) {
                output_buffer[cc][ii] = 0.0f;
            }
        }
        // Must follow the analysis hop computation, because omega_vec holds each bin's expected
        // phase advance over one analysis hop.
        initializeOmegaVec();

        // Set time stretch factor (reciprocal to speed up factor)
        time_stretch_factor = (float) synthesis_hop_size / (float) analysis_hop_size;

        // Create objects
        mathTools = new MathTools();
        my_return_buffer = new  DSPReturnBuffer();
        n_spectral_peaks_neu[0] = 0;
        n_spectral_peaks_neu[1] = 0;
        n_spectral_peaks_old[0] = 0;
        n_spectral_peaks_old[1] = 0;
    }

    /** Sets the speed up factor during runtime.
     *
     * Note: Setting speedup_factor = 2.0 would result in double playback speed whilst
     *       setting speedup_factor = 0.5 would result in half the playback speed.
     *
     * @param speedup_factor: (float) speedup factor, ideally in range 0.5f to 2.0f
     */
    public void setSpeedUpFactor(float speedup_factor) {
        this.speedup_factor = speedup_factor;
        initializeEngine();
    }


    /** Changes (=toggles) between phase reconstruction and instant phase propagation
     */
    public void togglePhaseLocking() {
        // Clearing phases, peaks and pending samples keeps a frame from the previous mode from
        // being combined with the new one.
        apply_phase_locking = !apply_phase_locking;

        clearAllBuffers();
        input_buffer_entries = 0;
        return_buffer_entries = 0;
        n_spectral_peaks_neu[0] = 0;
        n_spectral_peaks_neu[1] = 0;
        n_spectral_peaks_old[0] = 0;
        n_spectral_peaks_old[1] = 0;
    }

    /** Returns current phase locking status
     *
     * @return  (boolean) true if phase locking is active
     */
    public boolean getPhaseLockingStatus() {
        return apply_phase_locking;
    }

    public TimeStretchAlgorithmType getTimeStretchAlgorithm() {
        return this.algorithmType;
    }

    public void setAlgorithmType(TimeStretchAlgorithmType type) {
        this.algorithmType = type;
        initializeEngine();
    }

    /** Provides the functionality of the filter. Note, each filter lay out their own functionality
     *
     * @param   N_samples (int) total number of samples that are passed in
     * @param   samples (short[]) buffer of input samples, interleaved in case of N_channels=2
     *
     * @return	(DSPReturnBuffer) filtered/processed output samples
     **/
    public DSPReturnBuffer applyFilter(int N_samples, short[] samples) {

        // Pass on samples without any processing for speed-up factors close to 1
        if (!isTimeStretchingActive()) {
            return passOnSamplesWithoutProcessing(N_samples, samples);
        }

        if (algorithmType == TimeStretchAlgorithmType.OLA_N_2 || algorithmType == TimeStretchAlgorithmType.OLA_N_4) {
            return applyFilterOLA(N_samples, samples);
        } else {
            return applyFilterVocoder(N_samples, samples);
        }
    }

    private boolean isTimeStretchingActive() {
        // Speeds within 0.01 of 1 bypass processing: 1.005 passes through unchanged, while 1.02 is
        // stretched. Samples left in input_buffer stay there until stretching resumes.
        return !((float) Math.abs(speedup_factor - 1.0) < 0.01);
    }


    /** Provides the functionality of the filter. Note, each filter lay out their own functionality
     *
     * @param   N_samples (int) total number of samples that are passed in
     * @param   samples (short[]) buffer of input samples, interleaved in case of N_channels=2
     *
     * @return	(DSPReturnBuffer) filtered/processed output samples
     **/
    private DSPReturnBuffer applyFilterVocoder(int N_samples, short[] samples) {
        // Sanity check
        if (N_samples < 1 || samples == null)
            return null;

        // Store input samples in buffer that still holds remaining input samples from previous call
        storeInputSamplesInBuffer(N_samples, samples);

        // Reset the output buffer
        resetReturnBuffer();

        // Proceed with processing
        while (input_buffer_entries >= N_window) {

            // Process each channel separately
            try {
                for (int cc = 0; cc < N_channels; cc++) {

                    // Reset/create FFT buffer
                    resetFFTBuffer();

                    // Copy from input buffer to the first N_window elements of the FFT buffer
                    System.arraycopy(input_buffer[cc], 0, this.FFT_buffer, 0, N_window);

                    // Apply Hann window
                    applyWindowToFFTBuffer();

                    // Shift FFT buffer
                    FFTshift(FFT_buffer);

                    // Compute FFT in-place
                    jtrans.realForward(FFT_buffer);

                    // Compute modulus (in-place)
                    computeFFTModulusJTrans();

                    // Compute phase
                    computeFFTPhaseJTrans();

                    // Find spectral peaks if phase locking is desired
                    if (apply_phase_locking) {
                        findPeaks(cc);
                    }

                    // Peak counts are nonzero only while phase locking is on, and the old count
                    // lags by one frame. So the first frame after a reset, or any frame without
                    // peaks, uses the per-bin vocoder below.
                    if ((n_spectral_peaks_neu[cc] > 0) && (n_spectral_peaks_old[cc] > 0))
                        propagateSpectralPeaks(cc);
                    else {

                        for (int pp = 0; pp < delta_phi_vec.length; pp++) {
                            // Phase advance of each bin: the expected advance omega plus the
                            // deviation wrapped to [-π, π]. The synthesis phase then accumulates
                            // it, scaled by the synthesis/analysis hop ratio.
                            delta_phi_vec[pp] = omega_vec[pp] + princArg(phi_vec[pp] - phi0_vec[cc][pp] - omega_vec[pp]);
                            psi_vec[cc][pp] = princArg(psi_vec[cc][pp] + delta_phi_vec[pp] * time_stretch_factor);
                        }
                    }

                    // Save original phase vector
                    System.arraycopy(phi_vec, 0, phi0_vec[cc], 0, phi_vec.length);
                    System.arraycopy(peak_location_vec[cc], 0, peak_location_vec_prev[cc], 0, peak_location_vec[cc].length);
                    n_spectral_peaks_old[cc] = n_spectral_peaks_neu[cc];

                    // Reconstruct signal
                    multiplyModulusWithComplexPhaseJTrans(psi_vec[cc]);
                    // The true flag scales the inverse by 1/N_window, so a forward/inverse round
                    // trip keeps the amplitude.
                    jtrans.realInverse(FFT_buffer, true);
                    FFTshift(FFT_buffer);

                    // Apply Hann window before adding to output buffer
                    applyWindowToFFTBuffer();

                    // Add new samples to output buffer
                    for (int ii = 0; ii < N_window; ii++) {
                        // Both the analysis and the synthesis window have been applied at this
                        // point. The divisor is 1 for the half-window hop and 2 for the
                        // quarter-window hop.
                        output_buffer[cc][ii] += (FFT_buffer[ii] / (volume_scaling_factor));
                    }
                }

                // Advance input buffer
                advanceInputBuffer();

                // Advance output buffer
                advanceOutputBuffer();

            } catch (IndexOutOfBoundsException e) {
                Log.e(TAG, e.getLocalizedMessage());
                return null;
            }
        }

        // Save output buffer in helper object and in the return buffer
        if (return_buffer_entries == 0)
            return null;

        // Save output samples in return buffer
        my_return_buffer.storeBuffer(return_buffer, return_buffer_entries);

        return my_return_buffer;
    }

    /** Provides the functionality of the filter. Note, each filter lay out their own functionality
     *
     * @param   N_samples (int) total number of samples that are passed in
     * @param   samples (short[]) buffer of input samples, interleaved in case of N_channels=2
     *
     * @return	(DSPReturnBuffer) filtered/processed output samples
     **/
    private DSPReturnBuffer applyFilterOLA(int N_samples, short[] samples) {
        // Number of frames overlapping each output sample: 16384 / 8192 = 2, or 16384 / 4096 = 4.
        float ola_volume_scaling_factor = ((float) N_window) / synthesis_hop_size;

        // Sanity check
        if (N_samples < 1 || samples == null)
            return null;

        // Store input samples in buffer that still holds remaining input samples from previous call
        storeInputSamplesInBuffer(N_samples, samples);

        // Reset the output buffer
        resetReturnBuffer();

        // Proceed with processing
        while (input_buffer_entries >= N_window) {

            // Process each channel separately
            try {
                // No transform in this path. Frames are read every analysis_hop_size samples and
                // laid down every synthesis_hop_size samples, which changes the duration.
                for (int cc = 0; cc < N_channels; cc++) {

                    // Reset/create FFT buffer
                    resetFFTBuffer();

                    // Copy from input buffer to the first N_window elements of the FFT buffer
                    System.arraycopy(input_buffer[cc], 0, this.FFT_buffer, 0, N_window);

                    // Apply Hann window
                    applyWindowToFFTBuffer();

                    // Add new samples to output buffer
                    for (int ii = 0; ii < N_window; ii++) {
                        output_buffer[cc][ii] += (FFT_buffer[ii] / ola_volume_scaling_factor);
                    }
                }

                // Advance input buffer
                advanceInputBuffer();

                // Advance output buffer
                advanceOutputBuffer();

            } catch (IndexOutOfBoundsException e) {
                Log.e(TAG, e.getLocalizedMessage());
                return null;
            }
        }

        // Save output buffer in helper object and in the return buffer
        if (return_buffer_entries == 0)
            return null;

        // Save output samples in return buffer
        my_return_buffer.storeBuffer(return_buffer, return_buffer_entries);

        return my_return_buffer;
    }

    /** Stores input samples in corresponding buffer to be used for time stretching algorithm.
     *
     * @param   N_samples (int) total number of samples that are passed in
     * @param   samples (short[]) array with input samples
     *
     * @return	void
     */
    private void storeInputSamplesInBuffer(int N_samples, short[] samples) {
         // After each call fewer than N_window samples per channel remain. One call may therefore
         // add at most 40000 - 16383 = 23617 samples per channel before writing past input_buffer,
         // and this write is outside any try block. For stereo, a trailing odd sample is dropped
         // by the integer division.
         int N_samples_per_channel = N_samples / N_channels;

         // Store input-samples in buffer for further processing
         for (int ii = 0; ii < N_samples_per_channel; ii++) {
             if (N_channels == 1)
                 input_buffer[0][input_buffer_entries + ii] = samples[ii];
             if (N_channels == 2) {
                 // Input data is stored interleaved
                 input_buffer[0][input_buffer_entries + ii] = samples[2*ii];
                 input_buffer[1][input_buffer_entries + ii] = samples[2*ii + 1];
             }

         }
         input_buffer_entries = input_buffer_entries + N_samples_per_channel;
    }

    /** Passes on all samples that are passed in to client.
     *
     * @param   N_samples (int) total number of samples that are passed in
     * @param   samples (short[]) array with input samples
     *
     * @return	(DSPReturnBuffer) unprocessed samples, split per channel
     */
    private DSPReturnBuffer passOnSamplesWithoutProcessing(int N_samples, short[] samples) {

        // Reset the output buffer
        resetReturnBuffer();
        int N_samples_per_channel = N_samples / N_channels;

        // Store input samples in return buffer
        for (int ii = 0; ii < N_samples/N_channels; ii++) {
            if (N_channels == 1)
                return_buffer[0][ii] = samples[ii];
            if (N_channels == 2) {
                // Input data is stored interleaved
                return_buffer[0][ii] = samples[2*ii];
                return_buffer[1][ii] = samples[2*ii + 1];
            }
        }

        // Save output samples in return buffer
        my_return_buffer.storeBuffer(return_buffer, N_samples_per_channel);
        // Every call returns the same DSPReturnBuffer instance.
        return my_return_buffer;
    }



    /** Advances input buffer by 'analysis_hop_size' samples
     *
     * @return   void
     */
    private void advanceInputBuffer() {
        // Clamps at zero when analysis_hop_size exceeds the stored samples, which can only happen
        // when it is larger than N_window.
        input_buffer_entries = input_buffer_entries - analysis_hop_size;
        if (input_buffer_entries < 0)
            input_buffer_entries = 0;

        // Shift input buffer entries to front
        for(int cc = 0; cc < N_channels; cc++)
            System.arraycopy(input_buffer[cc], analysis_hop_size, input_buffer[cc], 0, input_buffer_entries);
    }

    /** Advances output buffer by 'synthesis_hop_size' samples
     *
     * @return   void
     */
    private void advanceOutputBuffer() {
        // Copy the first 'synthesis_hop_size' samples from the output buffer to our return buffer
        for(int cc = 0; cc < N_channels; cc++) {
            // Only the first synthesis_hop_size samples are complete, because no later frame adds
            // to them.
            System.arraycopy(output_buffer[cc], 0, return_buffer[cc], return_buffer_entries, synthesis_hop_size);
        }
        return_buffer_entries = return_buffer_entries + synthesis_hop_size;

        // Shift the remaining samples to front
        for(int cc = 0; cc < N_channels; cc++) {
            // Moves the partially summed tail forward and zeroes the freed end, so the next frame
            // adds onto exactly N_window positions.
            System.arraycopy(output_buffer[cc], synthesis_hop_size, output_buffer[cc], 0, N_window - synthesis_hop_size);

            // Reset the last 'synthesis_hop_size' samples
            for (int ii = N_window - synthesis_hop_size; ii < N_window; ii++) {
                output_buffer[cc][ii] = 0.0f;
            }
        }
    }



    private void applyWindowToFFTBuffer() {
        if (window == null || FFT_buffer == null)
            return;

        for(int ii = 0; ii < N_window; ii++)
            FFT_buffer[ii] = FFT_buffer[ii] * window[ii];
    }


    private void resetFFTBuffer() {
        if (FFT_buffer == null) {
            FFT_buffer = new float[N_window];
        }

        // Copy zeros to buffer
        System. arraycopy(zero_array_float, 0, FFT_buffer, 0, N_window);
    }

    private void resetPeakVec(int cc) {
        System. arraycopy(zero_array_int, 0, peak_location_vec[cc], 0, N_window/2+1);
        n_spectral_peaks_neu[cc] = 0;
    }

    private void findPeaks(int cc) {

        resetPeakVec(cc);

        // Only bins 2, 5, 8, ... are tested, each against two neighbours on either side. For
        // N_window 16384 the last tested bin is 8189, so ii+2 stays inside modulus_vec. Peaks are
        // stored in ascending bin order in the first n_spectral_peaks_neu entries.
        for (int ii = 3-1; ii < (N_window/2); ii += 3) {
            if ((modulus_vec[ii-2] < modulus_vec[ii]) && (modulus_vec[ii-1] < modulus_vec[ii]) &&
                (modulus_vec[ii+1] < modulus_vec[ii]) && (modulus_vec[ii+2] < modulus_vec[ii])) {
                peak_location_vec[cc][n_spectral_peaks_neu[cc]] = ii;
                n_spectral_peaks_neu[cc]++;
            }
        }
    }

    private void propagateSpectralPeaks(int cc) {

        float omega_temp;
        float delta_phi_temp;
        float phi_temp;
        int neigh_location = 0;
        int neigh_end_location = 0;

        for (int pp = 0; pp < n_spectral_peaks_neu[cc]; pp++) {

            // The value returned is a bin number taken from the previous frame's peak list, not an
            // array index.
            neigh_location = findClosestElement(peak_location_vec[cc][pp], peak_location_vec_prev[cc], n_spectral_peaks_old[cc]);

            // Expected phase advance over one analysis hop at the midpoint of the current peak and
            // its nearest previous peak. For example, bins 100 and 102 with an analysis hop of
            // 8192 give 8192 * 2π * 101 / 16384 = 101π.
            omega_temp = (float) (analysis_hop_size * 2.0 * Math.PI * (float) (peak_location_vec[cc][pp] + neigh_location) * 0.5 / N_window);
            delta_phi_temp = omega_temp + princArg(phi_vec[peak_location_vec[cc][pp]] - phi0_vec[cc][neigh_location] - omega_temp);

            // Rotation the peak bin needs: its new synthesis phase minus its current analysis
            // phase. Every bin in the peak's region is shifted by this same amount, which keeps
            // their phase relations to the peak.
            phi_temp = princArg(princArg(psi_vec[cc][neigh_location] + delta_phi_temp * time_stretch_factor) - phi_vec[peak_location_vec[cc][pp]]);

            // The first peak writes every bin. Each later peak then overwrites from the rounded
            // midpoint with its previous peak up to the rounded midpoint with its next one, or up
            // to the end for the last peak. The end of one region equals the start of the next.
            neigh_end_location = (N_window/2+1);

            if (n_spectral_peaks_neu[cc] == 1 || pp == 0 ) {
                neigh_location = 0;
            } else if (pp == (n_spectral_peaks_neu[cc] - 1)) {
                neigh_location = (int) Math.round((peak_location_vec[cc][pp-1] + peak_location_vec[cc][pp]) * 0.5);
            } else {
                neigh_location = (int) Math.round((peak_location_vec[cc][pp-1] + peak_location_vec[cc][pp]) * 0.5);
                neigh_end_location = (int) Math.round((peak_location_vec[cc][pp+1] + peak_location_vec[cc][pp]) * 0.5);
            }

            for (int nn = neigh_location; nn < neigh_end_location; nn++) {
                psi2_vec[cc][nn] = princArg(phi_vec[nn] + phi_temp);
            }
        }

        System. arraycopy(psi2_vec[cc], 0, psi_vec[cc], 0, psi_vec[cc].length);
    }


    /**
     * Binary search that returns the element value nearest to key, not its position, and relies on
     * the first n_elements entries of vector being sorted ascending; only those are searched. Keys
     * outside the range return the first or last element. A tie after the search goes to the lower
     * value.
     */
    private int findClosestElement(int key, int[] vector, int n_elements) {

        int low = 0;
        int high = n_elements - 1;
        int mid;

        if (key < vector[0]) {
            return vector[0];
        }

        if (key > vector[n_elements-1]) {
            return vector[n_elements - 1];
        }

        // Binary search for the key
        while (low <= high) {
            mid = (high + low) / 2;
            if (key < vector[mid]) {
                high = mid - 1;
            } else if (key > vector[mid]) {
                low = mid + 1;
            } else {
                return vector[mid];
            }
        }

        return ((vector[low] - key) < (key - vector[high])) ? vector[low] : vector[high];
    }

    private void resetReturnBuffer() {
        if (return_buffer == null) {
            // Create return buffer
            return_buffer  = new float[N_channels][N_max_input_samples];

            // Reset return buffer
            for(int cc = 0; cc < N_channels; cc++)
                System. arraycopy(zero_array_float, 0, return_buffer[cc], 0, return_buffer[cc].length);
            Log.d(TAG, "New creation");
        }

        // Clears only the range the previous frame loop filled, so this must run before
        // return_buffer_entries is reset below.
        for(int cc = 0; cc < N_channels; cc++)
            System. arraycopy(zero_array_float, 0, return_buffer[cc], 0, return_buffer_entries);

        // Reset the return buffer_entries counter
        return_buffer_entries = 0;
    }

    private void FFTshift(float[] buffer) {
        if (FFT_shift_buffer == null)
            FFT_shift_buffer = new float[N_window/2];

        // Buffers of any other length are left untouched.
        if (buffer != null && buffer.length == N_window) {
            System. arraycopy( buffer, 0, FFT_shift_buffer, 0, N_window/2);
            System. arraycopy( buffer, N_window/2, buffer, 0, N_window/2);
            System. arraycopy( FFT_shift_buffer, 0, buffer, N_window/2, N_window/2);
        }
    }

    private void initializeOmegaVec() {
        omega_vec = new float[N_window/2 + 1];

        for(int ii = 0; ii < (N_window/2 + 1); ii++)
            omega_vec[ii] = (float) (analysis_hop_size * 2.0 * Math.PI * ii / N_window);
    }

    private void computeFFTModulusJTrans() {
        modulus_vec[0] = Math.abs(FFT_buffer[0]); // DC
        modulus_vec[1] = Math.abs(FFT_buffer[1]); // Nyquist
        for (int ii = 2; ii < (N_window/2 + 1); ii++)
            modulus_vec[ii] = (float) FastMath.sqrt(FFT_buffer[2 * ii - 2] * FFT_buffer[2 * ii - 2] + FFT_buffer[2 * ii - 1] * FFT_buffer[2 * ii - 1]);

        float temp = modulus_vec[1];
        // JTransforms packs the DC real part at index 0 and the Nyquist real part at index 1, so
        // the loop above leaves bin k-1 in slot k. This shift moves bin k to slot k for k =
        // 1..8191 and puts Nyquist in slot 8192. The length 8191 equals N_window/2 - 1 and holds
        // only while N_window is 16384.
        System. arraycopy( modulus_vec, 2, modulus_vec, 1,8191);
        modulus_vec[N_window/2] = temp;
    }

    private void computeFFTPhaseJTrans() {
        // DC and Nyquist bins are purely real, so the sign alone gives a phase of 0 or π.
        if (FFT_buffer[0] >= 0.0f) { // DC
            phi_vec[0] = (float) 0.0;
        } else {
            phi_vec[0] = (float) Math.PI;
        }
        if (FFT_buffer[1] >= 0.0f) { // Nyquist
            phi_vec[1] = (float) 0.0;
        } else {
            phi_vec[1] = (float) Math.PI;
        }
        for (int ii = 2; ii < (N_window/2 + 1); ii++)
            phi_vec[ii] = (float) mathTools.fastAtan2(FFT_buffer[2 * ii - 1], FFT_buffer[2 * ii - 2]);

        float temp = phi_vec[1];
        // Same reordering as for the modulus, so phi_vec[k] is the phase of bin k for every k from
        // 0 to N_window/2.
        System. arraycopy( phi_vec, 2, phi_vec, 1,8191);
        phi_vec[N_window/2] = temp;
    }

    /**
     * Rebuilds the packed complex spectrum in FFT_buffer from modulus_vec and bin-ordered phases.
     * DC and Nyquist keep only a real part, so a phase of π flips their sign.
     */
    private void multiplyModulusWithComplexPhaseJTrans(float[] phase_vec) {
        // Shift modulus_vec
        float temp = modulus_vec[N_window/2];
        // Undoes the bin ordering and puts Nyquist back in slot 1 to match the packed layout
        // realInverse expects. After this call modulus_vec is out of bin order until the next
        // forward analysis rewrites it.
        System. arraycopy( modulus_vec, 1, modulus_vec,2,8191);
        modulus_vec[1] = temp;

        // Shift phase_vec
        temp_phase_vec[0] = phase_vec[0];
        temp_phase_vec[1] = phase_vec[N_window/2];
        System. arraycopy( phase_vec, 1, temp_phase_vec,2,8191);

        FFT_buffer[0] = modulus_vec[0] * (float) mathTools.fastCos(temp_phase_vec[0]);
        FFT_buffer[1] = modulus_vec[1] * (float) mathTools.fastCos(temp_phase_vec[1]);

        for (int ii = 2; ii < (N_window/2 + 1); ii++) {
            FFT_buffer[2 * ii - 2] = modulus_vec[ii] * (float) mathTools.fastCos(temp_phase_vec[ii]);
            FFT_buffer[2 * ii - 1] = modulus_vec[ii] * (float) mathTools.fastSin(temp_phase_vec[ii]);
        }
    }


    private void clearAllBuffers() {
        // Clear all entries with 0 again
        for(int cc = 0; cc < N_channels; cc++) {
            for (int ii = 0; ii < (N_window / 2 + 1); ii++) {
                phi0_vec[cc][ii] = 0.0f;
            }
            for (int ii = 0; ii < (N_window / 2 + 1); ii++) {
                psi_vec[cc][ii] = 0.0f;
            }
            for (int ii = 0; ii < (N_window / 2 + 1); ii++) {
                psi2_vec[cc][ii] = 0.0f;
            }
            for (int ii = 0; ii < (N_window / 2 + 1); ii++) {
                peak_location_vec[cc][ii] = 0;
            }
            for (int ii = 0; ii < (N_window / 2 + 1); ii++) {
                peak_location_vec_prev[cc][ii] = 0;
            }
            for(int ii = 0; ii < N_window; ii++) {
                output_buffer[cc][ii] = 0.0f;
            }
        }
    }

    private float princArg(float angle) {
        float outputAngle;
        if (angle >= 0)
            outputAngle = (float) (((angle + Math.PI) % (2*Math.PI)) - Math.PI);
        else
           outputAngle = (float) (((angle - Math.PI) % (-2*Math.PI)) + Math.PI);
        return outputAngle;
    }
}
