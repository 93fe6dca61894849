/*
 * Serializable payload that InviteListener.onInvite receives: an int device id and a software
 * version string, null until set; the version is never parsed here.
 */
package com.nordaren.core.model;

import java.io.Serializable;

public class XmInvite implements Serializable {
    private int mDeviceId;
    private String mSoftwareVersion;

    public int getmDeviceId() {
        return mDeviceId;
    }

    public void setmDeviceId(int mDeviceId) {
        this.mDeviceId = mDeviceId;
    }

    public String getmSoftwareVersion() {
        return mSoftwareVersion;
    }

    public void setmSoftwareVersion(String mSoftwareVersion) {
        this.mSoftwareVersion = mSoftwareVersion;
    }
}
