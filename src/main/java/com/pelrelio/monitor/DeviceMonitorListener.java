package com.pelrelio.monitor;

import com.pelrelio.base.error.ErrorHandler;
import com.pelrelio.model.CameraItem;

import java.util.List;
import java.util.Observer;

/**
 * Device list queries, state updates and refresh triggers. addObserver and deleteObserver match
 * java.util.Observable, so an Observable subclass satisfies them without extra code.
 */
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
}
