/*
 * Builds an "add to playlist" popup menu for a track, album or artist, anchored to the caller's
 * view. Each menu lists the playlists returned by AudioFileScanner.getPlaylistWithoutSongs, using
 * each playlist's list index as its item id. A create entry follows and opens a name dialog that
 * ends in PlaylistAccessTools.createPlaylist. A track is added directly on click, while for an
 * album or artist a ScanSongsTask collects the tracks, which are added once the task finishes.
 * getAddToPlaylistPopup stores the context, view and chosen object in fields that the builders and
 * their click listeners read later, and these stay set across calls on the same instance.
 */
package eu.melvono.scientific.funplayer;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class PopupGenerator {

    /**
     * Set only by getAddToPlaylistPopup; the single-track listener checks mediaFile for null
     * before using it.
     */
    private MusicTrack mediaFile = null;
    private MusicAlbum album = null;
    private Artist artist = null;
    /**
     * Item id and order of the create entry. The click handlers compare against it to tell that
     * entry from playlist entries, whose ids are the list indexes 0, 1, 2 and so on.
     */
    private final int MAX_ITEM_ID = 123456;
    private final String create_new = "Create New Playlist...";
    private String input_text;

    Context context = null;
    View view = null;

    public PopupGenerator() {

    }

    /**
     * Create "Add to Playlist" Popup Menu, for all supported playable types (Track, Album, Artist)
     */
    public PopupMenu getAddToPlaylistPopup(Context caller_context, View anchor_view, Object input_object) {
        // Returns null for any other object type; the caller must show the returned menu itself.
        context = caller_context;
        view = anchor_view;
        PopupMenu popup = null;

        if (input_object instanceof MusicTrack) {
            mediaFile = (MusicTrack) input_object;
            popup = addSingleFileToPlaylistPopup();
        } else if (input_object instanceof MusicAlbum) {
            album = (MusicAlbum) input_object;
            popup = addAlbumToPlaylistPopup();
        } else if (input_object instanceof Artist) {
            artist = (Artist) input_object;
            popup = addArtistToPlaylistPopup();
        }

        return popup;
    }

    private PopupMenu addSingleFileToPlaylistPopup() {

        PopupMenu popup = new PopupMenu(context, view);
        List<MusicPlayList> playlist = new AudioFileScanner().getPlaylistWithoutSongs(context);
        if (playlist != null) {
            // The loop index serves as both item id and order, so the list order fixes the menu
            // order and how a click maps back to a playlist.
            for (int i = 0; i < playlist.size(); i++) {
                popup.getMenu().add(Menu.NONE, i, i, playlist.get(i).getPlaylistName());
            }
        }
        popup.getMenu().add(Menu.NONE, MAX_ITEM_ID, MAX_ITEM_ID, create_new);
        //adding click listener
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                //handle menu item clicks here
                int id = item.getItemId();
                // A click on item 2 reads playlist.get(2) from the same list captured when the
                // menu was built, so a playlist created or removed in the meantime is not
                // reflected until a new popup is built. The id is narrowed from long to int for
                // the access tools. With no track set, the toast text stays empty.
                if (id != MAX_ITEM_ID) {
                    if (playlist != null) {
                        int playlist_id = (int) playlist.get(id).getIDLong();
                        String toast_message = "";
                        if(mediaFile!= null) {
                            int songID = mediaFile.getSongID();
                            new PlaylistAccessTools().addFileToPlaylist(context, songID, playlist_id);
                            toast_message = "added " + mediaFile.getTitle() + " to " + item.getTitle();
                        }
                        Toast.makeText(context, toast_message, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(context, "creating new", Toast.LENGTH_SHORT).show();
                    generateAlertDialog().show();
                }
                return true;
            }
        });

        return popup;
    }

    private PopupMenu addAlbumToPlaylistPopup() {
        PopupMenu popup = new PopupMenu(context, view);
        List<MusicPlayList> playlist = new AudioFileScanner().getPlaylistWithoutSongs(context);
        if (playlist != null) {
            for (int i = 0; i < playlist.size(); i++) {
                popup.getMenu().add(Menu.NONE, i, i, playlist.get(i).getPlaylistName());
            }
        }
        popup.getMenu().add(Menu.NONE, MAX_ITEM_ID, MAX_ITEM_ID, create_new);
        //adding click listener
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                //handle menu item clicks here
                int id = item.getItemId();
                // Tracks reported one by one through onMyProgressUpdate are gathered in song_list,
                // and they are added only in onMyPostExecute, in the order they arrived. Each add
                // queries the playlist again, so play orders climb one step per track: a playlist
                // ending at 4 receives three album tracks at 5, 6 and 7, and three change events
                // are posted.
                if (id != MAX_ITEM_ID) {
                    if (playlist != null) {
                        final int playlist_ID = (int) playlist.get(id).getIDLong();

                        final List<MusicTrack> song_list = new ArrayList<>();
                        AudioFileScanner.ScanSongsTask obtain_songs_task = new AudioFileScanner.ScanSongsTask(
                                context, album, new AudioFileScanner.GenericTaskHandler<MusicTrack>() {

                            @Override
                            protected void onMyProgressUpdate(MusicTrack progress) {
                                song_list.add(progress);
                            }

                            @Override
                            protected void onMyPostExecute() {
                                for (MusicTrack song : song_list) {
                                    int songID = song.getSongID();
                                    new PlaylistAccessTools().addFileToPlaylist(context, songID, playlist_ID);
                                }
                                String toast_message = "Added " + song_list.size() + " tracks to " + item.getTitle();
                                Toast.makeText(context, toast_message, Toast.LENGTH_SHORT).show();

                            }
                        });
                        // The thread pool executor lets this scan run alongside other AsyncTasks
                        // instead of queuing behind them on the default serial executor.
                        obtain_songs_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    }
                } else {
                    Toast.makeText(context, "creating new", Toast.LENGTH_SHORT).show();
                    generateAlertDialog().show();
                }
                return true;
            }
        });

        return popup;
    }

    private PopupMenu addArtistToPlaylistPopup() {
        PopupMenu popup = new PopupMenu(context, view);
        List<MusicPlayList> playlist = new AudioFileScanner().getPlaylistWithoutSongs(context);
        if (playlist != null) {
            for (int i = 0; i < playlist.size(); i++) {
                popup.getMenu().add(Menu.NONE, i, i, playlist.get(i).getPlaylistName());
            }
        }
        popup.getMenu().add(Menu.NONE, MAX_ITEM_ID, MAX_ITEM_ID, create_new);
        //adding click listener
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                //handle menu item clicks here
                int id = item.getItemId();
                // Same flow as the album popup, with the stored artist passed to ScanSongsTask.
                if (id != MAX_ITEM_ID) {
                    if (playlist != null) {
                        final int playlist_ID = (int) playlist.get(id).getIDLong();

                        final List<MusicTrack> song_list = new ArrayList<>();
                        AudioFileScanner.ScanSongsTask obtain_songs_task = new AudioFileScanner.ScanSongsTask(
                                context, artist, new AudioFileScanner.GenericTaskHandler<MusicTrack>() {

                            @Override
                            protected void onMyProgressUpdate(MusicTrack progress) {
                                song_list.add(progress);
                            }

                            @Override
                            protected void onMyPostExecute() {
                                for (MusicTrack song : song_list) {
                                    int songID = song.getSongID();
                                    new PlaylistAccessTools().addFileToPlaylist(context, songID, playlist_ID);
                                }
                                String toast_message = "Added " + song_list.size() + " tracks to " + item.getTitle();
                                Toast.makeText(context, toast_message, Toast.LENGTH_SHORT).show();

                            }
                        });
                        obtain_songs_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    }
                } else {
                    Toast.makeText(context, "creating new", Toast.LENGTH_SHORT).show();
                    generateAlertDialog().show();
                }
                return true;
            }
        });

        return popup;
    }

    /**
     * Returns the builder without showing it, so each caller calls show. OK reads the field's text
     * and creates a playlist with it, even an empty name; Cancel just cancels the dialog. The
     * entered name is also kept in input_text.
     */
    private AlertDialog.Builder generateAlertDialog() {
        // set alert dialog and set its property
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle("Title");

        // create edit field in alert dialog to accept the playlist name
        final EditText input = new EditText(context);
        alert.setView(input);

        // setting "ok" button in alert dialog
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            // create the playlist when ok button is clicked
            public void onClick(DialogInterface dialog, int which) {
                input_text = input.getText().toString();
                new PlaylistAccessTools().createPlaylist(context, input_text);
            }
        });

        // setting "cancel" button in alert dialog
        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            // close the dialog when cancel button is clicked
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        return alert;
    }

}
