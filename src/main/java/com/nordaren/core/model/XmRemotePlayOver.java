/*
 * Serializable holder of a single camera id, reached through getmCameraId and setmCameraId.
 */
package com.nordaren.core.model;

import java.io.Serializable;

public class XmRemotePlayOver implements Serializable {
    private int mCameraId;

    public int getmCameraId() {
        return mCameraId;
    }

    public void setmCameraId(int mCameraId) {
        this.mCameraId = mCameraId;
    }
}
