/*
 * Holds a camera id and an IoT type for passing through an Android Bundle; outside code builds an
 * instance either from the two values or straight from a Bundle, which delegates to fromBundle.
 */
package com.pelrelio.activity.action.request;

import android.os.Bundle;

import com.pelrelio.activity.action.ActionParams;

public class CameraIotParams implements ActionParams {
    public int cameraId;
    public int iotType;

    /**
     * Private, so outside code must use one of the two public constructors.
     */
    private CameraIotParams() {}

    public CameraIotParams(int cameraId, int iotType) {
        this.cameraId = cameraId;
        this.iotType = iotType;
    }

    public CameraIotParams(Bundle bundle) {
        fromBundle(bundle);
    }

    @Override
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt("cameraId", cameraId);
        bundle.putInt("iotType", iotType);
        return bundle;
    }

    public void fromBundle(Bundle bundle) {
        cameraId = bundle.getInt("cameraId");
        iotType = bundle.getInt("iotType");
    }
}
