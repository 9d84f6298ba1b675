/*
 * Base fragment for the music list tabs that links them to the player service, the event bus and
 * each other. onCreate starts and binds AudioPlayerService, and onDestroy unbinds it. Between
 * onStart and onStop the fragment receives search and token messages that update static search
 * state shared by every tab and then call the subclass's populateListView. A scroll listener asks
 * the subclass for more data near the list's end, and broadcastSelection sends a chosen album,
 * artist or playlist to the app as a broadcast intent.
 */
package eu.melvono.scientific.funplayer.ui;

import android.arch.lifecycle.ViewModelProviders;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;

import eu.melvono.scientific.funplayer.Artist;
import eu.melvono.scientific.funplayer.AudioPlayerService;
import eu.melvono.scientific.funplayer.Constants;
import eu.melvono.scientific.funplayer.FunPlayerMessageEvent;
import eu.melvono.scientific.funplayer.MusicAlbum;
import eu.melvono.scientific.funplayer.MusicPlayList;
import eu.melvono.scientific.funplayer.MusicSourceType;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public abstract class TabAudioMaster extends Fragment {


    private final String TAG = TabAudioMaster.class.getName();
    /**
     * Static, so the player service from the latest connection is shared by all tab instances,
     * while isBound is tracked per instance.
     */
    protected static AudioPlayerService playService;
    protected boolean isBound = false;
    protected RecyclerView.LayoutManager layoutManager;
    protected ListViewModel listViewModel;
    /**
     * Static, as are the Spotify token, expiry and search text below, so a value received by one
     * tab applies to all tabs.
     */
    protected static String web_radio_search_query = "";
    protected MusicSourceType musicSourceType = MusicSourceType.LOCAL_MUSIC;
    private static String spotify_token;
    /**
     * Starts as "m", so a Spotify query can run before any search message has come in.
     */
    private static String user_search_input = "m";
    /**
     * Compared with System.currentTimeMillis, so it is in epoch milliseconds; zero means no expiry
     * is known.
     */
    private static long spotify_token_expiry_time;
    /**
     * Set while a data page is loading; the scroll listener and loadMoreSpotifyData start no
     * further load while it is set.
     */
    protected boolean is_loading_data = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent myPlayerServiceIntent = new Intent(getContext(), AudioPlayerService.class);
        if (getActivity() == null) {
            return;
        }
        // Starting the service as well as binding keeps it running after this fragment unbinds.
        getActivity().startService(myPlayerServiceIntent);
        if (!isBound) {
            getActivity().bindService(myPlayerServiceIntent, myPlayerServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // Scoped to this fragment, so the view model outlives recreation of the fragment's view.
        listViewModel = ViewModelProviders.of(this).get(ListViewModel.class);
    }

    protected abstract void populateListView();

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (myPlayerServiceConnection != null) {

            // Unbinding needs the activity; isBound is cleared in any case.
            if (getActivity() != null) {
                getActivity().unbindService(myPlayerServiceConnection);
            }
            isBound = false;
            Log.d(TAG, "Unbinding service");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Events reach this fragment only between onStart and onStop.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onMessageEvent(FunPlayerMessageEvent event) {
        if (event.getBundle() == null) {
            return;
        }
        Bundle bundle = event.getBundle();
        if (!bundle.containsKey("message")) {
            return;
        }
        // A bundle without a recognised message number, such as the default 0, matches no case and
        // is ignored.
        switch (bundle.getInt("message", 0)) {
            case Constants.SPOTIFY_SEARCH_QUERY: //got a new search query - update list
                // Only Spotify tabs react to a search; the token in the same bundle is optional.
                if (musicSourceType == MusicSourceType.SPOTIFY_MUSIC) {
                    if (bundle.containsKey("spotify_token")) {
                        spotify_token = bundle.getString("spotify_token");
                    }
                    user_search_input = bundle.getString("user_search_input");
                    Log.d(TAG, " received search: " + user_search_input);
                    Log.d(TAG, " token is set: " + (spotify_token != null));
                    populateListView();
                    Log.d(TAG, "master listview populate");
                }
                break;
            case Constants.SPOTIFY_TOKEN_MESSAGE:
                if (bundle.containsKey("spotify_token")) {
                    spotify_token = bundle.getString("spotify_token");
                    spotify_token_expiry_time = bundle.getLong("spotify_token_expiry_time");
                    Log.d(TAG, " received token");
                    Log.d(TAG, " expiry time: " + spotify_token_expiry_time);
                    // Every tab repopulates on a new token, so a local-music tab also runs its
                    // local query again.
                    populateListView();
                }
                break;

            case Constants.EVENTBUS_WEB_RADIO_SEARCH_QUERY: //got a new web radio query - update list
                // This case does not check the source type, so every tab that receives it
                // repopulates.
                web_radio_search_query = bundle.getString("user_search_input");
                Log.d(TAG, " received search: " + web_radio_search_query);
                populateListView();
                Log.d(TAG, "master listview populate");
        }
    }

    private ServiceConnection myPlayerServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // We've bound to the service, cast the IBinder and get the AudioPlayerService instance
            AudioPlayerService.playServiceBinderMaster binder = (AudioPlayerService.playServiceBinderMaster) iBinder;
            playService = binder.getService();
            isBound = true;
            // A Spotify tab that has no token yet takes the one held by the service.
            if (musicSourceType == MusicSourceType.SPOTIFY_MUSIC && spotify_token == null) {
                spotify_token = playService.getSpotifyToken();
            }
            // Subclasses can override this hook to act once playService is usable.
            onBindToService();
            Log.d(TAG, "binding complete");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg1) {
            isBound = false;
        }
    };

    protected RecyclerView.OnScrollListener onScrollListenerRecycle = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // GridLayoutManager is a subclass of LinearLayoutManager, so both kinds pass this
            // check and take the first branch below.
            if (!(layoutManager instanceof LinearLayoutManager || layoutManager instanceof GridLayoutManager)) {
                return;
            }
            // Local lists are loaded in full, so only paged sources load more on scroll.
            if (musicSourceType != MusicSourceType.SPOTIFY_MUSIC && musicSourceType != MusicSourceType.WEB_RADIO_MUSIC) {
                return;
            }
            int visibleItemCount = layoutManager.getChildCount();
            int totalItemCount = layoutManager.getItemCount();
            int pastVisibleItems = 0;


            if (layoutManager instanceof LinearLayoutManager) {
                pastVisibleItems = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
            } else if (layoutManager instanceof GridLayoutManager) {
                pastVisibleItems = ((GridLayoutManager) layoutManager).findFirstVisibleItemPosition();
            }

            if (!is_loading_data) {
                // More is requested when fewer than 20 items remain below the visible ones: first
                // visible 15, 10 visible and 40 total give 40 < 45, so a load starts, while 50
                // total would not.
                if (totalItemCount < (pastVisibleItems + visibleItemCount + 20)) {
                    loadMoreSpotifyData();
                }
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }
    };

    protected abstract void loadMoreSpotifyData();

    /**
     * Does nothing by default.
     */
    protected void onBindToService() {

    }

    protected void broadcastSelection(Object chosen_item) {
        if (getContext() == null) {
            return;
        }
        //include the spotify token, if we have one
        Intent broadcastIntent = new Intent(Constants.FUNPLAYER_BROADCASTS);
        // Setting the package limits delivery to receivers in this app.
        broadcastIntent.setPackage(getContext().getPackageName());
        if (spotify_token != null) {
            broadcastIntent.putExtra("spotify_token", spotify_token);
        }
        // An item of any other type is broadcast with no message or item extra.
        if (chosen_item instanceof MusicAlbum) {
            broadcastIntent.putExtra("message", Constants.ALBUM_FRAGMENT_SELECTED_ALBUM);

            broadcastIntent.putExtra("album", (MusicAlbum) chosen_item);
        } else if (chosen_item instanceof Artist) {
            broadcastIntent.putExtra("message", Constants.ARTIST_FRAGMENT_SELECTED_ARTIST);
            broadcastIntent.putExtra("artist", (Artist) chosen_item);
        } else if (chosen_item instanceof MusicPlayList) {
            broadcastIntent.putExtra("message", Constants.PLAYLIST_FRAGMENT_SELECTED_PLAYLIST);
            broadcastIntent.putExtra("playlist", (MusicPlayList) chosen_item);
        }
        Log.d(TAG, "broadcasting: " + broadcastIntent.getExtras());
        getContext().sendBroadcast(broadcastIntent);

    }


    protected String getUserSearchInput() {
        return user_search_input;
    }

    protected String getSpotifyToken() {
        return spotify_token;
    }

    protected void refreshTokenIfNecessary() {
        Log.d(TAG, "checking token refresh");
        // A refresh is requested only when a token exists, its expiry is known and that time has
        // passed; an expiry of 1000 and a current time of 1500 ms trigger it.
        if (spotify_token != null
                && spotify_token_expiry_time > 0
                && System.currentTimeMillis() > spotify_token_expiry_time) {
            try {
                // Blocks the calling thread for one second before the request is posted.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.getMessage();
            }
            //request a token refresh
            Bundle bundle = new Bundle();
            bundle.putInt("message", Constants.SPOTIFY_REQUEST_NEW_TOKEN);
            // The new token arrives later as a SPOTIFY_TOKEN_MESSAGE event, which repopulates the
            // tabs.
            EventBus.getDefault().post(new FunPlayerMessageEvent(bundle));
            Log.d(TAG, "posted refresh token request to event bus");

        } else {
            Log.d(TAG, "no token refresh necessary");
        }
    }
}
