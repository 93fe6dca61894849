/*
 * Per-device-type feature query: a yes or no for one device and action.
 */
package com.nordaren.core.check;

import com.nordaren.core.model.XmDevice;
import com.nordaren.core.model.XmFeatureAction;

public interface FeatureChecker {
    boolean isFeatureSupported(XmDevice xd, XmFeatureAction action);
}
