package eu.melvono.scientific.funplayer.dsp;

/**
 * The Class DSPReturnBuffer
 * <p>
 * A buffer consisting of a float vector for both channels
 */
public class DSPReturnBuffer {


    private float[][] dsp_processed_samples;
    private int N_samples_per_channel;
    private int N_channels;
    private short[] short_array;

    /**
     * Instantiates a new DSP return buffer.
     */
    public DSPReturnBuffer() {
        this.dsp_processed_samples = null;
        this.reset();
    }

    /**
     * Stores the given audio buffer into the instance
     *
     * @param new_dsp_processed_samples             the new dsp processed samples
     * @param N_new_samples_per_channel      the number of samples per channel of the buffer
     */
    public void storeBuffer(float[][] new_dsp_processed_samples, int N_new_samples_per_channel) {

        // Keeps a reference, not a copy, so later changes to the array show through. A null array
        // throws NullPointerException here.
        this.N_channels = new_dsp_processed_samples.length;
        this.N_samples_per_channel = N_new_samples_per_channel;
        this.dsp_processed_samples = new_dsp_processed_samples;

    }

    /**
     * Resets the state of the buffer
     */
    public void reset() {
        this.dsp_processed_samples = null;
        this.N_samples_per_channel = 0;
        this.N_channels = 0;

        // Capacity in interleaved samples: 40000 mono or 20000 per channel in stereo.
        // getAllChannelsAsShort fails with an index error beyond that.
        this.short_array = new short[40000];
    }

    /**
     * Returns the float matrix containing audio signals
     *
     * @return the samples
     */
    public float[][] getSamples() {
        return this.dsp_processed_samples;
    }


    /**
     * Returns the interleaved short array and rounds to nearest integer, if
     * appropriate.
     * <p>
     * The given interleaved samples array at the output does not necessarily consist
     * completely of valid samples
     * <p>
     *
     * @return the interleaved short array with valid entries
     */
    public short[] getAllChannelsAsShort() {

        // After reset the count is 0, so the null sample array is never read.
        for (int i = 0; i < this.N_samples_per_channel; ++i) {

            if (this.N_channels == 1) {
                // Math.round followed by a short cast wraps out-of-range values without clipping;
                // for example, 40000 becomes -25536.
                this.short_array[i] = (short) Math.round(this.dsp_processed_samples[0][i]);
            }
            if (this.N_channels == 2) {
                this.short_array[2 * i + 0] = (short) Math.round(this.dsp_processed_samples[0][i]);
                this.short_array[2 * i + 1] = (short) Math.round(this.dsp_processed_samples[1][i]);
            }

        }

        // The same array is reused across calls; only the first N_samples_per_channel * N_channels
        // entries come from this call.
        return this.short_array;
    }

    /**
     * Gets the number of signal entries per channel
     *
     * @return the number of entries per channel
     */
    public int getNumberOfEntriesPerChannel() {
        return N_samples_per_channel;
    }

    /**
     * Gets the number of channels associated with the signal
     *
     * @return the number of channels
     */
    public int getNumberOfChannels() {
        return N_channels;
    }
}
