/*
 * Splits interleaved 16-bit audio into a harmonic and a percussive part by short-time spectral
 * masking with overlap-add. applySourceSeparation buffers the input per channel. For each
 * 4096-sample frame it applies a Hann window, takes a real FFT and builds a magnitude spectrum. It
 * smooths that spectrum across frequency into a percussive estimate and across frames into a
 * harmonic estimate, and turns the two into a soft mask for the harmonic spectrum. The inverse
 * transform gives the harmonic frame, and the windowed frame minus it gives the percussive frame.
 * Finished hops of both parts collect in per-call arrays read through the getters.
 */
package eu.melvono.scientific.funplayer.dsp;

import android.util.Log;

import eu.melvono.scientific.funplayer.AndroidUtilities;
import eu.melvono.scientific.funplayer.MathTools;

import net.jafama.FastMath;

import org.jtransforms.fft.FloatFFT_1D;

public class SourceSeparationEngine {


    /**
     * Per-channel capacity of the input and output arrays, and the length of zero_vec. Buffered
     * input plus a new block, and all output of one call, must fit within it.
     */
    private final int N_max_input_samples = 40000;

    // processing parameter - magnitude spectrum
    private final int N_window = 4096;
    private int Fs;
    private int N_channels;
    /**
     * Both hops are half of N_window (2048), giving 50% overlap.
     */
    private int analysis_hop_size;
    private int synthesis_hop_size;

    /**
     * Weight of the previous harmonic estimate in the per-frame exponential smoothing.
     */
    private float lambda_time;
    /**
     * Number of bins averaged across frequency for the percussive estimate. It must lie between 1
     * and N_window/2+1 (2049), since the first average reads that many bins.
     */
    private int N_filter_spec;

    private AndroidUtilities au;

    private boolean is_debug_mode;

    private boolean use_lin_scale;


    // spectrogram
    private float[] modulus_vec;
    /**
     * Per-frame spectrum that feeds both estimates: the magnitudes as they are, or their logarithm
     * when use_lin_scale is false.
     */
    private float[] original_spectrum;
    private float[][] perc_enhanced_spectrum_log;
    /**
     * Time-smoothed spectrum per channel; it persists across frames as the smoothing state.
     */
    private float[][] harm_enhanced_spectrum_log;
    private float[] zero_vec;
    private float[][] perc_mask;
    /**
     * Bins are ordered by frequency, 0 to N_window/2, until applyBinaryMasksToSpectrum rotates
     * them into the packed FFT layout.
     */
    private float[][] harm_mask;
    /**
     * Packed real-FFT spectrum of the harmonic frame, in the same layout as FFT_buffer after
     * realForward.
     */
    private float[][] harm_spectrum_final;


    /**
     * Windowed time frame before the FFT, kept for the percussive difference.
     */
    private float[] short_term_original_signal;
    private float[] short_term_percussive_signal;
    private float[] short_term_harmonic_signal;


    private final String TAG = "SourceSeparationEngine";

    private int input_buffer_entries;
    private int return_buffer_entries;
    private float[] window;

    private float[][] input_buffer;
    private DSPReturnBuffer harmonic_return_buffer;
    private DSPReturnBuffer percussive_return_buffer;

    /**
     * Output of the current call, written hop by hop from index 0.
     */
    private float[][] harmonic_signal;
    private float[][] percussive_signal;
    private float[][] harmonic_summation_buffer;
    private float[][] percussive_summation_buffer;

    private FloatFFT_1D jtrans;
    private MathTools mathTools;

    private float[] FFT_buffer;

    /**
     * Counts doTemporalAveraging calls since the last reset; zero means the smoothing has no
     * history yet.
     */
    private long spec_counter;


    public SourceSeparationEngine(int Fs, int N_channels) {
        this.Fs = Fs;
        this.N_channels = N_channels;
        analysis_hop_size = N_window / 2;
        synthesis_hop_size = analysis_hop_size;
        jtrans = new FloatFFT_1D(N_window);
        mathTools = new MathTools();
        window = mathTools.getHanningWindow(N_window);
        modulus_vec = new float[N_window/2+1];
        original_spectrum = new float[N_window/2+1];
        perc_enhanced_spectrum_log = new float[N_channels][(N_window/2+1)];
        harm_enhanced_spectrum_log = new float[N_channels][(N_window/2+1)];
        harm_mask = new float[N_channels][N_window/2+1];
        perc_mask = new float[N_channels][N_window/2+1];
        harm_spectrum_final = new float[N_channels][N_window];
        spec_counter = 0;
        short_term_original_signal = new float[N_window];
        short_term_harmonic_signal = new float[N_window];
        short_term_percussive_signal = new float[N_window];

        lambda_time = 0.7f;
        N_filter_spec = 11;
        input_buffer = new float[N_channels][N_max_input_samples];
        is_debug_mode = false;
        use_lin_scale = true;

        harmonic_return_buffer = new DSPReturnBuffer();
        percussive_return_buffer = new DSPReturnBuffer();

        zero_vec = new float[N_max_input_samples];
        for (int i=0;i<zero_vec.length;i++) {
            zero_vec[i] = 0.f;
        }
        resetReturnBuffer();
        resetFFTBuffer();
        input_buffer_entries = 0;
        harmonic_summation_buffer = new float[N_channels][N_window];
        percussive_summation_buffer= new float[N_channels][N_window];
        for (int ch=0;ch<N_channels;ch++) {
            System.arraycopy(zero_vec,0,harmonic_summation_buffer[ch],0,N_window);
            System.arraycopy(zero_vec,0,percussive_summation_buffer[ch],0,N_window);
        }

        au = new AndroidUtilities();

    }

    public void setSpectralFilterLength(int N_filter) {
        synchronized (this) {
            this.N_filter_spec = N_filter;
            Log.d(TAG, "filter length set to " + N_filter_spec);
            resetEngine();
        }
    }

    /**
     * Resetting sets spec_counter to 0, so the next frame seeds the temporal average in the new
     * scale instead of blending with values from the other scale.
     */
    public void toggleLinLog() {
        use_lin_scale = !use_lin_scale;
        resetEngine();
        Log.d(TAG, "Use lin scale: " + use_lin_scale);
    }

    /**
     * length counts interleaved samples (frames × channels). Results replace those of the previous
     * call and are read through the getters. If a frame step hits an array bound, the method
     * returns early, leaving the return buffers reset and without stored output.
     */
    public void applySourceSeparation(int length, short[] shorts) {
        synchronized (this) {
            storeInputSamplesInBuffer(length, shorts);
            resetReturnBuffer();
            harmonic_return_buffer.reset();
            percussive_return_buffer.reset();
            // overlap-add on the fly
            while (input_buffer_entries >= N_window) {
                // read window from buffer & apply Hann window
                try {
                for (int ch = 0; ch < N_channels; ch++) {
                    if (is_debug_mode) au.tic();
                    resetFFTBuffer();
                    System.arraycopy(input_buffer[ch], 0, FFT_buffer, 0, N_window);
                    applyHannToFFTBuffer();
                    // Saved before the in-place FFT overwrites FFT_buffer.
                    System.arraycopy(FFT_buffer, 0, short_term_original_signal, 0, N_window);
                    // JTransforms packs the result in place: index 0 holds the DC real part, index
                    // 1 the Nyquist real part, and indices 2k and 2k+1 the real and imaginary
                    // parts of bin k.
                    jtrans.realForward(FFT_buffer);
                    computeFFTModulusJTrans();
                    if (is_debug_mode) au.toc(TAG, "prepare input");
                    // The order matters: both averages read original_spectrum, and the mask reads
                    // both of their outputs.
                    computeLogSpectrum();
                    doSpectralMovingAverage(ch);
                    doTemporalAveraging(ch);
                    if (is_debug_mode) au.toc(TAG, "averaging");
                    computeBinaryMasks(ch);
                    if (is_debug_mode) au.toc(TAG, "compute binary masks");
                    applyBinaryMasksToSpectrum(ch);
                    if (is_debug_mode) au.toc(TAG, "compress binary masks");
                    System.arraycopy(harm_spectrum_final[ch],0,short_term_harmonic_signal,0,N_window);
                    // Works in place; with scaling on it divides by N_window, so the forward and
                    // inverse round trip restores the original amplitude.
                    jtrans.realInverse(short_term_harmonic_signal, true);
                    if (is_debug_mode) au.toc(TAG, "back transform");
                    // percussive = original - harmonic
                    if (is_debug_mode) {
                        for (int n = 0; n < N_window; n++) {
                            short_term_percussive_signal[n] = short_term_original_signal[n] - short_term_harmonic_signal[n];
                        }
                        Log.d(TAG, "norm ratio (h/p): " + mathTools.computeVectorNormL2(short_term_harmonic_signal) / mathTools.computeVectorNormL2(short_term_percussive_signal));
                    }
                    for (int n=0;n<N_window;n++) {
                        harmonic_summation_buffer[ch][n] = harmonic_summation_buffer[ch][n] + short_term_harmonic_signal[n];
                        // The percussive frame is the windowed original minus the harmonic frame,
                        // so the two overlap-added outputs sum to the overlap-added windowed
                        // input.
                        percussive_summation_buffer[ch][n] = percussive_summation_buffer[ch][n] + short_term_original_signal[n] - short_term_harmonic_signal[n];
                    }

                }
                advanceInputBuffer();
                advanceOutputBuffer();
                } catch (IndexOutOfBoundsException e) {
                    Log.e(TAG,e.getLocalizedMessage());
                    return;
                }
            }
            // Only the first return_buffer_entries samples, the hops completed in this call, hold
            // output.
            harmonic_return_buffer.storeBuffer(harmonic_signal,return_buffer_entries);
            percussive_return_buffer.storeBuffer(percussive_signal,return_buffer_entries);
        }
    }

    /**
     * Returns the same object on every call; its content changes with each applySourceSeparation.
     */
    public DSPReturnBuffer getHarmonicSignal() {
        return harmonic_return_buffer;
    }

    public DSPReturnBuffer getPercussiveSignal() {
        return percussive_return_buffer;
    }

    private void storeInputSamplesInBuffer(int length, short[] samples) {
        // Frames per channel; only mono and stereo are deinterleaved, with channel 0 taken from
        // even indices and channel 1 from odd indices.
        int N_in = length/ N_channels;
        for (int n = 0; n < N_in; n++) {
            if (N_channels ==1 ) {  // mono
                input_buffer[0][input_buffer_entries + n] = samples[n];
            }
            if (N_channels == 2) {  // stereo
                input_buffer[0][input_buffer_entries + n] = samples[2 * n];
                input_buffer[1][input_buffer_entries + n] = samples[2 * n + 1];
            }
        }
        input_buffer_entries += N_in;
    }

    private void advanceInputBuffer() {
        synchronized (this) {
            // Drops the 2048 oldest samples, which no later frame reads.
            input_buffer_entries -= analysis_hop_size;
            if (input_buffer_entries<0)
                input_buffer_entries = 0;
            for (int ch=0;ch<N_channels;ch++) {
                System.arraycopy(input_buffer[ch],analysis_hop_size,input_buffer[ch],0,input_buffer_entries);
            }
        }
    }


    /**
     * Emits the first hop of each summation buffer, which no later frame overlaps. It then shifts
     * both buffers left by one hop and zeroes the freed tails.
     */
    private void advanceOutputBuffer() {
        synchronized (this) {
            for (int ch = 0; ch < N_channels; ch++) {
                System.arraycopy(harmonic_summation_buffer[ch], 0, harmonic_signal[ch], return_buffer_entries, synthesis_hop_size);
                System.arraycopy(percussive_summation_buffer[ch], 0, percussive_signal[ch], return_buffer_entries, synthesis_hop_size);
            }
            return_buffer_entries += synthesis_hop_size;
            for (int ch = 0; ch < N_channels; ch++) {
                System.arraycopy(harmonic_summation_buffer[ch], synthesis_hop_size, harmonic_summation_buffer[ch], 0, N_window - synthesis_hop_size);
                System.arraycopy(zero_vec, 0, harmonic_summation_buffer[ch], N_window - synthesis_hop_size, synthesis_hop_size);
                System.arraycopy(percussive_summation_buffer[ch], synthesis_hop_size, percussive_summation_buffer[ch], 0, N_window - synthesis_hop_size);
                System.arraycopy(zero_vec, 0, percussive_summation_buffer[ch], N_window - synthesis_hop_size, synthesis_hop_size);
            }
        }
    }

    private void applyHannToFFTBuffer() {
        if (window!=null && FFT_buffer != null) {
            // apply window to signal
            for (int k = 0; k < N_window; k++) {
                FFT_buffer[k] = FFT_buffer[k] * window[k];
            }
        }
    }

    private void resetFFTBuffer() {
        if (FFT_buffer == null) {
            FFT_buffer = new float[N_window];
        }
        System.arraycopy(zero_vec,0,FFT_buffer,0,N_window);
    }

    /**
     * Allocates the output arrays once. Later calls zero only the first return_buffer_entries
     * samples, the part written since the last reset.
     */
    private void resetReturnBuffer() {
        synchronized (this) {
            if (harmonic_signal == null || percussive_signal== null) {
                harmonic_signal = new float[N_channels][N_max_input_samples];
                percussive_signal = new float[N_channels][N_max_input_samples];
                for (int ch = 0; ch < N_channels; ch++) {
                    System.arraycopy(zero_vec, 0, harmonic_signal[ch], 0, N_max_input_samples);
                    System.arraycopy(zero_vec, 0, percussive_signal[ch], 0, N_max_input_samples);
                }
                Log.d(TAG, "New creation");
            }
            for (int ch = 0; ch < N_channels; ch++) {
                System.arraycopy(zero_vec, 0, harmonic_signal[ch], 0, return_buffer_entries);
                System.arraycopy(zero_vec, 0, percussive_signal[ch], 0, return_buffer_entries);
            }
            return_buffer_entries = 0;
        }
    }

    /**
     * Builds magnitudes of bins 0 to N_window/2 from the packed FFT. For k ≥ 2 the loop reads bin
     * k-1 into index k, and the shift below moves each value down one slot. For example, k=2 reads
     * FFT_buffer[2] and [3] (bin 1), and that value ends at index 1. The estimate is 0.960433·max
     * + 0.3978·min of |re| and |im|; for re=3 and im=4 it gives 5.035 instead of 5.
     */
    private void computeFFTModulusJTrans() {
        modulus_vec[0] = Math.abs(FFT_buffer[0]);
        modulus_vec[1] = Math.abs(FFT_buffer[1]);
        for (int k = 2; k < N_window / 2 + 1; k++) {
            float temp_re = Math.abs(FFT_buffer[k * 2 - 2]);
            float temp_im = Math.abs(FFT_buffer[k * 2 - 1]);
            // approximation of sqrt(re^2 + im^2)
            if (temp_re >= temp_im) {
                modulus_vec[k] = 0.960433f * temp_re + 0.3978f * temp_im;
            } else {
                modulus_vec[k] = 0.960433f * temp_im + 0.3978f * temp_re;
            }
        }
        // move the Nyquist bin from index 1 to the end
        float temp_swap = modulus_vec[1];
        System.arraycopy(modulus_vec, 2, modulus_vec, 1, N_window/2 - 1);
        modulus_vec[N_window/2] = temp_swap;
    }

    /**
     * Fills harm_mask for channel ch from both estimates; for H=3 and P=4 the mask is 9/25 = 0.36.
     */
    private void computeBinaryMasks(int ch) {
        int dbg_counter = 0;
        for (int k=0;k<modulus_vec.length;k++) {
            // Soft mask H²/(H²+P²) in [0,1]. Squaring ignores sign, which matters in log scale,
            // where magnitudes below 1 become negative. The smallest float keeps a silent bin at 0.
            harm_mask[ch][k] = (harm_enhanced_spectrum_log[ch][k]*harm_enhanced_spectrum_log[ch][k]) / (harm_enhanced_spectrum_log[ch][k]*harm_enhanced_spectrum_log[ch][k] + perc_enhanced_spectrum_log[ch][k]* perc_enhanced_spectrum_log[ch][k] + Float.MIN_VALUE);
            if (is_debug_mode) {
                if (Math.abs(harm_mask[ch][k] - perc_mask[ch][k]) < 0.1) {
                    dbg_counter++;
                }
            }
        }
        if (is_debug_mode)
            Log.d(TAG,"binary masks - harominc: " + dbg_counter + ", percentage: " + (int)((float)dbg_counter/(float)modulus_vec.length *100.f) + "%");
    }

    /**
     * Rotating restores the packed FFT layout so each mask index lines up with its spectrum slot.
     * After the shift, harm_mask[k] for k ≥ 2 holds bin k-1, matching FFT_buffer[2k-2] and [2k-1].
     * The rotation edits the masks in place; harm_mask is rebuilt before the next frame.
     */
    private void applyBinaryMasksToSpectrum(int ch) {
        synchronized (this) {
            // move the Nyquist bin from the end back to index 1
            float temp_swap = perc_mask[ch][N_window / 2];
            System.arraycopy(perc_mask[ch], 1, perc_mask[ch], 2, N_window / 2 - 1);
            perc_mask[ch][1] = temp_swap;

            float temp_swap_harm = harm_mask[ch][N_window / 2];
            System.arraycopy(harm_mask[ch], 1, harm_mask[ch], 2, N_window / 2 - 1);
            harm_mask[ch][1] = temp_swap_harm;

            // DC and Nyquist have only a real part, so each takes one scaled value.
            harm_spectrum_final[ch][0] = FFT_buffer[0] * harm_mask[ch][0];
            harm_spectrum_final[ch][1] = FFT_buffer[1] * harm_mask[ch][1];

            for (int k = 2; k < perc_mask[ch].length; k++) {
                harm_spectrum_final[ch][2 * k - 2] = FFT_buffer[2 * k - 2] * harm_mask[ch][k];
                harm_spectrum_final[ch][2 * k - 1] = FFT_buffer[2 * k - 1] * harm_mask[ch][k];
            }
        }
    }

    /**
     * With use_lin_scale true the magnitudes pass through unchanged. Otherwise the 0.001 offset
     * keeps silent bins finite: a zero magnitude maps to ln(0.001) ≈ -6.9.
     */
    private void computeLogSpectrum() {
        if (!use_lin_scale) {
            for (int k = 0; k < original_spectrum.length; k++) {
                original_spectrum[k] = (float) FastMath.logQuick(modulus_vec[k] + 0.001f);
            }
        } else {
            System.arraycopy(modulus_vec,0,original_spectrum,0,modulus_vec.length);
        }
    }


    /**
     * Exponential smoothing over frames: new = 0.7·old + 0.3·current, so old 10 and current 20
     * give 13. The first call after a reset copies the spectrum instead. spec_counter is shared by
     * all channels, so in stereo only the first channel processed after a reset takes the copy
     * branch.
     */
    private void doTemporalAveraging(int ch) {
        synchronized (this) {
            if (spec_counter == 0) {
                System.arraycopy(original_spectrum, 0, harm_enhanced_spectrum_log[ch], 0, original_spectrum.length);
            } else {
                for (int n = 0; n < modulus_vec.length; n++) {
                    harm_enhanced_spectrum_log[ch][n] = lambda_time * harm_enhanced_spectrum_log[ch][n] + (1.f - lambda_time) * original_spectrum[n];
                }
            }
            spec_counter++;
        }
    }


    /**
     * Running mean across frequency: bin n gets the mean of bins n-half to n+half. With
     * N_filter_spec 11, half is 5, so bin 5 averages bins 0 to 10, and bin 6 adds bin 11 and drops
     * bin 0. Updating by difference makes each bin cost constant time.
     */
    private void doSpectralMovingAverage(int ch) {
        synchronized (this) {
            float average = 0.f;
            // The first and last half_N_filter bins are copied unfiltered. The running average
            // fills the bins between them.
            int half_N_filter = (N_filter_spec - 1) / 2;
            System.arraycopy(zero_vec, 0, perc_enhanced_spectrum_log[ch], 0, modulus_vec.length);
            System.arraycopy(original_spectrum, 0, perc_enhanced_spectrum_log[ch], 0, half_N_filter);
            System.arraycopy(original_spectrum, modulus_vec.length - half_N_filter, perc_enhanced_spectrum_log[ch], modulus_vec.length - half_N_filter, half_N_filter);

            for (int n = 0; n < N_filter_spec; n++) {
                average = average + original_spectrum[n] / (float) N_filter_spec;
            }

            perc_enhanced_spectrum_log[ch][half_N_filter] = average;
            for (int n = half_N_filter + 1; n < modulus_vec.length - half_N_filter; n++) {
                average = average + (original_spectrum[n + half_N_filter] - original_spectrum[n - half_N_filter - 1]) / (float) N_filter_spec;
                perc_enhanced_spectrum_log[ch][n] = average;
            }
        }
    }

    /**
     * Restarts temporal smoothing and drops buffered input and pending output; the summation
     * buffers and masks are left unchanged.
     */
    private void resetEngine() {
        spec_counter = 0;
        resetReturnBuffer();
        resetFFTBuffer();
        harmonic_return_buffer.reset();
        percussive_return_buffer.reset();
        input_buffer_entries = 0;
        return_buffer_entries = 0;
    }


}
