/*
 * Passes the context and image path on to MediaScanUtil.scanFile.
 */
package com.nordaren.utils;

import android.content.Context;

public class GalleryUtil {

    public static void addImage(Context context, String path) {
        MediaScanUtil.scanFile(context, path);
    }
}
