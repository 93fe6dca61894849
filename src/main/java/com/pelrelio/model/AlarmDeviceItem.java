/*
 * Holds one row's device together with its online and alarm-switch flags as plain mutable state.
 * Both flags stay false until they are set, and nothing here ties them to the device itself.
 */
package com.pelrelio.model;

import com.nordaren.core.model.XmDevice;

/**
 * A row of the alarm switch list.
 */
public class AlarmDeviceItem {
    private XmDevice device;
    private boolean online;
    private boolean alarmOn;

    public XmDevice getDevice() {
        return device;
    }

    public void setDevice(XmDevice device) {
        this.device = device;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public boolean isAlarmOn() {
        return alarmOn;
    }

    public void setAlarmOn(boolean alarmOn) {
        this.alarmOn = alarmOn;
    }
}
