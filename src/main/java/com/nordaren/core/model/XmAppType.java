/*
 * Known app types; AppConfig.isValid matches the manifest id against value.
 */
package com.nordaren.core.model;

public enum XmAppType {
    PELRELIO(1), PELRELIO_COMPAT(2), IPC360(3), BoYun(4);

    public final int value;

    XmAppType(int value) {
        this.value = value;
    }
}
