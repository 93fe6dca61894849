package com.nordaren.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.nio.charset.Charset;
import java.util.List;

/**
 * The phone's network state: Wi-Fi and mobile connectivity, the current Wi-Fi network and the
 * phone's address on it.
 */
public class DeviceInfo {
    private final ConnectivityManager connectivityManager;
    private final WifiManager wifiManager;

    public DeviceInfo(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        connectivityManager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    }

    private boolean isConnected(int type) {
        NetworkInfo info = connectivityManager.getNetworkInfo(type);
        return info != null && info.isConnected();
    }

    public boolean isWifiConnected() {
        return isConnected(ConnectivityManager.TYPE_WIFI);
    }

    public boolean isMobileConnected() {
        return isConnected(ConnectivityManager.TYPE_MOBILE);
    }

    public boolean isNetworkAvailable() {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public boolean isNetConnected() {
        return isNetworkAvailable();
    }

    public boolean isWifiEnabled() {
        return wifiManager.isWifiEnabled();
    }

    public int getWifiState() {
        return wifiManager.getWifiState();
    }

    /**
     * SSID of the connected Wi-Fi without quotes, "" when there is none.
     */
    public String getWifiSsid() {
        WifiInfo info = wifiManager.getConnectionInfo();
        String ssid = info == null ? null : info.getSSID();
        if (ssid == null || WifiManager.UNKNOWN_SSID.equals(ssid)) {
            return "";
        }
        return ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"") ? ssid.substring(1, ssid.length() - 1) : ssid;
    }

    public String getSsid() {
        return getWifiSsid();
    }

    /**
     * The SSID while on Wi-Fi, else the type of the active network; "" offline.
     */
    public String getNetworkName() {
        if (isWifiConnected()) {
            return getWifiSsid();
        }
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected() ? info.getTypeName() : "";
    }

    public byte[] getOriginSsid() {
        return getWifiSsid().getBytes(Charset.forName("UTF-8"));
    }

    /**
     * BSSID (router MAC text) of the connected Wi-Fi as bytes; empty when unknown.
     */
    public byte[] getWifiMac() {
        WifiInfo info = wifiManager.getConnectionInfo();
        String bssid = info == null ? null : info.getBSSID();
        return bssid == null ? new byte[0] : bssid.getBytes(Charset.forName("UTF-8"));
    }

    /**
     * Security of the connected Wi-Fi from the scan results: "WEP", "WPA", "NONE", or "" when it
     * is not in them. Bind workers send it as the broadcast key type.
     */
    public String getDeviceSsid() {
        String ssid = getWifiSsid();
        List<ScanResult> results = wifiManager.getScanResults();
        if (results != null) {
            for (ScanResult r : results) {
                if (ssid.equals(r.SSID)) {
                    String caps = r.capabilities == null ? "" : r.capabilities;
                    return caps.contains("WEP") ? "WEP" : caps.contains("PSK") || caps.contains("EAP") ? "WPA" : "NONE";
                }
            }
        }
        return "";
    }

    /**
     * The phone's dotted IPv4 address on Wi-Fi ("0.0.0.0" without one). Bind workers send it as
     * the phone IP.
     */
    public String getPassword() {
        return getLocalIp();
    }

    public String getLocalIp() {
        WifiInfo info = wifiManager.getConnectionInfo();
        return intToIp(info == null ? 0 : info.getIpAddress());
    }

    public String getMacAddress() {
        WifiInfo info = wifiManager.getConnectionInfo();
        String mac = info == null ? null : info.getMacAddress();
        return mac == null ? "" : mac;
    }

    /**
     * "a.b.c.d" to the number a<<24 | b<<16 | c<<8 | d; 0 when it does not parse.
     */
    public long ipToLong(String ip) {
        String[] parts = ip.split("\\.");
        long value = 0;
        try {
            for (int i = 0; i < 4; i++) {
                value = (value << 8) | (Integer.parseInt(parts[i]) & 0xff);
            }
        } catch (Exception e) {
            return 0;
        }
        return value;
    }

    /**
     * An address in Android's WifiInfo order (first byte lowest) as "a.b.c.d".
     */
    public static String intToIp(int ip) {
        return (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >> 24 & 0xff);
    }
}
