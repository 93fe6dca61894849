/*
 * On success gives whether play is over LAN, plus the camera id and the play id.
 */
package com.nordaren.core.sysInterface;

import com.nordaren.core.model.XmErrInfo;

public interface OnXmStartResultListener {
    void onStartSuc(boolean isLan, int playCameraId, int playId);

    void onStartErr(XmErrInfo errInfo);
}
