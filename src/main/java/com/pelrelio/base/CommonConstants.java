package com.pelrelio.base;

import com.nordaren.core.model.XmTimezone;

/**
 * Shared keys and values. Keys read under several names share one string.
 */
public class CommonConstants {
    /** SharedPreferences "SHAREDPERENCES_NAME": logged-in / auto-login flag. */
    public static final String keyLoggedIn = "keyLoggedIn";
    public static final String AUTO_LOGIN_KEY = keyLoggedIn;
    public static final String KEY_AUTO_LOGIN = keyLoggedIn;
    /** SharedPreferences "SHAREDPERENCES_NAME": name of the last account logged in. */
    public static final String keyLastAccount = "keyLastAccount";
    public static final String LAST_ACCOUNT_KEY = keyLastAccount;
    public static final String KEY_LAST_ACCOUNT = keyLastAccount;
    public static final String EXTRA_FROM_RELOCATE = "from_relocate";

    public static final String PHOTO_TYPE = ".jpg";
    public static final String VIDEO_TYPE = ".mp4";
    /** Indexed by the device's time zone type. */
    public static final String[] TIMEZONE_NAMES = XmTimezone.TimeZoneArrays;

    /** 2 = run under the test control service (no auto-login). */
    public static int SERVER_MODE = 1;

    public static void setRunMode(int mode) {
        SERVER_MODE = mode;
    }
}
