package com.pelrelio.activity.iot;

/**
 * Reports that the user finished changing a control, so its value can be sent.
 */
public interface DoneListener {
    void onDone();
}
