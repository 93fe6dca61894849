/*
 * Returns a logger with its own new configer; set output on pair.configer to direct that logger's
 * lines.
 */
package com.nordaren.core.logger;

public class LoggerFactory {

    public static class LoggerPair {
        public final XmLogger logger;
        public final XmLoggerConfiger configer;

        LoggerPair(XmLogger logger, XmLoggerConfiger configer) {
            this.logger = logger;
            this.configer = configer;
        }
    }

    public static LoggerPair create() {
        XmLoggerConfiger configer = new XmLoggerConfiger();
        return new LoggerPair(new XmLogger(configer), configer);
    }
}
