/*
 * Lists the filter designs a FIRFilter can hold and parcels each constant as its ordinal.
 */
package eu.melvono.scientific.funplayer.dsp;

import android.os.Parcel;
import android.os.Parcelable;

public enum FIRFilterType implements Parcelable {
    LOW_PASS_FILTER,
    HIGH_PASS_FILTER,
    BAND_STOP_FILTER,
    BAND_PASS_FILTER,
    CUSTOM_MADE_FILTER;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the ordinal is written, so reordering or inserting constants changes what stored
        // parcels decode to, and an unknown index makes createFromParcel throw.
        dest.writeInt(ordinal());
    }

    public static final Parcelable.Creator<FIRFilterType> CREATOR = new Parcelable.Creator<FIRFilterType>() {
        public FIRFilterType createFromParcel(Parcel in) {
            return FIRFilterType.values()[in.readInt()];
        }

        public FIRFilterType[] newArray(int size) {
            return new FIRFilterType[size];
        }
    };
}
