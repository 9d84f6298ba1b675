/*
 * Names where music comes from and parcels a value as its ordinal int. Reading takes
 * values()[ordinal], so both ends must share the same constant order.
 */
package eu.melvono.scientific.funplayer;

import android.os.Parcel;
import android.os.Parcelable;

public enum MusicSourceType implements Parcelable {
        LOCAL_MUSIC,
        SPOTIFY_MUSIC,
        WEB_RADIO_MUSIC;

        public static final Creator<MusicSourceType> CREATOR = new Creator<MusicSourceType
                >() {
            @Override
            public MusicSourceType createFromParcel(Parcel in) {
                // Throws if the int is outside 0 to 2; adding or reordering constants changes what
                // stored ordinals mean.
                return MusicSourceType.values()[in.readInt()];
            }

            @Override
            public MusicSourceType[] newArray(int size) {
                return new MusicSourceType[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }


        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(ordinal());
        }
}
