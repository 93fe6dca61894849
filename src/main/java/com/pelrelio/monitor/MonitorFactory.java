/*
 * Static registry that maps tags to monitors; a tag holds one monitor until destroyMonitor frees
 * it.
 */
package com.pelrelio.monitor;

import android.text.TextUtils;

import com.pelrelio.myutil.log.AppLog;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

public class MonitorFactory {
    private static Observer EMPTY_OBSERVER = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
        }
    };

    private static HashMap<String, MonitorBase> monitors = new HashMap<String, MonitorBase>();


    /**
     * Calls onDestroy, drops all observers and frees the tag; returns true even for an unknown
     * tag.
     */
    public static boolean destroyMonitor(String tag) {
        if (monitors.get(tag) != null) {
            AppLog.log("-------------XmMonitorFactory DestoryMonitorStub tag:" + tag);
            (monitors.get(tag)).onDestroy();
            (monitors.get(tag)).deleteObservers();
            monitors.remove(tag);
        }
        return true;
    }


    /**
     * Returns false for an empty tag or one already taken, so an existing monitor is never
     * replaced.
     */
    public static boolean registerMonitor(String tag, MonitorBase monitor) {
        if (TextUtils.isEmpty(tag)) {
            return false;
        }
        if (monitors.get(tag) != null) {
            return false;
        }
        AppLog.log("-----------XmMonitorFactory Build  monitor tag:" + tag);
        monitors.put(tag, monitor);
        return true;
    }

    public static <T extends MonitorBase> T get(String tag) {
        return getMonitor(tag);
    }

    /**
     * The cast is unchecked, so a wrong T fails with ClassCastException at the caller's
     * assignment, not here; an unknown tag gives null.
     */
    public static <T extends MonitorBase> T getMonitor(String tag) {
        MonitorBase monitor = monitors.get(tag);
        if (monitor == null) {
            return null;
        }
        return (T)monitor;
    }
}
