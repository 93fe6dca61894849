package com.pelrelio.activity.play;

/**
 * Leaves the play screen for the 360 panorama; the play controls call it onAction.
 */
public interface ExitActionInterface {
    void onExitRequest();

    default void onAction() {
        onExitRequest();
    }
}
