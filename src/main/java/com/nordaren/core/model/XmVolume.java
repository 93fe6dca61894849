/*
 * Serializable volume settings for one set request: two bit words (values and options), a control
 * int and three level ints. Each enum mType gives the bit for one switch or level. A bit is set
 * with word | mType and tested with (word & mType) != 0.
 */
package com.nordaren.core.model;

import java.io.Serializable;

/**
 * options marks which switches and levels a set applies; values carries the switch bits. Every
 * TipVolumeType, ExtraType and VolumeValueType owns one distinct bit of that word (mType).
 */
public class XmVolume implements Serializable {
    /**
     * Bits 0 to 11 hold on/off state. For example, Welcome on and DingDong on give values = 2 | 8
     * = 10.
     */
    private int values;
    /**
     * Example: applying TipVolume and FollowAlarm sets options to 4096 | 2048 = 6144.
     */
    private int options;
    private int control;
    /**
     * These level ints pair with the VolumeValueType bits 12 to 14, and no range is checked when
     * they are set.
     */
    private int tipvolume;
    private int intercomvolume;
    private int micvolume;

    public enum TipVolumeType {
        /**
         * These occupy bits 0 to 10; StreamType is 1 << 0.
         */
        StreamType(1), Welcome(1 << 1), NetConnect(1 << 2), DingDong(1 << 3), SsidInput(1 << 4), PswErr(1 << 5),
        UpgradeStart(1 << 6), NetConnectErr(1 << 7), UpgradeSuc(1 << 8), DhcpErr(1 << 9), BreathLightState(1 << 10);

        public final int mType;

        TipVolumeType(int type) {
            mType = type;
        }
    }

    public enum ExtraType {
        FollowAlarm(1 << 11);

        public final int mType;

        ExtraType(int type) {
            mType = type;
        }
    }

    public enum VolumeValueType {
        /**
         * Bits 12 to 14 hold the level flags, so they never overlap the switch bits 0 to 11.
         */
        TipVolume(1 << 12), IntercomVolume(1 << 13), MicVolume(1 << 14);

        public final int mType;

        VolumeValueType(int type) {
            mType = type;
        }
    }

    public int getValues() {
        return values;
    }

    public void setValues(int values) {
        this.values = values;
    }

    public int getOptions() {
        return options;
    }

    public void setOptions(int options) {
        this.options = options;
    }

    public int getControl() {
        return control;
    }

    public void setControl(int control) {
        this.control = control;
    }

    public int getTipvolume() {
        return tipvolume;
    }

    public void setTipvolume(int tipvolume) {
        this.tipvolume = tipvolume;
    }

    public int getIntercomvolume() {
        return intercomvolume;
    }

    public void setIntercomvolume(int intercomvolume) {
        this.intercomvolume = intercomvolume;
    }

    public int getMicvolume() {
        return micvolume;
    }

    public void setMicvolume(int micvolume) {
        this.micvolume = micvolume;
    }
}
