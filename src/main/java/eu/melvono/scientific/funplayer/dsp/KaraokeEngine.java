/*
 * Turns a stream of two-channel float audio into a mono stream in which one separated track is
 * raised or lowered, working in fixed blocks. storeInputSamplesInBuffer keeps every second sample
 * per channel. Once at least N_fft samples are queued, addBufferSamplesToSpectrogram averages the
 * channels, windows and transforms each frame with a hop of a quarter frame, and stores modulus
 * and phase per row. After 64 rows the modulus is normalised and fed to the TFLite model chosen by
 * the track selector, and the returned mask splits it into a selected and a remaining part mixed
 * by the relative vocal volume. The spectrogram is rebuilt with the stored phase, inverse
 * transformed and overlap-added into the output buffer, which getOutputBufferAsShort hands out
 * once per block after gain compression.
 */
package eu.melvono.scientific.funplayer.dsp;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.util.Log;

import eu.melvono.scientific.funplayer.AndroidUtilities;
import eu.melvono.scientific.funplayer.Constants;
import eu.melvono.scientific.funplayer.DataTypeConverter;
import eu.melvono.scientific.funplayer.MathTools;

import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;

import org.jtransforms.fft.FloatFFT_1D;
import org.tensorflow.lite.Interpreter;

/**
 * All buffers and counters are instance fields shared across calls, so one instance follows one
 * stream, and reset() returns it to an empty state.
 */
public class KaraokeEngine {

    /* Splits the incoming audio into spectrogram blocks, runs a TFLite model on the modulus to
    separate the selected track and mixes separated and remaining parts according to the relative
    vocal volume before converting the result back into audio samples.
     */

    // Private members for Audio precessing stuff
    private int N_fft = 1536;
    /**
     * Number of spectrogram rows gathered before one network pass; with a hop of 1536 / 4 = 384
     * samples, one block advances 64 × 384 = 24576 input samples.
     */
    private int N_spectra = 64;
    private int N_channels = 2;
    private final int N_hop = N_fft / 4;
    /**
     * Frequency bins handed to the network per row: 768 = N_fft / 2, so columns 0 to 767 (DC up to
     * the bin below Nyquist) are masked, while the Nyquist column 768 keeps its unmasked value.
     */
    private final int N_rows_TF = 768;
    /**
     * Weight of the selected part in the mix; the remaining part gets 1 minus this weight.
     */
    private float relative_vocal_volume = .5f;
    private final int input_buffer_capacity = 200000 ;
    /**
     * Holds one block's 24576 finished samples plus the tail of N_fft − N_hop = 1152 samples that
     * still waits for the next block's first frames: 64 × 384 + 1536 − 384 = 25728.
     */
    private int output_buffer_capacity = N_spectra * N_hop + N_fft - N_hop;
    /**
     * row_counter is the next spectrogram row to fill, input_buffer_entries counts queued samples
     * per channel, and output_buffer_entries counts finished samples at the front of
     * output_buffer_mono.
     */
    private int row_counter, input_buffer_entries, output_buffer_entries;
    /**
     * N_hop × N_spectra zeros, built lazily and copied over the finished part of the output buffer
     * before each overlap-add.
     */
    private float[] zero_vec;
    /**
     * Set once a block has been returned, so each block is handed out only once.
     */
    private boolean output_buffer_has_been_collected;
    private final String TAG = "KaraokeEngine";

    // Debugging
    boolean write_debug_file = false;

    // Private members for core objects
    private FloatFFT_1D jTrans;
    private MathTools mathTools;
    private DataTypeConverter converter;
    private SimpleGainCompressor gainCompressor;
    private AndroidUtilities au;

    // Private arrays for audio and spectrogram processing
    private float[][] complex_spectrogram, modulus_matrix, phase_matrix, vocal_spectrogram, instrumental_spectrogram;
    /**
     * The model exchanges data through the byte buffers below; these arrays are what the debug
     * dump writes.
     */
    private float[] network_in, network_out;
    /**
     * One row per channel; queued samples always start at index 0 and are shifted left by N_hop
     * after each frame.
     */
    private float[][] input_buffer;
    private float[] output_buffer_mono;
    /**
     * Scratch frame: it holds time samples before the forward transform and the packed real
     * spectrum after it, with index 0 the DC real part, index 1 the Nyquist real part, then real
     * and imaginary pairs for bins 1 to 767.
     */
    private float[] FFT_buffer;
    private float[] hann_window;
    private KaraokeTrackSelector karaokeTrackSelector;

    /**
     * Direct, native-order buffers of 64 × 768 floats, the form the TFLite interpreter reads input
     * from and writes output to.
     */
    private ByteBuffer input_byte_buffer, output_byte_buffer;

    // Private stuff for machine learning
    private AssetManager assetManager;
    /**
     * Either one is null when its asset could not be loaded.
     */
    private Interpreter tflite_vocals, tflite_drums;

    /**
     * The arrays are allocated before the clear methods run, since those loop over them, and the
     * models load last because loading reads the asset manager set just before.
     */
    public KaraokeEngine(AssetManager assetManager, int sampling_rate) {

        // Init audio objects
        jTrans = new FloatFFT_1D(N_fft);
        mathTools = new MathTools();
        converter = new DataTypeConverter();
        gainCompressor = new SimpleGainCompressor(sampling_rate);
        au = new AndroidUtilities();

        // Init buffers for audio processing
        complex_spectrogram = new float[N_spectra][N_fft];
        modulus_matrix = new float[N_spectra][N_fft/2+1];
        phase_matrix = new float[N_spectra][N_fft/2+1];
        vocal_spectrogram = new float[N_spectra][N_fft/2+1];
        instrumental_spectrogram = new float[N_spectra][N_fft/2+1];
        clearSpectrogram();
        network_in = new float[N_spectra * N_rows_TF];
        network_out = new float[N_spectra * N_rows_TF];

        input_buffer = new float[N_channels][input_buffer_capacity];
        clearInputBuffer();
        output_buffer_mono = new float[output_buffer_capacity];
        clearOutputBuffer();

        FFT_buffer = new float[N_fft];
        hann_window = new MathTools().getHanningWindow(N_fft, (float)0.48);

        this.karaokeTrackSelector = KaraokeTrackSelector.VOCALS;

        // Byte buffers for machine learning toolbox
        this.input_byte_buffer = ByteBuffer.allocateDirect(N_spectra * N_rows_TF * 4); // 4 = sizeof(float)
        this.input_byte_buffer.order(ByteOrder.nativeOrder());
        this.output_byte_buffer = ByteBuffer.allocateDirect(N_spectra * N_rows_TF * 4); // 4 = sizeof(float)
        this.output_byte_buffer.order(ByteOrder.nativeOrder());

        // laod ML models
        this.assetManager = assetManager;
        this.tflite_vocals = loadTFLiteModel("vocals.tflite");
        this.tflite_drums = loadTFLiteModel("drums.tflite");

        Log.d(TAG, "Created Karaoke Engine with sampling rate " + sampling_rate);
    }

    // public methods
    public void storeInputSamplesInBuffer(float[][] nonInterleavedSamplesToProcess) {

        // Take samples and fill input buffer
        if (nonInterleavedSamplesToProcess != null) {

            // Add every second sample to the buffer
            int length = nonInterleavedSamplesToProcess[0].length;
            // Keeps only even-indexed samples, halving the rate: with length 1024, samples 0, 2,
            // …, 1022 are appended, 512 per channel; the length is taken from channel 0, and with
            // an odd length the last even-indexed sample is dropped.
            for (int i = 0; i < length / 2; i++) {
                for (int channel = 0; channel < N_channels; channel++) {
                    input_buffer[channel][input_buffer_entries] = nonInterleavedSamplesToProcess[channel][i * 2];
                }
                input_buffer_entries++;
            }

            // Decide what to do with the buffer
            addBufferSamplesToSpectrogram();
        }
    }

    public short[][] getOutputBufferAsShort() {

        // Returns null when no block has finished yet or the current block was already taken.
        if ((output_buffer_entries > 0) && (! output_buffer_has_been_collected) ){
            output_buffer_has_been_collected = true;

            // Both calls get output_buffer_entries, the 24576 finished samples; the tail behind
            // them stays for the next block's overlap-add.
            float[] processed_samples = gainCompressor.compress(output_buffer_mono, output_buffer_entries);
            return converter.monoFloat2Short(processed_samples, output_buffer_entries, N_channels);
        } else return null;

    }

    /**
     * Takes effect at the next network pass, so rows already gathered are masked by whichever
     * model is chosen at that point.
     */
    public void selectKaraokeTrack(KaraokeTrackSelector karaokeTrackSelector) {
        this.karaokeTrackSelector = karaokeTrackSelector;
        Log.d(TAG, "Selected track: " + this.karaokeTrackSelector.toString());
    }

    public KaraokeTrackSelector getKaraokeTrackSelector() {
        return this.karaokeTrackSelector;
    }

    public void setRelativeVocalVolume(float relative_vocal_volume) {
        this.relative_vocal_volume = relative_vocal_volume;
        Log.d(TAG, "Relative volume: " + this.relative_vocal_volume);
    }

    public float getRelativeVocalVolume() {
        return this.relative_vocal_volume;
    }

    /**
     * Drops queued input, the pending output block and partial rows; track selection, volume and
     * loaded models stay as they are.
     */
    public void reset() {
        clearInputBuffer();
        clearOutputBuffer();
        clearSpectrogram();
    }

    // private methods
    private void addBufferSamplesToSpectrogram() {

        // Synchronized so that the buffers are not processed by several threads at once. An
        // occasional IndexOutOfBoundsException is caught below.

        synchronized (this) {
            // Add samples to spectrogram
            while (input_buffer_entries >= N_fft) {
                try {
                    if (N_channels == 1) {
                        System.arraycopy(input_buffer[0], 0, FFT_buffer, 0, N_fft);
                    } else {
                        // Both channels are averaged into one mono frame.
                        for (int i = 0; i < N_fft; i++) {
                            FFT_buffer[i] = (input_buffer[0][i] + input_buffer[1][i]) / 2.f;
                        }
                    }
                    // The window is applied in place, then the forward transform overwrites
                    // FFT_buffer with the packed spectrum.
                    applyHannToFFTBuffer();
                    jTrans.realForward(FFT_buffer);
                    // Both methods read the packed spectrum and write row row_counter, so the
                    // counter is raised only after both.
                    storeSpectrogramModulusInMatrix();
                    storeSpectrogramPhaseInMatrix();
                    row_counter++;

                    // Advances by one hop: the first frame needs 1536 queued samples and each
                    // later frame 384 more.
                    removeProcessedSamplesFromInputBuffer();

                    // Decide what to do with complex spectrogram
                    if (row_counter == N_spectra) {
                        // A full block: mask the modulus, rebuild complex rows with the stored
                        // phase, then overlap-add; the conversion clears the spectrogram and puts
                        // row_counter back to 0.
                        Log.d(TAG, "Removing samples --> row counter: " + row_counter);
                        au.tic();

                        // Apply the neural network to the modulus
                        workNeuralNetworkMagic(false);

                        au.toc(TAG, "prepare spectrogram");
                        reconstructSpectrogramFromModulusAndPhase();
                        au.toc(TAG, "reconstruction");

                        // Dumps the arrays of one block, then switches itself off.
                        if (write_debug_file) {
                            writeImageToFile(network_in, "input.txt");
                            writeImageToFile(network_out, "output.txt");
                            writeMatrixToFile(phase_matrix, "phase_matrix.txt");
                            writeMatrixToFile(modulus_matrix, "modulus_matrix.txt");
                            write_debug_file = false;
                        }

                        // Convert spectrogram into samples and add to output buffer
                        convertSpectrogramToAudioSamples();
                        au.toc(TAG, "conversion to audio");
                    }
                } catch (IndexOutOfBoundsException e) {

                    Log.e(TAG, "addBufferSamplesToSpectrogram() " + e.toString());
                }
            }
        }
    }

    /**
     * Shifts each channel left by N_hop so the next frame starts at index 0 and overlaps the
     * previous one by 1152 samples; for example 1600 entries become 1216.
     */
    private void removeProcessedSamplesFromInputBuffer() {
        input_buffer_entries -= N_hop;
        for (int channel = 0; channel < N_channels; channel++) {
            System.arraycopy(input_buffer[channel], N_hop, input_buffer[channel], 0, input_buffer_entries);
        }
    }

    /**
     * Each row is inverse transformed in place with scaling and added at offset row × 384, so row
     * 63 reaches index 24192 + 1535 = 25727, the last slot of the output buffer.
     */
    private void convertSpectrogramToAudioSamples() {
        prepareOutputBufferForNextSpectrogram();

        for (int row=0; row<N_spectra; row++) {
            try {
                System.arraycopy(complex_spectrogram[row], 0, FFT_buffer, 0, N_fft);
                jTrans.realInverse(FFT_buffer, true);
                int i_starting_point = N_hop * row;
                for (int i=0; i<N_fft; i++) output_buffer_mono[i + i_starting_point] += FFT_buffer[i];
            } catch (IndexOutOfBoundsException ex) {
                Log.e(TAG, ex.getLocalizedMessage());
            }
        }

        // Indices below 24576 receive no further frames, because after the next shift the next
        // block's first frame starts at what is now index 24576.
        output_buffer_entries = N_spectra * N_hop;
        output_buffer_has_been_collected = false;
        // Also resets row_counter, so the next frames start a new block at row 0.
        clearSpectrogram();
    }

    private void applyHannToFFTBuffer() {
        if ((hann_window != null) && (FFT_buffer != null)) {
            for (int i = 0; i < N_fft; i++) {
                FFT_buffer[i] *= hann_window[i];
            }
        }
    }

    private void clearSpectrogram() {
        for (int row=0; row<N_spectra; row++) {
            for (int col=0; col<N_fft; col++) complex_spectrogram[row][col] = 0.f;
            for (int col=0; col<N_fft/2+1; col++) modulus_matrix[row][col] = 0.f;
            for (int col=0; col<N_fft/2+1; col++) phase_matrix[row][col] = 0.f;
        }
        row_counter = 0;
    }
    
    private void clearInputBuffer() {
        for (int channel=0; channel<N_channels; channel++) {
            for (int i=0; i<input_buffer_capacity; i++) input_buffer[channel][i] = 0.f;
        }
        input_buffer_entries = 0;
    }

    private void clearOutputBuffer() {
        for (int i=0; i<output_buffer_capacity; i++) output_buffer_mono[i] = 0.f;

        output_buffer_entries = 0;
        output_buffer_has_been_collected = false;
    }

    /**
     * Moves the 1152-sample tail from index 24576 to the front, then zeroes indices 1152 to 25727
     * so that new frames are summed onto silence.
     */
    private void prepareOutputBufferForNextSpectrogram() {

        if (zero_vec == null) {
            zero_vec = new float[N_hop * N_spectra];
            for (int i=0; i<zero_vec.length; i++) zero_vec[i] = 0.f;
        }

        int i_part_with_samples_to_keep = N_hop * N_spectra;
        int length_of_part_with_samples_to_keep = N_fft - N_hop;
        System.arraycopy(output_buffer_mono, i_part_with_samples_to_keep, output_buffer_mono, 0, length_of_part_with_samples_to_keep);
        System.arraycopy(zero_vec, 0, output_buffer_mono, length_of_part_with_samples_to_keep, N_hop * N_spectra);
    }

    /**
     * Bins 1 to 767 use an estimate of sqrt(re² + im²): the larger magnitude times 0.960433 plus
     * the smaller times 0.3978. For re = 3 and im = 4 this gives 0.960433·4 + 0.3978·3 ≈ 5.035,
     * against the exact 5.
     */
    private void storeSpectrogramModulusInMatrix() {

        // First sample contains the DC and the last one the Nyquist frequency. These are pure real
        // values so we just take the absolute values.
        modulus_matrix[row_counter][0] = Math.abs(FFT_buffer[0]);     // DC
        modulus_matrix[row_counter][1] = Math.abs(FFT_buffer[1]);     // Nq

        // Compute modulus using an approximation for the absolute value
        for (int i=2; i<N_fft/2+1; i++) {

            // While filling, column i holds bin i − 1, since the packed pair for bin k sits at 2k
            // and 2k + 1; column 1 holds Nyquist until the shift below.
            float real_part = Math.abs(FFT_buffer[2*(i-1)]);
            float imag_part = Math.abs(FFT_buffer[2*(i-1)+1]);

            if (real_part >= imag_part) {
                modulus_matrix[row_counter][i] = 0.960433f*real_part + 0.3978f*imag_part;
            } else {
                modulus_matrix[row_counter][i] = 0.960433f*imag_part + 0.3978f*real_part;
            }
        }

        // Reorder column from right to left
        float nyquist_freq = modulus_matrix[row_counter][1];
        // Shifts bins 1 to 767 one column left and puts Nyquist at column 768, so that column k is
        // bin k across all 769 columns.
        System.arraycopy(modulus_matrix[row_counter], 2, modulus_matrix[row_counter], 1, N_fft/2 - 1);
        modulus_matrix[row_counter][N_fft/2] = nyquist_freq;
    }

    private void storeSpectrogramPhaseInMatrix() {

        // First sample contains the DC and the last one the Nyquist frequency. These are pure real
        // values and hence the phase is either 0 (if positive) or +/-pi (if negativ)
         if (FFT_buffer[0] >= 0) phase_matrix[row_counter][0] = 0;              // DC
         else phase_matrix[row_counter][0] = (float) Math.PI;

        // Like DC, a negative Nyquist value is stored as its absolute modulus with phase pi, and
        // the sign comes back through cos(pi) = −1 during reconstruction.
        if (FFT_buffer[1] >= 0) phase_matrix[row_counter][1] = 0;               // Nq
        else phase_matrix[row_counter][1] = (float) Math.PI;

        // Compute phase using an approximation for atan2
        for (int i=2; i<N_fft/2+1; i++) {
            float real_part = FFT_buffer[2*(i-1)];
            float imag_part = FFT_buffer[2*(i-1)+1];
            phase_matrix[row_counter][i] = (float) mathTools.fastAtan2(imag_part, real_part);
        }

        // Reorder columns from right to left
        float nyquist_phase = phase_matrix[row_counter][1];
        // Gives the same bin-per-column layout as the modulus matrix, so the network mask and the
        // phases line up.
        System.arraycopy(phase_matrix[row_counter], 2, phase_matrix[row_counter], 1, N_fft/2 - 1);
        phase_matrix[row_counter][N_fft/2] = nyquist_phase;
    }

    /**
     * Undoes the column shift from the store methods, so column i again maps to packed index 2(i −
     * 1), then writes modulus·cos and modulus·sin into the layout realInverse expects; it must run
     * once per block, before the spectrogram is cleared.
     */
    private void reconstructSpectrogramFromModulusAndPhase() {

        for (int row=0; row<N_spectra; row++) {

            // Reorder modulus matrix from left to right
            float nyquist_freq_value = modulus_matrix[row][N_fft/2];
            System.arraycopy(modulus_matrix[row], 1, modulus_matrix[row], 2, N_fft/2 - 1);
            modulus_matrix[row][1] = nyquist_freq_value;

            // Reorder phase matrix from left to right
            float nyquist_freq_value_phase = phase_matrix[row][N_fft/2];
            System.arraycopy(phase_matrix[row], 1, phase_matrix[row], 2, N_fft/2 - 1);
            phase_matrix[row][1] =  nyquist_freq_value_phase;

            // First sample contains the DC and the second one the Nyquist frequency. These are
            // pure real values.
            complex_spectrogram[row][0] = modulus_matrix[row][0] * (float) mathTools.fastCos(phase_matrix[row][0]);
            complex_spectrogram[row][1] = modulus_matrix[row][1] * (float) mathTools.fastCos(phase_matrix[row][1]);

            for (int col=2; col<N_fft/2+1; col++) {
                complex_spectrogram[row][2*(col-1)]   = modulus_matrix[row][col] * (float) mathTools.fastCos(phase_matrix[row][col]);
                complex_spectrogram[row][2*(col-1)+1] = modulus_matrix[row][col] * (float) mathTools.fastSin(phase_matrix[row][col]);
            }
        }
    }

    /**
     * The mask is computed from a normalised copy but applied to the unscaled modulus, so the
     * normalisation does not change the output level.
     */
    private void workNeuralNetworkMagic(boolean do_nothing) {

        float norm = computeScalingFactorSigma(modulus_matrix);
        Log.d(TAG, "input norm: " + norm);

        // Fill byte buffer with data for machine learning toolbox
        ((Buffer) input_byte_buffer).rewind();
        ((Buffer) output_byte_buffer).rewind();
        // Writes frequency-major: all 64 spectra of bin 0, then of bin 1, up to bin 767, giving a
        // 768 × 64 image; the output is read back in the same order.
        for (int i=0; i<N_rows_TF; i++) {
            for (int j=0; j<N_spectra; j++) {
                input_byte_buffer.putFloat(modulus_matrix[j][i] / norm);
            }
        }

        // Process spectrogram through neural network --> or do nothing
        if (do_nothing) {
            for (int i=0; i<N_spectra*N_rows_TF; i++) {
                network_out[i] = 1.f;
            }
        } else {

            au.tic();

            switch(this.karaokeTrackSelector) {

                case VOCALS:
                    tflite_vocals.run(input_byte_buffer, output_byte_buffer);
                    Log.d(TAG, "Vocals");
                    break;
                case DRUMS:
                    tflite_drums.run(input_byte_buffer, output_byte_buffer);
                    Log.d(TAG, "Drums");
                    break;
                // BASS runs the vocals model as well.
                case BASS:
                    tflite_vocals.run(input_byte_buffer, output_byte_buffer);
                    break;
                default:
                    break;
            }

            au.toc(TAG, "inference");
        }

        // Fill values from byte buffer into local array
        ((Buffer) output_byte_buffer).rewind();
        for (int row=0; row<N_rows_TF; row++) {
            for (int col=0; col<N_spectra; col++) {
                // The output is used as the selected part's share per bin. For an output of 0.8 on
                // modulus 10, the selected part is 8.01 and the remaining part 1.99, and with
                // relative volume 0.5 the new modulus is 0.5·8.01 + 0.5·1.99 = 5.0.
                float value = (output_byte_buffer.getFloat() + 0.001f);     // small bias added to the mask
                float value_complement = 1.f - value;
                // A share above 1 would make the complement negative, so the complement is clamped
                // to 0.
                if (value_complement < 0) value_complement = 0;


                // For drums, shares below 0.15 after the bias are zeroed, so those bins lose their
                // selected part while the remaining part keeps 1 minus the original share.
                if((this.karaokeTrackSelector == KaraokeTrackSelector.DRUMS) && (value < .15)) value = 0;

                vocal_spectrogram[col][row] = value * modulus_matrix[col][row];
                instrumental_spectrogram[col][row] = value_complement * modulus_matrix[col][row];

                // At relative volume 1 only the selected part is kept, and at 0 only the remaining
                // part.
                modulus_matrix[col][row] = this.relative_vocal_volume * vocal_spectrogram[col][row] +
                        (1 - this.relative_vocal_volume) * instrumental_spectrogram[col][row];
            }
        }
    }

    /**
     * Population standard deviation over the 64 × 768 masked region, computed as sqrt(E[x²] −
     * mean²). For the values 1 and 3: mean 2, E[x²] 5, variance 1, std 1. It is floored at 0.1, so
     * a silent block with std 0 is divided by 0.1 instead of 0.
     */
    private float computeScalingFactorSigma(float[][] matrix) {

        float sum = 0.f;
        float var_sum = 0.f;
        int N = N_spectra * N_rows_TF;

        for (int row=0; row<N_rows_TF; row++) {
            for (int col=0; col<N_spectra; col++) {
                sum += matrix[col][row];
                var_sum += matrix[col][row] * matrix[col][row];
            }
        }

        float mean = sum / N;
        float std = (float) Math.sqrt(var_sum / N - mean *mean);

        float min_threshold = .1f;
        if (std < min_threshold) std = min_threshold;

        return std;
    }

    /**
     * Breaks the line after every N_spectra values, so the frequency-major network arrays appear
     * as 768 lines of 64 values, one line per bin.
     */
    private void writeImageToFile(float[] array_to_write, String file_name) {

        BufferedWriter writer = null;
        String file_path = Constants.MUSIC_ROOT_PATH + "/" + file_name;
        DecimalFormat df = new DecimalFormat("#0.000000");

        try{
            FileOutputStream fos = new FileOutputStream(file_path);
            writer = new BufferedWriter(new OutputStreamWriter(fos, StandardCharsets.UTF_8));
            Log.d(TAG, "file successfully opened: " + file_path);

            // This local counter is separate from the row_counter field.
            int row_counter = 0;
            for (int i=0; i<array_to_write.length; i++) {
                writer.write(df.format(array_to_write[i]) + " ");
                row_counter++;
                if (row_counter % N_spectra == 0) {
                    writer.newLine();
                    row_counter = 0;
                }
            }

        } catch (IOException ex) {
            Log.e(TAG, "file could not be opened");
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                    Log.d(TAG, "file successfully closed");
                } catch (IOException ex) {
                    Log.e(TAG, ex.toString());
                }
            }
        }
    }

    /**
     * Writes the matrix transposed: one line per frequency column, 769 lines of 64 values each.
     */
    private void writeMatrixToFile(float[][] array_to_write, String file_name) {

        BufferedWriter writer = null;
        String file_path = Constants.MUSIC_ROOT_PATH + "/" + file_name;
        DecimalFormat df = new DecimalFormat("#0.000000");

        try{
            FileOutputStream fos = new FileOutputStream(file_path);
            writer = new BufferedWriter(new OutputStreamWriter(fos, StandardCharsets.UTF_8));
            Log.d(TAG, "file successfully opened: " + file_path);

            for (int col=0; col<N_fft/2+1; col++) {
                for (int row=0; row<N_spectra; row++) {
                    writer.write(df.format(array_to_write[row][col]) + " ");

                }
                writer.newLine();
            }

        } catch (IOException ex) {
            Log.e(TAG, "file could not be opened");
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                    Log.d(TAG, "file successfully closed");
                } catch (IOException ex) {
                    Log.e(TAG, ex.toString());
                }
            }
        }
    }

    /**
     * NNAPI is requested and two threads are set; an IOException while reading the asset is
     * logged, and null is returned.
     */
    private Interpreter loadTFLiteModel(String file_name) {

        Interpreter tfLite;

        try {

            Interpreter.Options options = new Interpreter.Options();
            options.setUseNNAPI(true);
            options.setNumThreads(2);
            tfLite = new Interpreter(loadModelFile(file_name), options);
            Log.d(TAG, "Loaded interpreter: " + file_name);
            return tfLite;
        } catch (IOException ex) {
            Log.e(TAG, ex.toString());
            return null;
        }

    }

    /**
     * Maps only the asset's byte range, from its start offset over its declared length, in the
     * file behind the descriptor, because an asset is a region of a larger file.
     */
    private MappedByteBuffer loadModelFile(String file_name) throws IOException {
        AssetFileDescriptor fileDescriptor = this.assetManager.openFd(file_name);
        FileInputStream inputStream = new FileInputStream(fileDescriptor.getFileDescriptor());
        FileChannel fileChannel = inputStream.getChannel();
        long startOffset = fileDescriptor.getStartOffset();
        long declaredLength = fileDescriptor.getDeclaredLength();

        // The mapping stays valid once the stream and the descriptor are closed.
        MappedByteBuffer model = fileChannel.map(FileChannel.MapMode.READ_ONLY, startOffset, declaredLength);
        inputStream.close();
        fileDescriptor.close();
        return model;
    }
}
