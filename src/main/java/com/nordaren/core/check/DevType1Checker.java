package com.nordaren.core.check;

import com.nordaren.core.model.XmDevice;
import com.nordaren.core.model.XmFeatureAction;

/**
 * Ceiling, floor or straight/reverse wall mounting, no side-look wall view; no 360
 * union.
 */
public class DevType1Checker extends DefaultFeatureChecker {
    @Override
    public boolean isFeatureSupported(XmDevice xd, XmFeatureAction action) {
        return action != XmFeatureAction.Feature_360union && action != XmFeatureAction.Feature_perspectSidelook
                && super.isFeatureSupported(xd, action);
    }
}
