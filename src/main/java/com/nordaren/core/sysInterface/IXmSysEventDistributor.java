/*
 * Each event kind has one register and one unregister method that take the same XmSysEvent
 * listener type, so a listener must be removed through the unregister that matches its register.
 * The methods are grouped loosely: start-up and TF index, account, device list, stream, crash and
 * disconnect, then camera online state, invite, alarm and playback, and last IoT online state.
 */
package com.nordaren.core.sysInterface;

import com.nordaren.core.event.XmSysEvent;

/**
 * Registration for the SDK events that XmSysEventDistributor dispatches.
 */
public interface IXmSysEventDistributor {
    /**
     * Pairs with unregisterOnInitedListener below; the register and unregister of a kind are not
     * always next to each other here.
     */
    boolean registerOnInitedListener(XmSysEvent.InitedListener listener);
    boolean registerOnNetTfIndexFileInfoListener(XmSysEvent.NetTfIndexFileInfoListener listener);
    boolean unregisterOnInitedListener(XmSysEvent.InitedListener listener);
    boolean unregisterOnNetTfIndexFileInfoListener(XmSysEvent.NetTfIndexFileInfoListener listener);
    /**
     * Account events: registration, login, logout and password change, each removed by the
     * matching unregister further down.
     */
    boolean registerOnAccountRegisteredListener(XmSysEvent.AccountRegisteredListener listener);
    boolean registerOnLoginedListener(XmSysEvent.LoginedListener listener);
    boolean registerOnLogoutedListener(XmSysEvent.LogoutedListener listener);
    boolean registerOnPswModifyListener(XmSysEvent.PswModifyListener listener);
    /**
     * Changes to the account's device list: added, deleted and renamed.
     */
    boolean registerOnDevAddListener(XmSysEvent.DevAddListener listener);
    boolean registerOnDevDeleteListener(XmSysEvent.DevDeleteListener listener);
    boolean registerOnDevRenameListener(XmSysEvent.DevRenameListener listener);
    /**
     * Removed by unregisterOnFrameDateLengthListener.
     */
    boolean registerOnFrameDateLengthListener(XmSysEvent.FrameDateLengthListener listener);
    boolean unregisterOnAccountRegisteredListener(XmSysEvent.AccountRegisteredListener listener);
    boolean unregisterOnLoginedListener(XmSysEvent.LoginedListener listener);
    boolean unregisterOnLogoutedListener(XmSysEvent.LogoutedListener listener);
    boolean unregisterOnPswModifyListener(XmSysEvent.PswModifyListener listener);
    boolean unregisterOnDevAddListener(XmSysEvent.DevAddListener listener);
    boolean unregisterOnDevDeleteListener(XmSysEvent.DevDeleteListener listener);
    boolean unregisterOnDevRenameListener(XmSysEvent.DevRenameListener listener);
    boolean unregisterOnFrameDateLengthListener(XmSysEvent.FrameDateLengthListener listener);
    /**
     * Debug events, added and removed by this adjacent pair.
     */
    boolean registerOnDebugListener(XmSysEvent.DebugListener listener);
    boolean unregisterOnDebugListener(XmSysEvent.DebugListener listener);
    /**
     * Removes a listener added by registerOnNativeCrashListener, which is declared further down.
     */
    boolean unregisteOnNativeCrashListener(XmSysEvent.NativeCrashListener listener);
    /**
     * Events for a disconnect from the manager; here the unregister comes before the register.
     */
    boolean unregisterOnMgrDisconnectListener(XmSysEvent.MgrDisconnectListener listener);
    boolean registerOnMgrDisconnectListener(XmSysEvent.MgrDisconnectListener listener);
    /**
     * Covers per-camera online state, invites and their up-acks, alarms and alarm downloads,
     * WAN-to-LAN switches of real play, play disconnects, playback completion and FFmpeg decode
     * errors. Each of these is removed by its matching unregister below.
     */
    boolean registerOnDevOnlineStateListener(XmSysEvent.DevOnlineStateListener listener);
    boolean registerOnInviteListener(XmSysEvent.InviteListener listener);
    boolean registerOnAlarmListener(XmSysEvent.AlarmListener listener);
    boolean registerOnAlarmDownListener(XmSysEvent.AlarmDownListener listener);
    boolean registerOnInviteUpAckListener(XmSysEvent.InviteUpAckListener listener);
    boolean registerOnRealPlayWanToLanListener(XmSysEvent.RealPlayWanToLanListener listener);
    boolean registerOnPlayDisconnectListener(XmSysEvent.PlayDisconnectListener listener);
    boolean registerOnPlaybackCompleteListener(XmSysEvent.PlaybackCompleteListener listener);
    boolean registerOnXmFFmpegDecodeErrListener(XmSysEvent.FFmpegDecodeErrListener listener);
    boolean registerOnNativeCrashListener(XmSysEvent.NativeCrashListener listener);
    boolean unregisterOnDevOnlineStateListener(XmSysEvent.DevOnlineStateListener listener);
    boolean unregisterOnInviteListener(XmSysEvent.InviteListener listener);
    boolean unregisterOnAlarmListener(XmSysEvent.AlarmListener listener);
    boolean unregisterOnAlarmDownListener(XmSysEvent.AlarmDownListener listener);
    boolean unregisterOnInviteUpAckListener(XmSysEvent.InviteUpAckListener listener);
    /**
     * Removes what registerOnRealPlayWanToLanListener added.
     */
    boolean unregisterRealPlayWanToLanListener(XmSysEvent.RealPlayWanToLanListener listener);
    boolean unregisterOnPlayDisconnectListener(XmSysEvent.PlayDisconnectListener listener);
    boolean unregisterOnPlaybackCompleteListener(XmSysEvent.PlaybackCompleteListener listener);
    boolean unregisterOnXmFFmpegDecodeErrListener(XmSysEvent.FFmpegDecodeErrListener listener);
    /**
     * IoT online state, registered apart from the camera online state above.
     */
    boolean registerOnIotOnlineStateListener(XmSysEvent.IotOnlineStateListener listener);
    boolean unregisterOnIotOnlineStateListener(XmSysEvent.IotOnlineStateListener listener);
}
