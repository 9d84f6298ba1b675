/*
 * Shows Spotify playlist search results in a single-choice list and reports the playlist the user
 * taps. A broadcast with a token and a search string starts a ScanPlaylistTask. Playlists the task
 * reports are gathered into that search's own list, which replaces the adapter's contents only if
 * no newer search began meanwhile. Results, token and search string are static, so they survive
 * view rebuilds and are shared by every instance. A tap sends the chosen playlist out on the app's
 * shared broadcast action.
 */
package eu.melvono.scientific.funplayer.Spotify.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import eu.melvono.scientific.funplayer.Constants;
import eu.melvono.scientific.funplayer.MusicPlayList;
import eu.melvono.scientific.funplayer.R;
import eu.melvono.scientific.funplayer.Spotify.SpotifyWebScanner;

import java.util.ArrayList;
import java.util.List;

public class SpotifyPlayListFragment extends SpotifyCommunicationFragment {
    private final String TAG = SpotifyPlayListFragment.class.getSimpleName();
    /**
     * Kept as a field, though only onCreateView uses it here.
     */
    private ListView listView;
    //results of the last playlist search
    private static List<MusicPlayList> list_of_playlists;
  //TODO check if this is the right way
    private static String spotify_token;
    /**
     * Static, so every instance sees the query from the last received broadcast.
     */
    private static String search_string;

    /**
     * Recreated in every onCreateView; the task's completion callback writes to whichever adapter
     * exists at that moment.
     */
    private SpotifyPlaylistAdapter listAdapter;


    public SpotifyPlayListFragment() {
        // Required empty public constructor
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View rootView = null;

        // Without a container there is nothing to attach to, so setup is skipped and no view is
        // returned.
        if (container == null) {
            return null;
        } else {
            rootView = inflater.inflate(R.layout.fragment_spotify_single_listview, container, false);

            listView = (ListView) rootView.findViewById(R.id.spotify_single_list_view);
            listAdapter = new SpotifyPlaylistAdapter(getContext());
            listView.setAdapter(listAdapter);
            listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Log.d(TAG, "clicked playlist: " + position);
                    Toast.makeText(getContext(), "clicked playlist " + Integer.toString(position), Toast.LENGTH_SHORT).show();
                    // The position indexes the adapter, whose rows match the list one to one.
                    broadcastSelectedPlaylistInfo(position);
                }
            });

        // Copies the static results into the new adapter. While a search is still running, this
        // shows the partial list, and the task's completion later clears the adapter and refills
        // it.
        if (list_of_playlists != null) {
            listAdapter.addAll(list_of_playlists);
        }

        Log.d(TAG, "list adapter has: " + listAdapter.getCount());
        if(list_of_playlists != null) {
            Log.d(TAG, "track list has: " + list_of_playlists.size());
        }

        }//else
        return rootView;
    }//onCreateView


    @Override
    protected void configureBroadcastReceiver() {
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing "message" extra becomes -1, which no case matches, so the intent is
                // ignored.
                int message = intent.getIntExtra("message", -1);
                switch (message) {
                    case Constants.FUN_PLAYER_IS_READY: // player is ready
                        Log.d(TAG, "received player is ready");
                        break;
                    case Constants.SPOTIFY_SEARCH_QUERY: // token and search string for a Spotify query
                        // Saved to static fields before querySpotify reads them.
                        spotify_token = intent.getStringExtra("spotify_token");
                        search_string = intent.getStringExtra("spotify_search_string");
                        Log.d(TAG, " received token");
                        Log.d(TAG, " received search: " + search_string);
                        querySpotify();
                        break;
                }//switch
            }//receive
        };
    }//configureBroadcastReceiver

    private void querySpotify() {
        //a new list for each search, so a search still running fills only its own
        list_of_playlists = new ArrayList<>();
        // This local reference marks which search the callbacks belong to.
        final List<MusicPlayList> playlists = list_of_playlists;

        // THREAD_POOL_EXECUTOR runs the scan in parallel with other AsyncTasks instead of waiting
        // behind them on the serial default.
        new SpotifyWebScanner.ScanPlaylistTask(search_string,0,spotify_token, new SpotifyWebScanner.TaskHandler<MusicPlayList, Void>() {
            @Override
            protected void onMyProgressUpdate(MusicPlayList newaddition) {
                Log.d(TAG, newaddition.toString());
                // Playlists accumulate only in this search's list; the adapter is untouched until
                // the task ends.
                playlists.add(newaddition);
            }

            @Override
            protected void onMyPostExecute(Void result) {
                // Example: search A starts, then search B assigns a new static list; when A
                // finishes, its list and the static list differ, so A's playlists never reach the
                // adapter.
                if (listAdapter != null && playlists == list_of_playlists) {
                    listAdapter.clear();
                    listAdapter.addAll(playlists);
                }
            }//onMyPostExecute
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }//querySpotify

    protected void broadcastSelectedPlaylistInfo(int position) {
        // Returns without sending when the fragment is detached.
        Context c = getContext();
        if(c == null) return;
        Intent broadcastIntent = new Intent(Constants.FUNPLAYER_BROADCASTS);
        MusicPlayList playlist = null;
        // Reads from the adapter, which matches what is on screen even if a newer search has
        // replaced the static list.
        playlist = listAdapter.getItem(position);
        // Unlike the album selection, this intent carries no token and sets no target package.
        broadcastIntent.putExtra("message", Constants.SPOTIFY_FRAGMENT_PLAYLIST_SELECTED);
        broadcastIntent.putExtra("playlist", playlist);
        Log.d(TAG, "broadcasting playlist: " + playlist);
        c.sendBroadcast(broadcastIntent);
    }//broadcast selection


    /***************************inner class for spotify list adapter********************************/

    private class SpotifyPlaylistAdapter extends ArrayAdapter<MusicPlayList> {

        SpotifyPlaylistAdapter(Context context) {
            // Rows do not use this layout, because getView inflates its own row layout.
            super(context, R.layout.song_item_view);
        }//constructor

        @Override
        @NonNull
        public View getView(int position, View item_view, @NonNull ViewGroup parent) {

            View view = item_view;

            MusicPlayList this_playlist = this.getItem(position);

            SpotifyPlaylistAdapter.ViewHolder holder; // to reference the child views for later actions
            // Inflates a row only when none is recycled, and caches the child views in a
            // ViewHolder stored as the row's tag, so recycled rows skip findViewById.
            if (view == null) {
                holder = new SpotifyPlaylistAdapter.ViewHolder();
                view = LayoutInflater.from(getContext()).inflate(R.layout.spotify_song_item_view, parent, false);
                holder.title = (TextView) view.findViewById(R.id.tv_song_item_track);
                holder.time = (TextView) view.findViewById(R.id.tv_song_item_time);
                holder.artist = (TextView) view.findViewById(R.id.tv_song_item_artist);
                holder.popup = (ImageView) view.findViewById(R.id.iv_song_item_popup);
                holder.cover_art = (ImageView) view.findViewById(R.id.imageView_song_item_spotify);
                view.setTag(holder);
            }
            else {
                holder = (SpotifyPlaylistAdapter.ViewHolder) view.getTag();
            }

            if (this_playlist != null) {
                //titles
                holder.title.setText(this_playlist.getPlaylistName());
                String playlist_id = this_playlist.getIDString();
                // The view named artist shows the playlist's ID string here.
                holder.artist.setText(playlist_id);
                holder.time.setText("");

                // Replaces the empty text set just above with the value from getNumberOfElements.
                holder.time.setText(this_playlist.getNumberOfElements());

                String image_url = this_playlist.getImageURL();
                // With an empty URL no load starts, and the image view keeps its current picture.
                if (!image_url.equals("")) {
                    holder.cover_art.clearColorFilter();
                    Picasso.with(getContext()).load(image_url).into(holder.cover_art);
                }
            }//if
            return view;
        }//getView

        private class ViewHolder {
            TextView title;
            TextView time;
            TextView artist;
            ImageView cover_art;
            ImageView popup;
        }//class ViewHolder

    }//class list adapter
}//class fragment spotify playlist list
