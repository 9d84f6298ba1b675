package eu.melvono.scientific.funplayer.dsp;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

/**
 * Output is amplitude*x[n] + (1-amplitude)*x[n-M(n)], where the delay M(n) sweeps between 0 and
 * D = maxDelayInSamples with a raised-cosine low-frequency oscillator:
 * M(n) = D * (1 - cos(2*pi*f*index/Fs)) / 2. Fractional delays are read with linear
 * interpolation. The dry history lives in a circular delay line per channel, so blocks of any
 * length work and the sweep continues across blocks.
 */
public class Flanger extends AudioEffect {
  private int maxDelayInSamples; // maximum delay time in samples
  private float amplitude; // Amplitude of the dry signal; the delayed signal gets 1-amplitude
  private float maxDelay; // maximum delay time in s
  private int modulationFrequency; // frequency of the delay sweep in Hz
  private float[][] buffer; // circular delay line, one row per channel
  private int writePosition = 0; // next slot of the delay line to be written
  private long index = 0;
  private static final String LABEL = "Flanger";

  // constructor
  public Flanger() {
    super();
    amplitude = 0.5f;
    modulationFrequency = 1;
    buffer = null;
    maxDelay = 0.003f;
    setMaxDelay(maxDelay);
  }

  // constructor for parcel
  private Flanger(Parcel inBundle) {
    // Read in the order writeToParcel writes. The delay line is not restored; apply allocates an
    // empty one when it finds none.
    this.maxDelayInSamples = inBundle.readInt();
    this.amplitude = inBundle.readFloat();
    this.maxDelay = inBundle.readFloat();
    this.modulationFrequency = inBundle.readInt();
    this.index = inBundle.readLong();
  }

  public int getDelayTimeInMilliSeconds() {
    // Rounded rather than truncated, so a value set from the wheel (e.g. 7 / 1000f) reads back as
    // the same whole number of milliseconds.
    return Math.round(maxDelay * 1000.f);
  }

  /**
   * Processes the block in place and returns it. Each input sample is pushed into the delay line
   * before the output for that position is written, so the result is correct even when the engine
   * hands in the array this effect returned last time.
   */
  @Override
  public float[][] apply(@NonNull float[][] signal) {
    int samplesPerChannel = signal[0].length;
    int channels = Math.min(N_channels, signal.length);
    // The delay line holds D + 2 samples: the current one, D older ones and one more for the
    // interpolation partner at the full delay.
    int lineLength = maxDelayInSamples + 2;

    if (null == buffer || buffer.length < channels || buffer[0].length != lineLength) {
      buffer = new float[2][lineLength];
      writePosition = 0;
    }

    for (int n = 0; n < samplesPerChannel; n++) {
      // current delay in samples, between 0 and maxDelayInSamples
      double delay = 0.5 * maxDelayInSamples
              * (1.0 - Math.cos(2.0 * Math.PI * modulationFrequency * index / getSamplingFrequency()));
      int delayInt = (int) delay;
      float fraction = (float) (delay - delayInt);
      int readPosition = writePosition - delayInt;
      if (readPosition < 0) {
        readPosition += lineLength;
      }
      int readPositionOlder = readPosition - 1;
      if (readPositionOlder < 0) {
        readPositionOlder += lineLength;
      }

      for (int c = 0; c < channels; c++) {
        float dry = signal[c][n];
        buffer[c][writePosition] = dry;
        float delayed = (1.0f - fraction) * buffer[c][readPosition] + fraction * buffer[c][readPositionOlder];
        signal[c][n] = amplitude * dry + (1.0f - amplitude) * delayed;
      }

      writePosition++;
      if (writePosition == lineLength) {
        writePosition = 0;
      }
      // increase the sample index with one
      index++;
      // check if index went out of bound; with an integer modulation frequency Fs samples span a
      // whole number of sweeps, so the wrap keeps the sweep continuous
      if (index == getSamplingFrequency()) {
        index = 0;
      }
    }

    return signal;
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
   * Set the maximum delay of the flanger in s; the delay sweeps between 0 and this value.
   *
   * @param t given maximum delay time in s
   */
  public void setMaxDelay(float t) {
    maxDelay = t;
    if(null != Fs) {
      // Example: 0.003 s at 44100 Hz gives round(132.3) = 132 samples. Without Fs, the previous
      // sample count is kept.
      maxDelayInSamples = Math.max(0, Math.round(maxDelay * getSamplingFrequency()));
    }
    // Changing the delay restarts from silence.
    buffer = new float[2][maxDelayInSamples + 2];
    writePosition = 0;
  }

  /**
   * Create-Pattern für andere Klassen, damit diese Instanzen dieser Klasse aus einem Parcel
   * erzeugen können.
   */
  public static final Parcelable.Creator<Flanger> CREATOR = new Parcelable.Creator<Flanger>() {
    public Flanger createFromParcel(Parcel in) {
      return new Flanger(in);
    }

    public Flanger[] newArray(int size) {
      return new Flanger[size];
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
    dest.writeInt(modulationFrequency);
    dest.writeLong(index);
  }

  @Override
  public String getLabel() {
    return LABEL;
  }

}
