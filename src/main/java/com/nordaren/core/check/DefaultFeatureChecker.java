/*
 * Decides whether a device supports a feature by looking for letter flags in the last
 * dash-separated segment of its lowercased parameter string. PIR, brightness, fire detection and
 * new-style PTZ tracking each look for their own letter. Every other feature is reported as
 * supported. For example, "X5-RWF" splits into x5 and rwf, so PIR, brightness and fire are
 * supported but tracking is not.
 */
package com.nordaren.core.check;

import com.nordaren.core.model.XmDevice;
import com.nordaren.core.model.XmFeatureAction;
import com.nordaren.utils.log.LogUtil;

public class DefaultFeatureChecker implements FeatureChecker {
    @Override // com.nordaren.core.check.FeatureChecker
    public boolean isFeatureSupported(XmDevice xd, XmFeatureAction action) {
        // PIR needs an r in the last segment. A parameter with no dash has only one segment and
        // gives false, and any exception, such as a null parameter, also gives false.
        if (action == XmFeatureAction.Feature_PIR) {
            try {
                String supString = xd.getmDevPara().toLowerCase();
                String[] infos = supString.split("-");
                if (infos.length > 1) {
                    return infos[infos.length - 1].contains("r");
                }
                return false;
            } catch (Exception e) {
                return false;
            }
        } else if (action == XmFeatureAction.Feature_brightness) {
            String devPara = xd.getmDevPara();
            LogUtil.debug("AAAAAEEEEE", "param:" + devPara + ",getmDevType:" + xd.getmDevType());
            // With a dash, a w in the last segment decides the answer. A string such as "abc-"
            // splits into a single segment and drops through to the supported return below.
            if (devPara.contains("-")) {
                try {
                    String supString = xd.getmDevPara().toLowerCase();
                    String[] infos = supString.split("-");
                    if (infos.length > 1) {
                        if (infos[infos.length - 1].contains("w")) {
                            return true;
                        }
                        return false;
                    }
                } catch (Exception e) {
                    return false;
                }
                // no feature suffix after the dash: treated as supported
                LogUtil.debug("AAAAAEEEEE", "true");
                return true;
            }
            // With no dash at all, only devices of type 0 support brightness.
            return xd.getmDevType() == 0;
        } else if (action == XmFeatureAction.Feature_FireSmart) {
            LogUtil.debug("AAAAA", "XmFeatureAction.Feature_FireSmart:" + xd.getmDevPara().toLowerCase());
            try {
                String supString = xd.getmDevPara().toLowerCase();
                String[] infos = supString.split("-");
                // Fire detection looks for f here and tracking below looks for t. Both follow
                // PIR's rules: false when there is no dash and false on any exception.
                if (infos.length > 1) {
                    if (infos[infos.length - 1].contains("f")) {
                        return true;
                    }
                    return false;
                }
                return false;
            } catch (Exception e) {
                return false;
            }
        } else if (action == XmFeatureAction.Feature_PTZTrack_new) {
            LogUtil.debug("AAAAAEEEEE", "XmFeatureAction.Feature_PTZTrack_new:" + xd.getmDevPara().toLowerCase());
            try {
                String supString = xd.getmDevPara().toLowerCase();
                String[] infos = supString.split("-");
                if (infos.length > 1) {
                    if (infos[infos.length - 1].contains("t")) {
                        return true;
                    }
                    return false;
                }
                return false;
            } catch (Exception e) {
                return false;
            }
        } else {
            LogUtil.debug("AAAAAEEEEE", "true");
            return true;
        }
    }
}
