package com.pelrelio.holder;

import com.pelrelio.db.model.DbXmAlarm;

import java.io.Serializable;

/**
 * A stored alarm in a list, with whether its picture is encrypted (shown locked).
 */
public class AlarmHolder implements Serializable {
    private DbXmAlarm alarm;
    private boolean encrypted;

    public DbXmAlarm getAlarm() {
        return alarm;
    }

    public DbXmAlarm getAlarmInfo() {
        return alarm;
    }

    public void setAlarm(DbXmAlarm alarm) {
        this.alarm = alarm;
    }

    public int getCameraId() {
        return alarm.getCameraId();
    }

    public boolean isLocked() {
        return encrypted;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }
}
