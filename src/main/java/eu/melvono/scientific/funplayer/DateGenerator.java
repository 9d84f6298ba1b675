/*
 * Produces yyyy-MM-dd date strings. getToday formats the current date through a SimpleDateFormat
 * built from Constants.DATE_FORMAT. getAllDaysOfMonth lists every day of a given month. sdf is
 * static, so each new instance replaces the formatter shared by all instances.
 */
package eu.melvono.scientific.funplayer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

class DateGenerator {

    private static SimpleDateFormat sdf;

    DateGenerator() {
        sdf = new SimpleDateFormat(Constants.DATE_FORMAT, Locale.US);
    }

    private String getTodayPlusN(int n) {

        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, n);
        return sdf.format(c.getTime());
    }

    String getToday() {
        return getTodayPlusN(0);
    }

    /**
     * month is zero-based as in Calendar and is printed plus one; month 1 in a leap year yields 29
     * strings ending in -02-29.
     */
    List<String> getAllDaysOfMonth(int year, int month) {

        List<String> dateList = new ArrayList<>();

        Calendar cal = Calendar.getInstance();
        cal.set(year, month, 1);
        int daysInMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);

        for (int i = 0; i < daysInMonth; i++) {
            String date = Integer.toString(year) + "-";
            date += String.format(Locale.getDefault(), "%02d", month + 1) + "-";
            date += String.format(Locale.getDefault(), "%02d", i + 1);
            dateList.add(date);
        }
        return dateList;
    }
}
