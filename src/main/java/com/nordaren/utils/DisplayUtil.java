/*
 * Reads the display metrics from the context's resources into a new width and height holder.
 */
package com.nordaren.utils;

import android.content.Context;
import android.util.DisplayMetrics;

public class DisplayUtil {

    public static class ScreenSize {
        public int width;
        public int height;
    }

    /**
     * Screen size in pixels.
     */
    public static ScreenSize getScreenSize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        ScreenSize size = new ScreenSize();
        size.width = dm.widthPixels;
        size.height = dm.heightPixels;
        // Each call returns a new ScreenSize, so callers may change it.
        return size;
    }
}
