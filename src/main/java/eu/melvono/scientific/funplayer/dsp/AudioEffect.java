package eu.melvono.scientific.funplayer.dsp;

import android.os.Parcelable;
import android.support.annotation.NonNull;

/**
 * Class AudioEffect
 * <p>
 * Parent class to unify DSP effects to be applied on the incoming sound samples
 */
public abstract class AudioEffect implements Parcelable {

    public AudioEffect() {}

    public abstract String getLabel();                              // [PUBLIC] returns the user label of the effect
    public abstract String getDetailDescription();                  // [PUBLIC] returns the user details about the effect

    /**
     * Null until setSamplingRate receives a positive rate; until then getSamplingFrequency throws
     * NullPointerException when it unboxes the value.
     */
    protected Integer Fs = null;                                    // sampling frequency
    Integer N_channels = null;                                      // number of input channels

    private boolean is_active = true;                               // [PRIVATE] Flag whether the effect is applied to the output

    public void activate() {                                        // [PUBLIC] activate the effect
        is_active = true;
    }

    public void deactivate() {                                      // [PUBLIC] deactivate the effect
        is_active = false;
    }

    public boolean isActive() {                                     // [PUBLIC] boolean check whether the effect is active
        return is_active;
    }

    /**
     * The engine replaces its output buffer with the returned array and writes the next block into
     * it. The array therefore needs N_channels rows of at least the engine's block length.
     */
    public abstract float[][] apply(@NonNull float[][] input_signal);
                                                                    // [PUBLIC] applies the audio effect to the incoming sample vector

    public void setSamplingRate(int sampling_rate) {                // [PUBLIC] sets the sampling frequency for the effect
        // Zero or negative rates are ignored and the previous value stays.
        if (sampling_rate > 0) {
            this.Fs = sampling_rate;
        }
    }

    public void setNumberOfChannels(int number_of_channels) {       // [PUBLIC] sets the number of channels of the effect
        // Any other count is ignored, leaving the previous value, which may still be null.
        if (number_of_channels == 1 || number_of_channels == 2) {
            this.N_channels = number_of_channels;
        }
    }

    int getSamplingFrequency() {                                    // gets the used sampling rate
        return this.Fs;
    }

}
