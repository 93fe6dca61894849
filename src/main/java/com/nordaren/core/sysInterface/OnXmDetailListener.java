package com.nordaren.core.sysInterface;

import com.nordaren.core.model.XmErrInfo;

/**
 * Like OnXmListener, but the error also carries a detail (e.g. the uuid being bound).
 */
public interface OnXmDetailListener<T, E> {
    void onSuc(T result);

    void onErr(E detail, XmErrInfo errInfo);
}
