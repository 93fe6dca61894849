package com.pelrelio.activity.action;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.app.Fragment;

/**
 * Opens system settings screens.
 */
public class SettingsLauncher {

    public static void openLocationSettings(Context context) {
        context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    /** The return from Wi-Fi settings reaches the fragment's onActivityResult. */
    public static void openWifiSettings(Fragment fragment) {
        fragment.startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), 0);
    }
}
