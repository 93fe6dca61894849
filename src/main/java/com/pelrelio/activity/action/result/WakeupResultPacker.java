package com.pelrelio.activity.action.result;

import android.os.Bundle;

import com.nordaren.core.model.XmIotWakeupSchedule;

/**
 * The wakeup schedule the wakeup screen hands back after saving it.
 */
public class WakeupResultPacker {
    public XmIotWakeupSchedule wakeupSchedule;

    public Bundle pack() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("wakeupSchedule", wakeupSchedule);
        return bundle;
    }

    public void unpack(Bundle bundle) {
        wakeupSchedule = (XmIotWakeupSchedule) bundle.getSerializable("wakeupSchedule");
    }
}
