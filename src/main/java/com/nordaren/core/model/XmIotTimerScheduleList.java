package com.nordaren.core.model;

import java.io.Serializable;

/**
 * A device's timers. result is the device's answer code, 0 when the query succeeded.
 */
public class XmIotTimerScheduleList implements Serializable {
    public int result;
    public XmIotTimerSchedule[] schedules;

    public boolean isValid() {
        return result == 0;
    }
}
