/*
 * Runs each channel through a state-variable filter and returns its band-pass signal, while the
 * filter's centre frequency sweeps up and down as a triangle wave between 500 Hz and 3500 Hz.
 * setSamplingRate must run before apply: it resets the sweep to the lower bound and turns the wah
 * frequency into a per-sample step. setWhaFrequency also recomputes that step once a rate is
 * known. apply keeps each channel's last high-, band- and low-pass values, so the next buffer
 * continues from them.
 */
package eu.melvono.scientific.funplayer.dsp;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

public class WahWah extends AudioEffect {
    private static final String LABEL = "Wah-Wah";

    /**
     * Doubled before use, which gives a 0.1 factor on the band-pass feedback.
     */
    private float dampingFactor = (float) 0.05;
    private float currentTriangleWaveFrequency;
    private int minCenterCutoffFrequency = 500;
    private int maxCenterCutoffFrequency = 3500;
    /**
     * Hertz added to the centre frequency per sample; its sign gives the sweep direction.
     */
    private float deltaCentreFrequency = (float) 0.1;
    private int whaFrequency = 2000;
    private long index = 0;
    /**
     * Filter state at the end of the last buffer, one slot per channel, so at most two channels
     * fit.
     */
    private float[] yh_previous_new = {0, 0}, yb_previous_new = {0, 0}, yl_previous_new = {0, 0};

    public WahWah() {
        super();
    }

    private WahWah(Parcel in) {
        this.Fs = (Integer) in.readValue(Integer.class.getClassLoader());
        this.N_channels = (Integer) in.readValue(Integer.class.getClassLoader());
        this.dampingFactor = in.readFloat();
        this.minCenterCutoffFrequency = in.readInt();
        this.maxCenterCutoffFrequency = in.readInt();
        this.deltaCentreFrequency = in.readFloat();
        this.whaFrequency = in.readInt();
        this.index = in.readLong();
        this.currentTriangleWaveFrequency = in.readFloat();
    }

    @Override
    public void setSamplingRate(int Fs) {
        super.setSamplingRate(Fs);
        this.currentTriangleWaveFrequency = minCenterCutoffFrequency;
        // Fs is read after the superclass call. Worked example: 2000 / 44100 ≈ 0.045 Hz per
        // sample, so one 3000 Hz sweep from 500 to 3500 Hz takes 66150 samples, or 1.5 s; the
        // positive step starts the sweep upward.
        this.deltaCentreFrequency = (float) whaFrequency / (float) this.Fs;
    }

    @Override
    public String getDetailDescription() {
        return "Wah-Frequency: " + Integer.toString(whaFrequency) + "Hz";
    }

    @Override
    public String getLabel() {
        return LABEL;
    }

    @Override
    public float[][] apply(@NonNull float[][] input_buffer) {
        // New arrays are made on each call, and the returned buffer is a new one, not the input.
        float[][] output = new float[this.N_channels][input_buffer[0].length];
        float[][] yh = new float[this.N_channels][input_buffer[0].length];
        float[][] yb = new float[this.N_channels][input_buffer[0].length];
        float[][] yl = new float[this.N_channels][input_buffer[0].length];

        // mu = 2·sin(π·fc/Fs) at the current centre; at 500 Hz and Fs 44100 it is about 0.071. Fs
        // must be set before the first call.
        float mu = (float) (2.0 * Math.sin(Math.PI * currentTriangleWaveFrequency / Fs));
        float damp = (float) (2.0 * dampingFactor);

        for (int j = 0; j < input_buffer[0].length; j++) {
            // The direction flips only after the frequency has stepped past a bound, so it
            // overshoots by at most one step before turning back.
            if (this.currentTriangleWaveFrequency < minCenterCutoffFrequency || this.currentTriangleWaveFrequency > maxCenterCutoffFrequency) {
                this.deltaCentreFrequency = -1 * this.deltaCentreFrequency;
            }
            this.currentTriangleWaveFrequency += this.deltaCentreFrequency;

            for (int ch = 0; ch < this.N_channels; ch++) {
                // Only the very first sample since creation seeds the filter from the input; its
                // output slot stays zero.
                if (index == 0) {
                    yh[ch][0] = input_buffer[ch][j];
                    yb[ch][0] = mu * yh[ch][0];
                    yl[ch][0] = mu * yb[ch][0];
                } else {
                    if (j == 0) {   //use values from last buffer iteration
                        yh[ch][0] = yh_previous_new[ch];
                        yb[ch][0] = yb_previous_new[ch];
                        yl[ch][0] = yl_previous_new[ch];
                    } else {
                        // One filter step: the high-pass is the input minus the low-pass minus the
                        // damped band-pass, then the band-pass and low-pass each add mu times the
                        // previous stage to their last value.
                        yh[ch][j] = input_buffer[ch][j] - yl[ch][j - 1] - damp * yb[ch][j - 1];    //subtract lowpass
                        yb[ch][j] = mu * yh[ch][j] + yb[ch][j - 1];
                        yl[ch][j] = mu * yb[ch][j] + yl[ch][j - 1];
                        // mu follows the sweep sample by sample, so the next sample is filtered at
                        // the new centre.
                        mu = (float) (2.0 * (Math.sin(Math.PI * currentTriangleWaveFrequency / Fs)));
                    }
                    output[ch][j] = yb[ch][j];
                }
            }
            this.index += 1;
        }
        for (int ch = 0; ch < this.N_channels; ch++) {
            // Saves each channel's last-sample state for the j == 0 branch of the next call.
            yh_previous_new[ch] = yh[ch][output[0].length - 1];
            yb_previous_new[ch] = yb[ch][output[0].length - 1];
            yl_previous_new[ch] = yl[ch][output[0].length - 1];
        }

        return output;
    }

    public int getWhaFrequency() {
        return whaFrequency;
    }

    public void setWhaFrequency(int whaFrequency) {
        this.whaFrequency = whaFrequency;
        if (this.Fs != null) {
            // Recomputing makes the step positive again, so a change in mid-sweep restarts the
            // upward direction.
            this.deltaCentreFrequency = (float) this.whaFrequency / (float) Fs;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<WahWah> CREATOR = new Parcelable.Creator<WahWah>() {
        @Override
        public WahWah createFromParcel(Parcel in) {
            return new WahWah(in);
        }

        @Override
        public WahWah[] newArray(int size) {
            return new WahWah[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(this.Fs);
        dest.writeValue(this.N_channels);
        dest.writeFloat(this.dampingFactor);
        dest.writeInt(this.minCenterCutoffFrequency);
        dest.writeInt(this.maxCenterCutoffFrequency);
        dest.writeFloat(this.deltaCentreFrequency);
        dest.writeInt(this.whaFrequency);
        dest.writeLong(this.index);
        dest.writeFloat(this.currentTriangleWaveFrequency);
    }
}
