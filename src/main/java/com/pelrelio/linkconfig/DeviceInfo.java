/*
 * Mutable holder of one device's attributes, filled through setters and read by
 * NetLinkConfig.buildDeviceQuery, which writes each of them as one parameter of the bind-jump
 * query string.
 */
package com.pelrelio.linkconfig;

public class DeviceInfo {
    /**
     * Sent as the id parameter in decimal. It is 0 when never set.
     */
    int id;
    /**
     * 设备名称
     */
    String name;
    /**
     * 区服标识
     */
    String region;
    /**
     * 设备是否在线
     */
    int online;
    /**
     * Not sent as given: buildDeviceQuery first passes it through XmSystemImpl.getPurchaseDevType.
     */
    String deviceType;
    int pageSign;

    /**
     * Written into the query without URL encoding, unlike name and deviceName.
     */
    String mac;

    int appId;

    /**
     * Kept separate from name: name is sent as name and this as devicename, and both are
     * URL-encoded.
     */
    String deviceName;
    String extraInfo;

    public String getName() {
        return name;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public void setAppId(int appId) {
        this.appId = appId;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    public void setPageSign(int pageSign) {
        this.pageSign = pageSign;
    }

    public int getAppId() {
        return appId;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setOnline(int online) {
        this.online = online;
    }

    public int getPageSign() {
        return pageSign;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public int getOnline() {
        return online;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getMac() {
        return mac;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getRegion() {
        return region;
    }
}
