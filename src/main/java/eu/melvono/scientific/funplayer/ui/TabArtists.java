/*
 * Shows an artists tab whose rows come either from a scan of local audio files or from paged
 * Spotify artist searches, chosen by the musicSourceType argument. onCreateView builds the list
 * and reuses the rows kept in the base class's ListViewModel, or starts a query through
 * populateListView. Local scans add each artist as it is found. Spotify pages are loaded one at a
 * time by loadMoreSpotifyData, which the base class's scroll listener also calls, with page_no and
 * is_loading_data deciding which page comes next and whether a load may start. Tapping a row
 * broadcasts the artist, and the row's popup menu plays, queues or adds all of that artist's local
 * songs through the bound player service.
 */
package eu.melvono.scientific.funplayer.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import eu.melvono.scientific.funplayer.Artist;
import eu.melvono.scientific.funplayer.AudioFileScanner;
import eu.melvono.scientific.funplayer.CircleTransform;
import eu.melvono.scientific.funplayer.MusicSourceType;
import eu.melvono.scientific.funplayer.MusicTrack;
import eu.melvono.scientific.funplayer.PopupGenerator;
import eu.melvono.scientific.funplayer.R;
import eu.melvono.scientific.funplayer.Spotify.SpotifyWebScanner;

import java.util.ArrayList;
import java.util.List;

public class TabArtists extends TabAudioMaster {

    /**
     * Tag for this class's log lines.
     */
    private final String TAG = "TabArtists";
    /**
     * Backing list for the adapter, filled by both query paths and stored in the view model on
     * save.
     */
    private ArrayList<Artist> artist_list;
    private ArtistListAdapter listAdapter;
    /**
     * Index of the next Spotify result page to request; it advances only when a page completes.
     */
    private int page_no = 0;
    /**
     * Static, so one running Spotify artist search is shared by every instance of this tab, and a
     * new load from any instance cancels the one in progress.
     */
    private static SpotifyWebScanner.ScanArtistsTask spotify_search_task;

    public TabArtists() {
        artist_list = new ArrayList<>();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Without a container or a context there is nothing to inflate into, so no view is made.
        if (container == null || getContext() == null) {
            return null;
        }
        View view = inflater.inflate(R.layout.tab_artists, container, false);
        RecyclerView recyclerView_of_artists = view.findViewById(R.id.artistlistView);
        recyclerView_of_artists.addItemDecoration(
                new SimpleDividerItemDecoration(getContext()));
        listAdapter = new ArtistListAdapter();
        recyclerView_of_artists.setAdapter(listAdapter);

        // Assigned to the inherited field because the base class's scroll listener reads it to
        // work out how far the user has scrolled.
        layoutManager = new LinearLayoutManager(getContext());

        recyclerView_of_artists.setLayoutManager(layoutManager);
        recyclerView_of_artists.addOnScrollListener(onScrollListenerRecycle);
        // Keeps up to 20 off-screen rows bound, so short scrolls back do not rebind them.
        recyclerView_of_artists.setItemViewCacheSize(20);
        recyclerView_of_artists.setDrawingCacheEnabled(true);
        Log.d(TAG, "Creating Artist tab");

        // get music player mode
        if (getArguments() != null && getArguments().containsKey("musicSourceType")) {
            // This must be read before populateListView runs below, since that method switches on
            // the source type; without the argument the default from the base class is kept.
            musicSourceType = getArguments().getParcelable("musicSourceType");
            Log.d(TAG, "Received parcel with music player mode: " + musicSourceType);
        }

        // ListViewModel outlives view recreation, so a retained list is reused instead of querying
        // again. page_no is restored with it so Spotify paging continues from the same point. A
        // view recreated on the same instance still holds its list (the very one the view model
        // keeps), so nothing is restored into it.
        ArrayList<Artist> retainedArtistList = listViewModel.getArtistList();
        if (retainedArtistList != null && !retainedArtistList.isEmpty() && artist_list.isEmpty()) {
            artist_list.addAll(retainedArtistList);
            page_no = listViewModel.getArtistListPageNo();
            listAdapter.notifyDataSetChanged();
        }
        if (artist_list.isEmpty()) {
            populateListView();
        } else {
            Log.d(TAG, "Recycling list adapter");
        }

        Log.d(TAG, "onCreateView()");
        if (savedInstanceState != null) {
            Log.d(TAG, "bundle: " + savedInstanceState);
        }
        // Redraws the rows in both branches, including when a retained list was reused.
        listAdapter.notifyDataSetChanged();


        return view;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The view model keeps this same list object and the page counter, so a recreated view
        // resumes with the same rows and paging position.
        listViewModel.setArtistList(artist_list);
        listViewModel.setArtistListPageNo(page_no);
    }

    @Override
    protected void populateListView() {
        // Any other source type, such as web radio, matches no case and leaves the list unchanged.
        switch (musicSourceType) {
            case LOCAL_MUSIC:
                queryLocalFilesForArtists();
                break;
            case SPOTIFY_MUSIC:
                querySpotifyForArtists();
                break;
        }
    }

    private void queryLocalFilesForArtists() {
        // The list is cleared before scanning so that running the scan again does not produce
        // duplicate entries. The adapter is told at once, so no row is bound to an old position.
        artist_list.clear();
        if (listAdapter != null)
            listAdapter.notifyDataSetChanged();
        // The scan runs on the shared thread pool, so it can run alongside other AsyncTasks of the
        // app.
        new AudioFileScanner.ScanArtistTask(getContext(), new AudioFileScanner.GenericTaskHandler<Artist>() {
            @Override
            protected void onMyProgressUpdate(Artist artist) {
                // Each found artist is added and shown right away; once the adapter is gone,
                // further results are dropped.
                if (listAdapter != null) {
                    artist_list.add(artist);
                    listAdapter.notifyDataSetChanged();
                }
            }

            @Override
            protected void onMyPostExecute() {
                //do nothing
            }

        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


    }

    private void querySpotifyForArtists() {
        // This may post a request for a new token, but the search below still runs with the token
        // already held.
        refreshTokenIfNecessary();

        // Both a token and search text are needed; if either is missing, the current rows stay as
        // they are.
        if (getSpotifyToken() != null && getUserSearchInput() != null) {
            artist_list.clear();
            if (listAdapter != null)
                listAdapter.notifyDataSetChanged();
            // A new search always restarts paging at page 0, and replaces a page still loading.
            page_no = 0;
            is_loading_data = false;
            loadMoreSpotifyData();
        }
    }

    @Override
    protected void loadMoreSpotifyData() {
        // is_loading_data is set here and cleared when a page completes or a new search starts.
        // Scroll events during a load therefore start nothing new.
        synchronized (this) {
            if (!is_loading_data) {
                is_loading_data = true;
                // Only one Spotify search can run at a time across all instances, so a load still
                // running is stopped before the next page is started.
                if (spotify_search_task != null && !spotify_search_task.isCancelled()) {
                    spotify_search_task.cancel(true);
                }
                // The request carries the current page_no, so consecutive loads fetch consecutive
                // pages.
                spotify_search_task =
                        new SpotifyWebScanner.ScanArtistsTask(getUserSearchInput(), page_no, getSpotifyToken(),
                                new SpotifyWebScanner.TaskHandler<Artist, Void>() {
                                    @Override
                                    protected void onMyProgressUpdate(Artist artist) {
                                        // Artists are only collected here; the adapter is told
                                        // once the whole page is in.
                                        artist_list.add(artist);
                                    }

                                    @Override
                                    protected void onMyPostExecute(Void result) {
                                        // Advancing the page and clearing the flag together let
                                        // the next scroll past the threshold load the following
                                        // page.
                                        page_no++;
                                        is_loading_data = false;
                                        if (listAdapter != null)
                                            listAdapter.notifyDataSetChanged();
                                    }
                                });
                spotify_search_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }


    /**
     * Holds the views of one row of the shared universal_item_view layout; parentView is the whole
     * row and takes the row click.
     */
    private class ArtistViewHolder extends RecyclerView.ViewHolder {

        private TextView artist, brief_huge, additional_info, time;
        private ImageView popup, artwork;
        private View parentView;

        ArtistViewHolder(View view) {
            super(view);
            this.artist = view.findViewById(R.id.universal_item_tv_primary);
            this.brief_huge = view.findViewById(R.id.universal_item_tv_left_huge);
            this.additional_info = view.findViewById(R.id.universal_item_tv_secondary);
            this.time = view.findViewById(R.id.universal_item_tv_time);
            this.popup = view.findViewById(R.id.universal_item_iv_vertical_dots);
            this.artwork = view.findViewById(R.id.universal_item_iv_large_icon);
            this.parentView = view;
        }
    }

    private class ArtistListAdapter extends RecyclerView.Adapter<ArtistViewHolder> {

        @Override
        public ArtistViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The row is inflated against the parent for its layout params but not attached,
            // because RecyclerView attaches it itself.
            return new ArtistViewHolder(LayoutInflater.from(getContext())
                    .inflate(R.layout.universal_item_view, parent, false));
        }

        @Override
        public void onBindViewHolder(final ArtistViewHolder viewHolder, int position) {
            final Artist artist = artist_list.get(position);
            // The time field has no use for artists, so it is hidden on every bind.
            viewHolder.time.setVisibility(View.GONE);
            viewHolder.artist.setText(artist.getName());
            if (musicSourceType != MusicSourceType.LOCAL_MUSIC) {
                viewHolder.popup.setVisibility(View.GONE);
            }

            String info;
            // For local artists getNumAlbums and getNumSongs must hold decimal integers, as
            // Integer.parseInt throws NumberFormatException otherwise. For example, 1 album and 12
            // songs give "1 album - 12 tracks".
            if (!artist.isSpotifyArtist()) {
                if (Integer.parseInt(artist.getNumAlbums()) == 1) {
                    info = artist.getNumAlbums() + " album - ";
                } else {
                    info = artist.getNumAlbums() + " albums - ";
                }
                if (Integer.parseInt(artist.getNumSongs()) == 1) {
                    info = info + artist.getNumSongs() + " track";
                } else {
                    info = info + artist.getNumSongs() + " tracks";
                }
            } else {
                info = "Followers: " + artist.getFollowers();
            }
            viewHolder.additional_info.setText(info);

            // The badge shows the first two letters of the name with everything but A to Z
            // removed: "AC/DC" gives "ACDC" and then "AC". A name with no such letters gives an
            // empty badge, and a null name gives "un".
            String brief = "unknown";
            if (artist.getName() != null) {
                brief = artist.getName().replaceAll("[^A-Za-z]+", "");
            }
            if (brief.length() > 2) {
                viewHolder.brief_huge.setText(brief.substring(0, 2));
            } else {
                viewHolder.brief_huge.setText(brief);
            }
            // Local artists have no artwork, so only the letter badge is shown for them.
            if (!artist.isSpotifyArtist()) {
                viewHolder.artwork.setVisibility(View.GONE);
            }
            if (artist.isSpotifyArtist()) {
                String url = artist.getImageURL();
                // A Spotify artist with an image URL gets a circular Picasso image, and the badge
                // is hidden. Without a URL, a recycled row drops the image it showed and shows the
                // badge.
                if (url != null && !url.equals("")) {
                    viewHolder.artwork.setBackground(null);
                    viewHolder.artwork.clearColorFilter();
                    Picasso.with(getContext())
                            .load(url)
                            .transform(new CircleTransform())
                            .into(viewHolder.artwork);
                    viewHolder.brief_huge.setVisibility(View.GONE);
                } else {
                    Picasso.with(getContext()).cancelRequest(viewHolder.artwork);
                    viewHolder.artwork.setImageDrawable(null);
                    viewHolder.brief_huge.setVisibility(View.VISIBLE);
                }
            }


            //if any artist is clicked, broadcast the selection
            viewHolder.parentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read at click time, not bind time, so the click follows the
                    // item if the list has shifted since it was bound. While the list changes it
                    // is NO_POSITION, and the tap selects nothing.
                    int position = viewHolder.getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION)
                        broadcastSelection(artist_list.get(position));
                }
            });
            // Row clicks are already set up; the popup menu needs a context, so without one it is
            // not wired.
            if (getContext() == null) {
                return;
            }
            if (viewHolder.popup != null) {
                viewHolder.popup.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        PopupMenu popupMenu = new PopupMenu(getContext(), v);
                        popupMenu.getMenuInflater().inflate(R.menu.artist_item_popup, popupMenu.getMenu());
                        // Set up the click listener
                        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem menuItem) {

                                // Without the bound player service no action can run, and
                                // returning false leaves the item click unhandled.
                                if (!isBound) {
                                    return false;
                                }
                                // A new list for each menu click, filled by the song scan and
                                // handed to the service once the scan has finished.
                                final List<MusicTrack> play_list = new ArrayList<>();

                                switch (menuItem.getItemId()) {
                                    case R.id.artist_popup_play_all_songs:
                                        new AudioFileScanner.ScanSongsTask(getContext(), artist,
                                                new AudioFileScanner.GenericTaskHandler<MusicTrack>() {
                                                    @Override
                                                    protected void onMyProgressUpdate(MusicTrack musicTrack) {
                                                        play_list.add(musicTrack);
                                                    }

                                                    @Override
                                                    protected void onMyPostExecute() {
                                                        // Binding is checked again here because the service
                                                        // may have unbound while the scan ran.
                                                        if (isBound) {
                                                            // setPlayList replaces what the service plays, then
                                                            // playback starts; 12 found songs give "Selected 12
                                                            // tracks".
                                                            playService.setPlayList(play_list);
                                                            playService.play();
                                                            Toast.makeText(getContext(),
                                                                    "Selected " + play_list.size() + " tracks",
                                                                    Toast.LENGTH_SHORT).show();
                                                        }
                                                    }
                                                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                        return true;

                                    case R.id.artist_popup_add_all_songs_to_playlist:
                                        PopupGenerator popupGenerator = new PopupGenerator();
                                        // Adding to a playlist opens a second menu, built by
                                        // PopupGenerator and anchored on the same dots view.
                                        PopupMenu popupMenuAdd = popupGenerator
                                                .getAddToPlaylistPopup(
                                                        getContext(),
                                                        v,
                                                        artist);
                                        popupMenuAdd.show();
                                        return true;

                                    case R.id.artist_popup_queue_all_songs:
                                        new AudioFileScanner.ScanSongsTask(getContext(), artist,
                                                new AudioFileScanner.GenericTaskHandler<MusicTrack>() {
                                                    @Override
                                                    protected void onMyProgressUpdate(MusicTrack musicTrack) {
                                                        play_list.add(musicTrack);
                                                    }

                                                    @Override
                                                    protected void onMyPostExecute() {
                                                        if (isBound) {
                                                            // Unlike the play-all item, this appends the found
                                                            // songs to the service's current list before calling
                                                            // play.
                                                            playService.addToPlayList(play_list);
                                                            playService.play();
                                                            Toast.makeText(getContext(),
                                                                    "Added " + play_list.size() + " tracks",
                                                                    Toast.LENGTH_SHORT).show();
                                                        }
                                                    }
                                                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                        return true;

                                    default:
                                        return false;
                                }
                            }
                        });
                        // Show the menu
                        popupMenu.show();
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            // The row count follows the list directly, so each change to artist_list needs a
            // notify call before the next layout.
            return artist_list.size();
        }
    }
}
