package eu.melvono.scientific.funplayer.dsp;

import android.support.annotation.NonNull;
import android.util.Log;

import org.jtransforms.fft.FloatFFT_1D;

/**
 * A lowpass-filter OLA implementation for
 * a-capella purposes.
 * <p>
 * Note that this module maintains its own input buffering and does not interact directly with other
 * engines. It returns the lowpass filtered float samples.
 */
public class DownsamplingEngine {

    private final String TAG = "DownsamplingEngine";
    private FloatFFT_1D jTrans;

    private final int N_fft = 16384;
    private int N_filter;
    private final int N_signal;

    private int valid_buffer_entries;
    private int N_channels;

    private float[] filter_spectrum;
    private float[] current_spectrum;
    private float[][] output_buffer;
    private float[][] add_buffer;
    private float[][] input_buffer;
    private float[][] FFT_buffer;


    /**
     * Instantiates a new DownsamplingEngine.
     *
     * @param sampling_rate      the sampling rate
     * @param number_of_channels the number of channels
     */
    public DownsamplingEngine(int sampling_rate, int number_of_channels) {
        this.N_channels = number_of_channels;
        // Two rows of 200000 samples per channel regardless of channel count; buffered samples
        // must stay below that.
        this.input_buffer = new float[2][200000];
        this.valid_buffer_entries = 0;

        // Initializing lowpass filter with a cut-off frequency of 10 kHz
        FIRFilter filter = new FIRFilter(sampling_rate, FIRFilterType.LOW_PASS_FILTER, 10000, null);
        this.filter_spectrum = filter.getWindowedFilterSpectrum(this.N_fft, false);
        // sampling_rate is used only for this filter design and is not kept.
        this.N_filter = filter.getFilterLength();

        Log.d(TAG, "FIR filter created");

        // Set all necessary parameters for OLA scheme
        this.jTrans = new FloatFFT_1D(N_fft);
        // Set after the filter so that N_signal + N_filter - 1 = N_fft and the block convolution
        // does not wrap around.
        this.N_signal = this.N_fft - this.N_filter + 1;

        this.output_buffer = new float[2][N_signal];
        this.add_buffer = new float[2][N_filter - 1];
        this.FFT_buffer = new float[N_channels][N_fft];
        this.current_spectrum = new float[N_fft];
        this.clearCurrentSpectrum();
    }

    /**
     * Applies the convolution engine to the incoming data vector with the aim of
     * lowpass filtering to avoid aliasing
     *
     * @param num_entries         the number of valid entries of the sample_buffer
     * @param sample_buffer_short the sample buffer
     * @return the filtered samples or null if no buffer available
     */
    public float[][] applyFilterForACapella(int num_entries, short[] sample_buffer_short) {

        // There is no input check here. A count below the channel count stores nothing, and a
        // negative count lowers valid_buffer_entries, which is reset at the next store.
        this.storeInputSamplesInBuffer(num_entries, sample_buffer_short);

        if (this.applyOLA()) {
            // This is the internal array and the next block overwrites it; copy it if it must
            // outlive the next call.
            return this.output_buffer;
        } else {
            return (null);
        }
    }


    /**
     * Applies the FFT convolution engine using the Overlap-and-Add scheme to the incoming signal
     * by means of fast FFT convolution. The length of the overlap (N_filter - 1) for each signal block
     * is defined by the length of the FIR filter.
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

            // Zeroes the padding past N_signal left over from the previous in-place transforms.
            this.resetFFTBuffer();

            try {
                for (int current_channel = 0; current_channel < this.N_channels; ++current_channel) {

                    // Copying current signal block to FFT buffer
                    System.arraycopy(this.input_buffer[current_channel], 0, this.FFT_buffer[current_channel], 0, N_signal);

                    // Forward FFT (note in place transform) of signal in j-transform
                    this.jTrans.realForward(this.FFT_buffer[current_channel]);

                    // Do spectral multiplication with lowpass filter spectrum
                    this.doSpectralMultiplicationjTrans(this.FFT_buffer[current_channel]);

                    // Store current spectrum for frequency visualizations in custom view
                    this.storeCurrentSpectrum(current_channel);

                    // Perform inverse FFT (note in place transform) and scale by N_fft
                    this.jTrans.realInverse(this.FFT_buffer[current_channel], true);

                    // Store filtered signal segment in output array
                    System.arraycopy(this.FFT_buffer[current_channel], 0, this.output_buffer[current_channel], 0, N_signal);

                    // adding end of the last convolved signal block (add segment)
                    for (int i = 0; i < N_overlap; ++i) {
                        // The previous block's tail completes the first N_overlap samples of this
                        // block.
                        this.output_buffer[current_channel][i] += this.add_buffer[current_channel][i];
                    }

                    // storing signal overlap, which has to be added to the next signal block (segment)
                    System.arraycopy(this.FFT_buffer[current_channel], this.N_signal, this.add_buffer[current_channel], 0, N_overlap);
                }

                // Removing the processed samples from the input buffer
                this.removeProcessedSamplesFromInputBuffer();

                // Unlike ConvolutionEngine, no effects or gain compression follow; the output is
                // the plain lowpassed float signal.
                return true;
            } catch (IndexOutOfBoundsException e) {
                // The input is not consumed here, so the same block is retried on the next call.
                Log.e(TAG, e.getLocalizedMessage());
            }

        }

        return false;
    }

    /**
     * Updates the smoothed current spectrum with the FFT buffer of the given channel
     */
    private void storeCurrentSpectrum(int current_channel) {
        for (int i = 0; i < N_fft; ++i) {
            // Smoothed packed spectrum: 80% old value plus 20% new value scaled by 1/N_fft. After
            // ten updates an old value keeps 0.8^10 ≈ 0.11 of its weight.
            this.current_spectrum[i] = 0.8f * this.current_spectrum[i] + 0.2f * (this.FFT_buffer[current_channel][i] / N_fft);
        }
    }


    /**
     * Stores the incoming interleaved short audio samples into the per-channel input buffer
     *
     * @param num_samples  number of short buffer samples
     * @param short_array  contains the short buffer samples
     */
    private void storeInputSamplesInBuffer(int num_samples, short[] short_array) {

        // Catches a count made negative by a negative num_entries.
        if (this.valid_buffer_entries < 0) {
            this.valid_buffer_entries = 0;
            Log.e(TAG, "negative buffer entries");
        }

        // Integer division: in stereo an odd count drops the last sample.
        int num_samples_per_channel = num_samples / this.N_channels;

        for (int i = 0; i < num_samples_per_channel; ++i) {

            if (this.N_channels == 1) {
                // Samples keep the short range; no scaling to ±1 is done.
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
     * Removes the processed samples from the input buffer
     */
    private void removeProcessedSamplesFromInputBuffer() {

        // Remaining samples move to the front; arraycopy within one array acts as if through a
        // temporary copy.
        this.valid_buffer_entries -= this.N_signal;

        if (this.valid_buffer_entries < 0) {
            this.valid_buffer_entries = 0;
        }


        for (int current_channel = 0; current_channel < this.N_channels; ++current_channel) {
            System.arraycopy(this.input_buffer[current_channel], this.N_signal, this.input_buffer[current_channel], 0, this.valid_buffer_entries);
        }

    }


    /**
     * Resets the internal buffer for FFT convolution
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
     * Performs the spectral multiplication of the given lowpass filter spectrum
     * and the FFT spectrum of the current signal segment for the jTransforms
     * package.
     *
     * @param current_fft_buffer the current fft buffer
     */
    private void doSpectralMultiplicationjTrans(@NonNull float[] current_fft_buffer) {

        // filter_spectrum must be at least as long as this buffer.
        int N_fft_adopted = current_fft_buffer.length;

        // Spectral multiplication for the given channel with the FIR filter at the current sample position
        // noting that the first two values correspond to real values
        current_fft_buffer[0] *= this.filter_spectrum[0];               // taking care of real-valued input at freq 0 and fs/2
        current_fft_buffer[1] *= this.filter_spectrum[1];

        // Bins 1..N_fft/2-1 are (re, im) pairs, and the product follows (a + jb)(c + jd) = (ac -
        // bd) + j(ad + bc).
        for (int i = 1; i < N_fft_adopted / 2; ++i) {
            final float tmp_re = current_fft_buffer[2 * i];
            final float tmp_im = current_fft_buffer[2 * i + 1];
            current_fft_buffer[2 * i] = this.filter_spectrum[2 * i] * tmp_re - this.filter_spectrum[2 * i + 1] * tmp_im;
            current_fft_buffer[2 * i + 1] = this.filter_spectrum[2 * i] * tmp_im + this.filter_spectrum[2 * i + 1] * tmp_re;
        }

    }


    /**
     * Clears the current FFT spectrum
     */
    private void clearCurrentSpectrum() {

        if (this.current_spectrum == null) {
            return;
        }

        for (int i = 0; i < N_fft; ++i) {
            this.current_spectrum[i] = 0.0f;
        }

    }
}
