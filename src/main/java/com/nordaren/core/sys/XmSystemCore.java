package com.nordaren.core.sys;

import com.nordaren.core.log.Logger2;
import com.nordaren.core.logger.XmLogger;

/**
 * The SDK's own logging, as XmSystemImpl.getFileInstance() hands it out. All three are the one
 * SDK logger.
 */
public interface XmSystemCore {
    XmLogger getMgrClient();

    default Logger2 getLogger() {
        return getMgrClient();
    }

    default Logger2 getWriter() {
        return getMgrClient();
    }
}
