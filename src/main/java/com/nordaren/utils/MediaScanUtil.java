package com.nordaren.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

public class MediaScanUtil {

    /**
     * Asks the media scanner to (re)scan the file so the gallery shows it.
     */
    public static void scanFile(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(Uri.fromFile(new File(path)));
        context.sendBroadcast(intent);
    }
}
