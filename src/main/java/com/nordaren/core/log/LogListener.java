/*
 * Receives each finished log line, timestamp included, from XmLoggerConfiger.
 */
package com.nordaren.core.log;

public interface LogListener {
    void onLog(String log);
}
