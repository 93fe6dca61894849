package com.pelrelio.monitor;

import android.content.Context;

/**
 * The local (LAN) account's device monitor.
 */
public class LocalDeviceMonitor extends LanDeviceMonitor implements IDeviceMonitor {
    public LocalDeviceMonitor(Context context) {
        super(context);
    }
}
