package com.nordaren.utils;

import java.security.MessageDigest;

public class HashUtil {

    /**
     * MD5 of the UTF-8 bytes as 32 lower-case hex digits; "" if MD5 is unavailable.
     */
    public static String hash(String text) {
        try {
            return HexCodec.bytesToHex(MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")));
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
