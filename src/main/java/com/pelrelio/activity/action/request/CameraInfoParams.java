/*
 * Packs a camera id, a camera name and a MAC string into an Android Bundle and reads them back by
 * the same keys.
 */
package com.pelrelio.activity.action.request;

import android.os.Bundle;

import com.pelrelio.activity.action.ActionParams;

public class CameraInfoParams implements ActionParams {

    public int cameraId;
    public String cameraName;
    public String mac;

    @Override
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt("cameraId", cameraId);
        bundle.putString("cameraName", cameraName);
        bundle.putString("mac", mac);
        return bundle;
    }

    /**
     * A missing string key comes back as null and a missing id as 0, so a caller cannot assume the
     * name or MAC is set.
     */
    public void fromBundle(Bundle bundle) {
        cameraId = bundle.getInt("cameraId");
        cameraName = bundle.getString("cameraName");
        mac = bundle.getString("mac");
    }
}
