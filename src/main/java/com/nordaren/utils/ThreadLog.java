package com.nordaren.utils;

import com.nordaren.utils.log.LogUtil;

/**
 * Logs which thread a piece of work runs on.
 */
public class ThreadLog {
    public static String getThreadInfo() {
        Thread t = Thread.currentThread();
        return t.getName() + "#" + t.getId();
    }

    public static void log(String msg) {
        LogUtil.debug("ThreadLog", msg + " [" + getThreadInfo() + "]");
    }
}
