/*
 * Every overload ends in debug(String msg): argument forms are packed into an array and filled in
 * by SLF4J's MessageFormatter, then the text goes to logcat and, with a millisecond timestamp in
 * front, to the configer given at construction.
 */
package com.nordaren.core.logger;

import android.util.Log;

import com.nordaren.core.log.Logger2;

import org.slf4j.helpers.MessageFormatter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The SDK logger: formats "{}" placeholders, writes to logcat and hands each line to its
 * XmLoggerConfiger.
 */
public class XmLogger implements Logger2 {
    private final XmLoggerConfiger configer;

    XmLogger(XmLoggerConfiger configer) {
        this.configer = configer;
    }

    @Override
    public void debug(String msg) {
        Log.d("XmLogger", msg);
        // A new SimpleDateFormat per call avoids sharing a formatter, which is not thread-safe,
        // across callers.
        configer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()) + " " + msg);
    }

    @Override
    public void debug(String format, Object arg) {
        debug(format, new Object[]{arg});
    }

    @Override
    public void debug(String format, Object arg1, Object arg2) {
        debug(format, new Object[]{arg1, arg2});
    }

    @Override
    public void debug(String format, Object... args) {
        // For example, "cam {} off" with 7 becomes "cam 7 off".
        debug(MessageFormatter.arrayFormat(format, args).getMessage());
    }
}
