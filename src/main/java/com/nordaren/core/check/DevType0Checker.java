package com.nordaren.core.check;

import com.nordaren.core.model.XmDevice;
import com.nordaren.core.model.XmFeatureAction;

/**
 * Mounts on the wall, ceiling or floor; no 360 union (shake cameras, type 2, only).
 */
public class DevType0Checker extends DefaultFeatureChecker {
    @Override
    public boolean isFeatureSupported(XmDevice xd, XmFeatureAction action) {
        return action != XmFeatureAction.Feature_360union && super.isFeatureSupported(xd, action);
    }
}
