package com.nordaren.core.model;

import java.io.Serializable;

/**
 * One IoT lamp or switch. openState 0 is off, any other value on. mode is the lamp page: 0 white
 * light, 1 single colour, 2 colour run. The colour values are also cached by the app, which fills
 * gaps from that cache (mergeData) or from defaults (setDefault).
 */
public class XmIotControlModel implements Serializable {
    private int cameraId;
    private int openState;
    private int mode;
    private int colorTempKelvin;
    private int tempBrightness;
    private float[] singleHsvColor;
    private float[][] muiltColors;
    public String mVersion;

    public boolean isValidMode() {
        return mode >= 0 && mode <= 2;
    }

    public boolean isOpen() {
        return openState != 0;
    }

    public void switchOpenState() {
        openState = openState == 0 ? 1 : 0;
    }

    public void setDefault() {
        mergeData(new XmIotControlModel());
    }

    /**
     * Takes from other only the colour values this model lacks. Values other lacks too become
     * defaults.
     */
    public void mergeData(XmIotControlModel other) {
        if (colorTempKelvin == 0) {
            colorTempKelvin = other.colorTempKelvin != 0 ? other.colorTempKelvin : 5000;
        }
        if (tempBrightness == 0) {
            tempBrightness = other.tempBrightness != 0 ? other.tempBrightness : 80;
        }
        if (singleHsvColor == null) {
            singleHsvColor = other.singleHsvColor != null ? other.singleHsvColor : new float[]{0, 1, 1};
        }
        if (muiltColors == null) {
            muiltColors = other.muiltColors != null ? other.muiltColors
                    : new float[][]{{0, 1, 1}, {90, 1, 1}, {180, 1, 1}, {270, 1, 1}};
        }
    }

    public int getCameraId() {
        return cameraId;
    }

    public void setCameraId(int cameraId) {
        this.cameraId = cameraId;
    }

    public int getOpenState() {
        return openState;
    }

    public void setOpenState(int openState) {
        this.openState = openState;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getColorTempKelvin() {
        return colorTempKelvin;
    }

    public void setColorTempKelvin(int colorTempKelvin) {
        this.colorTempKelvin = colorTempKelvin;
    }

    public int getTempBrightness() {
        return tempBrightness;
    }

    public void setTempBrightness(int tempBrightness) {
        this.tempBrightness = tempBrightness;
    }

    public float[] getSingleHsvColor() {
        return singleHsvColor;
    }

    public void setSingleHsvColor(float[] singleHsvColor) {
        this.singleHsvColor = singleHsvColor;
    }

    public float[][] getMuiltColors() {
        return muiltColors;
    }

    public void setMuiltColors(float[][] muiltColors) {
        this.muiltColors = muiltColors;
    }
}
