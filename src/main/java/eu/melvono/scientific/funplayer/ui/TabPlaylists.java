/*
 * Shows a scrollable list of playlists, loaded either from the device by AudioFileScanner or from
 * Spotify page by page, depending on the music source type passed in the fragment arguments.
 * onCreateView builds the RecyclerView and either restores the list and page number kept in
 * listViewModel or calls populateListView to load them. The background tasks and the adapter share
 * list_of_playlists and the is_loading_data flag: tasks append rows, clear the flag and refresh
 * the adapter when they finish. Each row's popup menu plays or queues the playlist's tracks
 * through playService, or renames or deletes local playlists through PlaylistAccessTools. A
 * PLAYLIST_MODIFIED event reloads the local list.
 */
package eu.melvono.scientific.funplayer.ui;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import eu.melvono.scientific.funplayer.AudioFileScanner;
import eu.melvono.scientific.funplayer.Constants;
import eu.melvono.scientific.funplayer.FunPlayerMessageEvent;
import eu.melvono.scientific.funplayer.MusicPlayList;
import eu.melvono.scientific.funplayer.MusicSourceType;
import eu.melvono.scientific.funplayer.MusicTrack;
import eu.melvono.scientific.funplayer.PlaylistAccessTools;
import eu.melvono.scientific.funplayer.R;
import eu.melvono.scientific.funplayer.Spotify.SpotifyWebScanner;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment listing local and Spotify playlists
 */
public class TabPlaylists extends TabAudioMaster {

    final String TAG = "TabPlaylists";
    private PlayListAdapter listAdapter;
    /**
     * Text from the rename dialog, overwritten each time OK is pressed; empty text leaves the
     * playlist unchanged.
     */
    private String new_playlist_name;

    /**
     * The most recent Spotify page request, kept so that a newer request can cancel it before
     * starting its own.
     */
    private SpotifyWebScanner.ScanPlaylistTask spotify_search_task;

    /**
     * Read from the arguments; when true, getUserSearchInput returns null, so the Spotify scan
     * runs without search text.
     */
    private boolean is_my_spotify_playlist = false;

    /**
     * Next Spotify page to request: reset to 0 by querySpotifyPlaylists, incremented after each
     * page finishes, and stored in listViewModel across view re-creation.
     */
    private int page_no = 0;
    /**
     * The one list the adapter reads from; scan callbacks append to it and every full reload
     * clears it first.
     */
    private ArrayList<MusicPlayList> list_of_playlists = new ArrayList<MusicPlayList>();

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Without a container or a context no view is built and none of the setup below runs.
        if(container==null || this.getContext()==null){
            return null;
        }
        // Arguments are optional; when a key is missing, the field keeps its current value.
        if(getArguments()!=null) {
            if(getArguments().containsKey("musicSourceType")) {
                musicSourceType = (MusicSourceType) getArguments().getParcelable("musicSourceType");
                Log.d(TAG, "Received parcel with music player mode: " + musicSourceType);
            }
            if(getArguments().containsKey("is_my_spotify_playlist")) {
                this.is_my_spotify_playlist = getArguments().getBoolean("is_my_spotify_playlist");
            }
        }
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View ret_val = inflater.inflate(R.layout.tab_playlists, container, false);

        listAdapter = new PlayListAdapter();
        RecyclerView playlist_recycler =  ret_val.findViewById(R.id.listPlaylists);
        playlist_recycler.addItemDecoration(new SimpleDividerItemDecoration(getContext()));
        playlist_recycler.setAdapter(listAdapter);
        layoutManager = new LinearLayoutManager(getContext());
        playlist_recycler.setLayoutManager(layoutManager);
        playlist_recycler.addOnScrollListener(onScrollListenerRecycle);

        // attempt to recover data; a view re-created on the same instance still holds its list (the
        // one the view model keeps), so nothing is added to it
        ArrayList<MusicPlayList> old_data = listViewModel.getListOfPlaylists();
        // Restores only when the view model holds rows and this list is still empty. For example,
        // after a rotation a new instance starts empty; if the view model holds 12 playlists and
        // page 1, both are copied and no new query runs.
        if(old_data!=null && old_data.size()>0 && list_of_playlists.isEmpty()) {
            list_of_playlists.addAll(old_data);
            page_no = listViewModel.getPlaylistPageNo();
            listAdapter.notifyDataSetChanged();
        }

        // A query starts only when nothing was restored, so a restored list is not loaded twice.
        if(list_of_playlists.isEmpty()) {
            populateListView();
        } else {
            Log.d(TAG,"onCreate() recycled data");
            // page no should be already set
        }

        Log.d(TAG, "creating Playlist tab fragment");
        return ret_val;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        listViewModel.setListOfPlaylists(list_of_playlists);
        listViewModel.setListOfPlaylistsPageNo(page_no);
    }

    /**
     * Reacts only to bundles whose "message" equals PLAYLIST_MODIFIED, and reloads only in local
     * mode; Spotify lists are not refreshed this way. A missing key returns early, and getInt
     * defaults to 0.
     */
    @Override
    public void onMessageEvent(FunPlayerMessageEvent event) {
        super.onMessageEvent(event);
        Log.d(TAG,"eventbus received "+event.getBundle());
        Bundle b = event.getBundle();
        if(b==null) {
            return;
        }
        if(!b.containsKey("message")) {
            return;
        }
        int message_code = b.getInt("message",0);
        if(message_code == Constants.PLAYLIST_MODIFIED) {
            if(this.musicSourceType == MusicSourceType.LOCAL_MUSIC) {
                populateListView();
            }
        }
    }

    @Override
    protected void populateListView() {
        // Any other source type loads nothing and leaves the list as it is.
        switch (this.musicSourceType) {
            case LOCAL_MUSIC:
                queryLocalPlaylists();
                break;
            case SPOTIFY_MUSIC:
                querySpotifyPlaylists();
                break;
        }
    }

    private void queryLocalPlaylists() {
        // A second call while a scan runs returns at once, so two scans cannot append into the
        // same list and duplicate rows.
        if(is_loading_data) {
            return;
        }
        is_loading_data = true;
        // The list is emptied before the scan, and the adapter is told at once, so no row is bound
        // to an old position. Scanned playlists are appended one by one and shown together, in
        // onMyPostExecute.
        list_of_playlists.clear();
        if(listAdapter!=null) {
            listAdapter.notifyDataSetChanged();
        }
        // Progress callbacks append each scanned playlist; the post-execute callback clears the
        // loading flag and refreshes the adapter a single time.
        new AudioFileScanner.ScanPlaylistTask(this.getContext(),new AudioFileScanner.GenericTaskHandler<MusicPlayList>() {
            @Override
            protected void onMyProgressUpdate(MusicPlayList playlist) {
                // A playlist that arrives while no adapter exists is dropped; onCreateView creates
                // the adapter before it queries.
                if (listAdapter != null) {
                    list_of_playlists.add(playlist);
                }
            }

            @Override
            protected void onMyPostExecute() {
                is_loading_data = false;
                listAdapter.notifyDataSetChanged();
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void querySpotifyPlaylists() {
        // Called before the first page request reads the token through getSpotifyToken.
        refreshTokenIfNecessary();
        // Clearing the list and resetting page_no to 0 restarts Spotify paging from the first
        // page, and replaces a page request still loading.
        list_of_playlists.clear();
        if(listAdapter!=null) {
            listAdapter.notifyDataSetChanged();
        }
        page_no = 0;
        // Clearing the flag lets loadMoreSpotifyData pass its guard even if a page is still
        // loading; that older task is cancelled there.
        is_loading_data = false;
        loadMoreSpotifyData();
    }

    /**
     * Search for more spotify music
     */
    @Override
    protected void loadMoreSpotifyData() {
        // The check and set of is_loading_data happen inside one block locked on the fragment, so
        // two callers cannot both start a request.
        synchronized (this) {
            if (is_loading_data) {
                return;
            }
            is_loading_data = true;
            // cancel(true) allows the running task to be interrupted; a task already cancelled is
            // not cancelled again.
            if(spotify_search_task!=null && !spotify_search_task.isCancelled()) {
                spotify_search_task.cancel(true);
            }

            // The request takes the search text (null for the user's own playlists), the current
            // page number and the Spotify token.
            spotify_search_task = new SpotifyWebScanner.ScanPlaylistTask(this.getUserSearchInput(), page_no, this.getSpotifyToken(), new SpotifyWebScanner.TaskHandler<MusicPlayList,Void>() {
                @Override
                protected void onMyProgressUpdate(MusicPlayList playlist) {
                    list_of_playlists.add(playlist);
                }

                @Override
                protected void onMyPostExecute(Void aVoid) {
                    // Worked trace: the first request uses page 0; when it finishes, page_no
                    // becomes 1, so the next loadMoreSpotifyData call asks for page 1.
                    page_no++;
                    is_loading_data = false;
                    if(listAdapter!=null) {
                        listAdapter.notifyDataSetChanged();
                    }
                }
            });
            spotify_search_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    protected String getUserSearchInput() {
        // In own-playlists mode no search text is used, so null is returned instead of the base
        // input.
        if(!this.is_my_spotify_playlist) {
            return super.getUserSearchInput();
        }
        return null;
    }

    /**
     * Reads list_of_playlists directly, so whatever the tasks append shows after the next
     * notifyDataSetChanged.
     */
    private class PlayListAdapter extends RecyclerView.Adapter<PlayListViewHolder> {
        public PlayListAdapter() {}

        @Override
        public PlayListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new PlayListViewHolder(LayoutInflater.from(getContext()).inflate(R.layout.universal_item_view, parent, false));
        }

        @Override
        public void onBindViewHolder(final PlayListViewHolder viewHolder, int position) {
            final MusicPlayList playList = list_of_playlists.get(position);
            viewHolder.playlist_name.setText(playList.getPlaylistName());
            // For a playlist with 7 entries the second line reads "7 elements".
            String item_count_text = "" + playList.getNumberOfElements() + " elements";
            viewHolder.item_counter.setText(item_count_text);
            // The shared item layout has a large left text and a time field that playlist rows do
            // not use, so both are hidden on every bind.
            viewHolder.huge_icon_text_left.setVisibility(View.INVISIBLE);
            viewHolder.time.setVisibility(View.GONE);

            // image view
            String image_url = playList.getImageURL();
            // A null or empty URL shows the default playlist drawable as the background; otherwise
            // the background and color filter are cleared and Picasso loads the image into the
            // view.
            if(image_url==null || image_url.equals("")) {
                viewHolder.icon.setBackgroundResource(R.drawable.playlist_music);
            } else {
                viewHolder.icon.setBackground(null);
                viewHolder.icon.clearColorFilter();
                Picasso.with(getContext()).load(image_url).into(viewHolder.icon);
            }
            // Tapping anywhere on the row sends that playlist out through broadcastSelection.
            viewHolder.parentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read when the click happens, not captured at bind time,
                    // because the list may have been cleared or refilled since this row was bound.
                    // While it changes the position is NO_POSITION, and the tap selects nothing.
                    int position = viewHolder.getAdapterPosition();
                    if(position != RecyclerView.NO_POSITION) {
                        broadcastSelection(list_of_playlists.get(position));
                    }
                }
            });

            // Without a context the popup button gets no listener, because PopupMenu needs a
            // context.
            if(TabPlaylists.this.getContext()==null) {
                return;
            }

            // set popup menu
            viewHolder.popup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupMenu popup = new PopupMenu(TabPlaylists.this.getContext(), v);
                    //inflate menu
                    popup.getMenuInflater().inflate(R.menu.playlilst_item_popup, popup.getMenu());
                    // Rename and delete go through PlaylistAccessTools with a local playlist ID,
                    // so both are removed from the menu for Spotify rows.
                    if(musicSourceType !=null && musicSourceType == MusicSourceType.SPOTIFY_MUSIC) {
                        popup.getMenu().removeItem(R.id.album_popup_rename_playlist);
                        popup.getMenu().removeItem(R.id.album_popup_delete_playlist);
                    }
                    //implement click listener
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            // When playService is not bound, the click is not handled and returns
                            // false.
                            if(!isBound) { return false; }
                            // A fresh list for each menu click; the scan callbacks fill it and the
                            // post-execute step uses it once.
                            final List<MusicTrack> track_list = new ArrayList<>();
                            final long playlist_ID = playList.getIDLong();
                            switch (menuItem.getItemId()) {
                                case (R.id.album_popup_play_album):
                                    // Play replaces the service's playlist with the scanned tracks
                                    // and starts playback. isBound is checked again when the scan
                                    // finishes, because the service may have unbound in the
                                    // meantime. An empty result changes nothing.
                                    switch (musicSourceType) {
                                        case LOCAL_MUSIC:
                                            new AudioFileScanner.ScanSongsTask(getContext(),playList, new AudioFileScanner.GenericTaskHandler<MusicTrack>() {
                                                @Override
                                                protected void onMyProgressUpdate(MusicTrack track) {
                                                    track_list.add(track);
                                                }

                                                @Override
                                                protected void onMyPostExecute() {
                                                    if(isBound && track_list.size()>0) {
                                                        playService.setPlayList(track_list);
                                                        playService.play();
                                                    }
                                                }
                                            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                            break;
                                        case SPOTIFY_MUSIC:
                                            Toast.makeText(getContext(), "Processing playlist", Toast.LENGTH_LONG).show();
                                            new SpotifyWebScanner.ScanTracksTask(playList.getSpotifyPlaylistTracksURL(), -1, getSpotifyToken(), new SpotifyWebScanner.TaskHandler<MusicTrack, Void>() {
                                                @Override
                                                protected void onMyProgressUpdate(MusicTrack track) {
                                                    track_list.add(track);
                                                }

                                                @Override
                                                protected void onMyPostExecute(Void aVoid) {
                                                    if (isBound && track_list.size() > 0) {
                                                        playService.setPlayList(track_list);
                                                        playService.play();
                                                    }
                                                }
                                            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                            break;
                                    }
                                    return true;
                                // Queue scans the same way but appends through addToPlayList and
                                // reports the count, for example "Added 12 tracks".
                                case (R.id.album_popup_queue_album):
                                    switch (musicSourceType) {
                                        case LOCAL_MUSIC:
                                            new AudioFileScanner.ScanSongsTask(getContext(),playList, new AudioFileScanner.GenericTaskHandler<MusicTrack>() {
                                                @Override
                                                protected void onMyProgressUpdate(MusicTrack track) {
                                                    track_list.add(track);
                                                }

                                                @Override
                                                protected void onMyPostExecute() {
                                                    if(isBound && track_list.size()>0) {
                                                        playService.addToPlayList(track_list);
                                                        Toast.makeText(getContext(),"Added "+track_list.size()+" tracks",Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                            break;
                                        case SPOTIFY_MUSIC:
                                            new SpotifyWebScanner.ScanTracksTask(playList.getSpotifyPlaylistTracksURL(), -1, getSpotifyToken(), new SpotifyWebScanner.TaskHandler<MusicTrack, Void>() {
                                                @Override
                                                protected void onMyProgressUpdate(MusicTrack track) {
                                                    track_list.add(track);
                                                }

                                                @Override
                                                protected void onMyPostExecute(Void aVoid) {
                                                    if (isBound && track_list.size() > 0) {
                                                        playService.addToPlayList(track_list);
                                                        Toast.makeText(getContext(), "Added " + track_list.size() + " tracks", Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                            break;
                                    }
                                    return true;
                                // Shows a text field for the new name; OK with empty text does
                                // nothing. This list is not updated directly here.
                                case (R.id.album_popup_rename_playlist): {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                    builder.setTitle("Title");

                                    // Set up the input
                                    final EditText input = new EditText(getContext());
                                    builder.setView(input);

                                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            new_playlist_name = input.getText().toString();
                                            if (new_playlist_name.length() > 0) {
                                                new PlaylistAccessTools().renamePlaylist(getContext(), (int) playlist_ID, new_playlist_name);
                                            }
                                        }
                                    });
                                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    });

                                    builder.show();
                                }
                                return true;
                                // Asks for confirmation; OK deletes the playlist by its ID, and
                                // Cancel only closes the dialog.
                                case (R.id.album_popup_delete_playlist): {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                    builder.setTitle("Really delete playlist?");

                                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            new PlaylistAccessTools().deletePlaylist(getContext(), (int) playlist_ID);
                                        }
                                    });
                                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    });

                                    builder.show();
                                }
                                return true;
                            }
                            // Any other menu item is reported as not handled.
                            return false;
                        }
                    });

                    // showing popup menu
                    popup.show();
                }
            });
        }

        @Override
        public int getItemCount() {
            // The count follows the list size, so clearing the list and notifying before a reload
            // shows zero rows until the scan finishes.
            return list_of_playlists.size();
        }
    }

    /**
     * Looks up the views of universal_item_view once per holder so that binding does not search
     * the layout again; parentView is the whole row and receives the row click.
     */
    private class PlayListViewHolder extends RecyclerView.ViewHolder {
        TextView playlist_name;
        TextView item_counter;
        TextView huge_icon_text_left;
        TextView time;
        ImageView popup;
        ImageView icon;
        RelativeLayout icon_layout;
        private View parentView;

        PlayListViewHolder(View view) {
            super(view);
            playlist_name = view.findViewById(R.id.universal_item_tv_primary);
            item_counter = view.findViewById(R.id.universal_item_tv_secondary);
            huge_icon_text_left = view.findViewById(R.id.universal_item_tv_left_huge);
            time = view.findViewById(R.id.universal_item_tv_time);
            popup = view.findViewById(R.id.universal_item_iv_vertical_dots);
            icon = view.findViewById(R.id.universal_item_iv_large_icon);
            icon_layout = view.findViewById(R.id.universal_item_icon_layout);
            parentView = view;
        }
    }
}
