/*
 * Besides success and close errors, reports a close already under way or already done.
 */
package com.nordaren.core.sysInterface;

import com.nordaren.core.model.XmErrInfo;

public interface OnXmEndTalkListener {
    void onSuc();

    void onCloseTalkErr(XmErrInfo errInfo);

    void onTalkClosing();

    void onAlreadyClosed();
}
