package com.nordaren.utils;

import android.content.Context;

public class FrameResources {
    /**
     * Id of the drawable with this name, or -1 when the app has none.
     */
    public static int getResourceId(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        return id == 0 ? -1 : id;
    }
}
