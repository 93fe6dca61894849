/*
 * Plain holder for one preloaded cloud plan of a device, filled through setters: the device's mac
 * and camera id, plus plan id, region, cycle, storage mode, rate and service time. Fields start at
 * null or 0 until their setters run.
 */
package com.pelrelio.entity;

/**
 * Built-in (preloaded) cloud plan of a device, shown in the activation dialog.
 */
public class PreloadingInfo {
    /**
     * mac and cameraId name the device the plan belongs to.
     */
    private String mac;
    private int cameraId;
    private int id;
    private String region;
    /**
     * cycle and serviceTime are plain ints stored as given; the class applies no unit or range
     * check.
     */
    private int cycle;
    private String storageMode;
    private int rate;
    private int serviceTime;

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public int getCameraId() {
        return cameraId;
    }

    public void setCameraId(int cameraId) {
        this.cameraId = cameraId;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public int getCycle() {
        return cycle;
    }

    public void setCycle(int cycle) {
        this.cycle = cycle;
    }

    public String getStorageMode() {
        return storageMode;
    }

    public void setStorageMode(String storageMode) {
        this.storageMode = storageMode;
    }

    public void setRate(int rate) {
        this.rate = rate;
    }

    public int getServiceTime() {
        return serviceTime;
    }

    public void setServiceTime(int serviceTime) {
        this.serviceTime = serviceTime;
    }
}
