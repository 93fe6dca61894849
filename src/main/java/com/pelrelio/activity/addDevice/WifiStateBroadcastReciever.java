/*
 * Puts one broadcast receiver on two system actions. register subscribes to Wi-Fi enable changes
 * and network state changes; onReceive reduces each to a boolean; the callback's default methods
 * forward it along a chain to whichever name the screen overrides. register and unregister must
 * pair on the context given to the constructor, and events that arrive with no callback set are
 * dropped.
 */
package com.pelrelio.activity.addDevice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

/**
 * Tells its callback when Wi-Fi is switched on or off and when the phone joins or leaves a Wi-Fi
 * network, from register() until unregister().
 */
public class WifiStateBroadcastReciever extends BroadcastReceiver {

    /**
     * Screens implement one name of each pair: Wi-Fi switched on/off, and Wi-Fi network
     * connected/lost.
     */
    public interface WifiStateCallback {
        /**
         * Entry for enable state; by default it forwards to onWifiEnableChanged, so a screen may
         * override either name.
         */
        default void onWifiStateChanged(boolean enabled) {
            onWifiEnableChanged(enabled);
        }

        default void onWifiEnableChanged(boolean enabled) {
        }

        /**
         * Entry for connection state; it forwards through onWifiConnectionChanged to
         * onWifiConnectivityChanged, so overriding any one of the three gets the value unless an
         * earlier one is overridden without passing it on.
         */
        default void onNetworkStateChanged(boolean connected) {
            onWifiConnectionChanged(connected);
        }

        default void onWifiConnectionChanged(boolean connected) {
            onWifiConnectivityChanged(connected);
        }

        default void onWifiConnectivityChanged(boolean connected) {
        }
    }

    private Context context;
    private WifiStateCallback callback;

    public WifiStateBroadcastReciever(Context context) {
        this.context = context;
    }

    /**
     * setStateCallback and setStateListener both end here; a later call replaces the earlier
     * callback, and null makes onReceive do nothing.
     */
    public void setListener(WifiStateCallback callback) {
        this.callback = callback;
    }

    public void setStateCallback(WifiStateCallback callback) {
        setListener(callback);
    }

    public void setStateListener(WifiStateCallback callback) {
        setListener(callback);
    }

    public void register() {
        IntentFilter filter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // Both actions share this receiver, so onReceive tells them apart by the intent action.
        context.registerReceiver(this, filter);
    }

    public void unregister() {
        // Needs a prior register on the same context; Android throws IllegalArgumentException for
        // a receiver that is not registered.
        context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (callback == null) {
            return;
        }
        if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
            // ENABLING, DISABLING and UNKNOWN are not reported; UNKNOWN is also the default when
            // the extra is missing.
            if (state == WifiManager.WIFI_STATE_ENABLED || state == WifiManager.WIFI_STATE_DISABLED) {
                callback.onWifiStateChanged(state == WifiManager.WIFI_STATE_ENABLED);
            }
        } else {
            // Only settled states are passed on, not the steps of joining a network.
            NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            // For example CONNECTING is skipped, CONNECTED sends true, DISCONNECTED sends false,
            // and a missing NetworkInfo sends nothing.
            if (info != null && (info.isConnected() || info.getState() == NetworkInfo.State.DISCONNECTED)) {
                callback.onNetworkStateChanged(info.isConnected());
            }
        }
    }
}
