package com.nordaren.core.log;

/**
 * Configures where log lines go: a listener and/or a file.
 */
public interface LogWriter {
    LogWriter setListener(LogListener listener);

    LogWriter setLogFile(String logFile);
}
