// Stand-in for the Spotify Android SDK (player) so that FunPlayer's code runs; not the real SDK.
package com.spotify.sdk.android.player;

/** Error codes handed to OperationCallback.onError and NotificationCallback.onPlaybackError. */
public enum Error {
    kSpErrorFailed, UNKNOWN
}
