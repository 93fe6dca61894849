package com.pelrelio.myutil;

import android.os.Build;

public class BuildUtils {
    /**
     * True on API 26 and lower, that is, before Android 8.1 (O_MR1).
     */
    public static boolean isPreAndroid81(){
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1;
    }
}
