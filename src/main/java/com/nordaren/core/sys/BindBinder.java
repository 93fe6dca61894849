/*
 * Declares the calls used to add a camera: cycle broadcast and voice config to send network
 * details, uuid lookup by SSID, by LAN key or by account key, LAN IPC binding, a bind-state query
 * and the account bind itself. The default methods at the end only forward, so each core call can
 * be reached under two names.
 */
package com.nordaren.core.sys;

import com.nordaren.core.model.XmDevice;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.model.XmLanBindInfo;
import com.nordaren.core.model.XmSysDataDef;
import com.nordaren.core.sysInterface.OnXmDetailListener;
import com.nordaren.core.sysInterface.OnXmListener;

/**
 * The bind calls DeviceBinder offers. The bind workers use the link-style names at the end, which
 * map onto these; setXEnabled(false) pauses what startX began.
 */
public interface BindBinder {

    /**
     * Receives the outcome of getBindState for one uuid: bound by this account, bound by another
     * account, not bound, or failed.
     */
    interface BindStateListener {
        void onBindBySelf();

        void onBindByOther();

        void onUnBind();

        void onErr(XmErrInfo errInfo);
    }

    interface ConfigDoneListener {
        void onConfigDone();
    }

    boolean startCycleBroadcast(XmSysDataDef.XmBroadcastInfo info);

    boolean stopCycleBroadcast();

    /**
     * true pauses a running broadcast and false resumes it; setSmartLinkEnabled passes the negated
     * flag, so setSmartLinkEnabled(false) arrives here as true.
     */
    boolean pauseCycleBroadcast(boolean isPause);

    boolean startVoiceConfig(XmSysDataDef.XmBroadcastInfo info);

    void stopVoiceConfig(ConfigDoneListener listener);

    void pauseVoiceConfig(boolean isPause);

    boolean getUuidBySsid(XmSysDataDef.XmBroadcastInfo info, OnXmListener<String> listener);

    boolean getUuidByLanKey(String account, XmSysDataDef.XmBroadcastInfo info, OnXmListener<String> listener);

    /**
     * BoYunWork passes its prefix and psw here as accountPre and suffix, and starts a bind for
     * each uuid given to onSuc.
     */
    boolean getUuidByKey(String accountPre, String suffix, OnXmListener<String> listener);

    void stopUuidSearch();

    void pauseUuidSearch(boolean isPause);

    boolean registerIpcStatusCallback(XmSysDataDef.XmIPCStatusCallback callback);

    void unregisterIpcStatusCallback();

    boolean bindLanIpc(String account, String uuid, String ip, XmSysDataDef.XmBroadcastInfo info, OnXmListener<XmLanBindInfo> listener);

    boolean stopBindLanIpc();

    boolean getBindState(String uuid, BindStateListener listener);

    /**
     * BinderManager passes its prefix as key, and forwards the String detail given to onErr as the
     * uuid of the failed bind.
     */
    boolean bindDevice(String uuid, String key, OnXmDetailListener<XmDevice, String> listener);

    default boolean startSmartLink(XmSysDataDef.XmBroadcastInfo info) {
        return startCycleBroadcast(info);
    }

    default boolean stopSmartLink() {
        return stopCycleBroadcast();
    }

    default boolean setSmartLinkEnabled(boolean enabled) {
        return pauseCycleBroadcast(!enabled);
    }

    default boolean startVoiceLink(XmSysDataDef.XmBroadcastInfo info) {
        return startVoiceConfig(info);
    }

    default void stopVoiceLink(ConfigDoneListener listener) {
        stopVoiceConfig(listener);
    }

    default void setVoiceLinkEnabled(boolean enabled) {
        pauseVoiceConfig(!enabled);
    }

    default boolean startGetUuidBySsid(XmSysDataDef.XmBroadcastInfo info, OnXmListener<String> listener) {
        return getUuidBySsid(info, listener);
    }

    default boolean startGetUuidByLanKey(String account, XmSysDataDef.XmBroadcastInfo info, OnXmListener<String> listener) {
        return getUuidByLanKey(account, info, listener);
    }

    /**
     * Unlike the other setters, this one pauses the uuid search, not a broadcast; BoYunWork uses
     * it for enable and disable.
     */
    default void setEnabled(boolean enabled) {
        pauseUuidSearch(!enabled);
    }

    default void stopSearch() {
        stopUuidSearch();
    }

    default boolean setIPCStatusCallback(XmSysDataDef.XmIPCStatusCallback callback) {
        return registerIpcStatusCallback(callback);
    }

    default boolean startBindLan(String account, String uuid, String ip, XmSysDataDef.XmBroadcastInfo info, OnXmListener<XmLanBindInfo> listener) {
        return bindLanIpc(account, uuid, ip, info, listener);
    }

    default boolean stopLanBind() {
        return stopBindLanIpc();
    }

    /**
     * This only unregisters the IPC status callback, so BoYunWork calls stopSearch before it.
     */
    default void release() {
        unregisterIpcStatusCallback();
    }
}
