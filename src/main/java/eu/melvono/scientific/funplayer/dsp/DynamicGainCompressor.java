/*
 * Compresses the dynamic range of a block of multi-channel audio. apply tracks a smoothed peak
 * envelope of the mean absolute amplitude of the first one or two channels, converts it to
 * decibels, maps that level through a soft-knee curve and scales every channel by the resulting
 * gain. The envelope carries across blocks through last_peak, and the working arrays are reused
 * and only grow. The Parcel form holds the sampling rate, the channel count and the three curve
 * parameters, so the effect can be rebuilt with the same settings.
 */
package eu.melvono.scientific.funplayer.dsp;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.util.Log;

import net.jafama.FastMath;

public class DynamicGainCompressor extends AudioEffect {
    private final String TAG = "GainCompressor";

    public static final Parcelable.Creator<DynamicGainCompressor> CREATOR = new Parcelable.Creator<DynamicGainCompressor>() {
        @Override
        public DynamicGainCompressor createFromParcel(Parcel in) {
            return new DynamicGainCompressor(in);
        }

        @Override
        public DynamicGainCompressor[] newArray(int size) {
            return new DynamicGainCompressor[size];
        }
    };

    private static final String LABEL = "GainCompressor";
    private static final String DESCRIPTION = "Compresses the dynamic range";
    /**
     * W, T and R are read only in computeOutputLoudnessdB: the knee spans W dB centred on level T,
     * and above it any excess over T is divided by R.
     */
    private final float W;
    private final float T;
    private final float R;

    /**
     * Time constants in seconds that set the envelope coefficients in computeDynamicPeak; t_A
     * applies while the level rises, t_R while it falls.
     */
    private final float t_A = 0.001f;
    private final float t_R = 0.09f;
    private float last_peak = 0;

    private int N_samples = 0;
    private float[][] linear_input_signal = null;
    private float[] x_peak = new float[20000];
    private float[] input_level_dB = new float[20000];
    private float[] output_level_dB = new float[20000];
    private float[][] compressed_output_signal = null;
    /**
     * Indexed by the integer part of a peak value, so only peaks below 65336 are looked up; larger
     * ones are computed directly.
     */
    private float[] dB_table = new float[65336];

    private float[] debug_input_level = new float[20000];

    DynamicGainCompressor(int samplingFrequency, int channelNum) {
        Fs = samplingFrequency;
        N_channels = channelNum;

        W = 50.0f;
        T = 70.0f;
        R = 2.1f;

        generatedBTable();
    }

    private DynamicGainCompressor(Parcel in) {
        Fs = in.readInt();
        N_channels = in.readInt();

        W = in.readFloat();
        T = in.readFloat();
        R = in.readFloat();

        generatedBTable();
    }

    @Override
    public float[][] apply(@NonNull float[][] linear_input_signal) {
        this.linear_input_signal = linear_input_signal;
        // Channel 0 sets the block length, so every channel must hold at least that many samples.
        N_samples = this.linear_input_signal[0].length;

        // Buffers are reallocated only when a block is longer than any earlier one.
        if (debug_input_level.length < N_samples)
            debug_input_level = new float[N_samples];
        if (x_peak.length < N_samples) {
            x_peak = new float[N_samples];
            input_level_dB = new float[N_samples];
            output_level_dB = new float[N_samples];
        }

        computeDynamicPeak();

        computeInputLoudnessdB();
        computeOutputLoudnessdB();

        computeCompressedOutputSignal();
        return compressed_output_signal;
    }

    private void computeCompressedOutputSignal() {
        if (compressed_output_signal == null || compressed_output_signal[0].length < N_samples)
            compressed_output_signal = new float[N_channels][N_samples];

        float max_gain = -1;
        for (int ch = 0; ch < N_channels; ++ch) {
            for (int n = 0; n < N_samples; ++n) {
                float compressed_output_dB = output_level_dB[n];
                float linear_input_dB = input_level_dB[n];
                // Example: input 100 dB mapped to output 84.3 dB gives gain_dB of -15.7 and a
                // linear gain of about 0.16.
                float gain_dB = compressed_output_dB - linear_input_dB;
                float pow = gain_dB / 20.0f;
                float gain = (float) (FastMath.powQuick(10.0, pow));
                compressed_output_signal[ch][n] = gain * linear_input_signal[ch][n];
                if (gain > max_gain) {
                    max_gain = gain;
                }
            }
        }
    }

    private void computeOutputLoudnessdB() {
        for (int n = 0; n < N_samples; ++n) {
            // With W=50 and T=70, levels below 45 dB pass unchanged and levels above 95 dB rise at
            // slope 1/R; at 95 dB both the knee formula and the upper branch give about 81.9 dB,
            // so the curve is continuous.
            if (input_level_dB[n] < T - W / 2.0f) {
                output_level_dB[n] = input_level_dB[n];
            } else if (input_level_dB[n] > W / 2.0f + T) {
                output_level_dB[n] = T + (input_level_dB[n] - T) / R;
            } else {
                // soft knee around the threshold
                output_level_dB[n] = (float) (input_level_dB[n] + (1.0f / R - 1.0f) * (input_level_dB[n] - T + W / 2.0f) * (input_level_dB[n] - T + W / 2.0f) / (2.0 * W));
            }
        }
    }

    private void computeDynamicPeak() {
        if (linear_input_signal == null)
            return;

        clearAllVectors();
        float coef_A, coef_R;

        // Seeds the envelope from the end of the previous block; the loop starts at 1, so sample 0
        // of this block never feeds the envelope.
        x_peak[0] = last_peak;

        // Per-sample smoothing weight; at Fs=44100 coef_A is about 0.049 and coef_R about 0.00055,
        // so the envelope climbs far faster than it decays.
        coef_A = (float) (1.0f - Math.exp(-2.2 / (Fs * t_A)));
        coef_R = (float) (1.0f - Math.exp(-2.2 / (Fs * t_R)));

        float d_next;
        for (int n = 1; n < N_samples; ++n) {
            if (N_channels == 1) {
                d_next = Math.abs(linear_input_signal[0][n]);
            } else {
                d_next = (Math.abs(linear_input_signal[0][n]) + Math.abs(linear_input_signal[1][n])) / 2.0f;
            }


            // One-pole smoothing toward d_next, with the coefficient chosen by whether the level
            // rises or falls.
            if (d_next > x_peak[n - 1]) {
                x_peak[n] = coef_A * d_next + (1 - coef_A) * x_peak[n - 1];
            } else {
                x_peak[n] = coef_R * d_next + (1 - coef_R) * x_peak[n - 1];
            }

            debug_input_level[n] = d_next;
        }

        // Keeps the final envelope value so the next call continues without a jump.
        last_peak = x_peak[N_samples - 1];
    }

    private void computeInputLoudnessdB() {
        for (int n = 0; n < N_samples; ++n) {
            // The cast truncates, so every peak below 1 uses entry 0, about -40 dB.
            int index = (int) x_peak[n];
            if (index < 0 || index >= dB_table.length) {
                input_level_dB[n] = (float) (20.0 * Math.log10(x_peak[n]));
            } else {
                input_level_dB[n] = dB_table[index];
            }
        }
    }

    private void clearAllVectors() {
        // input_level_dB and x_peak always grow together in apply, so both share this length.
        for (int n = 0; n < input_level_dB.length; ++n) {
            input_level_dB[n] = 0;
            x_peak[n] = 0;
        }
    }

    private void generatedBTable() {
        for (int i = 0; i < dB_table.length; ++i) {
            // The 0.01 offset keeps entry 0 finite instead of log10(0).
            dB_table[i] = (float) (20.0 * Math.log10(i + 0.01));
        }
    }

    private void debugLevels() {
        float min_in = input_level_dB[0], max_in = input_level_dB[0];
        float min_out = output_level_dB[0], max_out = output_level_dB[0];

        for (int n = 0; n < N_samples; ++n) {
            if (input_level_dB[n] > max_in)
                max_in = input_level_dB[n];
            if (input_level_dB[n] < min_in)
                min_in = input_level_dB[n];

            if (output_level_dB[n] > max_out)
                max_out = output_level_dB[n];
            if (output_level_dB[n] < min_out)
                min_out = output_level_dB[n];
        }

        Log.d(TAG, "Input: " + min_in + " - " + max_in);
        Log.d(TAG, "Output: " + min_out + " - " + max_out);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the read order in the Parcel constructor.
        out.writeInt(Fs);
        out.writeInt(N_channels);
        out.writeFloat(W);
        out.writeFloat(T);
        out.writeFloat(R);
    }

    @Override
    public String getDetailDescription() {
        return DESCRIPTION;
    }

    @Override
    public String getLabel() {
        return LABEL;
    }
}
