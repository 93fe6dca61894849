/*
 * Static helpers that change or compare java.util.Calendar values by day, using the numeric
 * Calendar field constants (1 YEAR, 2 MONTH, 5 DAY_OF_MONTH, 14 MILLISECOND). subtractOneDay,
 * setTimeOfDay and addMillis modify the passed calendar in place; truncateToDay works on a clone,
 * and the two comparisons truncate both arguments to midnight before comparing.
 */
package com.pelrelio.myutil.date;

import java.util.Calendar;

public class CalendarUtils {
    public static void subtractOneDay(Calendar calendar) {
        if (calendar == null)
            return;
        // add rolls month and year as needed, e.g. March 1 becomes the last day of February.
        calendar.add(5, -1);
    }

    public static void setTimeOfDay(Calendar calendar1, int hour, int minutes, int seconds) {
        if (calendar1 == null)
            return;
        int year = calendar1.get(1);
        int month = calendar1.get(2);
        int day = calendar1.get(5);
        // Keeps the date and replaces the time; this set leaves milliseconds untouched, so the
        // next line zeroes them.
        calendar1.set(year, month, day, hour, minutes, seconds);
        calendar1.set(14, 0);
    }

    public static void addMillis(Calendar calendar1, long milis) {
        Calendar calendar2 = calendar1;
        long timeInMillis = calendar2.getTimeInMillis();
        calendar2.setTimeInMillis(timeInMillis + milis);
    }

    public static boolean isSameDay(Calendar calendar1, Calendar calendar2) {
        if (calendar1 == null || calendar2 == null)
            return false;
        Calendar calendar3 = truncateToDay(calendar1);
        Calendar calendar4 = truncateToDay(calendar2);
        // Calendar.equals also compares settings such as time zone, so calendars in different
        // zones do not count as the same day even on the same date.
        return calendar4.equals(calendar3);
    }

    public static Calendar truncateToDay(Calendar calendar1) {
        if (calendar1 == null)
            return null;
        // Cloned so the caller's calendar is not changed.
        Calendar calendar2 = (Calendar)calendar1.clone();
        calendar2.set(calendar1.get(1), calendar1.get(2), calendar1.get(5), 0, 0, 0);
        calendar2.set(14, 0);
        return calendar2;
    }

    /**
     * True when calendar2's day is later than calendar1's, e.g. calendar1 on the 3rd and calendar2
     * on the 4th; the same day gives false.
     */
    public static boolean isAfterDay(Calendar calendar1, Calendar calendar2) {
        if (calendar1 == null || calendar2 == null)
            return false;
        Calendar calendar3 = truncateToDay(calendar1);
        Calendar calendar4 = truncateToDay(calendar2);
        return calendar4.after(calendar3);
    }
}
