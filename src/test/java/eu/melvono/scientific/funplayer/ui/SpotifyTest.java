/*
 * Drives the app's Spotify mode through a real MainActivity under Robolectric, with every HTTP
 * call sent to a SpotifyWebApi server that each test starts. setUp points the static
 * HttpHandler.api_base_url at that server, clears PcmCapture, launches the app and opens the
 * Spotify screen. tearDown puts back every static value a test may change, so tests do not depend
 * on their order. Helpers find tabs by class and index through tabs(), read row titles by binding
 * fresh view holders, and poll with waitUntil, which runs the main looper between checks. Playback
 * checks measure the left channel of the PCM collected in PcmCapture.
 */
package eu.melvono.scientific.funplayer.ui;

import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.spotify.sdk.android.authentication.LoginActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;

import eu.melvono.scientific.funplayer.AppHost;
import eu.melvono.scientific.funplayer.FunPlayerMessageEvent;
import eu.melvono.scientific.funplayer.MainActivity;
import eu.melvono.scientific.funplayer.PcmCapture;
import eu.melvono.scientific.funplayer.PlaybackTest;
import eu.melvono.scientific.funplayer.R;
import eu.melvono.scientific.funplayer.Spotify.HttpHandler;
import eu.melvono.scientific.funplayer.dsp.AudioEffect;
import spotifywebapi.SpotifyWebApi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Spotify mode against the local Web API stand-in: login, search, my playlists, paging, playing a
 * track through the DSP chain, token renewal.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaybackTest.RealTimePcm.class)
public class SpotifyTest {
    /**
     * A new server for each test; setUp copies its base URL into the static
     * HttpHandler.api_base_url.
     */
    private SpotifyWebApi api;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        api = SpotifyWebApi.start();
        // The field is static and outlives the test, which is why tearDown writes the public API
        // address back.
        HttpHandler.api_base_url = api.baseUrl();
        PcmCapture.reset();
        controller = AppHost.launch();
        activity = controller.get();
        // The menu click only posts the fragment change; the idle call after it runs it.
        shadowOf(activity).clickMenuItem(R.id.menu_spotify);
        AppHost.idle();
    }

    @After
    public void tearDown() {
        // Message 13001 carries both the effect list and the equaliser gains. Here it sends an
        // empty effect list, then setEqualiser(0) sets every band to 0 dB, on the process-wide
        // default EventBus, before the service is destroyed.
        Bundle reset = new Bundle();
        reset.putInt("message", 13001);
        reset.putParcelableArrayList("audio_effect_list", new ArrayList<AudioEffect>());
        EventBus.getDefault().post(new FunPlayerMessageEvent(reset));
        setEqualiser(0);
        controller.pause().stop().destroy();
        AppHost.service.destroy();
        AppHost.service = null;
        api.stop();
        // Both are static: the token tests set expiresInSeconds to 1, and a later test would
        // otherwise log in with a one-second token.
        HttpHandler.api_base_url = "https://api.spotify.com";
        LoginActivity.expiresInSeconds = 3600;
    }

    @Test
    public void loginShowsTheAccountAndTheLicenceDialog() throws Exception {
        logIn();
        TextView status = activity.findViewById(R.id.fragment_select_music_tv_spotify_status);
        // The status line is filled only after the login result is handled, so the text is polled
        // rather than read once.
        waitUntil(() -> status.getText().toString().contains(SpotifyWebApi.USER_ID + ". Your license: free"));
        // getLatestAlertDialog is null until a dialog has been shown, hence the null check inside
        // the condition.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && "Spotify Premium required".equals(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
    }

    @Test
    public void searchFillsTheTabsAndMyPlaylistsListsTheUsersOwn() throws Exception {
        logIn();
        search("moon");
        // All lists are checked in one condition because they fill at different times. Index 0 is
        // the pager's search tab of each class; the second TabPlaylists in tabs() order holds the
        // user's own playlists.
        waitUntil(() -> names(list(TabArtists.class, 0)).equals(Arrays.asList("Moon Harbour"))
                && names(list(TabAlbums.class, 0)).equals(Arrays.asList("Moonrise", "Moonlit Standards", "Halo Moon"))
                && list(TabSongs.class, 0).getAdapter().getItemCount() == 18
                && names(list(TabPlaylists.class, 0)).equals(Arrays.asList("Morning Moon Mix", "Moonlight Jazz"))
                && names(list(TabPlaylists.class, 1)).equals(Arrays.asList("Morning Moon Mix", "Road Songs")));
        assertEquals("Halo Moon Song 1", names(list(TabSongs.class, 0)).get(12));
    }

    @Test
    public void scrollingLoadsTheNextPage() throws Exception {
        logIn();
        search("song");
        RecyclerView songs = list(TabSongs.class, 0);
        // The first page holds 50 songs. Scrolling to its last row should request the next page,
        // and 60 shows that 10 rows were added to the first 50 rather than replacing them.
        waitUntil(() -> songs.getAdapter().getItemCount() == 50);
        songs.scrollToPosition(49);
        waitUntil(() -> songs.getAdapter().getItemCount() == 60);
    }

    @Test
    public void artistAlbumSongPlaysThroughEqualiserAndEffectChangesAndPausesAndResumes() throws Exception {
        logIn();
        search("moon");
        // Each tap opens a new screen, found at index 1 of its class: artist to albums, album to
        // songs, song to playback.
        tap(list(TabArtists.class, 0), 0);
        tap(list(TabAlbums.class, 1), 0);
        tap(list(TabSongs.class, 1), 0);
        // More than one second of sound at 44100 Hz before anything is measured.
        waitUntil(() -> PcmCapture.count() > 44100);
        assertEquals(44100, PcmCapture.rate);
        int[] flat = peakAndCrossings();
        // Crossings per second halved is the frequency: the track is a tone near 440 Hz, give or
        // take 20.
        assertEquals(440, flat[1], 20);

        // changed while the track plays, as the equaliser screen and the effects menu do
        setEqualiser(-12);
        assertTrue(AppHost.service.get().isPlaying());
        int[] cut = peakAndCrossings();
        assertEquals(440, cut[1], 20);
        // -12 dB is an amplitude factor of 10^(-12/20), about 0.25, so "below half the flat peak"
        // leaves room for the filter's edges.
        assertTrue("equaliser at 0 dB, peak " + flat[0] + "; at -12 dB, peak " + cut[0], cut[0] < flat[0] / 2);
        // Opens the high-pass configuration while the track keeps playing.
        shadowOf(activity).clickMenuItem(R.id.menu_effect_high_pass);
        AppHost.idle();
        // a tap on the wheel selects the value shown (1000 Hz)
        View wheel = activity.findViewById(R.id.fragment_config_fir_filter_wheel_view);
        long t = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at the same point near the top centre of the wheel count as
        // a tap, not a drag.
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, wheel.getWidth() / 2f, 10, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, wheel.getWidth() / 2f, 10, 0));
        assertTrue(AppHost.service.get().isPlaying());
        int[] filtered = peakAndCrossings();
        // A 440 Hz tone under a 1000 Hz high pass must fall below a tenth of the equalised peak.
        assertTrue("high pass at 1000 Hz, peak " + filtered[0], filtered[0] < cut[0] / 10);

        View play = activity.findViewById(R.id.imageButtonPlay);
        // The play button toggles: this click pauses.
        play.performClick();
        assertFalse(AppHost.service.get().isPlaying());
        Thread.sleep(200);
        // The 200 ms wait lets samples already on their way arrive. Discarding them here means any
        // count seen after another 300 ms came from writes made after the pause.
        PcmCapture.take();
        Thread.sleep(300);
        assertEquals(0, PcmCapture.count());
        // The second click resumes; 4096 new samples show that writing started again.
        play.performClick();
        waitUntil(() -> PcmCapture.count() > 4096);
    }

    /** The peak and the zero crossings per second of the left channel in a second written from a little after now. */
    private static int[] peakAndCrossings() throws Exception {
        // The wait and the discard make sure the measured second was written after the change just
        // made, not before it.
        Thread.sleep(300);
        PcmCapture.take();
        waitUntil(() -> PcmCapture.count() > 44100);
        short[] pcm = PcmCapture.take();
        int peak = 0, crossings = 0;
        // The captured PCM is interleaved stereo, so even indices are the left channel and each
        // step compares neighbouring left samples.
        for (int i = 2; i < pcm.length; i += 2) {
            peak = Math.max(peak, Math.abs(pcm[i]));
            if ((pcm[i - 2] < 0) != (pcm[i] < 0))
                crossings++;
        }
        // For example, 88200 shorts are 44100 frames, which is one second, and 880 crossings make
        // 440 cycles, so the result is 440.
        return new int[]{peak, (int) (crossings / 2.0 / (pcm.length / 2 / 44100.0))};
    }

    @Test
    public void anExpiredTokenBringsANewOne() throws Exception {
        // The next token expires after one second.
        LoginActivity.expiresInSeconds = 1;
        // The search goes in before any login. Once logIn completes, the search results are
        // expected in the artists tab.
        search("moon");
        String first = logIn();
        waitUntil(() -> list(TabArtists.class, 0).getAdapter().getItemCount() == 1);
        // Sleeping past the one-second lifetime makes the token stale before the tap needs the
        // API. The tap should start LoginActivity again, and deliverLogin answers it.
        Thread.sleep(1100);
        tap(list(TabArtists.class, 0), 0);
        String second = deliverLogin();
        assertNotEquals(first, second);
        assertEquals(second, AppHost.service.get().getSpotifyToken());
        // The new token must reach both the player service and the album screen that the tap
        // opened.
        assertEquals(second, tab(TabAlbums.class, 1).getSpotifyToken());
    }

    @Test
    public void listsLoadAgainAfterATokenRenewalAndASearchOnAnArtistsAlbums() throws Exception {
        LoginActivity.expiresInSeconds = 1;
        logIn();
        // The renewed token gets a full hour, so it cannot run out again later in this test.
        LoginActivity.expiresInSeconds = 3600;
        Thread.sleep(1100);
        search("moon");
        // The search after expiry starts a renewal, and the lists are expected to fill once it is
        // answered.
        deliverLogin();
        waitUntil(() -> names(list(TabArtists.class, 0)).equals(Arrays.asList("Moon Harbour"))
                && names(list(TabAlbums.class, 0)).equals(Arrays.asList("Moonrise", "Moonlit Standards", "Halo Moon"))
                && list(TabSongs.class, 0).getAdapter().getItemCount() == 18
                && names(list(TabPlaylists.class, 0)).equals(Arrays.asList("Morning Moon Mix", "Moonlight Jazz")));

        // a search made on an artist's albums, then on an album's tracks: Back shows the search's tabs
        tap(list(TabArtists.class, 0), 0);
        // The artist's own album screen lists 2 albums before a new search is made on it.
        waitUntil(() -> list(TabAlbums.class, 1).getAdapter().getItemCount() == 2);
        search("sky");
        // Back should leave the artist's screen and show the pager's tabs, now holding the "sky"
        // results.
        activity.onBackPressed();
        AppHost.idle();
        waitUntil(() -> names(list(TabAlbums.class, 0)).equals(Arrays.asList("Copper Sky")));
        tap(list(TabAlbums.class, 0), 0);
        // Tapping the album opens its track list of 6; the next search is made on that screen.
        waitUntil(() -> list(TabSongs.class, 1).getAdapter().getItemCount() == 6);
        search("blue");
        activity.onBackPressed();
        AppHost.idle();
        waitUntil(() -> names(list(TabAlbums.class, 0)).equals(Arrays.asList("Blue Hours"))
                && names(list(TabSongs.class, 0)).get(0).equals("Blue Hours Song 1"));
    }

    /** A search made while the lists show rows and load a page: they empty at once, then show it alone. */
    @Test
    public void aSearchWhileTheListsLoadEmptiesThemAndShowsItsOwnResults() throws Exception {
        logIn();
        search("o");
        RecyclerView artists = list(TabArtists.class, 0), albums = list(TabAlbums.class, 0), songs = list(TabSongs.class, 0),
                playlists = list(TabPlaylists.class, 0);
        waitUntil(() -> songs.getAdapter().getItemCount() == 50 && artists.findViewHolderForAdapterPosition(0) != null
                && albums.findViewHolderForAdapterPosition(0) != null && playlists.findViewHolderForAdapterPosition(0) != null);
        // These row views come from the "o" results and are taken before the new searches replace
        // them.
        View artist = artists.getChildAt(0), album = albums.getChildAt(0), playlist = playlists.getChildAt(0);
        // Two searches go in back to back with no idle between them, so the second arrives while
        // the first is still loading.
        submit("moon");
        submit("a");
        // The scroll would request another page, and the taps hit rows from the old results. The
        // expectations below hold only if the lists show the "a" search's results and nothing
        // else.
        songs.scrollBy(0, 3000);
        artist.performClick();
        album.performClick();
        playlist.performClick();
        waitUntil(() -> names(artists).equals(Arrays.asList("Moon Harbour", "Copper Lanterns", "Nadia Vale", "Static Meadow"))
                && names(albums).equals(Arrays.asList("Tidal Lights", "Lantern Songs", "Moonlit Standards", "Static", "Halo Moon"))
                && names(playlists).equals(Arrays.asList("Road Songs", "Moonlight Jazz"))
                && songs.getAdapter().getItemCount() == 30 && names(songs).get(0).equals("Tidal Lights Song 1"));
    }

    /** All six bands at dB, as the equaliser screen sends them. */
    private static void setEqualiser(int dB) {
        Bundle gains = new Bundle();
        gains.putInt("message", 13001);
        // The same list is sent for all six bands: six copies of dB.
        gains.putIntegerArrayList("equalizer_gain_array_log", new ArrayList<>(Collections.nCopies(6, dB)));
        EventBus.getDefault().post(new FunPlayerMessageEvent(gains));
    }

    /** Taps the Spotify status line and plays Android's part in the login. */
    private String logIn() throws Exception {
        // The click starts LoginActivity for a result; deliverLogin answers it.
        activity.findViewById(R.id.fragment_select_music_ll_spotify).performClick();
        return deliverLogin();
    }

    /** Runs the login activity the app started last and hands its result back to the app. */
    private String deliverLogin() throws Exception {
        ShadowActivity.IntentForResult started = null;
        // Several logins may have been started. The loop drains the queue, so the last request is
        // the one answered.
        for (ShadowActivity.IntentForResult next; (next = shadowOf(activity).getNextStartedActivityForResult()) != null; )
            started = next;
        assertEquals(LoginActivity.class.getName(), started.intent.getComponent().getClassName());
        // Its result is read right after create, so LoginActivity must set its result while it is
        // created.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started.intent).create().get();
        shadowOf(activity).receiveResult(started.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        AppHost.idle();
        // The token is returned so tests can compare one login with the next.
        return shadowOf(login).getResultIntent().getStringExtra("access_token");
    }

    /** Once the lists have loaded, submits query in the toolbar's search box. */
    private void search(String query) throws Exception {
        // Submitting while lists are loading would mix two requests, except in tests that want
        // exactly that; they call submit directly.
        settle();
        submit(query);
        AppHost.idle();
    }

    private void submit(String query) {
        Toolbar toolbar = activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
        MenuItem item = toolbar.getMenu().findItem(R.id.menu_search);
        // The SearchView exists only once the action view is expanded. setQuery with true submits
        // the query as the Enter key would.
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(query, true);
    }

    /** The n-th shown tab of that class: the pager's tabs first (0..), then the screens opened by taps. */
    private TabAudioMaster tab(Class<? extends TabAudioMaster> type, int n) {
        ArrayList<TabAudioMaster> found = new ArrayList<>();
        for (TabAudioMaster tab : tabs())
            if (type.isInstance(tab))
                found.add(tab);
        // Throws IndexOutOfBoundsException while too few tabs exist; waitUntil treats that as "not
        // yet".
        return found.get(n);
    }

    private ArrayList<TabAudioMaster> tabs() {
        ArrayList<Fragment> all = new ArrayList<>();
        // The pager's tabs, which are child fragments of LocalMusicFragment, go first, then the
        // screens added to the activity by taps. tab() relies on this order for its indices.
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof LocalMusicFragment)
                all.addAll(f.getChildFragmentManager().getFragments());
        all.addAll(activity.getSupportFragmentManager().getFragments());
        ArrayList<TabAudioMaster> tabs = new ArrayList<>();
        for (Fragment f : all)
            if (f instanceof TabAudioMaster)
                tabs.add((TabAudioMaster) f);
        return tabs;
    }

    private RecyclerView list(Class<? extends TabAudioMaster> type, int n) {
        View view = tab(type, n).getView();
        // Any class other than artists, albums or songs is taken as a playlist tab. A tab with no
        // view yet throws NullPointerException, which waitUntil treats as "not yet".
        return (RecyclerView) view.findViewById(type == TabArtists.class ? R.id.artistlistView
                : type == TabAlbums.class ? R.id.albumlistView
                : type == TabSongs.class ? R.id.tab_songs_track_list : R.id.listPlaylists);
    }

    /** Waits until no list is loading. */
    private void settle() throws Exception {
        waitUntil(() -> {
            for (TabAudioMaster tab : tabs())
                if (tab.is_loading_data)
                    return false;
            return true;
        });
    }

    /** The titles of the list's rows. */
    private static ArrayList<String> names(RecyclerView list) {
        RecyclerView.Adapter adapter = list.getAdapter();
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Binding a fresh holder for each position reads every row, including rows the
            // RecyclerView has not laid out.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            TextView title = holder.itemView.findViewById(R.id.universal_item_tv_primary);
            // Album rows use a different layout, so the second title view is tried when the first
            // is absent.
            if (title == null)
                title = holder.itemView.findViewById(R.id.tv_album_item_title);
            names.add(title.getText().toString());
        }
        return names;
    }

    /** Waits for the row at position to show, then taps it. */
    private static void tap(RecyclerView list, int position) throws Exception {
        // A row has a holder only once it is laid out; before that the position cannot be tapped.
        waitUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        AppHost.idle();
    }

    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Advances the main looper's clock by 20 ms, running delayed and posted work such as
            // network results handed back to the UI.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                // Views and tabs that do not exist yet show up as these two exceptions and count
                // as false.
                if (condition.call())
                    return;
            } catch (IndexOutOfBoundsException | NullPointerException e) {
                // not shown yet
            }
            // A real sleep as well, so background threads doing network and audio work can
            // progress.
            Thread.sleep(20);
        }
        fail("timed out");
    }
}
