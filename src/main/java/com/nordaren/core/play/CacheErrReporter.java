package com.nordaren.core.play;

import com.nordaren.core.sys.XmSysApi;

/**
 * Stores an error on the native side, where the next xmGetErrInfo reads it. Same store as
 * XmSysApi.native_cacheErrData, which CameraInfoManager uses.
 */
public class CacheErrReporter {
    public static void native_cacheErrData(int errId, int errCode, String describe) {
        XmSysApi.getInstance().native_cacheErrData(errId, errCode, describe);
    }
}
