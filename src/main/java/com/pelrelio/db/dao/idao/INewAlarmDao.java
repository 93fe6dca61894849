/*
 * Storage contract for unviewed alarms of one user. Counts and lists by camera and by int
 * begin/end time window supply the unread figures; deletes work by camera, time window, record id
 * or the whole user. Listeners registered here learn how many rows a delete removed.
 */
package com.pelrelio.db.dao.idao;

import com.pelrelio.db.model.DbXmNewAlarm;

import java.util.List;

public interface INewAlarmDao {
    int deleteAll(int userId);

    int deleteByCameraId(int userId, int cameraId);

    int deleteByCameraIdAndTime(int userId, int cameraId, int beginTime, int endTime);

    int deleteByRecord(int recordId);

    int deleteByTime(int userId, int beginTime, int endTime);

    int insert(DbXmNewAlarm alarm);

    List<DbXmNewAlarm> queryAll(int userId, int cameraId);

    List<DbXmNewAlarm> queryAllByTime(int userId, int beginTime, int endTime);

    int queryAllCount(int userId);

    int queryAllCountByCameraId(int userId, int cameraId);

    int queryAllCountByCameraIdAndTime(int userId, int cameraId, int beginTime, int endTime);

    int queryAllCountByTime(int userId, int beginTime, int endTime);

    void registerOnDataDeleteListener(OnDataDeletedListener listener);

    void unregisterOnDataDeleteListener(OnDataDeletedListener listener);

    /**
     * Receives the number of rows removed by a delete.
     */
    interface OnDataDeletedListener {
        void onNewAlarmDbDeleted(int count);
    }
}
