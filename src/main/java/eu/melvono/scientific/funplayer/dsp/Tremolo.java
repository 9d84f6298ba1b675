/*
 * Scales each sample in place by a gain of 1 + amplitude·sin(2π·f·n/Fs), so loudness swings
 * between 1 − amplitude and 1 + amplitude at the modulation frequency. The sample counter n is
 * shared by both channels and kept across apply calls, so the modulation runs on without a jump at
 * buffer borders. The sampling rate and channel count must be set before apply is called.
 * Parcelling writes and reads the same five fields in the same order.
 */
package eu.melvono.scientific.funplayer.dsp;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

public class Tremolo extends AudioEffect {
    private static final String LABEL = "Tremolo";

    private int modulationFrequency;
    private float amplitude;
    /**
     * Sample position within the current second; it counts up from 0 and wraps back to 0 at the
     * sampling frequency.
     */
    private long index = 0;

    public Tremolo(int modulationFrequency, float amplitude) {
        super();
        this.amplitude = amplitude;
        this.setModulationFrequency(modulationFrequency);
    }

    private Tremolo(Parcel in) {
        super();
        // Rate and channels stay null until the player sets them.
        this.Fs = (Integer) in.readValue(Integer.class.getClassLoader());
        this.N_channels = (Integer) in.readValue(Integer.class.getClassLoader());
        this.modulationFrequency = in.readInt();
        this.amplitude = in.readFloat();
        this.index = in.readLong();
    }

    @Override
    public String getDetailDescription() {
        return "Modulation Frequency: " + Integer.toString(modulationFrequency) + "Hz";
    }

    @Override
    public String getLabel() {
        return LABEL;
    }

    @Override
    public float[][] apply(@NonNull float[][] input_buffer) {
        //TODO Use Sinus-Lookup-Table instead of direct sin() computation
        for (int i = 0; i < input_buffer[0].length; i++) {
            // Worked example: at 5 Hz and Fs 44100, index 2205 gives 2π·5·2205/44100 = π/2, so the
            // gain peaks at 1 + amplitude.
            input_buffer[0][i] = input_buffer[0][i] * (float) (1 +
                    this.amplitude * Math.sin(2 * Math.PI * modulationFrequency * this.index / this.Fs));
            // Channel 1 is processed only for stereo; any other channel count touches just channel
            // 0.
            if (this.N_channels.intValue() == 2) {
                input_buffer[1][i] = input_buffer[1][i] * (float) (1 +
                        this.amplitude * Math.sin(2 * Math.PI * modulationFrequency * this.index / this.Fs));
            }
            this.index++;
            // The frequency is a whole number of Hz, so one second holds whole cycles; wrapping
            // the counter here keeps the phase continuous and stops the counter from growing.
            if (this.index == getSamplingFrequency()) {
                this.index = 0;
            }
        }
        return input_buffer;
    }

    public int getModulationFrequency() {
        return modulationFrequency;
    }

    public void setModulationFrequency(int modulationFrequency) {
        this.modulationFrequency = modulationFrequency;
    }

    public void setAmplitude(float amplitude) {
        this.amplitude = amplitude;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Tremolo> CREATOR = new Parcelable.Creator<Tremolo>() {
        @Override
        public Tremolo createFromParcel(Parcel in) {
            return new Tremolo(in);
        }

        @Override
        public Tremolo[] newArray(int size) {
            return new Tremolo[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue lets a null rate or channel count pass through the parcel and come back as
        // null; this order must match the Parcel constructor.
        dest.writeValue(this.Fs);
        dest.writeValue(this.N_channels);
        dest.writeInt(this.modulationFrequency);
        dest.writeFloat(this.amplitude);
        dest.writeLong(this.index);
    }
}
