package com.nordaren.core.logger;

import com.nordaren.core.log.LogListener;
import com.nordaren.core.log.LogWriter;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * Output side of the SDK logger: each line goes to the listener and is appended to the log file,
 * when those are set.
 */
public class XmLoggerConfiger implements LogWriter {
    private volatile LogListener listener;
    private String logFile;

    XmLoggerConfiger() {
    }

    @Override
    public LogWriter setListener(LogListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public synchronized LogWriter setLogFile(String logFile) {
        this.logFile = logFile;
        return this;
    }

    void write(String line) {
        LogListener l = listener;
        if (l != null) {
            l.onLog(line);
        }
        synchronized (this) {
            if (logFile == null || logFile.isEmpty()) {
                return;
            }
            try (Writer w = new FileWriter(logFile, true)) {
                w.write(line);
                w.write('\n');
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
