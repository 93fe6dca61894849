/*
 * Moves a camera id and a bind type through an Android Bundle, each stored as an int under its
 * field name; fromBundle reads 0 for any key the Bundle lacks.
 */
package com.pelrelio.activity.action.request;

import android.os.Bundle;

import com.pelrelio.activity.action.ActionParams;

public class CameraBindParams implements ActionParams {

    public int cameraId;
    public int bindType;

    @Override
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt("cameraId", cameraId);
        bundle.putInt("bindType", bindType);
        return bundle;
    }

    public void fromBundle(Bundle bundle) {
        cameraId = bundle.getInt("cameraId");
        bindType = bundle.getInt("bindType");
    }
}
