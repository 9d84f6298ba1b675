/*
 * Shows a list of music tracks in a fragment tab, filled from a local scan, a Spotify web scan or
 * the bound play service's queue, and lets taps play, queue or remove them. onCreateView reads the
 * arguments that pick the source (playlist, album, source type, queue mode) and restores any list
 * kept in the inherited view model. Otherwise it calls populateListView, which clears track_list
 * and starts an asynchronous scan whose callbacks append tracks and then notify the adapter.
 * track_list is the one list the adapter reads, so every loader changes it in place. Spotify loads
 * are paged through page_no and the inherited is_loading_data flag, and player broadcasts,
 * received only between onResume and onPause, refresh the queue view.
 */
package eu.melvono.scientific.funplayer.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import eu.melvono.scientific.funplayer.AudioFileScanner;
import eu.melvono.scientific.funplayer.Constants;
import eu.melvono.scientific.funplayer.MathTools;
import eu.melvono.scientific.funplayer.MusicAlbum;
import eu.melvono.scientific.funplayer.MusicPlayList;
import eu.melvono.scientific.funplayer.MusicSourceType;
import eu.melvono.scientific.funplayer.MusicTrack;
import eu.melvono.scientific.funplayer.PlaylistAccessTools;
import eu.melvono.scientific.funplayer.PopupGenerator;
import eu.melvono.scientific.funplayer.R;
import eu.melvono.scientific.funplayer.Spotify.SpotifyWebScanner;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Holds what to show (a playlist or album argument, or neither for a search or the play queue) and
 * the list and paging state that the adapter and the loaders share.
 */
public class TabSongs extends TabAudioMaster {
    final String TAG = "TabSongs";
    private MusicPlayList playlist; //data type for the whole fragment
    private MusicAlbum album;       //data type for this fragment
    /**
     * Created once in the constructor and never reassigned; loaders clear and fill it in place, so
     * the adapter, which reads it directly, always sees the current contents.
     */
    private ArrayList<MusicTrack> track_list;
    /**
     * True when the tab mirrors the service's play queue: rows come from playService, swipes
     * remove tracks, and taps select by index instead of replacing the queue.
     */
    private boolean is_play_queue;
    private TrackListAdapter listAdapter;
    private View view;
    /**
     * Spotify paging cursor: -1 asks for an album's or playlist's whole track list in one request,
     * while 0 and up is the next search page, advanced by one after each completed load.
     */
    private int page_no = 0;
    /**
     * Created anew in each onResume and unregistered in onPause, so the field holds the receiver
     * that is currently registered.
     */
    private BroadcastReceiver broadcastReceiver;
    /**
     * The Spotify load this tab started last, kept so that a newer load can cancel it.
     */
    private SpotifyWebScanner.ScanTracksTask spotify_search_task;


    /**
     * Fragments are recreated through a public no-argument constructor, so state starts here as a
     * non-queue tab with an empty list, and onCreateView sets the rest from the arguments.
     */
    public TabSongs() {
        super();
        is_play_queue = false;
        track_list = new ArrayList<>();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // Without a container or context no view is built, and the adapter, list view and status
        // bar are left unset.
        if (container == null || getContext()==null) return null;

        view = inflater.inflate(R.layout.tab_songs, container, false);
        RecyclerView myrv = view.findViewById(R.id.tab_songs_track_list);
        myrv.addItemDecoration(new SimpleDividerItemDecoration(getContext()));
        listAdapter = new TrackListAdapter();
        myrv.setAdapter(listAdapter);
        // The layout manager is stored in an inherited field rather than a local.
        layoutManager = new LinearLayoutManager(getContext());
        myrv.setLayoutManager(layoutManager);
        myrv.addOnScrollListener(onScrollListenerRecycle);


        //fragment arguments
        if (getArguments() != null) {
            // Arguments are read in this order, so a later one wins: a Spotify playlist sets the
            // Spotify source, an album then sets its own type, and an explicit musicSourceType
            // replaces both. For example, a local album sent with musicSourceType SPOTIFY_MUSIC
            // ends as SPOTIFY_MUSIC.
            if (getArguments().containsKey("playlist")) {
                playlist = getArguments().getParcelable("playlist");
                if (playlist != null && playlist.isSpotifyPlaylist()) musicSourceType = MusicSourceType.SPOTIFY_MUSIC;
            }
            if (getArguments().containsKey("album")) {
                album = getArguments().getParcelable("album");
                if (album != null) musicSourceType = album.getMusicDataType();
            }
            if (getArguments().containsKey("musicSourceType")) {
                musicSourceType = getArguments().getParcelable("musicSourceType");
                Log.d(TAG, "Received parcel with music source type: " + musicSourceType);
            }
            if (getArguments().containsKey("is_play_queue")) {
                is_play_queue = getArguments().getBoolean("is_play_queue", false);
                // Swiping is attached only in queue mode, where a swipe maps onto a removal from
                // the service playlist.
                if (is_play_queue) {
                    ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
                    itemTouchHelper.attachToRecyclerView(myrv);
                }
            }
        }

        //usually this should be assigned, if not then
        //restore list after rotation or bring from service
        //(a view recreated on the same instance still holds its list, the one the view model keeps)
        ArrayList<MusicTrack> tracksFromList = listViewModel.getTrackList();
        // The kept list is copied only into an empty track_list, so a list this instance still
        // holds is not doubled; the page number comes back with it so Spotify paging resumes where
        // it stopped.
        if (tracksFromList != null && !tracksFromList.isEmpty() && track_list.isEmpty()) {
            track_list.addAll(tracksFromList);
            page_no = listViewModel.getTrackListPageNo();
            listAdapter.notifyDataSetChanged();
        }

        // A fresh load starts only when nothing was restored; in queue mode it fills nothing until
        // the service is bound.
        if (track_list.isEmpty()) populateListView();


        // Runs after the arguments are read, because the bar's text and menu depend on album and
        // playlist.
        configureStatusBar();
        Log.d(TAG, "creating Songs tab fragment");
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();


        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra gives -1, which matches no case and is ignored, and so is every
                // message while the service is unbound.
                int message = intent.getIntExtra("message", -1);
                if(!isBound) return;
                switch (message) {
                    // Once the player is ready the queue view reloads from the service, and any
                    // view redraws so that the playing row's highlight is current.
                    case Constants.FUN_PLAYER_IS_READY:
                        if (is_play_queue) populateListView();
                        if(listAdapter!=null) listAdapter.notifyDataSetChanged();
                        break;

                    case Constants.FUN_PLAYER_PLAY_QUEUE_CHANGED:
                        if (is_play_queue) {
                            populateListView();
                            listAdapter.notifyDataSetChanged();
                        }
                        break;
                }
            }
        };

        final IntentFilter filter = new IntentFilter(Constants.FUNPLAYER_BROADCASTS);
        // Must stay paired with the unregister in onPause; registering again without it would
        // leave the older receiver registered with no field pointing to it.
        Objects.requireNonNull(getActivity()).registerReceiver(broadcastReceiver, filter);
    }

    @Override
    public void onPause() {
        super.onPause();
        Objects.requireNonNull(getActivity()).unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The list and page go to the inherited view model, where onCreateView looks for them when
        // the view is rebuilt.
        listViewModel.setTrackList(track_list);
        listViewModel.setTrackListPageNo(page_no);
    }

    /**
     * Picks what the Spotify scan queries: a Spotify playlist's tracks URL first, then a Spotify
     * album's tracks URL, and otherwise the user's search text.
     */
    private String generateSpotifySearchString() {
        String req_url;
        if (playlist != null && playlist.isSpotifyPlaylist()) {
            req_url = playlist.getSpotifyPlaylistTracksURL();
        } else if (album != null && album.getMusicDataType() == MusicSourceType.SPOTIFY_MUSIC) {
            req_url = album.getSpotifyAlbumTracksURL();
        } else {
            req_url = getUserSearchInput();
        }
        return req_url;
    }

    @Override
    protected void populateListView() {
        // Outside the queue the source type chooses the scanner, and any other type leaves the
        // list as it is. In queue mode the list is replaced by the service's playlist, but only
        // while bound and when that playlist exists.
        if (!is_play_queue) {
            switch (musicSourceType) {
                case LOCAL_MUSIC:
                    populateListViewLocalScan();
                    break;
                case SPOTIFY_MUSIC:
                    populateListViewSpotifyScan();
                    break;
            }
        } else {
            if (isBound && playService.getPlayList() != null) {
                track_list.clear();
                track_list.addAll(playService.getPlayList());
                listAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onBindToService() {
        // The queue view can only be filled once bound, so binding triggers the load that
        // onCreateView could not complete.
        super.onBindToService();
        if (is_play_queue) populateListView();
    }

    private void populateListViewLocalScan() {
        track_list.clear();
        if(listAdapter!=null) listAdapter.notifyDataSetChanged();
        // The album is scanned when there is one, else the playlist, else null is passed to the
        // scanner.
        Object current_album = album;
        if (current_album == null && playlist!=null) current_album = playlist;
        new AudioFileScanner.ScanSongsTask(getContext(), current_album, new AudioFileScanner.GenericTaskHandler<MusicTrack>() {
            @Override
            protected void onMyProgressUpdate(MusicTrack track) {
                // Tracks are appended as they arrive, but the adapter is told only when the scan
                // ends (and of the clear before it, at once).
                track_list.add(track);
            }

            @Override
            protected void onMyPostExecute() {
                listAdapter.notifyDataSetChanged();
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Clears the list and resets paging for a fresh Spotify query: the whole list (-1) for an
     * album or playlist, the first page (0) for a search.
     */
    private void populateListViewSpotifyScan() {
        Log.d(TAG, "populating list view...");

        refreshTokenIfNecessary();
        track_list.clear();
        // The adapter learns of the clear at once, so the emptied list shows before any new track
        // arrives.
        if(listAdapter!=null) listAdapter.notifyDataSetChanged();
        if (album != null || playlist != null) {
            //Scan All songs for album or playlist
            page_no = -1;
        } else {
            //Scan a more limited amount of songs for search
            page_no = 0;
        }

        // A load still running is replaced by this one.
        is_loading_data = false;
        loadMoreSpotifyData();
    }

    @Override
    protected void loadMoreSpotifyData() {
        synchronized (this) {
            // An album or playlist (page -1) arrives in one load, so once it has tracks no more
            // loads start; a paged search is never marked complete here. An empty single-page
            // result leaves this false, so a later call tries again.
            boolean full_list_loaded = page_no == -1 && !track_list.isEmpty();
            if (!is_loading_data && !full_list_loaded) {
                Log.d(TAG, "loading more data - page " + page_no);
                // Set before the task starts so that calls arriving while it runs skip the load;
                // onMyPostExecute clears it.
                is_loading_data = true;
                // Each TabSongs has its own spotify_search_task, so a load here leaves the loads
                // of the other instances (the search's tab, an album's tracks) running.
                if(spotify_search_task!=null && !spotify_search_task.isCancelled()) spotify_search_task.cancel(true);
                // The query, page and token are read now, so a later change to the search text
                // needs a new load to take effect.
                spotify_search_task = new SpotifyWebScanner.ScanTracksTask(generateSpotifySearchString(),
                        page_no, getSpotifyToken(),
                        new SpotifyWebScanner.TaskHandler<MusicTrack, Void>() {
                    @Override
                    protected void onMyProgressUpdate(MusicTrack track) {
                        //improve find track art if not present
                        if ((track.getImageURL() == null || !URLUtil.isValidUrl(track.getImageURL()))
                                && album != null) {
                            // A track with no valid image URL takes the album's artwork URL and
                            // album name; in a search, with no album, it keeps what it had.
                            track.setArtworkURL(album.getArtworkURL());
                            track.setAlbum(album.getName());
                        }

                        // Tracks with no URI are never added to the list.
                        if(track.getTrackURI()!=null) {
                            track_list.add(track);
                            Log.d(TAG, "Spotify: " + track);
                        }
                    }

                    @Override
                    protected void onMyPostExecute(Void result) {
                        // Example: a search that started at page 0 moves to page 1 after its first
                        // load, so the next call asks for page 1. An album's -1 stays as it is,
                        // which together with a non-empty list blocks further loads.
                        if (page_no >= 0) { //load more pages
                            page_no += 1;
                        } //else, having one single page, not getting any more
                        // Clearing the flag only after the page number has moved lets the next
                        // call fetch the following page.
                        is_loading_data = false;
                        if(listAdapter!=null) listAdapter.notifyDataSetChanged();
                    }
                });
                // The thread pool executor lets this scan run alongside other AsyncTasks instead
                // of queuing behind them.
                spotify_search_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }


    /**
     * Fills the bar above the list for an album or playlist and wires its overflow button to play,
     * queue or save the whole collection; for a search or the queue the bar is hidden.
     */
    private void configureStatusBar() {
        RelativeLayout status_bar = view.findViewById(R.id.song_list_status_bar);
        TextView status_text = view.findViewById(R.id.song_list_status_text);
        ImageButton status_more_button = view.findViewById(R.id.song_list_status_more_button);

        if (album == null && playlist == null) {
            //hide status bar if not album or playlist
            if (status_bar != null) status_bar.setVisibility(View.GONE);
        } else if (status_text != null && status_more_button != null) {
            // Example: album name A by artist B shows "A - B"; a playlist named P replaces that
            // text with "Playlist: P".
            String text = album != null? album.getName() + " - " + album.getArtist() : "";
            text = (playlist != null) ? "Playlist: " + playlist.getPlaylistName() : text;
            status_text.setText(text);
            // Without a context the text is still set, but the button gets no listener.
            if(getContext() == null) return;
            status_more_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {

                    if (getContext() == null) return;

                    PopupMenu popupmenu = new PopupMenu(getContext(), v);
                    //generate popup menu items
                    if (playlist != null) {
                        popupmenu.getMenuInflater().inflate(R.menu.playlilst_item_popup,
                                popupmenu.getMenu());
                        // The playlist menu shown here drops its rename and delete items.
                        popupmenu.getMenu().removeItem(R.id.album_popup_rename_playlist);
                        popupmenu.getMenu().removeItem(R.id.album_popup_delete_playlist);
                    } else {
                        popupmenu.getMenuInflater().inflate(R.menu.album_item_popup,
                                popupmenu.getMenu());
                        // Adding the whole album to a playlist is offered only for local music.
                        if (musicSourceType != MusicSourceType.LOCAL_MUSIC)
                            popupmenu.getMenu().removeItem(R.id.album_popup_add_album_to_playlist);
                    }

                    popupmenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            // This local track_list hides the fragment's field, so each click
                            // collects tracks into a list of its own and leaves the visible list
                            // untouched.
                            final List<MusicTrack> track_list = new ArrayList<>();
                            if (!isBound) return false;
                            // Scans use the album when there is one, else the playlist.
                            final Object data_source = album != null ? album : playlist;

                            switch (item.getItemId()) {
                                case R.id.album_popup_add_album_to_playlist:

                                    PopupMenu popup = null;
                                    // Only a local album yields an add-to-playlist popup; any
                                    // other source gets the toast and false.
                                    if (album != null && album.getMusicDataType() == MusicSourceType.LOCAL_MUSIC) {
                                        popup = new PopupGenerator().getAddToPlaylistPopup(getContext(), v, album);
                                    }
                                    if (popup != null) {
                                        popup.show();
                                        return true;
                                    } else {
                                        Toast.makeText(getContext(), "Sorry - feature not implemented yet",
                                                Toast.LENGTH_SHORT).show();
                                        return false;
                                    }

                                case R.id.album_popup_play_album:

                                    // Each source scans the full collection, then replaces the
                                    // service playlist with it and starts playing; the Spotify
                                    // scan passes page -1 to get every track in one load.
                                    switch (musicSourceType) {
                                        case LOCAL_MUSIC:
                                            new AudioFileScanner.ScanSongsTask(getContext(), data_source, new AudioFileScanner.GenericTaskHandler<MusicTrack>() {
                                                @Override
                                                protected void onMyProgressUpdate(MusicTrack track) {
                                                    track_list.add(track);
                                                }

                                                @Override
                                                protected void onMyPostExecute() {
                                                    for (MusicTrack track : track_list) Log.d(TAG, track.toString());
                                                    if (isBound) {
                                                        // The bound check is repeated because the scan ends
                                                        // later and the service may have been unbound by
                                                        // then.
                                                        playService.setPlayList(track_list);
                                                        playService.play();
                                                    }
                                                }
                                            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                            break;
                                        case SPOTIFY_MUSIC:
                                            // Queries the same string as the visible list, so a
                                            // Spotify playlist or album plays its own tracks.
                                            new SpotifyWebScanner.ScanTracksTask(generateSpotifySearchString(),
                                                    -1, getSpotifyToken(),
                                                    new SpotifyWebScanner.TaskHandler<MusicTrack, Void>() {
                                                @Override
                                                protected void onMyProgressUpdate(MusicTrack track) {
                                                    track_list.add(track);
                                                }

                                                @Override
                                                protected void onMyPostExecute(Void result) {
                                                    playService.setPlayList(track_list);
                                                    playService.play();
                                                }
                                            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                            break;
                                    }

                                    return true;

                                case R.id.album_popup_queue_album:

                                    // Same scans as for play, but the tracks are appended to the
                                    // service playlist and the count is shown.
                                    switch (musicSourceType) {
                                        case LOCAL_MUSIC:
                                            new AudioFileScanner.ScanSongsTask(getContext(), data_source, new AudioFileScanner.GenericTaskHandler<MusicTrack>() {
                                                @Override
                                                protected void onMyProgressUpdate(MusicTrack track) {
                                                    track_list.add(track);
                                                }

                                                @Override
                                                protected void onMyPostExecute() {
                                                    if (isBound) {
                                                        playService.addToPlayList(track_list);
                                                        Toast.makeText(getContext(), "Added " + track_list.size() + " tracks",
                                                                Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                            break;
                                        case SPOTIFY_MUSIC:
                                            new SpotifyWebScanner.ScanTracksTask(generateSpotifySearchString(),
                                                    -1, getSpotifyToken(),
                                                    new SpotifyWebScanner.TaskHandler<MusicTrack, Void>() {
                                                @Override
                                                protected void onMyProgressUpdate(MusicTrack track) {
                                                    track_list.add(track);
                                                }

                                                @Override
                                                protected void onMyPostExecute(Void result) {
                                                    playService.addToPlayList(track_list);
                                                    Toast.makeText(getContext(),
                                                            "Added " + track_list.size() + " tracks",
                                                            Toast.LENGTH_SHORT).show();
                                                }
                                            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                            break;
                                    }

                                    return true;
                            }
                            return false;
                        }
                    });
                    popupmenu.show();
                }
            });
        }
    }


    //TODO:
    // move onscreen highlight upon song change

    ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0,
            ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
        // No drag direction was given to the callback, so no drag starts, and returning false
        // leaves the rows where they are.
        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            Toast.makeText(getContext(), "on Move", Toast.LENGTH_SHORT).show();
            return false;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
            // In queue mode the list is an in-order copy of the service playlist, so the row's
            // adapter position is also its playlist index.
            int pos = viewHolder.getAdapterPosition();
            if (isBound) playService.removeFromPlaylist(pos);
            // Reloads from the service so the list matches the queue after the removal.
            populateListView();
        }
    };


    /**
     * Looks up each row's views once so that binding only sets values; parentView is the whole row
     * and takes the tap.
     */
    private class TrackListViewHolder extends RecyclerView.ViewHolder
    {
        private TextView title;
        private TextView artist;
        private TextView time;
        private TextView huge_icon_text_left;

        private ImageView popup;
        private ImageView icon;
        private RelativeLayout main_layout;
        private View parentView;
        TrackListViewHolder(View itemView)
        {
            super(itemView);
            title = itemView.findViewById(R.id.universal_item_tv_primary);
            artist = itemView.findViewById(R.id.universal_item_tv_secondary);
            time = itemView.findViewById(R.id.universal_item_tv_time);
            huge_icon_text_left = itemView.findViewById(R.id.universal_item_tv_left_huge);
            popup = itemView.findViewById(R.id.universal_item_iv_vertical_dots);
            icon = itemView.findViewById(R.id.universal_item_iv_large_icon);
            main_layout = itemView.findViewById(R.id.universal_item_view);

            parentView = itemView;
        }
    }


    /**
     * Draws straight from track_list, so each loader's notifyDataSetChanged shows what it has
     * added so far.
     */
    private class TrackListAdapter extends RecyclerView.Adapter<TrackListViewHolder>
    {

        @Override
        public TrackListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            LayoutInflater inflater = LayoutInflater.from(getContext());
            View view = inflater.inflate(R.layout.universal_item_view, parent, false);
            return new TrackListViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final TrackListViewHolder viewHolder, int i)
        {
            final MusicTrack musicTrack = track_list.get(i);
            viewHolder.title.setText(musicTrack.getTitle());
            // The second line joins artist and album, e.g. artist B and album A give "B - A".
            String artist_album_txt = musicTrack.getArtist() + " - " + musicTrack.getAlbum();
            viewHolder.artist.setText(artist_album_txt);

            // The duration is cut to an int before MathTools formats it.
            int dur = (int) musicTrack.getDuration();
            viewHolder.time.setText(new MathTools().convertTimeToString(dur));

            viewHolder.huge_icon_text_left.setVisibility(View.GONE); //TODO make visible on large spaced display?

            //load album art
            String artwork_url = musicTrack.getImageURL();
            // Artwork loads only for a non-empty URL; without one a recycled row drops the
            // artwork it showed. Local music hides the icon entirely, whatever was loaded.
            if(artwork_url != null && !artwork_url.equals(""))
            {
                viewHolder.icon.setBackground(null);
                viewHolder.icon.clearColorFilter();
                Picasso.with(getContext()).load(artwork_url).into(viewHolder.icon);
            }
            else
            {
                Picasso.with(getContext()).cancelRequest(viewHolder.icon);
                viewHolder.icon.setImageDrawable(null);
            }
            if(musicSourceType == MusicSourceType.LOCAL_MUSIC) viewHolder.icon.setVisibility(View.GONE);


            //highlight playing song
            //TODO alpha anim!
            if(isBound && musicTrack.equals(playService.getCurrentSong()))
            {
                // The row equal to the service's current song is drawn orange and every other row
                // white, so a recycled row loses any old highlight.
                viewHolder.main_layout.setBackgroundColor(getResources().getColor(R.color.fun_player_orange));
                Log.d(TAG, "Highlighting: " + musicTrack);
            }
            else
            {
                viewHolder.main_layout.setBackgroundColor(getResources().getColor(R.color.white));
            }




            viewHolder.parentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // A tap before the play service is bound does nothing, as the popup does, and
                    // so does a tap while the list changes (no adapter position).
                    if (!isBound || viewHolder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    if (!is_play_queue) {

                        // Lists under 300 tracks become the whole service playlist, starting at
                        // the tapped row; the service gets a copy, so a new search or scan of
                        // this list leaves the queue as it is. Longer lists queue only the tapped
                        // track.
                        if (track_list.size() < 300) {
                            //add all songs to playlist AND set the current one
                            playService.setPlayList(new ArrayList<>(track_list), viewHolder.getAdapterPosition());

                        } else {
                            int index = viewHolder.getAdapterPosition();
                            // The position is checked against the list size before the track is
                            // read.
                            if (index >= 0 && index < track_list.size()) {
                                MusicTrack track = track_list.get(viewHolder.getAdapterPosition());
                                playService.setPlayList(track);
                            }
                        }
                    } else {
                        // In the queue the row index is the queue index, so the tap only selects a
                        // song within the existing queue.
                        playService.selectSongWithGivenIndex(viewHolder.getAdapterPosition());
                    }

                    // Every tap path ends in play, then a redraw so that the highlight follows the
                    // new current song.
                    playService.play();
                    listAdapter.notifyDataSetChanged();

                }
            });

            if (getContext() == null) return;

            // The queue hides the per-row menu but keeps its space, and returns before any menu is
            // wired.
            if(is_play_queue) {
                viewHolder.popup.setVisibility(View.INVISIBLE);
                return;
            }

            viewHolder.popup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    PopupMenu popup = new PopupMenu(getContext(), v);
                    // Songs in a playlist get the extended menu; for Spotify tracks outside a
                    // playlist the add-to-playlist item is removed.
                    if (playlist != null) {
                        popup.getMenuInflater().inflate(R.menu.song_item_popup_extended,
                                popup.getMenu());
                    } else {
                        popup.getMenuInflater().inflate(R.menu.song_item_popup,
                                popup.getMenu());
                        if(musicSourceType == MusicSourceType.SPOTIFY_MUSIC) //TODO: make a playlist to hold saved spotify songs here?
                            popup.getMenu().removeItem(R.id.song_popup_add_to_playlist);
                    }

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {

                            if(!isBound) return false;
                            switch (item.getItemId()) {
                                case R.id.song_popup_play_song:
                                    // Playing one song replaces the whole service playlist with
                                    // that single track.
                                    playService.setPlayList(musicTrack);
                                    playService.play();
                                    return true;

                                case R.id.song_popup_remove_from_playlist:
                                    // The track's song id and the playlist id go to
                                    // PlaylistAccessTools, and the list is then reloaded from its
                                    // source to show the removal.
                                    int song_id_in_playlist = musicTrack.getSongID(); // TODO what if getID returns hash?
                                    int playlist_id = (int) playlist.getIDLong();
                                    new PlaylistAccessTools().removeFileFromPlaylist(getContext(),
                                            song_id_in_playlist, playlist_id);
                                    populateListView();
                                    return true;

                                case R.id.song_popup_add_to_playlist:

                                    PopupMenu popup = new PopupGenerator().getAddToPlaylistPopup(getContext(), v, musicTrack);
                                    popup.show();
                                    return true;

                                case R.id.song_popup_queue_song:
                                    Toast.makeText(getContext(), "Added track", Toast.LENGTH_SHORT).show();
                                    // Appends the one track to the end of the service playlist.
                                    playService.addToPlayList(musicTrack);
                                    return true;
                            }
                            return false;
                        }
                    });
                    popup.show();

                }
            });
        }
        @Override
        public int getItemCount() {
            // The row count follows track_list's current size, whichever loader last changed it.
            return track_list.size();
        }
    }
}
