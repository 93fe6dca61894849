/*
 * Outcomes of binding a found camera; BinderManager passes an empty name to addedByOther and the
 * current username, or an empty one, to addedBySelf.
 */
package com.nordaren.core.sysInterface;

import com.nordaren.core.model.XmDevice;
import com.nordaren.core.model.XmErrInfo;

public interface OnXmBindListener {
    void addErr(String uuid, XmErrInfo errInfo);

    void addedByOther(String uuid, String otherUserName);

    void addedBySelf(String uuid, String masterUserName);

    void addedSuccess(XmDevice device);

    void onDevConnectMgrErr(String uuid);
}
