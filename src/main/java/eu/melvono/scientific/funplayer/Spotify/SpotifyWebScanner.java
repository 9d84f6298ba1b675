/*
 * Runs Spotify Web API requests off the main thread as Android AsyncTasks, with one task class
 * each for artists, albums, playlists, tracks and the user's own profile. Each list task builds an
 * endpoint URL from either a search text or a personal library endpoint, adds paging with
 * extendBaseURL, fetches the JSON through HttpHandler with the token, and parses it with
 * SpotifySearchAnalyzer. Parsed items are published one at a time, so the caller's TaskHandler
 * receives each one on the UI thread through onMyProgressUpdate, followed by a single
 * onMyPostExecute(null) when the task ends. The profile task instead hands its parsed result to
 * onMyPostExecute. Every task makes one request, except the track task when asked for all pages.
 */
package eu.melvono.scientific.funplayer.Spotify;

import android.os.AsyncTask;
import android.support.annotation.Nullable;
import android.util.Log;
import android.webkit.URLUtil;

import eu.melvono.scientific.funplayer.Artist;
import eu.melvono.scientific.funplayer.Constants;
import eu.melvono.scientific.funplayer.MusicAlbum;
import eu.melvono.scientific.funplayer.MusicPlayList;
import eu.melvono.scientific.funplayer.MusicTrack;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

// Helper class to incorporate all scanners for the spotify source
public class SpotifyWebScanner
{
    /**
     * Callback pair the tasks report to: UpdateType is the item type streamed during a scan and
     * ReturnType the final result. The list tasks use Void for ReturnType and always pass null, so
     * only the profile task delivers a value at the end.
     */
    public static abstract class TaskHandler<UpdateType, ReturnType>
    {
        protected abstract void onMyProgressUpdate(UpdateType item);
        protected abstract void onMyPostExecute(@Nullable ReturnType item);
    }

    // Appends paging parameters (offset and a page size of 50) to the given url
    private static String extendBaseURL(String base_url, int offset)
    {
        String extended_url = base_url;
        if (base_url.contains("?") == false)
            extended_url += "?";
        extended_url += ("&offset=" + Integer.toString(offset));
        // The page size of 50 must match the page_no offsets and the offset step in the tasks,
        // which all count in SPOTIFY_ITEMS_PER_QUERY, or pages would overlap or skip items.
        extended_url += ("&limit=" + Integer.toString(Constants.SPOTIFY_ITEMS_PER_QUERY));
        return extended_url;
    }

    /**
     * Fetches one page of artists: search results when a search string is given, otherwise the
     * artists the user follows.
     */
    public static class ScanArtistsTask extends AsyncTask<Void, Artist, Void>
    {
        private static final String TAG = ScanPlaylistTask.class.getCanonicalName();

        private String search_string = null;
        private String spotify_token = null;
        /**
         * Set to null before parsing, so a failed request leaves nothing to publish.
         */
        private List<Artist> artist_list;
        private TaskHandler<Artist, Void> taskHandler;
        /**
         * Zero-based page index, multiplied by SPOTIFY_ITEMS_PER_QUERY to get the request offset.
         * Page 2 therefore starts at offset 2 × SPOTIFY_ITEMS_PER_QUERY.
         */
        private int page_no = 0;

        public ScanArtistsTask(@Nullable String search_string, int page_no, String spotify_token, TaskHandler<Artist, Void> taskHandler) {
            this.taskHandler = taskHandler;
            this.search_string = search_string;
            this.spotify_token = spotify_token;
            this.page_no = page_no;
        }
        @Override
        protected Void doInBackground(Void... params) {
            int offset_size = Constants.SPOTIFY_ITEMS_PER_QUERY * page_no;
            String url = null;
            try {
                // A null search string selects the followed-artists endpoint. Any other text, even
                // an empty one, is URL-encoded into a search of type artist.
                if (search_string != null)
                    url = "https://api.spotify.com/v1/search?q=" +
                            URLEncoder.encode(search_string,"UTF-8") + "&type=artist";
                else
                    url = "https://api.spotify.com/v1/me/following";
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "UTF-8 encoding from search query failed: " + e.getMessage());
            }

            // Only reached when UTF-8 encoding failed. Returning null still leads to
            // onPostExecute, so the handler learns the scan ended with no items.
            if (url == null)
                return null;

            int counter = 0;
            HttpHandler httpHandler = new HttpHandler();
            Long begin_time = System.nanoTime();
            String complete_url = extendBaseURL(url, offset_size);
            // Blocking network call on the worker thread; a null result means the request failed
            // and nothing is published.
            String jsonStr = httpHandler.makeServiceCallImproved(complete_url, this.spotify_token);
            Log.d(TAG, "Artist scan started with " + complete_url);
            artist_list = null;
            if (jsonStr != null)
                artist_list = new SpotifySearchAnalyzer().getArtistList(jsonStr);
            else
            {
                Log.e(TAG, "Couldn't get json from server.");
            }

            if (artist_list != null)
            {
                for (Artist one_artist : artist_list)
                {
                    // Each item is posted to the UI thread separately, so the handler can show
                    // results as they arrive rather than after the whole page.
                    publishProgress(one_artist);
                }
                counter += artist_list.size();
            }

            Long end_time = System.nanoTime();
            // The nanoTime difference divided by 1,000,000 gives milliseconds. The measured time
            // covers the request, the parsing and the publishing.
            Log.d(TAG, "#artists delivered: " + counter + ", scan time: " + ((end_time - begin_time)/1000000) + " ms");

            return null;
        }

        @Override
        protected void onProgressUpdate(Artist... values)
        {
            super.onProgressUpdate(values);
            // publishProgress is always called with one item, so only values[0] is read. Items a
            // cancelled task had already published are dropped (in each task below too).
            if (!isCancelled()) taskHandler.onMyProgressUpdate(values[0]);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // AsyncTask does not call onPostExecute for a cancelled task, so a cancelled scan
            // never reaches onMyPostExecute.
            this.taskHandler.onMyPostExecute(null);
        }

    }

    /**
     * Fetches one page of albums from a search, from a ready-made API URL, or from the user's
     * saved albums.
     */
    public static class ScanAlbumsTask extends AsyncTask<Void, MusicAlbum, Void>
    {
        private static final String TAG = ScanAlbumsTask.class.getCanonicalName();
        private String search_string = null;
        private String spotify_token = null;
        private List<MusicAlbum> list_of_albums;
        private TaskHandler<MusicAlbum, Void> taskHandler;
        private int page_no = 0;

        public ScanAlbumsTask(@Nullable String search_string, int page_no, String spotify_token,
                              TaskHandler<MusicAlbum, Void> taskHandler)
        {
            this.taskHandler = taskHandler;
            this.search_string = search_string;
            this.spotify_token = spotify_token;
            this.page_no = page_no;
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Check for spotify token first
            if (this.spotify_token == null)
            {
                Log.e(TAG, "No spotify token!");
                // Without a token no request is made, but the handler still receives
                // onMyPostExecute(null) with no items.
                return null;
            }

            // build the album request url
            String url = null;
            try {
                if (search_string != null) {
                    // A search string that is a valid URL is used as the endpoint unchanged, so
                    // the caller can pass a full API URL; extendBaseURL then adds paging to it.
                    if (URLUtil.isValidUrl(search_string)) {
                        url = search_string;
                    }
                    else
                    {
                        url = "https://api.spotify.com/v1/search?q="
                                + URLEncoder.encode(search_string, "UTF-8") + "&type=album";
                    }
                }
                else
                    url = "https://api.spotify.com/v1/me/albums";
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "UTF-8 encoding from search query failed: " + e.getMessage());
            }

            if (url == null)
                return null;

            Long begin_time = System.nanoTime();
            int counter = 0;
            // Making a request to url and getting response
            HttpHandler httpHandler = new HttpHandler();
            // The offset is page_no × SPOTIFY_ITEMS_PER_QUERY, as in the other tasks, so pages
            // line up with the limit parameter.
            String complete_url = extendBaseURL(url, page_no * Constants.SPOTIFY_ITEMS_PER_QUERY);
            this.list_of_albums = null;
            Log.d(TAG, "Album scan started with " + complete_url);
            String jsonStr = httpHandler.makeServiceCallImproved(complete_url, this.spotify_token);

            if (jsonStr != null) {
                this.list_of_albums = new SpotifySearchAnalyzer().getAlbumList(jsonStr);
                Log.d(TAG, "#albums: " + this.list_of_albums.size());
            }
            else
            {
                Log.e(TAG, "Couldn't get json from server.");
            }
            if (list_of_albums != null)
            {
                for (MusicAlbum music_album : this.list_of_albums)
                {
                    publishProgress(music_album);
                }
                counter += list_of_albums.size();
            }
            Long end_time = System.nanoTime();
            Log.d(TAG, "#albums delivered: " + counter + ", scan time: " + ((end_time - begin_time)/1000000) + " ms");

            return null;
        }

        @Override
        protected void onProgressUpdate(MusicAlbum... values)
        {
            super.onProgressUpdate(values);
            if (!isCancelled()) taskHandler.onMyProgressUpdate(values[0]);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            taskHandler.onMyPostExecute(null);
        }
    }

    /**
     * Fetches one page of playlists: search results for a search string, or the user's own
     * playlists when it is null.
     */
    public static class ScanPlaylistTask extends AsyncTask<Void, MusicPlayList, Void> {

        private static final String TAG = ScanPlaylistTask.class.getCanonicalName();
        private String search_string = null;
        private String spotify_token = null;
        private List<MusicPlayList> list_of_playlists;
        private TaskHandler<MusicPlayList, Void> taskHandler;
        private int page_no = 0;

        public ScanPlaylistTask(@Nullable String search_string, int page_no, String spotify_token,
                                TaskHandler<MusicPlayList, Void> taskHandler) {

            this.taskHandler = taskHandler;
            this.search_string = search_string;
            this.spotify_token = spotify_token;
            this.page_no = page_no;
        }

        /**
         * Same as the four-argument constructor with page_no 0, so only the first page is fetched.
         */
        public ScanPlaylistTask(@Nullable String search_string, String spotify_token,
                                TaskHandler<MusicPlayList, Void> taskHandler) {

            this.taskHandler = taskHandler;
            this.search_string = search_string;
            this.spotify_token = spotify_token;
            this.page_no = 0;
        }

        @Override
        protected Void doInBackground(Void... params) {
            int offset_size = Constants.SPOTIFY_ITEMS_PER_QUERY * page_no;
            String url = null;
            try {
                if (search_string != null)
                    url = "https://api.spotify.com/v1/search?q=" +
                            URLEncoder.encode(search_string,"UTF-8") + "&type=playlist";
                else
                    url = "https://api.spotify.com/v1/me/playlists";
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "UTF-8 encoding from search query failed: " + e.getMessage());
            }

            if (url == null)
                return null;

            int counter = 0;
            HttpHandler httpHandler = new HttpHandler();
            Long begin_time = System.nanoTime();
            String complete_url = extendBaseURL(url, offset_size);
            Log.d(TAG, "Playlist scan started with " + complete_url);
            String jsonStr = httpHandler.makeServiceCallImproved(complete_url, this.spotify_token);

            if (jsonStr != null)
                list_of_playlists = new SpotifySearchAnalyzer().getPlaylistList(jsonStr);
            else
            {
                Log.e(TAG, "Couldn't get json from server.");
                // After a failed request the analyzer is still called with null. Whatever list it
                // returns is published as usual, and a null return publishes nothing.
                list_of_playlists = new SpotifySearchAnalyzer().getPlaylistList(null);
            }
            if (list_of_playlists != null)
            {
                for (MusicPlayList musicPlayList : list_of_playlists)
                {
                    publishProgress(musicPlayList);
                }
                counter += list_of_playlists.size();
            }
            Long end_time = System.nanoTime();
            Log.d(TAG, "#playlists delivered: " + counter + ", scan time: " + ((end_time - begin_time)/1000000) + " ms");

            return null;
        }

        @Override
        protected void onProgressUpdate(MusicPlayList... values)
        {
            super.onProgressUpdate(values);
            if (!isCancelled()) taskHandler.onMyProgressUpdate(values[0]);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            this.taskHandler.onMyPostExecute(null);
        }

    }

    /**
     * Fetches tracks from a given API URL or a track search. It reads either one page or, with
     * page_no -1, page after page until the results run out or a cap is reached.
     */
    public static class ScanTracksTask extends AsyncTask<Void, MusicTrack, Void>
    {
        private static final String TAG = ScanTracksTask.class.getCanonicalName();

        private String search_string = null;
        private String spotify_token = null;
        /**
         * Holds the endpoint without paging. When only search text was given, doInBackground fills
         * it with the built search URL.
         */
        private String base_url = null;
        private List<MusicTrack> trackList;
        private TaskHandler<MusicTrack, Void> taskHandler;
        private int page_no = 0;

        public ScanTracksTask(String base_url, int page_no,
                              String spotify_token,
                              TaskHandler<MusicTrack, Void> taskHandler)
        {
            this.taskHandler = taskHandler;
            this.spotify_token = spotify_token;
            this.page_no = page_no;

            // The single argument is sorted by its form: a valid URL becomes the endpoint, and
            // anything else is treated as search text.
            if (URLUtil.isValidUrl(base_url))
            {
                this.base_url = base_url;
                search_string = null;
            }
            else
            {
                search_string = base_url;
                this.base_url = null;
            }

        }

        /**
         * Same as the four-argument constructor with page_no 0, so only the first page is fetched.
         */
        public ScanTracksTask(String base_url,
                              String spotify_token,
                              TaskHandler<MusicTrack, Void> taskHandler)
        {
            this.taskHandler = taskHandler;
            this.spotify_token = spotify_token;
            this.page_no = 0;

            if (URLUtil.isValidUrl(base_url))
            {
                this.base_url = base_url;
                search_string = null;
            }
            else
            {
                search_string = base_url;
                this.base_url = null;
            }

        }

        @Override
        protected Void doInBackground(Void... params)
        {
            if (spotify_token == null)
            {
                Log.e(TAG, "No spotify token!");
                return null;
            }

            // build the track search url
            if (base_url == null) {
                try {
                    // A null search_string makes the encoding throw NullPointerException, which is
                    // caught below. base_url then stays null and the task stops before any
                    // request.
                    base_url = "https://api.spotify.com/v1/search?q="
                            + URLEncoder.encode(search_string, "UTF-8") + "&type=track";
                } catch (UnsupportedEncodingException e) {
                    Log.e(TAG, "UTF-8 encoding from search query failed: " + e.getMessage());
                }
                catch (NullPointerException e)
                {
                    Log.e(TAG, "search string was null");
                }
            }
            // Covers both caught exceptions: there is no endpoint and no request, and the handler
            // still gets onMyPostExecute(null).
            if (base_url == null)
                return null;

            Long begin_time = System.nanoTime();
            int counter = 0;
            String jsonStr;
            String url_to_search;
            // Making a request to url and getting response
            HttpHandler httpHandler = new HttpHandler();

            // Any page_no below -1 matches neither branch, so no request is made and zero tracks
            // are reported.
            if (page_no >= 0)
            {
                url_to_search = extendBaseURL(base_url, page_no * Constants.SPOTIFY_ITEMS_PER_QUERY);
                Log.d(TAG, "Scanning tracks with " + url_to_search);
                jsonStr = httpHandler.makeServiceCallImproved(url_to_search, this.spotify_token);
                this.trackList = null;

                if (jsonStr != null)
                    this.trackList = new SpotifySearchAnalyzer().getTrackList(jsonStr);
                else
                {
                    Log.e(TAG, "Couldn't get json from server.");
                }
                if (trackList != null)
                {
                    for (MusicTrack music_track : this.trackList)
                    {
                        publishProgress(music_track);
                    }
                    counter += this.trackList.size();
                }
            }
            else if (page_no == -1)
            {
                // load all pages!
                boolean has_next_page = true;
                // Offsets advance by SPOTIFY_ITEMS_PER_QUERY per page: 0, then one page size, then
                // two page sizes, and so on.
                int offset = 0;
                int listed_pages = 0;

                while (has_next_page)
                {
                    url_to_search = extendBaseURL(base_url, offset);
                    Log.d(TAG, "Scanning tracks with " + url_to_search);
                    jsonStr = httpHandler.makeServiceCallImproved(url_to_search, this.spotify_token);
                    // Reset before each request so a failed page cannot republish the previous
                    // page's tracks or keep the loop running.
                    this.trackList = null;

                    if (jsonStr != null)
                        this.trackList = new SpotifySearchAnalyzer().getTrackList(jsonStr);
                    else
                    {
                        Log.e(TAG, "Couldn't get json from server.");
                    }
                    if (trackList != null)
                    {
                        for (MusicTrack music_track : this.trackList)
                        {
                            publishProgress(music_track);
                        }
                        counter += this.trackList.size();
                    }
                    offset += Constants.SPOTIFY_ITEMS_PER_QUERY;

                    // The loop stops on a failed request, on an empty page, or once the next
                    // offset would pass SPOTIFY_MAX_NUMBER_OF_QUERY_ELEMENTS. A full last page
                    // within that limit costs one more request, which returns nothing.
                    if (trackList != null && trackList.size() != 0 && offset <= Constants.SPOTIFY_MAX_NUMBER_OF_QUERY_ELEMENTS)
                    {
                        has_next_page = true;
                    }
                    else
                    {
                        has_next_page = false;
                    }
                    listed_pages++;
                    // A separate cap: listed_pages reaches 11 after the eleventh request, so at
                    // most eleven pages are read whatever the maximum constant allows.
                    if (listed_pages > 10)
                        has_next_page = false;
                }
            }

            Long end_time = System.nanoTime();
            Log.d(TAG, "#tracks delivered: " + counter + ", scan time: " + ((end_time - begin_time)/1000000) + " ms");

            return null;
        }

        @Override
        protected void onProgressUpdate(MusicTrack... values)
        {
            super.onProgressUpdate(values);
            // Tracks from a cancelled scan are dropped, which matters most in the all-pages mode,
            // where many items can be queued.
            if (!isCancelled()) taskHandler.onMyProgressUpdate(values[0]);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            this.taskHandler.onMyPostExecute(null);

        }
    }

    /**
     * Reads the current user's profile from the /me endpoint and returns it as the task result.
     * Nothing is streamed, so onMyProgressUpdate is never called for this task.
     */
    public static class ScanPersonalInfoTask extends AsyncTask<Void, Void, SpotifyPersonalInfo>
    {
        private static final String TAG = ScanPersonalInfoTask.class.getCanonicalName();

        private String spotify_token = null;
        private SpotifyPersonalInfo personalInfo = null;
        private TaskHandler<Void, SpotifyPersonalInfo> taskHandler;

        public ScanPersonalInfoTask(String spotify_token,
                                    TaskHandler<Void, SpotifyPersonalInfo> taskHandler)
        {
            this.taskHandler = taskHandler;
            this.spotify_token = spotify_token;
        }

        @Override
        protected SpotifyPersonalInfo doInBackground(Void... params)
        {
            String url = "https://api.spotify.com/v1/me";
            // Making a request to url and getting response
            HttpHandler sh = new HttpHandler();
            String jsonStr = sh.makeServiceCallImproved(url, this.spotify_token);

            if (jsonStr != null)
                this.personalInfo = new SpotifySearchAnalyzer().getPersonalInfo(jsonStr);
            else
            {
                Log.d(TAG, "could not create json object for personal info");
            }

            // Null when the request failed; otherwise whatever the analyzer parsed.
            return this.personalInfo;
        }

        @Override
        protected void onPostExecute(SpotifyPersonalInfo personal_info)
        {
            super.onPostExecute(personal_info);

            // The result, possibly null, goes straight to the handler, which must handle a failed
            // lookup itself.
            taskHandler.onMyPostExecute(personal_info);
        }
    }
}
