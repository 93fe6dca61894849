/*
 * Maps one unviewed alarm to tb_new_alarm: generated id, owning user, camera, begin and end time
 * and the alarm's record id, the values INewAlarmDao counts, lists and deletes by.
 */
package com.pelrelio.db.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.pelrelio.db.dao.impl.NewAlarmDaoImpl;

/**
 * An alarm not yet viewed; the rows drive the unread badge.
 */
@DatabaseTable(tableName = "tb_new_alarm", daoClass = NewAlarmDaoImpl.class)
public class DbXmNewAlarm {
    /**
     * A surrogate key; deleting by record id goes through the separate recordId column.
     */
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private int userId;
    @DatabaseField
    private int cameraId;
    /**
     * Stored as int, like the int time bounds of the INewAlarmDao window queries.
     */
    @DatabaseField
    private int beginTime;
    @DatabaseField
    private int endTime;
    /**
     * The value deleteByRecord matches; getRecordId reads it back.
     */
    @DatabaseField
    private int recordId;

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getCameraId() {
        return cameraId;
    }

    public void setCameraId(int cameraId) {
        this.cameraId = cameraId;
    }

    public void setBeginTime(int beginTime) {
        this.beginTime = beginTime;
    }

    public void setEndTime(int endTime) {
        this.endTime = endTime;
    }

    public int getRecordId() {
        return recordId;
    }

    public void setRecordId(int recordId) {
        this.recordId = recordId;
    }
}
