package com.nordaren.core.model;

import java.io.Serializable;

/**
 * errId names the failed call, errCode the reason. Codes the SDK produces itself: 40002 no
 * permission, 500001 a second call while one still runs, 600010 no space or bad path.
 */
public class XmErrInfo implements Serializable {
    public static final int ERR_NO_DEVICE_OFFLINE = 12005;
    public static final int ERR_NO_TASK_ALREADY_RUNNING = 500001;
    public static final int ERR_NO_HAVE_NO_MEMERY = 600010;

    public int errId;
    public int errCode;
    public String discribe;

    public XmErrInfo() {
    }

    public XmErrInfo(long errId, long errCode, String discribe) {
        this.errId = (int) errId;
        this.errCode = (int) errCode;
        this.discribe = discribe;
    }

    @Override
    public String toString() {
        return "errId:" + errId + ",errCode:" + errCode + ",discribe:" + discribe;
    }
}
