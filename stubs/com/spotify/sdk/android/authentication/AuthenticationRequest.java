// Stand-in for the Spotify Android SDK (sign-in) so that FunPlayer's code runs; not the real SDK.
package com.spotify.sdk.android.authentication;

/** What the app asks the sign-in for. */
public class AuthenticationRequest {
    final String clientId;
    final AuthenticationResponse.Type responseType;
    final String redirectUri;
    final String[] scopes;

    AuthenticationRequest(String clientId, AuthenticationResponse.Type responseType, String redirectUri, String[] scopes) {
        this.clientId = clientId;
        this.responseType = responseType;
        this.redirectUri = redirectUri;
        this.scopes = scopes;
    }

    /**
     * The real SDK's builder has more options, such as setShowDialog and setState; this stub
     * offers only scopes besides the constructor's values.
     */
    public static class Builder {
        private final String clientId;
        private final AuthenticationResponse.Type responseType;
        private final String redirectUri;
        private String[] scopes = new String[0];

        public Builder(String clientId, AuthenticationResponse.Type responseType, String redirectUri) {
            this.clientId = clientId;
            this.responseType = responseType;
            this.redirectUri = redirectUri;
        }

        public Builder setScopes(String[] scopes) {
            this.scopes = scopes == null ? new String[0] : scopes.clone();
            return this;
        }

        public AuthenticationRequest build() {
            return new AuthenticationRequest(clientId, responseType, redirectUri, scopes);
        }
    }
}
