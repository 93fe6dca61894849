package com.pelrelio.myutil.storage;

import android.content.Context;

import com.pelrelio.base.PelrelioApplication;

import java.io.File;

public class StorageUtil {

    /**
     * The app's external files directory, or its internal files directory when no external
     * storage is mounted.
     */
    public static String getStorageRoot() {
        Context context = PelrelioApplication.getInstance();
        File dir = context.getExternalFilesDir(null);
        return (dir != null ? dir : context.getFilesDir()).getAbsolutePath();
    }
}
