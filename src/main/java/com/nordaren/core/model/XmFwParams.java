/*
 * Serializable wrapper for one long value, zero until set; nothing here gives it units.
 */
package com.nordaren.core.model;

import java.io.Serializable;

public class XmFwParams implements Serializable {
    private long value1;

    public long getValue1() {
        return value1;
    }

    public void setValue1(long value1) {
        this.value1 = value1;
    }
}
