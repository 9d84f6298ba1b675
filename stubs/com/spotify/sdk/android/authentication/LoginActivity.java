// Stand-in for the Spotify Android SDK (sign-in) so that FunPlayer's code runs; not the real SDK.
package com.spotify.sdk.android.authentication;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.UUID;

/**
 * Signs in at once: finishes with RESULT_OK and a generated access token valid for
 * {@link #expiresInSeconds} seconds. Must be declared in the app's manifest.
 */
public class LoginActivity extends Activity {
    public static volatile int expiresInSeconds = 3600;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent result = new Intent();
        result.putExtra(AuthenticationClient.EXTRA_ACCESS_TOKEN, "token-" + UUID.randomUUID());
        result.putExtra(AuthenticationClient.EXTRA_EXPIRES_IN, expiresInSeconds);
        setResult(RESULT_OK, result);
        finish();
    }
}
