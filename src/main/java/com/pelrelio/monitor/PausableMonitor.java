package com.pelrelio.monitor;

/**
 * A monitor that stops its background work while the main screen is paused.
 */
public interface PausableMonitor {
    void pause();
}
