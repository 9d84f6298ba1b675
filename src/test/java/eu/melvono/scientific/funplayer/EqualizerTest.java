/*
 * Checks the equaliser screen and the digital-filter menu switch by listening to playback. The
 * test plays tones.mp3 through the service, using the RealTimePcm shadow and AudioEffectsTest's
 * play, second, left and energy helpers. It then compares the 100 Hz and 3000 Hz energy in one
 * second of the left channel. Settings reach the player either through real touches on the first
 * band's seek bar or as EventBus bundles built like MainActivity's. setUp launches the activity
 * and tearDown stops playback.
 */
package eu.melvono.scientific.funplayer;

import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

import eu.melvono.scientific.funplayer.dsp.AudioEffect;
import eu.melvono.scientific.funplayer.dsp.FIRFilter;
import eu.melvono.scientific.funplayer.dsp.FIRFilterType;

import static eu.melvono.scientific.funplayer.AudioEffectsTest.energy;
import static eu.melvono.scientific.funplayer.AudioEffectsTest.left;
import static eu.melvono.scientific.funplayer.AudioEffectsTest.play;
import static eu.melvono.scientific.funplayer.AudioEffectsTest.second;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The equaliser screen and the digital filter menu entry, heard in the PCM of tones.mp3 (100 Hz +
 * 3000 Hz at equal levels, repeated).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaybackTest.RealTimePcm.class)
public class EqualizerTest {
    /**
     * Set by setUp for each test. The service is read separately through AppHost.service.
     */
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        activity = AppHost.launch().get();
    }

    @After
    public void tearDown() {
        AudioEffectsTest.stop();
    }

    /**
     * Builds an audio-effects-changed bundle holding six band gains. Only the first band, the one
     * the test touches as bass, is non-zero.
     */
    static Bundle gains(int bass) {
        Bundle bundle = new Bundle();
        bundle.putInt("message", Constants.EVENTBUS_AUDIO_EFFECTS_CHANGED);
        bundle.putIntegerArrayList("equalizer_gain_array_log", new ArrayList<>(Arrays.asList(bass, 0, 0, 0, 0, 0)));
        return bundle;
    }

    /** Share of the 100 Hz tone in what plays: about 0.5 unfiltered. */
    static double bassShare() throws Exception {
        // With both tones at equal level the ratio is about 0.5. The tests treat below 0.15 as a
        // cut bass and above 0.35 as an unchanged balance.
        double[] x = left(second());
        return energy(x, 100) / (energy(x, 100) + energy(x, 3000));
    }

    @Test
    public void bassCutLowersTheLowToneAndIsBackAfterTheServiceIsCreatedAgain() throws Exception {
        play(AppHost.service.get(), "tones.mp3");
        shadowOf(activity).clickMenuItem(R.id.menu_equalizer);
        AppHost.idle();
        View band = activity.findViewById(R.id.fragment_equalizer_seekbar_0);
        SeekBar bar = band.findViewById(R.id.seekBar);
        // A synthetic drag over 150 ms from the bar's middle, through a quarter, to its left edge,
        // which puts the first band at its minimum.
        long t = SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, bar.getWidth() / 4f, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 0, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 0, y, 0));
        AppHost.idle();
        // The minimum reads " -12dB", with a leading space, as the band's top label formats it.
        assertEquals(" -12dB", ((TextView) band.findViewById(R.id.topText)).getText().toString());
        assertTrue(bassShare() < 0.15);

        // The player singleton's gains are reset to 0 before a new service plays. The cut heard
        // afterwards must therefore be restored by the new service, not carried over in the
        // singleton.
        AppHost.service.destroy();
        // what a new process would not have
        FunMusicPlayer.getInstance(activity).adjustAudioEffects(gains(0));
        play(AppHost.createService(), "tones.mp3");
        assertTrue(bassShare() < 0.15);
    }

    @Test
    public void digitalFilterEntrySwitchesTheFilterOffAndOn() throws Exception {
        play(AppHost.service.get(), "tones.mp3");
        // The menu is taken from the appcompat toolbar so that performIdentifierAction runs the
        // activity's own handler for the filter entry.
        Menu menu = ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
        assertTrue(menu.findItem(R.id.menu_digital_filter).isChecked());
        menu.performIdentifierAction(R.id.menu_digital_filter, 0);
        assertFalse(menu.findItem(R.id.menu_digital_filter).isChecked());

        // gains, then an effect list as MainActivity sends it: each builds the player's filter anew
        EventBus.getDefault().post(new FunPlayerMessageEvent(gains(-12)));
        Bundle effects = new Bundle();
        effects.putInt("message", Constants.EVENTBUS_AUDIO_EFFECTS_CHANGED);
        effects.putParcelableArrayList("audio_effect_list", new ArrayList<AudioEffect>(Arrays.asList(
                new FIRFilter(null, FIRFilterType.LOW_PASS_FILTER, 10000, null))));
        EventBus.getDefault().post(new FunPlayerMessageEvent(effects));
        // With the filter switched off, neither the -12 band gain nor the 10 kHz low-pass, which
        // passes both tones, moves the share far from 0.5.
        assertTrue(bassShare() > 0.35);

        // the effect list left the gains in place
        menu.performIdentifierAction(R.id.menu_digital_filter, 0);
        // Switching the filter back on brings the cut back, below 0.15.
        assertTrue(bassShare() < 0.15);
    }
}
