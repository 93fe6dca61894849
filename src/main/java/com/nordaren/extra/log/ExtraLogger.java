/*
 * Wraps an slf4j adapter backed by log4j and sends its debug output to a rolling file, using
 * reflection to reach the log4j logger underneath. The constructor detaches that logger from its
 * parent so only appenders attached here receive its events, then adds a file appender when a path
 * is given. Each appended event is also passed, prefixed, to the optional listener. With a null
 * adapter every debug call does nothing.
 */
package com.nordaren.extra.log;

import com.nordaren.core.log.LogListener;
import com.nordaren.core.log.LogWriter;
import com.nordaren.core.log.Logger2;

import java.io.IOException;
import java.lang.reflect.Field;

import org.apache.log4j.Category;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.spi.LoggingEvent;
import org.slf4j.Logger;
import org.slf4j.impl.Log4jLoggerAdapter;

/**
 * 要使用XmLog请将slf4j和log4j加入到您应用中
 */
public class ExtraLogger implements LogWriter, Logger2 {

	RollingFileAppender fileAppender;
	Logger slf4jLogger = null;
	org.apache.log4j.Logger log4jLogger;
	private LogListener listener;

	/**
	 * @param logger
	 * @param logFile
	 */
	public ExtraLogger(Log4jLoggerAdapter logger, String logFile) {
		if (logger == null) {
			return;
		}
		slf4jLogger = logger;
		try {


			// Reads the adapter's private "logger" field; if this fails no appender is attached,
			// though debug calls still reach the adapter.
			Field field = slf4jLogger.getClass().getDeclaredField("logger");
			field.setAccessible(true);
			log4jLogger = (org.apache.log4j.Logger) field.get(slf4jLogger);


		} catch (Exception e) {
			e.printStackTrace();
			log4jLogger = null;
		}


		if (log4jLogger != null) {
			//断开父Logger，不再使用其默认的Appender
			try {
				Field categoryParentField = Category.class.getDeclaredField(
						"parent");
				categoryParentField.setAccessible(true);
				categoryParentField.set(log4jLogger, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// An explicit level is set because, without a parent, the logger no longer inherits
			// one.
			log4jLogger.setLevel(Level.DEBUG);
		}

		// A null path creates no appender; setLogFile can add one later.
		if (logFile == null) return;
		configureAppender(logFile);
	}

	/**
	 * Any earlier appender is detached and closed first, releasing the old file before the new one
	 * opens.
	 */
	private void configureAppender(String logFile) {
		if (fileAppender != null && log4jLogger != null) {
			log4jLogger.removeAppender(fileAppender);
		}
		if (fileAppender != null) {
			fileAppender.close();
		}
		Layout layout = new PatternLayout("%d - [%p::%l] - %m%n");

		try {
			fileAppender = new CallbackAppender(layout, logFile);
		} catch (IOException e) {
			throw new RuntimeException("Exception configuring log system", e);
		}

		if (log4jLogger != null) {
			// Rolls over at 5 MB (5,242,880 bytes), keeps up to five backups and flushes after
			// each event.
			fileAppender.setMaxBackupIndex(5);
			fileAppender.setMaximumFileSize(1024 * 1024 * 5);
			fileAppender.setImmediateFlush(true);
			log4jLogger.addAppender(fileAppender);
		}
	}

	@Override
	public LogWriter setListener(LogListener listener) {
		this.listener = listener;
		return this;
	}

	@Override
	public LogWriter setLogFile(String logFile) {
		if (logFile != null && !logFile.equals("")) {
			configureAppender(logFile);
		}
		return this;
	}

	@Override
	public void debug(String s, Object o) {
		if (slf4jLogger != null) {
			slf4jLogger.debug(s, o);
		}
	}

	@Override
	public void debug(String s, Object o, Object o1) {
		if (slf4jLogger != null) {
			slf4jLogger.debug(s, o, o1);
		}
	}

	@Override
	public void debug(String s, Object... objects) {
		if (slf4jLogger != null) {
			slf4jLogger.debug(s, objects);
		}
	}

	@Override
	public void debug(String s) {
		if (slf4jLogger != null) {
			slf4jLogger.debug(s);
		}
	}

	private class CallbackAppender extends RollingFileAppender {


		public CallbackAppender(Layout layout, String logFile) throws
				IOException {
			super(layout, logFile);
		}

		@Override
		public void append(LoggingEvent event) {
			super.append(event);
			if (listener != null) {
				String message = (String) event.getMessage();
				// The listener gets the raw message with the "extra% " prefix, not the
				// layout-formatted line.
				listener.onLog("extra% " + message);
			}
		}

	}
}
