package eu.melvono.scientific.funplayer;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.greenrobot.eventbus.EventBus;

import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.BitstreamException;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.DecoderException;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.Obuffer;
import javazoom.jl.decoder.SampleBuffer;

/**
 * MP3 decoder for local files and web radio streams, built on the pure Java decoder of jlayer.
 * <p>
 * Threading: the constructor only starts the opening on AsyncTask.THREAD_POOL_EXECUTOR. A local
 * file is scanned once for its duration and then opened for decoding; a web radio stream is
 * connected over HTTP. When the opening is done, READY is posted to the listener on the main
 * thread, also when the opening failed (then initSuccess() is false). readFrame() is meant for a
 * pool thread and may block (stream data, or a pending seek); close() and seek() come from the
 * main thread and never wait for the network: seek() only records the target, which the next
 * readFrame() applies, and close() releases the stream on a pool thread. All access to the jlayer
 * objects happens while holding decode_lock.
 * <p>
 * Web radio: EventBus message 11579 {current_station (the MusicTrack), is_finished, timeout} is
 * posted on the main thread when connecting starts (is_finished false) and exactly once when it
 * ends (is_finished true; timeout true if the connect failed), also after a cancel or a close.
 */
public class SilverBulletDecoder {

    private final static String TAG = "SilverBulletDecoder";

    /**
     * Callbacks of the decoder. passOnDecoderStatus runs on the main thread;
     * notifyEndOfStreamReached runs on the thread calling readFrame().
     */
    public interface decoderInterface {
        void passOnDecoderStatus(DecoderStatus decoderStatus);

        void notifyEndOfStreamReached();
    }

    /**
     * READY: opening finished (check initSuccess()).
     */
    public enum DecoderStatus {
        READY
    }

    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int READ_TIMEOUT_MS = 15000;

    /**
     * Bytes of a web radio stream searched for the first MPEG audio frame before the stream is
     * given up as not being MP3. A local file is searched to its end.
     */
    private static final long FIRST_FRAME_SEARCH_LIMIT = 512 * 1024;

    private final MusicTrack track;
    private final decoderInterface listener;
    private final boolean is_web_radio;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final Object decode_lock = new Object();
    // guarded by decode_lock
    private MpegFrameReader reader = null;
    private boolean opening_finished = false;

    private final WebRadioConnector connector = new WebRadioConnector();

    private volatile boolean init_success = false;
    private volatile boolean is_trying_to_set_data_source = true;
    private volatile boolean is_closed = false;
    private volatile boolean connect_cancelled = false;
    private volatile int rate = 0;
    private volatile int num_channels = 2;
    private volatile long duration_ms = 0;

    /**
     * Seek target in ms, applied by the next readFrame(); -1 if none.
     */
    private final AtomicLong pending_seek_ms = new AtomicLong(-1);
    private final AtomicBoolean connect_message_finished = new AtomicBoolean(false);

    private final MpegFrameReader.AbortSignal abort_signal = new MpegFrameReader.AbortSignal() {
        @Override
        public boolean isAborted() {
            return is_closed || connect_cancelled;
        }
    };

    /**
     * Starts opening the track in the background and returns at once. The listener gets READY on
     * the main thread when the opening is done.
     */
    public SilverBulletDecoder(MusicTrack track, decoderInterface listener) {
        this.track = track;
        this.listener = listener;
        this.is_web_radio = (track != null) && track.isWebRadioTrack();

        if (is_web_radio) {
            postWebRadioQueryMessage(false, false);
        }

        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                if (is_web_radio) {
                    openWebRadio();
                } else {
                    openLocalFile();
                }
            }
        });
    }

    public boolean initSuccess() {
        return init_success;
    }

    /**
     * Sampling rate in Hz of the first frame, 0 until opened successfully.
     */
    public int getRate() {
        return rate;
    }

    /**
     * 1 for mono, 2 for stereo, joint stereo and dual channel.
     */
    public int getNumChannels() {
        return num_channels;
    }

    /**
     * Duration in whole seconds (rounded), 0 for web radio or before opening finished.
     */
    public long getDuration() {
        if (is_web_radio) {
            return 0;
        }
        return Math.round(duration_ms / 1000.0);
    }

    /**
     * True from construction until READY has been delivered, the connect was cancelled or the
     * decoder was closed.
     */
    public boolean isTryingToSetDataSource() {
        return is_trying_to_set_data_source;
    }

    /**
     * Records the new position; the next readFrame() reopens the file if needed and skips frames
     * up to it, so the main thread never waits for the file. Ignored for web radio.
     */
    public void seek(int seconds) {
        if (is_web_radio) {
            Log.d(TAG, "seek ignored for web radio");
            return;
        }
        pending_seek_ms.set(Math.max(0, seconds) * 1000L);
        Log.d(TAG, "seek requested to " + seconds + " s");
    }

    /**
     * Decodes the next MP3 frame into pcm as interleaved 16-bit samples and returns the number of
     * shorts written (e.g. 2304 for a stereo MPEG-1 frame). Returns -1 at the end of the file or
     * stream, after close() or if opening failed. Waits while the decoder is still opening, and
     * for streams until the data of a frame has arrived.
     */
    public int readFrame(short[] pcm) {
        int samples_read;
        synchronized (decode_lock) {
            while (!opening_finished && !is_closed && !connect_cancelled) {
                try {
                    decode_lock.wait(200);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return -1;
                }
            }
            if (is_closed || reader == null) {
                return -1;
            }

            long seek_ms = pending_seek_ms.getAndSet(-1);
            if (seek_ms >= 0) {
                performSeek(seek_ms);
                if (reader == null) {
                    return -1;
                }
            }
            samples_read = reader.readFrame(pcm, abort_signal);
        }

        if (samples_read < 0 && !is_closed) {
            // For web radio this ends the playback loop, which otherwise keeps polling a stream
            // that has ended.
            Log.d(TAG, "end of stream reached: " + track);
            if (listener != null) {
                listener.notifyEndOfStreamReached();
            }
        }
        return samples_read;
    }

    /**
     * Releases the file or stream. Returns at once: a running connect is aborted and the stream
     * is closed on a pool thread. No READY is delivered after close().
     */
    public void close() {
        if (is_closed) {
            return;
        }
        is_closed = true;
        if (is_web_radio && is_trying_to_set_data_source) {
            // closes the "connecting" dialog before a following decoder opens its own
            postWebRadioQueryMessage(true, false);
        }
        is_trying_to_set_data_source = false;
        pending_seek_ms.set(-1);
        Log.d(TAG, "closing decoder: " + track);
        releaseInBackground();
    }

    /**
     * Aborts a connect and closes the stream on a pool thread.
     */
    private void releaseInBackground() {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // disconnecting first unblocks a readFrame() waiting for stream data
                connector.abort();
                synchronized (decode_lock) {
                    if (reader != null) {
                        reader.close();
                        reader = null;
                    }
                    decode_lock.notifyAll();
                }
            }
        });
    }

    /**
     * Stops a web radio connect in progress. The connect dialog gets its final 11579 message and
     * no READY follows. Does nothing when not connecting.
     */
    public void cancelWebRadioConnectTask() {
        if (!is_web_radio || !is_trying_to_set_data_source || connect_cancelled || is_closed) {
            return;
        }
        Log.d(TAG, "web radio connect cancelled: " + track);
        connect_cancelled = true;
        is_trying_to_set_data_source = false;
        postWebRadioQueryMessage(true, false);
        releaseInBackground();
    }

    private void openLocalFile() {
        MpegFrameReader new_reader = null;
        long new_duration_ms = 0;
        try {
            String path = (track != null) ? track.getTrackURI() : null;
            if (path == null) {
                throw new IOException("track without file path");
            }
            new_duration_ms = MpegFrameReader.scanDurationMs(new FileInputStream(path), abort_signal);
            new_reader = new MpegFrameReader(new FileInputStream(path), Long.MAX_VALUE);
            Log.d(TAG, "opened " + path + ": " + new_reader.getRate() + " Hz, "
                    + new_reader.getChannels() + " channel(s), " + new_duration_ms + " ms");
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "cannot decode " + track + ": " + e.toString());
            if (new_reader != null) {
                new_reader.close();
                new_reader = null;
            }
        }
        finishOpening(new_reader, new_duration_ms);
    }

    private void openWebRadio() {
        MpegFrameReader new_reader = null;
        try {
            InputStream stream = connector.connect(track.getTrackURI(), abort_signal);
            // blocks until the first frame has arrived, so rate and channels are known at READY
            new_reader = new MpegFrameReader(stream, FIRST_FRAME_SEARCH_LIMIT);
            Log.d(TAG, "connected to " + track.getTitle() + ": " + new_reader.getRate() + " Hz, "
                    + new_reader.getChannels() + " channel(s)");
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "cannot connect to " + track + ": " + e.toString());
            if (new_reader != null) {
                new_reader.close();
                new_reader = null;
            }
            connector.abort();
        }
        finishOpening(new_reader, 0);
    }

    /**
     * Publishes the result of the opening and posts READY to the main thread, unless the decoder
     * was closed or the connect cancelled in the meantime.
     */
    private void finishOpening(MpegFrameReader new_reader, long new_duration_ms) {
        final boolean success;
        synchronized (decode_lock) {
            opening_finished = true;
            if (is_closed || connect_cancelled) {
                if (new_reader != null) {
                    new_reader.close();
                }
                connector.abort();
                decode_lock.notifyAll();
                Log.d(TAG, "opening finished after close/cancel: " + track);
                return;
            }
            reader = new_reader;
            if (new_reader != null) {
                rate = new_reader.getRate();
                num_channels = new_reader.getChannels();
                duration_ms = new_duration_ms;
                init_success = true;
            }
            success = init_success;
            decode_lock.notifyAll();
        }

        if (is_web_radio) {
            postWebRadioQueryMessage(true, !success);
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (is_closed || connect_cancelled) {
                    return;
                }
                is_trying_to_set_data_source = false;
                if (listener != null) {
                    listener.passOnDecoderStatus(DecoderStatus.READY);
                }
            }
        });
    }

    /**
     * Called with decode_lock held. Skips forward from the current position, or reopens the file
     * when the target lies behind it.
     */
    private void performSeek(long target_ms) {
        long target_samples = target_ms * rate / 1000;
        try {
            if (target_samples < reader.getPositionInSamples()) {
                reader.close();
                reader = null;
                reader = new MpegFrameReader(new FileInputStream(track.getTrackURI()), Long.MAX_VALUE);
            }
            reader.skipTo(target_samples, abort_signal);
            Log.d(TAG, "seek done: " + target_ms + " ms");
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "seek failed: " + e.toString());
            if (reader != null) {
                reader.close();
                reader = null;
            }
        }
    }

    /**
     * Posts EventBus message 11579 on the main thread; the final one (is_finished true) only once.
     */
    private void postWebRadioQueryMessage(boolean is_finished, boolean timeout) {
        if (is_finished && !connect_message_finished.compareAndSet(false, true)) {
            return;
        }
        final Bundle message = new Bundle();
        message.putInt("message", Constants.EVENTBUS_SILVER_BULLET_DECODER_QUERY_WEB_RADIO);
        message.putParcelable("current_station", track);
        message.putBoolean("is_finished", is_finished);
        message.putBoolean("timeout", timeout);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(new FunPlayerMessageEvent(message));
            }
        });
    }

    /**
     * Frame-wise MP3 decoding with jlayer. Not thread safe; the caller synchronizes. Has no
     * Android dependency apart from Log.
     */
    static final class MpegFrameReader {

        interface AbortSignal {
            boolean isAborted();
        }

        private static final int WARM_UP_FRAMES = 12;

        private final LimitedInputStream source;
        private final Bitstream bitstream;
        private final Decoder decoder = new Decoder();
        private final int rate;
        private final int channels;
        /**
         * Header of the first frame, read while opening and not decoded yet.
         */
        private Header pending_header;
        /**
         * Samples per channel of all frames consumed so far.
         */
        private long position_in_samples = 0;
        private boolean end_of_stream = false;

        /**
         * Opens the stream and reads the first frame header, which fixes rate and channels.
         * Blocks on a network stream until that frame has arrived.
         *
         * @throws IOException if no MPEG audio frame is found within search_limit bytes
         */
        MpegFrameReader(InputStream in, long search_limit) throws IOException {
            source = new LimitedInputStream(in, search_limit);
            bitstream = new Bitstream(source);
            Header header;
            try {
                header = bitstream.readFrame();
            } catch (BitstreamException e) {
                close();
                throw new IOException("no MPEG audio frame: " + e.toString());
            }
            if (header == null) {
                close();
                throw new IOException("no MPEG audio frame found");
            }
            source.removeLimit();
            rate = header.frequency();
            channels = (header.mode() == Header.SINGLE_CHANNEL) ? 1 : 2;
            pending_header = header;
        }

        int getRate() {
            return rate;
        }

        int getChannels() {
            return channels;
        }

        long getPositionInSamples() {
            return position_in_samples;
        }

        /**
         * Decodes the next frame that yields samples into pcm; returns the number of shorts or -1
         * at the end. Frames that fail to decode are skipped.
         */
        int readFrame(short[] pcm, AbortSignal abort) {
            while (!abort.isAborted()) {
                Header header = nextHeader();
                if (header == null) {
                    return -1;
                }
                int samples_read = 0;
                boolean decode_failed = false;
                try {
                    Obuffer output = decoder.decodeFrame(header, bitstream);
                    if (output instanceof SampleBuffer) {
                        SampleBuffer sample_buffer = (SampleBuffer) output;
                        samples_read = Math.min(sample_buffer.getBufferLength(), pcm.length);
                        System.arraycopy(sample_buffer.getBuffer(), 0, pcm, 0, samples_read);
                    }
                } catch (DecoderException | RuntimeException e) {
                    // jlayer can throw index exceptions on corrupt frames
                    Log.e(TAG, "frame skipped: " + e.toString());
                    samples_read = 0;
                    decode_failed = true;
                } finally {
                    bitstream.closeFrame();
                    position_in_samples += samplesPerFrame(header);
                }
                if (samples_read > 0) {
                    return samples_read;
                }
                if (!decode_failed) {
                    // A frame whose bit reservoir lies before the start of the stream gives no
                    // samples; silence of the frame's length keeps the time line intact.
                    samples_read = Math.min(samplesPerFrame(header) * channels, pcm.length);
                    Arrays.fill(pcm, 0, samples_read, (short) 0);
                    return samples_read;
                }
            }
            return -1;
        }

        /**
         * Skips frames without decoding up to target_samples (per channel). The last
         * WARM_UP_FRAMES frames before the target are decoded and discarded to fill the bit
         * reservoir (up to 511 bytes, i.e. about 11 frames of a low bitrate MPEG-2 stream).
         */
        void skipTo(long target_samples, AbortSignal abort) {
            while (position_in_samples < target_samples && !abort.isAborted()) {
                Header header = nextHeader();
                if (header == null) {
                    return;
                }
                int samples_per_frame = samplesPerFrame(header);
                try {
                    if (position_in_samples + WARM_UP_FRAMES * (long) samples_per_frame >= target_samples) {
                        decoder.decodeFrame(header, bitstream);
                    }
                } catch (DecoderException | RuntimeException e) {
                    Log.e(TAG, "frame skipped: " + e.toString());
                } finally {
                    bitstream.closeFrame();
                    position_in_samples += samples_per_frame;
                }
            }
        }

        /**
         * Returns the header of the next frame, null at the end of the stream or on a read error
         * (closed connection, timeout).
         */
        private Header nextHeader() {
            if (pending_header != null) {
                Header header = pending_header;
                pending_header = null;
                return header;
            }
            if (end_of_stream) {
                return null;
            }
            Header header = null;
            try {
                header = bitstream.readFrame();
            } catch (BitstreamException | RuntimeException e) {
                Log.d(TAG, "bitstream ended: " + e.toString());
            }
            if (header == null) {
                end_of_stream = true;
            }
            return header;
        }

        void close() {
            end_of_stream = true;
            pending_header = null;
            try {
                bitstream.close();
            } catch (BitstreamException | RuntimeException e) {
                Log.d(TAG, "close: " + e.toString());
            }
            try {
                source.close();
            } catch (IOException | RuntimeException e) {
                Log.d(TAG, "close: " + e.toString());
            }
        }

        /**
         * Samples per channel in one frame: 384 (layer I), 1152 (layer II, MPEG-1 layer III) or
         * 576 (MPEG-2/2.5 layer III).
         */
        static int samplesPerFrame(Header header) {
            switch (header.layer()) {
                case 1:
                    return 384;
                case 2:
                    return 1152;
                default:
                    return (header.version() == Header.MPEG1) ? 1152 : 576;
            }
        }

        /**
         * Reads all frame headers of the stream (without decoding) and returns the summed frame
         * durations in ms. Closes the stream.
         *
         * @throws IOException if the stream holds no MPEG audio frame
         */
        static long scanDurationMs(InputStream in, AbortSignal abort) throws IOException {
            Bitstream scan_stream = new Bitstream(in);
            long total_samples = 0;
            int first_rate = 0;
            try {
                while (!abort.isAborted()) {
                    Header header;
                    try {
                        header = scan_stream.readFrame();
                    } catch (BitstreamException e) {
                        Log.d(TAG, "scan stopped: " + e.toString());
                        break;
                    }
                    if (header == null) {
                        break;
                    }
                    if (first_rate == 0) {
                        first_rate = header.frequency();
                    }
                    total_samples += samplesPerFrame(header);
                    scan_stream.closeFrame();
                }
            } finally {
                try {
                    scan_stream.close();
                } catch (BitstreamException e) {
                    Log.d(TAG, "close: " + e.toString());
                }
                in.close();
            }
            if (first_rate == 0) {
                throw new IOException("no MPEG audio frame found");
            }
            return total_samples * 1000 / first_rate;
        }
    }

    /**
     * Reports the end of the stream once more than limit bytes have been read, until
     * removeLimit(). Keeps jlayer from searching a non-MP3 source for a frame sync forever.
     */
    static final class LimitedInputStream extends FilterInputStream {
        private long remaining;
        private boolean limited = true;

        LimitedInputStream(InputStream in, long limit) {
            super(in);
            remaining = limit;
        }

        void removeLimit() {
            limited = false;
        }

        @Override
        public int read() throws IOException {
            if (limited && remaining <= 0) {
                return -1;
            }
            int value = super.read();
            if (value >= 0) {
                remaining--;
            }
            return value;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (limited) {
                if (remaining <= 0) {
                    return -1;
                }
                len = (int) Math.min(len, remaining);
            }
            int count = super.read(b, off, len);
            if (count > 0) {
                remaining -= count;
            }
            return count;
        }
    }

    /**
     * Opens a web radio URL with HttpURLConnection and requests no Icy metadata, so the body is
     * plain audio. abort() disconnects from any thread. No Android dependency apart from Log.
     */
    static final class WebRadioConnector {
        private volatile HttpURLConnection connection = null;
        private volatile boolean aborted = false;

        /**
         * Blocks until the response headers of the audio stream have arrived and returns its body.
         */
        InputStream connect(String url_string, MpegFrameReader.AbortSignal abort) throws IOException {
            if (url_string == null) {
                throw new IOException("station without URL");
            }
            URL url = new URL(url_string.trim());
            checkAborted(abort);
            HttpURLConnection new_connection = (HttpURLConnection) url.openConnection();
            new_connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            new_connection.setReadTimeout(READ_TIMEOUT_MS);
            new_connection.setUseCaches(false);
            connection = new_connection;
            // abort() may have run before the connection was stored
            checkAborted(abort);

            int code = new_connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                new_connection.disconnect();
                throw new IOException("HTTP " + code + " from " + url);
            }
            return new_connection.getInputStream();
        }

        private void checkAborted(MpegFrameReader.AbortSignal abort) throws IOException {
            if (aborted || abort.isAborted()) {
                HttpURLConnection current = connection;
                if (current != null) {
                    current.disconnect();
                }
                throw new InterruptedIOException("connect aborted");
            }
        }

        /**
         * Disconnects the current connection; a blocked read on it then fails. Call off the main
         * thread.
         */
        void abort() {
            aborted = true;
            HttpURLConnection current = connection;
            if (current != null) {
                current.disconnect();
            }
        }
    }
}
