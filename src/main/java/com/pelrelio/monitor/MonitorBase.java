/*
 * Observable base for monitors, with no-op onInit and onDestroy hooks for subclasses to override.
 */
package com.pelrelio.monitor;

import java.util.Observable;

public class MonitorBase extends Observable {
    MonitorBase() {
    }

    void onInit() {
    }

    void onDestroy() {
    }
}
