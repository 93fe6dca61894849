/*
 * Defines a device monitor: camera lookups, online-state and refresh commands, and Observer
 * registration. The default methods are aliases that forward to the abstract ones. For example,
 * findDevice(int) and getDeviceMonitor go to getDeviceByCameraId, and startSearch goes to refresh.
 */
package com.pelrelio.monitor;

import com.pelrelio.base.error.ErrorHandler;
import com.pelrelio.model.CameraItem;

import java.util.List;
import java.util.Observer;

public interface DeviceMonitorListener {
    void onCameraOffline(int nCameraId);

    void updateUseFreq(int nCameraId, long nFreq);

    void onFlagsChanged(int nCameraId, ErrorHandler errorHandler, boolean useAdminPwdFlag, boolean silentLoginFlag);

    void onCallbackChanged(int nCameraId, boolean isMainCallback, ErrorHandler errorHandler);

    CameraItem getDeviceByCameraId(int nCameraId);

    CameraItem findDevice(String uuid);

    List<CameraItem> getDevices();

    void markAllOffline();

    void refresh();

    void refreshDevices();

    void refreshBrief();

    void addObserver(Observer observer);

    void deleteObserver(Observer observer);

    default CameraItem findDevice(int nCameraId) {
        return getDeviceByCameraId(nCameraId);
    }

    default CameraItem getDeviceMonitor(int nCameraId) {
        return getDeviceByCameraId(nCameraId);
    }

    /**
     * Forwards to onFlagsChanged, passing ignoreCache and force as its two flags.
     */
    default void openAlarm(int nCameraId, ErrorHandler errorHandler, boolean ignoreCache, boolean force) {
        onFlagsChanged(nCameraId, errorHandler, ignoreCache, force);
    }

    /**
     * Forwards to onCallbackChanged, passing enable as its boolean.
     */
    default void setAlarm(int nCameraId, boolean enable, ErrorHandler errorHandler) {
        onCallbackChanged(nCameraId, enable, errorHandler);
    }

    /** The network is gone: every device shows offline. */
    default void disconnectAll() {
        markAllOffline();
    }

    /** The network is back: devices are probed again. */
    default void reconnectAll() {
        refreshDevices();
    }

    default void startSearch() {
        refresh();
    }

    /** The user declined this device's firmware upgrade; playing it no longer asks. */
    default void ignoreUpgrade(int nCameraId) {
        // Goes through getDeviceByCameraId, so in LanDeviceMonitor the flag is set on the listed
        // item itself; an unknown id is ignored.
        CameraItem item = findDevice(nCameraId);
        if (item != null) {
            item.setUpgradeChecked(true);
        }
    }
}
