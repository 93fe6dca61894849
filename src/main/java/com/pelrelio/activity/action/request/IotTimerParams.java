/*
 * Carries a timer schedule request for an IoT device through an Android Bundle: camera id, IoT
 * type, whether the schedule is being added, the schedule itself and the timer types already in
 * use. The schedule and the array are optional when writing and when reading.
 */
package com.pelrelio.activity.action.request;

import android.os.Bundle;

import com.pelrelio.activity.action.ActionParams;
import com.nordaren.core.model.XmIotTimerSchedule;

public class IotTimerParams implements ActionParams {
    public int cameraId;
    public int iotType;
    //是否添加
    public boolean isNew;
    public XmIotTimerSchedule schedule;
    //已经使用的定时类型
    public int[] useNum;

    public IotTimerParams(int cameraId, int iotType, boolean isNew, XmIotTimerSchedule schedule, int[] useNum) {
        this.cameraId = cameraId;
        this.iotType = iotType;
        this.isNew = isNew;
        this.schedule = schedule;
        this.useNum = useNum;
    }

    public IotTimerParams(Bundle bundle) {
        fromBundle(bundle);
    }

    @Override
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt("cameraId", cameraId);
        bundle.putInt("iotType", iotType);
        bundle.putBoolean("isNew", isNew);
        // A null schedule or array is left out of the Bundle, so fromBundle later finds the key
        // missing and gets null.
        if (schedule!=null) {
            bundle.putSerializable("schedule", schedule);
        }
        if (useNum != null) {
            bundle.putIntArray("useNum", useNum);
        }
        return bundle;
    }

    public void fromBundle(Bundle bundle) {
        cameraId = bundle.getInt("cameraId");
        iotType = bundle.getInt("iotType");
        isNew = bundle.getBoolean("isNew");
        // A "schedule" value of another type fails the cast and the exception is swallowed,
        // leaving the field as it was.
        try {
            schedule = (XmIotTimerSchedule) bundle.getSerializable("schedule");
        } catch (Exception e) {}
        try {
            useNum = bundle.getIntArray("useNum");
        } catch (Exception e) {}
    }
}
