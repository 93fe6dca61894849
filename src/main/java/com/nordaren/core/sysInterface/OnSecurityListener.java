/*
 * Handed each XmSecurityEvent notification.
 */
package com.nordaren.core.sysInterface;

import com.nordaren.core.model.XmSecurityEvent;

public interface OnSecurityListener {
    void onSecurityNotify(XmSecurityEvent event);
}
