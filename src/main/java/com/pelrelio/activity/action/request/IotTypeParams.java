/*
 * Passes a single IoT type integer through an Android Bundle under "iotType"; a Bundle without
 * that key yields 0.
 */
package com.pelrelio.activity.action.request;

import android.os.Bundle;

import com.pelrelio.activity.action.ActionParams;

public class IotTypeParams implements ActionParams {

    public int iotType;

    @Override
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt("iotType", iotType);
        return bundle;
    }

    public void fromBundle(Bundle bundle) {
        iotType = bundle.getInt("iotType");
    }
}
