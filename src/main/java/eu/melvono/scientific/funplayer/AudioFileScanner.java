/*
 * Queries the device's media store content provider for playlists, artists, albums and tracks, and
 * turns the result rows into the app's model objects. The instance methods run one query on the
 * caller's thread and return a list or a single object. The nested AsyncTask subclasses run their
 * query in the background and publish each built object one at a time. On the UI thread they hand
 * each object to a GenericTaskHandler, then call its onMyPostExecute when the cursor is done. The
 * tasks hold their Context through a WeakReference, and a SQLiteException from a query is printed
 * and treated as an empty result.
 */
package eu.melvono.scientific.funplayer;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public class AudioFileScanner {
    static final String TAG = "eu.melvono.scientific.funplayer.AudioFileScanner";

    /**
     * Returns null, not an empty list, when the query throws, returns no cursor or finds no
     * playlists, so callers must check for null. Each MusicPlayList is built from its row without
     * a song count, unlike in ScanPlaylistTask.
     */
    List<MusicPlayList> getPlaylistWithoutSongs(Context context) {
        String  SELECTION = null;
        String[] SELECTION_ARGS = null;
        String sortOrder = MediaStore.Audio.Playlists.NAME;
        String[] projection = new String[]{
                MediaStore.Audio.Playlists._ID,
                MediaStore.Audio.Playlists.NAME,
                MediaStore.Audio.Playlists.DATA
        };
        Cursor currentCursor = null;
        Uri playlists_uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
        List<MusicPlayList> list = null;
        try {
            currentCursor = context.getContentResolver().query(
                playlists_uri, projection, SELECTION, SELECTION_ARGS, sortOrder);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        if (currentCursor != null) {
            // moveToFirst returns false on zero rows, which leaves list null.
            if (currentCursor.moveToFirst()) {
                list = new ArrayList<>();
                do {
                    MusicPlayList current_playlist = new MusicPlayList(currentCursor);
                    list.add(current_playlist);
                } while (currentCursor.moveToNext());
            }
            currentCursor.close();
        }
        return list;
    }

    /**
     * The result is [artist, album] when the album exists, and an empty list (not null) when the
     * query fails or no row matches.
     */
    List<String> getArtistAndAlbum(Context context, long albumID){
        // get artist and album name for the given album ID
        String sortOrder = MediaStore.Audio.Albums.ALBUM;
        String[] projection = new String[]{
                MediaStore.Audio.Albums.ARTIST,
                MediaStore.Audio.Albums.ALBUM,
                MediaStore.Audio.Albums._ID,
        };
        List<String> stringList = new ArrayList<>();

        Uri playmediaProviderUri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
        final String SELECTION = MediaStore.Audio.Albums._ID + " = ?";
        // The id is bound as a selection argument for the ? placeholder instead of being
        // concatenated into the SQL.
        final String[] SELECTION_ARGS = {Long.toString(albumID)};
        Cursor albumCursor = null;
        try {
            albumCursor = context.getContentResolver().query(
                    playmediaProviderUri, projection, SELECTION, SELECTION_ARGS, sortOrder);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        if (albumCursor != null) {
            if(albumCursor.moveToFirst()){
                // Columns are read by position, so index 0 is ARTIST and index 1 is ALBUM only as
                // long as the projection keeps that order.
                stringList.add(albumCursor.getString(0));
                stringList.add(albumCursor.getString(1));
            }
            albumCursor.close();
        }
        return stringList;
    }

    /**
     * Publishes playlists in NAME order, each with its song count. Each playlist needs one extra
     * count query, so N playlists cost N + 1 queries.
     */
    public static class ScanPlaylistTask extends AsyncTask<Void, MusicPlayList, Void> {
        private final WeakReference<Context> weakContext;
        private GenericTaskHandler<MusicPlayList> taskHandler;

        public ScanPlaylistTask(Context context, GenericTaskHandler<MusicPlayList> handler) {
            weakContext = new WeakReference<>(context);
            taskHandler = handler;
        }

        @Override
        protected Void doInBackground(Void... notUsed) {
            String sortOrder = MediaStore.Audio.Playlists.NAME;
            String[] projection = new String[]{
                    MediaStore.Audio.Playlists._ID,
                    MediaStore.Audio.Playlists.NAME,
                    MediaStore.Audio.Playlists.DATA
            };

            Uri playmediaProviderUri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
            Cursor playlistCursor = null;
            // If the context has already been collected, no query runs; the task then finishes
            // with no updates, but onMyPostExecute is still called.
            if (weakContext.get() != null) {
                try {
                    playlistCursor = weakContext.get().getContentResolver().query(
                            playmediaProviderUri, projection, null, null, sortOrder);
                } catch (SQLiteException e) {
                    e.printStackTrace();
                }
            }
            if (playlistCursor != null) {
                if (playlistCursor.moveToFirst()) {
                    do {
                        int colIndex = playlistCursor.getColumnIndex(MediaStore.Audio.Playlists._ID);
                        long id = playlistCursor.getLong(colIndex);
                        // The weak reference is read again here; if the context has been collected
                        // by now, getNumberOfPlaylistSongs returns 0.
                        int numSongs = getNumberOfPlaylistSongs(weakContext.get(), id);
                        MusicPlayList newPlaylist = new MusicPlayList(playlistCursor, numSongs);
                        // publishProgress queues delivery to onProgressUpdate on the UI thread.
                        // Each call carries exactly one object, which is why onProgressUpdate
                        // reads only index 0.
                        publishProgress(new MusicPlayList[]{newPlaylist});
                    } while (playlistCursor.moveToNext());
                }
                playlistCursor.close();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(MusicPlayList... playlist) {
            super.onProgressUpdate(playlist);
            taskHandler.onMyProgressUpdate(playlist[0]);
        }

        @Override
        protected void onPostExecute(Void notUsed) {
            super.onPostExecute(notUsed);
            // AsyncTask calls this once after doInBackground returns, even when nothing was
            // queried or found, but not when the task was cancelled.
            taskHandler.onMyPostExecute();
        }
    }

    /**
     * Publishes every artist in ARTIST_KEY order. Artist(Cursor) looks columns up by name, so the
     * projection must keep all four of these columns.
     */
    public static class ScanArtistTask extends AsyncTask<Void, Artist, Void> {
        private final WeakReference<Context> weakContext;
        private GenericTaskHandler<Artist> taskHandler;

        public ScanArtistTask(Context context, GenericTaskHandler<Artist> handler){
            weakContext = new WeakReference<>(context);
            taskHandler = handler;
        }

        @Override
        protected Void doInBackground(Void... notUsed) {
            String sortOrder = MediaStore.Audio.Artists.ARTIST_KEY;
            String[] projection = new String[]{
                    MediaStore.Audio.Artists.ARTIST,
                    MediaStore.Audio.Artists.NUMBER_OF_ALBUMS,
                    MediaStore.Audio.Artists.NUMBER_OF_TRACKS,
                    MediaStore.Audio.Artists._ID
            };

            Uri playmediaProviderUri = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;
            Cursor currentCursor = null;
            if (weakContext.get() != null) {
                try {
                    currentCursor = weakContext.get().getContentResolver().query(
                            playmediaProviderUri, projection, null, null, sortOrder);
                } catch (SQLiteException e) {
                    e.printStackTrace();
                }
            }

            if (currentCursor != null) {
                if (currentCursor.moveToFirst()) {
                    do {
                        Artist newArtist = new Artist(currentCursor);
                        publishProgress(new Artist[]{newArtist});
                    } while (currentCursor.moveToNext());
                }
                currentCursor.close();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Artist... artist) {
            super.onProgressUpdate(artist);
            taskHandler.onMyProgressUpdate(artist[0]);
        }

        @Override
        protected void onPostExecute(Void notUsed) {
            super.onPostExecute(notUsed);
            taskHandler.onMyPostExecute();
        }
    }

    /**
     * Publishes music tracks, narrowed by source_object. Null selects all music, and a MusicAlbum,
     * Artist or MusicPlayList selects its own tracks. Any other type returns at once with no
     * updates, though onPostExecute still runs.
     */
    public static class ScanSongsTask extends AsyncTask<Void, MusicTrack, Void> {
        private final WeakReference<Context> weakContext;
        private GenericTaskHandler<MusicTrack> taskHandler;
        private Object source_object;

        public ScanSongsTask(Context context, Object object, GenericTaskHandler<MusicTrack> handler){
            weakContext = new WeakReference<>(context);
            taskHandler = handler;
            source_object = object;
        }

        @Override
        protected Void doInBackground(Void... notUsed) {
            String sortOrder = MediaStore.Audio.Media.TITLE_KEY;
            String[] selectionArgs = null;
            // The clause opens a parenthesis that is closed only after any source-specific
            // condition has been appended. For an album, for example, the final text is "(is_music
            // != 0 AND album_id = ?)" with one bound argument.
            String SELECTION = "(" + MediaStore.Audio.Media.IS_MUSIC + " != 0";
            String[] projection = new String[]{
                    MediaStore.Audio.Media.ARTIST,
                    MediaStore.Audio.Media.ALBUM,
                    MediaStore.Audio.Media.TITLE,
                    MediaStore.Audio.Media.DATA,
                    MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Media.ALBUM_ID,
                    MediaStore.Audio.Media.DURATION,
                    MediaStore.Audio.Media.TRACK,
                    MediaStore.Audio.Media._ID,
            };

            Uri playmediaProviderUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

            if (source_object != null) {
                // album
                if (source_object instanceof MusicAlbum) {
                    SELECTION = SELECTION + " AND " + MediaStore.Audio.Media.ALBUM_ID + " = ?";
                    selectionArgs = new String[]{((MusicAlbum) source_object).getAlbumIDString()};
                    // Album tracks are ordered by track number instead of title.
                    sortOrder = MediaStore.Audio.Media.TRACK;
                } else if (source_object instanceof Artist) {
                    SELECTION = SELECTION + " AND " + MediaStore.Audio.Media.ARTIST_ID + " = ?";
                    // The id goes through getArtistIDInt and back to a string, so it must be a
                    // numeric media store id.
                    selectionArgs = new String[]{Integer.toString(((Artist) source_object).getArtistIDInt())};
                } else if (source_object instanceof MusicPlayList) {
                    // For a playlist, the query runs against that playlist's members table. There,
                    // PLAY_ORDER, AUDIO_ID and the member _ID take the place of TRACK and the
                    // media _ID, and this cursor is what MusicTrack(Cursor) then receives. The
                    // IS_MUSIC filter is still appended, so non-music members are left out.
                    projection = new String[]{
                            MediaStore.Audio.Media.ARTIST,
                            MediaStore.Audio.Media.ALBUM,
                            MediaStore.Audio.Media.TITLE,
                            MediaStore.Audio.Media.DATA,
                            MediaStore.Audio.Media.ALBUM_ID,
                            MediaStore.Audio.Media.DURATION,
                            MediaStore.Audio.Playlists.Members.PLAY_ORDER,
                            MediaStore.Audio.Playlists.Members.AUDIO_ID,
                            MediaStore.Audio.Playlists.Members._ID,
                    };
                    playmediaProviderUri = MediaStore.Audio.Playlists.Members
                            .getContentUri("external", ((MusicPlayList) source_object).getIDLong());
                    // Members come back in playlist order rather than sorted by title.
                    sortOrder = MediaStore.Audio.Playlists.Members.PLAY_ORDER;
                } else {
                    // An unrecognised source type queries nothing.
                    return null;
                }
            }

            SELECTION = SELECTION + ")";

            Cursor currentCursor = null;
            if (weakContext.get() != null) {
                try {
                    currentCursor = weakContext.get().getContentResolver().query(
                            playmediaProviderUri, projection, SELECTION, selectionArgs, sortOrder);
                } catch (SQLiteException e) {
                    e.printStackTrace();
                } catch (java.lang.IllegalStateException e) {
                    Log.e(TAG, "Illegal State exception: " + e.getMessage());
                    Log.e(TAG, "uri: " + playmediaProviderUri);
                }
            }

            if (currentCursor != null) {
                if (currentCursor.moveToFirst()) {
                    do {
                        String album_name = currentCursor.getString(currentCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
                        String path = currentCursor.getString(currentCursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                        // Rows are skipped when the album or path is null, when the album is named
                        // "resource.frk", or when the path ends with "_notched.mp3". Inside
                        // do-while, continue jumps to the loop condition, so moveToNext still runs
                        // and the skip cannot loop forever.
                        if (album_name == null || album_name.equals("resource.frk") || path == null || path.endsWith("_notched.mp3")) {
                            continue;
                        }
                        MusicTrack newTrack = new MusicTrack(currentCursor);
                        // Each track costs one extra album-art query. If the context has been
                        // collected, this returns null and the track keeps whatever artwork
                        // MusicTrack sets by default.
                        String artworkURL = getCoverArtPath(weakContext.get(), newTrack.getAlbumID());
                        if (artworkURL != null) {
                            newTrack.setArtworkURL(artworkURL);
                        }
                        publishProgress(new MusicTrack[]{newTrack});
                    } while (currentCursor.moveToNext());
                }
                currentCursor.close();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(MusicTrack... track) {
            super.onProgressUpdate(track);
            taskHandler.onMyProgressUpdate(track[0]);
        }

        @Override
        protected void onPostExecute(Void notUsed) {
            super.onPostExecute(notUsed);
            taskHandler.onMyPostExecute();
        }
    }

    /**
     * Publishes albums in ALBUM order. A null artist_name selects all albums; otherwise only
     * albums whose ARTIST exactly equals artist_name are published.
     */
    public static class ScanAlbumsTask extends AsyncTask<Void, MusicAlbum, Void> {
        private final WeakReference<Context> weakContext;
        private GenericTaskHandler<MusicAlbum> taskHandler;
        private String artist_name;

        public ScanAlbumsTask(Context context, String name, GenericTaskHandler<MusicAlbum> handler) {
            weakContext = new WeakReference<>(context);
            taskHandler = handler;
            artist_name = name;
        }

        @Override
        protected Void doInBackground(Void... notUsed) {
            String sortOrder = MediaStore.Audio.Albums.ALBUM;
            String[] projection = new String[]{
                    MediaStore.Audio.Albums.ALBUM,
                    MediaStore.Audio.Albums.ARTIST,
                    MediaStore.Audio.Albums._ID,
                    MediaStore.Audio.Albums.NUMBER_OF_SONGS
            };

            Uri playmediaProviderUri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;

            Cursor albumCursor = null;
            if (weakContext.get() != null) {
                try {
                    if (artist_name == null) {
                        albumCursor = weakContext.get().getContentResolver().query(
                                playmediaProviderUri, projection, null, null, sortOrder);
                    } else {
                        final String selection = MediaStore.Audio.Albums.ARTIST + " = ?";
                        final String[] SELECTION_ARGS = {artist_name};
                        albumCursor = weakContext.get().getContentResolver().query(
                                playmediaProviderUri, projection, selection, SELECTION_ARGS, sortOrder);
                    }
                } catch (SQLiteException e) {
                    e.printStackTrace();
                }
            }

            if (albumCursor != null){
                if (albumCursor.moveToFirst()){
                    do {
                        String album_name = albumCursor.getString(albumCursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM));
                        // Applies the same "resource.frk" and null-name filter as ScanSongsTask.
                        // Once the context is collected, no more albums are built, but the cursor
                        // is still walked to the end.
                        if (weakContext.get() != null && album_name != null && !album_name.equals("resource.frk")){
                            final MusicAlbum newAlbum = new MusicAlbum(albumCursor);
                            String artworkURL = getCoverArtPath(weakContext.get(), newAlbum.getAlbumIDLong());
                            // Unlike ScanSongsTask, this assigns the artwork even when it is null.
                            newAlbum.setArtworkURL(artworkURL);
                            try {
                                // Thread.sleep can throw InterruptedException, which the catch
                                // below handles; an interrupt at this point skips publishing this
                                // one album.
                                Thread.sleep(0);
                                publishProgress(new MusicAlbum[]{newAlbum});
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } while (albumCursor.moveToNext());
                }
                albumCursor.close();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(MusicAlbum... album) {
            super.onProgressUpdate(album);
            taskHandler.onMyProgressUpdate(album[0]);
        }

        @Override
        protected void onPostExecute(Void notUsed) {
            super.onPostExecute(notUsed);
            taskHandler.onMyPostExecute();
        }
    }

    /**
     * Returns an MP3MetaData built from the first row whose DATA equals trackName. The two empty
     * cases differ: no cursor at all, including after any exception, gives an empty MP3MetaData(),
     * while a cursor with no matching row gives null.
     */
    MP3MetaData getMP3MetaData(Context context, String trackName) {
        // look up the metadata of the track stored at the given file path
        String sortOrder = null;
        String[] projection = new String[]{
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.TRACK,
                MediaStore.Audio.Media.YEAR,
                MediaStore.Audio.Media.DURATION
        };
        final String SELECTION = MediaStore.Audio.Media.DATA + " = ?";
        final String[] SELECTION_ARGS = {trackName};

        MP3MetaData metaData = null;
        Cursor currentCursor = null;
        try {
            currentCursor = context.getContentResolver().query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, SELECTION, SELECTION_ARGS, sortOrder);
        } catch (SQLiteException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("AudioFileScanner", e.toString());
        }

        if (currentCursor != null) {
            if(currentCursor.moveToFirst()) {
                metaData = new MP3MetaData(currentCursor);
            }
            currentCursor.close();
        } else {
            metaData = new MP3MetaData();
        }
        return metaData;
    }

    /**
     * Returns null when the query throws, gives no cursor or finds no album with this id.
     */
    MusicAlbum getAlbumByID(Context context, long albumID) {
        String sortOrder = null;
        String[] projection = new String[]{
                MediaStore.Audio.Albums.ALBUM,
                MediaStore.Audio.Albums.ARTIST,
                MediaStore.Audio.Albums._ID,
                MediaStore.Audio.Albums.NUMBER_OF_SONGS
        };
        final String SELECTION = MediaStore.Audio.Albums._ID + " = ?";
        final String[] SELECTION_ARGS = {Long.toString(albumID)};
        Uri uri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
        Cursor albumCursor = null;
        try {
            albumCursor = context.getContentResolver().query(
                    uri, projection, SELECTION, SELECTION_ARGS, sortOrder);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }

        MusicAlbum album = null;
        if (albumCursor != null) {
            if (albumCursor.moveToFirst()) {
                album = new MusicAlbum(albumCursor);
            }
            albumCursor.close();
        }
        return album;
    }

    /**
     * Only the row count is used, and no rows are read. Returns 0 when no cursor comes back or
     * the task's context has been collected (null).
     */
    private static int getNumberOfPlaylistSongs(Context context, long id) {
        int count = 0;
        if (context == null) {
            return count;
        }
        String[] projection = new String[] {
                MediaStore.Audio.Playlists.Members.AUDIO_ID
        };
        final String SELECTION = MediaStore.Audio.Media.IS_MUSIC + " != 0 ";
        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", id);
        // getCount counts only members that pass the IS_MUSIC filter. For example, a playlist of 6
        // entries, one of which has IS_MUSIC 0, counts 5.
        Cursor numberCursor = context.getContentResolver().query(uri, projection, SELECTION, null, null );
        if (numberCursor != null) {
            count = numberCursor.getCount();
            numberCursor.close();
        }
        return count;
    }

    /**
     * Returns the album's ALBUM_ART value, or null when there is no cursor, no matching row or no
     * context (the task's context has been collected). The stored value may itself be null.
     */
    private static String getCoverArtPath(Context context, long albumID) {
        if (context == null) {
            return null;
        }
        final Cursor pathCursor = context.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                new String[]{ MediaStore.Audio.Albums.ALBUM_ART},
                MediaStore.Audio.Albums._ID + " = ?",
                new String[]{ Long.toString(albumID)},
                null);
        if (pathCursor == null){
            return null;
        }
        String artworkURL = null;
        if(pathCursor.moveToFirst()){
            // Column 0 is ALBUM_ART, the only projected column. At most one row is read, since the
            // album _ID selects a single album.
            artworkURL = pathCursor.getString(0);
        }
        pathCursor.close();
        return artworkURL;
    }

    /**
     * Receives results from the scan tasks on the UI thread: onMyProgressUpdate once per published
     * object, then onMyPostExecute once when the scan ends.
     */
    public abstract static class GenericTaskHandler<UpdateType> {
        protected abstract void onMyProgressUpdate(UpdateType track);
        protected abstract void onMyPostExecute();
    }
}
