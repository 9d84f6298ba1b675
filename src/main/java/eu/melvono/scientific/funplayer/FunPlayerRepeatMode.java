/*
 * Lists the player's three repeat modes and makes them Parcelable by writing each mode's ordinal
 * as an int. CREATOR maps that int back through values(), so reordering the constants changes what
 * existing parcels decode to.
 */
package eu.melvono.scientific.funplayer;

import android.os.Parcel;
import android.os.Parcelable;

public enum FunPlayerRepeatMode implements Parcelable {
    NONE,
    FULL_PLAY_QUEUE,
    CURRENT_SONG_ONLY;

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(ordinal());
    }

    public final static Creator<FunPlayerRepeatMode> CREATOR = new Creator<FunPlayerRepeatMode>() {

        public FunPlayerRepeatMode createFromParcel(Parcel source) {
            return FunPlayerRepeatMode.values()[source.readInt()];
        }

        public FunPlayerRepeatMode[] newArray(int size) {
            return new FunPlayerRepeatMode[size];
        }
    };

}
