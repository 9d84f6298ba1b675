/*
 * Plays two temp copies of test MP3s from MainActivity through AudioPlayerService down to the
 * AudioTrack, and checks the captured PCM as well as what the controls, Play Queue, toasts and
 * notification show. Each test gets a freshly launched activity and service from AppHost, two new
 * song copies and an empty capture. tearDown puts shuffle and repeat back and destroys both.
 * Decoding and writing run off the main thread while RealTimePcm makes each write last as long as
 * its audio, so tests poll with waitFor, which idles the app between checks.
 */
package eu.melvono.scientific.funplayer;

import android.media.AudioTrack;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Local MP3 playback from MainActivity: a queue of two songs handed to the service as a screen
 * would, played through the player controls down to the AudioTrack; the Play Queue screen; the
 * queue across a restart of the service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaybackTest.RealTimePcm.class)
public class PlaybackTest {
    /**
     * 44100 frames a second times two channels: the shorts one second of stereo PCM adds to the
     * capture, so SHORTS_PER_SECOND / 4 = 22050 shorts is a quarter second.
     */
    static final int SHORTS_PER_SECOND = 44100 * 2;

    /**
     * Writes take as long as the PCM lasts, as on a device, where the AudioTrack blocks until
     * pause() interrupts the write.
     */
    @Implements(AudioTrack.class)
    public static class RealTimePcm extends PcmCapture {
        /**
         * The track whose play state lets a pause end the simulated wait early.
         */
        @RealObject
        private AudioTrack audioTrack;

        @Implementation
        @Override
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            // The samples are recorded before the wait, so the test can see them while the chunk
            // is still playing.
            super.native_write_short(data, offset, size, format, blocking);
            // How long the chunk lasts: 8820 shorts give 1000 * 8820 / 88200 = 100 ms; the long
            // literal keeps 1000 * size from overflowing int.
            long end = System.currentTimeMillis() + 1000L * size / SHORTS_PER_SECOND;
            try {
                // Polled every 5 ms, so once the track leaves PLAYSTATE_PLAYING the write returns
                // at once instead of after the full duration.
                while (System.currentTimeMillis() < end && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
                    Thread.sleep(5);
            } catch (InterruptedException e) {
                // Sets the interrupt flag again so the writing thread can still see that it was
                // interrupted.
                Thread.currentThread().interrupt();
            }
            // Reports the whole chunk as written even when the wait was cut short.
            return size;
        }
    }

    ActivityController<MainActivity> controller;
    MainActivity activity;
    /**
     * Replaced by a newly created instance in the restart test.
     */
    AudioPlayerService service;
    MusicTrack songA, songB;

    /**
     * PcmCapture.reset comes last, so samples, rate and channels start at zero for the test body.
     */
    @Before
    public void setUp() throws Exception {
        controller = AppHost.launch();
        activity = controller.get();
        service = AppHost.service.get();
        songA = track("song_a.mp3", "Song A", "Artist One", "Album One");
        songB = track("song_b.mp3", "Song B", "Artist Two", "Album Two");
        PcmCapture.reset();
    }

    @After
    public void tearDown() {
        // the player is a singleton that outlives the test
        if (service.isShuffleActive())
            service.toggleShuffleMode();
        // changeRepeatMode steps to the next mode, so the loop ends once it comes round to NONE.
        while (service.getRepeatMode() != FunPlayerRepeatMode.NONE)
            service.changeRepeatMode();
        controller.pause().stop().destroy();
        AppHost.service.destroy();
        AppHost.service = null;
    }

    /** A copy of a test MP3 in a temp folder, as MediaStore's _data would name it. */
    static MusicTrack track(String name, String title, String artist, String album) throws Exception {
        // Each call makes its own temp directory, so Files.copy never meets an existing file, even
        // when the same MP3 is copied twice.
        File file = new File(Files.createTempDirectory("music").toFile(), name);
        Files.copy(PlaybackTest.class.getResourceAsStream("/mp3/" + name), file.toPath());
        return new MusicTrack(title, artist, album, null, null, 2000, file.getPath());
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Checks the condition, fails with "timed out" once 8 s have passed, idles the app, and
        // sleeps 20 ms before checking again.
        for (long end = System.currentTimeMillis() + 8000; !condition.call(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            AppHost.idle();
        }
        // A last idle after the condition holds, so main-thread work posted with it is done before
        // the caller asserts.
        AppHost.idle();
    }

    void queue(MusicTrack... tracks) throws Exception {
        // The queue starts at index 0; waiting for isReady means a play request comes after the
        // service has finished setting the list.
        service.setPlayList(new ArrayList<>(Arrays.asList(tracks)), 0);
        waitFor(() -> service.isReady());
    }

    View smallControls() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_player_controls_small).getView();
    }

    View nowPlaying() {
        // Opens Now Playing from the menu; the root view of its play/pause button holds all the
        // large controls.
        shadowOf(activity).clickMenuItem(R.id.menu_now_playing);
        AppHost.idle();
        return activity.findViewById(R.id.large_player_controls_play_pause).getRootView();
    }

    String playing() throws Exception {
        // Waiting for isPlaying first means a requested song change has taken effect before the
        // title is read.
        waitFor(() -> service.isPlaying());
        return service.getCurrentSong().getTitle();
    }

    @Test
    public void smallControlsPlayWritesPcmAndPauseStopsIt() throws Exception {
        queue(songA, songB);
        smallControls().findViewById(R.id.imageButtonPlay).performClick();
        // A quarter second (22050 shorts) has to arrive before format and loudness are checked.
        waitFor(() -> PcmCapture.count() > SHORTS_PER_SECOND / 4);
        assertEquals(44100, PcmCapture.rate);
        assertEquals(2, PcmCapture.channels);
        short max = 0;
        for (short s : PcmCapture.take())
            max = (short) Math.max(max, s);
        // A peak above 1000 shows that decoded audio reached the track, not silence.
        assertTrue(max > 1000);
        assertEquals("Song A", ((TextView) smallControls().findViewById(R.id.player_text_view_track)).getText().toString());
        assertEquals("Artist One - Album One", ((TextView) smallControls().findViewById(R.id.player_text_view_album)).getText().toString());

        // The same button, clicked again, pauses.
        smallControls().findViewById(R.id.imageButtonPlay).performClick();
        assertFalse(service.isPlaying());
        // The 100 ms lets a write that is in progress return; the reset drops it, and in the next
        // 300 ms nothing more may be written.
        Thread.sleep(100);
        PcmCapture.reset();
        Thread.sleep(300);
        assertEquals(0, PcmCapture.count());
    }

    @Test
    public void largeControlsShowDurationAndSwitchSongs() throws Exception {
        View screen = nowPlaying();
        queue(songA, songB);
        screen.findViewById(R.id.large_player_controls_play_pause).performClick();
        assertEquals("Song A", playing());
        // Polled rather than asserted, since the duration text is set only after playback has
        // started.
        waitFor(() -> "0:02".equals(((TextView) screen.findViewById(R.id.player_large_text_view_duration)).getText().toString()));

        screen.findViewById(R.id.large_player_controls_next).performClick();
        assertEquals("Song B", playing());
        screen.findViewById(R.id.large_player_controls_previous).performClick();
        assertEquals("Song A", playing());
    }

    @Test
    public void largeControlsKeepTheDraggedSeekBarPosition() throws Exception {
        View screen = nowPlaying();
        queue(songA);
        SeekBar bar = screen.findViewById(R.id.player_large_pb_song_progress);
        screen.findViewById(R.id.large_player_controls_play_pause).performClick();
        // The bar counts seconds, so a maximum of 2 means the two-second song is loaded.
        waitFor(() -> bar.getMax() == 2);
        // the thumb is dragged to 1 s and held there past the next position update
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 10, 0));
        // Half the width maps to progress 1 of a maximum of 2.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, bar.getWidth() / 2f, 10, 0));
        // 600 ms of main-looper time lets a periodic position update run; the thumb must still
        // show the dragged value.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(1, bar.getProgress());
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, bar.getWidth() / 2f, 10, 0));
    }

    @Test
    public void seekMovesThePosition() throws Exception {
        queue(songB);
        service.play();
        playing();
        // The reset right after seeking makes only the PCM from the new position count.
        service.seek(1);
        PcmCapture.reset();
        waitFor(() -> !service.isPlaying());
        // one of the two seconds is left
        int left = PcmCapture.count();
        // One second is 88200 shorts; the accepted range of 44100 to 110250 leaves room for audio
        // buffered around the seek.
        assertTrue(left + " shorts", left > SHORTS_PER_SECOND / 2 && left < SHORTS_PER_SECOND * 5 / 4);
    }

    @Test
    public void secondSongFollowsTheFirstAndPlayRestartsAfterTheLast() throws Exception {
        queue(songA, songB);
        service.play();
        assertEquals("Song A", playing());
        // Song B has to follow without any click.
        waitFor(() -> service.getCurrentSong() == songB && service.isPlaying());
        // After the last song, playback stops and the service shows the end-of-song toast.
        waitFor(() -> !service.isPlaying());
        assertEquals("end of song reached", ShadowToast.getTextOfLatestToast());

        PcmCapture.reset();
        smallControls().findViewById(R.id.imageButtonPlay).performClick();
        // Half a second (44100 shorts) of new PCM shows that playback has resumed.
        waitFor(() -> PcmCapture.count() > SHORTS_PER_SECOND / 2);
        // Play after the end starts the last song again rather than going back to song A.
        assertEquals("Song B", service.getCurrentSong().getTitle());
    }

    @Test
    public void shuffleAndRepeatChangeTheOrder() throws Exception {
        View screen = nowPlaying();
        queue(songA, songB);
        // tearDown leaves repeat at NONE, so two clicks reach CURRENT_SONG_ONLY.
        screen.findViewById(R.id.large_player_controls_repeat).performClick();
        screen.findViewById(R.id.large_player_controls_repeat).performClick();
        assertEquals(FunPlayerRepeatMode.CURRENT_SONG_ONLY, service.getRepeatMode());
        service.play();
        playing();
        // song A starts again instead of song B
        waitFor(() -> PcmCapture.count() > SHORTS_PER_SECOND * 5 / 2);
        assertEquals("Song A", playing());

        service.selectSongWithGivenIndex(1);
        assertEquals("Song B", playing());
        screen.findViewById(R.id.large_player_controls_shuffle).performClick();
        assertTrue(service.isShuffleActive());
        // in order, next does nothing at the end of the queue; shuffled it picks song A
        service.nextSong();
        assertEquals("Song A", playing());
    }

    @Test
    public void unsuitableSongIsSkipped() throws Exception {
        MusicTrack low = track("low_rate.mp3", "Low", "Artist", "Album");
        service.setPlayList(new ArrayList<>(Arrays.asList(low, songA)), 0);
        service.play();
        assertEquals("Song A", playing());
        waitFor(() -> PcmCapture.count() > 0);
        // 44100 shows that the low-rate file never reached the AudioTrack.
        assertEquals(44100, PcmCapture.rate);
    }

    View notification() {
        // Turns the big content view of the last foreground notification into real views, so its
        // texts can be read and its buttons clicked.
        return shadowOf(service).getLastForegroundNotification().bigContentView.apply(service, new FrameLayout(service));
    }

    /** Clicks the play button of the latest notification and hands its intent to the service. */
    void clickNotificationPlay() {
        // Cleared so that the next started service is the intent the click sends.
        shadowOf(activity.getApplication()).clearStartedServices();
        notification().findViewById(R.id.status_bar_play).performClick();
        // Robolectric records the started intent instead of delivering it, so it is handed to the
        // service controller here with start id 1.
        AppHost.service.withIntent(shadowOf(activity.getApplication()).getNextStartedService()).startCommand(0, 1);
    }

    @Test
    public void notificationShowsTheSongAndItsPlayActionPausesAndResumes() throws Exception {
        queue(songA, songB);
        service.play();
        playing();
        View notification = notification();
        assertEquals("Song A", ((TextView) notification.findViewById(R.id.status_bar_track_name)).getText().toString());
        assertEquals("Artist One", ((TextView) notification.findViewById(R.id.status_bar_artist_name)).getText().toString());
        assertEquals("Album One", ((TextView) notification.findViewById(R.id.status_bar_album_name)).getText().toString());

        clickNotificationPlay();
        assertFalse(service.isPlaying());
        // The same notification button resumes.
        clickNotificationPlay();
        assertTrue(service.isPlaying());
    }

    @Test
    public void queueAndSelectedSongAreBackAfterTheServiceIsCreatedAgain() throws Exception {
        queue(songA, songB);
        service.selectSongWithGivenIndex(1);
        AppHost.service.destroy();
        // what a new process would not have
        FunMusicPlayer.getInstance(activity).setPlayList(track("low_rate.mp3", "Low", "Artist", "Album"));

        // The new service has to bring back songs A and B and the selected song B from its own
        // saved state, not from the player whose list was just replaced.
        service = AppHost.createService();
        assertEquals(Arrays.asList(songA, songB), service.getPlayList());
        assertEquals(songB, service.getCurrentSong());
    }

    @Test
    public void playQueueTapPlaysASongAndSwipeRemovesIt() throws Exception {
        queue(songA, songB);
        shadowOf(activity).clickMenuItem(R.id.menu_play_queue);
        AppHost.idle();
        RecyclerView list = activity.findViewById(R.id.tab_songs_track_list);
        assertEquals(2, list.getAdapter().getItemCount());

        // Row 1 is song B; tapping it starts that song.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals("Song B", playing());

        // Removing row 0 takes song A out of both the service's queue and the list.
        swipe(list, list.findViewHolderForAdapterPosition(0).itemView);
        assertEquals(Arrays.asList(songB), service.getPlayList());
        assertEquals(1, list.getAdapter().getItemCount());
    }

    /** Drags the row to the right across the list, as a finger would. */
    static void swipe(RecyclerView list, View row) {
        long t = SystemClock.uptimeMillis();
        // The vertical middle of the row, in list coordinates.
        float y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        // Ten moves of a tenth of the width each, 20 ms apart, carry the finger from x = 10 to the
        // right edge within 220 ms.
        for (int i = 1; i <= 10; i++)
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, 10 + i * list.getWidth() / 10f, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, list.getWidth(), y, 0));
        // One second of main-looper time lets the swipe animation and the removal finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
