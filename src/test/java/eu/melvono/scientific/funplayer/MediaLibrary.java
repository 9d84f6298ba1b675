package eu.melvono.scientific.funplayer;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import eu.melvono.scientific.funplayer.host.MediaStoreProvider;

/**
 * Plays the system's part for the music library: registers the media provider stand-in under
 * "media" (in place of Robolectric's partial fake) and adds songs as the media scanner would: the
 * MP3 file is copied to the music folder and its row inserted with the title, artist, album and
 * track of its ID3v1 tag and the length of its frames.
 */
final class MediaLibrary {
    private MediaLibrary() {
    }

    static void register() {
        if (!(ShadowContentResolver.getProvider(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI) instanceof MediaStoreProvider))
            Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    /** Adds the test resource mp3/NAME; ART, a test resource or null, is its album's art. */
    static Uri addSong(String name, String art) throws IOException {
        File file = copy(name);
        byte[] tag = new byte[128];
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            raf.seek(raf.length() - tag.length);
            raf.readFully(tag);
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DATA, file.getPath());
        values.put(MediaStore.Audio.Media.TITLE, text(tag, 3));
        values.put(MediaStore.Audio.Media.ARTIST, text(tag, 33));
        values.put(MediaStore.Audio.Media.ALBUM, text(tag, 63));
        values.put(MediaStore.Audio.Media.TRACK, tag[125] == 0 ? tag[126] & 0xff : 0);
        values.put(MediaStore.Audio.Media.DURATION, SilverBulletDecoder.MpegFrameReader.scanDurationMs(
                new FileInputStream(file), () -> false));
        values.put(MediaStore.Audio.Media.DATE_MODIFIED, file.lastModified() / 1000);
        if (art != null)
            values.put(MediaStore.Audio.Albums.ALBUM_ART, copy(art).getPath());
        return RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    private static File copy(String name) throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        File file = new File(dir, name);
        dir.mkdirs();
        try (InputStream in = MediaLibrary.class.getResourceAsStream("/mp3/" + name)) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }

    /** A 30-byte ID3v1 field: Latin-1, padded with NULs or spaces. */
    private static String text(byte[] tag, int offset) {
        return new String(tag, offset, 30, StandardCharsets.ISO_8859_1).replace("\0", " ").trim();
    }
}
