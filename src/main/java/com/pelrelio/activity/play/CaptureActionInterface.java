package com.pelrelio.activity.play;

/**
 * Snapshot request from the play controls, which call it onCapture.
 */
public interface CaptureActionInterface {
    void onCaptureRequest();

    default void onCapture() {
        onCaptureRequest();
    }
}
