package com.nordaren.core.sysInterface;

/**
 * Per-IoT-device manager, kept by camera id in XmSystemImpl.
 */
public interface IXmIotDevManager {
}
