/*
 * Plays a 1000 Hz test tone through PlaybackTest's real-time PCM shadow with Now Playing open, and
 * checks the spectrum and spectrogram charts put into the tab_spectrum_buttonGraph container.
 * setUp opens the screen, queues the tone and starts it. positionUpdate then moves time on so that
 * periodic updates reach the chart. plottedPeak reads the plotted series by reflection, and
 * litPixels draws the spectrogram with native graphics and counts pixels that are not black.
 * Pausing has to empty the spectrum container and freeze the spectrogram.
 */
package eu.melvono.scientific.funplayer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Now Playing's spectrum screen while a 1000 Hz tone plays. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaybackTest.RealTimePcm.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpectrumTest {
    ActivityController<MainActivity> controller;
    MainActivity activity;
    /**
     * Holds the chart as its only child while playing; 0 children means no chart is shown.
     */
    ViewGroup graph;

    @Before
    public void setUp() throws Exception {
        controller = AppHost.launch();
        activity = controller.get();
        shadowOf(activity).clickMenuItem(R.id.menu_now_playing);
        AppHost.idle();
        graph = activity.findViewById(R.id.tab_spectrum_buttonGraph);
        ArrayList<MusicTrack> list = new ArrayList<>();
        list.add(PlaybackTest.track("tone_1k.mp3", "Tone", "Test", "Tones"));
        AppHost.service.get().setPlayList(list, 0);
        PlaybackTest.waitFor(() -> AppHost.service.get().isReady());
        playPause();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        AppHost.service.destroy();
        AppHost.service = null;
    }

    void playPause() {
        activity.findViewById(R.id.large_player_controls_play_pause).performClick();
        AppHost.idle();
    }

    /** Lets one position update (109) arrive. */
    static void positionUpdate() throws Exception {
        // 100 ms of real time for the decoding threads, then 500 ms of main-looper time so that a
        // scheduled update runs.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Frequency of the loudest point of the plot the screen shows. */
    double plottedPeak() throws Exception {
        // dataset is a private field of GraphicalView, so it is read by reflection.
        Field field = GraphicalView.class.getDeclaredField("dataset");
        field.setAccessible(true);
        XYSeries spectrum = ((XYMultipleSeriesDataset) field.get(graph.getChildAt(0))).getSeriesAt(0);
        int peak = 0;
        // The strict comparison keeps the first of equal maxima, and index 0 when all values are
        // equal.
        for (int k = 0; k < spectrum.getItemCount(); k++)
            if (spectrum.getY(k) > spectrum.getY(peak))
                peak = k;
        return spectrum.getX(peak);
    }

    @Test
    public void spectrumPeaksAtTheToneAndGoesWhenPlaybackStops() throws Exception {
        PlaybackTest.waitFor(() -> {
            positionUpdate();
            // The child count is checked first, so plottedPeak never reads a missing chart; the
            // peak must be within 5 Hz of the tone.
            return graph.getChildCount() == 1 && Math.abs(plottedPeak() - 1000) < 5;
        });
        AppHost.screenshot(activity, "spectrum");

        playPause();
        positionUpdate();
        // One update after pausing clears the chart from the container.
        assertEquals(0, graph.getChildCount());
    }

    /** Pixels of the spectrogram that are not its background. */
    int litPixels() {
        View spectrogram = graph.getChildAt(0);
        // A bitmap the size of the view, which is drawn into it at its current state.
        Bitmap bitmap = Bitmap.createBitmap(spectrogram.getWidth(), spectrogram.getHeight(), Bitmap.Config.ARGB_8888);
        spectrogram.draw(new Canvas(bitmap));
        int lit = 0;
        for (int y = 0; y < bitmap.getHeight(); y++)
            for (int x = 0; x < bitmap.getWidth(); x++)
                if (bitmap.getPixel(x, y) != Color.BLACK)
                    lit++;
        return lit;
    }

    @Test
    public void spectrogramGrowsWithPositionUpdatesAndStopsWithPlayback() throws Exception {
        // Waiting for a first spectrum makes the spectrogram have data as soon as it is chosen.
        PlaybackTest.waitFor(() -> AppHost.service.get().getCurrentSpectrum() != null);
        activity.findViewById(R.id.spectrum_tab_radio_button_spectrogram).performClick();
        positionUpdate();
        int first = litPixels();
        positionUpdate();
        positionUpdate();
        int third = litPixels();
        // Two more updates should add columns, so the lit count must grow.
        assertTrue(first + " then " + third, third > first);
        AppHost.screenshot(activity, "spectrogram");

        playPause();
        positionUpdate();
        positionUpdate();
        // After the pause, two updates must leave the image unchanged.
        assertEquals(third, litPixels());
    }
}
