package com.pelrelio.activity.play;

/**
 * Called when the fixed point (PTZ guard position) button under the timeline is tapped.
 */
public interface OnPtzGuardListener {
    void onFixedPointClick();
}
