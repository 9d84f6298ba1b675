/*
 * Holds one playlist's metadata, filled from a cursor row or from strings passed in directly, and
 * passes it between components as a Parcelable. All seven fields are strings and are written and
 * read in the same fixed order. isSpotifyPlaylist tells the two kinds apart only by whether
 * spotify_playlist_url is non-null, and only the string constructor sets it.
 */
package eu.melvono.scientific.funplayer;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class MusicPlayList implements Parcelable {
    private String playlist_name = null;
    private String file_name = null;
    private String ID = null;
    private String number_of_songs = null;
    private String spotify_playlist_url = null;
    private String spotify_tracks_url = null;
    private String spotify_image_url = null;
    private final String TAG = MusicPlayList.class.getSimpleName();

    /**
     * Reads the "name", "_data" and "_id" columns of the current row; number_of_songs and all
     * Spotify fields stay null, so getNumberOfElements returns null.
     */
    MusicPlayList(Cursor aCursor){
        playlist_name = aCursor.getString(aCursor.getColumnIndex("name"));
        file_name = aCursor.getString(aCursor.getColumnIndex("_data"));
        ID = aCursor.getString(aCursor.getColumnIndex("_id"));
    }

    /**
     * Same as the cursor constructor above, but also stores the given count as decimal text, e.g.
     * 12 becomes "12".
     */
    MusicPlayList(Cursor aCursor, int n_elements){
        playlist_name = aCursor.getString(aCursor.getColumnIndex("name"));
        file_name = aCursor.getString(aCursor.getColumnIndex("_data"));
        ID = aCursor.getString(aCursor.getColumnIndex("_id"));
        number_of_songs = Integer.toString(n_elements);
    }

    /**
     * Must read fields in the same order writeToParcel writes them, or values land in the wrong
     * fields.
     */
    protected MusicPlayList(Parcel in) {
        playlist_name = in.readString();
        file_name = in.readString();
        ID = in.readString();
        number_of_songs = in.readString();
        spotify_playlist_url = in.readString();
        spotify_tracks_url = in.readString();
        spotify_image_url = in.readString();
    }

    public static final Creator<MusicPlayList> CREATOR = new Creator<MusicPlayList>() {
        @Override
        public MusicPlayList createFromParcel(Parcel in) {
            return new MusicPlayList(in);
        }

        @Override
        public MusicPlayList[] newArray(int size) {
            return new MusicPlayList[size];
        }
    };

    /**
     * file_name stays null here, and the count is kept exactly as the caller formats it.
     */
    public MusicPlayList(String ID, String name, String spotify_url,
                         String spotify_tracks_url, String n_elem, String img_url){
        this.ID = ID;
        this.playlist_name = name;
        this.spotify_playlist_url = spotify_url;
        this.spotify_tracks_url = spotify_tracks_url;
        this.number_of_songs = n_elem;
        this.spotify_image_url = img_url;
    }

    public String getPlaylistName(){
        return playlist_name;
    }

    /**
     * Returns -1 when ID is null or not a decimal long, so callers must treat -1 as an error.
     */
    public long getIDLong(){
        try {
            return Long.parseLong(ID);
        }
        catch (NumberFormatException ex){
            Log.d(TAG, "Number format exception: " + ex.getMessage());
            return -1;
        }
    }

    public String getIDString(){
        return ID;
    }

    public String getNumberOfElements(){
        return number_of_songs;
    }

    public String getSpotifyPlaylistTracksURL(){
        return spotify_tracks_url;
    }

    public String getImageURL(){
        return spotify_image_url;
    }

    /**
     * A cursor-built playlist always answers false, since only the string constructor sets this
     * URL.
     */
    public boolean isSpotifyPlaylist(){
        return spotify_playlist_url != null;
    }

    public String toString(){
        return "Name: " + playlist_name + ", file name: " + file_name + ", " + ID;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(playlist_name);
        dest.writeString(file_name);
        dest.writeString(ID);
        dest.writeString(number_of_songs);
        dest.writeString(spotify_playlist_url);
        dest.writeString(spotify_tracks_url);
        dest.writeString(spotify_image_url);
    }
}
