/*
 * Serializable packet descriptor carrying a current and a total packet number, device and user
 * ids, and a dayTime value. Every field is a plain int, set and read without checks.
 */
package com.nordaren.core.model;

import java.io.Serializable;

public class XmNetTfIndexFileInfo implements Serializable {
    /**
     * Counts are stored as supplied, and nothing here checks that currentPacketNum stays at or
     * below totalPacketNum.
     */
    private int currentPacketNum;
    private int totalPacketNum;
    private int device_id;
    private int user_id;
    private int dayTime;

    public int getCurrentPacketNum() {
        return currentPacketNum;
    }

    public void setCurrentPacketNum(int currentPacketNum) {
        this.currentPacketNum = currentPacketNum;
    }

    public int getTotalPacketNum() {
        return totalPacketNum;
    }

    public void setTotalPacketNum(int totalPacketNum) {
        this.totalPacketNum = totalPacketNum;
    }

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

    public int getDayTime() {
        return dayTime;
    }

    public void setDayTime(int dayTime) {
        this.dayTime = dayTime;
    }
}
