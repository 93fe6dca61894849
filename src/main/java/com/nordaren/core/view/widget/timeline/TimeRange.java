package com.nordaren.core.view.widget.timeline;

import android.text.format.Time;

/**
 * A span on the timeline. A null beginTime reaches back to time zero.
 */
public class TimeRange {
    public Time beginTime;
    public Time endTime;

    public TimeRange(Time beginTime, Time endTime) {
        this.beginTime = beginTime;
        this.endTime = endTime;
    }
}
