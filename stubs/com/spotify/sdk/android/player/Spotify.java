// Stand-in for the Spotify Android SDK (player) so that FunPlayer's code runs; not the real SDK.
package com.spotify.sdk.android.player;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/** Creates players for owners and shuts them down when their owner lets go. */
public final class Spotify {
    private static final Map<Object, List<SpotifyPlayer>> OWNED = new IdentityHashMap<>();

    private Spotify() {
    }

    /** Builds a player and reports it to observer.onInitialized on the main thread. */
    public static SpotifyPlayer getPlayer(SpotifyPlayer.Builder builder, Object owner,
                                          final SpotifyPlayer.InitializationObserver observer) {
        final SpotifyPlayer player = new SpotifyPlayer(builder);
        synchronized (OWNED) {
            List<SpotifyPlayer> list = OWNED.get(owner);
            if (list == null) {
                list = new ArrayList<>();
                OWNED.put(owner, list);
            }
            list.add(player);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (observer != null) {
                    observer.onInitialized(player);
                }
            }
        });
        return player;
    }

    /** Shuts down every player created for owner (players of other owners go on). */
    public static void destroyPlayer(Object owner) {
        List<SpotifyPlayer> list;
        synchronized (OWNED) {
            list = OWNED.remove(owner);
        }
        if (list != null) {
            for (SpotifyPlayer p : list) {
                p.shutdown();
            }
        }
    }
}
