/*
 * Told, with no data, that the record format changed.
 */
package com.nordaren.core.sysInterface;

public interface OnXmRecordEventListener {
    void onRecordFormatChange();
}
