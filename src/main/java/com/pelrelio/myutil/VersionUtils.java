/*
 * Decides whether a firmware version string matches the listed versions for model types 0, 1 and
 * 2; any other type gives false. All three lists hold the same four year strings, and
 * matchesVersion does the matching and logs each string it checks.
 */
package com.pelrelio.myutil;

import com.nordaren.utils.log.LogUtil;

public class VersionUtils {
    public static final String[] VERSIONS_TYPE0 = new String[]{
            "2014", "2015", "2016", "2017"
    };
    public static final String[] VERSIONS_TYPE1 = new String[]{
            "2014", "2015", "2016", "2017"
    };
    public static final String[] VERSIONS_TYPE2 = new String[]{
            "2014", "2015", "2016", "2017"
    };

    public static boolean isSupportedVersion(int modelType, String versionStr) {
        if (modelType == 1) {
            return matchesVersion(versionStr, VERSIONS_TYPE1);
        } else if (modelType == 0) {
            return matchesVersion(versionStr, VERSIONS_TYPE0);
        } else if (modelType == 2) {
            // Type 2 rejects a string that contains both V3.02.80 and 2017 before the list check
            // runs.
            if(versionStr.contains("V3.02.80")){
                if(versionStr.contains("2017")){
                    return false;
                }
            }
            return matchesVersion(versionStr, VERSIONS_TYPE2);
        }
        return false;
    }

    /**
     * The name some callers use for isSupportedVersion: true for the listed (older) firmware.
     */
    public static boolean isBelowVersion(int modelType, String versionStr) {
        return isSupportedVersion(modelType, versionStr);
    }

    private static boolean matchesVersion(String versionStr, String[] versions) {
        LogUtil.debug("AAAAAEEEEE","XmVersionUtils version:" + versionStr);
        if (versions == null || versions.length == 0) {
            return true;
        } else {
            //V3.02.70 直接视为匹配
            if(versionStr.contains("V3.02.70")){
                return true;
            }
            for (String verStr : versions) {
                if (versionStr.contains(verStr)) {
                    // A list hit in a string containing "_V" is skipped, so such strings match
                    // only through the V3.02.70 rule. V3.02.60 2016 matches; V3.02.60_V2016 does
                    // not.
                    if(versionStr.contains("_V")){
                            continue;
                    }
                    return true;
                }
            }
            return false;
        }
    }
}
