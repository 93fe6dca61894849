/*
 * Persists one alarm per record id in tb_alarm through AlarmDaoImpl: client, camera and device
 * ids, begin and end time, alarm code, mode and type, ccid, TF state and a picture path, each with
 * a getter and setter. Implementing Serializable lets an instance travel inside AlarmHolder, which
 * is Serializable too. ORMLite creates instances through the implicit no-argument constructor.
 */
package com.pelrelio.db.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.pelrelio.db.dao.impl.AlarmDaoImpl;

import java.io.Serializable;

/**
 * Stored alarm (copied from the SDK's XmAlarm); the record id is the primary key and path is the
 * downloaded picture.
 */
@DatabaseTable(tableName = "tb_alarm", daoClass = AlarmDaoImpl.class)
public class DbXmAlarm implements Serializable {
    /**
     * Because this key uses id = true rather than generatedId, the caller must set recordId before
     * inserting; two alarms with the same record id map to the same row.
     */
    @DatabaseField(id = true)
    private int recordId;
    @DatabaseField
    private int clientId;
    @DatabaseField
    private int cameraId;
    @DatabaseField
    private int deviceId;
    /**
     * beginTime and endTime are int columns, stored exactly as given with no unit conversion, so
     * the values must fit in 32 bits.
     */
    @DatabaseField
    private int beginTime;
    @DatabaseField
    private int endTime;
    @DatabaseField
    private int alarmCode;
    @DatabaseField
    private int alarmMode;
    @DatabaseField
    private int alarmType;
    @DatabaseField
    private int ccid;
    @DatabaseField
    private int tfState;
    /**
     * Null until a picture path is set.
     */
    @DatabaseField
    private String path;

    public int getRecordId() {
        return recordId;
    }

    public void setRecordId(int recordId) {
        this.recordId = recordId;
    }

    public int getClientId() {
        return clientId;
    }

    public void setClientId(int clientId) {
        this.clientId = clientId;
    }

    public int getCameraId() {
        return cameraId;
    }

    public void setCameraId(int cameraId) {
        this.cameraId = cameraId;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public int getBeginTime() {
        return beginTime;
    }

    public void setBeginTime(int beginTime) {
        this.beginTime = beginTime;
    }

    public int getEndTime() {
        return endTime;
    }

    public void setEndTime(int endTime) {
        this.endTime = endTime;
    }

    public int getAlarmCode() {
        return alarmCode;
    }

    public void setAlarmCode(int alarmCode) {
        this.alarmCode = alarmCode;
    }

    public int getAlarmMode() {
        return alarmMode;
    }

    public void setAlarmMode(int alarmMode) {
        this.alarmMode = alarmMode;
    }

    public int getAlarmType() {
        return alarmType;
    }

    public void setAlarmType(int alarmType) {
        this.alarmType = alarmType;
    }

    public int getCcid() {
        return ccid;
    }

    public void setCcid(int ccid) {
        this.ccid = ccid;
    }

    public int getTfState() {
        return tfState;
    }

    public void setTfState(int tfState) {
        this.tfState = tfState;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
