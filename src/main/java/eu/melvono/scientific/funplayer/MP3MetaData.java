/*
 * Holds title, album, artist, year and length for one audio track. The values are read from the
 * current row of a MediaStore audio cursor or set to fixed fallback values. Only title, album and
 * artist have getters; year and length appear only in toString.
 */
package eu.melvono.scientific.funplayer;

import android.database.Cursor;
import android.provider.MediaStore;

class MP3MetaData {

    private String meta_title;
    private String meta_album;
    private String meta_artist;
    private String meta_year;
    private long length_in_seconds;

    MP3MetaData(Cursor cursor) {
        // The cursor must already be positioned on a row and include all five columns read here.
        meta_title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
        meta_artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
        meta_album = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
        meta_year = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.YEAR));
        // DURATION is in milliseconds and integer division drops the remainder, so 185900 ms
        // becomes 185 s.
        length_in_seconds = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION)) / 1000;
    }

    MP3MetaData() {

        meta_title = "unknown";
        meta_artist = "unknown";
        meta_album = "unknown";
        meta_year = "0";
        length_in_seconds = 0;
    }

    String getTitle() {
        return meta_title;
    }

    String getAlbum() {
        return meta_album;
    }

    String getArtist() {
        return meta_artist;
    }

    @Override
    public String toString() {
        return meta_title + " - " + meta_album + " - " + meta_artist + " - " + meta_year + " - " + length_in_seconds;
    }
}
