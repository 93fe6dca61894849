/*
 * Serializable pair of begin and end times stored as ints. Nothing here makes begin_time come
 * before end_time, so callers can't rely on that order.
 */
package com.nordaren.core.model;

import java.io.Serializable;

public class XmRecordTime implements Serializable {
    private int begin_time;
    private int end_time;

    public int getBegin_time() {
        return begin_time;
    }

    public void setBegin_time(int begin_time) {
        this.begin_time = begin_time;
    }

    public int getEnd_time() {
        return end_time;
    }

    public void setEnd_time(int end_time) {
        this.end_time = end_time;
    }
}
