/*
 * Callbacks reporting push-to-talk progress: preparing, started, failed, stopped, or the device
 * already busy talking.
 */
package com.pelrelio.activity.play;

import com.nordaren.core.model.XmErrInfo;

public interface IntercomListener {
    //正在开启对讲
    void onTalkPreparing();
    //开启对讲失败
    void onTalkError(XmErrInfo xmErrInfo);
    //开启对讲了
    void onTalkStarted();
    //关闭对讲了
    void onTalkStopped();
    //设备正在对讲
    void onTalkBusy();
}
