/*
 * Decides whether a firmware version string reaches the minimum version stored for a feature
 * index. It takes the first three dot-separated numbers in the string and compares them in order
 * against that feature's row of MIN_VERSIONS.
 */
package com.nordaren.core.util;

import com.nordaren.core.model.XmVersionFeature;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Whether a camera firmware version ("V3.02.80_...") is new enough for an XmVersionFeature.
 */
public class SecurityVersionUtil {
    /**
     * These are the feature indexes of the encryption and cloud checks, to pass as the first
     * argument of isSupported.
     */
    public static final int SECURITY_VERSION = XmVersionFeature.Version_Encryption.value;
    public static final int CLOUD_VERSION = XmVersionFeature.Version_MinCloudIPCVersion6.value;
    public static final int CLOUD_MIN_VERSION = CLOUD_VERSION;

    /**
     * Lowest firmware per XmVersionFeature value.
     */
    private static final int[][] MIN_VERSIONS = {
            {3, 2, 70}, {3, 2, 70}, {3, 2, 80}, {3, 2, 80}, {3, 2, 80}, {3, 2, 90}, {3, 3, 0}
    };
    /**
     * find() matches the first run of three dot-separated numbers anywhere in the string, so
     * prefixes such as "V" and suffixes after the patch number are skipped.
     */
    private static final Pattern VERSION = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)");

    /**
     * Returns false for a null string, for a string with no a.b.c number run, or for an index
     * outside the table. Otherwise the first part that differs decides, and three equal parts
     * pass. Example: feature 2 with "V3.02.80_x" parses to 3, 2, 80, which equals row {3, 2, 80},
     * so the result is true; with "V3.02.70" the loop stops at 70 < 80 and returns false.
     */
    public static boolean isSupported(int feature, String version) {
        Matcher m = version == null ? null : VERSION.matcher(version);
        if (m == null || !m.find() || feature < 0 || feature >= MIN_VERSIONS.length) {
            return false;
        }
        for (int i = 0; i < 3; i++) {
            int v = Integer.parseInt(m.group(i + 1));
            if (v != MIN_VERSIONS[feature][i]) {
                return v > MIN_VERSIONS[feature][i];
            }
        }
        return true;
    }

    public static boolean isVersionSupported(int feature, String version) {
        return isSupported(feature, version);
    }
}
