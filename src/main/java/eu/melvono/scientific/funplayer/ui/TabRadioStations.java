/*
 * Shows web radio stations in a recycler list in one of two modes, chosen by the
 * "is_favorite_stations_fragment" argument. Search mode fetches pages of stations from the
 * RadioBrowser endpoint through Volley, and falls back to the bundled raw station list when a
 * request fails. Favorites mode shows a list serialized into a file in the app's private storage.
 * Both modes fill radio_station_list, the one list the adapter reads by position. Search mode
 * parks that list and its paging offset in the view model when state is saved. Tapping a row hands
 * the station to the shared play service, and each row's popup menu adds it to the favorites file
 * or removes it.
 */
package eu.melvono.scientific.funplayer.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;
import com.squareup.picasso.Picasso;

import eu.melvono.scientific.funplayer.AndroidUtilities;
import eu.melvono.scientific.funplayer.MusicSourceType;
import eu.melvono.scientific.funplayer.MusicTrack;
import eu.melvono.scientific.funplayer.R;
import eu.melvono.scientific.funplayer.webradio.RadioBrowser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TabRadioStations extends TabAudioMaster {

    private final String TAG = TabRadioStations.class.getSimpleName();
    /**
     * Stays false unless the arguments carry the key, so the default is search mode; nearly every
     * method below branches on it.
     */
    private boolean is_favorite_stations_fragment = false;

    /**
     * Set only by readFavoriteStationsFromFile and null until a file has been read; the add and
     * remove helpers create it empty if it is still null.
     */
    private ArrayList<MusicTrack> favorite_stattion_list = null;
    /**
     * Read through getFilesDir() plus this name and written through openFileOutput with the same
     * name, so both resolve to the same private file.
     */
    private String save_file_name = "favorite_stations_as_file";
    /**
     * The adapter reads this list by position, so every change to it is followed by
     * notifyDataSetChanged.
     */
    private ArrayList<MusicTrack> radio_station_list = new ArrayList<>();
    private RadioStationListAdapter listAdapter;
    /**
     * Paging offset passed to the stations endpoint: reset to 0 by populateListView, raised by 30
     * for each handled response and restored from the view model.
     */
    private int searchOffset;
    private RequestQueue apiRequestQueue;
    /**
     * Captured in onCreate; the favorites file helpers dereference it, so they rely on onCreate
     * having found an activity.
     */
    private Activity fragmentActivity;
    /**
     * Kept so that a new search can cancel a request still pending; Volley then delivers no
     * response for the cancelled one.
     */
    private JsonArrayRequest apiRequest;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no activity, no request queue is created, and search never sends a request.
        if (getActivity() == null) {
            return;
        }

        fragmentActivity = getActivity();
        apiRequestQueue = Volley.newRequestQueue(fragmentActivity);
        searchOffset = 0;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (container == null) {
            return null;
        }

        if (this.getContext() == null ) {
            return null;
        }

        // Reuses the artists tab layout and its list id for the station rows.
        View rootView = inflater.inflate(R.layout.tab_artists, container, false);

        // Create list view
        RecyclerView listView = rootView.findViewById(R.id.artistlistView);

        // Create list decorator, add it to list view and initialize it
        RecyclerView.ItemDecoration dividerItemDecoration = new SimpleDividerItemDecoration(getContext());
        listView.addItemDecoration(dividerItemDecoration);
        listAdapter = new RadioStationListAdapter();
        listView.setAdapter(listAdapter);

        layoutManager = new LinearLayoutManager(getContext());
        listView.setLayoutManager(layoutManager);

        // Set up endless scrolling by attaching listener to list view
        listView.addOnScrollListener(onScrollListenerRecycle);

        // Set before any row is bound, so the check in onBindViewHolder leaves the popup button
        // visible on this tab.
        musicSourceType = MusicSourceType.WEB_RADIO_MUSIC;

        // A missing bundle or key keeps the default of false, which means search mode.
        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.containsKey("is_favorite_stations_fragment")) {
                is_favorite_stations_fragment = bundle.getBoolean("is_favorite_stations_fragment");
            }
        }

        Log.d(TAG, "created RadioStationFragment - favorite: " + is_favorite_stations_fragment);

        // Favorites mode reloads the file every time the view is created rather than keeping a
        // saved copy.
        if (is_favorite_stations_fragment) {
            populateListView();
        } else {
            // The search list and its offset are restored from the view model, so paging continues
            // where it stopped. A new search runs only when nothing was restored. A view recreated
            // on the same instance still holds its list (the one the view model keeps), so
            // nothing is restored into it.
            ArrayList<MusicTrack> recycled_station_list = listViewModel.getRadioStationList();
            if (recycled_station_list != null && recycled_station_list.size() > 0 && radio_station_list.isEmpty()) {
                radio_station_list.addAll(recycled_station_list);
                searchOffset = listViewModel.getRadioStationListPageNo();
                listAdapter.notifyDataSetChanged();
            }

            // Refresh radio stations only if we have 0
            if (radio_station_list.isEmpty()) {
                populateListView();
                if (getContext() != null) {
                    Toast.makeText(getContext(), "Searching for Radio Stations...", Toast.LENGTH_SHORT).show();
                }
            } else {
                Log.d(TAG, "onCreate() recycled data");
            }
        }

        return rootView;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only search results are parked in the view model; favorites come from the file again
        // when the view is created.
        if (!is_favorite_stations_fragment) {
            listViewModel.setRadioStationList(radio_station_list);
            listViewModel.setRadioStationListPageNo(searchOffset);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the dispatcher threads of the queue made in onCreate.
        if (apiRequestQueue != null) {
            apiRequestQueue.stop();
        }
    }

    /**
     * Populate list view
     */
    @Override
    public void populateListView() {

        // Search mode restarts paging at offset 0 with an empty list; the first page arrives later
        // through the Volley response.
        if (!is_favorite_stations_fragment) {
            searchOffset = 0;
            Log.d(TAG, "populating list view");
            if (radio_station_list != null) {
                radio_station_list.clear();
                // Told at once, so no row is bound to an old position before the response.
                listAdapter.notifyDataSetChanged();
            }
            search();
        } else {
            // If the file is missing, favorite_stattion_list keeps its previous value, so the list
            // shows the last favorites read, or nothing at first.
            readFavoriteStationsFromFile();
            radio_station_list.clear();
            if (favorite_stattion_list != null) {
                radio_station_list.addAll(favorite_stattion_list);
            }
            listAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Load more data for list view
     */
    @Override
    protected void loadMoreSpotifyData() {
        // Called by the base class when scrolling nears the end; it fetches the page at the
        // current searchOffset, and search returns at once in favorites mode.
        search();
    }

    /**
     * Caches the row's views, looked up once per inflated row and reused each time the row is
     * rebound.
     */
    private class RadioStationViewHolder extends RecyclerView.ViewHolder {
        private TextView artist;
        private TextView additional_info;
        private ImageView popup;
        private ImageView artwork;
        private TextView time;
        private RelativeLayout main_layout;
        private View parentView;
        private TextView brief_huge;

        RadioStationViewHolder(View view) {
            super(view);
            artist = view.findViewById(R.id.universal_item_tv_primary);
            brief_huge = view.findViewById(R.id.universal_item_tv_left_huge);
            additional_info = view.findViewById(R.id.universal_item_tv_secondary);
            time = view.findViewById(R.id.universal_item_tv_time);
            popup = view.findViewById(R.id.universal_item_iv_vertical_dots);
            artwork = view.findViewById(R.id.universal_item_iv_large_icon);
            main_layout = view.findViewById(R.id.universal_item_view);
            parentView = view;
        }
    }

    private class RadioStationListAdapter extends RecyclerView.Adapter<RadioStationViewHolder> {

        @Override
        public RadioStationViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

            View itemView = LayoutInflater.from(getContext())
                    .inflate(R.layout.universal_item_view, viewGroup, false);

            return new RadioStationViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(final RadioStationViewHolder radioStationViewHolder, int position) {

            // Position comes from the recycler and indexes the same list that getItemCount
            // measures.
            final MusicTrack radioStation = radio_station_list.get(position);

            // Hide duration text view
            radioStationViewHolder.time.setVisibility(View.GONE);
            String title = radioStation.getTitle();
            radioStationViewHolder.artist.setText(title);

            // Set popup menu visibility
            if (musicSourceType != MusicSourceType.WEB_RADIO_MUSIC) {
                radioStationViewHolder.popup.setVisibility(View.GONE);
            }

            // Set station URL
            String station_url = radioStation.getTrackURI();
            radioStationViewHolder.additional_info.setText(station_url);

            // Load image
            String image_url = radioStation.getImageURL();
            // Each image setting is reset first because rows are recycled; otherwise a row that
            // showed a favicon would keep it for a station without one.
            radioStationViewHolder.artwork.setBackground(null);
            radioStationViewHolder.brief_huge.setVisibility(View.GONE);
            radioStationViewHolder.artwork.setImageResource(R.drawable.radio);
            // A null or empty URL keeps the default radio drawable, which Picasso also uses while
            // loading and on error.
            if (image_url != null && !image_url.equals("")) {
                radioStationViewHolder.artwork.clearColorFilter();
                Picasso.with(getContext())
                        .load(image_url)
                        .placeholder(R.drawable.radio)
                        .error(R.drawable.radio)
                        .fit()
                        .centerCrop()
                        .into(radioStationViewHolder.artwork);
            }

            // Highlight current track
            if (isBound && radioStation.equals(TabAudioMaster.playService.getCurrentSong())) {
                // Reached only when isBound is true, since the && checks isBound before the
                // service's current song is compared with MusicTrack.equals.
                radioStationViewHolder.main_layout.setBackgroundColor(getResources().getColor(R.color.fun_player_orange));
                Log.e(TAG, "Highlighting: " + radioStation);
            } else {
                radioStationViewHolder.main_layout.setBackgroundColor(getResources().getColor(R.color.white));
            }

            // Add OnClickListener to list item
            radioStationViewHolder.parentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // A tap before the play service is bound does nothing, as the popup does.
                    if (!isBound) {
                        return;
                    }
                    // Start playing radio station
                    TabAudioMaster.playService.pause();
                    // The sleep runs on the main thread, so the UI waits 100 ms between pause and
                    // the new playlist; play starts only if the service reports itself ready.
                    try {
                        Thread.sleep(100);
                        TabAudioMaster.playService.setPlayList(radioStation);
                        if (TabAudioMaster.playService.isReady()) {
                            TabAudioMaster.playService.play();
                        }
                    } catch (InterruptedException e) {
                        Log.e(TAG, e.toString());
                    }

                    // Rebinding every row reruns the highlight check, so the highlight follows
                    // whatever the service now reports as the current song.
                    listAdapter.notifyDataSetChanged();
                }
            });

            // A PopupMenu needs a context; without one the popup listener is not attached during
            // this bind.
            if (getContext() == null) {
                return;
            }

            // Add listener for popup menu
            radioStationViewHolder.popup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {

                    PopupMenu popup = new PopupMenu(getContext(), v);
                    MenuInflater inflater = popup.getMenuInflater();
                    inflater.inflate(R.menu.radio_station_popup, popup.getMenu());

                    // Each mode keeps just one of the two actions: add in search mode, remove in
                    // favorites mode.
                    if (is_favorite_stations_fragment) {
                        popup.getMenu().removeItem(R.id.web_radio_popup_add_station);
                    } else {
                        popup.getMenu().removeItem(R.id.web_radio_popup_remove_station);
                    }

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {

                            // Before the play service is bound, a menu choice does nothing and is
                            // reported as not handled.
                            if (!isBound) {
                                return false;
                            }

                            switch (item.getItemId()) {

                                case R.id.web_radio_popup_add_station:
                                    Toast.makeText(getContext(), "Adding station: " + radioStation.getTitle(), Toast.LENGTH_SHORT).show();
                                    addRadioStationToFavorites(radioStation);
                                    return true;

                                case R.id.web_radio_popup_remove_station:
                                    Toast.makeText(getContext(), "Removing station: " + radioStation.getTitle(), Toast.LENGTH_SHORT).show();
                                    removeRadioStationFromFavorites(radioStation);
                                    // Reloads the list from the rewritten file, so the removed
                                    // station leaves the favorites list at once.
                                    populateListView();
                                    return true;

                                default:
                                    return false;
                            }
                        }
                    });
                    popup.show();
                }
            });
        }

        /**
         * Get number of items in list
         */
        @Override
        public int getItemCount() {
            return radio_station_list.size();
        }
    }

    public void search() {
        // Do not search if this is a favorite stations fragment
        if (is_favorite_stations_fragment) {
            return;
        }

        // Cancelling stops an older page that is still pending from appending stations after the
        // list was cleared and from raising searchOffset a second time.
        if (apiRequest != null) {
            apiRequest.cancel();
        }
        // Load newest stations from API
        apiRequest = new JsonArrayRequest(Request.Method.GET, RadioBrowser.getStationsEndpoint(web_radio_search_query, searchOffset),
                null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        // Volley delivers responses on the main thread, so the list and adapter
                        // are changed on the same thread that binds the rows.
                        updateStationListFromRadioBrowser(response);
                        Log.d("Response", response.toString());
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, error.toString());
                // On any request error the bundled raw list is parsed the same way as a server
                // page, so it goes through the same filters and also advances searchOffset.
                try {
                    InputStream inputStream = getResources().openRawResource(R.raw.radio_stations);
                    // The buffer is sized from available() and filled by one read call; the byte
                    // count returned is only logged.
                    byte[] buffer = new byte[inputStream.available()];
                    int el = inputStream.read(buffer);
                    Log.e(TAG, "Read " + el + " elements from file");
                    inputStream.close();
                    String data = new String(buffer, StandardCharsets.UTF_8);
                    JSONArray resultList = new JSONArray(data);
                    updateStationListFromRadioBrowser(resultList);
                    Toast.makeText(getContext(), "Server down - using built-in station list", Toast.LENGTH_LONG).show();

                } catch (IOException | JSONException | IllegalStateException e) {
                    // IllegalStateException covers getResources being called after the fragment
                    // has left its activity.
                    Log.e(TAG, e.toString());
                }
            }
        });

        if (apiRequestQueue != null) {
            apiRequestQueue.add(apiRequest);
        }
    }

    /**
     * Turns a RadioBrowser JSON array into MusicTrack rows and appends them to radio_station_list,
     * keeping entries already there.
     */
    protected void updateStationListFromRadioBrowser(JSONArray resultList) {

        try {
            // A non-object element throws JSONException, which ends the loop; stations added
            // before it stay in the list.
            for (int i = 0; i < resultList.length(); i++) {
                JSONObject station = resultList.getJSONObject(i);
                // An entry must carry all three keys, name, favicon and url, or it is skipped.
                if (!station.has("name")) {
                    continue;
                }
                if (!station.has("favicon")) {
                    continue;
                }
                if (!station.has("url")) {
                    continue;
                }

                String station_name = station.getString("name");
                String station_url = station.getString("url");
                String favicon_url = null;
                if (station.has("favicon")) {
                    favicon_url = station.getString("favicon");
                }

                if (station_url.endsWith(".m3u8")) {
                    Log.d(TAG, station_url);
                }

                // Playlist URLs ending in .m3u8 are logged above and left out of the list.
                if (station_url.endsWith(".m3u8")) {
                    continue;
                }

                // With no context every entry is skipped, yet searchOffset below still advances.
                if (getContext() == null) {
                    continue;
                }

                MusicTrack radioStation = new MusicTrack(station_name,
                        getContext().getResources().getString(R.string.web_radio_station), "",
                        "", favicon_url, 0, station_url);

                // Duplicates are found by title only, so a second station with the same name is
                // dropped even if its URL differs; each entry scans the whole list.
                boolean station_exists_already = false;
                for (MusicTrack mt : radio_station_list) {
                    if (mt.getTitle().equals(radioStation.getTitle())) {
                        station_exists_already = true;
                    }
                }

                if (!station_exists_already) {
                    radio_station_list.add(radioStation);
                }
            }

        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }

        // The offset follows the server's paging, not the rows kept: a page of 30 with 5 entries
        // skipped adds 25 rows, yet the next request still starts at offset 30.
        searchOffset += 30;
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Deserializes the favorites file into favorite_stattion_list; a missing file returns early
     * and leaves the field unchanged.
     */
    private void readFavoriteStationsFromFile() {
        ObjectInputStream input;
        String path = fragmentActivity.getFilesDir() + "/" + save_file_name;
        File file_obj = new File(path);
        if (!file_obj.exists()) {
            Log.d(TAG, "Could not find file: " + path);
            return;
        }
        FileInputStream in = null;
        try {
            in = new FileInputStream(path);
            input = new ObjectInputStream(in);
            // The raw ArrayList is turned into a track list by AndroidUtilities; a failed read or
            // cast is caught below and the field keeps its old value.
            favorite_stattion_list = new AndroidUtilities().makeTrackListFromSerializable((ArrayList) input.readObject());
            input.close();
            Log.d(TAG, "Successfully read list of favorite stations");
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "File didn't read");
        } finally {
            // A failed read or cast skips input.close() above, so the file is closed here.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                    // nothing left to release
                }
            }
        }

    }

    /**
     * Serializes the whole favorites list to the private file; MODE_PRIVATE without append
     * replaces the file's previous contents.
     */
    private void writeFavoriteStationsToFile() {
        ObjectOutputStream output;
        try {
            FileOutputStream fos = fragmentActivity.openFileOutput(save_file_name, Context.MODE_PRIVATE);
            output = new ObjectOutputStream(fos);
            // Any failure, such as an element that cannot be serialized, is only logged; the
            // caller is not told whether the write succeeded.
            output.writeObject(favorite_stattion_list);
            output.close();
            Log.d(TAG, "List of favorite stations has been written to file");
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "File didn't write");
        }
    }

    private void addRadioStationToFavorites(MusicTrack stationTrack) {
        // Rereads the file first so that stations saved by another instance of this tab are kept
        // when the list is written back.
        readFavoriteStationsFromFile();
        if (favorite_stattion_list == null) {
            favorite_stattion_list = new ArrayList<>();
        }
        // contains relies on MusicTrack.equals, so adding a station that is already stored leaves
        // the list unchanged, though the file is still rewritten.
        if (!favorite_stattion_list.contains(stationTrack)) {
            favorite_stattion_list.add(stationTrack);
        }
        writeFavoriteStationsToFile();

        // Lets the parent WebRadioFragment react, for example by refreshing the favorites tab; any
        // other parent gets no notice.
        if (getParentFragment() instanceof WebRadioFragment) {
            ((WebRadioFragment) getParentFragment()).onFavoriteListChanged();
        }
    }

    private void removeRadioStationFromFavorites(MusicTrack stationTrack) {
        readFavoriteStationsFromFile();
        if (favorite_stattion_list == null) {
            favorite_stattion_list = new ArrayList<>();
        }
        // The file is rewritten only when something was removed, and unlike adding, removal sends
        // no notice to the parent fragment.
        if (favorite_stattion_list.contains(stationTrack)) {
            favorite_stattion_list.remove(stationTrack);
            writeFavoriteStationsToFile();
        }
    }
}
