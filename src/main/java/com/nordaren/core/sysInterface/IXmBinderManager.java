package com.nordaren.core.sysInterface;

import android.content.Context;

import com.nordaren.core.model.XmLinkType;

/**
 * Adds cameras to the account. One bind mode runs at a time; results go to the OnXmBindListener.
 */
public interface IXmBinderManager {
    void beginApWork(Context context, String prefix, String psw);

    void beginBoYunWork(Context context, String prefix, String psw);

    void beginJustConfigWifi(Context context, String prefix, String psw);

    void beginLanWork(Context context, String prefix, String psw);

    void beginWork(Context context, String prefix, String psw);

    void beginWork(Context context, String prefix, String psw, XmLinkType linkType);

    void continueWork();

    void exitAllWork();

    void exitSearchWork();

    void exitSendWork();

    void pauseWork();

    void setOnBindListener(OnXmBindListener listener);
}
