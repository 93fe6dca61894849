package com.nordaren.core.sys;

import com.nordaren.core.log.Logger2;
import com.nordaren.core.sysInterface.IXmSystem;

/**
 * Gives each subclass handles to the system singleton, the native API singleton and the file
 * logger at construction.
 */
public class SysBase {
    protected IXmSystem xmSystem = XmSystemImpl.getInstance();
    protected XmSysApi sysApi = XmSysApi.getInstance();
    protected Logger2 logger = XmSystemImpl.getFileInstance().getLogger();
}
