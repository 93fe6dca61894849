/*
 * Computes instants relative to calendar days: an offset from today's local midnight in
 * milliseconds, and a given day's first and last second in epoch seconds.
 */
package com.pelrelio.myutil.date;

import java.util.Calendar;

public class DateRangeUtils {
    /**
     * Example: seconds 3600 gives 1:00 today; negative seconds land on the previous day.
     */
    public static long getMillisAfterToday(long seconds) {
        Calendar calendar1 = Calendar.getInstance();
        Calendar calendar2 = CalendarUtils.truncateToDay(calendar1);
        Calendar calendar3 = calendar2;
        return calendar3.getTimeInMillis() + 1000L * seconds;
    }

    public static void fillDayRange(Calendar calendar, long[] values) {
        // Arrays shorter than two are left untouched.
        if (calendar == null || values == null || values.length < 2)
            return;
        int year = calendar.get(1);
        int month = calendar.get(2);
        int day = calendar.get(5);

        Calendar calendar1 = (Calendar)calendar.clone();
        calendar1.set(year, month, day, 0, 0, 0);
        Calendar calendar2 = (Calendar)calendar.clone();

        calendar2.set(year, month, day, 23, 59, 59);
        // The clones keep the original millisecond field, but integer division by 1000 drops it,
        // e.g. 23:59:59.750 gives the same second as 23:59:59.000.
        values[0] = calendar1.getTimeInMillis() / 1000L;
        values[1] = calendar2.getTimeInMillis() / 1000L;
    }
}
