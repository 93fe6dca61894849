package com.nordaren.core.log;

/**
 * SDK logging interface. Messages may carry "{}" placeholders, filled from the arguments in
 * order. Implementers supply debug; every other name writes through it.
 */
public interface Logger2 {
    void debug(String msg);

    void debug(String format, Object arg);

    void debug(String format, Object arg1, Object arg2);

    void debug(String format, Object... args);

    default void log(String msg) {
        debug(msg);
    }

    default void log(String format, Object... args) {
        debug(format, args);
    }

    default void logf(String format, Object... args) {
        debug(format, args);
    }

    default void logFormat(String format, Object... args) {
        debug(format, args);
    }

    default void info(String format, Object... args) {
        debug(format, args);
    }

    default void error(String msg) {
        debug(msg);
    }

    default void write(String msg) {
        debug(msg);
    }
}
