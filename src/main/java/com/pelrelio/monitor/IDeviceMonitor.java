package com.pelrelio.monitor;

import com.pelrelio.model.CameraItem;

import java.util.List;

/**
 * The device monitor as the main screen reads it (remote or LAN).
 */
public interface IDeviceMonitor extends DeviceMonitorListener {
    default CameraItem getCamera(int cameraId) {
        return getDeviceByCameraId(cameraId);
    }

    default List<CameraItem> getCameras() {
        return getDevices();
    }
}
