/*
 * Panorama descriptor holding an extended long type, sensor and lens strings, and a correction
 * byte array. The class has getters only, so values come solely from the four-argument
 * constructor. The no-argument constructor leaves the fields null or 0.
 */
package com.nordaren.core.model;

import java.io.Serializable;

public class XmPanoEx implements Serializable {
    private long mPanoTypeEx;
    private String mSensor;
    private String mLens;
    private byte[] mCorrectData;

    public XmPanoEx() {
    }

    public XmPanoEx(long panoTypeEx, String sensor, String lens, byte[] correctData) {
        this.mPanoTypeEx = panoTypeEx;
        this.mSensor = sensor;
        this.mLens = lens;
        this.mCorrectData = correctData;
    }

    public long getmPanoTypeEx() {
        return mPanoTypeEx;
    }

    public String getmSensor() {
        return mSensor;
    }

    public String getmLens() {
        return mLens;
    }

    public byte[] getmCorrectData() {
        return mCorrectData;
    }
}
