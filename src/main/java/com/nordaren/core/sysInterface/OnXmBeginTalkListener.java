/*
 * Besides success and open errors, reports that talk is already on, that record permission is
 * missing, or that the IPC is talking.
 */
package com.nordaren.core.sysInterface;

import com.nordaren.core.model.XmErrInfo;

public interface OnXmBeginTalkListener {
    void onSuc();

    void onOpenTalkErr(XmErrInfo errInfo);

    void onAlreadyTalking();

    void onNoRecordPermission();

    void onIPCIsTalking();
}
