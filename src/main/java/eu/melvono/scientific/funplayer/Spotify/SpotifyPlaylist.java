/*
 * Holds one playlist's id, name, URL, tracks URL, track count and image URL, all set once in the
 * constructor and read through getters.
 */
package eu.melvono.scientific.funplayer.Spotify;

// \brief store play list information from Spotify
public class SpotifyPlaylist {
    private String playlist_id;
    private String playlist_name;
    private String playlist_url;
    private String tracks_url;
    /**
     * Kept as a String; nothing checks that it holds a number.
     */
    private String number_of_tracks;
    private String image_url;

    /**
     * Arguments are stored as given, including null.
     */
    public SpotifyPlaylist(String playlist_id, String playlist_name, String playlist_url, String tracks_url, String number_of_tracks, String image_url)
    {
       this.playlist_id = playlist_id;
       this.playlist_name = playlist_name;
       this.playlist_url = playlist_url;
       this.tracks_url = tracks_url;
       this.number_of_tracks = number_of_tracks;
       this.image_url = image_url;
    }

    public String getID() { return playlist_id; }
    public String getName() { return playlist_name; }
    public String getURL() { return playlist_url; }
    public String getTracksURL() { return tracks_url; }
    public String getNumberOfTracks() { return number_of_tracks; }
    public String getImageURL() { return image_url; }

    @Override
    public String toString(){
        // Leaves out the tracks URL, the track count and the image URL.
        return "ID: " + playlist_id + ", Name: " + playlist_name + ", URL: " + playlist_url;
    }

}
