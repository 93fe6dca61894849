/*
 * Serializable start and end time pair as plain ints, zero until set; the class does not check
 * that end follows start.
 */
package com.nordaren.core.model;

import java.io.Serializable;

public class XmAlarmFile implements Serializable {
    private int startTime;
    private int endTime;

    public int getStartTime() {
        return startTime;
    }

    public void setStartTime(int startTime) {
        this.startTime = startTime;
    }

    public int getEndTime() {
        return endTime;
    }

    public void setEndTime(int endTime) {
        this.endTime = endTime;
    }
}
