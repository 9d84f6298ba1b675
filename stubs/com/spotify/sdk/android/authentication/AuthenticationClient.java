// Stand-in for the Spotify Android SDK (sign-in) so that FunPlayer's code runs; not the real SDK.
package com.spotify.sdk.android.authentication;

import android.app.Activity;
import android.content.Intent;

/** Starts the stand-in LoginActivity and reads its result. */
public final class AuthenticationClient {
    static final String EXTRA_CLIENT_ID = "com.spotify.sdk.android.authentication.CLIENT_ID";
    static final String EXTRA_RESPONSE_TYPE = "com.spotify.sdk.android.authentication.RESPONSE_TYPE";
    static final String EXTRA_REDIRECT_URI = "com.spotify.sdk.android.authentication.REDIRECT_URI";
    static final String EXTRA_SCOPES = "com.spotify.sdk.android.authentication.SCOPES";
    static final String EXTRA_ACCESS_TOKEN = "access_token";
    static final String EXTRA_EXPIRES_IN = "expires_in";
    static final String EXTRA_ERROR = "error";

    private AuthenticationClient() {
    }

    /** An Intent for {@link LoginActivity} carrying the request; start it for a result. */
    public static Intent createLoginActivityIntent(Activity contextActivity, AuthenticationRequest request) {
        Intent intent = new Intent(contextActivity, LoginActivity.class);
        intent.putExtra(EXTRA_CLIENT_ID, request.clientId);
        intent.putExtra(EXTRA_RESPONSE_TYPE, request.responseType == null ? null : request.responseType.name());
        intent.putExtra(EXTRA_REDIRECT_URI, request.redirectUri);
        intent.putExtra(EXTRA_SCOPES, request.scopes);
        return intent;
    }

    /** Turns LoginActivity's result into a response: ERROR when canceled, EMPTY without data, else TOKEN or ERROR. */
    public static AuthenticationResponse getResponse(int resultCode, Intent intent) {
        if (resultCode == Activity.RESULT_CANCELED) {
            return new AuthenticationResponse(AuthenticationResponse.Type.ERROR, null, "User canceled the login", 0);
        }
        if (intent == null) {
            return new AuthenticationResponse(AuthenticationResponse.Type.EMPTY, null, null, 0);
        }
        String error = intent.getStringExtra(EXTRA_ERROR);
        if (error != null) {
            return new AuthenticationResponse(AuthenticationResponse.Type.ERROR, null, error, 0);
        }
        String token = intent.getStringExtra(EXTRA_ACCESS_TOKEN);
        if (token != null && !token.isEmpty()) {
            return new AuthenticationResponse(AuthenticationResponse.Type.TOKEN, token, null,
                    intent.getIntExtra(EXTRA_EXPIRES_IN, 0));
        }
        return new AuthenticationResponse(AuthenticationResponse.Type.UNKNOWN, null, null, 0);
    }
}
