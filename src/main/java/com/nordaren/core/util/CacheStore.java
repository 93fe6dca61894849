/*
 * Static wrapper over one private SharedPreferences file; writes go through apply, so they are
 * saved in the background and nothing waits for them.
 */
package com.nordaren.core.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small persistent key/value cache of the SDK. Reads before init(Context) give the defaults.
 */
public class CacheStore {
    private static SharedPreferences prefs;

    /**
     * Takes the application context, so the Context that is passed in is not kept; calling this
     * again replaces prefs.
     */
    public static void init(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("__XM_SDK_CACHE_SP", Context.MODE_PRIVATE);
    }

    /**
     * Before init, the write is dropped without an error.
     */
    public static void putString(String key, String value) {
        if (prefs != null) {
            prefs.edit().putString(key, value).apply();
        }
    }

    /**
     * "" when the key is absent.
     */
    public static String getString(String key) {
        return prefs == null ? "" : prefs.getString(key, "");
    }

    public static void putBoolean(String key, boolean value) {
        if (prefs != null) {
            prefs.edit().putBoolean(key, value).apply();
        }
    }

    /**
     * false before init and when the key is absent.
     */
    public static boolean getBoolean(String key) {
        return prefs != null && prefs.getBoolean(key, false);
    }
}
