package com.pelrelio.base;

/**
 * Whether the SDK was initialised in this process.
 */
public class InitStatus {
    private static boolean inited;

    public static void setInited(boolean value) {
        inited = value;
    }
}
