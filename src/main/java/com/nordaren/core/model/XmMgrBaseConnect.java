/*
 * Serializable record of a connection target made of a type code, an IP string, a port and a
 * camera id. The no-argument constructor leaves ip null and the numbers 0 for the setters to fill
 * in. The four-argument constructor sets every field at once, and no field is checked for range or
 * format.
 */
package com.nordaren.core.model;

import java.io.Serializable;

public class XmMgrBaseConnect implements Serializable {
    private int type;
    private String ip;
    private int port;
    private int cameraId;

    public XmMgrBaseConnect() {
    }

    public XmMgrBaseConnect(int type, String ip, int port, int cameraId) {
        this.type = type;
        this.ip = ip;
        this.port = port;
        this.cameraId = cameraId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getCameraId() {
        return cameraId;
    }

    public void setCameraId(int cameraId) {
        this.cameraId = cameraId;
    }
}
