// Stand-in for the Spotify Android SDK (player) so that FunPlayer's code runs; not the real SDK.
package com.spotify.sdk.android.player;

public interface Player {
    interface OperationCallback {
        void onSuccess();

        void onError(Error error);
    }

    interface NotificationCallback {
        void onPlaybackEvent(PlayerEvent event);

        void onPlaybackError(Error error);
    }

    /** Starts a login with the token; returns false (and reports onLoginFailed) when the token is empty. */
    boolean login(String oauthToken);

    void playUri(OperationCallback callback, String uri, int index, int positionInMs);

    void pause(OperationCallback callback);

    void resume(OperationCallback callback);

    Metadata getMetadata();

    void setConnectivityStatus(OperationCallback callback, Connectivity status);

    void addConnectionStateCallback(ConnectionStateCallback callback);

    void addNotificationCallback(NotificationCallback callback);
}
