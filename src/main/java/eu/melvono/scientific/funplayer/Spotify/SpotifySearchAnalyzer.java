/*
 * Turns JSON text from the Spotify Web API into app model objects: account info, tracks,
 * playlists, albums and artists. Each list method accepts either a wrapped response, with entries
 * in the "items" array of a named object ("tracks", "playlists", "albums", "artists"), or a page
 * with "items" at the root. List methods return null for null input and an empty list when there
 * are no entries. On a JSONException they return the entries parsed before the failing one, since
 * the list exists before parsing starts. No state is kept besides the log tag, so calls can come
 * in any order.
 */
package eu.melvono.scientific.funplayer.Spotify;

import android.util.Log;

import eu.melvono.scientific.funplayer.Artist;
import eu.melvono.scientific.funplayer.MusicAlbum;
import eu.melvono.scientific.funplayer.MusicPlayList;
import eu.melvono.scientific.funplayer.MusicTrack;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpotifySearchAnalyzer
{
    private final String TAG = SpotifySearchAnalyzer.class.getSimpleName();

    /**
     * Reads "id" and "product" from an account JSON object. Null input or an unparsable string
     * leaves both fields as "". If "id" is read but "product" is missing, only the license type
     * stays "". A SpotifyPersonalInfo is returned in every case.
     */
    public SpotifyPersonalInfo getPersonalInfo(String JsonStr)
    {
        String userId = "";
        String license_type = "";
        if (JsonStr != null) {
            try {
                JSONObject jsonObject = new JSONObject(JsonStr);
                userId = jsonObject.getString("id");
                license_type = jsonObject.getString("product");
            } catch (JSONException e) {
                Log.d(TAG, "JSON Exception - " + e.getMessage());
            }
        }

        return new SpotifyPersonalInfo(userId, license_type);

    }

    /**
        \brief get track list from the income string
     */
    public List<MusicTrack> getTrackList(String str)
    {
        // Null only when str is null; otherwise the list is created before parsing starts.
        List<MusicTrack> trackLists = null;
        if( str != null)
        {
            try {
                // construct tracklist
                trackLists = new ArrayList<>();

                JSONObject jsonObj = new JSONObject(str);
                JSONArray tracks;
                // Without a top-level "tracks" key the root must hold "items"; if neither exists,
                // the exception leaves an empty list.
                if( !jsonObj.has("tracks") )
                {
                    tracks = jsonObj.getJSONArray("items");
                }
                else {
                    tracks = jsonObj.getJSONObject("tracks").getJSONArray("items");
                }

                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject targetObj = tracks.getJSONObject(i);
                    // Entries that wrap the track in a "track" object are unwrapped, so wrapped
                    // and bare track entries are read the same way.
                    if( targetObj.has("track") )
                    {
                        targetObj = targetObj.getJSONObject("track");
                    }
                    // "name" is required, and its absence throws and ends parsing.
                    String title_value = targetObj.getString("name");

                    // 1. get album and artist names
                    JSONArray artistsArray;
                    JSONObject albumObject = null;
                    String albumName = "";
                    // Without an "album" object the album name stays "" and no artwork is looked
                    // up.
                    if( targetObj.has("album") )
                    {
                        // album and artist parsing
                        albumObject = (JSONObject) targetObj.get("album");
                        albumName = albumObject.getString("name");
                    }

                    // "artists" is required: an entry without it throws, ending the loop with only
                    // the earlier tracks kept.
                    artistsArray = targetObj.getJSONArray("artists");
                    List<String> artistNames = new ArrayList<>();
                    for (int k = 0; k < artistsArray.length(); k++) {
                        artistNames.add(artistsArray.getJSONObject(k).getString("name"));
                    }

                    // 2. image url if possible
                    JSONArray images;
                    String artwork_url = "";
                    if( albumObject != null ) {
                        // "images" is required once an album object exists; a missing array throws
                        // for this entry.
                        images = albumObject.getJSONArray("images");
                        JSONObject img;
                        // Takes the last image. An empty "images" array leaves the artwork URL
                        // empty.
                        if (images.length() > 0) {
                            img = images.getJSONObject(images.length() - 1);
                            artwork_url = img.getString("url");
                        }
                    }

                    // 3. Find preview url
                    String preview_url = targetObj.getString("preview_url");
                    // 4. find uri
                    String uri = targetObj.getString("uri");

                    int songDuration = 0;
                    if(targetObj.has("duration_ms"))
                    {
                        songDuration = targetObj.getInt("duration_ms");
                    }

                    // Only the first artist is kept. An empty "artists" array gives an empty artist
                    // name.
                    MusicTrack musicTrack = new MusicTrack(title_value, artistNames.isEmpty() ? "" : artistNames.get(0), albumName, preview_url, artwork_url, songDuration, uri);
                    // Tracks are added in JSON order, so the list keeps the response's order.
                    trackLists.add(musicTrack);
                }

            } catch (JSONException e) {
                // For example, if the third entry lacks "name", the returned list holds the first
                // two tracks.
                Log.e(TAG, "Json parsing error: " + e.getMessage());
            }
        }
        // All the fetched song goes here
        return trackLists;
    }

    /**
     * Reads playlist entries into MusicPlayList objects. Each needs "name", "id", "uri", "tracks"
     * with "href" and "total", and "images", or parsing stops at that entry.
     */
    public List<MusicPlayList> getPlaylistList(String str)
    {
        List<MusicPlayList> plList = null;
        if( str != null)
        {
            try {
                plList = new ArrayList<>();

                // Throws for text that is not a JSON object, which leaves the empty list created
                // above.
                JSONObject jsonObj = new JSONObject(str);
                JSONArray itemsArray;
                if( !jsonObj.has("playlists") )
                {
                    itemsArray = jsonObj.getJSONArray("items");
                }
                else {
                    itemsArray = jsonObj.getJSONObject("playlists").getJSONArray("items");
                }

                JSONObject pl;
                for( int i=0; i<itemsArray.length(); i++ )
                {
                    pl = itemsArray.getJSONObject(i);
                    String playlist_name = pl.getString("name");
                    String playlist_id = pl.getString("id");
                    // The playlist URL is taken from the "uri" field, not "href".
                    String playlist_url = pl.getString("uri");
                    JSONObject tracks = pl.getJSONObject("tracks");
                    String tracks_url = tracks.getString("href");
                    // getString coerces the numeric total to text, for example 25 becomes "25".
                    String number_of_tracks = tracks.getString("total");
                    JSONArray images = pl.getJSONArray("images");
                    String image_url = "";
                    if( images != null && images.length() > 0 )
                    {
                        // Uses the last image. An empty array leaves the image URL empty.
                        image_url = images.getJSONObject(images.length() -1).getString("url");
                    }
                    MusicPlayList plObj = new MusicPlayList(playlist_id, playlist_name, playlist_url, tracks_url, number_of_tracks, image_url );
                    plList.add(plObj);
                }
            }
            catch (JSONException e)
            {
                Log.d(TAG, "JSON exception caught");
            }
        }
        return plList;
    }

    /**
     * Reads album entries into MusicAlbum objects. Each needs "name", "id", "href", "album_type",
     * "images" and "artists".
     */
    public List<MusicAlbum> getAlbumList(String str)
    {
        List<MusicAlbum> albumList = null;
        if( str != null ) {
            try {
                albumList = new ArrayList<>(); // Album list

                JSONObject root = new JSONObject(str);
                JSONArray albumArray;
                if( !root.has("albums") )
                {
                    albumArray = root.getJSONArray("items");
                }
                else {
                    albumArray = root.getJSONObject("albums").getJSONArray("items");
                }
                // loop to extract album detail
                for( int i=0; i< albumArray.length(); i++ )
                {
                    // Each entry is read as an album object directly; no wrapper is unwrapped
                    // here, unlike "track" in getTrackList.
                    JSONObject albumObj = albumArray.getJSONObject(i);
                    String album_name = albumObj.getString("name");
                    String id = albumObj.getString("id");
                    // Unlike playlists and artists, the album URL comes from "href".
                    String url = albumObj.getString("href");
                    String album_type = albumObj.getString("album_type");
                    JSONArray images = albumObj.getJSONArray("images");
                    String artwork_url = "";
                    if( images != null && images.length() > 0 )
                    {
                        // With two or more images the second to last is used, otherwise the only
                        // one. For example, 3 images gives index 1 and 1 image gives index 0. An
                        // empty array leaves the artwork URL empty.
                        artwork_url = ( images.length() > 1 )? images.getJSONObject(images.length()-2).getString("url") : images.getJSONObject(images.length()-1).getString("url");
                    }

                    // A missing "artists" array throws and stops the loop before this album is
                    // added.
                    JSONArray artistArray = albumObj.getJSONArray("artists");
                    String artist = "";
                    // Only the first artist is kept. An empty "artists" array leaves it empty.
                    artist = ( artistArray.length() > 0 )? artistArray.getJSONObject(0).getString("name") : "";
                    MusicAlbum album = new MusicAlbum(id, album_name, url, artwork_url, artist, album_type);
                    albumList.add(album);
                }
            }
            catch (JSONException e)
            {
                Log.d(TAG, "getAlbumList(): " + e.getMessage());
            }
        }
        return albumList;
    }

    /**
     * Reads artist entries into Artist objects. Each needs "name", "id", "uri", "followers" with
     * "total", "images" and "genres".
     */
    public List<Artist> getArtistList(String str)
    {
        List<Artist> artistList = null;
        if( str != null )
        {
            try {
                artistList = new ArrayList<>();
                JSONObject root = new JSONObject(str);
                JSONArray artistArray;
                if( !root.has("artists"))
                {
                    artistArray = root.getJSONArray("items");
                }
                else
                {
                    artistArray = root.getJSONObject("artists").getJSONArray("items");
                }
                for( int i=0; i< artistArray.length(); i++ )
                {
                    JSONObject artistObj = artistArray.getJSONObject(i);
                    String artist_name = artistObj.getString("name");
                    String id = artistObj.getString("id");
                    String url = artistObj.getString("uri");
                    // The follower total is coerced to text, as the playlist track count is.
                    String followers = artistObj.getJSONObject("followers").getString("total");
                    JSONArray images = artistObj.getJSONArray("images");
                    String artwork_url = "";
                    if( images != null )
                    {
                        // As for albums and playlists, an empty image array gives "".
                        artwork_url = ( images.length() > 0 )? images.getJSONObject(images.length()-1).getString("url") : "";
                    }
                    // Each genre is followed by a space, so ["rock","pop"] gives "rock pop " and
                    // an empty array gives "".
                    JSONArray genres = artistObj.getJSONArray("genres");
                    String allGenres = "";
                    for( int j=0; j<genres.length(); j++)
                    {
                        allGenres += genres.getString(j) + " ";
                    }
                    // Argument order here puts the name before the id, unlike MusicAlbum and
                    // MusicPlayList, which take the id first.
                    Artist artist = new Artist( artist_name, id, url, artwork_url, allGenres, followers);
                    artistList.add(artist);
                }

            }
            catch (JSONException e)
            {
                Log.d( TAG, "getArtistList: " + e.getMessage() );
            }
        }

        // Null only for null input; duplicate entries in the response are all kept, as no entry is
        // checked against earlier ones.
        return artistList;
    }
}
