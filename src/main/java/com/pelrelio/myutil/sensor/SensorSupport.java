/*
 * Reports whether the device lists any gyroscope, as SUPPORT (0) or NOT_SUPPORT (1).
 */
package com.pelrelio.myutil.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import java.util.List;

public class SensorSupport {

    public static final int SUPPORT = 0;
    public static final int NOT_SUPPORT = 1;


    /**
     * 返回是否支持陀螺仪
     */
    public static int getGyroscopeStatus(Context context) {
        // context.SENSOR_SERVICE is the static Context constant, read through the instance.
        SensorManager sm = (SensorManager) context.getSystemService(context.SENSOR_SERVICE);
        List<Sensor> gyroscopeSensor = sm.getSensorList(Sensor.TYPE_GYROSCOPE);
        // One listed gyroscope is enough to return SUPPORT.
        if (gyroscopeSensor == null || gyroscopeSensor.isEmpty()) {
            return NOT_SUPPORT;
        } else {
            return SUPPORT;
        }
    }

}
