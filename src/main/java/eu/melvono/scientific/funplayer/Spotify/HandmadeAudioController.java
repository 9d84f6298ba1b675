package eu.melvono.scientific.funplayer.Spotify;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.util.Log;

import com.spotify.sdk.android.player.AudioController;

/**
 * HandmadeAudioController gets all output from Spotify
 * through onAudioDataDelivered, and shoves everything over
 * to AudioTrack.write.
 */
public class HandmadeAudioController implements AudioController {

    private final String TAG = HandmadeAudioController.class.getSimpleName();

    private AudioTrack audioTrack = null; // Only one audioTrack
    private int delay_time = 150; // Wait around creating the AudioTrack, in milliseconds
    private boolean isReady = false; // Set once the AudioTrack has been started


    /**
     * The AudioTrack is built from the first delivered buffer, so its sample rate and channel
     * layout are fixed from then on. Later changes in sampleRate or channels are not applied.
     */
    @Override
    public int onAudioDataDelivered(short[] shorts, int sampleCount, int sampleRate, int channels) {
        int channel_config ;
        // This branch runs until a track is built, because audioTrack is never set back to null.
        if( audioTrack == null)
        {
            // Create the AudioTrack to stream data
            if (channels == 1)
            {
                channel_config = AudioFormat.CHANNEL_OUT_MONO;
            }
            else
            {
                channel_config = AudioFormat.CHANNEL_OUT_STEREO;
            }

            // The buffer is the platform minimum for 16-bit PCM at this rate and layout.
            int audio_buf_bytes = AudioTrack.getMinBufferSize(sampleRate, channel_config, AudioFormat.ENCODING_PCM_16BIT);
            float v = AudioTrack.getMaxVolume();

            try {
                // Both sleeps block the delivering thread for delay_time. With 150 ms that is
                // about 300 ms in all before the first write.
                Thread.sleep(delay_time);
                audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                        sampleRate,
                        channel_config,
                        AudioFormat.ENCODING_PCM_16BIT,
                        audio_buf_bytes,
                        AudioTrack.MODE_STREAM);
                if (Build.VERSION.SDK_INT >= 21) {
                    audioTrack.setVolume(v);
                } else {
                    audioTrack.setStereoVolume(v, v);
                }
                Thread.sleep(delay_time);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }

            // Interrupted before the track was built: nothing is written, and the next delivery
            // tries again.
            if (audioTrack == null) return 0;

            // play() is called only on a fresh track that is still stopped. isReady then gates
            // every write.
            if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_STOPPED) {
                Log.d(TAG, "AudioTrack is ready");
                isReady = true;
                audioTrack.play();
            }
        }

        // A paused track takes no data, and the method then returns 0 samples written.
        if( isReady && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING )
        {
            // sampleCount is the count of shorts written from index 0.
            int written = audioTrack.write(shorts, 0, sampleCount);
            Log.d(TAG, "writing to audioTrack: " + sampleCount);
            if (written > 0) {
                return written;
            }
        }

        return 0;
    }

    @Override
    public void onAudioPaused()
    {
        // Assumes audio has already been delivered, so that audioTrack exists.
        audioTrack.pause();
    }

    @Override
    public void onAudioResumed()
    {
        audioTrack.play();
    }

    @Override
    public void onAudioFlush()
    {
    }

    @Override
    public void start()
    {
        // Do nothing

    }

    @Override
    public void stop()
    {
        // Do nothing
    }
}
