package com.nordaren.core.permission;

import com.nordaren.core.model.XmAccount;
import com.nordaren.core.model.XmDevice;
import com.nordaren.core.model.XmPermissonAction;

/**
 * Bundles an action, the account asking and, for device actions, the device; PermissionRule reads
 * all three. The fields are final, but the account and device objects are shared, not copied.
 */
public class PermissionRequest {
    private final XmPermissonAction action;
    private final XmAccount account;
    private final XmDevice device;

    /**
     * Leaves device null, which PermissionRule treats as no device, so the shared-device
     * restriction is skipped.
     */
    public PermissionRequest(XmPermissonAction action, XmAccount account) {
        this(action, account, null);
    }

    public PermissionRequest(XmPermissonAction action, XmAccount account, XmDevice device) {
        this.action = action;
        this.account = account;
        this.device = device;
    }

    public XmPermissonAction getAction() {
        return action;
    }

    public XmAccount getAccount() {
        return account;
    }

    /**
     * Null for account-level actions.
     */
    public XmDevice getDevice() {
        return device;
    }
}
