/*
 * Contract for one tracked play action: start, end and stop calls feed it key-value events, and
 * toJson gives what is reported.
 */
package com.xm.logger_lib.playlog;

import com.xm.logger_lib.KeyValue;

import org.json.JSONObject;

public interface Action {
    JSONObject toJson();

    void startPlay(KeyValue... keyValues);

    void endPlay(KeyValue... keyValues);

    /**
     * @return false keeps the action open in ActionTracker
     */
    boolean stopPlay(boolean exception, KeyValue... keyValues);

    boolean isValid();

    void setOutOfTime();

    boolean isTrackable();

    /**
     * Defaults to false, so an implementation overrides it only when it needs to.
     */
    default boolean isDrawPending() {
        return false;
    }
}
