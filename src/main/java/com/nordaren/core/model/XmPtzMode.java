/*
 * Three size levels, each carrying an explicit int value from 0 to 2.
 */
package com.nordaren.core.model;

public enum XmPtzMode {
    SmallPtz(0), MidPtz(1), LargePtz(2);

    public final int value;

    XmPtzMode(int value) {
        this.value = value;
    }
}
