/*
 * Passes a camera id and a wake-up schedule through an Android Bundle, the schedule stored as a
 * Serializable.
 */
package com.pelrelio.activity.action.request;

import android.os.Bundle;

import com.pelrelio.activity.action.ActionParams;
import com.nordaren.core.model.XmIotWakeupSchedule;

public class WakeupParams implements ActionParams {
    public int cameraId;
    public XmIotWakeupSchedule schedule;

    @Override
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt("cameraId", cameraId);
        bundle.putSerializable("schedule", schedule);
        return bundle;
    }

    /**
     * A schedule of another type fails the cast and the exception is swallowed, so the field keeps
     * its previous value; a missing key gives null.
     */
    public void fromBundle(Bundle bundle) {
        cameraId = bundle.getInt("cameraId");
        try {
            schedule = (XmIotWakeupSchedule) bundle.getSerializable("schedule");
        } catch (Exception e) {}
    }
}
