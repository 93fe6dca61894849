/*
 * Alarm settings holder: an int state and two int arrays, null until set. The arrays are stored
 * and returned by reference, so a caller that edits one after setMode or getMode changes this
 * object's data too.
 */
package com.nordaren.core.model;

import java.io.Serializable;

public class XmAlarmInfo implements Serializable {
    private int state;
    private int[] mode;
    private int[] reserve1;

    public XmAlarmInfo() {
    }

    public XmAlarmInfo(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int[] getMode() {
        return mode;
    }

    public void setMode(int[] mode) {
        this.mode = mode;
    }

    public int[] getReserve1() {
        return reserve1;
    }

    public void setReserve1(int[] reserve1) {
        this.reserve1 = reserve1;
    }
}
