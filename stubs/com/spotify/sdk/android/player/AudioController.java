// Stand-in for the Spotify Android SDK (player) so that FunPlayer's code runs; not the real SDK.
package com.spotify.sdk.android.player;

/** Receives the player's decoded audio. */
public interface AudioController {
    /**
     * @param pcm        interleaved 16-bit samples
     * @param length     number of shorts in pcm to take (all channels together); 0 marks the track's end
     * @return number of shorts consumed; 0 means "not consumed", the same chunk is delivered again
     */
    int onAudioDataDelivered(short[] pcm, int length, int sampleRate, int channels);

    void onAudioFlush();

    void onAudioPaused();

    void onAudioResumed();

    void start();

    void stop();
}
