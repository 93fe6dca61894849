/*
 * Callback that reports a position change as a single int deviation.
 */
package com.pelrelio.activity.iot;

public interface PositionCallback {

    void onPositionChanged(int deviation);
}
