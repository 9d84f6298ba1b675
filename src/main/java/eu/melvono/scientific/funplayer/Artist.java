/*
 * Holds one artist, read either from a row of the device media store's artist table or from
 * Spotify data, and passes it between Android components as a Parcelable. Album and song counts
 * are kept as strings. The Parcel constructor reads the eight fields in exactly the order
 * writeToParcel writes them, so the two must be changed together. isSpotifyArtist tells the two
 * sources apart by whether a Spotify artist URI was supplied.
 */
package eu.melvono.scientific.funplayer;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

@SuppressWarnings({"WeakerAccess", "unused"})
public class Artist implements Parcelable {

    private String name = null;
    private String numSongs = null;
    private String image = null;
    private String numAlbums = null;
    private String artistID = null;
    private String spotify_artist_uri = null;
    private String spotify_genres = null;
    private String spotify_followers = null;

    // Reads only the cursor's current row. The cursor must already be positioned on a row and must
    // include ARTIST, NUMBER_OF_ALBUMS, NUMBER_OF_TRACKS and _ID, as ScanArtistTask's projection
    // does. The Spotify fields stay null, so isSpotifyArtist returns false for these artists.
    Artist(Cursor currentCursor){
        this.name = currentCursor.getString(currentCursor
                .getColumnIndex(MediaStore.Audio.Artists.ARTIST));
        this.numAlbums = Integer
                .toString(currentCursor
                        .getInt(currentCursor
                                .getColumnIndex(MediaStore.Audio.Artists.NUMBER_OF_ALBUMS)));
        this.numSongs = Integer.toString(currentCursor.getInt(currentCursor
                .getColumnIndex(MediaStore.Audio.Artists.NUMBER_OF_TRACKS)));
        this.artistID = currentCursor.getString(currentCursor.getColumnIndex(MediaStore.Audio.Artists._ID));
    }

    protected Artist(Parcel in) {
        name = in.readString();
        numSongs = in.readString();
        image = in.readString();
        numAlbums = in.readString();
        artistID = in.readString();
        spotify_artist_uri = in.readString();
        spotify_genres = in.readString();
        spotify_followers = in.readString();
    }

    // numSongs and numAlbums stay null here. artistID holds the Spotify id, which
    // getSpotifyAlbumsURL puts into the request path.
    public Artist(String artist_name, String spotify_artist_id_string, String artist_uri, String artist_image, String genres, String followers) {
        name = artist_name;
        artistID = spotify_artist_id_string;
        spotify_artist_uri = artist_uri;
        image = artist_image;
        spotify_genres = genres;
        spotify_followers = followers;
    }

    public static final Creator<Artist> CREATOR = new Creator<Artist>() {
        @Override
        public Artist createFromParcel(Parcel in) {
            return new Artist(in);
        }

        @Override
        public Artist[] newArray(int size) {
            return new Artist[size];
        }
    };

    public String getName() {
        return name;
    }

    public String getNumSongs() {
        return numSongs;
    }

    public String getImageURL() {
        return image;
    }

    public String getNumAlbums() {
        return numAlbums;
    }

    // Works for media store ids, which are numeric strings. A null or non-numeric artistID makes
    // Integer.parseInt throw NumberFormatException.
    public int getArtistIDInt() {
        return Integer.parseInt(artistID);
    }

    public String getArtistID() {
        return artistID;
    }

    public String getGenres() {
        return spotify_genres;
    }

    public String getFollowers() {
        return spotify_followers;
    }

    // The URI is set only by the Spotify constructor, or by a parcel that was written from such an
    // artist.
    public boolean isSpotifyArtist() {
        return spotify_artist_uri != null;
    }

    // Embeds artistID as the path segment; for example, an id of abc gives the albums endpoint
    // under artists/abc. For a media store artist the local numeric id ends up there instead.
    public String getSpotifyAlbumsURL() {
        return "https://api.spotify.com/v1/artists/" + artistID + "/albums";
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setImage(String image) {
        this.image = image;
    }


    @Override
    public String toString() {
        return "Name: " + name + ", #Albums: " + numAlbums + ", #Songs: " + numSongs;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(numSongs);
        dest.writeString(image);
        dest.writeString(numAlbums);
        dest.writeString(artistID);
        dest.writeString(spotify_artist_uri);
        dest.writeString(spotify_genres);
        dest.writeString(spotify_followers);
    }
}
