/*
 * Holds one album's metadata, built either from a MediaStore cursor row or from strings passed in
 * directly, and sends it between components as a Parcelable. All seven fields travel as strings,
 * in one fixed order shared by the Parcel constructor and writeToParcel. getMusicDataType tells
 * the two kinds apart only by whether spotify_album_url was set, and only the string constructor
 * can set it.
 */
package eu.melvono.scientific.funplayer;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;

public class MusicAlbum implements Parcelable {
    private String name;
    private String artist;
    private String numSongs=null;
    private String artwork_url = null;
    private String albumID;
    private String spotify_album_type = null;
    private String spotify_album_url = null;

    final String TAG = MusicAlbum.class.getSimpleName();


    /**
     * Reads the album, artist, "numsongs" and _ID columns of the cursor's current row, so the
     * cursor must already be positioned on a row that has these columns. numSongs keeps the int as
     * decimal text, and the Spotify fields stay null, which makes the album LOCAL_MUSIC.
     */
    public MusicAlbum(Cursor aCursor) {
        name = aCursor.getString(aCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
        artist = aCursor.getString(aCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
        numSongs = Integer.toString(aCursor.getInt(aCursor.getColumnIndex("numsongs")));
        albumID = aCursor.getString(aCursor.getColumnIndex(MediaStore.Audio.Media._ID));
        artwork_url = null;
    }

    /**
     * Reads the seven strings in the exact order writeToParcel writes them; reordering either side
     * alone would shift values into the wrong fields.
     */
    protected MusicAlbum(Parcel in) {
        name = in.readString();
        artist = in.readString();
        numSongs = in.readString();
        artwork_url = in.readString();
        albumID = in.readString();
        spotify_album_type = in.readString();
        spotify_album_url = in.readString();
    }

    public static final Creator<MusicAlbum> CREATOR = new Creator<MusicAlbum>() {
        @Override
        public MusicAlbum createFromParcel(Parcel in) {
            return new MusicAlbum(in);
        }

        @Override
        public MusicAlbum[] newArray(int size) {
            return new MusicAlbum[size];
        }
    };

    /**
     * numSongs stays null here; a non-null album_url makes the album SPOTIFY_MUSIC.
     */
    public MusicAlbum(String id, String name, String album_url, String artwork_url,
                      String artist, String album_type){
        this.albumID = id;
        this.name = name;
        this.spotify_album_url = album_url;
        this.artwork_url = artwork_url;
        this.artist = artist;
        this.spotify_album_type = album_type;
    }

    public String getName() {
        return this.name;
    }

    public String getArtist() { return this.artist;  }

    public String getNumSongs() { return numSongs; }

    public String getArtworkURL(){ return artwork_url; }

    public String getAlbumIDString() { return albumID; }

    /**
     * Returns -1 when albumID is null or not a decimal long, e.g. an ID containing letters, so -1
     * is the error value callers must check for.
     */
    public long getAlbumIDLong(){
        try {
            return Long.parseLong(albumID);
        }
        catch (NumberFormatException ex){
            Log.d(TAG, "Number Format Exception: " + ex.getMessage());
            return -1;
        }
    }

    /**
     * Built from albumID alone, whatever the album's source.
     */
    public String getSpotifyAlbumTracksURL(){
        // https://api.spotify.com/v1/albums/{id}/tracks
        return "https://api.spotify.com/v1/albums/" + albumID + "/tracks";
    }

    public String getSpotifyAlbumType(){
        return spotify_album_type;
    }

    /**
     * Only spotify_album_url decides; WEB_RADIO_MUSIC is never returned.
     */
    public MusicSourceType getMusicDataType(){
        if (spotify_album_url != null)
            return MusicSourceType.SPOTIFY_MUSIC;
        else
            return MusicSourceType.LOCAL_MUSIC;
    }

    public void setName(String newName) {
        this.name = newName;
    }

    public void setArtist(String newArtist) { this.artist = newArtist;  }

    void setArtworkURL(String newArtworkURL) { this.artwork_url = newArtworkURL; }

    public String toString(){
        return "ID: " + albumID + ", Name: " + name + ", artist: " + artist +
                ", URL: " + spotify_album_url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(artist);
        dest.writeString(numSongs);
        dest.writeString(artwork_url);
        dest.writeString(albumID);
        dest.writeString(spotify_album_type);
        dest.writeString(spotify_album_url);
    }
}
