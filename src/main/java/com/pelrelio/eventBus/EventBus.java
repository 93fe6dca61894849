/*
 * Keeps a process-wide subscriber list behind one static default bus. register adds an object once
 * and unregister removes it, and both methods lock the bus, so calls from different threads do not
 * interleave on the list.
 */
package com.pelrelio.eventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's subscriber registry.
 */
public class EventBus {
    private static final EventBus defaultBus = new EventBus();
    private final List<Object> subscribers = new ArrayList<>();

    public static EventBus getDefault() {
        return defaultBus;
    }

    public synchronized void register(Object subscriber) {
        // contains compares with equals, so an object equal to one already present is not added a
        // second time; registering the same subscriber twice leaves one entry.
        if (!subscribers.contains(subscriber)) {
            subscribers.add(subscriber);
        }
    }

    public synchronized void unregister(Object subscriber) {
        // Removing an object that was never registered changes nothing.
        subscribers.remove(subscriber);
    }
}
