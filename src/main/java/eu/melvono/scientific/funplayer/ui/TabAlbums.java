/*
 * Shows a grid of albums from local files or from Spotify, optionally limited to one artist passed
 * in the fragment arguments. onCreateView sets the column count from the screen size and reads the
 * arguments. It then either restores the list and page number kept in listViewModel or starts a
 * query through populateListView. A local query streams albums from a scan task into album_list. A
 * Spotify query is paged: each loadMoreSpotifyData call fetches page page_no, and is_loading_data
 * allows only one request at a time. The adapter binds album cards, broadcasts the tapped album,
 * and gives each card a popup menu that queues or plays the album's tracks through the play
 * service or offers an add-to-playlist dialog.
 */
package eu.melvono.scientific.funplayer.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import eu.melvono.scientific.funplayer.Artist;
import eu.melvono.scientific.funplayer.AudioFileScanner;
import eu.melvono.scientific.funplayer.MP3TagTools;
import eu.melvono.scientific.funplayer.MusicAlbum;
import eu.melvono.scientific.funplayer.MusicSourceType;
import eu.melvono.scientific.funplayer.MusicTrack;
import eu.melvono.scientific.funplayer.PopupGenerator;
import eu.melvono.scientific.funplayer.R;
import eu.melvono.scientific.funplayer.Spotify.SpotifyWebScanner;

import java.util.ArrayList;
import java.util.List;

public class TabAlbums extends TabAudioMaster {

    private final String TAG = TabAlbums.class.getSimpleName();

    /**
     * Set from the arguments. While non-null, local scans are limited to this artist's name and
     * Spotify pages come from the artist's albums URL instead of the search input.
     */
    private Artist artist = null;               // in the case of 'albums-of-an-artist' browser
    private View view = null;
    /**
     * Next Spotify page to request: reset to 0 by a new Spotify query and increased by one after
     * each page finishes.
     */
    private int page_no = 0;
    /**
     * Backing list of the adapter: scan tasks append to it, queries clear it, and
     * onSaveInstanceState hands it to listViewModel.
     */
    private ArrayList<MusicAlbum> album_list = new ArrayList<>();
    private AlbumListAdapter listAdapter;

    /**
     * This tab's own Spotify scan task: a load in another TabAlbums (an artist's albums beside the
     * search's tab) does not cancel it.
     */
    private SpotifyWebScanner.ScanAlbumsTask spotify_search_task;
    /**
     * The running local scan, kept so a new local query can cancel it before another scan fills
     * the same list.
     */
    private AudioFileScanner.ScanAlbumsTask local_search_task;

    private int numberOfColumns = 2;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        if (viewGroup == null) {
            return null;
        }

        view = layoutInflater.inflate(R.layout.tab_albums, viewGroup, false);

        // Only the size bits of screenLayout are compared: an xlarge screen gets 4 columns, a
        // large one 3, and every other size 2.
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            numberOfColumns = 4;
        } else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            numberOfColumns = 3;
        } else {
            numberOfColumns = 2;
        }

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.albumlistView);
        listAdapter = new AlbumListAdapter();
        recyclerView.setAdapter(listAdapter);
        layoutManager = new GridLayoutManager(getContext(), numberOfColumns);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnScrollListener(onScrollListenerRecycle);


        // Order matters here: an artist tied to Spotify switches the source to Spotify first, and
        // an explicit musicSourceType argument read afterwards overrides that choice.
        if (getArguments() != null) {
            if (getArguments().containsKey("artist")) {
                artist = getArguments().getParcelable("artist");
                // check if the artist is not null and is associated with spotify
                if (artist != null && artist.isSpotifyArtist()) {
                    musicSourceType = MusicSourceType.SPOTIFY_MUSIC;
                }
            }

            if (getArguments().containsKey("musicSourceType")) {
                musicSourceType = getArguments().getParcelable("musicSourceType");
                Log.d(TAG, "Received parcel with music player mode: " + musicSourceType);
            }
        }
        // Runs after the arguments are read, because whether the status bar shows depends on
        // artist.
        configureStatusBar();

        Log.d(TAG, "creating Album fragment with artist " + artist);
        // Albums and the page number kept in listViewModel are reused, so a recreated view shows
        // the same list without a new query. Spotify paging then continues from the saved page.
        // A view recreated on the same instance still holds its list (the one the view model
        // keeps), so nothing is restored into it.
        ArrayList<MusicAlbum> album_list_recycled = listViewModel.getAlbumList();
        if (album_list_recycled != null && !album_list_recycled.isEmpty() && album_list.isEmpty()) {
            album_list.addAll(album_list_recycled);
            page_no = listViewModel.getAlbumListPageNo();
            listAdapter.notifyDataSetChanged();
        }

        // A query runs only when the list is still empty; a restored list is shown as it is.
        if (album_list.isEmpty()) {
            populateListView();
        } else {
            Log.d(TAG, "Recycling list adapter");
        }
        listAdapter.notifyDataSetChanged();
        return view;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // save list of albums
        listViewModel.setAlbumList(album_list);
        listViewModel.setAlbumListPageNo(page_no);
    }

    // --------------------------- populating list view ---------------------------
    @Override
    protected void populateListView() {
        Log.d(TAG, "populating grid view...");
        // Source types other than local and Spotify leave the list as it is.
        switch (musicSourceType) {
            case LOCAL_MUSIC:
                queryLocalAlbums();
                break;
            case SPOTIFY_MUSIC:
                querySpotifyAlbums();
                break;
            default:
                break;
        }
    }

    private void queryLocalAlbums() {
        String artist_name;

        // Without an artist, the scan task receives a null name.
        if (artist != null) {
            artist_name = artist.getName();
        } else {
            artist_name = null;
        }

        // Clearing and notifying before the scan starts empties the grid at once, so albums from
        // an earlier query never mix with the new results.
        if (album_list != null) {
            album_list.clear();
        }
        if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
        }

        // An earlier local scan still running is cancelled before the field is replaced.
        if (local_search_task != null && !local_search_task.isCancelled()) {
            local_search_task.cancel(true);
        }

        local_search_task = new AudioFileScanner.ScanAlbumsTask(getContext(), artist_name, new AudioFileScanner.GenericTaskHandler<MusicAlbum>() {
            @Override
            protected void onMyProgressUpdate(MusicAlbum genericMusicData) {
                // Each album found is appended and the grid is refreshed immediately, so results
                // appear one by one during the scan.
                if (listAdapter != null) {
                    album_list.add(genericMusicData);
                    listAdapter.notifyDataSetChanged();
                }
            }

            @Override
            protected void onMyPostExecute() {
                Log.d(TAG, "... done populating grid view");
            }
        });
        // The thread pool executor lets this scan run alongside other AsyncTasks instead of
        // waiting in the default serial queue.
        local_search_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void querySpotifyAlbums() {
        // The token is refreshed first, because loadMoreSpotifyData gives up without a Spotify
        // token.
        refreshTokenIfNecessary();
        if (album_list != null) {
            album_list.clear();
        }
        if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
        }
        // Resetting the page counter means the first page is requested again, and a page still
        // loading is replaced.
        page_no = 0;        // restart list
        is_loading_data = false;
        loadMoreSpotifyData();
    }

    @Override
    protected void loadMoreSpotifyData() {
        // The lock together with is_loading_data allows one page request at a time. Calls made
        // while a page is loading do nothing, and the flag is cleared in onMyPostExecute or by a
        // new query.
        // When the token is null it returns before setting the flag, so a later call can try
        // again.
        synchronized (this) {
            if (!is_loading_data) {
                String urlRequest;
                // Artist browsing pages through the artist's albums URL; otherwise the user's
                // search input is used as the request.
                if (artist != null) {
                    urlRequest = artist.getSpotifyAlbumsURL();
                } else {
                    urlRequest = getUserSearchInput();
                }

                String spotify_token = getSpotifyToken();
                if (spotify_token == null) {
                    return;     // spotify token not initialized
                }

                // A page task of this tab still running is cancelled before a new one takes its
                // place in the field.
                if (spotify_search_task != null && !spotify_search_task.isCancelled()) {
                    spotify_search_task.cancel(true);
                }

                // The flag is set before the task starts, so scroll-triggered calls made meanwhile
                // skip the request.
                is_loading_data = true;
                if (spotify_search_task != null && !spotify_search_task.isCancelled()) {
                    spotify_search_task.cancel(true);
                }
                spotify_search_task = new SpotifyWebScanner.ScanAlbumsTask(urlRequest, page_no, spotify_token, new SpotifyWebScanner.TaskHandler<MusicAlbum, Void>() {
                    @Override
                    protected void onMyProgressUpdate(MusicAlbum genericMusicData) {
                        // Albums are only appended here; the grid is refreshed once per page in
                        // onMyPostExecute.
                        album_list.add(genericMusicData);
                    }

                    @Override
                    protected void onMyPostExecute(Void param) {
                        // For example, a new query requests page 0; when it finishes page_no
                        // becomes 1, so the next call fetches page 1.
                        page_no++;          // ready for loading next page
                        is_loading_data = false;
                        if (listAdapter != null) {
                            listAdapter.notifyDataSetChanged();
                        }
                    }
                });
                spotify_search_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    private void configureStatusBar() {
        // this is only needed in the case where we show only the albums of an artist
        RelativeLayout status_bar = (RelativeLayout) view.findViewById(R.id.albumListStatusBar);
        // The bar is shown with the artist's name only in artist browsing; otherwise it is hidden.
        if (artist != null) {
            TextView textView = (TextView) view.findViewById(R.id.albumListStatusText);
            ImageButton buttonView = (ImageButton) view.findViewById(R.id.albumListStatusButton);
            // If either view is missing from the layout, the bar is left unchanged and no close
            // action is set.
            if (textView == null || buttonView == null) {
                return;
            }
            textView.setText("Artist: " + artist.getName());
            buttonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing artist does not reload the list; later queries and page loads read
                    // artist and therefore no longer use the artist filter or the artist's albums
                    // URL.
                    artist = null;
                    // hide and free space used by the status bar
                    if (status_bar != null) {
                        status_bar.setVisibility(RelativeLayout.GONE);
                    }
                }
            });
        } else {
            // no artist is searched for, hide status bar
            if (status_bar != null) {
                status_bar.setVisibility(RelativeLayout.GONE);
            }
        }
    }

    /**
     * Caches the card's child views so binding does not search the layout again; parentView
     * receives the click that selects the album.
     */
    private class AlbumViewHolder extends RecyclerView.ViewHolder {
        ImageView artwork;
        TextView album;
        TextView numSongs;
        TextView tracks;
        TextView artist;
        ImageView popup;
        private View parentView;

        AlbumViewHolder(View view) {
            super(view);

            parentView = view;

            album = (TextView) view.findViewById(R.id.tv_album_item_title);
            artist = (TextView) view.findViewById(R.id.tv_album_item_artist);
            numSongs = (TextView) view.findViewById(R.id.tv_album_item_numSongs);
            tracks = (TextView) view.findViewById(R.id.tv_album_card_view_tracks);
            artwork = (ImageView) view.findViewById(R.id.iv_album_item_artwork);
            popup = (ImageView) view.findViewById(R.id.iv_album_item_popup);
        }
    }

    private class AlbumListAdapter extends RecyclerView.Adapter<AlbumViewHolder> {

        @Override
        public AlbumViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            LayoutInflater layoutInflater = LayoutInflater.from(getContext());
            View view = layoutInflater.inflate(R.layout.album_card_view, parent, false);
            return new AlbumViewHolder(view);
        }

        @Override
        public void onBindViewHolder(AlbumViewHolder holder, int position) {
            // position indexes album_list directly, which getItemCount also reads, so the two stay
            // in step.
            MusicAlbum musicAlbum = album_list.get(position);
            holder.album.setText(musicAlbum.getName());
            holder.artist.setText(musicAlbum.getArtist());
            // The numSongs text is set for every album, but for Spotify albums it is overwritten
            // below with the album type.
            holder.numSongs.setText(musicAlbum.getNumSongs());

            final AlbumViewHolder viewHolder = holder;

            Bitmap bitmap = null;
            String artworkURL = musicAlbum.getArtworkURL();
            // Remains -1 unless a local artwork path exists; then it becomes the grid column width
            // in pixels, the size passed to the artwork decoder.
            int image_size = -1;
            switch (musicAlbum.getMusicDataType()) {
                case LOCAL_MUSIC:
                    if (artworkURL != null) {
                        image_size = getResources().getDimensionPixelSize(R.dimen.grid_view_column_width);
                        bitmap = new MP3TagTools().getAlbumArtwork(artworkURL, image_size);
                    }
                    // Local albums without an artwork path, or whose artwork cannot be read, show
                    // the default artwork.
                    if (bitmap != null) {
                        holder.artwork.setImageBitmap(bitmap);
                    } else {
                        holder.artwork.setImageResource(R.drawable.default_artwork);
                    }
                    break;
                case SPOTIFY_MUSIC:
                    String album_type = musicAlbum.getSpotifyAlbumType();
                    // The album type is capitalised for display, for example "ALBUM" becomes
                    // "Album" and "single" becomes "Single".
                    album_type = album_type.substring(0, 1).toUpperCase() + album_type.substring(1).toLowerCase();
                    holder.numSongs.setText(album_type);
                    // The tracks label is hidden for Spotify cards, because the numSongs field
                    // shows the album type instead.
                    holder.tracks.setVisibility(View.INVISIBLE);
                    // With an empty artwork URL no image is loaded into this holder's artwork
                    // view.
                    if (!artworkURL.equals("")) {
                        viewHolder.artwork.clearColorFilter();
                        Picasso.with(getContext())
                                .load(artworkURL)
                                .resize(200, 200)
                                .into(holder.artwork);
                    }
                    break;
            }

            viewHolder.parentView.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The position is read at click time instead of using the bound
                            // position, so clicks still hit the right album after items shift.
                            // While the list changes it is NO_POSITION, and the tap selects nothing.
                            int position = viewHolder.getAdapterPosition();
                            if (position == RecyclerView.NO_POSITION) return;
                            MusicAlbum musicAlbum = album_list.get(position);
                            broadcastSelection(musicAlbum);
                        }
                    }
            );

            // Without a context, for example when the fragment is detached, no popup listener is
            // attached during this bind.
            final Context context = getContext();
            if (context == null) {
                return;
            }

            viewHolder.popup.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(final View v) {
                                                        // A new PopupMenu is built on every tap, so the
                                                        // removal below always starts from the full menu.
                                                        PopupMenu popup = new PopupMenu(getContext(), v);             // note: implicit reference to outer object (context)
                                                        MenuInflater menuInflater = popup.getMenuInflater();
                                                        menuInflater.inflate(R.menu.album_item_popup, popup.getMenu());

                                                        // The tab's source type decides this, not the
                                                        // album's: on a Spotify tab the add-to-playlist
                                                        // entry is removed.
                                                        if (musicSourceType != null && musicSourceType == MusicSourceType.SPOTIFY_MUSIC) {
                                                            popup.getMenu().removeItem(R.id.album_popup_add_album_to_playlist);
                                                        }

                                                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                                            @Override
                                                            public boolean onMenuItemClick(MenuItem item) {

                                                                // Every action below needs the play service, so
                                                                // while unbound the click is reported as not
                                                                // handled.
                                                                if (!isBound) {
                                                                    return false;
                                                                }

                                                                // A single list is created per menu click and filled
                                                                // by whichever scan task the chosen action starts.
                                                                final List<MusicTrack> track_list = new ArrayList<>();   // this will get new tracks enqueued

                                                                switch (item.getItemId()) {
                                                                    case R.id.album_popup_queue_album:
                                                                        switch (musicSourceType) {
                                                                            case LOCAL_MUSIC:

                                                                                // The album used here is the one captured at bind
                                                                                // time, unlike the click listener above, which looks
                                                                                // the album up by its current adapter position.
                                                                                final AudioFileScanner.ScanSongsTask  local_search_task_enqueue_songs = new AudioFileScanner.ScanSongsTask(getContext(), musicAlbum, new AudioFileScanner.GenericTaskHandler<MusicTrack>() {
                                                                                    @Override
                                                                                    protected void onMyProgressUpdate(MusicTrack track) {
                                                                                        track_list.add(track);
                                                                                    }

                                                                                    @Override
                                                                                    protected void onMyPostExecute() {
                                                                                        // The binding is checked again on completion,
                                                                                        // because the service can be unbound while the scan
                                                                                        // runs.
                                                                                        if (isBound) {
                                                                                            playService.addToPlayList(track_list);
                                                                                            Toast.makeText(getContext(), "Added " + track_list.size() + " tracks", Toast.LENGTH_SHORT).show();
                                                                                        }
                                                                                    }

                                                                                });
                                                                                // The scan runs in the background, so the tracks are
                                                                                // added to the play list and the toast appears only
                                                                                // after onMyPostExecute.
                                                                                local_search_task_enqueue_songs.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                                                                break;
                                                                            case SPOTIFY_MUSIC:
                                                                                // The Spotify token is read when the menu item is
                                                                                // tapped and passed to the task at that moment.
                                                                                final SpotifyWebScanner.ScanTracksTask spotify_search_task_enqueue_songs = new SpotifyWebScanner.ScanTracksTask(musicAlbum.getSpotifyAlbumTracksURL(), -1, getSpotifyToken(), new SpotifyWebScanner.TaskHandler<MusicTrack, Void>() {
                                                                                    @Override
                                                                                    protected void onMyProgressUpdate(MusicTrack track) {
                                                                                        track_list.add(track);
                                                                                    }

                                                                                    @Override
                                                                                    protected void onMyPostExecute(Void param) {

                                                                                        playService.addToPlayList(track_list);                      // the tracks we got back
                                                                                        Toast.makeText(getContext(), "Added " + track_list.size() + " tracks", Toast.LENGTH_SHORT).show();
                                                                                    }
                                                                                });
                                                                                spotify_search_task_enqueue_songs.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                                                                break;
                                                                        }
                                                                        return true;
                                                                    // Play replaces the current play list and starts
                                                                    // playback, unlike queue, which adds to the existing
                                                                    // list.
                                                                    case R.id.album_popup_play_album:

                                                                        switch (musicSourceType) {
                                                                            case LOCAL_MUSIC:
                                                                                final AudioFileScanner.ScanSongsTask  local_search_task_play_songs = new AudioFileScanner.ScanSongsTask(getContext(), musicAlbum, new AudioFileScanner.GenericTaskHandler<MusicTrack>() {
                                                                                    @Override
                                                                                    protected void onMyProgressUpdate(MusicTrack track) {
                                                                                        track_list.add(track);
                                                                                    }

                                                                                    @Override
                                                                                    protected void onMyPostExecute() {

                                                                                        // An empty scan result, or a service that became
                                                                                        // unbound, leaves the current play list and playback
                                                                                        // unchanged.
                                                                                        if (!isBound || track_list.size() <= 0) {
                                                                                            return;
                                                                                        }

                                                                                        // The new list must be set before play() is called,
                                                                                        // otherwise play() would start the old list.
                                                                                        playService.setPlayList(track_list);
                                                                                        playService.play();
                                                                                    }
                                                                                });
                                                                                local_search_task_play_songs.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                                                                break;
                                                                            case SPOTIFY_MUSIC:
                                                                                final SpotifyWebScanner.ScanTracksTask spotify_search_task_play_songs = new SpotifyWebScanner.ScanTracksTask(musicAlbum.getSpotifyAlbumTracksURL(), -1, getSpotifyToken(), new SpotifyWebScanner.TaskHandler<MusicTrack, Void>() {
                                                                                    @Override
                                                                                    protected void onMyProgressUpdate(MusicTrack track) {
                                                                                        track_list.add(track);
                                                                                    }

                                                                                    @Override
                                                                                    protected void onMyPostExecute(Void param) {

                                                                                        playService.setPlayList(track_list);
                                                                                        playService.play();
                                                                                        Toast.makeText(getContext(), "Added " + track_list.size() + " tracks", Toast.LENGTH_SHORT).show();
                                                                                    }
                                                                                });
                                                                                spotify_search_task_play_songs.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                                                                break;
                                                                        }
                                                                        return true;
                                                                    case R.id.album_popup_add_album_to_playlist:
                                                                        // create popup to ask for playlist name to add the album to
                                                                        new PopupGenerator().getAddToPlaylistPopup(getContext(), v, musicAlbum).show();
                                                                        return true;
                                                                    default:
                                                                        return false;
                                                                }
                                                            }
                                                        });
                                                        popup.show();
                                                    }
                                                }
            );
        }

        @Override
        public int getItemCount() {
            // Reads the same list the scan tasks append to, so each notifyDataSetChanged after an
            // append makes the new card visible.
            return album_list.size();
        }
    }

}
