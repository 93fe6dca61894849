/*
 * Formats epoch milliseconds as text with SimpleDateFormat patterns: a slash date, a compact date
 * and a 24-hour time.
 */
package com.pelrelio.myutil.date;

import java.text.SimpleDateFormat;

public class DateFormatUtils {

    public static String formatSlashDate(long timeMillions) {
        return format2("yyyy/MM/dd", timeMillions);
    }

    /**
     * A new formatter is built per call in the default locale and time zone; the boxed long goes
     * to format(Object), which treats a Number as milliseconds.
     */
    public static String format2(String pattern, long timeMillions) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
        return dateFormat.format(timeMillions);
    }

    public static String formatCompactDate(long timeMillions) {
        return format2("yyyyMMdd", timeMillions);
    }

    public static String formatTime(long timeMillions) {
        return format2("HH:mm", timeMillions);
    }
}
