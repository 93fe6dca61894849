/*
 * Records to a path and file name, stops with a String result, and tracks record-format-change
 * listeners.
 */
package com.nordaren.core.sysInterface;

public interface INordaRenRecordCtrl {
    boolean isRecording();

    boolean reigsterOnXmRecordEventListener(OnXmRecordEventListener listener);

    boolean unregisterOnXmRecordEventListener(OnXmRecordEventListener listener);

    boolean xmRecord(String recordPath, String fileName);

    void xmStopRecord(OnXmListener<String> listener);
}
