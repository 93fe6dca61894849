package com.nordaren.utils;

/**
 * Keys sent with config-server requests. This tree ships no key material, so all are empty.
 */
public class AuthKeyUtils {
    public static String getKey() {
        return "";
    }

    public static String getBackupKey() {
        return "";
    }

    public static String getNtpKey() {
        return "";
    }
}
