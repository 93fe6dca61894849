/*
 * Holds the SDK's callback contracts plus one small debug payload class. Most interfaces have a
 * single abstract method; where an interface offers two names for one event, the default one
 * forwards to the abstract one, so only the abstract method has to be written. Three On-prefixed
 * subinterfaces rename callbacks this way, while OnInviteListener and the three OnDev*
 * subinterfaces add nothing. The add, delete and rename interfaces have only default methods, so
 * an empty implementation compiles and simply ignores those events.
 */
package com.nordaren.core.event;

import com.nordaren.core.model.XmAlarm;
import com.nordaren.core.model.XmDevice;
import com.nordaren.core.model.XmInvite;
import com.nordaren.core.model.XmNetTfIndexFileInfo;
import com.nordaren.core.model.XmRemotePlayOver;
import com.nordaren.core.model.XmRenameDev;

/**
 * Listener types for the events XmSysEventDistributor dispatches. Where implementers name a
 * callback otherwise than the distributor calls it, a default method passes the call on.
 */
public class XmSysEvent {

    /**
     * Debug payload; the fields are public and mutable, zero and null until set.
     */
    public static class XmSysDebugEventInfo {
        public int debugId;
        public String msg;
    }

    public interface DebugListener {
        void onSysDebugEvent(XmSysDebugEventInfo info);

        /**
         * A second name for the debug callback, forwarding to onSysDebugEvent.
         */
        default void onDebug(XmSysDebugEventInfo info) {
            onSysDebugEvent(info);
        }
    }

    public interface NativeCrashListener {
        void onNativeCrash(String log);
    }

    public interface MgrDisconnectListener {
        void onMgrDisconnect();
    }

    public interface IotMgrDisconnectListener {
        void onIotMgrDisconnect();
    }

    public interface DevOnlineStateListener {
        void onDevOnlineStateChanged(int cameraId, boolean online);
    }

    /**
     * Swaps the abstract method: implementers write onAlarmStateChanged, and the inherited
     * onDevOnlineStateChanged reaches it through the default below.
     */
    public interface OnDevOnlineStateListener extends DevOnlineStateListener {
        void onAlarmStateChanged(int cameraId, boolean online);

        default void onDevOnlineStateChanged(int cameraId, boolean online) {
            onAlarmStateChanged(cameraId, online);
        }
    }

    public interface IotOnlineStateListener {
        void onIotOnlineStateChanged(int iotId, boolean online);
    }

    /**
     * Same swap as OnDevOnlineStateListener: onIotOnlineStateChanged forwards to
     * onIotOnlineChanged.
     */
    public interface OnIotOnlineStateListener extends IotOnlineStateListener {
        void onIotOnlineChanged(int iotId, boolean online);

        default void onIotOnlineStateChanged(int iotId, boolean online) {
            onIotOnlineChanged(iotId, online);
        }
    }

    public interface AlarmListener {
        void onAlarm(XmAlarm alarm);
    }

    /**
     * All three abstract methods must be written; the defaults only map the alternate names onto
     * them, with onAlarmDownFail landing in onDownloadStopped.
     */
    public interface AlarmDownListener {
        void onDownloadProgress(int percent);

        void onDownloadSuc();

        void onDownloadStopped();

        default void onAlarmDownPos(int percent) {
            onDownloadProgress(percent);
        }

        default void onAlarmDownSuccess() {
            onDownloadSuc();
        }

        default void onAlarmDownFail() {
            onDownloadStopped();
        }
    }

    public interface InviteListener {
        void onInvite(XmInvite invite);
    }

    /**
     * Adds nothing to InviteListener; onInvite is still the one method to write.
     */
    public interface OnInviteListener extends InviteListener {
    }

    public interface InviteUpAckListener {
        void onUpgradeProgress(int cameraId, int progress);

        void onUpgradeFail(int cameraId, int errCode);

        void onUpgradeComplete(int cameraId);
    }

    /**
     * Implementers write onUpgradeProgress, onUpgradeFailed and onUpgradeSuccess; the parent's
     * fail and complete callbacks become defaults that forward here.
     */
    public interface OnInviteUpAckListener extends InviteUpAckListener {
        void onUpgradeFailed(int cameraId, int errCode);

        void onUpgradeSuccess(int cameraId);

        default void onUpgradeFail(int cameraId, int errCode) {
            onUpgradeFailed(cameraId, errCode);
        }

        default void onUpgradeComplete(int cameraId) {
            onUpgradeSuccess(cameraId);
        }
    }

    /**
     * onDisconnect is the abstract one; onPlayDisconnect only forwards to it.
     */
    public interface PlayDisconnectListener {
        void onDisconnect();

        default void onPlayDisconnect() {
            onDisconnect();
        }
    }

    public interface PlaybackCompleteListener {
        void onPlaybackComplete(XmRemotePlayOver playOver);
    }

    /**
     * Same pattern: onWanToLan forwards to onLocalPlayReady.
     */
    public interface RealPlayWanToLanListener {
        void onLocalPlayReady();

        default void onWanToLan() {
            onLocalPlayReady();
        }
    }

    public interface FFmpegDecodeErrListener {
        void onDecodeErr(int width, int height);
    }

    public interface NetTfIndexFileInfoListener {
        void onNetTfIndexFileInfo(XmNetTfIndexFileInfo info);
    }

    public interface FrameDateLengthListener {
        void onFrameDateLength(int length);
    }

    /** Add, delete and rename implementers override either name; the distributor calls onDev*. */
    public interface DevAddListener {
        /**
         * Overriding onDevAdd replaces this forward, so an implementer that overrides it never
         * reaches onDeviceAdded.
         */
        default void onDevAdd(XmDevice device) {
            onDeviceAdded(device);
        }

        /**
         * Empty default: with neither method overridden the event is dropped.
         */
        default void onDeviceAdded(XmDevice device) {
        }
    }

    /**
     * Adds nothing; as with DevAddListener, an empty implementation is legal.
     */
    public interface OnDevAddListener extends DevAddListener {
    }

    public interface DevDeleteListener {
        /**
         * Same forwarding as onDevAdd; overriding this bypasses onDeviceDeleted.
         */
        default void onDevDelete(int cameraId) {
            onDeviceDeleted(cameraId);
        }

        default void onDeviceDeleted(int cameraId) {
        }
    }

    public interface OnDevDeleteListener extends DevDeleteListener {
    }

    public interface DevRenameListener {
        /**
         * Forwards to onDeviceRenamed unless overridden; the default there does nothing.
         */
        default void onDevRename(XmRenameDev dev) {
            onDeviceRenamed(dev);
        }

        default void onDeviceRenamed(XmRenameDev dev) {
        }
    }

    public interface OnDevRenameListener extends DevRenameListener {
    }

    public interface InitedListener {
        void onInited();
    }

    public interface LoginedListener {
        void onLogined(String account, String raw);
    }

    public interface LogoutedListener {
        void onLogouted(String account, String raw);
    }

    public interface PswModifyListener {
        void onPswModified(String account);
    }

    public interface AccountRegisteredListener {
        void onAccountRegistered(String account);
    }
}
