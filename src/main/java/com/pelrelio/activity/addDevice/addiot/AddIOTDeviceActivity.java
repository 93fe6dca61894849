package com.pelrelio.activity.addDevice.addiot;

import com.pelrelio.base.BaseActivity;

/**
 * Former IoT add screen. AddDeviceUserTipClose opens it only when "isaddiot" is true, which no
 * screen sets; IoT devices are added through iot_bind.BindManualActivity.
 */
public class AddIOTDeviceActivity extends BaseActivity {
}
