/*
 * Groups the fields of one guard-preset request for a device and user: a version, a command, a
 * start preset, an enable flag, a preset count and an array of XmPresentParam entries. Every field
 * is package-private, has a getter and setter, and is never validated.
 */
package com.nordaren.core.model;

public class XmSetIpcGurad {
    /**
     * These five PTZ operation codes run from 0 to 4, and nothing in this class reads them.
     */
    public static final int PTZ_OPERATION_SET_PRESET = 0;
    public static final int PTZ_OPERATION_CLEAR_PRESET = 1;
    public static final int PTZ_OPERATION_GOTO_PRESET = 2;
    public static final int PTZ_OPERATION_START_TOUR = 3;
    public static final int PTZ_OPERATION_STOP_TOUR = 4;

    int	device_id;
    int	user_id;
    int	iversion;
    int	iCommand;
    int	Start_Preset;//起始巡航点
    int	iEnable;
    /**
     * Stored apart from iGuard, and the class does not check that it equals iGuard.length.
     */
    int	iPreset_num;//通道的预置位数量
    XmPresentParam []iGuard;//通道预置位

    public int getDevice_id() {
        return device_id;
    }

    public void setDevice_id(int device_id) {
        this.device_id = device_id;
    }

     public int getUser_id() {
        return user_id;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

     public int getIversion() {
        return iversion;
    }

    public void setIversion(int iversion) {
        this.iversion = iversion;
    }

    public int getiCommand() {
        return iCommand;
    }

    public void setiCommand(int iCommand) {
        this.iCommand = iCommand;
    }

    public int getStart_Preset() {
        return Start_Preset;
    }

    public void setStart_Preset(int start_Preset) {
        Start_Preset = start_Preset;
    }

    public int getiEnable() {
        return iEnable;
    }

    public void setiEnable(int iEnable) {
        this.iEnable = iEnable;
    }

    public int getiPreset_num() {
        return iPreset_num;
    }

    public void setiPreset_num(int iPreset_num) {
        this.iPreset_num = iPreset_num;
    }

    public XmPresentParam[] getiGuard() {
        return iGuard;
    }

    /**
     * Stores the caller's array reference as given, so later changes to that array show through
     * getiGuard.
     */
    public void setiGuard(XmPresentParam[] iGuard) {
        this.iGuard = iGuard;
    }
}
