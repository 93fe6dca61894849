/*
 * Holds one device's full set of settings, such as alarm, brightness, firmware, encryption,
 * motion, storage, volume, TF card and Wi-Fi values. Almost every accessor simply stores or
 * returns its field. setAlarmSwitch is different: it merges the incoming alarm info into the
 * object already held instead of replacing it.
 */
package com.nordaren.core.model;

import com.nordaren.utils.log.LogUtil;

import java.util.List;

public class XmAllConfigInfo {
    private XmAlarmInfo alarmSwitch;
    private XmAlarmInfo switchAlarm;
    private Integer brightness;
    private XmFwParams fwParams;
    private XmEncryption encryption;
    private Integer languageType;
    private XmMotionParam motionParam;
    private Boolean breathlightSwitch;
    private XmRecordStorageLocation location;
    private Integer ledMode;
    private Integer installState;
    private String version;
    private XmVolume volume;
    private List<XmTFCard> tfCard;
    private Integer zoneType;
    private XmTrackState mTrackState;
    private XmWifi wifi;
    /**
     * Starts as a four-element array of zeros. The setter swaps in whatever array it is given, of
     * any length or null, and the getter hands out that same array, so callers that change its
     * elements change this object.
     */
    private int[] sysCfgOption = new int[4];

    public int[] getSysCfgOption() {
        return sysCfgOption;
    }

    public void setSysCfgOption(int[] sysCfgOption) {
        this.sysCfgOption = sysCfgOption;
    }

    public XmWifi getWifi() {
        return wifi;
    }

    public void setWifi(XmWifi wifi) {
        this.wifi = wifi;
    }

    public Integer getZoneType() {
        return zoneType;
    }

    public void setZoneType(Integer zoneType) {
        this.zoneType = zoneType;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public XmVolume getVolume() {
        return volume;
    }

    public void setVolume(XmVolume volume) {
        this.volume = volume;
    }

    public List<XmTFCard> getTfCard() {
        return tfCard;
    }

    public void setTfCard(List<XmTFCard> tfCard) {
        this.tfCard = tfCard;
    }

    public Integer getInstallState() {
        return installState;
    }

    public void setInstallState(Integer installState) {
        this.installState = installState;
    }

    public Integer getLedMode() {
        return ledMode;
    }

    public void setLedMode(Integer ledMode) {
        this.ledMode = ledMode;
    }

    public XmRecordStorageLocation getLocation() {
        return location;
    }

    public void setLocation(XmRecordStorageLocation location) {
        this.location = location;
    }

    public Boolean getBreathlightSwitch() {
        return breathlightSwitch;
    }

    public void setBreathlightSwitch(Boolean breathlightSwitch) {
        this.breathlightSwitch = breathlightSwitch;
    }

    public XmMotionParam getMotionParam() {
        return motionParam;
    }

    public void setMotionParam(XmMotionParam motionParam) {
        this.motionParam = motionParam;
    }

    public Integer getLanguageType() {
        return languageType;
    }

    public void setLanguageType(Integer languageType) {
        this.languageType = languageType;
    }

    public XmEncryption getEncryption() {
        return encryption;
    }

    public void setEncryption(XmEncryption encryption) {
        this.encryption = encryption;
    }

    public XmFwParams getFwParams() {
        return fwParams;
    }

    public void setFwParams(XmFwParams fwParams) {
        this.fwParams = fwParams;
    }

    public Integer getBrightness() {
        return brightness;
    }

    public void setBrightness(Integer brightness) {
        this.brightness = brightness;
    }

    public XmAlarmInfo getSwitchAlarm() {
        return switchAlarm;
    }

    public void setSwitchAlarm(XmAlarmInfo switchAlarm) {
        this.switchAlarm = switchAlarm;
    }

    public XmAlarmInfo getAlarmSwitch() {
        return alarmSwitch;
    }

    /**
     * Passing null clears the stored alarm info and writes a debug log entry. Otherwise the fields
     * are merged into the stored object, which is created first if none is held yet. The mode is
     * copied only when it is non-null and its first element is not 100, and reserve1 only when it
     * is non-null and its first element is not -1; the state is always copied. For example, if the
     * stored mode is {1} and the incoming one is {100}, the stored mode stays {1} while the state
     * still updates. Any non-null array passed in must have at least one element, because element
     * 0 is read.
     */
    public void setAlarmSwitch(XmAlarmInfo alarmSwitch) {
        if (alarmSwitch == null) {
            LogUtil.debug("AAAAA", "alarmSwitch is null ！");
            this.alarmSwitch = alarmSwitch;
        } else {
            if (this.alarmSwitch == null) {
                this.alarmSwitch = new XmAlarmInfo();
            }
            if (alarmSwitch.getMode() != null && alarmSwitch.getMode()[0] != 100) {
                this.alarmSwitch.setMode(alarmSwitch.getMode());
            }
            if (alarmSwitch.getReserve1() != null && alarmSwitch.getReserve1()[0] != -1) {
                this.alarmSwitch.setReserve1(alarmSwitch.getReserve1());
            }
            this.alarmSwitch.setState(alarmSwitch.getState());
        }
    }

    public XmTrackState getmTrackState() {
        return mTrackState;
    }

    public void setmTrackState(XmTrackState mTrackState) {
        this.mTrackState = mTrackState;
    }

}
