/*
 * Passes every sensor change straight to a SensorSmoother and ignores accuracy changes, so it can
 * be registered as a listener in the smoother's place.
 */
package com.pelrelio.myutil.sensor;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

public class SensorEventForwarder implements SensorEventListener {

    SensorSmoother smoother;

    public SensorEventForwarder(SensorSmoother smoother) {
        this.smoother = smoother;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        smoother.onSensorEvent(event);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }
}
