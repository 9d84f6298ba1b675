/*
 * Converts integer lists to and from comma-separated strings, filters untyped lists down to their
 * String or MusicTrack elements, and logs elapsed times for debugging. The list helpers keep no
 * state. The two timing fields are shared by tic and toc, so tic must be called first; otherwise
 * both fields are still 0 and toc reports raw System.nanoTime values instead of durations.
 */
package eu.melvono.scientific.funplayer;

import android.support.annotation.Nullable;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public class AndroidUtilities {
    /**
     * Set only by tic; toc measures the running total from it.
     */
    private long global_start_time;
    /**
     * Set by tic and reset at the end of every toc, so each toc reports the time since the
     * previous toc.
     */
    private long local_start_time;

    /**
     * Joins the values with commas and no spaces; for example, [3, 14, 7] gives "3,14,7". This is
     * the format convertStringToIntegerList reads back. A null list gives null, an empty list an
     * empty string.
     */
    public String convertIntegerListToString(List<Integer> integerList) {
        if (integerList == null) {
            return null;
        }

        StringBuilder arrayString = new StringBuilder(integerList.isEmpty() ? "" : integerList.get(0).toString());
        if (integerList.size() > 1) {
            for (int i = 1; i < integerList.size(); i++) {
                arrayString.append(",").append(integerList.get(i).toString());
            }
        }
        return arrayString.toString();
    }

    /**
     * Reads the format convertIntegerListToString writes. An empty string splits into one empty
     * token, and tokens with spaces such as " 4" are not numbers either; in both cases
     * Integer.parseInt throws NumberFormatException.
     */
    public ArrayList<Integer> convertStringToIntegerList(String string) {
        if (string == null) {
            return null;
        }
        String[] strings = string.split(",");
        ArrayList<Integer> integer_array = new ArrayList<>();
        for(String s : strings) {
            integer_array.add(Integer.parseInt(s));
        }
        return integer_array;
    }

    /**
     * Keeps only String elements, in their order, and drops any others; for example ["a", 5, "b"]
     * gives ["a", "b"]. A null input gives null.
     */
    ArrayList<String> makeStringListFromSerializable(ArrayList<?> serializable) {
        if (serializable == null) {
            return null;
        }

        ArrayList<String> track_list = new ArrayList<>();
        for (Object item : serializable) {
            if (item instanceof String) {
                track_list.add((String) item);
            }
        }
        return track_list;
    }


    /**
     * Filters the same way as makeStringListFromSerializable, keeping only MusicTrack elements.
     */
    public ArrayList<MusicTrack> makeTrackListFromSerializable(ArrayList<?> serializable) {
        if (serializable == null) {
            return null;
        }

        ArrayList<MusicTrack> track_list = new ArrayList<>();
        for (Object item : serializable) {
            if (item instanceof MusicTrack) {
                track_list.add((MusicTrack) item);
            }
        }
        return track_list;
    }

    @SuppressWarnings("unused")
    public void tic() {
        global_start_time = System.nanoTime();
        local_start_time = System.nanoTime();
        Log.d("AndroidUtilities", "*************** new timing measurement ************");
    }

    @SuppressWarnings("unused")
    public void toc(@Nullable String tag, @Nullable String task) {
        // The end time is read before any string building or logging, so that work is not counted
        // in this interval.
        long end_time = System.nanoTime();
        long difference_global = end_time - global_start_time;
        long difference_local = end_time - local_start_time;
        if (tag == null) {
            tag = "AndroidUtilities";
        }
        if (task == null) {
            task = "unknown";
        }
        // Integer division truncates nanoseconds to whole milliseconds; for example 2,999,999 ns
        // logs as 2 ms.
        Log.d(tag, task + " finished in " + difference_local/1000000L + " ms, total: " + difference_global/1000000L + " ms");
        // Restarting the local clock after the log call keeps the logging time out of the next
        // local interval, though it still counts toward the global total.
        local_start_time = System.nanoTime();
    }
}
