/*
 * Answers the media provider's audio URIs from a database that SQLiteOpenHelper opens with a null
 * name, so it lives only in memory and every song, playlist and member is gone when the process
 * ends, whereas Android's media provider keeps them on disk.
 */
package eu.melvono.scientific.funplayer.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Stands in for Android's media provider (MediaStore, authority "media"), which the host here,
 * Robolectric, lacks. Answers the audio URIs the app uses over an in-memory SQLite database: the
 * songs (audio/media, written by the media scanner), albums and artists derived from the songs,
 * playlists and their members (read and written by the app).
 */
public class MediaStoreProvider extends ContentProvider {
    private static final int AUDIO = 0, ALBUMS = 1, ARTISTS = 2, PLAYLISTS = 3, MEMBERS = 4;
    /** What each URI reads, and what it writes. */
    private static final String[] VIEWS = {"audio", "albums", "artists", "playlists", "members"};
    private static final String[] TABLES = {"audio_rows", null, null, "playlists", "playlist_members"};

    private static final String[] SCHEMA = {
            "CREATE TABLE audio_rows (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, title TEXT,"
                    + " artist TEXT, album TEXT, track INTEGER, year INTEGER, duration INTEGER,"
                    + " is_music INTEGER DEFAULT 1, date_modified INTEGER, album_art TEXT)",
            // an album or artist is numbered by its first song; the casts let "album_id = '3'" match
            "CREATE VIEW audio AS SELECT _id, _data, title, lower(title) AS title_key, artist, album,"
                    + " track, year, duration, is_music, date_modified, album_art, CAST((SELECT min(b._id)"
                    + " FROM audio_rows b WHERE b.album IS a.album) AS INTEGER) AS album_id, CAST((SELECT"
                    + " min(b._id) FROM audio_rows b WHERE b.artist IS a.artist) AS INTEGER) AS artist_id"
                    + " FROM audio_rows a",
            "CREATE VIEW albums AS SELECT album_id AS _id, album, min(artist) AS artist,"
                    + " count(*) AS numsongs, max(album_art) AS album_art FROM audio GROUP BY album_id",
            "CREATE VIEW artists AS SELECT artist_id AS _id, artist, lower(artist) AS artist_key,"
                    + " count(DISTINCT album_id) AS number_of_albums, count(*) AS number_of_tracks"
                    + " FROM audio GROUP BY artist_id",
            "CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, _data TEXT,"
                    + " date_added INTEGER, date_modified INTEGER)",
            "CREATE TABLE playlist_members (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " playlist_id INTEGER, audio_id INTEGER, play_order INTEGER)",
            "CREATE VIEW members AS SELECT m._id, m.playlist_id, m.audio_id, m.play_order, a.title,"
                    + " a.title_key, a.artist, a.artist_id, a.album, a.album_id, a._data, a.duration,"
                    + " a.track, a.year, a.is_music FROM playlist_members m JOIN audio a ON a._id = m.audio_id",
    };

    private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // Only these five collection paths match; a single-row URI such as one ending in
        // audio/media/5, which Android's media provider serves, fails in match() and throws here.
        matcher.addURI("media", "*/audio/media", AUDIO);
        matcher.addURI("media", "*/audio/albums", ALBUMS);
        matcher.addURI("media", "*/audio/artists", ARTISTS);
        matcher.addURI("media", "*/audio/playlists", PLAYLISTS);
        matcher.addURI("media", "*/audio/playlists/#/members", MEMBERS);
        db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase database) {
                for (String statement : SCHEMA)
                    database.execSQL(statement);
            }

            @Override
            public void onUpgrade(SQLiteDatabase database, int from, int to) {
            }
        }.getWritableDatabase();
        return true;
    }

    private int match(Uri uri) {
        int code = matcher.match(uri);
        if (code < 0)
            throw new IllegalArgumentException("Unknown URI " + uri);
        return code;
    }

    /** A members URI reaches only the rows of its playlist. */
    private static String where(int code, String selection) {
        if (code != MEMBERS)
            return selection;
        return selection == null ? "playlist_id = ?" : "playlist_id = ? AND (" + selection + ")";
    }

    private static String[] whereArgs(int code, Uri uri, String[] selectionArgs) {
        if (code != MEMBERS)
            return selectionArgs;
        int n = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[n + 1];
        args[0] = uri.getPathSegments().get(3);
        if (n > 0)
            System.arraycopy(selectionArgs, 0, args, 1, n);
        return args;
    }

    private static String table(int code) {
        if (TABLES[code] == null)
            throw new UnsupportedOperationException(VIEWS[code] + " are read-only");
        return TABLES[code];
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int code = match(uri);
        return db.query(VIEWS[code], projection, where(code, selection), whereArgs(code, uri, selectionArgs),
                null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int code = match(uri);
        ContentValues row = new ContentValues(values);
        if (code == MEMBERS)
            row.put("playlist_id", Long.parseLong(uri.getPathSegments().get(3)));
        if (code == PLAYLISTS)
            row.put("date_added", System.currentTimeMillis() / 1000);
        long id = db.insert(table(code), null, row);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int code = match(uri);
        return db.update(table(code), values, where(code, selection), whereArgs(code, uri, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int code = match(uri);
        if (code == PLAYLISTS)
            db.delete("playlist_members", "playlist_id IN (SELECT _id FROM playlists WHERE "
                    + (selection == null ? "1" : selection) + ")", selectionArgs);
        return db.delete(table(code), where(code, selection), whereArgs(code, uri, selectionArgs));
    }

    @Override
    public String getType(Uri uri) {
        // Returns null for every URI, whereas Android's media provider reports a MIME type for the
        // URIs it knows.
        return null;
    }
}
