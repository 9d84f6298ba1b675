/*
 * Exercises My Music over a MediaStore filled by MediaLibrary before each test: three songs
 * inserted in the order A, C, B, with album art only for Album One. Each test launches
 * MainActivity and reads the tab RecyclerViews of LocalMusicFragment. It taps rows, popup-menu
 * items and dialog buttons, then polls with waitFor until the lists, the service's play queue or
 * the Playlists tab show the expected state, because the library loads asynchronously. The view
 * helpers walk view trees depth-first and read only rows the RecyclerViews have laid out. The last
 * tests call the folder scanner and small helpers directly.
 */
package eu.melvono.scientific.funplayer;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import eu.melvono.scientific.funplayer.ui.LocalMusicFragment;
import eu.melvono.scientific.funplayer.ui.TabAlbums;
import eu.melvono.scientific.funplayer.ui.TabSongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * My Music over the device's music library: Song A and Song C by Artist One on Album One (with
 * album art), Song B by Artist Two on Album Two.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PcmCapture.class)
public class MyMusicTest {
    /**
     * Positions of the tabs' child fragments in LocalMusicFragment, used as indexes by tab().
     */
    private static final int ARTISTS = 0, ALBUMS = 1, TRACKS = 2, PLAYLISTS = 3;
    /**
     * Row view ids shared by the artist, song and playlist lists. Albums use their own title and
     * popup ids.
     */
    private static final int TITLE = R.id.universal_item_tv_primary, INFO = R.id.universal_item_tv_secondary;
    private static final int DOTS = R.id.universal_item_iv_vertical_dots;
    private MainActivity activity;
    /**
     * The MediaStore row id from Song B's insert URI, used as its audio id when the test adds it
     * to a playlist.
     */
    private int songB;

    @Before
    public void setUp() throws Exception {
        // The provider has to be registered before the inserts, or they would not reach
        // MediaStoreProvider.
        MediaLibrary.register();
        MediaLibrary.addSong("song_a.mp3", "album_one.png");
        MediaLibrary.addSong("song_c.mp3", null);
        songB = (int) ContentUris.parseId(MediaLibrary.addSong("song_b.mp3", null));
    }

    @After
    public void tearDown() {
        AppHost.service = null;
    }

    @Test
    public void myMusicListsArtistsAlbumsWithArtAndTracks() throws Exception {
        activity = AppHost.launch().get();
        waitForLibrary();
        assertEquals(Arrays.asList("Artist One", "Artist Two"), texts(tab(ARTISTS), TITLE));
        // The counts appear per artist: Artist One has Songs A and C on one album, so "2 tracks",
        // while Artist Two has the single "1 track".
        assertEquals(Arrays.asList("1 album - 2 tracks", "1 album - 1 track"), texts(tab(ARTISTS), INFO));
        assertEquals(Arrays.asList("Album One", "Album Two"), texts(tab(ALBUMS), R.id.tv_album_item_title));
        // The songs were inserted as A, C, B, but the Songs tab lists them A, B, C.
        assertEquals(Arrays.asList("Song A", "Song B", "Song C"), texts(tab(TRACKS), TITLE));
        ImageView art = tab(ALBUMS).getChildAt(0).findViewById(R.id.iv_album_item_artwork);
        // The art's height is 129, not 128, which shows the bitmap was decoded from the copied
        // file rather than a placeholder.
        assertEquals(129, ((BitmapDrawable) art.getDrawable()).getBitmap().getHeight()); // album_one.png: 128 x 129
        ImageView none = tab(ALBUMS).getChildAt(1).findViewById(R.id.iv_album_item_artwork);
        // Album Two has no art, so its image view must be built from the default_artwork resource.
        assertEquals(R.drawable.default_artwork, shadowOf(none.getDrawable()).getCreatedFromResId());

        music().tabLayout.getTabAt(ALBUMS).select();
        AppHost.idle();
        assertTrue(AppHost.screenshot(activity, "my-music").length() > 0);
    }

    @Test
    public void tappingAnArtistAlbumOrPlaylistOpensItAndBackReturns() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        new PlaylistAccessTools().createPlaylist(context, "Mix");
        // The playlist is created and filled through PlaylistAccessTools before launch, so the
        // Playlists tab has to load it from storage.
        new PlaylistAccessTools().addFileToPlaylist(context, songB, 1); // the first playlist
        activity = AppHost.launch().get();
        waitForLibrary();
        waitFor(() -> texts(tab(PLAYLISTS), TITLE).size() == 1);

        row(tab(ARTISTS), TITLE, "Artist One").performClick();
        // An artist tap opens a TabAlbums over the tabs, listing only that artist's albums.
        waitFor(() -> opened() instanceof TabAlbums
                && texts(list(opened()), R.id.tv_album_item_title).equals(Arrays.asList("Album One")));
        back();

        row(tab(ALBUMS), R.id.tv_album_item_title, "Album One").performClick();
        waitFor(() -> opened() instanceof TabSongs && texts(list(opened()), TITLE).equals(Arrays.asList("Song A", "Song C")));
        back();

        row(tab(PLAYLISTS), TITLE, "Mix").performClick();
        waitFor(() -> opened() instanceof TabSongs && texts(list(opened()), TITLE).equals(Arrays.asList("Song B")));
        back();
    }

    @Test
    public void popupsPlayAndQueueAnArtistAnAlbumAndASong() throws Exception {
        activity = AppHost.launch().get();
        waitForLibrary();

        // Play replaces the queue and Add appends to it, so the expected queues run A,C → A,C,B →
        // B → B,A,C → C → C,A.
        popup(row(tab(ARTISTS), TITLE, "Artist One"), DOTS, "Play all songs");
        waitForQueue("Song A", "Song C");
        popup(row(tab(ARTISTS), TITLE, "Artist Two"), DOTS, "Add all songs to queue");
        waitForQueue("Song A", "Song C", "Song B");
        popup(row(tab(ALBUMS), R.id.tv_album_item_title, "Album Two"), R.id.iv_album_item_popup, "Play");
        waitForQueue("Song B");
        popup(row(tab(ALBUMS), R.id.tv_album_item_title, "Album One"), R.id.iv_album_item_popup, "Add to queue");
        waitForQueue("Song B", "Song A", "Song C");
        popup(row(tab(TRACKS), TITLE, "Song C"), DOTS, "Play");
        waitForQueue("Song C");
        popup(row(tab(TRACKS), TITLE, "Song A"), DOTS, "Add to queue");
        waitForQueue("Song C", "Song A");
    }

    /**
     * A song opened from a playlist goes to another playlist as itself and leaves its own
     * playlist when removed: its member row is not its song.
     */
    @Test
    public void aPlaylistIsMadeFilledRenamedEmptiedOfASongAndDeleted() throws Exception {
        activity = AppHost.launch().get();
        waitForLibrary();

        popup(row(tab(TRACKS), TITLE, "Song A"), DOTS, "Add to playlist");
        clickPopupItem("Create New Playlist...");
        answerDialog("Mix");
        // Creating the playlist from Song A's menu leaves it with "0 elements", so creation does
        // not add the song.
        waitForPlaylists("Mix", "0 elements");
        popup(row(tab(ALBUMS), R.id.tv_album_item_title, "Album Two"), R.id.iv_album_item_popup, "Add to playlist");
        clickPopupItem("Mix");
        waitForPlaylists("Mix", "1 elements");
        popup(row(tab(TRACKS), TITLE, "Song A"), DOTS, "Add to playlist");
        clickPopupItem("Mix");
        // Album Two adds Song B first, then Song A, so the playlist holds two songs in that order.
        waitForPlaylists("Mix", "2 elements");
        popup(row(tab(PLAYLISTS), TITLE, "Mix"), DOTS, "Rename playlist");
        answerDialog("Road");
        waitForPlaylists("Road", "2 elements");

        row(tab(PLAYLISTS), TITLE, "Road").performClick();
        waitFor(() -> opened() instanceof TabSongs && texts(list(opened()), TITLE).equals(Arrays.asList("Song B", "Song A")));
        // Tapping a song in an opened playlist queues the whole playlist in its order, B then A.
        row(list(opened()), TITLE, "Song B").performClick();
        waitForQueue("Song B", "Song A");
        popup(row(list(opened()), TITLE, "Song A"), DOTS, "Add to playlist");
        clickPopupItem("Create New Playlist...");
        answerDialog("Other");
        popup(row(list(opened()), TITLE, "Song A"), DOTS, "Add to playlist");
        clickPopupItem("Other");
        popup(row(list(opened()), TITLE, "Song B"), DOTS, "Remove from playlist");
        waitFor(() -> texts(list(opened()), TITLE).equals(Arrays.asList("Song A")));
        waitForQueue("Song B", "Song A"); // the queue is not the list
        back();
        // Other now appears before Road, and each holds one song.
        waitForPlaylists("Other", "1 elements", "Road", "1 elements");
        row(tab(PLAYLISTS), TITLE, "Other").performClick();
        waitFor(() -> opened() instanceof TabSongs && texts(list(opened()), TITLE).equals(Arrays.asList("Song A")));
        back();

        popup(row(tab(PLAYLISTS), TITLE, "Road"), DOTS, "Delete playlist");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForPlaylists("Other", "1 elements");
    }

    @Test
    public void storageAccessIsAskedBeforeMyMusicShows() throws Exception {
        // The activity is built directly instead of through AppHost.launch. Its first start must
        // ask for the write-storage permission and must not show My Music yet.
        AppHost.createService();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.idle();
        assertEquals(Constants.WRITE_STORAGE_REQUEST_CODE, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNull(music());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The result is delivered by hand after granting, since only this callback tells the
        // activity that access was given.
        activity.onRequestPermissionsResult(Constants.WRITE_STORAGE_REQUEST_CODE,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        AppHost.idle();
        waitForLibrary();
    }

    /** The walk of the music folder ends at a link back to it and hands on the MP3 it found. */
    @Test
    public void folderScanEndsAtALinkToAParentFolder() throws Exception {
        // A song inside MUSIC_ROOT_PATH/new and a link "up" back to MUSIC_ROOT_PATH form a loop.
        // The scan must end and still pass the song's canonical path to the media scanner.
        File folder = new File(Constants.MUSIC_ROOT_PATH, "new");
        folder.mkdirs();
        File song = new File(folder, "long.mp3");
        Files.write(song.toPath(), new byte[100001]);
        Files.createSymbolicLink(new File(folder, "up").toPath(), folder.getParentFile().toPath());
        new SDCardScanner(RuntimeEnvironment.getApplication()).manuallySearchForFiles();
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(song.getCanonicalPath()));
    }

    /** A playlist row without an album, an album id without a row, an empty list, a silent bin. */
    @Test
    public void helpersTakeMissingColumnsAndRowsAndEmptyInput() {
        // A playlist-member row has audio_id and album_id but no album column, and the track must
        // take 7 from audio_id as its song id.
        MatrixCursor member = new MatrixCursor(new String[]{"artist", "title", "_data", "duration", "audio_id", "album_id"});
        member.addRow(new Object[]{"Artist Two", "Song B", "/music/song_b.mp3", 2000, 7, 2});
        member.moveToFirst();
        MusicTrack track = new MusicTrack(member);
        assertEquals(7, track.getSongID());
        // the same file with its album is the same track, in a hash set too
        MusicTrack same = new MusicTrack("Song B", "Artist Two", "Album Two", null, null, 2000, "/music/song_b.mp3");
        assertEquals(new HashSet<>(Arrays.asList(track)), new HashSet<>(Arrays.asList(same)));

        // Album id 999 has no row, so the lookup yields null. An empty list becomes "", and atan2
        // of (0, 0) becomes 0.
        assertNull(new AudioFileScanner().getAlbumByID(RuntimeEnvironment.getApplication(), 999));
        assertEquals("", new AndroidUtilities().convertIntegerListToString(new ArrayList<Integer>()));
        assertEquals(0, new MathTools().fastAtan2_v2(0, 0), 0);
    }

    private LocalMusicFragment music() {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
        // Null when main_content holds another fragment, as before the storage permission is
        // granted.
        return fragment instanceof LocalMusicFragment ? (LocalMusicFragment) fragment : null;
    }

    private RecyclerView tab(int index) {
        // Indexes LocalMusicFragment's child fragments, so the constants above must match their
        // order.
        return list(music().getChildFragmentManager().getFragments().get(index));
    }

    /** Back returns to the tabs. */
    private void back() {
        activity.onBackPressed();
        AppHost.idle();
        assertNull(opened());
    }

    /** What a tap on an artist, album or playlist opened over the tabs. */
    private Fragment opened() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_select_music_top_layout);
    }

    private static RecyclerView list(Fragment fragment) {
        return (RecyclerView) find((ViewGroup) fragment.getView(), RecyclerView.class);
    }

    /**
     * A depth-first, pre-order search over the group's descendants that returns the first match.
     * The group itself is never tested.
     */
    private static View find(ViewGroup group, Class<?> type) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            View found = type.isInstance(child) ? child
                    : child instanceof ViewGroup ? find((ViewGroup) child, type) : null;
            if (found != null)
                return found;
        }
        return null;
    }

    /**
     * Reads only the RecyclerView's attached children, so rows not laid out are not included.
     */
    private static List<String> texts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        return texts;
    }

    private static View row(RecyclerView list, int id, String text) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (((TextView) list.getChildAt(i).findViewById(id)).getText().toString().equals(text))
                return list.getChildAt(i);
        // Fails with the texts that were visible, so a missing row shows what was found instead.
        throw new AssertionError(text + " not in " + texts(list, id));
    }

    /** Opens the row's popup menu by its button and clicks the item. */
    private void popup(View row, int button, String item) {
        row.findViewById(button).performClick();
        clickPopupItem(item);
    }

    /** Clicks the item of the popup menu shown last, as a tap on its list would. */
    private void clickPopupItem(String title) {
        AppHost.idle();
        // The view added to the window manager last is taken as the popup just opened. Its
        // ListView holds the menu items.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        ListView menu = (ListView) find((ViewGroup) windows.get(windows.size() - 1), ListView.class);
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
            if (((MenuItem) menu.getAdapter().getItem(i)).getTitle().toString().equals(title)) {
                // Clicks by position with a null view, position and id both i, as the list's item
                // listener receives them.
                menu.performItemClick(null, i, i);
                AppHost.idle();
                return;
            }
        throw new AssertionError(title + " not in the popup menu");
    }

    /** Types the text into the dialog shown last and presses OK. */
    private static void answerDialog(String text) {
        // Idles first so the dialog opened by the previous click is the latest one.
        AppHost.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) find((ViewGroup) dialog.getWindow().getDecorView(), EditText.class)).setText(text);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
    }

    private void waitForLibrary() throws InterruptedException {
        // The library has loaded when the tabs show 2 artists, 2 albums and 3 tracks.
        waitFor(() -> texts(tab(ARTISTS), TITLE).size() == 2 && texts(tab(ALBUMS), R.id.tv_album_item_title).size() == 2
                && texts(tab(TRACKS), TITLE).size() == 3);
    }

    private void waitForQueue(String... titles) throws InterruptedException {
        waitFor(() -> {
            List<String> queue = new ArrayList<>();
            // Titles are read from the service's play queue in order, so the comparison also
            // checks order.
            for (MusicTrack track : AppHost.service.get().getPlayList())
                queue.add(track.getTitle());
            return queue.equals(Arrays.asList(titles));
        });
    }

    /** Names and song counts, in the order the Playlists tab shows them. */
    private void waitForPlaylists(String... namesAndCounts) throws InterruptedException {
        waitFor(() -> {
            List<String> shown = new ArrayList<>();
            // Names and counts are paired by row position. The expected list alternates name and
            // count, for example "Mix", "1 elements".
            List<String> names = texts(tab(PLAYLISTS), TITLE), counts = texts(tab(PLAYLISTS), INFO);
            for (int i = 0; i < names.size(); i++)
                shown.addAll(Arrays.asList(names.get(i), counts.get(i)));
            return shown.equals(Arrays.asList(namesAndCounts));
        });
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each round. There are at most 250 rounds of idle plus a
        // 20 ms sleep, about 5 s of sleep in total.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            AppHost.idle();
            Thread.sleep(20);
        }
        // The condition is checked once more, so the test fails if it never became true.
        assertTrue(condition.getAsBoolean());
    }
}
