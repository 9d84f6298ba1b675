package eu.melvono.scientific.funplayer.Spotify;

import android.support.annotation.NonNull;

/**
 * contains spotify track item
 *
 *
 */
public class SpotifyTrack implements Comparable<SpotifyTrack> {
    private String title;
    private String artist;
    private String album;
    private String preview_url;
    private String image_url;
    private int duration_ms; // Millisecond long duration
    private String track_uri;

    // Contains track item from Spotify
    SpotifyTrack(String title, String artist, String album, String preview_url, String image_url, int duration_ms, String track_uri )
    {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.preview_url = preview_url;
        this.image_url = image_url;
        this.duration_ms = duration_ms;
        this.track_uri = track_uri;
    }

    public void setAlbum(String album)
    {
        this.album = album;
    }
    public void setImageURL(String url)
    {
        this.image_url = url;
    }

    public String getArtist()
    {
        return this.artist;
    }

    public String getAlbum()
    {
        return this.album;
    }

    public String getPreviewUrl()
    {
        return this.preview_url;
    }

    public String getImageURL()
    {
        return this.image_url;
    }

    public String getTitle() {
        return title;
    }

    public int getDurationMillSec() {
        return duration_ms;
    }

    public String getTrackURI() {
        return track_uri;
    }

    @Override
    public String toString()
    {
        return title + " - " + artist + " - " + album + " - " + track_uri;
    }

    @Override
    public int compareTo(@NonNull SpotifyTrack spotifyTrack) {
        // Returns 0 only when the track URIs match, otherwise orders the tracks by URI.
        if(this.track_uri.equals(spotifyTrack.getTrackURI())) return 0;
        return this.track_uri.compareTo(spotifyTrack.getTrackURI());
    }

    // if the preview urls match, then it is the same song
    @Override
    public boolean equals(Object object) {
        boolean sameSame = false;

        // Equality rests on preview_url alone, so two tracks with different URIs but the same
        // preview are equal. A null preview_url on this object throws NullPointerException.
        if (object != null && object instanceof SpotifyTrack)
        {
            sameSame = this.preview_url.equals( ((SpotifyTrack)object).preview_url );
        }

        return sameSame;
    }

    @Override
    public int hashCode() {
        // Rests on preview_url alone, as equals does. A null preview_url throws
        // NullPointerException.
        int result = 17;
        result = 31 * result + this.preview_url.hashCode();
        return result;
    }
}
