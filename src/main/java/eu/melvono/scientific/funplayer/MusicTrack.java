/*
 * Holds one track's metadata (title, artist, album, duration, URI, MediaStore ids, preview and
 * artwork URLs) and whether its URI points to Spotify, a web stream or a local file. An instance
 * is built from explicit values, from a MediaStore cursor row, or from a Parcel through CREATOR.
 * writeToParcel and the Parcel constructor must handle the fields in the same order. The source
 * flags are fixed from the URI when the object is built. Equality and hashing look at the URI
 * alone, so tracks with equal URIs count as one in sets and maps whatever their other fields.
 */
package eu.melvono.scientific.funplayer;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class MusicTrack implements Parcelable, Serializable
{
    private String title = null;
    private String album = null;
    private String artist = null;
    private long duration = 0;
    private String track_uri = null;
    /**
     * Stay 0 for tracks built from explicit values, since only the cursor and Parcel constructors
     * set them.
     */
    private int songID = 0, albumID = 0;
    private String audio_preview_url = "";
    private String artwork_url = null;
    private boolean is_spotify_track = false;
    private boolean is_web_radio_track = false;

    public static final Parcelable.Creator<MusicTrack> CREATOR = new Parcelable.Creator<MusicTrack>() {
        public MusicTrack createFromParcel(Parcel in) {
            return new MusicTrack(in);
        }

        public MusicTrack[] newArray(int size) {
            return new MusicTrack[size];
        }
    };

    public MusicTrack(String title, String artist, String album, String preview, String image_url, int duration, String track_url)
    {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.audio_preview_url = preview;
        this.artwork_url = image_url;
        this.duration = duration;
        this.track_uri = track_url;

        // check whether spotify or web radio track
        if(track_uri != null) {
            is_spotify_track = track_uri.toLowerCase().startsWith("spotify:");
            is_web_radio_track = track_uri.toLowerCase().startsWith("http");
        }
    }

    /**
     * Playlist member rows are told apart by their "audio_id" column. If neither "album" nor
     * "_data" is present, every field keeps its default.
     */
    public MusicTrack(Cursor cursor)
    {
        // MediaStore audio rows carry "album" and no "audio_id", so their "_id" is the song id.
        // The other branch reads "audio_id" instead, so a playlist member yields the audio file's
        // id rather than the member row's own id, which is the id PlaylistAccessTools inserts and
        // matches on.
        if(cursor.getColumnIndex("audio_id") < 0 && cursor.getColumnIndex("album") >= 0) {
            album = cursor.getString(cursor.getColumnIndex("album"));
            artist = cursor.getString(cursor.getColumnIndex("artist"));
            title = cursor.getString(cursor.getColumnIndex("title"));
            track_uri = cursor.getString(cursor.getColumnIndex("_data"));
            duration = cursor.getLong(cursor.getColumnIndex("duration"));
            songID = cursor.getInt(cursor.getColumnIndex("_id"));
            albumID = cursor.getInt(cursor.getColumnIndex("album_id"));
        } else if(cursor.getColumnIndex("_data") >= 0) {
            // A row without "album" comes here and leaves the album null.
            album = cursor.getColumnIndex("album") >= 0 ? cursor.getString(cursor.getColumnIndex("album")) : null;
            artist = cursor.getString(cursor.getColumnIndex("artist"));
            title = cursor.getString(cursor.getColumnIndex("title"));
            track_uri = cursor.getString(cursor.getColumnIndex("_data"));
            duration = cursor.getLong(cursor.getColumnIndex("duration"));
            songID = cursor.getInt(cursor.getColumnIndex("audio_id"));
            albumID = cursor.getInt(cursor.getColumnIndex("album_id"));
        }
        // check whether spotify or web radio track
        if(track_uri != null) {
            is_spotify_track = track_uri.toLowerCase().startsWith("spotify:");
            is_web_radio_track = track_uri.toLowerCase().startsWith("http");
        }
    }

    /**
     * Reads the values in exactly the order writeToParcel writes them, so reordering either side
     * shifts every later field. Booleans travel as ints, and any nonzero value reads as true.
     */
    protected MusicTrack(Parcel in) {
        title = in.readString();
        album = in.readString();
        artist = in.readString();
        track_uri = in.readString();
        audio_preview_url = in.readString();
        artwork_url = in.readString();
        songID = in.readInt();
        albumID = in.readInt();
        duration = in.readLong();
        is_spotify_track = in.readInt() != 0;
        is_web_radio_track = in.readInt() != 0;
    }

    public String getAlbum()
    {
        return album;
    }

    public String getArtist()
    {
        return artist;
    }
    public String getTitle()
    {
        return title;
    }
    public String getTrackURI() { return track_uri; }
    public int getSongID() {return songID; }
    public long getDuration() {return duration; }
    public String getImageURL() { return artwork_url; }
    public int getAlbumID() { return albumID;}
    public void setArtworkURL(String artwork) { artwork_url = artwork;}
    public void setAlbum(String album) { this.album = album;}
    boolean isSpotifyTrack() { return is_spotify_track; }
    public boolean isWebRadioTrack() { return is_web_radio_track;}
    boolean isLocalTrack() { return (!isSpotifyTrack()) && (!isWebRadioTrack());}

    public String toString()
    {
        // Null fields print as "null". Example: artist "A", title "T", album "B", album id 5 and
        // URI "/m/t.mp3" give "A - T (B 5)" and, on the next line, "/m/t.mp3".
        return this.artist+" - "+this.title+" ("+this.album + " " + albumID+ ")\n" + this.track_uri;
    }
    @Override
    public boolean equals(Object cmp)
    {
        if(cmp == null) return false;
        if(!(cmp instanceof MusicTrack)) return false;

        String this_uri = this.track_uri;
        String cmp_uri = ((MusicTrack)cmp).track_uri;

        // Tracks without a URI are equal to each other only.
        return (this_uri == null ? cmp_uri == null : this_uri.equals(cmp_uri));
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 17;
        // Only the URI, which alone decides equals.
        result = prime * result + (track_uri == null ? 0 : track_uri.hashCode());
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(title);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(track_uri);
        dest.writeString(audio_preview_url);
        dest.writeString(artwork_url);
        dest.writeInt(songID);
        dest.writeInt(albumID);
        dest.writeLong(duration);
        dest.writeInt(is_spotify_track ? 1 : 0);
        dest.writeInt(is_web_radio_track ? 1 : 0);
    }

}
