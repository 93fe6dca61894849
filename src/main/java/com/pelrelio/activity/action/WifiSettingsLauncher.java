/*
 * Starts Wi-Fi settings with startActivity, so no result comes back, unlike
 * SettingsLauncher.openWifiSettings.
 */
package com.pelrelio.activity.action;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

/**
 * Opens the system Wi-Fi settings.
 */
public class WifiSettingsLauncher {

    public static void open(Activity activity) {
        activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
    }
}
