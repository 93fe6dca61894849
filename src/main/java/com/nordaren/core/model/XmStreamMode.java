package com.nordaren.core.model;

/**
 * value is the native stream type; ModeAdapter is played as ModeHd and stepped down by the
 * controller.
 */
public enum XmStreamMode {
    ModeHd(0), ModeFluency(1), ModeAdapter(2);

    public final int value;

    XmStreamMode(int value) {
        this.value = value;
    }
}
