/*
 * Holds one album's fields, set only in the constructor, and derives the album's tracks endpoint
 * from its id.
 */
package eu.melvono.scientific.funplayer.Spotify;

//\brief store album information from Spotify
public class SpotifyAlbum {
    private String  album_id;
    private String album_name;
    private String album_url;
    private String artwork_url;
    private String artist;
    private String album_type;

    /**
     * Takes the six values in field order; nothing is checked, so nulls are stored as given.
     */
    public SpotifyAlbum( String album_id, String album_name, String album_url, String artwork_url, String artist, String album_type )
    {
        this.album_id = album_id;
        this.album_name = album_name;
        this.album_url = album_url;
        this.artwork_url = artwork_url;
        this.artist = artist;
        this.album_type = album_type;
    }

    public String getID() { return album_id; }
    public String getName() { return album_name; }
    public String getURL() { return album_url; }
    public String getTracksURL() {
        return "https://api.spotify.com/v1/albums/" + album_id + "/tracks";
    }
    public String getArtworkURL() { return artwork_url; }
    public String getArtist() {return artist;}
    public String getAlbumType() { return album_type;}

    @Override
    public String toString(){
        // Leaves out the artwork URL and the album type.
        return "ID: " + album_id + ", Name: " + album_name + ", URL: " + album_url + ", artist: " + artist;
    }
}
