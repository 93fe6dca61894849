package com.nordaren.core.sys;

import com.nordaren.core.model.XmErrInfo;

/**
 * How a bind worker reports a found device (by uuid or mac) or a failure.
 */
public interface BindCallback {
    void startBind(String uuid);

    void onBindError(String uuid, XmErrInfo errInfo);
}
