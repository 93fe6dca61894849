/*
 * Looks up the system SensorManager and its default gyroscope; init must run before either field
 * is used.
 */
package com.pelrelio.myutil.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

public class SensorSource {

    SensorManager sensorManager;

    /**
     * 陀螺仪
     */
    Sensor gyroscope;


    public void init(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // getDefaultSensor returns null on a device without a gyroscope.
        gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
    }


}
