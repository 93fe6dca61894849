package com.nordaren.core.check;

import com.nordaren.core.model.XmDevice;
import com.nordaren.core.model.XmFeatureAction;

/**
 * Shake camera: supports 360 union; its two mountings use the top/bottom rows, no side-look view.
 */
public class DevType2Checker extends DefaultFeatureChecker {
    @Override
    public boolean isFeatureSupported(XmDevice xd, XmFeatureAction action) {
        return action != XmFeatureAction.Feature_perspectSidelook && super.isFeatureSupported(xd, action);
    }
}
