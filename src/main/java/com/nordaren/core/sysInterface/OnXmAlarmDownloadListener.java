/*
 * Tells a missing picture and a missing TF card apart from other download errors.
 */
package com.nordaren.core.sysInterface;

import com.nordaren.core.model.XmErrInfo;

public interface OnXmAlarmDownloadListener {
    void onSuccess();

    void onPicNotExist();

    void onTfCardNotExist();

    void onErr(XmErrInfo errInfo);
}
