package eu.melvono.scientific.funplayer.dsp;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

/**
 * Output is amplitude*x[n] + (1-amplitude)*x[n-D], with D = maxDelayInSamples. The last D samples
 * of each block are kept for the next block.
 */
public class PlainDelay extends AudioEffect {
  private int maxDelayInSamples; // delay time in samples
  private float amplitude; // Amplitude of delayed signal
  private float maxDelay; //delay time in s
  private float[][] buffer;
  private float[][] output;
  private long index = 0;
  private static final String LABEL = "Plain Delay";

  // constructor
  public PlainDelay() {
    super();
    amplitude = 0.5f;
    buffer = output = null;
    maxDelay = 0.023f;
    setMaxDelay(maxDelay);
  }

  // constructor for parcel
  private PlainDelay(Parcel inBundle) {
    // Read in the order writeToParcel writes. buffer is not restored, so setMaxDelay or
    // setSamplingRate must run before apply.
    this.maxDelayInSamples = inBundle.readInt();
    this.amplitude = inBundle.readFloat();
    this.maxDelay = inBundle.readFloat();
    this.index = inBundle.readLong();
  }

  public int getDelayTimeInMilliSeconds() {
    // Truncates to whole milliseconds.
    return (int) (maxDelay * 1000.f);
  }

  @Override
  public float[][] apply(@NonNull float[][] signal) {
    // Requires at least maxDelayInSamples samples per channel in every block, and at most two
    // channels, the rows of buffer.
    int samplesPerChannel = signal[0].length;

    if(null == output || output.length != N_channels || output[0].length != samplesPerChannel) {
      output = new float[N_channels][samplesPerChannel];
    }

    for (int n = 0; n < samplesPerChannel; n++) {
      for (int c = 0; c < N_channels; c++) {
        output[c][n] = signal[c][n] * amplitude;
        if (n - maxDelayInSamples >= 0) {
          output[c][n] += (1.0 - amplitude) * signal[c][n - maxDelayInSamples];
        } else {
          // buffer[c][n] is the sample D positions earlier, taken from the tail of the previous
          // block.
          output[c][n] += (1.0 - amplitude) * buffer[c][n];
        }
      }
      // increase the sample index with one
      index++;
      // check if index went out of bound
      if (index == getSamplingFrequency()) {
        index = 0;
      }

    }
    for (int c = 0; c < N_channels; c++) {
      System.arraycopy(signal[c], samplesPerChannel - maxDelayInSamples,
                       buffer[c], 0, maxDelayInSamples);
    }

    return output;
  }

  public String getDetailDescription() {
    return "Delay time: " + getDelayTimeInMilliSeconds() + " ms";
  }

  @Override
  public void setSamplingRate(int samplingRate) {
    super.setSamplingRate(samplingRate);
    // trigger buffer reset
    setMaxDelay(maxDelay);
  }

  /**
   * Set the maximum delay of the delay effect in s
   *
   * @param t given delay time in s
   */
  public void setMaxDelay(float t) {
    maxDelay = t;
    if(null != Fs) {
      // Example: 0.023 s at 44100 Hz gives round(1014.3) = 1014 samples. Without Fs, the previous
      // sample count is kept.
      maxDelayInSamples = Math.round(maxDelay * getSamplingFrequency());
    }
    // Changing the delay restarts from silence.
    buffer = new float[2][maxDelayInSamples];
    for (int i = 0; i < maxDelayInSamples; i++) {
      buffer[0][i] = 0.0f;
      buffer[1][i] = 0.0f;
    }
  }

  /**
   * Create-Pattern für andere Klassen, damit diese Instanzen dieser Klasse aus einem Parcel
   * erzeugen können.
   */
  public static final Parcelable.Creator<PlainDelay> CREATOR = new Parcelable.Creator<PlainDelay>() {
    public PlainDelay createFromParcel(Parcel in) {
      return new PlainDelay(in);
    }

    public PlainDelay[] newArray(int size) {
      return new PlainDelay[size];
    }
  };

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(maxDelayInSamples);
    dest.writeFloat(amplitude);
    dest.writeFloat(maxDelay);
    dest.writeLong(index);
  }

  @Override
  public String getLabel() {
    return LABEL;
  }

}
