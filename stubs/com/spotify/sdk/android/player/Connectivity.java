// Stand-in for the Spotify Android SDK (player) so that FunPlayer's code runs; not the real SDK.
package com.spotify.sdk.android.player;

import android.net.ConnectivityManager;

public enum Connectivity {
    OFFLINE, WIRED, WIRELESS, MOBILE;

    /** Maps a ConnectivityManager.TYPE_* value to a Connectivity. */
    public static Connectivity fromNetworkType(int networkType) {
        switch (networkType) {
            case ConnectivityManager.TYPE_MOBILE:
            case ConnectivityManager.TYPE_MOBILE_DUN:
            case ConnectivityManager.TYPE_MOBILE_HIPRI:
            case ConnectivityManager.TYPE_MOBILE_MMS:
            case ConnectivityManager.TYPE_MOBILE_SUPL:
                return MOBILE;
            case ConnectivityManager.TYPE_ETHERNET:
                return WIRED;
            default:
                return WIRELESS;
        }
    }
}
