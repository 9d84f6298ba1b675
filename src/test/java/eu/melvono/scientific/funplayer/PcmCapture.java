package eu.melvono.scientific.funplayer;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.ArrayList;
import java.util.List;

/**
 * Records the 16-bit PCM that the app writes to an AudioTrack, with the track's rate and channels.
 * Robolectric's own shadow sees only byte and ByteBuffer writes.
 */
@Implements(AudioTrack.class)
public class PcmCapture extends ShadowAudioTrack {
    private static final List<Short> samples = new ArrayList<>();
    public static volatile int rate;
    public static volatile int channels;
    public static volatile int writes;

    @RealObject
    private AudioTrack track;

    @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
        synchronized (samples) {
            rate = track.getSampleRate();
            channels = track.getChannelCount();
            writes++;
            for (int i = offset; i < offset + size; i++)
                samples.add(data[i]);
        }
        return size;
    }

    /** The samples written so far, interleaved. */
    public static short[] take() {
        synchronized (samples) {
            short[] out = new short[samples.size()];
            for (int i = 0; i < out.length; i++)
                out[i] = samples.get(i);
            samples.clear();
            return out;
        }
    }

    public static int count() {
        synchronized (samples) {
            return samples.size();
        }
    }

    public static void reset() {
        take();
        writes = 0;
        rate = 0;
        channels = 0;
    }
}
