/*
 * Adds LAN-only operations to the device monitor contract: rename, remove, add, stop and a search
 * callback.
 */
package com.pelrelio.monitor;

import com.nordaren.core.model.XmDevice;

public interface LanMonitorListener extends DeviceMonitorListener {
    void renameDevice(int nCameraId, String name);

    void setSearchCallback(SearchCallback callback);

    void removeDevice(int nCameraId);

    void stopMonitor();

    void addDevice(XmDevice device);

    /**
     * Only stores the callback; no device is added.
     */
    default void addDevice(SearchCallback callback) {
        setSearchCallback(callback);
    }

    public static interface SearchCallback {
        public void onSearchStart();

        public void onSearchEnd();

        /**
         * By default onSearchFinished calls onSearchStart, and onSearchStopped calls onSearchEnd.
         */
        default void onSearchFinished() {
            onSearchStart();
        }

        default void onSearchStopped() {
            onSearchEnd();
        }
    }
}
