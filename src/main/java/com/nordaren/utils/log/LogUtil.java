/*
 * Static front to android.util.Log that drops every call until setEnabled(true). error also
 * prefixes the message with the file, class, method and line of its caller, read from the current
 * thread's stack.
 */
package com.nordaren.utils.log;

import android.util.Log;

import com.nordaren.utils.FileNameUtils;

import java.util.List;
import java.util.Locale;

/**
 * 日志管理。
 */
public class LogUtil {

    private static boolean flag;
    private static boolean enabled;

    public static String getCallerInfo() {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        StackTraceElement caller;
        // Frame 4 is a fixed depth below the stack capture, so it names the logging caller only
        // when reached through error. A stack of five or fewer frames gives an empty prefix.
        if(stack != null && stack.length > 5) {
            caller = stack[4];
            return formatStackElement(caller);
        }
        return "";
    }

    private static String formatStackElement(StackTraceElement element) {
        if(element == null) {
            return "";
        }
        List<String> classNames = FileNameUtils.split(element.getClassName(), '.');
        String className = (classNames != null && classNames.size() != 0) ? classNames.get(classNames.size() - 1) : "";
        // Gives e.g. "[Main.java Main::onCreate 42],", with the class reduced to the last element
        // of its dotted name.
        return String.format(Locale.CHINA,
                "[%s %s::%s %d]," ,element.getFileName(), className, element.getMethodName(), element.getLineNumber());
    }
    public static void verbose(String tag, String message) {
        if(enabled) {
            Log.v(tag, message);
        }
    }

    public static void setEnabled(boolean enabled) {
        LogUtil.enabled = enabled;
    }

    public static void error(String tag, String message) {
        if(enabled) {
            Log.e(tag, getCallerInfo() + message);
        }
    }

    public static void info(String tag, String message) {
        if(enabled) {
            Log.i(tag, message);
        }
    }

    public static void debug(String tag, String message) {
        if(enabled) {
            Log.d(tag, message);
        }
    }

    public static void d(String tag, String message) {
        debug(tag, message);
    }

    public static void log(String tag, String message) {
        debug(tag, message);
    }

    /**
     * Current time as "HH:mm:ss.SSS", for timing log lines.
     */
    public static String getTimeTag() {
        // A new formatter per call keeps SimpleDateFormat, which is not thread-safe, from being
        // shared between threads.
        return new java.text.SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new java.util.Date());
    }
}
