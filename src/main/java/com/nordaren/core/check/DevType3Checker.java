/*
 * Feature checker that refuses 360 union and the three perspective views outright, and defers
 * every other action to the inherited DefaultFeatureChecker rules.
 */
package com.nordaren.core.check;

import com.nordaren.core.model.XmDevice;
import com.nordaren.core.model.XmFeatureAction;

/**
 * Only straight/reverse wall mounting, none of the perspective views; no 360
 * union.
 */
public class DevType3Checker extends DefaultFeatureChecker {
    @Override
    public boolean isFeatureSupported(XmDevice xd, XmFeatureAction action) {
        switch (action) {
            case Feature_360union:
            case Feature_perspectLookup:
            case Feature_perspectOverlooking:
            case Feature_perspectSidelook:
                // Returned without asking the base checker, whatever the device.
                return false;
            default:
                return super.isFeatureSupported(xd, action);
        }
    }
}
