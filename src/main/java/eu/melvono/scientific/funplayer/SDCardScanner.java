/*
 * Finds mp3 files on the device and hands the new or changed ones to the Android media scanner so
 * that MediaStore indexes them. manuallySearchForFiles walks Constants.MUSIC_ROOT_PATH and, when
 * one is mounted, a removable volume found by getSDcardPath. For each root it resets two shared
 * sets and lets recursiveAddFiles fill mFilesToProcess with canonical files.
 * removeExistingFilesFromList then drops files MediaStore already holds unchanged, and the rest go
 * to MediaScannerConnection.scanFile. The walk and the provider query run on the calling thread.
 */
package eu.melvono.scientific.funplayer;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

class SDCardScanner {
    private final String TAG = "SDCardScanner";
    private Context context;
    /**
     * Sorted sets of canonical Files, so a file reached through several paths is kept once. Both
     * are replaced at the start of each root's pass.
     */
    private TreeSet<File> mFilesToProcess;
    private TreeSet<File> mVisitedFolders;

    SDCardScanner(Context context) {
        this.context = context;
    }

    void manuallySearchForFiles() {

        List<String> paths = new ArrayList<String>();
        paths.add(Constants.MUSIC_ROOT_PATH);
        String sd_path = getSDcardPath();
        if (sd_path == null) {
            Log.d(TAG, "SD card not mounted");
        } else {
            paths.add(sd_path);
        }

        for (String check_path : paths) {
            Log.d(TAG, "Rescanning: " + check_path);
            mFilesToProcess = new TreeSet<File>();
            mVisitedFolders = new TreeSet<File>();

            try {
                // An exception mid-walk is printed, and the files gathered so far are still
                // processed.
                recursiveAddFiles(new File(check_path));
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            Log.d(TAG, "manually found " + mFilesToProcess.size() + " audio files");

            removeExistingFilesFromList();

            ArrayList<String> newFiles = new ArrayList<String>(mFilesToProcess.size());
            for (Iterator<File> it = mFilesToProcess.iterator(); it.hasNext(); ) {
                newFiles.add(it.next().getPath());
            }

            Log.d(TAG, "Feeding " + newFiles.size() + " files to media scanner");
            // scanFile returns without waiting; results arrive in the listener, which ignores
            // them.
            MediaScannerConnection.scanFile(context, newFiles.toArray(new String[]{}), null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {

                        }
                    });
            try {
                Thread.sleep(0);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }
        Log.d(TAG, "done");
    }

    private void removeExistingFilesFromList() {
        String[] columns = {MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DATE_MODIFIED};
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

        Cursor cur = null;
        try {
            // The query covers every indexed audio row, not just the current root, so changed or
            // missing files anywhere are queued again on each root's pass. A SecurityException
            // ends the method with the set as the walk left it, so every file found is scanned.
            cur = context.getContentResolver().query(uri, columns, null, null, null);
        } catch (SecurityException ex) {
            Log.e(TAG, ex.toString());
            return;
        }
        if (cur != null) {
            int dataColumnIndex = cur.getColumnIndex(MediaStore.Audio.Media.DATA);
            int dateModifiedColumnIndex = cur.getColumnIndex(MediaStore.Audio.Media.DATE_MODIFIED);
            while (cur.moveToNext()) {
                try {
                    File file = new File(cur.getString(dataColumnIndex)).getCanonicalFile();
                    // DATE_MODIFIED is in seconds and lastModified in milliseconds, hence the
                    // division. A file at 5400 ms becomes 5, so it is dropped from the set when
                    // the stored value is 5 or more and queued when it is 4.
                    if (file.exists() && (file.lastModified() / 1000) <= cur.getLong(dateModifiedColumnIndex)) {
                        mFilesToProcess.remove(file);
                    } else {
                        // missing or modified files are handed to the media scanner as well
                        mFilesToProcess.add(file);
                    }
                } catch (IOException e) {
                    // File couldn't be opened, don't add it to
                    // mFilesToProcess
                }
            }
            cur.close();
        }
    }

    /**
     * Called for files and folders alike. A path ending in "mp3", ignoring case, and larger than
     * 100000 bytes is collected. A directory is descended once, unless it contains a ".nomedia"
     * file, so a link back to a parent folder ends the walk there.
     */
    private void recursiveAddFiles(final File folder) throws IOException {
        // check if media file in given path was processed previously ?
        if (folder.getCanonicalPath().toLowerCase().endsWith("mp3")) {
            // filter out filename smaller than 100 KB
            if (folder.length() > 100000) {
                if (!mFilesToProcess.add(folder)) {
                    // the file-path was already existing in the set, return
                    return;
                }
            }
        }

        // checking for sub-directories
        // mediafiles in it will added to the list
        if (folder.isDirectory() && !new File(folder, ".nomedia").exists() && mVisitedFolders.add(folder.getCanonicalFile())) {
            // listFiles returns null when the folder cannot be read; that case is logged and
            // skipped.
            File[] files = folder.listFiles();
            if (files != null) {
                for (File f : files) {
                    // Children are canonicalized so symlinked paths match the set entries. One that
                    // cannot be is skipped, and the walk goes on with the rest.
                    try {
                        recursiveAddFiles(f.getCanonicalFile());
                    } catch (IOException e) {
                        Log.d(TAG, "skipping: " + f.getPath());
                    }
                }
            } else {
                Log.d(TAG, "skipping: " + folder.getPath());
            }
        }
    }

    /**
     * Uses reflection on StorageManager.getVolumeList and the StorageVolume methods getPath,
     * isRemovable and getState. Every volume is checked, so the last mounted removable one decides
     * the result. Anything from a colon on is cut, turning "/storage/AB12:x" into "/storage/AB12".
     * Any exception is printed, and the path found so far, possibly null, is returned.
     */
    private String getSDcardPath() {
        StorageManager sm = (StorageManager) context.getSystemService(context.STORAGE_SERVICE);
        String path = null;
        try {
            Class<?> storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");
            Method getVolumeList = sm.getClass().getMethod("getVolumeList");
            Method getPath = storageVolumeClazz.getMethod("getPath");
            Method isRemovable = storageVolumeClazz.getMethod("isRemovable");
            Method getState = storageVolumeClazz.getMethod("getState");
            Object result = getVolumeList.invoke(sm);
            for (int i = 0; i < Array.getLength(result); i++) {
                Object storageVolumeElement = Array.get(result, i);

                String mPath = (String) getPath.invoke(storageVolumeElement);
                boolean mRemovable = (Boolean) isRemovable.invoke(storageVolumeElement);
                String mStatus = (String) getState.invoke(storageVolumeElement);

                if (mRemovable) {
                    if (mStatus.equals(Environment.MEDIA_MOUNTED)) {
                        if (mPath != null) {
                            if(mPath.contains(":")) {
                                path =  mPath.substring(0, mPath.indexOf(":"));
                            } else {
                                path = mPath;
                            }
                        } else {
                            path = null;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return path;

    }
}
