// Stand-in for the Spotify Android SDK (sign-in) so that FunPlayer's code runs; not the real SDK.
package com.spotify.sdk.android.authentication;

/** The sign-in's answer, built by AuthenticationClient.getResponse. */
public class AuthenticationResponse {
    public enum Type { CODE, TOKEN, ERROR, EMPTY, UNKNOWN }

    private final Type type;
    private final String accessToken;
    private final String error;
    private final int expiresIn;

    AuthenticationResponse(Type type, String accessToken, String error, int expiresIn) {
        this.type = type;
        this.accessToken = accessToken;
        this.error = error;
        this.expiresIn = expiresIn;
    }

    public Type getType() {
        return type;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getError() {
        return error;
    }

    /** Seconds until the access token expires. */
    public int getExpiresIn() {
        return expiresIn;
    }
}
