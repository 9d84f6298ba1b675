/*
 * Drives the app's web radio mode under Robolectric against a RadioServer that serves a looped MP3
 * file and answers station searches. RadioBrowser's base URL is pointed at that server for each
 * test. Every test opens the app through openWebRadio, and close() ends the activity and the
 * player service, both in tearDown and partway through a test to act out a restart. Rows are read
 * from laid-out child views, so only visible rows are reachable. waitFor polls a condition for up
 * to 10 s, running AppHost.idle between checks.
 */
package eu.melvono.scientific.funplayer.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Notification;
import android.content.Context;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.Callable;

import eu.melvono.scientific.funplayer.AppHost;
import eu.melvono.scientific.funplayer.MainActivity;
import eu.melvono.scientific.funplayer.PcmCapture;
import eu.melvono.scientific.funplayer.R;
import eu.melvono.scientific.funplayer.webradio.RadioBrowser;
import radioserver.RadioServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Web radio against the local RadioServer (stubs/): the station list, search, paging and the
 * built-in fallback, favourites, and playing a station's stream with its now-playing title.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PcmCapture.class)
public class WebRadioTest {
    private RadioServer radio;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        // The server streams these MP3 bytes as every station's audio.
        radio = new RadioServer(Files.readAllBytes(Paths.get("src/test/resources/mp3/radio_loop.mp3")));
        RadioBrowser.setBaseUrl(radio.getSearchUrl());
        // the search query is static: a search of an earlier test would narrow this one's list
        TabAudioMaster.web_radio_search_query = "";
        // Tests read PcmCapture's count and rate, so samples left over from an earlier test must
        // be cleared.
        PcmCapture.reset();
    }

    @After
    public void tearDown() {
        close();
        radio.stop();
        RadioBrowser.setBaseUrl(null);
    }

    @Test
    public void listsStationsSearchNarrowsScrollingLoadsNextPage() throws Exception {
        RecyclerView list = stationList(openWebRadio().myStationsFragment);
        // The first page holds 30 stations; scrolling to the last of them should load 10 more.
        waitFor(() -> list.getAdapter().getItemCount() == 30);
        list.scrollToPosition(29);
        waitFor(() -> list.getAdapter().getItemCount() == 40);

        Toolbar bar = controller.get().findViewById(android.support.v7.appcompat.R.id.action_bar);
        MenuItem search = bar.getMenu().findItem(R.id.menu_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("JAZZ RADIO", true);
        waitFor(() -> list.getAdapter().getItemCount() == 8);
        assertEquals("Jazz Radio 1", rowTitle(list, 0));
    }

    @Test
    public void serverDownFallsBackToBuiltInStations() throws Exception {
        // With the server stopped before the app opens, the list should show the 10 built-in
        // stations instead.
        radio.stop();
        RecyclerView list = stationList(openWebRadio().myStationsFragment);
        waitFor(() -> list.getAdapter().getItemCount() == 10);
        assertEquals("SomaFM Groove Salad", rowTitle(list, 0));
    }

    @Test
    public void favouritesAddAndRemoveSurviveRestart() throws Exception {
        WebRadioFragment web = openWebRadio();
        RecyclerView all = stationList(web.myStationsFragment);
        RecyclerView favourites = stationList(web.favoriteStationsFragment);
        waitFor(() -> all.getAdapter().getItemCount() == 30);
        popupAction(all, 0, R.string.popup_add_station);
        popupAction(all, 1, R.string.popup_add_station);
        waitFor(() -> favourites.getAdapter().getItemCount() == 2);
        // Removing row 0 of the favourites, Jazz Radio 1, should leave only Jazz Radio 2.
        popupAction(favourites, 0, R.string.popup_remove_station);
        waitFor(() -> favourites.getAdapter().getItemCount() == 1);

        // The restart builds a new activity and service, so the one remaining favourite must come
        // from storage.
        close();
        RecyclerView restarted = stationList(openWebRadio().favoriteStationsFragment);
        waitFor(() -> restarted.getAdapter().getItemCount() == 1);
        assertEquals("Jazz Radio 2", rowTitle(restarted, 0));
    }

    @Test
    public void tappingStationShowsConnectingDialogThenPlays() throws Exception {
        // Held streams keep the connection pending, so the connecting dialog stays visible long
        // enough to be checked.
        radio.setHoldStreams(true);
        Dialog dialog = tapFirstStation();
        assertTrue(dialog instanceof ProgressDialog && dialog.isShowing());
        radio.setHoldStreams(false);
        // Once audio arrives, the dialog must be gone.
        waitFor(() -> PcmCapture.count() > 0 && !dialog.isShowing());
        assertEquals(44100, PcmCapture.rate);
    }

    @Test
    public void cancelStopsConnect() throws Exception {
        radio.setHoldStreams(true);
        Dialog dialog = tapFirstStation();
        // The connection is cancelled while it is still held. Releasing the streams afterwards and
        // waiting a real second checks that nothing opens late.
        dialog.cancel();
        AppHost.idle();
        radio.setHoldStreams(false);
        Thread.sleep(1000);
        AppHost.idle();
        assertFalse(dialog.isShowing());
        assertEquals(0, radio.getOpenAudioStreams());
        assertFalse(AppHost.service.get().isReady());
        assertEquals(0, PcmCapture.count());
    }

    @Test
    public void pauseClosesStreamPlayReopensIt() throws Exception {
        tapFirstStation();
        waitFor(() -> PcmCapture.count() > 0 && radio.getOpenAudioStreams() == 1);
        View play = controller.get().findViewById(R.id.imageButtonPlay);
        play.performClick();
        // Pausing must close the stream on the server, not only stop output.
        waitFor(() -> radio.getOpenAudioStreams() == 0);
        PcmCapture.reset();
        play.performClick();
        // Playing again must make a second audio request rather than reuse the first one.
        waitFor(() -> PcmCapture.count() > 0 && radio.getAudioRequests() == 2);
    }

    @Test
    public void controlsAndNotificationShowStreamTitle() throws Exception {
        // The server changes the stream title every second.
        radio.setTitlePeriodMs(1000);
        tapFirstStation();
        TextView shown = controller.get().findViewById(R.id.player_text_view_album);
        waitFor(() -> shown.getText().toString().startsWith("Jazz Radio 1 - Song "));
        String first = shown.getText().toString();
        assertEquals(first, notificationArtist());

        // the player asks for the title again every 10 s
        while (radio.getCurrentTitle(0).equals(first))
            Thread.sleep(50);
        // Advancing the main looper by 10 s runs the player's scheduled title request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitFor(() -> !shown.getText().toString().equals(first));
        assertEquals(radio.getCurrentTitle(0), shown.getText().toString());
        assertEquals(shown.getText().toString(), notificationArtist());
    }

    private WebRadioFragment openWebRadio() {
        // Each call launches a new activity, which close() must end before another call.
        controller = AppHost.launch();
        shadowOf(controller.get()).clickMenuItem(R.id.menu_web_radio);
        AppHost.idle();
        return (WebRadioFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    /** Closes the app as a restart would: the activity and the player service end. */
    private void close() {
        // Both checks allow close() to run twice, as happens when a test already closed the app
        // before tearDown.
        if (controller != null)
            controller.pause().stop().destroy();
        controller = null;
        if (AppHost.service != null)
            AppHost.service.destroy();
        AppHost.service = null;
        AppHost.idle();
    }

    private Dialog tapFirstStation() throws Exception {
        RecyclerView list = stationList(openWebRadio().myStationsFragment);
        waitFor(() -> list.getAdapter().getItemCount() == 30);
        list.getChildAt(0).performClick();
        AppHost.idle();
        // The dialog shown by the tap, or null if none was shown.
        return ShadowDialog.getLatestDialog();
    }

    private static RecyclerView stationList(TabRadioStations tab) {
        // Station tabs reuse the artist list layout and its id.
        return tab.getView().findViewById(R.id.artistlistView);
    }

    private static String rowTitle(RecyclerView list, int row) {
        // getChildAt indexes laid-out children, so row must be visible on screen.
        return ((TextView) list.getChildAt(row).findViewById(R.id.universal_item_tv_primary)).getText().toString();
    }

    /** Opens the row's popup menu and picks the item titled title. */
    private void popupAction(RecyclerView list, int row, int title) {
        list.getChildAt(row).findViewById(R.id.universal_item_iv_vertical_dots).performClick();
        AppHost.idle();
        PopupWindow popup = shadowOf(controller.get().getApplication()).getLatestPopupWindow();
        // The popup's ListView is nested inside its content view, so it is found by a search.
        ListView items = findListView(popup.getContentView());
        ListAdapter adapter = items.getAdapter();
        String wanted = controller.get().getString(title);
        // Items are matched by their visible title, since that is the only thing the caller knows
        // about them.
        for (int i = 0; i < adapter.getCount(); i++)
            if (adapter.getItem(i).toString().equals(wanted))
                items.performItemClick(null, i, adapter.getItemId(i));
        AppHost.idle();
    }

    private static ListView findListView(View view) {
        // Depth-first: returns the first ListView found, or null if there is none.
        if (view instanceof ListView)
            return (ListView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findListView(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    private String notificationArtist() {
        Context context = controller.get().getApplication();
        Notification notification = shadowOf(AppHost.service.get()).getLastForegroundNotification();
        // The notification's RemoteViews are inflated into a real view so the shown text can be
        // read.
        View view = notification.contentView.apply(context, new FrameLayout(context));
        return ((TextView) view.findViewById(R.id.status_bar_artist_name)).getText().toString();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // The condition is checked before each wait. After 10 s the assertion fails with "timed
        // out"; until then AppHost.idle runs between checks.
        for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            AppHost.idle();
        }
    }
}
