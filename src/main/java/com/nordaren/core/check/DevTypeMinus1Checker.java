/*
 * Narrows the default rules by one action; the short-circuit means the base checker is never asked
 * about 360 union.
 */
package com.nordaren.core.check;

import com.nordaren.core.model.XmDevice;
import com.nordaren.core.model.XmFeatureAction;

/**
 * Card camera (devType -1): no 360 union.
 */
public class DevTypeMinus1Checker extends DefaultFeatureChecker {
    @Override
    public boolean isFeatureSupported(XmDevice xd, XmFeatureAction action) {
        return action != XmFeatureAction.Feature_360union && super.isFeatureSupported(xd, action);
    }
}
