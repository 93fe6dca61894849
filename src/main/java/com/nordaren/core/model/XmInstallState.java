/*
 * Serializable holder of one int angle, zero by default or given to the one-argument constructor;
 * no range is enforced.
 */
package com.nordaren.core.model;

import java.io.Serializable;

public class XmInstallState implements Serializable {
    private int mAngle;

    public XmInstallState() {
    }

    public XmInstallState(int angle) {
        this.mAngle = angle;
    }

    public int getmAngle() {
        return mAngle;
    }

    public void setmAngle(int mAngle) {
        this.mAngle = mAngle;
    }
}
