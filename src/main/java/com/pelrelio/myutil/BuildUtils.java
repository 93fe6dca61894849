package com.pelrelio.myutil;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

public class BuildUtils {
    /**
     * True on API 26 and lower, that is, before Android 8.1 (O_MR1).
     */
    public static boolean isPreAndroid81(){
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1;
    }

    /**
     * Registers a receiver for this app's own broadcasts, not exported: only this app's broadcasts
     * reach it. From Android 13 a runtime receiver declares this itself; before Android 13 the
     * signature permission declared in the manifest, which only apps signed with this app's key
     * hold, does the same.
     */
    public static void registerLocalReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter, context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }
}
