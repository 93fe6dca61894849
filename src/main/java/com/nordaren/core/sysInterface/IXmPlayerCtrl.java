/*
 * Turns audio on or off and sets the listeners for stream arrival, on top of the security
 * controls.
 */
package com.nordaren.core.sysInterface;

public interface IXmPlayerCtrl extends IXmSecurityPlayCtrl {
    boolean openPlayAudio();

    boolean closePlayAudio();

    boolean isPlayAudioOpen();

    void setOnGetStreamListener(OnGetStreamListener listener);

    void setOnGetDetailStreamListener(OnGetDetailStreamListener listener);
}
