/*
 * Serializable record of four ints: a command, a camera id, a download position and an error code,
 * all zero until set. The class keeps no link between them; it neither checks the position's range
 * nor ties the error code to the command.
 */
package com.nordaren.core.model;

import java.io.Serializable;

public class XmInviteUpgradeAck implements Serializable {
    private int mCmd;
    private int mCameraId;
    private int mDownpos;
    private int mErrcode;

    public int getmCmd() {
        return mCmd;
    }

    public void setmCmd(int mCmd) {
        this.mCmd = mCmd;
    }

    public int getmCameraId() {
        return mCameraId;
    }

    public void setmCameraId(int mCameraId) {
        this.mCameraId = mCameraId;
    }

    public int getmDownpos() {
        return mDownpos;
    }

    public void setmDownpos(int mDownpos) {
        this.mDownpos = mDownpos;
    }

    public int getmErrcode() {
        return mErrcode;
    }

    public void setmErrcode(int mErrcode) {
        this.mErrcode = mErrcode;
    }
}
