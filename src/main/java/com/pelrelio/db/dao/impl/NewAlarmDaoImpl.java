/*
 * Manages stored alarm rows through the ORMLite base DAO, filtered by user, camera, record and a
 * time window. The delete methods that filter by user pass the number of removed rows to every
 * registered OnDataDeletedListener; deleteByRecord does not notify. The listener list is shared
 * state, guarded by synchronizing on the list itself. The count queries use ORMLite's count-of
 * mode. Failures are printed and reported as 0 or a null list.
 */
package com.pelrelio.db.dao.impl;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.pelrelio.db.dao.idao.INewAlarmDao;
import com.pelrelio.db.model.DbXmNewAlarm;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class NewAlarmDaoImpl extends BaseDaoImpl<DbXmNewAlarm, Integer> implements INewAlarmDao {

    public NewAlarmDaoImpl(ConnectionSource connectionSource,
                           Class<DbXmNewAlarm> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }


    public NewAlarmDaoImpl(ConnectionSource connectionSource,
                           DatabaseTableConfig<DbXmNewAlarm> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    public NewAlarmDaoImpl(Class<DbXmNewAlarm> dataClass) throws SQLException {
        super(dataClass);
    }

    /**
     * Removes every alarm for the user. Listeners are called even when the count is 0.
     */
    @Override
    public int deleteAll(int userId) {
        int delCount = 0;
        try {
            DeleteBuilder<DbXmNewAlarm, Integer> builder = deleteBuilder();
            builder.where().eq("userId", userId);
            delCount = builder.delete();
            // Callbacks run while the lock is held, so registering or unregistering from another
            // thread waits until the loop ends.
            synchronized (mDeleteListeners) {
                for (OnDataDeletedListener listener : mDeleteListeners) {
                    listener.onNewAlarmDbDeleted(delCount);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            delCount = 0;
        }
        return delCount;
    }


    /**
     * Deletes all alarms for one camera of the user and reports the count to listeners.
     */
    @Override
    public int deleteByCameraId(int userId, int cameraId) {
        int delCount = 0;
        try {
            DeleteBuilder<DbXmNewAlarm, Integer> builder = deleteBuilder();
            builder.where().eq("userId", userId)
                    .and().eq("cameraId", cameraId);
            delCount = builder.delete();
            synchronized (mDeleteListeners) {
                for (OnDataDeletedListener listener : mDeleteListeners) {
                    listener.onNewAlarmDbDeleted(delCount);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            delCount = 0;
        }
        return delCount;
    }


    /**
     * Only alarms lying wholly inside the window are deleted: with a window of 100 to 200, an
     * alarm from 150 to 250 stays because its endTime exceeds 200.
     */
    @Override
    public int deleteByCameraIdAndTime(int userId, int cameraId,
                                       int beginTime, int endTime) {
        int delCount = 0;
        try {
            DeleteBuilder<DbXmNewAlarm, Integer> builder = deleteBuilder();
            builder.where().eq("userId", userId)
                    .and().eq("cameraId", cameraId)
                    .and().ge("beginTime", beginTime)
                    .and().le("endTime", endTime);
            delCount = builder.delete();
            synchronized (mDeleteListeners) {
                for (OnDataDeletedListener listener : mDeleteListeners) {
                    listener.onNewAlarmDbDeleted(delCount);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            delCount = 0;
        }
        return delCount;
    }

    /**
     * Unlike the other deletes, no listener is told about these removals. An exception returns 0.
     */
    @Override
    public int deleteByRecord(int deleteRecordId) {
        int delCount = 0;
        try {
            DeleteBuilder<DbXmNewAlarm, Integer> builder = deleteBuilder();
            builder.where().eq("recordId", deleteRecordId);
            delCount = builder.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return delCount;
    }

    @Override
    public int deleteByTime(int userId, int beginTime, int endTime) {
        int delCount = 0;
        try {
            DeleteBuilder<DbXmNewAlarm, Integer> builder = deleteBuilder();
            builder.where().eq("userId", userId)
                    .and().ge("beginTime", beginTime)
                    .and().le("endTime", endTime);
            delCount = builder.delete();
            synchronized (mDeleteListeners) {
                for (OnDataDeletedListener listener : mDeleteListeners) {
                    listener.onNewAlarmDbDeleted(delCount);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            delCount = 0;
        }
        return delCount;
    }

    /**
     * Returns the row count from create, or 0 on any exception, including a null alarm.
     */
    @Override
    public int insert(DbXmNewAlarm dbXmNewAlarm) {
        int result = 0;
        try {
            result = create(dbXmNewAlarm);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * deviceId is compared against the cameraId column. Null means the query failed.
     */
    @Override
    public List<DbXmNewAlarm> queryAll(int userId, int deviceId) {
        List<DbXmNewAlarm> resultList = null;
        try {
            QueryBuilder<DbXmNewAlarm, Integer> builder = queryBuilder();
            builder.where().eq("userId", userId)
                    .and().eq("cameraId", deviceId);
            resultList = builder.query();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultList;
    }

    /**
     * Uses the same containment rule as deleteByTime: beginTime at or after the window start,
     * endTime at or before its end.
     */
    @Override
    public List<DbXmNewAlarm> queryAllByTime(int userId, int beginTime,
                                             int endTime) {
        List<DbXmNewAlarm> resultList = null;
        try {
            QueryBuilder<DbXmNewAlarm, Integer> builder = queryBuilder();
            builder.where().eq("userId", userId)
                    .and().ge("beginTime", beginTime)
                    .and().le("endTime", endTime);
            resultList = builder.query();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultList;
    }

    /**
     * setCountOf makes the query produce a row count rather than rows. countOf returns a long,
     * which is narrowed to int. A failure also yields 0, the same as no rows.
     */
    @Override
    public int queryAllCount(int userId) {
        int iret = 0;
        try {
            QueryBuilder<DbXmNewAlarm, Integer> builder = queryBuilder();
            builder.setCountOf(true);
            builder.where().eq("userId", userId);
            PreparedQuery<DbXmNewAlarm> preparedQuery = builder.prepare();
            iret = (int) countOf(preparedQuery);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return iret;
    }

    /**
     * Counts the user's alarms for one camera. A failure gives 0.
     */
    @Override
    public int queryAllCountByCameraId(int userId, int cameraId) {
        int iret = 0;
        try {
            QueryBuilder<DbXmNewAlarm, Integer> builder = queryBuilder();
            builder.setCountOf(true);
            builder.where().eq("userId", userId)
                    .and().eq("cameraId", cameraId);
            PreparedQuery<DbXmNewAlarm> preparedQuery = builder.prepare();
            iret = (int) countOf(preparedQuery);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return iret;
    }

    /**
     * Counts the alarms of one camera that lie wholly inside the window. These are the same rows
     * deleteByCameraIdAndTime would remove.
     */
    @Override
    public int queryAllCountByCameraIdAndTime(int userId, int cameraId,
                                              int beginTime, int endTime) {
        int iret = 0;
        try {
            QueryBuilder<DbXmNewAlarm, Integer> builder = queryBuilder();
            builder.setCountOf(true);
            builder.where().eq("userId", userId)
                    .and().eq("cameraId", cameraId)
                    .and().ge("beginTime", beginTime)
                    .and().le("endTime", endTime);
            PreparedQuery<DbXmNewAlarm> preparedQuery = builder.prepare();
            iret = (int) countOf(preparedQuery);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return iret;
    }

    /**
     * Counts the user's alarms wholly inside the window, matching queryAllByTime.
     */
    @Override
    public int queryAllCountByTime(int userId, int beginTime, int endTime) {
        int iret = 0;
        try {
            QueryBuilder<DbXmNewAlarm, Integer> builder = queryBuilder();
            builder.setCountOf(true);
            builder.where().eq("userId", userId)
                    .and().ge("beginTime", beginTime)
                    .and().le("endTime", endTime);
            PreparedQuery<DbXmNewAlarm> preparedQuery = builder.prepare();
            iret = (int) countOf(preparedQuery);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return iret;
    }

    /**
     * This is a plain list, so a listener added twice is called twice per delete, and one
     * unregister removes only one copy.
     */
    List<OnDataDeletedListener> mDeleteListeners = new ArrayList<OnDataDeletedListener>();

    @Override
    public void registerOnDataDeleteListener(OnDataDeletedListener listener) {
        synchronized (mDeleteListeners) {
            mDeleteListeners.add(listener);
        }
    }

    @Override
    public void unregisterOnDataDeleteListener(
            OnDataDeletedListener listener) {
        synchronized (mDeleteListeners) {
            mDeleteListeners.remove(listener);
        }
    }


}
