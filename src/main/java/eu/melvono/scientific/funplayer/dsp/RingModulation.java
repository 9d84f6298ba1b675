package eu.melvono.scientific.funplayer.dsp;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

/**
 * Ring modulation of the audio signal (by a  sine)
 *
 */
public class RingModulation extends AudioEffect {
  // Frequency of the modulation signal in Hz
  private int modulationFrequency;
  // Sample index
  private long index = 0;
  public static final Parcelable.Creator<RingModulation> CREATOR = new
    Parcelable.Creator<RingModulation>() {
      public RingModulation createFromParcel(Parcel in) {
        return new RingModulation(in);
      }

      public RingModulation[] newArray(int size) {
        return new RingModulation[size];
      }
    };
  private static final String LABEL = "Ring Modulation";

  /**
   * constructor
   *
   * @param modulationFrequency the ring modulation frequency
   */
  public RingModulation(int modulationFrequency) {

    this.modulationFrequency = modulationFrequency;
  }

  private RingModulation(Parcel inBundle) {
    // Read in the same order writeToParcel writes.
    // Rate and channels stay null until the player sets them.
    this.Fs = (Integer) inBundle.readValue(Integer.class.getClassLoader());
    this.N_channels = (Integer) inBundle.readValue(Integer.class.getClassLoader());
    this.modulationFrequency = inBundle.readInt();
    this.index = inBundle.readLong();
  }

  @Override
  public String getDetailDescription() {
    return "Modulation Frequency: " + modulationFrequency + " Hz";
  }

  @Override
  public float[][] apply(@NonNull float[][] input) {
    // Length comes from channel 0; every channel must have at least that many samples.
    int length = input[0].length;
    for (int i = 0; i < length; i++) {
      for (int c = 0; c < N_channels; c++) {
        // Changes the caller's array in place and returns it; Fs must be set.
        input[c][i] = input[c][i] *
                      (float) Math.cos(2.0f * Math.PI * modulationFrequency
                          * ((float) index / Fs));
      }
      // increase the sample index with one
      index++;
      // check if index went out of bound
      if (index == getSamplingFrequency()) {
        // Wrapping once per second keeps index small without a phase jump. modulationFrequency is
        // whole Hz, so index Fs would give 2*pi*f, the same phase as 0.
        index = 0;
      }
    }
    return input;
  }

  /**
   * @return the modulationFrequency in Hz
   */
  public int getModulationFrequency() {
    return modulationFrequency;
  }

  /**
   * @param modulationFrequency the modulationFrequency to set
   */
  public void setModulationFrequency(int modulationFrequency) {
    // Takes effect from the next sample; index is not reset.
    this.modulationFrequency = modulationFrequency;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeValue(Fs);
    dest.writeValue(N_channels);
    dest.writeInt(modulationFrequency);
    dest.writeLong(index);
  }

  @Override
  public String getLabel() {
    return LABEL;
  }

}
