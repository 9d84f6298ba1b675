// Stand-in for the Spotify Android SDK (player) so that FunPlayer's code runs; not the real SDK.
package com.spotify.sdk.android.player;

/** What is playing; currentTrack is null before the first playUri. */
public class Metadata {
    public final Track currentTrack;

    Metadata(Track currentTrack) {
        this.currentTrack = currentTrack;
    }

    public static class Track {
        public final String uri;
        public final long durationMs;

        Track(String uri, long durationMs) {
            this.uri = uri;
            this.durationMs = durationMs;
        }
    }
}
