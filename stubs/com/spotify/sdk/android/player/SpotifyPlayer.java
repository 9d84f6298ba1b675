// Stand-in for the Spotify Android SDK (player) so that FunPlayer's code runs; not the real SDK.
package com.spotify.sdk.android.player;

import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A player that "streams" any URI as a generated tone: 16-bit interleaved PCM delivered to the
 * AudioController in chunks from a background thread. Callbacks run on the main thread.
 */
public class SpotifyPlayer implements Player {
    /** Length of every track, in ms (may be changed, e.g. by tests; read by each playUri). */
    public static volatile long trackDurationMs = 30000;
    /**
     * Every track is delivered at this fixed sample rate and channel count, whereas the real
     * player passes on the format of the stream it decodes.
     */
    public static volatile int sampleRate = 44100;
    public static volatile int channels = 2;
    /** Shorts per delivered chunk (all channels together). */
    public static volatile int chunkShorts = 4096;
    public static volatile double toneHz = 440.0;

    public interface InitializationObserver {
        void onInitialized(SpotifyPlayer player);

        void onError(Throwable error);
    }

    public static class Builder {
        final Config config;
        AudioController audioController;

        public Builder(Config config) {
            this.config = config;
        }

        public Builder setAudioController(AudioController controller) {
            this.audioController = controller;
            return this;
        }
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final AudioController controller;
    private final List<ConnectionStateCallback> connectionCallbacks = new CopyOnWriteArrayList<>();
    private final List<NotificationCallback> notificationCallbacks = new CopyOnWriteArrayList<>();
    private volatile Metadata.Track currentTrack;
    private Delivery delivery;

    SpotifyPlayer(Builder builder) {
        controller = builder.audioController;
        if (controller != null) {
            controller.start();
        }
    }

    @Override
    public boolean login(final String oauthToken) {
        // Any non-empty token counts as a successful login here, whereas the real player checks
        // the token with Spotify's servers before reporting onLoggedIn.
        final boolean ok = oauthToken != null && !oauthToken.isEmpty();
        main.post(new Runnable() {
            @Override
            public void run() {
                for (ConnectionStateCallback c : connectionCallbacks) {
                    if (ok) {
                        c.onLoggedIn();
                    } else {
                        c.onLoginFailed(Error.kSpErrorFailed.ordinal());
                    }
                }
            }
        });
        return ok;
    }

    /**
     * The index argument is ignored, so playback always starts at the given URI itself, whereas
     * the real SDK uses it to pick a track within a context such as a playlist.
     */
    @Override
    public synchronized void playUri(OperationCallback callback, String uri, int index, int positionInMs) {
        if (uri == null) {
            fail(callback);
            return;
        }
        stopDelivery();
        if (controller != null) {
            controller.onAudioFlush();
        }
        // Every track gets the same length from trackDurationMs, whereas the real player reports
        // each track's own duration.
        currentTrack = new Metadata.Track(uri, trackDurationMs);
        delivery = new Delivery(trackDurationMs, Math.max(0, positionInMs));
        delivery.start();
        event(PlayerEvent.kSpPlaybackNotifyTrackChanged);
        event(PlayerEvent.kSpPlaybackNotifyPlay);
        succeed(callback);
    }

    @Override
    public synchronized void pause(OperationCallback callback) {
        Delivery d = delivery;
        if (d != null && !d.done && d.setPaused(true)) {
            if (controller != null && d.delivered) {
                controller.onAudioPaused();
            }
            event(PlayerEvent.kSpPlaybackNotifyPause);
        }
        succeed(callback);
    }

    @Override
    public synchronized void resume(OperationCallback callback) {
        Delivery d = delivery;
        if (d != null && !d.done && d.setPaused(false)) {
            if (controller != null && d.delivered) {
                controller.onAudioResumed();
            }
            event(PlayerEvent.kSpPlaybackNotifyPlay);
        }
        succeed(callback);
    }

    @Override
    public Metadata getMetadata() {
        // Only the current track is filled in, whereas the real Metadata also carries the previous
        // and next tracks and the playing context.
        return new Metadata(currentTrack);
    }

    @Override
    public void setConnectivityStatus(OperationCallback callback, Connectivity status) {
        // The status is ignored and success is always reported, whereas the real player uses it to
        // go offline or back online.
        succeed(callback);
    }

    @Override
    public void addConnectionStateCallback(ConnectionStateCallback callback) {
        if (callback != null) {
            connectionCallbacks.add(callback);
        }
    }

    @Override
    public void addNotificationCallback(NotificationCallback callback) {
        if (callback != null) {
            notificationCallbacks.add(callback);
        }
    }

    /** Called by Spotify.destroyPlayer. */
    synchronized void shutdown() {
        stopDelivery();
        connectionCallbacks.clear();
        notificationCallbacks.clear();
        if (controller != null) {
            controller.stop();
        }
    }

    private void stopDelivery() {
        Delivery d = delivery;
        delivery = null;
        if (d != null) {
            d.cancel();
            if (Thread.currentThread() != d) {
                try {
                    d.join(1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    private void succeed(final OperationCallback cb) {
        if (cb != null) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    cb.onSuccess();
                }
            });
        }
    }

    private void fail(final OperationCallback cb) {
        if (cb != null) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    cb.onError(Error.kSpErrorFailed);
                }
            });
        }
    }

    private void event(final PlayerEvent e) {
        main.post(new Runnable() {
            @Override
            public void run() {
                for (NotificationCallback c : notificationCallbacks) {
                    c.onPlaybackEvent(e);
                }
            }
        });
    }

    /** Background thread delivering one track. */
    private final class Delivery extends Thread {
        private final Object lock = new Object();
        private final long durationMs;
        private final long startMs;
        private volatile boolean cancelled;
        private boolean paused;
        volatile boolean delivered;
        volatile boolean done;

        Delivery(long durationMs, long startMs) {
            super("stand-in-player-delivery");
            setDaemon(true);
            this.durationMs = durationMs;
            this.startMs = startMs;
        }

        boolean setPaused(boolean p) {
            synchronized (lock) {
                boolean changed = paused != p;
                paused = p;
                lock.notifyAll();
                return changed;
            }
        }

        void cancel() {
            synchronized (lock) {
                cancelled = true;
                lock.notifyAll();
            }
        }

        /** Blocks while paused; returns false once cancelled. */
        private boolean awaitPlaying() {
            synchronized (lock) {
                while (paused && !cancelled) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        return false;
                    }
                }
                return !cancelled;
            }
        }

        @Override
        public void run() {
            final int rate = sampleRate;
            final int ch = channels;
            final long totalFrames = durationMs * rate / 1000;
            long frame = Math.min(totalFrames, startMs * rate / 1000);
            final int framesPerChunk = Math.max(1, chunkShorts / ch);
            final short[] buf = new short[framesPerChunk * ch];
            final double step = 2 * Math.PI * toneHz / rate;
            try {
                while (frame < totalFrames && awaitPlaying()) {
                    int frames = (int) Math.min(framesPerChunk, totalFrames - frame);
                    int n = frames * ch;
                    for (int i = 0; i < frames; i++) {
                        short s = (short) (8000 * Math.sin(step * (frame + i)));
                        for (int c = 0; c < ch; c++) {
                            buf[i * ch + c] = s;
                        }
                    }
                    if (controller == null) {
                        Thread.sleep(frames * 1000L / rate);
                    }
                    int off = 0;
                    while (controller != null && off < n && awaitPlaying()) {
                        short[] data = off == 0 ? buf : Arrays.copyOfRange(buf, off, n);
                        int taken = controller.onAudioDataDelivered(data, n - off, rate, ch);
                        if (taken <= 0) {
                            Thread.sleep(5); // not consumed: offer the same samples again
                        } else {
                            delivered = true;
                            off += Math.min(taken, n - off);
                        }
                    }
                    frame += frames;
                }
            } catch (InterruptedException e) {
                return;
            }
            if (cancelled) {
                return;
            }
            done = true;
            event(PlayerEvent.kSpPlaybackNotifyAudioDeliveryDone);
            if (controller != null) {
                controller.onAudioDataDelivered(new short[0], 0, rate, ch); // end of track, given once
            }
        }
    }
}
