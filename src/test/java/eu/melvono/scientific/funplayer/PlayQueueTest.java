package eu.melvono.scientific.funplayer;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import static eu.melvono.scientific.funplayer.PlaybackTest.track;
import static eu.melvono.scientific.funplayer.PlaybackTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The play queue: its screen from MainActivity's menu, and its survival across a restart of the
 * service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaybackTest.RealTimePcm.class)
public class PlayQueueTest {
    ActivityController<MainActivity> controller;
    MainActivity activity;
    MusicTrack songA, songB;

    @Before
    public void setUp() throws Exception {
        controller = AppHost.launch();
        activity = controller.get();
        songA = track("song_a.mp3", "Song A", "Artist One", "Album One");
        songB = track("song_b.mp3", "Song B", "Artist Two", "Album Two");
        AppHost.service.get().setPlayList(new ArrayList<>(Arrays.asList(songA, songB)), 0);
        waitFor(() -> AppHost.service.get().isReady());
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        AppHost.service.destroy();
        AppHost.service = null;
    }

    @Test
    public void queueAndSelectedSongAreBackAfterTheServiceIsCreatedAgain() throws Exception {
        AppHost.service.get().selectSongWithGivenIndex(1);
        AppHost.service.destroy();
        // what a new process would not have
        FunMusicPlayer.getInstance(activity).setPlayList(track("low_rate.mp3", "Low", "Artist", "Album"));

        AudioPlayerService service = AppHost.createService();
        assertEquals(Arrays.asList(songA, songB), service.getPlayList());
        assertEquals(songB, service.getCurrentSong());
    }

    @Test
    public void tapPlaysASongAndSwipeRemovesIt() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.menu_play_queue);
        AppHost.idle();
        RecyclerView list = activity.findViewById(R.id.tab_songs_track_list);
        assertEquals(2, list.getAdapter().getItemCount());

        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        waitFor(() -> AppHost.service.get().isPlaying());
        assertEquals(songB, AppHost.service.get().getCurrentSong());

        swipe(list, list.findViewHolderForAdapterPosition(0).itemView);
        assertEquals(Arrays.asList(songB), AppHost.service.get().getPlayList());
        assertEquals(1, list.getAdapter().getItemCount());
    }

    /** Drags the row to the right across the list, as a finger would. */
    static void swipe(RecyclerView list, View row) {
        long t = SystemClock.uptimeMillis();
        float y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        for (int i = 1; i <= 10; i++)
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, 10 + i * list.getWidth() / 10f, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, list.getWidth(), y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
