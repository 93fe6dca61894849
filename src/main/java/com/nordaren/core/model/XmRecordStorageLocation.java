/*
 * Serializable holder of one integer storage mode; no range is checked when it is set.
 */
package com.nordaren.core.model;

import java.io.Serializable;

public class XmRecordStorageLocation implements Serializable {
    private int mode;

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }
}
