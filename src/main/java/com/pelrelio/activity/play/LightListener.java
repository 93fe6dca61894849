package com.pelrelio.activity.play;

/**
 * Called when the light button of the play controls is tapped.
 */
public interface LightListener {
    void onLightClick();
}
