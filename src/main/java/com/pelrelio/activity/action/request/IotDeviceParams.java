/*
 * Describes an IoT device attached to a camera (camera id, IoT type, firmware version, name and
 * MAC) and round-trips it through an Android Bundle with one key per field. Values come either
 * from the five-argument constructor or from a Bundle through fromBundle.
 */
package com.pelrelio.activity.action.request;

import android.os.Bundle;

import com.pelrelio.activity.action.ActionParams;

public class IotDeviceParams implements ActionParams {
    public int cameraId;
    public int iotType;
    public String firmwareVersion;
    public String deviceName;
    public String mac;

    /**
     * Private, so outside code must supply either all five values or a Bundle.
     */
    private IotDeviceParams() {}

    public IotDeviceParams(int cameraId, int iotType, String firmwareVersion, String deviceName, String mac) {
        this.cameraId = cameraId;
        this.iotType = iotType;
        this.firmwareVersion = firmwareVersion;
        this.deviceName = deviceName;
        this.mac = mac;
    }

    public IotDeviceParams(Bundle bundle) {
        fromBundle(bundle);
    }

    @Override
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt("cameraId", cameraId);
        bundle.putInt("iotType", iotType);
        bundle.putString("firmwareVersion", firmwareVersion);
        bundle.putString("deviceName", deviceName);
        bundle.putString("mac", mac);
        return bundle;
    }

    /**
     * A string field becomes null when its key is absent, and an int field becomes 0.
     */
    public void fromBundle(Bundle bundle) {
        cameraId = bundle.getInt("cameraId");
        iotType = bundle.getInt("iotType");
        firmwareVersion = bundle.getString("firmwareVersion");
        deviceName = bundle.getString("deviceName");
        mac = bundle.getString("mac");
    }
}
