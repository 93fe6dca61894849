/*
 * Supplies the XmBindInfo that the add-device flow uses to bind a device.
 */
package com.pelrelio.activity.addDevice;

import com.nordaren.core.model.XmBindInfo;

/**
 *   添加设备提供绑定信息
 */
public interface BindInfoProvider {
    XmBindInfo getBindInfo();
}
