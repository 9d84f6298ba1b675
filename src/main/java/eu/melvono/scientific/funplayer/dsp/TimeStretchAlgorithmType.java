/*
 * Lists the time-stretch algorithm choices and lets them pass through an Android Parcel as their
 * ordinal, so a value and its position in this list are interchangeable.
 */
package eu.melvono.scientific.funplayer.dsp;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Enumeration of the provided algorithms
 */
public enum TimeStretchAlgorithmType implements Parcelable {
    VOCODER_PHASE_LOCKED_N_2,
    VOCODER_PHASE_LOCKED_N_4,
    OLA_N_2,
    OLA_N_4,
    HPSS;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ordinal());
    }

    public static final Parcelable.Creator<TimeStretchAlgorithmType> CREATOR = new Creator<TimeStretchAlgorithmType>() {
        @Override
        public TimeStretchAlgorithmType createFromParcel(Parcel source) {
            final int newTypeIndex = source.readInt();
            // Reading by ordinal only works if the constant order is the same where the value was
            // written.
            return values()[newTypeIndex];
        }

        @Override
        public TimeStretchAlgorithmType[] newArray(int size) {
            return new TimeStretchAlgorithmType[size];
        }
    };
}
