package com.nordaren.core.model;

import java.io.Serializable;

/**
 * One on/off timer of an IoT device (ids 0 to 7). Times are seconds after midnight; weekDayOpts
 * is the repeat code (weekday bits, 128 once).
 */
public class XmIotTimerSchedule implements Serializable {
    public int cameraId;
    public int iotType;
    public int scheduleId;
    public int scheduleEnable;
    public int weekDayOpts;
    public int timezoneOffset;
    public boolean openEnable;
    public int openTimeInterval;
    public boolean closeEnable;
    public int closeTimeInterval;

    public void switchEnable() {
        scheduleEnable = scheduleEnable == 1 ? 0 : 1;
    }
}
