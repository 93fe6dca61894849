package com.pelrelio.base;

/**
 * Whether an account is logged in in this process.
 */
public class LoginStatus {
    private static boolean logined;

    public static void setLogined(boolean value) {
        logined = value;
    }
}
