/*
 * Time-stretches 16-bit PCM with a phase vocoder. Input is deinterleaved into per-channel buffers,
 * and each 2048-sample window is Hann-windowed, circularly shifted, transformed, given phases
 * advanced by the stretch factor, transformed back, windowed again and overlap-added into an
 * output buffer. Windows are taken every N1 input samples and N2 output samples leave per frame,
 * so N2/N1 sets the stretch; with both at 400 it is 1. Spectrum scratch arrays are shared between
 * channels, while previous and accumulated phases are kept per channel across frames and calls.
 */
package eu.melvono.scientific.funplayer.dsp.old;

import android.util.Log;

import eu.melvono.scientific.funplayer.DataTypeConverter;
import eu.melvono.scientific.funplayer.MathTools;

import net.jafama.FastMath;

import org.jtransforms.fft.FloatFFT_1D;

public class CrazyFloatingTimeShiftEngine {
    private final String TAG = "TimeShiftEngine";
    /**
     * Packed real FFT of N_window points: index 0 holds the DC value, index 1 the Nyquist value,
     * and indices 2k and 2k+1 the real and imaginary parts of bin k.
     */
    private FloatFFT_1D floatFFT_1D;

    /**
     * Length of each analysis and synthesis window; the per-bin arrays have N_window/2 + 1 slots,
     * 1025 here.
     */
    private final int N_window = 2048;

    /**
     * Analysis hop, in input samples per frame.
     */
    int N1 = 400;
    /**
     * Synthesis hop, in output samples per frame.
     */
    int N2 = 400;
    private float time_stretch_factor;
    private final int N_max_input_samples = 200000;

    private float[] omega_vec;
    private float[] FFT_shift_buffer;
    private float[] phi_vec;
    private float[] modulus_vec;
    private float[] delta_phi_vec;
    /**
     * Phase of each slot in the previous frame, per channel.
     */
    private float[][] phi0_vec;
    /**
     * Accumulated output phase of each slot, per channel.
     */
    private float[][] psi_vec;
    private float[][] input_buffer;
    private float[][] return_buffer;
    private float[] FFT_buffer;
    private float[] hann_window;
    private float[][] output_buffer;

    /**
     * Deinterleaved samples per channel still waiting in the input buffer.
     */
    private int input_buffer_entries;
    private int return_buffer_entries;

    private int Fs;
    private int N_channels;
    private DataTypeConverter converter;

    public CrazyFloatingTimeShiftEngine(int Fs, int N_channels) {
        this.Fs = Fs;
        this.N_channels = N_channels;
        this.converter = new DataTypeConverter();

        MathTools mathTools = new MathTools();
        this.hann_window = mathTools.getHanningWindow(this.N_window);
        this.input_buffer = new float[this.N_channels][this.N_max_input_samples];
        this.resetReturnBuffer();
        this.resetFFTBuffer();
        this.input_buffer_entries = 0;
        this.return_buffer_entries = 0;
        this.output_buffer = new float[this.N_channels][this.N_window];
        this.phi_vec = new float[this.N_window / 2 + 1];
        this.modulus_vec = new float[this.N_window / 2 + 1];
        this.delta_phi_vec = new float[this.N_window / 2 + 1];
        this.phi0_vec = new float[this.N_channels][this.N_window / 2 + 1];
        this.psi_vec = new float[this.N_channels][this.N_window / 2 + 1];
        for (int ch = 0; ch < this.N_channels; ch++) {
            for (int i = 0; i < this.psi_vec.length; i++) {
                this.psi_vec[ch][i] = 0;
            }
            for (int i = 0; i < this.phi0_vec.length; i++) {
                this.phi0_vec[ch][i] = 0;
            }
            for (int i = 0; i < this.output_buffer.length; i++) {
                this.output_buffer[ch][i] = 0;
            }
        }

        this.initializeOmegaVec();
        this.time_stretch_factor = (float) N2 / (float) N1;
        this.floatFFT_1D = new FloatFFT_1D(this.N_window);   //for jtransforms
    }

    /**
     * Takes read interleaved shorts, runs as many frames as the buffered input allows and returns
     * the output as channel-by-sample shorts. Worked example: 4096 buffered samples per channel
     * give 1 + (4096 − 2048)/400 = 6 frames, which return 2400 samples per channel and keep 1696
     * for the next call.
     */
    public short[][] applyFilter(int read, short[] data) {
        if (read < 1 || data == null) return null;

        this.storeInputSamplesInBuffer(read, data);
        // The return buffer holds only this call's output; leftovers wait in the input and output
        // buffers.
        this.resetReturnBuffer();    //reset return buffer
        this.return_buffer_entries = 0;

        while (this.input_buffer_entries >= this.N_window) {
            try {
                for (int ch = 0; ch < this.N_channels; ch++) {
                    this.resetFFTBuffer();
                    System.arraycopy(this.input_buffer[ch], 0, this.FFT_buffer, 0, this.N_window);
                    this.applyHannToFFTBuffer();
                    // Shifting by half a window moves the window centre to index 0, so phases are
                    // measured relative to the centre rather than the first sample.
                    this.FFTshift(this.FFT_buffer);
                    this.floatFFT_1D.realForward(this.FFT_buffer);
                    this.computeFFTModulusJTrans();
                    this.computeFFTPhaseJTrans();
                    for (int bin = 0; bin < this.delta_phi_vec.length; bin++) {
                        // Unwrapped phase advance over one hop: the expected advance omega plus
                        // the deviation wrapped to [−π, π]. For example, bin 1 expects 2π·400/2048
                        // ≈ 1.23 rad.
                        delta_phi_vec[bin] = this.omega_vec[bin] + this.princArg(this.phi_vec[bin] - this.phi0_vec[ch][bin] - this.omega_vec[bin]);
                        // The output phase advances by the measured step times N2/N1, so each bin
                        // keeps its frequency over the new hop.
                        this.psi_vec[ch][bin] = this.princArg(this.psi_vec[ch][bin] + this.delta_phi_vec[bin] * this.time_stretch_factor);
                    }
                    // Saved after psi is updated, so the next frame measures its advance against
                    // this frame's phase.
                    System.arraycopy(this.phi_vec, 0, this.phi0_vec[ch], 0, this.phi_vec.length);
                    this.multiplyModulusWithComplexPhaseJTrans(this.psi_vec[ch]);
                    // The true flag makes the inverse scale its result, so a forward and inverse
                    // pair gives back the original window.
                    this.floatFFT_1D.realInverse(this.FFT_buffer, true);
                    this.FFTshift(this.FFT_buffer);
                    // This second Hann pass is the synthesis window, which tapers the frame before
                    // overlap-add.
                    this.applyHannToFFTBuffer();
                    for (int i = 0; i < this.N_window; i++) {
                        this.output_buffer[ch][i] += this.FFT_buffer[i] / 100.;   //TODO more beautiful way to avoid clipping?
                    }
                }
                // Input moves on by N1 and output by N2; they touch different buffers, so their
                // order does not matter.
                this.advanceInputBuffer();
                this.advanceOutputBuffer();
            } catch (IndexOutOfBoundsException e) {
                Log.e(this.TAG, e.getLocalizedMessage());
                return null;
            }
        }
        // With fewer than N_window buffered samples no frame runs, so the call returns null and
        // its input stays stored.
        if (this.return_buffer_entries == 0) return null;

        float[][] return_buffer_float = new float[this.N_channels][this.return_buffer_entries];
        for (int ch = 0; ch < this.N_channels; ch++) {
            System.arraycopy(this.return_buffer[ch], 0, return_buffer_float[ch], 0, this.return_buffer_entries);
        }
        return this.converter.float2short(return_buffer_float);
    }

    private void storeInputSamplesInBuffer(int read, short[] data) {
        // read counts all interleaved values, so 4096 stereo values give 2048 per channel; only
        // channel counts 1 and 2 are filled.
        int samples_per_ch = read / this.N_channels;
        for (int i = 0; i < samples_per_ch; i++) {
            if (this.N_channels == 1) {
                this.input_buffer[0][this.input_buffer_entries + i] = data[i];
            }
            if (this.N_channels == 2) {
                this.input_buffer[0][this.input_buffer_entries + i] = data[2 * i];
                this.input_buffer[1][this.input_buffer_entries + i] = data[2 * i + 1];
            }
        }
        this.input_buffer_entries += samples_per_ch;
    }

    private void advanceInputBuffer() {
        this.input_buffer_entries -= N1;
        for (int ch = 0; ch < this.N_channels; ch++) {
            System.arraycopy(this.input_buffer[ch], N1, this.input_buffer[ch], 0, this.input_buffer_entries);
        }
    }

    private void advanceOutputBuffer() {
        for (int ch = 0; ch < this.N_channels; ch++) {
            // No later frame adds to the first N2 samples, so they are final and go to the return
            // buffer.
            System.arraycopy(this.output_buffer[ch], 0, this.return_buffer[ch], this.return_buffer_entries, N2);
        }
        this.return_buffer_entries += N2;
        for (int ch = 0; ch < this.N_channels; ch++) {
            // Shifts the remaining overlap left by N2 and zeros the freed tail, so the next frame
            // adds onto silence.
            System.arraycopy(this.output_buffer[ch], N2, this.output_buffer[ch], 0, this.N_window - N2);
            for (int i = this.N_window - N2; i < this.N_window; i++) {
                this.output_buffer[ch][i] = 0;
            }
        }
    }

    private void applyHannToFFTBuffer() {
        if (this.hann_window == null || this.FFT_buffer == null) return;
        for (int i = 0; i < this.N_window; i++) {
            this.FFT_buffer[i] *= this.hann_window[i];
        }
    }

    private void resetFFTBuffer() {
        if (this.FFT_buffer == null) {
            this.FFT_buffer = new float[this.N_window];
        }
        for (int i = 0; i < this.N_window; i++) {
            this.FFT_buffer[i] = 0;
        }
    }

    private void resetReturnBuffer() {
        if (this.return_buffer == null) {
            this.return_buffer = new float[this.N_channels][this.N_max_input_samples];
        }
        for (int ch = 0; ch < this.N_channels; ch++) {
            for (int i = 0; i < this.N_max_input_samples; i++) {
                this.return_buffer[ch][i] = 0;
            }
        }
    }

    private void FFTshift(float[] vec) {
        if (this.FFT_shift_buffer == null) {
            this.FFT_shift_buffer = new float[this.N_window / 2];
        }
        // The halves are swapped through a half-size scratch, which for this even length is a
        // circular shift by N_window/2; a null vector or one of another length is left unchanged.
        if (vec == null || vec.length != this.N_window) return;
        System.arraycopy(vec, 0, this.FFT_shift_buffer, 0, this.N_window / 2);
        System.arraycopy(vec, this.N_window / 2, vec, 0, this.N_window / 2);
        System.arraycopy(this.FFT_shift_buffer, 0, vec, this.N_window / 2, this.N_window / 2);
    }

    private void initializeOmegaVec() {
        this.omega_vec = new float[this.N_window / 2 + 1];
        for (int i = 0; i < this.omega_vec.length; i++) {
            // Expected phase advance of bin i over one hop: 2π·N1·i/N_window.
            this.omega_vec[i] = 2 * (float) Math.PI * N1 * i / (this.N_window);
        }
        float temp = this.omega_vec[this.N_window / 2];    //Nyquist into slot 1 and bin i into slot i+1, to match the packed real FFT layout
        System.arraycopy(this.omega_vec, 1, this.omega_vec, 2, this.N_window / 2 - 1);
        this.omega_vec[1] = temp;
    }

    private float princArg(float x) {
        return (float) Math.IEEEremainder(x, -2.0 * Math.PI);    //principal argument operation: map all angles to [-pi,pi]
    }

    private void computeFFTModulusJTrans() {
        // DC and Nyquist are real in the packed layout, so their modulus is the absolute value and
        // their phase is 0 or π by sign.
        this.modulus_vec[0] = Math.abs(this.FFT_buffer[0]);
        this.modulus_vec[1] = Math.abs(this.FFT_buffer[1]);
        for (int i = 2; i < N_window / 2 + 1; i++) {
            this.modulus_vec[i] = (float) FastMath.sqrt(this.FFT_buffer[2 * i - 2] * this.FFT_buffer[2 * i - 2] + this.FFT_buffer[2 * i - 1] * this.FFT_buffer[2 * i - 1]);
        }
    }

    private void computeFFTPhaseJTrans() {
        if (this.FFT_buffer[0] >= 0) {
            this.phi_vec[0] = 0;
        } else {
            this.phi_vec[0] = (float) Math.PI;
        }
        if (this.FFT_buffer[1] >= 0) {
            this.phi_vec[1] = 0;
        } else {
            this.phi_vec[1] = (float) Math.PI;
        }
        // Slot i holds bin i − 1, read from packed positions 2i − 2 and 2i − 1.
        for (int i = 2; i < N_window / 2 + 1; i++) {
            this.phi_vec[i] = (float) FastMath.atan2(this.FFT_buffer[2 * i - 1], this.FFT_buffer[2 * i - 2]);
        }
    }

    private void multiplyModulusWithComplexPhaseJTrans(float[] phase) {
        // Rebuilds the packed spectrum from modulus and new phase; DC and Nyquist keep only the
        // real part, modulus·cos(phase).
        this.FFT_buffer[0] = this.modulus_vec[0] * (float) Math.cos(phase[0]);
        this.FFT_buffer[1] = this.modulus_vec[1] * (float) Math.cos(phase[1]);
        for (int i = 2; i < N_window / 2 + 1; i++) {
            this.FFT_buffer[2 * i - 2] = this.modulus_vec[i] * (float) FastMath.cos(phase[i]);
            this.FFT_buffer[2 * i - 1] = this.modulus_vec[i] * (float) FastMath.sin(phase[i]);
        }
    }
}
