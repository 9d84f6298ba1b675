/*
 * Compresses one channel's block of samples with a soft-knee downward compressor. compress runs
 * four steps in order: an attack/release peak follower builds x_peak, a lookup table turns it into
 * levels in dB, a static curve with threshold T, knee width W and ratio R gives target levels, and
 * each sample is multiplied by the dB difference converted to a linear gain. last_peak carries the
 * envelope across calls, and the returned array is reused between calls and may be longer than
 * input_length.
 */
package eu.melvono.scientific.funplayer.dsp;

import net.jafama.FastMath;

public class SimpleGainCompressor {

    private float[] linear_input_signal;
    private int Fs;
    private final float W = 50.0f; // parameter for the shape of the compression curve
    private final float T = 70.0f; // threshold in dB
    private final float R = 2.1f; // peak_compressor_ratio
    private float last_peak = 0.0f;

    private final int N_max;
    private int N_samples = 0;
    private float[] compressed_output_signal; // output with gain compression
    private float[] input_level_dB;
    private float[] x_peak;
    private float[] output_level_dB;
    private float[] dB_table;

    /**
     * Scratch arrays start at N_max samples and grow in compress for longer blocks; Fs sets the
     * attack and release coefficients.
     */
    SimpleGainCompressor(int sampleRate){
        this.N_max = 20000;
        linear_input_signal = null;
        x_peak = new float[N_max];
        input_level_dB = new float[N_max];
        output_level_dB = new float[N_max];
        compressed_output_signal = null;
        dB_table = new float[65336];
        this.Fs = sampleRate;
        generatedBTable();
    }

    public float[] compress(float[] linear_input_signal, int input_length){

        this.linear_input_signal = linear_input_signal;
        this.N_samples = input_length;

        // Clamps the length so a count larger than the array never reads past its end.
        if(N_samples > this.linear_input_signal.length)
            N_samples = this.linear_input_signal.length;

        if(N_samples > x_peak.length){
            x_peak = new float[N_samples];
            input_level_dB = new float[N_samples];
            output_level_dB = new float[N_samples];
        }

        // Calculate the dynamic peak of the input signal
        computeDynamicPeak();

        computeInputLoudnessdB();

        computeOutputLoudnessdB();

        computeCompressedOutputSignal();

         return compressed_output_signal;

    }

    private void computeCompressedOutputSignal() {
        if(compressed_output_signal == null || compressed_output_signal.length < N_samples)
            compressed_output_signal = new float[N_samples];

        float old_gain = -1;
        int direction = 0;
        float gain;

        for (int i = 0; i < N_samples; i++) {
            // Example: an input level of 80 dB maps to 73.58 dB, so the gain is 10^(-6.42/20),
            // about 0.478.
            gain = (float) FastMath.powQuick(10, (output_level_dB[i] - input_level_dB[i]) / 20); // gain from the level difference in dB

            compressed_output_signal[i] = linear_input_signal[i] * gain;

            if (gain > old_gain) {
                old_gain = gain;
                direction = 1;
            } else if (gain < old_gain) {
                direction = -1;
            } else if (gain == old_gain) {
                direction = 0;
            }
        }
    }

    private void computeOutputLoudnessdB() {
        for (int i = 0; i < N_samples; i++) {
            if (input_level_dB[i] < T - W / 2) {
                output_level_dB[i] = input_level_dB[i];
            } else if (input_level_dB[i] > T + W / 2) {
                // Above the knee, e.g. 100 dB gives 70 + 30/2.1 = 84.29 dB.
                output_level_dB[i] = T + (input_level_dB[i] - T) / R;
            } else {
                // Quadratic knee between 45 and 95 dB joins the two straight segments; 80 dB gives
                // 80 - 0.524*35*35/100 = 73.58 dB.
                output_level_dB[i] = (float) (input_level_dB[i]
                        + (1 / R - 1)
                        * (input_level_dB[i] - T + W / 2)
                        * (input_level_dB[i] - T + W / 2) / (2.0 * W));

            }
        }
    }

    private void computeDynamicPeak() {
        if (linear_input_signal == null)
            return;

        clearAllVectors();

        //hardcoded compressor settings
        float attack = 0.001f;
        float release = 0.09f; // time release in s

        // Continues the previous block's envelope; the loop below starts at index 1.
        x_peak[0] = last_peak;

        // One-pole coefficients; at Fs 44100 attack gives about 0.049 and release about 0.00055,
        // so rises are followed far faster than falls.
        float alpha = (float) (1 - Math.exp(-2.2 / (this.Fs * attack)));
        float beta = (float) (1 - Math.exp(-2.2 / (this.Fs * release)));

        float temp;

        for (int i = 1; i < N_samples; i++) {

            temp = Math.abs(linear_input_signal[i]);

            if (temp > x_peak[i-1]) {
                x_peak[i] = alpha * temp + (1 - alpha) * x_peak[i-1];
            } else { // release time
                x_peak[i] = beta * temp + (1 - beta) * x_peak[i-1];
            }
        }

        last_peak = x_peak[N_samples-1];
    }

    private void computeInputLoudnessdB(){

        for (int i = 0; i < N_samples; i++) {
            // Truncates the peak to an integer index: 1000.7 reads dB_table[1000], about 60 dB.
            int dB_table_index = (int) x_peak[i];
            if(dB_table_index < 0 || dB_table_index >= dB_table.length) { // outside the table: compute directly
                input_level_dB[i] = (float) (20 * Math.log10(x_peak[i]));
            } else {
                input_level_dB[i] = dB_table[dB_table_index];
            }
        }
    }

    private void clearAllVectors() {
        for (int i = 0; i < input_level_dB.length; i++) {
            input_level_dB[i] = 0.0f;
            x_peak[i] = 0.0f;
        }
    }

    private void generatedBTable() {
        for (int i = 0; i < dB_table.length; i++) {
            // The 0.01 offset keeps index 0 finite, at 20*log10(0.01) = -40 dB.
            dB_table[i] = (float) (20 * Math.log10((float) (i) + 0.01));
        }
    }
}
