// Stand-in for the Spotify Android SDK (player) so that FunPlayer's code runs; not the real SDK.
package com.spotify.sdk.android.player;

import android.content.Context;

/** Player configuration: the context, the OAuth token and the client id (in the order FunPlayer passes them). */
public class Config {
    final Context context;
    final String oauthToken;
    final String clientId;

    public Config(Context context, String oauthToken, String clientId) {
        this.context = context;
        this.oauthToken = oauthToken;
        this.clientId = clientId;
    }
}
