/*
 * The cloud-account monitor, which hands its item list and context to DeviceMonitor.
 * buildCameraItems only forwards to buildDeviceList.
 */
package com.pelrelio.monitor;

import android.content.Context;

import com.nordaren.core.model.XmDevice;
import com.pelrelio.model.CameraItem;

import java.util.List;

/**
 * The cloud account's device monitor.
 */
public class RemoteDeviceMonitor extends DeviceMonitor {
    public RemoteDeviceMonitor(List<CameraItem> rawDevices, Context ctx) {
        super(rawDevices, ctx);
    }

    public static List<CameraItem> buildCameraItems(Context context, List<XmDevice> list) {
        return buildDeviceList(context, list);
    }
}
