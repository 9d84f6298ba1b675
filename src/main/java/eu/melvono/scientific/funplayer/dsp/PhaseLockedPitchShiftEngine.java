package eu.melvono.scientific.funplayer.dsp;

import android.support.annotation.Nullable;
import android.util.Log;

import eu.melvono.scientific.funplayer.MathTools;

import net.jafama.FastMath;

import org.jtransforms.fft.FloatFFT_1D;

/**
 * This class describes an algorithm to perform pitch shifting with a phase vocoder.
 * This class provides also a boolean flag to activate Loose phase-locking procedure which consists in the following:<p>
 * <ol>
 * <li> Isolate spectral peaks </li>
 * <li> Evolve each spectral peak according to classic phase vocoder phase update </li>
 * <li> Overwrite subsequent phases based on previously evolved phases bins. This preserves phase coherence between bins. </li>
 * </ol>
 */

public class PhaseLockedPitchShiftEngine  {

    // various
    private int N_channels;
    private int pitch_shift_in_semitones;
    /**
     * Frame length; every spectral array holds N_window/2 + 1 = 8193 bins, DC to Nyquist.
     */
    private final int N_window = 16384;
    private final int default_hop_size = 4096;
    /**
     * Per-channel capacity of input_buffer and return_buffer; buffered plus newly added samples
     * must stay within it.
     */
    private final int N_max_input_samples = 40000;
    private final int [] zero_array_int;
    private final float [] zero_array_float;
    private float [] window;

    // input and output buffers
    private float [][] input_buffer;
    private float [][] return_buffer;
    private int input_buffer_entries;
    private int return_buffer_entries;
    private DSPReturnBuffer my_return_buffer;

    // FFT alignment
    private FloatFFT_1D jtrans;
    private float [] FFT_buffer;
    private float [] FFT_shift_buffer;
    private float [][] summation_buffer;

    // vocoder variables
    private int hop_size;
    private float [] omega_vec;
    private float [] phi_vec;
    private float [] modulus_vec;
    private float [] delta_phi_vec;
    private float [] temp_phase_vec;
    private float [][] phi0_vec;
    private float [][] psi_vec;
    private float [][] psi2_vec;
    private float stretch_factor;

    // phase locking
    private int [][] peak_location_vec;
    private int [][] peak_location_vec_prev;
    /**
     * One count per channel, so phase locking and the reset in initializeEngine cover at most two
     * channels.
     */
    private int [] n_spectral_peaks = {0, 0};
    private int [] n_spectral_peaks_old = {0, 0};
    private boolean use_phase_locking = false;

    // interpolation
    private float [] resampled_grain;
    private int lx;
    private InterpolationEngine interpolationEngine;
    private float [] source_position_vec;
    private float [] target_position_vec;

    // maths for vocoder
    private MathTools mathTools;

    private final String TAG = "TimeShiftEngine";

    // Constructor and main structure of the class

    public PhaseLockedPitchShiftEngine(int number_of_channels, int pitch_shift_in_semitones)
    {
        N_channels = number_of_channels;
        this.pitch_shift_in_semitones = pitch_shift_in_semitones;
        zero_array_int = new int[N_max_input_samples];
        zero_array_float = new float[N_max_input_samples];
        for (int n = 0; n < N_max_input_samples; n++)
        {
            zero_array_int[n] = 0;
            zero_array_float[n] = 0;
        }
        initializeEngine();
    }

    public void setPitchShiftInSemitones(int pitch_shift) {
        pitch_shift_in_semitones = pitch_shift;
        initializeEngine();
    }

    public void activatePhaseLocking() {
        use_phase_locking = true;
    }

    public void deactivatePhaseLocking() {
        use_phase_locking = false;
    }

    @Nullable
    public DSPReturnBuffer applyFilter(final int number_of_samples, @Nullable short [] input_samples) {
        // number_of_samples is the interleaved total across channels; zero or null input returns
        // null without touching buffered state.
        if (!isPitchShiftingActive()) {return passOnSamplesWithoutProcessing(number_of_samples, input_samples);}
        else if ((number_of_samples < 1) || (input_samples == null)) {return null;}
        else {
            // Input is appended before the return buffer is cleared; samples short of a full frame
            // stay buffered for the next call.
            storeInputSamplesInBuffer(number_of_samples, input_samples);
            resetReturnBuffer();
            return applyFilterVocoder();
        }
    }

    /*
    Main function applying the pitch shift is applied here
     */
    @Nullable
    public DSPReturnBuffer applyFilter(@Nullable final DSPReturnBuffer input_buffer) {
        if (input_buffer == null) {return null;}
        else {
            storeInputSamplesInBuffer(input_buffer);
            resetReturnBuffer();
            return applyFilterVocoder();
        }
    }

    /**
     * This functions applies the pitch shifting thanks to a phase vocoder.
     * It is using the JTransforms library to perform a FFT in the spectral domain.
     * In addition to DSPReturnBuffer, the attribute return_buffer contains the audio signal applied
     * with the pitch shifting.
     *
     * @return the DSPReturnBuffer that contains the audio signal applied with the pitch shifting
     */
    @Nullable
    private DSPReturnBuffer applyFilterVocoder() {

        synchronized (this) {

            // Each pass consumes and emits hop_size samples per channel. Example: 20000 buffered
            // at hop 4096 gives one frame and leaves 15904 for the next call.
            while ((input_buffer_entries >= N_window)) {

                try {
                    for (int n_channel = 0; n_channel < N_channels; n_channel++) {

                        /*
                        The window function is applied here before applying FFT
                         */
                        resetFFTBuffer();
                        System.arraycopy(input_buffer[n_channel], 0, FFT_buffer, 0, N_window);
                        applyWindowToFFTBuffer();
                        // Rotates the halves so the frame centre sits at index 0 before the
                        // transform; undone after the inverse.
                        FFTshift(FFT_buffer);

                        /*
                        FFT is done here.
                         */
                        jtrans.realForward(FFT_buffer);
                        // Modulus and phase must be read before
                        // multiplyModulusWithComplexPhaseJTrans, which reorders modulus_vec in
                        // place.
                        computeFFTModulusJTrans();
                        computeFFTPhaseJTrans();

                        // Both branches below read phi0_vec from the previous frame, so it is
                        // overwritten only afterwards.
                        findPeaks(n_channel);

                        /*
                        Boolean to perform phase locking is applied here.
                         */
                        if (use_phase_locking && (n_spectral_peaks[n_channel] > 0) && (n_spectral_peaks_old[n_channel] > 0)) {
                            // Locking needs peaks in this frame and the previous one; otherwise
                            // every bin is advanced on its own.
                            propagateSpectralPeaks(n_channel);
                        } else {
                            for (int n = 0; n < delta_phi_vec.length; n++) {
                                // Expected advance omega plus the wrapped deviation. Example: bin
                                // 1 at hop 4096 has omega = π/2; if phi - phi0 = π/2 + 0.1,
                                // delta_phi = π/2 + 0.1.
                                delta_phi_vec[n] = omega_vec[n] + princArg(phi_vec[n] - phi0_vec[n_channel][n] - omega_vec[n]);
                                // Synthesis phase advances by stretch_factor times the measured
                                // increment and stays wrapped.
                                psi_vec[n_channel][n] = princArg(psi_vec[n_channel][n] + delta_phi_vec[n] * stretch_factor);
                            }
                        }
                        // keep the current phases for the next frame
                        System.arraycopy(phi_vec, 0, phi0_vec[n_channel], 0, phi_vec.length);

                        // Saved for the next frame's nearest-peak lookup; entries past
                        // n_spectral_peaks_old are ignored.
                        System.arraycopy(peak_location_vec[n_channel], 0, peak_location_vec_prev[n_channel], 0, peak_location_vec[n_channel].length);
                        n_spectral_peaks_old[n_channel] = n_spectral_peaks[n_channel];

                        /*
                        Performing iFFT for signal reconstruction
                         */

                        multiplyModulusWithComplexPhaseJTrans(psi_vec[n_channel]);
                        // true scales the inverse by 1/N_window, so forward then inverse returns
                        // the input.
                        jtrans.realInverse(FFT_buffer, true);
                        FFTshift(FFT_buffer);
                        applyWindowToFFTBuffer();

                        // resampled_grain has lx entries and is summed into summation_buffer, whose rows
                        // hold at least lx.
                        interpolationEngine.interpolateLinear(FFT_buffer, resampled_grain);
                        for (int n = 0; n < lx; n++) {
                            summation_buffer[n_channel][n] = summation_buffer[n_channel][n] + resampled_grain[n];
                        }
                    }

                    /*
                    Return buffer is now filled with pitch shifted
                    Moving to next chunk of samples
                     */
                    advanceInputBuffer();
                    // Input and output both advance by hop_size.
                    advanceOutputBuffer();

                    // loop while there is enough data left
                } catch (IndexOutOfBoundsException e) {
                    // An out-of-range index inside a frame ends the call with null; frames already
                    // finished in this call stay in the buffers.
                    Log.e(TAG, e.getLocalizedMessage());
                    return null;
                }
            }
            // Holds hop_size samples per frame processed in this call; no frame means zero
            // entries.
            my_return_buffer.storeBuffer(return_buffer, return_buffer_entries);
        }
        return my_return_buffer;
    }

    /*
    _________________________________________________________________________
    Functions used to interact with input and output buffers
     */

    /**
     * This function take a DSPReturnBuffer and concatenate it with the input_buffer attribute (audio signal
     * to be pitch shifted).
     *
     * @param input_buffer the DSPReturnBuffer to be added in the input_buffer attribute
     */
    private void storeInputSamplesInBuffer(DSPReturnBuffer input_buffer) {
        synchronized (this)
        {
            float [][] captured_samples = input_buffer.getSamples();
            int captured_samples_entries = input_buffer.getNumberOfEntriesPerChannel();
            if ((captured_samples != null) && (captured_samples_entries >= 1))
            {
                for (int nchannel = 0; nchannel < N_channels; nchannel++) {
                    // Appends after existing entries; input_buffer_entries plus the new count must
                    // not exceed N_max_input_samples.
                    System.arraycopy(captured_samples[nchannel], 0, this.input_buffer[nchannel], this.input_buffer_entries, captured_samples_entries);
                }
                this.input_buffer_entries += captured_samples_entries;
            }
        }
    }

    /**
     * Similar to storeInputSamplesInBuffer.
     *
     * @param captured_samples_entries the total number of interleaved samples
     * @param captured_samples the interleaved samples to be added in the input_buffer attribute
     */
    private void storeInputSamplesInBuffer(int captured_samples_entries, short[] captured_samples)
    {
        synchronized (this)
        {
            // Integer division: 4097 interleaved stereo values give 2048 frames and the last value
            // is dropped. Shorts are stored as floats without scaling.
            int signal_length = captured_samples_entries/N_channels;
            for (int n = 0; n < signal_length; n++)
            {
                // Only mono and stereo layouts are copied.
                if (N_channels == 1) {
                    input_buffer[0][input_buffer_entries + n] = captured_samples[n];
                }
                if (N_channels == 2) {
                    input_buffer[0][input_buffer_entries + n] = captured_samples[2 * n];
                    input_buffer[1][input_buffer_entries + n] = captured_samples[2 * n + 1];
                }
            }
            input_buffer_entries += signal_length;
        }
    }

    @Nullable
    private DSPReturnBuffer passOnSamplesWithoutProcessing(final int number_of_samples, @Nullable short[] input_samples) {
        synchronized (this) {
            resetReturnBuffer();
            int number_of_samples_per_channel = number_of_samples/N_channels;
            for (int n = 0; n < number_of_samples_per_channel; n++) {
                if (N_channels == 1) {
                    return_buffer[0][n] = input_samples[n];
                }
                if (N_channels == 2) {
                    return_buffer[0][n] = input_samples[2 * n];
                    return_buffer[1][n] = input_samples[2 * n + 1];
                }
            }
            my_return_buffer.storeBuffer(return_buffer, number_of_samples_per_channel);
        }
        return my_return_buffer;
    }

    /**
     * This function moves the audio signal in input_buffer for the next FFT step.
     * The signal is moved by hop_size samples.
     */
    private void advanceInputBuffer()
    {
        synchronized (this)
        {
            // Drops the oldest hop_size samples; the clamp keeps the count non-negative.
            input_buffer_entries = input_buffer_entries - hop_size;

            if (input_buffer_entries < 0) {
                input_buffer_entries = 0;
            }
            for (int n_channel = 0; n_channel < N_channels; n_channel++) {
                System.arraycopy(input_buffer[n_channel], hop_size, input_buffer[n_channel], 0, input_buffer_entries);
            }
        }
    }

    /**
     * This function fills the return_buffer with the overlap-added signal stored in summation_buffer.
     */

    private void advanceOutputBuffer()
    {
        synchronized (this) {
            // append one grain of hop_size samples
            for (int n_channel = 0; n_channel < N_channels; n_channel++) {
                // Only the first hop_size summed samples are complete; later positions still
                // receive overlapping grains.
                System.arraycopy(summation_buffer[n_channel], 0, return_buffer[n_channel], return_buffer_entries, hop_size);
            }
            // now we have written one grain more to the output buffer
            return_buffer_entries += hop_size;

            // now shift the summation buffer by the grain-size, to make space for a new refill of the summation buffer
            for (int n_channel = 0; n_channel < N_channels; n_channel++) {
                // Shifting and tail clearing cover the whole row, which holds the longest grain.
                System.arraycopy(summation_buffer[n_channel], hop_size, summation_buffer[n_channel], 0, summation_buffer[n_channel].length - hop_size);
                for (int n = summation_buffer[n_channel].length - hop_size; n < summation_buffer[n_channel].length; n++) {
                    summation_buffer[n_channel][n] = 0;
                }
            }

        }
    }

    /*
    _____________________________________________________________________________
    Functions used to perfom vocoder process
     */

    /**
     * This function applies a Hann Window on FFT buffer.
     */
    private void applyWindowToFFTBuffer()
    {
        if ((window != null) && (FFT_buffer != null))
        {
            for (int n = 0; n < N_window; n++) {
                FFT_buffer[n] = FFT_buffer[n] * window[n];
            }
        }
    }

    private void resetFFTBuffer ()
    {
        if (FFT_buffer == null) {
            FFT_buffer = new float [N_window];
        }
        System.arraycopy(zero_array_float, 0, FFT_buffer, 0, N_window);
    }

    private void resetPeakVec (final int nchannel) {
        System.arraycopy(zero_array_int, 0, peak_location_vec[nchannel], 0, (N_window / 2 + 1));
        n_spectral_peaks[nchannel] = 0;
    }

    private void findPeaks(int nchannel) {
        resetPeakVec(nchannel);
        // Tests every third bin from 2, requiring it strictly above two neighbours on each side;
        // the bound keeps n+2 ≤ N_window/2. Peaks come out ascending, which findClosestElement
        // relies on.
        for (int n = 2; n < ((N_window / 2 + 1) - 2); n = n + 3) {
            if ((modulus_vec[n - 2] < modulus_vec[n]) && (modulus_vec[n - 1] < modulus_vec[n]) && (modulus_vec[n + 1] < modulus_vec[n]) && (modulus_vec[n + 2] < modulus_vec[n])) {
                peak_location_vec[nchannel][n_spectral_peaks[nchannel]] = n;
                n_spectral_peaks[nchannel]++;
            }
        }
    }

    private void propagateSpectralPeaks(int nchannel) {
        for (int npeak = 0; npeak < n_spectral_peaks[nchannel]; npeak++) {
            int peak_bin_index = peak_location_vec[nchannel][npeak];
            int closest_prev_peak_bin = findClosestElement(peak_bin_index, peak_location_vec_prev[nchannel], n_spectral_peaks_old[nchannel]);
            // Expected advance uses the midpoint of the peak and its nearest previous peak, e.g.
            // bins 100 and 102 give 101.
            float average_bin = (peak_bin_index + closest_prev_peak_bin) * 0.5f;

            float delta_phi = (float) (hop_size * 2 * Math.PI * average_bin / N_window);
            // Measured against the previous phase at the matched old peak, not at the same bin.
            delta_phi = delta_phi + princArg(phi_vec[peak_bin_index] - phi0_vec[nchannel][closest_prev_peak_bin] - delta_phi);

            float psi_peak = psi_vec[nchannel][closest_prev_peak_bin] + delta_phi * stretch_factor;
            psi_peak = princArg(psi_peak);

            // update phase spectrum
            float phase_difference = psi_peak - phi_vec[peak_bin_index];
            // The same rotation is applied to every bin in this peak's region, keeping their phase
            // relation to the peak.
            phase_difference = princArg(phase_difference);

            int nbin_low;
            int nbin_up;
            // The first or only peak writes the whole spectrum; each later peak overwrites from
            // the midpoint with its predecessor to the midpoint with its successor, the last one
            // up to the top bin. Example: peaks 10, 30, 50 mean 30 rewrites bins 20..39 and 50
            // rewrites 40..8192.
            if ((n_spectral_peaks[nchannel] == 1) || (npeak == 0)) {
                nbin_low = 0;
                nbin_up = N_window / 2 + 1;
            } else if (npeak == n_spectral_peaks[nchannel] - 1) {
                nbin_low = (int) Math.round((peak_bin_index + peak_location_vec[nchannel][npeak - 1]) * 0.5);
                nbin_up = N_window / 2 + 1;
            } else {
                nbin_low = (int) Math.round((peak_bin_index + peak_location_vec[nchannel][npeak - 1]) * 0.5);
                nbin_up = (int) Math.round((peak_bin_index + peak_location_vec[nchannel][npeak + 1]) * 0.5);
            }

            for (int n = nbin_low; n < nbin_up; n++) {
                psi2_vec[nchannel][n] = princArg(phi_vec[n] + phase_difference);
            }
        }
        // psi2_vec is fully written because the first peak covers every bin.
        System.arraycopy(psi2_vec[nchannel], 0, psi_vec[nchannel], 0, psi_vec[nchannel].length);
    }

    /**
     * Binary search for the element closest to bin_index among the first n_elements
     * (sorted) entries of bin_vec.
     */
    private int findClosestElement(int bin_index, int[] bin_vec, int n_elements) {
        int bin_low;
        int bin_high;
        int bin_middle;
        int closest_bin;
        // Requires n_elements ≥ 1 and bin_vec ascending; indices outside the range clamp to the
        // end elements.
        if (bin_index < bin_vec[0]) {
            closest_bin = bin_vec[0];
        } else if (bin_index > bin_vec[n_elements - 1]) {
            closest_bin = bin_vec[n_elements - 1];
        } else {
            bin_low = 0;
            bin_high = n_elements - 1;
            while (bin_low <= bin_high) {
                bin_middle = (bin_high + bin_low) / 2;
                if (bin_index < bin_vec[bin_middle]) {
                    bin_high = bin_middle - 1;
                } else if (bin_index > bin_vec[bin_middle]) {
                    bin_low = bin_middle + 1;
                } else {
                    return bin_vec[bin_middle];
                }
            }
            // After the loop bin_low = bin_high + 1, bracketing bin_index; ties pick the lower
            // one. Example: {5, 11} and 8 give 5.
            if ((bin_vec[bin_low] - bin_index) < (bin_index - bin_vec[bin_high])) {
                closest_bin = bin_vec[bin_low];
            } else {
                closest_bin = bin_vec[bin_high];
            }
        }
        return closest_bin;
    }

    private void resetReturnBuffer()
    {
        synchronized (this) {
            // Allocated once; later calls, including from initializeEngine, keep the array and
            // clear only the entries last used.
            if (return_buffer == null)
            {
                return_buffer = new float[N_channels][N_max_input_samples];
                for (int nchannel = 0; nchannel < N_channels; nchannel++)
                {
                    System.arraycopy(zero_array_float, 0, return_buffer[nchannel], 0, return_buffer[nchannel].length);
                }
                Log.d(TAG, "New creation");
            }
            for (int n_channel = 0; n_channel < N_channels; n_channel++)
            {
                System.arraycopy(zero_array_float, 0, return_buffer[n_channel], 0, return_buffer_entries);
            }
            return_buffer_entries = 0;
        }
    }

    /**
     * Small helper function that does a FFT-shift on a two-sided FFT:
     * [1 2 3 4 5 6 7 8] -> [5 6 7 8 1 2 3 4]
     *
     * @param in signal to be shifted in place
     */

    private void FFTshift(float[] in) {
        if (FFT_shift_buffer == null) {
            FFT_shift_buffer = new float[N_window/2];
        }
        // Only arrays of exactly N_window entries are rotated; others are left as they are.
        if ((in != null) && (in.length == N_window))
        {
            System.arraycopy(in, 0, FFT_shift_buffer, 0, N_window/2);
            System.arraycopy(in, N_window/2, in, 0, N_window/2);
            System.arraycopy(FFT_shift_buffer, 0, in, N_window/2, N_window/2);
        }
    }

    private void initializeEngine()
    {
        // 1.059463094359295^12 is about 2, so +12 gives hop_size = round(4096 / 2) = 2048 and
        // stretch_factor 2; −12 gives 8192 and 0.5.
        double factor = Math.pow(1.059463094359295, pitch_shift_in_semitones);
        hop_size = Math.round(default_hop_size / (float) factor);
        stretch_factor = default_hop_size / (float) hop_size;

        window = new MathTools().getHannWindow(N_window, true);

        // Array initializations
        jtrans = new FloatFFT_1D(N_window);
        // Re-initialisation drops buffered input and all phase history.
        input_buffer = new float [N_channels][N_max_input_samples];
        resetReturnBuffer();
        resetFFTBuffer();
        input_buffer_entries = 0;
        // At least twice N_window, and long enough for a grain of lx samples (below -12
        // semitones a grain is longer than 2*N_window).
        summation_buffer = new float [N_channels][Math.max(N_window*2, hop_size * N_window / default_hop_size)];

        phi_vec = new float[N_window/2 + 1];
        modulus_vec = new float[N_window/2 + 1];
        delta_phi_vec = new float[N_window/2 + 1];
        temp_phase_vec = new float[N_window/2 + 1];
        phi0_vec = new float[N_channels][N_window/2 + 1];
        psi_vec = new float[N_channels][N_window/2 + 1];
        psi2_vec = new float[N_channels][N_window/2 + 1];
        peak_location_vec = new int[N_channels][N_window/2 + 1];
        peak_location_vec_prev = new int[N_channels][N_window/2 + 1];
        for (int n_channel = 0; n_channel < N_channels; n_channel++) {
            for (int n = 0; n < (N_window/2 + 1); n++) {
                phi0_vec[n_channel][n] = 0;
            }
            for (int n = 0; n < (N_window/2 + 1); n++) {
                psi_vec[n_channel][n] = 0;
            }
            for (int n = 0; n < (N_window / 2 + 1); n++) {
                psi2_vec[n_channel][n] = 0;
            }
            for (int n = 0; n < (N_window / 2 + 1); n++) {
                peak_location_vec[n_channel][n] = 0;
            }
            for (int n = 0; n < (N_window / 2 + 1); n++) {
                peak_location_vec_prev[n_channel][n] = 0;
            }
            for (int n = 0; n < (N_window * 2); n++) {
                summation_buffer[n_channel][n] = 0;
            }
        }

        initializeOmegaVec();
        mathTools = new MathTools();

        // Creation of the return buffer
        my_return_buffer = new DSPReturnBuffer();

        n_spectral_peaks[0] = 0;
        n_spectral_peaks[1] = 0;
        n_spectral_peaks_old[0] = 0;
        n_spectral_peaks_old[1] = 0;

        // Integer arithmetic: hop 2048 gives lx 8192, hop 8192 gives 32768.
        lx = (int) Math.floor(hop_size * N_window / default_hop_size);
        resampled_grain = new float[lx];
        interpolationEngine = new InterpolationEngine(N_window, lx);
        source_position_vec = new float[N_window];
        target_position_vec = new float[lx];
        for (int n = 0; n < N_window; n++) {
            source_position_vec[n] = (float) n;
        }
        for (int n = 0; n < lx; n++) {
            target_position_vec[n] = (float) n / (float) (lx - 1) * (N_window - 1);
        }
    }

    private void initializeOmegaVec()
    {
        omega_vec = new float[(N_window/2 + 1)];
        for (int n = 0; n < 1+N_window/2; n++) {
            // Expected phase advance of bin n over one hop, hop_size·2π·n/N_window; bin 1 at hop
            // 4096 is π/2.
            omega_vec[n] = (float) (hop_size * 2 * Math.PI * n / N_window);
        }
    }

    private void computeFFTModulusJTrans()
    {
        // realForward packs Re[0], Re[N/2], then Re[k], Im[k] pairs. The loop stores bin k at
        // index k+1 with Nyquist at 1; the shift below yields modulus_vec[k] = |X[k]| for k =
        // 0..N_window/2.
        modulus_vec[0] = Math.abs(FFT_buffer[0]);
        modulus_vec[1] = Math.abs(FFT_buffer[1]);
        float re, im;
        for (int n = 2; n < 1+N_window/2; n++) {
            re = FFT_buffer[2 * n - 2];
            im = FFT_buffer[2 * n - 1];
            modulus_vec[n] = (float) FastMath.sqrt(re * re + im * im);
        }
        float modulus_n_window_2_plus_1 = modulus_vec[1];
        System.arraycopy(modulus_vec, 2, modulus_vec, 1, N_window/2-1);
        modulus_vec[N_window/2] = modulus_n_window_2_plus_1;
    }

    private void computeFFTPhaseJTrans()
    {
        // DC and Nyquist are purely real, so their phase is 0 or π.
        if (FFT_buffer[0] >= 0) {
            phi_vec[0] = 0;
        } else {
            phi_vec[0] = (float) Math.PI;
        }
        if (FFT_buffer[1] >= 0) {
            phi_vec[1] = 0;
        } else {
            phi_vec[1] = (float) Math.PI;
        }
        float re, im;
        for (int n = 2; n < 1+N_window/2; n++) {
            re = FFT_buffer[2 * n - 2];
            im = FFT_buffer[2 * n - 1];
            phi_vec[n] = (float) mathTools.fastAtan2(im, re);
        }
        float phi_n_window_2_plus_1 = phi_vec[1];
        System.arraycopy(phi_vec, 2, phi_vec, 1, N_window/2-1);
        phi_vec[N_window/2] = phi_n_window_2_plus_1;
    }

    private void multiplyModulusWithComplexPhaseJTrans (final float[] phases)
    {
        // Rebuilds the packed layout; modulus_vec stays in packed order until the next
        // computeFFTModulusJTrans.
        float modulus_n_window_2_plus_1 = modulus_vec[N_window/2];
        System.arraycopy(modulus_vec, 1, modulus_vec, 2, N_window/2-1);
        modulus_vec[1] = modulus_n_window_2_plus_1;
        temp_phase_vec[0] = phases[0];
        temp_phase_vec[1] = phases[N_window/2];
        System.arraycopy(phases, 1, temp_phase_vec, 2, N_window/2-1);
        // Real-only DC and Nyquist keep just the cosine term.
        FFT_buffer[0] = modulus_vec[0] * (float) mathTools.fastCos(temp_phase_vec[0]);
        FFT_buffer[1] = modulus_vec[1] * (float) mathTools.fastCos(temp_phase_vec[1]);
        for (int n = 2; n < 1+N_window/2; n++) {
            FFT_buffer[2 * n - 2] = modulus_vec[n] * (float) mathTools.fastCos(temp_phase_vec[n]);
            FFT_buffer[2 * n - 1] = modulus_vec[n] * (float) mathTools.fastSin(temp_phase_vec[n]);
        }
    }

    private boolean isPitchShiftingActive() {return true;}

    private float princArg(float phase) {
        // Wraps to [-π, π) for non-negative input and (-π, π] for negative, e.g. 3π/2 gives -π/2;
        // Java % keeps the dividend's sign, hence two branches.
        if (phase >= 0) {
            return (float) ((phase + Math.PI) % (2 * Math.PI) - Math.PI);
        }
        else {
            return (float) ((phase - Math.PI) % (-2 * Math.PI) + Math.PI);
        }
    }
}
