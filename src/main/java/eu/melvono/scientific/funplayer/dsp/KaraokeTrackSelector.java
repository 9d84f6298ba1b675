package eu.melvono.scientific.funplayer.dsp;

import android.os.Parcel;
import android.os.Parcelable;

public enum KaraokeTrackSelector  implements Parcelable {
    DRUMS,
    BASS,
    VOCALS;

    /**
     * Describes the kinds of special objects contained in this Parcelable's
     * marshaled representation.
     *
     * @return a bitmask indicating the set of special object types marshaled
     * by this Parcelable object instance.
     * @see #CONTENTS_FILE_DESCRIPTOR
     */
    @Override
    public int describeContents() {
        // Only one int is written and no file descriptors, so this stays 0.
        return 0;
    }

    /**
     * Flatten this object in to a Parcel.
     *
     * @param dest  The Parcel in which the object should be written.
     * @param flags Additional flags about how the object should be written.
     *              May be 0 or {@link #PARCELABLE_WRITE_RETURN_VALUE}.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // the ordinal is read back by CREATOR
        dest.writeInt(ordinal());
    }

    public static final Creator<KaraokeTrackSelector> CREATOR = new Creator<KaraokeTrackSelector>() {
        @Override
        public KaraokeTrackSelector createFromParcel(Parcel source) {
            // Constants are indexed by ordinal, so reordering or inserting them changes how
            // already-written parcels decode; an int outside 0..2 throws
            // ArrayIndexOutOfBoundsException.
            return KaraokeTrackSelector.values()[source.readInt()];
        }

        @Override
        public KaraokeTrackSelector[] newArray(int size) {
            return new KaraokeTrackSelector[size];
        }
    };
}
