/*
 * Shows a Spotify track list in a single-choice ListView and hands a tapped row to
 * AudioPlayerService for playback. onCreateView inflates the list, starts and binds the service,
 * reads the track URL, token, album name and image URL from the arguments, and, when a track URL
 * is known, runs querySpotify. querySpotify fills the shared trackList from a SpotifyWebScanner
 * task and then reloads the adapter. The track list, the bound service and the query strings are
 * static, so every instance shares them and values from earlier arguments stay until replaced. A
 * broadcast receiver registered between onResume and onPause reacts to player messages.
 */
package eu.melvono.scientific.funplayer.Spotify.ui;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import eu.melvono.scientific.funplayer.AudioPlayerService;
import eu.melvono.scientific.funplayer.Constants;
import eu.melvono.scientific.funplayer.MathTools;
import eu.melvono.scientific.funplayer.MusicTrack;
import eu.melvono.scientific.funplayer.R;
import eu.melvono.scientific.funplayer.Spotify.SpotifyWebScanner;

import java.util.ArrayList;
import java.util.List;

public class SpotifyTrackListFragment extends Fragment {
    private final String TAG = SpotifyTrackListFragment.class.getSimpleName();

    /**
     * Static, so it outlives the fragment: a recreated view shows the last query's tracks from
     * this list before any new query finishes.
     */
    private static List<MusicTrack> trackList;
    private SpotifyTrackAdapter listAdapter;
    private ListView listView;
    protected boolean isBound = false;
    /**
     * Set only in onServiceConnected, so it is null until the first binding completes, and it is
     * shared by all instances.
     */
    protected static AudioPlayerService playService;
    private static String track_url;
    private static String spotify_token;
    private static String search_string;
    private static String album_name;
    private static String image_url;

    /**
     * A new receiver is built and registered in each onResume, then unregistered in onPause.
     */
    BroadcastReceiver broadcastReceiver;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = null;
        // Without a container no view is inflated and null is returned, but the query further down
        // still runs if a track URL is already known.
        if (container == null) {
            view = null;
        } else {
            view = inflater.inflate(R.layout.fragment_spotify_single_listview, container, false);

            listView = view.findViewById(R.id.spotify_single_list_view);
            listAdapter = new SpotifyTrackAdapter(getContext());
            listView.setAdapter(listAdapter);
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

            // start the playService
            Intent i = new Intent(getContext(), AudioPlayerService.class);
            // Starting the service as well as binding it keeps it running after onDestroy unbinds,
            // since a started service is not stopped by losing its last client.
            getActivity().startService(i);

            // isBound keeps this instance from binding a second time when its view is recreated,
            // and onDestroy from unbinding a service it never bound.
            if (!isBound) {
                // bind connection
                isBound = getActivity().bindService(i, myPlayerServiceConnection, Context.BIND_AUTO_CREATE);
            }


            // receive the arguments
            Bundle args = getArguments();
            // Keys are copied only when a Bundle is present; with no arguments the static values
            // from an earlier instance remain, while a missing key sets its field to null.
            if (args != null) {
                track_url = args.getString("track_url");
                spotify_token = args.getString("spotify_token");
                album_name = args.getString("album_name");
                image_url = args.getString("image_url");
            }


            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // This relies on onServiceConnected having already set playService. The player
                    // gets its own copy of the rows shown, so a later query, which clears and
                    // refills trackList, changes neither the tapped song nor the player's list.
                    List<MusicTrack> shown = new ArrayList<>();
                    for (int k = 0; k < listAdapter.getCount(); k++) shown.add(listAdapter.getItem(k));
                    playService.setPlayList(shown);

                    // using the selected song's position
                    playService.selectSongWithGivenIndex(position);

                    playService.play();

                    highlightCurrentSong();

                }
            });

            // Refills the new adapter from the static list so a recreated view shows the previous
            // results without waiting for a query.
            if (trackList != null) {
                listAdapter.addAll(trackList);
            }

            Log.d(TAG, "list adapter has: " + listAdapter.getCount());
            if (trackList != null) {
                Log.d(TAG, "track list has: " + trackList.size());
            }

            highlightCurrentSong();


        }

        // A non-null track_url is what starts a query; without one the list shows only what
        // trackList already held.
        if (isMyMusic()) {
            querySpotify();
        }

        Log.d(TAG, "fragment created");
        return view;
    }

    private void configureBroadcastReceiver() {
        Log.d(TAG, "configuring broadcast receiver");
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra gives -1, which matches no case and is ignored; both handled
                // messages only refresh the highlight.
                int msg_for_me = intent.getIntExtra("message", -1);
                switch (msg_for_me) {
                    case Constants.FUN_PLAYER_IS_READY:
                        Log.d(TAG, "received highlight bundle: " + msg_for_me);
                        highlightCurrentSong();

                        break;
                    case Constants.FUN_PLAYER_STARTING:
                        Log.d(TAG, " player starts");
                        highlightCurrentSong();

                        break;
                }

            }
        };
    }


    private void querySpotify() {

        // The same list object is reused; the adapter keeps its own references, so its rows stay
        // as they were until onMyPostExecute reloads them.
        if (trackList == null) {
            trackList = new ArrayList<>();
        } else {
            trackList.clear();

        }

        String uri_to_query = null;

        // From the shown callers only the track_url branch is reached, since querySpotify runs
        // only when isMyMusic is true.
        if (isMyMusic()) {
            uri_to_query = track_url;
        } else {
            uri_to_query = search_string;
        }

        // The handler gets one callback per scanned track and one when the scan finishes; the
        // token is passed through to the scanner unchanged.
        SpotifyWebScanner.ScanTracksTask trackScanner = new SpotifyWebScanner.ScanTracksTask(uri_to_query, spotify_token, new SpotifyWebScanner.TaskHandler<MusicTrack, Void>() {

            @Override
            protected void onMyProgressUpdate(MusicTrack musicTrack) {
                Log.d(TAG, musicTrack.toString());
                // Duplicates, as judged by MusicTrack's equals, are dropped; accepted tracks take
                // the album name and artwork URL from the arguments, replacing what the scanner
                // set, so every row of one album shows the same cover.
                if (!trackList.contains(musicTrack)) {
                    if (image_url != null) {
                        musicTrack.setArtworkURL(image_url);
                    }
                    if (album_name != null) {
                        musicTrack.setAlbum(album_name);
                    }
                    trackList.add(musicTrack);

                }
            }

            @Override
            protected void onMyPostExecute(Void aVoid) {
                // listAdapter is null if no view was ever inflated; the results then wait in
                // trackList for the next onCreateView.
                if (listAdapter != null) {
                    listAdapter.clear();
                    listAdapter.addAll(trackList);
                }

                highlightCurrentSong();

            }
        });

        // The thread pool executor lets this scan run alongside other AsyncTasks instead of
        // queueing behind them on the default serial executor.
        trackScanner.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


    }

    private boolean isMyMusic() {

        if (track_url != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The body is empty, so the calls from binding, broadcasts, clicks and finished queries leave
     * the list unchanged.
     */
    private void highlightCurrentSong() {
    }

    private ServiceConnection myPlayerServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {

            // The cast requires the binder returned by AudioPlayerService to be its
            // playServiceBinderMaster; the service is then taken from it.
            AudioPlayerService.playServiceBinderMaster b = (AudioPlayerService.playServiceBinderMaster) binder;
            playService = b.getService();
            highlightCurrentSong();
            isBound = true;

            Log.d(TAG, "binding complete");


        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            isBound = false;
        }
    };


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unbinding only when bound avoids the IllegalArgumentException that unbindService throws
        // for a connection that is not registered.
        if (isBound) {
            getActivity().unbindService(myPlayerServiceConnection);
            isBound = false;
            Log.d(TAG, "Unbinding service");

        }

    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume() called");
        // Building the receiver here pairs each registration with the unregistration in the
        // following onPause.
        configureBroadcastReceiver();

        IntentFilter intentFilter = new IntentFilter(
                Constants.FUNPLAYER_BROADCASTS);

        getActivity().registerReceiver(broadcastReceiver, intentFilter);

    }

    @Override
    public void onPause() {
        super.onPause();

        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; that case is caught and only logged.
            getActivity().unregisterReceiver(broadcastReceiver);
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "no receiver to unregister");
        }
    }

    private class SpotifyTrackAdapter extends ArrayAdapter<MusicTrack> {

        SpotifyTrackAdapter(Context context) {
            super(context, R.layout.song_item_view);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {

            MusicTrack track = getItem(position);
            ViewHolder holder;

            // Rows are recycled through the ViewHolder kept as the view's tag, so findViewById
            // runs only when a row is first inflated.
            if (convertView == null) {

                // list item view has yet to be created
                holder = new ViewHolder();
                convertView = LayoutInflater.from(getContext())
                        .inflate(R.layout.spotify_song_item_view, parent, false);

                holder.title = convertView.findViewById(R.id.tv_song_item_track);
                holder.time = convertView.findViewById(R.id.tv_song_item_time);
                holder.artist = convertView.findViewById(R.id.tv_song_item_artist);


                holder.popup = convertView
                        .findViewById(R.id.iv_song_item_popup);

                holder.cover_art = convertView.findViewById(R.id.imageView_song_item_spotify);


                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            if (track != null) {

                holder.title.setText(track.getTitle());
                // For example, artist A and album B show as "A - B".
                String artist_album = track.getArtist() + " - " + track.getAlbum();
                holder.artist.setText(artist_album);
                holder.time.setText(new MathTools().convertTimeToString((int) track.getDuration()));

                String artwork_url = track.getImageURL();

                // A cover is requested only for a non-empty URL; any color filter on the image is
                // cleared before Picasso loads into it.
                if (!artwork_url.equals("")) {
                    holder.cover_art.clearColorFilter();
                    Picasso.with(getContext()).load(artwork_url).into(holder.cover_art);


                }
            }
            return convertView;
        }

        private class ViewHolder {
            TextView title, time, artist;
            ImageView cover_art, popup;

        }

    }
}
