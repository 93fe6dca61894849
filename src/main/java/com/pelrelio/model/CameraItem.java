/*
 * Holds one camera's SDK device together with the state the app tracks for it: online status, the
 * last-known alarm switch and when it was refreshed, firmware upgrade flags, thumbnail path, use
 * frequency and last active time. Several getters and setters are aliases that read or write the
 * same field, so a value set under one name is seen under all of them. updateFrom overwrites every
 * field from another item in place, so a list can keep the same object while its contents are
 * refreshed. The constructor sets only six values; the rest start at false, zero or null, and the
 * alarm state starts at -1.
 */
package com.pelrelio.model;

import com.nordaren.core.model.XmDevice;
import com.pelrelio.holder.DeviceHolder;

import java.io.Serializable;

/**
 * A camera of the device list: the SDK device plus the app's runtime state (online, alarm switch,
 * firmware upgrade) and the stored thumbnail, use frequency and screen band.
 */
public class CameraItem implements Serializable, DeviceHolder {
    private XmDevice device;
    private boolean online;
    private String devVersion;
    private String tinyImgFilePath;
    private int useFreq;
    private boolean screenBand;
    /** -1 unknown, 0 on, 1 off. */
    private int alarmState = -1;
    /**
     * Read by both getAlarmRefreshTime and getLastAlarmCheckTime; it stays 0 until it is set.
     */
    private long alarmRefreshTime;
    private boolean upgrading;
    private String newVersion;
    private boolean upgradeTimeout;
    private boolean upgradeChecked;
    private boolean offlineMarked;
    private long lastActiveTime;

    public CameraItem(XmDevice device, boolean online, String devVersion, String tinyImgFilePath, int useFreq,
                      boolean screenBand) {
        this.device = device;
        this.online = online;
        this.devVersion = devVersion;
        this.tinyImgFilePath = tinyImgFilePath;
        this.useFreq = useFreq;
        this.screenBand = screenBand;
    }

    public XmDevice getDevice() {
        return device;
    }

    /**
     * Returns the same stored reference as getDevice.
     */
    public XmDevice getDevInfo() {
        return device;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    /**
     * Alias of isOnline, the DeviceHolder method; both read the one flag.
     */
    public boolean getOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public int getAlarmState() {
        return alarmState;
    }

    public void setAlarmState(int alarmState) {
        this.alarmState = alarmState;
    }

    public long getAlarmRefreshTime() {
        return alarmRefreshTime;
    }

    public long getLastAlarmCheckTime() {
        return alarmRefreshTime;
    }

    public void setAlarmRefreshTime(long alarmRefreshTime) {
        this.alarmRefreshTime = alarmRefreshTime;
    }

    public boolean isUpgrading() {
        return upgrading;
    }

    public void setUpgrading(boolean upgrading) {
        this.upgrading = upgrading;
    }

    public String getNewVersion() {
        return newVersion;
    }

    public String getUpgradeVersion() {
        return newVersion;
    }

    public String getUpgradeFilePath() {
        return newVersion;
    }

    public void setNewVersion(String newVersion) {
        this.newVersion = newVersion;
    }

    public boolean isUpgradeTimeout() {
        return upgradeTimeout;
    }

    /**
     * True exactly when the upgrade time-out flag is set, the same field that isUpgradeTimeout
     * reads.
     */
    public boolean needShowUpgradeTip() {
        return upgradeTimeout;
    }

    public void setUpgradeTimeout(boolean upgradeTimeout) {
        this.upgradeTimeout = upgradeTimeout;
    }

    public boolean isUpgradeChecked() {
        return upgradeChecked;
    }

    public void setUpgradeChecked(boolean upgradeChecked) {
        this.upgradeChecked = upgradeChecked;
    }

    public boolean isOfflineMarked() {
        return offlineMarked;
    }

    public void setOfflineMarked(boolean offlineMarked) {
        this.offlineMarked = offlineMarked;
    }

    public boolean isScreenBand() {
        return screenBand;
    }

    public void setScreenBand(boolean screenBand) {
        this.screenBand = screenBand;
    }

    public String getTinyImgFilePath() {
        return tinyImgFilePath;
    }

    /**
     * getThumbnailPath and getCoverPath both return tinyImgFilePath, which either of its two
     * setters can change.
     */
    public String getThumbnailPath() {
        return tinyImgFilePath;
    }

    public String getCoverPath() {
        return tinyImgFilePath;
    }

    public void setTinyImgFilePath(String tinyImgFilePath) {
        this.tinyImgFilePath = tinyImgFilePath;
    }

    public void setTinyImgPath(String tinyImgFilePath) {
        this.tinyImgFilePath = tinyImgFilePath;
    }

    public int getUseFreq() {
        return useFreq;
    }

    public void setUseFreq(int useFreq) {
        this.useFreq = useFreq;
    }

    public long getLastActiveTime() {
        return lastActiveTime;
    }

    public long getLastUseTime() {
        return lastActiveTime;
    }

    public void setLastActiveTime(long lastActiveTime) {
        this.lastActiveTime = lastActiveTime;
    }

    /**
     * Writes the same field as setLastActiveTime, which is also read by getLastUseTime.
     */
    public void setLastUseTime(long lastActiveTime) {
        this.lastActiveTime = lastActiveTime;
    }

    /** Items of the monitors are the account's own devices. */
    public boolean isAdded() {
        // Returns true for every instance, whatever its state.
        return true;
    }

    /**
     * Copies references, not deep copies, so the device object and the strings become shared with
     * item. A null item throws NullPointerException.
     */
    public void updateFrom(CameraItem item) {
        device = item.device;
        online = item.online;
        devVersion = item.devVersion;
        tinyImgFilePath = item.tinyImgFilePath;
        useFreq = item.useFreq;
        screenBand = item.screenBand;
        alarmState = item.alarmState;
        alarmRefreshTime = item.alarmRefreshTime;
        upgrading = item.upgrading;
        newVersion = item.newVersion;
        upgradeTimeout = item.upgradeTimeout;
        upgradeChecked = item.upgradeChecked;
        offlineMarked = item.offlineMarked;
        lastActiveTime = item.lastActiveTime;
    }
}
