/*
 * Converts between hex text and bytes, two digits per byte, and between dp and pixels using the
 * display density.
 */
package com.nordaren.utils;

import android.content.Context;

/**
 * Hex text to bytes and back; also dp/px conversion.
 */
public class HexCodec {

    public static byte[] hexToBytes(String hex) {
        // An odd trailing digit is dropped, so "abc" gives the single byte 0xab; a non-hex pair
        // throws NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    public static byte[] decode(String hex) {
        return hexToBytes(hex);
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xff keeps negative bytes to two digits, so -1 becomes "ff".
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    public static int dip2px(Context context, float dp) {
        // Adding 0.5 before truncating rounds positive results to the nearest pixel: 3 dp at
        // density 1.5 gives 4.5 + 0.5 = 5.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int dp2px(Context context, float dp) {
        return dip2px(context, dp);
    }

    public static int dipToPx(Context context, float dp) {
        return dip2px(context, dp);
    }

    public static int px2dip(Context context, float px) {
        return (int) (px / context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
