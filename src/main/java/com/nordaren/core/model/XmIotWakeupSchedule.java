package com.nordaren.core.model;

import java.io.Serializable;

/**
 * Wake-up light of an IoT lamp. timeAction is minutes after midnight (below 0 when unset),
 * wakeDuration seconds, weekDayOpts the repeat code; a schedule without repeat days is not set up.
 */
public class XmIotWakeupSchedule implements Serializable {
    public int cameraId;
    public int scheduleEnable;
    public int weekDayOpts;
    public int timeAction;
    public int wakeDuration;

    public boolean isValid() {
        return weekDayOpts != 0;
    }

    public void init(int cameraId) {
        this.cameraId = cameraId;
        scheduleEnable = 1;
        weekDayOpts = 128;
        timeAction = -1;
        wakeDuration = 300;
    }

    public void switchEnable() {
        scheduleEnable = scheduleEnable == 1 ? 0 : 1;
    }
}
