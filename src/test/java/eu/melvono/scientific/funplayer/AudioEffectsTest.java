package eu.melvono.scientific.funplayer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.lantouzi.wheelview.WheelView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import eu.melvono.scientific.funplayer.dsp.AudioEffect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each effect type added from MainActivity's menu while tones.mp3 (100 Hz + 3000 Hz) or noise.mp3
 * plays, set on the wheel of its screen, and heard in the PCM that reaches the AudioTrack.
 * The files: `sox -n -r 44100 -c 2 tones.wav synth 3 sine 100 sine 3000 remix 1v0.35,2v0.35
 * 1v0.35,2v0.35` and `sox -n -r 44100 -c 2 noise.wav synth 3 whitenoise vol 0.3`, then `lame -b 128`.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PlaybackTest.RealTimePcm.class)
public class AudioEffectsTest {
    static final int FS = 44100;

    interface Check {
        void verify(double[] left, int value);
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> effects() {
        return Arrays.asList(new Object[][]{
                {"low pass", R.id.menu_effect_low_pass, "tones.mp3", 800, (Check) (x, v) -> removes(x, 3000, 100)},
                {"high pass", R.id.menu_effect_high_pass, "tones.mp3", 1500, (Check) (x, v) -> removes(x, 100, 3000)},
                {"band pass", R.id.menu_effect_band_pass, "tones.mp3", 3000, (Check) (x, v) -> removes(x, 100, 3000)},
                {"band stop", R.id.menu_effect_band_stop, "tones.mp3", 3000, (Check) (x, v) -> removes(x, 3000, 100)},
                {"delay", R.id.menu_effect_delay, "noise.mp3", 50, (Check) AudioEffectsTest::echoes},
                {"flanger", R.id.menu_effect_flanger, "tones.mp3", 1, (Check) AudioEffectsTest::sweepsComb},
                {"tremolo", R.id.menu_effect_tremolo, "tones.mp3", 4, (Check) AudioEffectsTest::wobbles},
                {"wah-wah", R.id.menu_effect_wah_wah, "noise.mp3", 3000, (Check) AudioEffectsTest::sweepsBand},
                {"ring modulation", R.id.menu_effect_ring_modulation, "tones.mp3", 1000, (Check) AudioEffectsTest::addsSidebands},
        });
    }

    private final String name;
    private final int menuId;
    private final String file;
    private final int value;
    private final Check check;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private AudioPlayerService service;

    public AudioEffectsTest(String name, int menuId, String file, int value, Check check) {
        this.name = name;
        this.menuId = menuId;
        this.file = file;
        this.value = value;
        this.check = check;
    }

    @Before
    public void setUp() throws Exception {
        controller = AppHost.launch();
        activity = controller.get();
        service = AppHost.service.get();
    }

    @After
    public void tearDown() {
        stop();
    }

    /** The player is a singleton that outlives the test: it forgets effects, gains and repeat. */
    static void stop() {
        AudioPlayerService service = AppHost.service.get();
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("audio_effect_list", new ArrayList<AudioEffect>());
        bundle.putIntegerArrayList("equalizer_gain_array_log", new ArrayList<>(Arrays.asList(0, 0, 0, 0, 0, 0)));
        FunMusicPlayer.getInstance(RuntimeEnvironment.getApplication()).adjustAudioEffects(bundle);
        while (service.getRepeatMode() != FunPlayerRepeatMode.NONE)
            service.changeRepeatMode();
        AppHost.service.destroy();
        AppHost.service = null;
    }

    @Test
    public void effectFromTheMenuTurnedOnTheWheelIsHeard() throws Exception {
        play(service, file);
        shadowOf(activity).clickMenuItem(menuId);
        AppHost.idle();
        turn(activity.findViewById(R.id.fragment_config_fir_filter_wheel_view), value);
        assertEquals(value, shownValue(activity));
        View plot = activity.findViewById(R.id.fragment_config_fir_filter_graph_layout);
        plot.requestRectangleOnScreen(new Rect(0, 0, plot.getWidth(), plot.getHeight()), true);
        AppHost.screenshot(activity, "effect-" + name.replace(' ', '-'));
        // only the FIR filters have a plot: its blue line marks the cutoff or centre frequency
        if (name.contains("pass") || name.contains("stop"))
            assertTrue(drawsColor(plot, activity.getColor(R.color.fun_player_blue)));
        check.verify(left(second()), value);
    }

    /**
     * The effect's screen, set on the wheel, is saved as Android saves it (its arguments hold the
     * effect and claim no file descriptor), goes through a Parcel and comes back showing the value.
     */
    @Test
    public void effectScreenComesBackFromItsSavedState() {
        shadowOf(activity).clickMenuItem(menuId);
        AppHost.idle();
        turn(activity.findViewById(R.id.fragment_config_fir_filter_wheel_view), value);
        int shown = shownValue(activity);
        assertFalse(activity.getSupportFragmentManager().findFragmentById(R.id.main_content).getArguments().hasFileDescriptors());
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(state);
        parcel.setDataPosition(0);
        Bundle restored = parcel.readBundle(getClass().getClassLoader());
        parcel.recycle();
        controller.pause().stop().destroy();
        activity = Robolectric.buildActivity(MainActivity.class).setup(restored).get();
        AppHost.idle();
        // a band comes back as the geometric centre of its rounded edges, a wheel step off at most
        assertEquals(shown, shownValue(activity), shown / 50.0);
    }

    /** Queues one test MP3 (3 s, repeated) and plays it. */
    static void play(AudioPlayerService service, String file) throws Exception {
        ArrayList<MusicTrack> list = new ArrayList<>();
        list.add(PlaybackTest.track(file, file, "Test Tones", "Test Signals"));
        service.setPlayList(list, 0);
        PlaybackTest.waitFor(service::isReady);
        while (service.getRepeatMode() != FunPlayerRepeatMode.CURRENT_SONG_ONLY)
            service.changeRepeatMode();
        service.play();
        PlaybackTest.waitFor(() -> PcmCapture.count() > 0);
    }

    /**
     * A second of the PCM written from a little after now on (what was in flight is left out). It
     * may span a restart of the song, with the decoder's short silence.
     */
    static short[] second() throws Exception {
        Thread.sleep(400);
        PcmCapture.take();
        PlaybackTest.waitFor(() -> PcmCapture.count() >= 2 * FS);
        return Arrays.copyOf(PcmCapture.take(), 2 * FS);
    }

    static double[] left(short[] pcm) {
        double[] x = new double[pcm.length / 2];
        for (int i = 0; i < x.length; i++)
            x[i] = pcm[2 * i];
        return x;
    }

    static int shownValue(MainActivity activity) {
        TextView shown = activity.findViewById(R.id.fragment_config_fir_filter_tv_display_freq);
        return Integer.parseInt(shown.getText().toString().replaceAll("\\D", ""));
    }

    /** Drags the wheel sideways, as a finger would, from the value shown to the item nearest to target. */
    void turn(WheelView wheel, int target) {
        int from = nearest(wheel.getItems(), shownValue(activity));
        int to = nearest(wheel.getItems(), target);
        // the wheel's items are 36 dp apart
        float dx = (from - to) * 36 * wheel.getResources().getDisplayMetrics().density;
        float x = wheel.getWidth() / 2f, y = wheel.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++)
            wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x + dx * i / 10, y, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x + dx, y, 0));
        AppHost.idle();
    }

    static int nearest(List<String> items, int value) {
        int best = 0;
        for (int i = 0; i < items.size(); i++)
            if (Math.abs(Integer.parseInt(items.get(i)) - value) < Math.abs(Integer.parseInt(items.get(best)) - value))
                best = i;
        return best;
    }

    static boolean drawsColor(View view, int color) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        for (int x = 0; x < bitmap.getWidth(); x++)
            for (int y = 0; y < bitmap.getHeight(); y++)
                if (bitmap.getPixel(x, y) == color)
                    return true;
        return false;
    }

    /** Power of the frequency f in x[from, from + n). */
    static double energy(double[] x, int from, int n, double f) {
        double re = 0, im = 0;
        for (int i = 0; i < n; i++) {
            re += x[from + i] * Math.cos(2 * Math.PI * f * i / FS);
            im -= x[from + i] * Math.sin(2 * Math.PI * f * i / FS);
        }
        return (re * re + im * im) / n / n;
    }

    static double energy(double[] x, double f) {
        return energy(x, 0, x.length, f);
    }

    /** Levels of the frequency f in successive 10 ms windows. */
    static double[] envelope(double[] x, double f) {
        double[] e = new double[x.length / 441];
        for (int w = 0; w < e.length; w++)
            e[w] = Math.sqrt(energy(x, w * 441, 441, f));
        return e;
    }

    static void removes(double[] x, double gone, double kept) {
        assertTrue(energy(x, gone) < 0.01 * energy(x, kept));
    }

    /** The noise comes again, correlated, after the delay time, and not half way there. */
    static void echoes(double[] x, int ms) {
        int lag = ms * FS / 1000;
        assertTrue(correlation(x, lag) > 0.3);
        assertTrue(Math.abs(correlation(x, lag / 2)) < 0.1);
    }

    static double correlation(double[] x, int lag) {
        double xy = 0, xx = 0;
        for (int i = 0; i + lag < x.length; i++) {
            xy += x[i] * x[i + lag];
            xx += x[i] * x[i];
        }
        return xy / xx;
    }

    /** The moving notches of the comb pass over the 3000 Hz tone again and again, not over 100 Hz. */
    static void sweepsComb(double[] x, int ms) {
        double[] high = envelope(x, 3000), low = envelope(x, 100);
        double high_max = max(high), low_max = max(low);
        int notched = 0;
        for (int w = 0; w < high.length; w++)
            if (high[w] < 0.3 * high_max && low[w] > 0.7 * low_max)
                notched++;
        assertTrue(notched + " windows", notched >= 3);
    }

    /** Both tones fall to almost nothing and rise again together, at the rate set on the wheel. */
    static void wobbles(double[] x, int hz) {
        double[] level = new double[x.length / 441];
        for (int w = 0; w < level.length; w++)
            for (int i = 0; i < 441; i++)
                level[w] += x[w * 441 + i] * x[w * 441 + i];
        int rate = 1;
        for (int f = 2; f <= 20; f++)
            if (modulation(level, f) > modulation(level, rate))
                rate = f;
        assertEquals(hz, rate);
        assertTrue(min(envelope(x, 100)) < 0.2 * max(envelope(x, 100)));
        assertTrue(min(envelope(x, 3000)) < 0.2 * max(envelope(x, 3000)));
    }

    /** Power of the frequency f (Hz) in levels taken every 10 ms, around their mean. */
    static double modulation(double[] level, double f) {
        double mean = 0;
        for (double v : level)
            mean += v / level.length;
        double re = 0, im = 0;
        for (int i = 0; i < level.length; i++) {
            re += (level[i] - mean) * Math.cos(2 * Math.PI * f * i / 100);
            im -= (level[i] - mean) * Math.sin(2 * Math.PI * f * i / 100);
        }
        return re * re + im * im;
    }

    /**
     * A narrow band of the noise whose centre glides: the loudest frequency moves little from one
     * 50 ms to the next (white noise would jump about), yet spans more than 1000 Hz in the second.
     */
    static void sweepsBand(double[] x, int hz) {
        int[] peak = new int[20];
        for (int w = 0; w < peak.length; w++) {
            double best = 0;
            for (int f = 200; f <= 5000; f += 50) {
                double e = energy(x, w * 2205, 2205, f);
                if (e > best) {
                    best = e;
                    peak[w] = f;
                }
            }
        }
        int glides = 0;
        for (int w = 1; w < peak.length; w++)
            if (Math.abs(peak[w] - peak[w - 1]) <= 500)
                glides++;
        // a restart of the song starts the sweep again
        assertTrue(Arrays.toString(peak), glides >= 15);
        int[] sorted = peak.clone();
        Arrays.sort(sorted);
        assertTrue(Arrays.toString(peak), sorted[19] - sorted[0] >= 1000);
    }

    /** Each tone gives way to the pair at its frequency plus and minus the modulation frequency. */
    static void addsSidebands(double[] x, int hz) {
        for (int tone : new int[]{100, 3000}) {
            assertTrue(energy(x, Math.abs(tone - hz)) > 10 * energy(x, tone));
            assertTrue(energy(x, tone + hz) > 10 * energy(x, tone));
        }
    }

    static double max(double[] v) {
        double m = v[0];
        for (double d : v)
            m = Math.max(m, d);
        return m;
    }

    static double min(double[] v) {
        double m = v[0];
        for (double d : v)
            m = Math.min(m, d);
        return m;
    }
}
