/*
 * Callback contract for the add-device flow: SSID ready, proceed to the next step, or cancel.
 */
package com.pelrelio.activity.addDevice;

/**
 * 添加设备的回调接口
 */
public interface AddDeviceCallback {

    void onSsidReady(String ssid);

    void onNext();

    void onCancel();
}
