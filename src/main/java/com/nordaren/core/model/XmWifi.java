/*
 * Serializable Wi-Fi status holding a version string, the current SSID, a signal value, a local IP
 * packed into an int, and a MAC string.
 */
package com.nordaren.core.model;

import java.io.Serializable;

public class XmWifi implements Serializable {
    private String version;
    private String currentssid;
    private int wifiDb;
    /**
     * An IPv4 address packed into an int. The byte order isn't fixed here, so converting it to
     * dotted form depends on the filler's convention.
     */
    private int localIp;
    private String mac;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getCurrentssid() {
        return currentssid;
    }

    public void setCurrentssid(String currentssid) {
        this.currentssid = currentssid;
    }

    public int getWifiDb() {
        return wifiDb;
    }

    public void setWifiDb(int wifiDb) {
        this.wifiDb = wifiDb;
    }

    public int getLocalIp() {
        return localIp;
    }

    public void setLocalIp(int localIp) {
        this.localIp = localIp;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }
}
