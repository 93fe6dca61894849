package com.nordaren.utils;

import android.text.format.Time;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeFormatUtil {
    /**
     * Logs older than this many days may be deleted.
     */
    private static final long LOG_KEEP_DAYS = 7;

    public static String getCurrentTime() {
        return formatTime(System.currentTimeMillis());
    }

    public static String formatTime(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(millis));
    }

    /**
     * Seconds since the epoch as "yyyy/MM/dd HH:mm:ss".
     */
    public static String format(long seconds) {
        return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).format(new Date(seconds * 1000L));
    }

    public static String format(Time time) {
        return format(time.toMillis(false) / 1000L);
    }

    public static String formatSeconds(long seconds) {
        return format(seconds);
    }

    /**
     * Epoch milliseconds before which a log entry counts as expired.
     */
    public static long getLogExpireTime() {
        return System.currentTimeMillis() - LOG_KEEP_DAYS * 24L * 3600L * 1000L;
    }
}
