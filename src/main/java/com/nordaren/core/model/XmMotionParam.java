/*
 * Serializable motion-detection parameters: begin and end times, a detection sensitivity, a region
 * array and a four-element panoranic array. setRegion stores the caller's array by reference,
 * while panoranic is only ever built inside this class.
 */
package com.nordaren.core.model;

import java.io.Serializable;

public class XmMotionParam implements Serializable {
    private int beginTime;
    private int endTime;
    private int detectionSense;
    private int[] region;
    private int[] panoranic;

    /**
     * Builds a fresh four-element array on each call, so panoranic is never shared with a caller.
     * It stays null until this method runs, and no setter takes an array for it.
     */
    public void setPanoranic(int p0, int p1, int p2, int p3) {
        this.panoranic = new int[]{p0, p1, p2, p3};
    }

    public int getBeginTime() {
        return beginTime;
    }

    public void setBeginTime(int beginTime) {
        this.beginTime = beginTime;
    }

    public int getEndTime() {
        return endTime;
    }

    public void setEndTime(int endTime) {
        this.endTime = endTime;
    }

    public int getDetectionSense() {
        return detectionSense;
    }

    public void setDetectionSense(int detectionSense) {
        this.detectionSense = detectionSense;
    }

    public int[] getRegion() {
        return region;
    }

    public void setRegion(int[] region) {
        this.region = region;
    }

    public int[] getPanoranic() {
        return panoranic;
    }
}
