/*
 * Averages three-axis sensor readings over windows of event time. onSensorEvent keeps a sample at
 * most every 10 ms. Every 50 ms it replaces the current event's values with the average of those
 * samples and passes the event to the listener. Averages whose three parts all floor to zero are
 * dropped.
 */
package com.pelrelio.myutil.sensor;

import android.hardware.SensorEvent;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class SensorSmoother {
    private long lastAddTime = 0;
    private long lastFlushTime = 0;
    List<float[]> events = new ArrayList<>();

    SmoothedListener listener;

    public SensorSmoother() {
    }

    /**
     * Does nothing on null arrays or a length mismatch, so an event whose values are not three
     * long reaches the listener unchanged.
     */
    public static void copyValues(float[] from, float[] to) {
        if (from == null || to == null) {
            return;
        }
        if (from.length != to.length) {
            return;
        }
        for (int i = 0; i < from.length; i++) {
            to[i] = from[i];
        }
    }

    public static boolean isNearZero(float v) {
        float delta = Math.abs(v);
        // Floors the magnitude to two decimals: 0.005 becomes 0.00 and counts as zero, while 0.5
        // stays 0.50.
        BigDecimal decimal = new BigDecimal(delta);
        decimal = decimal.setScale(2, BigDecimal.ROUND_FLOOR);
        if (decimal.floatValue() == 0) {
            return true;
        }
        return false;
    }

    public static boolean allNearZero(float[] value) {
        for (float f : value) {
            if (!isNearZero(f)) {
                return false;
            }
        }
        return true;
    }

    public float getThreshold() {
        return 0.05f;
    }


    public void onSensorEvent(SensorEvent event) {
        // Timestamps are in nanoseconds, so 10000000 is 10 ms and 50000000 is 50 ms. The first
        // event only seeds both times.
        long t = event.timestamp;
        if (lastAddTime == 0) {
            lastAddTime = t;
        }
        if (lastFlushTime == 0) {
            lastFlushTime = t;
        }
        if (t - lastAddTime > 10000000f) {

            // Copied because the event's array is overwritten below and the framework may reuse
            // the event object.
            events.add(event.values.clone());
            lastAddTime = t;
        }
        if (t - lastFlushTime > 50000000f) {
            float[] newValue = new float[]{0, 0, 0};
            for (float[] v : events) {
                newValue[0] += v[0];
                newValue[1] += v[1];
                newValue[2] += v[2];
            }
            // Example: samples of 0.2 and 0.4 on the first axis average to 0.3. Only the first
            // three values of each sample are used.
            newValue[0] /= events.size();
            newValue[1] /= events.size();
            newValue[2] /= events.size();
            if (!allNearZero(newValue) && listener != null) {
                copyValues(newValue, event.values);
                listener.onSmoothed(event);
            }
            events.clear();
            lastFlushTime = t;
        }

    }

    public void setListener(SmoothedListener listener) {
        this.listener = listener;
    }

    public interface SmoothedListener {
        void onSmoothed(SensorEvent event);
    }
}
