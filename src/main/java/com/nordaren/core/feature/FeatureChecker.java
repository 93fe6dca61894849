package com.nordaren.core.feature;

import com.nordaren.core.check.CheckerFactory;
import com.nordaren.core.model.XmDevice;
import com.nordaren.core.model.XmFeatureAction;

/**
 * Asks the checker for the device's type whether it supports a feature; false for an unknown
 * device or type.
 */
public class FeatureChecker {
    public boolean check(XmDevice device, XmFeatureAction action) {
        com.nordaren.core.check.FeatureChecker checker = CheckerFactory.create(device);
        return checker != null && checker.isFeatureSupported(device, action);
    }
}
