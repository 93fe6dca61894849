package com.nordaren.core.security;

import com.nordaren.core.model.XmDevice;

import java.security.MessageDigest;

/**
 * Default stream/file password of a camera. Security version 0 derives it from the owner account
 * alone; later versions also from the camera uuid. It is the first 16 hex digits of the MD5.
 */
public class SecurityPswGenerator {

    public static String getDefaultPsw(int securityVersion, String account, XmDevice device) {
        String src = account == null ? "" : account;
        if (securityVersion > 0 && device != null && device.getmUuid() != null) {
            src += device.getmUuid();
        }
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(src.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 8; i++) {
                sb.append(String.format("%02x", md5[i] & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static String generate(int securityVersion, String account, XmDevice device) {
        return getDefaultPsw(securityVersion, account, device);
    }

    public static String generateForVersion(int securityVersion, String account, XmDevice device) {
        return getDefaultPsw(securityVersion, account, device);
    }

    /**
     * For the current security version, 1, which encryption level 1 sets on the camera.
     */
    public static String generate(String account, XmDevice device) {
        return getDefaultPsw(1, account, device);
    }
}
