package com.pelrelio.monitor;

/**
 * Map-style access to MonitorFactory's registry.
 */
public class MonitorManager {
    /** Replaces (and destroys) a monitor already under the tag. */
    public static void put(String tag, MonitorBase monitor) {
        MonitorFactory.destroyMonitor(tag);
        MonitorFactory.registerMonitor(tag, monitor);
    }

    public static <T extends MonitorBase> T get(String tag) {
        return MonitorFactory.getMonitor(tag);
    }

    public static void remove(String tag) {
        MonitorFactory.destroyMonitor(tag);
    }
}
