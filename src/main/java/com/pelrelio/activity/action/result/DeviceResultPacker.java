package com.pelrelio.activity.action.result;

import android.os.Bundle;

/**
 * The device name a device screen hands back. The device list reads it as name.
 */
public class DeviceResultPacker {
    public String deviceName;
    public String name;

    public Bundle pack() {
        Bundle bundle = new Bundle();
        bundle.putString("deviceName", deviceName);
        return bundle;
    }

    public void unpack(Bundle bundle) {
        name = deviceName = bundle.getString("deviceName");
    }

    public void fromBundle(Bundle bundle) {
        unpack(bundle);
    }
}
