/*
 * Maps one camera row of one user to tb_device through DeviceDaoImpl. A generated id is the
 * primary key, while IDeviceDao addresses rows by user id with camera id, or by owner type with
 * uuid. Besides thumbnail path and use count, it stores play settings, a name, and IP, gateway,
 * subnet mask and TCP port for LAN use. String fields start as "" and the type fields as -1, so a
 * row built in code and saved without setters holds those values rather than nulls.
 */
package com.pelrelio.db.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.pelrelio.db.dao.impl.DeviceDaoImpl;

/**
 * Per-user camera row: thumbnail, use frequency, play settings, and the LAN addressing of
 * owner-type-3 devices. Column names are the field names (DatabaseHelper's migration SQL uses them).
 */
@DatabaseTable(tableName = "tb_device", daoClass = DeviceDaoImpl.class)
public class DbXmDevice {
    /**
     * ORMLite assigns this on insert; a new object holds 0 until then.
     */
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private int userId;
    @DatabaseField
    private int cameraId;
    @DatabaseField
    private String tinyImgFilePath;
    /**
     * A long counter; the four-argument constructor sets it, and the class has no setter for it.
     */
    @DatabaseField
    private long useFreq;
    @DatabaseField
    private String deviceVersion;
    /**
     * The column name is isScreenBand, the field name; the accessors are isScreenBand and
     * setScreenBand.
     */
    @DatabaseField
    private boolean isScreenBand;
    /**
     * New rows default to play mode 2 unless setPlayMode changes it.
     */
    @DatabaseField
    private int playMode = 2;
    /**
     * The uuid lookup queryByOwnerTypeAndUuid matches this column, so a row never given a uuid
     * holds "".
     */
    @DatabaseField
    private String uuid = "";
    @DatabaseField
    private String mDevPara = "";
    /**
     * -1 means not yet set; the four-argument constructor leaves both types at -1.
     */
    @DatabaseField
    private int ownerType = -1;
    @DatabaseField
    private int devType = -1;
    @DatabaseField
    private String ipcIp = "";
    @DatabaseField
    private String ipcGateWay = "";
    @DatabaseField
    private String ipcSubMask = "";
    /**
     * Defaults to 0 while the LAN address strings default to "".
     */
    @DatabaseField
    private int ipcTcpPort;
    @DatabaseField
    private String name = "";

    public DbXmDevice() {
    }

    /**
     * Sets only user, camera, thumbnail and use count; every other field keeps its initializer
     * value, for example playMode 2 and ownerType -1.
     */
    public DbXmDevice(int userId, int cameraId, String tinyImgFilePath, long useFreq) {
        this.userId = userId;
        this.cameraId = cameraId;
        this.tinyImgFilePath = tinyImgFilePath;
        this.useFreq = useFreq;
    }

    public int getId() {
        return id;
    }

    public int getUserId() {
        return userId;
    }

    public int getCameraId() {
        return cameraId;
    }

    public String getTinyImgFilePath() {
        return tinyImgFilePath;
    }

    public void setTinyImgFilePath(String tinyImgFilePath) {
        this.tinyImgFilePath = tinyImgFilePath;
    }

    public long getUseFreq() {
        return useFreq;
    }

    public String getDeviceVersion() {
        return deviceVersion;
    }

    public boolean isScreenBand() {
        return isScreenBand;
    }

    public void setScreenBand(boolean screenBand) {
        isScreenBand = screenBand;
    }

    public int getPlayMode() {
        return playMode;
    }

    public void setPlayMode(int playMode) {
        this.playMode = playMode;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setmDevPara(String mDevPara) {
        this.mDevPara = mDevPara;
    }

    public void setOwnerType(int ownerType) {
        this.ownerType = ownerType;
    }

    public int getDevType() {
        return devType;
    }

    public void setDevType(int devType) {
        this.devType = devType;
    }

    public String getIpcIp() {
        return ipcIp;
    }

    public void setIpcIp(String ipcIp) {
        this.ipcIp = ipcIp;
    }

    public String getIpcGateWay() {
        return ipcGateWay;
    }

    public void setIpcGateWay(String ipcGateWay) {
        this.ipcGateWay = ipcGateWay;
    }

    public String getIpcSubMask() {
        return ipcSubMask;
    }

    public void setIpcSubMask(String ipcSubMask) {
        this.ipcSubMask = ipcSubMask;
    }

    public int getIpcTcpPort() {
        return ipcTcpPort;
    }

    public void setIpcTcpPort(int ipcTcpPort) {
        this.ipcTcpPort = ipcTcpPort;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
