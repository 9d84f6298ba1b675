package eu.melvono.scientific.funplayer.dsp;

import android.support.annotation.NonNull;
import android.util.Log;

import eu.melvono.scientific.funplayer.DataTypeConverter;

import java.util.ArrayList;

import org.jtransforms.fft.FloatFFT_1D;

/**
 * The Class ConvolutionEngine
 * <p>
 * Implements FFT convolution using the overlap-add (OLA) scheme to apply to
 * the audio stream.
 * It may apply multiple AudioEffects and takes additionally the user set equalizer gains into account
 * if given
 */
public class ConvolutionEngine {

    private final String TAG = "ConvolutionEngine";
    private FloatFFT_1D jTrans;

    /**
     * Each block plus the filter tail must fit in one FFT: N_signal + N_filter - 1 = N_fft. That
     * way the circular convolution of the FFT equals linear convolution.
     */
    private final int N_fft = 16384;
    /**
     * Per-channel capacity of input_buffer. Buffered plus newly stored samples must stay below it,
     * since one applyOLA call consumes at most N_signal of them.
     */
    private final int N_input_buffer_samples = 200000;
    private int N_filter;
    private final int N_signal;

    private int valid_buffer_entries;
    private int N_channels;
    private int Fs;

    private float[] filter_spectrum;
    private float[] current_spectrum;
    private float[][] output_buffer;
    private float[][] add_buffer;
    private float[][] input_buffer;
    private float[][] FFT_buffer;

    private ArrayList<Integer> equalizer_gain_list_dB = null;       // Low -> high frequency
    private ArrayList<AudioEffect> audio_effect_list = null;

    private boolean engine_is_active = true;
    private DataTypeConverter converter;
    private AudioEffect dynamicGainCompressor;                      // Dynamic gain compression applied to the output


    /**
     * Instantiates a new Convolution engine.
     *
     * @param sampling_rate             the sampling rate
     * @param number_of_channels        the number of channels
     * @param audio_effect_list         arraylist containing audio effects
     * @param equalizer_gain_list_dB    the gains of the equalizer bands
     */
    public ConvolutionEngine(int sampling_rate, int number_of_channels, ArrayList<AudioEffect> audio_effect_list, ArrayList<Integer> equalizer_gain_list_dB) {

        this.Fs = sampling_rate;
        this.N_channels = number_of_channels;
        // Always two rows, so the stereo indices exist whatever N_channels is.
        this.input_buffer = new float[2][N_input_buffer_samples];
        this.valid_buffer_entries = 0;

        this.audio_effect_list = audio_effect_list;
        if (this.audio_effect_list != null) {
            for (int i = 0; i < this.audio_effect_list.size(); ++i) {
                // Effects get the engine's rate and channel count; setNumberOfChannels ignores
                // counts other than 1 or 2.
                this.audio_effect_list.get(i).setSamplingRate(this.Fs);
                this.audio_effect_list.get(i).setNumberOfChannels(this.N_channels);
            }
        }

                // Set gains into custom equalizer => Create fir filter
        this.equalizer_gain_list_dB = equalizer_gain_list_dB;

                // Set all necessary parameters for OLA scheme
        converter = new DataTypeConverter();
        this.jTrans = new FloatFFT_1D(N_fft);

        this.dynamicGainCompressor = new DynamicGainCompressor(Fs, N_channels);      // Initialize DSP gain compression
        // Must run before N_signal is computed, since it sets N_filter. Effect activity is read
        // only here, so toggling an FIR effect later does not change the combined filter.
        this.combineAllFIRFilters();

        // Example: with N_filter = 701, N_signal = 16384 - 701 + 1 = 15684 new samples per block,
        // with a 700-sample overlap.
        this.N_signal = this.N_fft - this.N_filter + 1;
        this.output_buffer = new float[2][N_signal];
        this.add_buffer = new float[2][N_filter - 1];
        this.FFT_buffer = new float[N_channels][N_fft];
        this.current_spectrum = new float[N_fft];
        this.clearCurrentSpectrum();
    }


    /**
     * Gets the smoothed current spectrum of all channels
     */
    public float[] getCurrentSpectrum() {
        // Live array, updated in place by every block.
        return this.current_spectrum;
    }

    /**
     * Activates the Convolution Engine
     * <p>
     */
    public void activate() {
        this.engine_is_active = true;
        // Restarts the smoothed spectrum so values from before the switch do not blend in.
        this.clearCurrentSpectrum();
    }

    /**
     * Deactivates the Convolution Engine
     * <p>
     */
    public void deactivate() {
        // Deactivation only skips the equalizer and effects. Blocks are still buffered,
        // transformed and gain-compressed, so latency and block size stay the same.
        this.engine_is_active = false;
        this.clearCurrentSpectrum();
    }

    /**
     * Applies the convolution engine to the input DSPReturn buffer (float samples)
     *
     * @return output_buffer or null
     */
    public short[][] applyFilter(DSPReturnBuffer dspReturnBuffer) {
        // Returns null until N_signal samples per channel are buffered. Each call processes at
        // most one block; the rest waits for later calls.
        this.storeInputSamplesInBuffer(dspReturnBuffer);
        // If enough samples are available: Do the OLA
        if (this.applyOLA()) {
            return converter.float2short(output_buffer);
        }
        return (null);
    }

    /**
     * Applies the convolution engine to the input data vector (short samples)
     * <p>
     * @param numOfEntries          The number of valid entries of the sample_buffer_short short array
     * @param sample_buffer_short   The short array containing the incoming interleaved audio samples
     *
     * @return output_buffer or null
     */
    public short[][] applyFilter(int numOfEntries, short[] sample_buffer_short) {
        if (numOfEntries < 1 || sample_buffer_short == null) {
            return (null);
        }

        // numOfEntries counts interleaved samples; in stereo an odd count drops the last sample.
        this.storeInputSamplesInBuffer(numOfEntries, sample_buffer_short);

        if (this.applyOLA()) {
            return converter.float2short(output_buffer);
        } else {
            return (null);
        }
    }


    /**
     * Applies the FFT convolution engine using the Overlap-and-Add scheme to the incoming signal.
     * The length of the overlap (N_filter - 1) for each signal block is defined by the
     * length of the FIR filter.
     * <p>
     * NOTES: The filtered signal block of length N_signal is stored within the output array, and the
     * end of the last filtered signal block is added to its beginning.
     * <p>
     *
     * @return success
     */
    private boolean applyOLA() {

        final int N_overlap = this.N_filter - 1;

        // If enough samples are available: Do the OLA
        if (this.valid_buffer_entries >= this.N_signal) {

            // Zeroes the padding beyond N_signal, since the previous block's in-place transforms
            // leave data there.
            this.resetFFTBuffer();

            try {
                for (int current_channel = 0; current_channel < this.N_channels; ++current_channel) {

                    // Copying current signal block to FFT buffer
                    System.arraycopy(this.input_buffer[current_channel], 0, this.FFT_buffer[current_channel], 0, N_signal);

                    // Forward FFT (note in place transform) of signal in j-transforms
                    this.jTrans.realForward(this.FFT_buffer[current_channel]);

                    // If active, do spectral multiplication with equalizer filter spectrum
                    if (this.engine_is_active) {
                        // After realForward the buffer holds Re[0], Re[N_fft/2], then (re, im)
                        // pairs for bins 1..N_fft/2-1. filter_spectrum must use the same layout.
                        this.doSpectralMultiplicationjTrans(this.FFT_buffer[current_channel]);
                    }

                    // Store current spectrum for frequency visualizations in custom view
                    this.storeCurrentSpectrum(current_channel);

                    // Perform inverse FFT (note in place transform)
                    this.jTrans.realInverse(this.FFT_buffer[current_channel], true);

                    // Store filtered signal segment in output array
                    System.arraycopy(this.FFT_buffer[current_channel], 0, this.output_buffer[current_channel], 0, N_signal);

                    // adding end of the last convolved signal block (add segment)
                    for (int i = 0; i < N_overlap; ++i) {
                        // The tail of the previous block's convolution completes the first
                        // N_overlap samples of this block.
                        this.output_buffer[current_channel][i] += this.add_buffer[current_channel][i];
                    }

                    // storing signal overlap, which has to be added to the next signal block (segment)
                    System.arraycopy(this.FFT_buffer[current_channel], this.N_signal, this.add_buffer[current_channel], 0, N_overlap);
                }

                // Removing the processed samples from the input buffer
                this.removeProcessedSamplesFromInputBuffer();

                // Audio effects are only applied to output buffer, if this.engine_is_active
                if (this.audio_effect_list != null && this.engine_is_active) {
                    for (AudioEffect effect : audio_effect_list) {
                        if (effect.isActive()) {
                            this.output_buffer = effect.apply(this.output_buffer);
                        }
                    }
                }

                // Gain compression applied to the output buffer
                this.output_buffer = dynamicGainCompressor.apply(this.output_buffer);

                return true;

            } catch (IndexOutOfBoundsException e) {
                // The input buffer is not consumed on this path, so the same block is retried on
                // the next call. add_buffer rows of channels already processed have been
                // overwritten.
                Log.e(TAG, e.getLocalizedMessage());
            }

        }

        return false;
    }

    /**
     * Updates the smoothed current spectrum with the FFT buffer of the given channel
     *
     */
    private void storeCurrentSpectrum(int current_channel) {

        for (int i = 0; i < N_fft; ++i) {
            // Exponential smoothing keeps 80% of the old value, so an old value keeps 0.8^10 ≈
            // 0.11 of its weight after ten updates. Stereo makes two updates per block. Entries
            // are the packed signed spectrum values scaled by 1/N_fft, not magnitudes.
            this.current_spectrum[i] = 0.8f * this.current_spectrum[i] +
                                            0.2f * this.FFT_buffer[current_channel][i] / N_fft;
        }

    }

    /**
     * Stores the incoming interleaved short audio samples into the per-channel input buffer
     *
     */
    private void storeInputSamplesInBuffer(int num_samples, short[] short_array) {

        // Defensive reset; a negative count would write before the buffer start.
        if (this.valid_buffer_entries < 0) {
            this.valid_buffer_entries = 0;
            Log.e(TAG, "negative buffer entries");
        }

        // Integer division: in stereo an odd count drops the final sample.
        int num_samples_per_channel = num_samples / this.N_channels;

        for (int i = 0; i < num_samples_per_channel; ++i) {

            if (this.N_channels == 1) {
                // Samples keep the short range (-32768..32767); no scaling to ±1 is done.
                this.input_buffer[0][this.valid_buffer_entries + i] = short_array[i];
            }
            if (this.N_channels == 2) {
                this.input_buffer[0][this.valid_buffer_entries + i] = short_array[2 * i + 0];
                this.input_buffer[1][this.valid_buffer_entries + i] = short_array[2 * i + 1];
            }

        }

        this.valid_buffer_entries += num_samples_per_channel;
    }


    /**
     * Stores the float audio samples of a DSP Return Buffer into the current input buffer.
     * <p>
     * @param dReturnBuffer DSPReturnBuffer containing the incoming float audio samples that have been
     * processed by another engine (e.g., the A Capella/Downsampling engine)
     */
    private void storeInputSamplesInBuffer(DSPReturnBuffer dReturnBuffer) {

        if (dReturnBuffer == null) {
            return;
        }

        float[][] samples = dReturnBuffer.getSamples();
        int num_samples_per_channel = dReturnBuffer.getNumberOfEntriesPerChannel();

        if (samples != null && num_samples_per_channel >= 1) {

            for (int i = 0; i < this.N_channels; ++i) {

                // samples needs at least N_channels rows of num_samples_per_channel values. The
                // return buffer's own channel count is not compared with the engine's.
                System.arraycopy(samples[i], 0, this.input_buffer[i], valid_buffer_entries, num_samples_per_channel);
            }

                // Update the valid buffer entries
            this.valid_buffer_entries += num_samples_per_channel;

        }

    }


    /**
     * Removes the processed samples from the input buffer
     *
     */
    private void removeProcessedSamplesFromInputBuffer() {

        // Remaining samples move to the front. System.arraycopy on the same array behaves as if
        // through a temporary copy, so the overlapping ranges are copied correctly.
        this.valid_buffer_entries -= this.N_signal;

        if (this.valid_buffer_entries < 0) {
            this.valid_buffer_entries = 0;
        }

        for (int current_channel = 0; current_channel < this.N_channels; ++current_channel) {
            System.arraycopy(this.input_buffer[current_channel], this.N_signal,
                this.input_buffer[current_channel], 0,
                this.valid_buffer_entries);
        }

    }


    /**
     * Resets the internal buffer for FFT convolution
     *
     */
    private void resetFFTBuffer() {

        if (this.FFT_buffer != null) {
            for (int i = 0; i < N_channels; ++i) {
                for (int j = 0; j < N_fft; ++j) {
                    this.FFT_buffer[i][j] = 0.0f;
                }
            }
        }
    }


    /**
     * Combine all FIR Filters to one equivalent FIR Filter by means of convolving
     * their corresponding impulse responses. Responses of audio effects are only
     * added to the filter, if they are active
     *
     */
    private void combineAllFIRFilters() {

        // Equalizer consisting of one lowpass, four bandpasses and one highpass
        CustomEqualizer customEqualizer = new CustomEqualizer();
        customEqualizer.designEqualizerFilter(this.Fs, this.equalizer_gain_list_dB);
        FIRFilter filter = customEqualizer.getEqualizerFilter();

        if (audio_effect_list != null) {            // convolve filter with FIR filters of audio effects
            for (AudioEffect effect : audio_effect_list) {
                // Only FIRFilter effects active at construction join the combined filter. Other
                // effects act later through apply.
                if (effect.isActive() && effect instanceof FIRFilter) {
                    filter.convolveFilterCoefficients(((FIRFilter) effect).getFilterCoeffs());
                }
            }
        }

        // An N_fft-point spectrum, multiplied bin by bin in doSpectralMultiplicationjTrans.
        this.filter_spectrum = filter.getWindowedFilterSpectrum(this.N_fft, false);
        this.N_filter = filter.getFilterLength();

        Log.d(TAG, "FIR filter created");

    }


    /**
     * Performs the spectral multiplication of the given equalizer filter spectrum
     * and the FFT spectrum of the current signal segment for the jTransforms
     * package.
     *
     * @param current_fft_buffer the current fft buffer
     */
    private void doSpectralMultiplicationjTrans(@NonNull float[] current_fft_buffer) {

        int N_fft_adopted = current_fft_buffer.length;

            // Spectral multiplication for the given channel with the FIR filter at the current sample position
            // noting that the first two values correspond to real values
        current_fft_buffer[0] *= this.filter_spectrum[0];         // taking care of real-valued input at freq 0 and fs/2
        current_fft_buffer[1] *= this.filter_spectrum[1];         // using the j-transform package

        // The loop bound comes from the buffer, so filter_spectrum must be at least N_fft long.
        for (int i = 1; i < N_fft_adopted / 2; ++i) {
            final float tmp_re = current_fft_buffer[2 * i];
            final float tmp_im = current_fft_buffer[2 * i + 1];
            // Complex product (a + jb)(c + jd) = (ac - bd) + j(ad + bc), with c and d taken from
            // filter_spectrum. Example: (1 + 2j)(3 + 4j) = -5 + 10j.
            current_fft_buffer[2 * i] = this.filter_spectrum[2 * i] * tmp_re -
                this.filter_spectrum[2 * i + 1] * tmp_im;
            current_fft_buffer[2 * i + 1] = this.filter_spectrum[2 * i] * tmp_im +
                this.filter_spectrum[2 * i + 1] * tmp_re;
        }

    }


    /**
     * Resets the current FFT spectrum
     * <p>
     */
    private void clearCurrentSpectrum() {

        if (this.current_spectrum == null) {
            return;
        }

        for (int i = 0; i < N_fft; ++i) {
            this.current_spectrum[i] = 0.0f;
        }

    }

    public int getNFFT() {
        return this.N_fft;
    }
}
