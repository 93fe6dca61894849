/*
 * Sends an IoT type and a mode value through an Android Bundle under keys matching the field
 * names; absent keys read back as 0.
 */
package com.pelrelio.activity.action.request;

import android.os.Bundle;

import com.pelrelio.activity.action.ActionParams;

public class IotModeParams implements ActionParams {

    /**
     * iot类型
     */
    public int iotType;

    /**
     * 模式
     */
    public int mode;

    @Override
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt("iotType", iotType);
        bundle.putInt("mode", mode);
        return bundle;
    }

    public void fromBundle(Bundle bundle) {
        iotType = bundle.getInt("iotType");
        mode = bundle.getInt("mode");
    }
}
