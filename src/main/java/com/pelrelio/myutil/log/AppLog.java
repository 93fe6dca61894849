/*
 * Every entry point ends in write, which logs the line to logcat at info level and appends it,
 * with a millisecond timestamp, to the log file. The file is opened and closed for each line.
 * write is synchronized, which also serializes use of the shared SimpleDateFormat, a class that is
 * not thread-safe on its own. When the file cannot be written, a warning goes to logcat and the
 * line is missing only from the file.
 */
package com.pelrelio.myutil.log;

import android.util.Log;

import com.pelrelio.myutil.path.CloudPathUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's log: each line goes to logcat and is appended to applog.log in
 * CloudPathUtil.getLogDir(). Messages take "{}" placeholders, filled in order by the arguments;
 * arguments left over are appended after the message.
 */
public class AppLog {
    private static final String TAG = "AppLog";
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    public static void log(String message) {
        write(message);
    }

    public static void log(String format, Object... args) {
        write(format(format, args));
    }

    public static void info(String format, Object... args) {
        log(format, args);
    }

    public static void logArg(String format, Object arg) {
        log(format, arg);
    }

    public static void logArgs(String format, Object[] args) {
        log(format, args);
    }

    public static void logFormat(String format, Object... args) {
        log(format, args);
    }

    public static synchronized void write(String message) {
        Log.i(TAG, message);
        FileWriter writer = null;
        try {
            // Opened in append mode so that earlier lines are kept; getLogDir creates the folder
            // before the file is opened.
            writer = new FileWriter(new File(CloudPathUtil.getLogDir(), "applog.log"), true);
            writer.write(TIME_FORMAT.format(new Date()) + " " + message + "\n");
        } catch (IOException e) {
            Log.w(TAG, "applog.log not written: " + e);
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Each "{}" takes the next argument, and the first loop stops when either the arguments or the
     * placeholders run out. i carries over into the second loop, so no argument is written twice.
     * For example, ("a={} b={}", 1) gives "a=1 b={}", and ("x", 1, 2) gives "x 1 2".
     */
    private static String format(String format, Object... args) {
        StringBuilder sb = new StringBuilder();
        int start = 0;
        int i = 0;
        for (; i < args.length; i++) {
            int at = format.indexOf("{}", start);
            if (at < 0) {
                break;
            }
            sb.append(format, start, at).append(args[i]);
            start = at + 2;
        }
        sb.append(format.substring(start));
        for (; i < args.length; i++) {
            sb.append(' ').append(args[i]);
        }
        return sb.toString();
    }
}
