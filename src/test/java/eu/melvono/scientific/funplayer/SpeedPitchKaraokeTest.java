package eu.melvono.scientific.funplayer;

import android.media.AudioTrack;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.lantouzi.wheelview.WheelView;

import org.jtransforms.fft.DoubleFFT_1D;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import eu.melvono.scientific.funplayer.dsp.KaraokeTrackSelector;
import eu.melvono.scientific.funplayer.dsp.TimeStretchAlgorithmType;
import eu.melvono.scientific.funplayer.ui.DebugTimeMachine;
import eu.melvono.scientific.funplayer.ui.TimeMachineFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Time machine, pitch shifter and karaoke, set on their screens while an MP3 plays through the
 * player down to the AudioTrack.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SpeedPitchKaraokeTest.RatePcm.class)
public class SpeedPitchKaraokeTest {

    /** Also keeps the playback rate the app sets on a track; PcmCapture.rate is the rate it plays at. */
    @Implements(AudioTrack.class)
    public static class RatePcm extends PcmCapture {
        @RealObject
        private AudioTrack audioTrack;
        private int playbackRate;

        @Implementation
        protected int native_set_playback_rate(int rate) {
            playbackRate = rate;
            return AudioTrack.SUCCESS;
        }

        @Implementation
        protected int native_get_playback_rate() {
            return playbackRate > 0 ? playbackRate : audioTrack.getSampleRate();
        }

        @Implementation
        @Override
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            super.native_write_short(data, offset, size, format, blocking);
            rate = audioTrack.getPlaybackRate();
            return size;
        }
    }

    ActivityController<MainActivity> controller;
    MainActivity activity;
    AudioPlayerService service;

    @Before
    public void setUp() {
        controller = AppHost.launch();
        activity = controller.get();
        service = AppHost.service.get();
    }

    @After
    public void tearDown() {
        // the player is a singleton that outlives the test
        service.setKaraokeEngineStatus(false);
        service.setTimeStretchingAlgorithm(TimeStretchAlgorithmType.OLA_N_2);
        service.setPitchShiftInSemitones(0);
        controller.pause().stop().destroy();
        AppHost.service.destroy();
        AppHost.service = null;
    }

    void open(int menuItem) {
        shadowOf(activity).clickMenuItem(menuItem);
        AppHost.idle();
    }

    /** Queues the song alone and waits until it is ready. */
    void queue(MusicTrack song) throws Exception {
        ArrayList<MusicTrack> list = new ArrayList<>();
        list.add(song);
        service.setPlayList(list, 0);
        PlaybackTest.waitFor(() -> service.isReady());
    }

    /** Plays the queued song to its end and returns the PCM written meanwhile. */
    short[] play() throws Exception {
        PcmCapture.reset();
        service.play();
        PlaybackTest.waitFor(() -> service.isPlaying());
        PlaybackTest.waitFor(() -> !service.isPlaying());
        return PcmCapture.take();
    }

    /** Drags the wheel by the given number of items to the left (negative: right) and lets go. */
    static void turn(WheelView wheel, int items) {
        float item = 36 * wheel.getResources().getDisplayMetrics().density;
        long t = SystemClock.uptimeMillis();
        float x = 1000;
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int i = 0; i < Math.abs(items); i++) {
            x -= Math.signum(items) * item;
            wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, 10, 0));
        }
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 10, 0));
        AppHost.idle();
    }

    /**
     * Frames between the centres of the two noise bursts of bursts.mp3, which lie 49152 frames of
     * the song apart: the energy centroids of the left channel before and after the centroid of it
     * all.
     */
    static double burstDistance(short[] pcm) {
        double[] energy = new double[pcm.length / 2];
        for (int i = 0; i < energy.length; i++)
            energy[i] = (double) pcm[2 * i] * pcm[2 * i];
        int middle = (int) centroid(energy, 0, energy.length);
        return centroid(energy, middle, energy.length) - centroid(energy, 0, middle);
    }

    static double centroid(double[] energy, int from, int to) {
        double sum = 0, moment = 0;
        for (int i = from; i < to; i++) {
            sum += energy[i];
            moment += energy[i] * i;
        }
        return moment / sum;
    }

    /** The spectrum (JTransforms' packed layout) of 16384 samples in the middle of the left channel. */
    static double[] middleSpectrum(short[] pcm) {
        int n = 16384;
        int from = (pcm.length / 2 - n) / 2;
        double[] x = new double[n];
        for (int i = 0; i < n; i++)
            x[i] = pcm[2 * (from + i)];
        new DoubleFFT_1D(n).realForward(x);
        return x;
    }

    /** The strongest frequency in the middle of the left channel. */
    static double mainFrequency(short[] pcm, int rate) {
        double[] x = middleSpectrum(pcm);
        int n = x.length;
        int best = 1;
        for (int k = 1; k < n / 2; k++)
            if (Math.hypot(x[2 * k], x[2 * k + 1]) > Math.hypot(x[2 * best], x[2 * best + 1]))
                best = k;
        return (double) best * rate / n;
    }

    /** Energy of the middle of the left channel between the frequencies lo and hi (Hz), per Hz. */
    static double bandLevel(short[] pcm, int rate, double lo, double hi) {
        double[] x = middleSpectrum(pcm);
        int n = x.length;
        double sum = 0;
        for (int k = (int) (lo * n / rate); k < hi * n / rate; k++)
            sum += x[2 * k] * x[2 * k] + x[2 * k + 1] * x[2 * k + 1];
        return sum / (hi - lo);
    }

    /**
     * Picks each algorithm on the open screen, plays the song at 150 % and at 50 % and returns the
     * outputs at 150 %.
     */
    List<short[]> playEachAlgorithm(MusicTrack song, double normal, int... buttons) throws Exception {
        WheelView wheel = activity.findViewById(R.id.fragment_config_fir_filter_wheel_view);
        // a turn during web radio stays at 100 % and leaves the wheel free for the songs after it
        service.setPlayList(new ArrayList<>(Arrays.asList(new MusicTrack("Radio", "", "", null, null, 0, "http://127.0.0.1:9/"))), 0);
        turn(wheel, 10);
        assertEquals(1.0, service.getSpeedUpFactor(), 0.001);
        List<short[]> fast = new ArrayList<>();
        for (int button : buttons) {
            activity.findViewById(button).performClick();
            String algorithm = service.getTimeStretchAlgorithm().toString();
            queue(song);
            turn(wheel, 10);
            assertEquals(1.5, service.getSpeedUpFactor(), 0.001);
            short[] out = play();
            assertEquals(algorithm, normal * 2 / 3, burstDistance(out), normal / 50);
            fast.add(out);
            queue(song);
            turn(wheel, -20);
            assertEquals(algorithm, normal * 2, burstDistance(play()), normal / 50);
            turn(wheel, 10);
        }
        return fast;
    }

    @Test
    public void timeMachineScreensStretchTheSongWithEveryAlgorithm() throws Exception {
        MusicTrack song = PlaybackTest.track("bursts.mp3", "Bursts", "Artist", "Album");
        queue(song);
        double normal = burstDistance(play());
        assertEquals(49152, normal, 500);

        open(R.id.menu_time_machine);
        List<short[]> fast = playEachAlgorithm(song, normal, R.id.fragment_config_time_machine_rb_OLA_auto,
                R.id.fragment_config_time_machine_rb_voc_auto, R.id.fragment_config_time_machine_rb_HPSS);
        // each of the three reaches the engine: OLA, vocoder and HPSS sound different
        assertFalse(Arrays.equals(fast.get(0), fast.get(1)));
        assertFalse(Arrays.equals(fast.get(1), fast.get(2)));
        assertFalse(Arrays.equals(fast.get(0), fast.get(2)));

        open(R.id.menu_debug_time_machine);
        playEachAlgorithm(song, normal, R.id.fragment_config_time_machine_rb_OLA_N_2,
                R.id.fragment_config_time_machine_rb_OLA_N_4, R.id.fragment_config_time_machine_rb_N_2,
                R.id.fragment_config_time_machine_rb_N_4, R.id.fragment_config_time_machine_rb_HPSS);

        // added with no container, they have no view to bring in step once bound
        activity.getSupportFragmentManager().beginTransaction().add(new TimeMachineFragment(), null)
                .add(new DebugTimeMachine(), null).commitNow();
        AppHost.idle();
    }

    @Test
    public void hpssPercussivePartKeepsTheWholeSpectrumOfNoise() throws Exception {
        MusicTrack song = PlaybackTest.track("noise.mp3", "Noise", "Test Tones", "Test Signals");
        open(R.id.menu_debug_time_machine);
        activity.findViewById(R.id.fragment_config_time_machine_rb_HPSS).performClick();
        View hp = activity.findViewById(R.id.fragment_config_time_machine_button_hp);
        // from harmonic + percussive to the percussive part alone
        hp.performClick();
        WheelView wheel = activity.findViewById(R.id.fragment_config_fir_filter_wheel_view);
        queue(song);
        turn(wheel, 10);
        short[] out = play();
        // back to normal speed, and on through the harmonic part to both again
        turn(wheel, -10);
        hp.performClick();
        hp.performClick();
        double low = bandLevel(out, 44100, 2000, 8000), high = bandLevel(out, 44100, 12000, 15000);
        assertTrue(low + " " + high, high > 0.1 * low);
    }

    @Test
    public void pitchShifterMovesAToneByAnOctaveWithAndWithoutPhaseLocking() throws Exception {
        MusicTrack song = PlaybackTest.track("song_a.mp3", "Song A", "Artist One", "Album One");
        shadowOf(activity).clickMenuItem(R.id.menu_pitch_shifter);
        // the screen is up, its service binding not yet complete, when phase locking is tapped
        shadowOf(Looper.getMainLooper()).runOneTask();
        View phaseLocking = activity.findViewById(R.id.fragment_pitch_shifter_check_box_phase_locking);
        phaseLocking.performClick();
        AppHost.idle();
        phaseLocking.performClick();
        WheelView wheel = activity.findViewById(R.id.fragment_pitch_shifter_wheel_view);
        for (int semitones : new int[]{12, -12}) {
            turn(wheel, semitones);
            assertEquals(semitones, service.getPitchShiftInSemitones());
            double expected = semitones > 0 ? 880 : 220;
            for (boolean locked : new boolean[]{false, true}) {
                queue(song);
                // each song gets a new engine, so phase locking is switched on for this one
                if (locked)
                    phaseLocking.performClick();
                assertEquals(expected, mainFrequency(play(), 44100), expected / 50);
                if (locked)
                    phaseLocking.performClick();
            }
            turn(wheel, -semitones);
        }
    }

    @Test
    public void karaokeRunsAtHalfRateWithTheChosenTrackAndVocalLevel() throws Exception {
        MusicTrack song = PlaybackTest.track("song_a.mp3", "Song A", "Artist One", "Album One");
        queue(song);
        open(R.id.menu_karaoke);
        View karaokeSwitch = activity.findViewById(R.id.fragment_karaoke_switch);
        karaokeSwitch.performClick();
        assertTrue(service.isKaraokeActivated());
        activity.findViewById(R.id.fragment_a_capella_rb_drums).performClick();
        assertEquals(KaraokeTrackSelector.DRUMS, service.getKaraokeTrackSelector());
        ((SeekBar) activity.findViewById(R.id.fragment_karaoke_sb_level)).setProgress(80);
        assertEquals(0.8f, service.getRelativeVocalVolume(), 0.001f);

        // the separated 440 Hz tone plays at half the decoded rate
        short[] out = play();
        assertEquals(22050, PcmCapture.rate);
        assertEquals(440, mainFrequency(out, 22050), 3);

        queue(song);
        karaokeSwitch.performClick();
        assertFalse(service.isKaraokeActivated());
        out = play();
        assertEquals(44100, PcmCapture.rate);
        assertEquals(440, mainFrequency(out, 44100), 3);

        // a speed set on the debug time machine ends karaoke: stretched PCM is at the full rate
        karaokeSwitch.performClick();
        queue(song);
        open(R.id.menu_debug_time_machine);
        turn(activity.findViewById(R.id.fragment_config_fir_filter_wheel_view), 10);
        assertFalse(service.isKaraokeActivated());
        play();
        assertEquals(44100, PcmCapture.rate);
    }
}
