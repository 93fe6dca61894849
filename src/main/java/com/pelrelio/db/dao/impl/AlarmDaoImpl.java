/*
 * Stores and queries alarm records, keyed by an Integer record id, on top of ORMLite's
 * BaseDaoImpl. Queries are scoped to one clientId, and most add a time window that keeps only
 * records lying wholly inside it, newest endTime first. Two methods read the latest beginTime with
 * raw SQL against tb_alarm; the rest use ORMLite query and delete builders. Exceptions are printed
 * and replaced by 0, -1 or null.
 */
package com.pelrelio.db.dao.impl;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RawRowMapper;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.pelrelio.db.dao.idao.IAlarmDao;
import com.pelrelio.db.model.DbXmAlarm;

import java.sql.SQLException;
import java.util.List;

public class AlarmDaoImpl extends BaseDaoImpl<DbXmAlarm,Integer> implements IAlarmDao {

    public AlarmDaoImpl(Class<DbXmAlarm> dataClass) throws SQLException {
        super(dataClass);
    }

    public AlarmDaoImpl(ConnectionSource connectionSource, Class<DbXmAlarm> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public AlarmDaoImpl(ConnectionSource connectionSource, DatabaseTableConfig<DbXmAlarm> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    @Override
    public int insert(DbXmAlarm alarm) {
        int nRet = 0;
        if (alarm == null) {
            return 0;
        }
        try {
            nRet = create(alarm);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return nRet;
    }

    @Override
    public List<DbXmAlarm> queryAllByUserId(int nClientId) {
        List<DbXmAlarm> items = null;
        try {
            items = queryForEq("clientId", nClientId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return items;
    }

    @Override
    public List<DbXmAlarm> queryAllByUserIdAndCameraId(int nClientId, int deviceId) {
        List<DbXmAlarm> list = null;
        try {
            QueryBuilder<DbXmAlarm, Integer> queryBuilder = queryBuilder();
            queryBuilder.where()
                    .eq("clientId", nClientId)
                    .and().eq("cameraId", deviceId);
            list = queryBuilder.query();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    @Override
    public List<DbXmAlarm> queryByCameraIdAndTime(int nClientId, int cameraId, long timeStart, long timeEnd) {
        List<DbXmAlarm> list = null;
        try {
            QueryBuilder<DbXmAlarm, Integer> queryBuilder = queryBuilder();
            // A record is kept only if it began at or after timeStart and ended at or before
            // timeEnd. Example: with 100 and 200, a record from 150 to 190 is returned, while one
            // from 150 to 210 or from 90 to 150 is not, since it only overlaps the window.
            queryBuilder.where()
                    .eq("clientId", nClientId)
                    .and().eq("cameraId", cameraId)
                    .and().ge("beginTime", timeStart)
                    .and().le("endTime", timeEnd);
            // false means descending, so the record that ended last comes first.
            queryBuilder.orderBy("endTime", false);
            list = queryBuilder.query();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    @Override
    public DbXmAlarm queryByRecordId(int recordId) {
        DbXmAlarm item = null;
        try {
            // queryForId returns null when no record has this id.
            item = queryForId(recordId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return item;
    }

    @Override
    public List<DbXmAlarm> queryByTime(int nClientId, long timeStart, long timeEnd) {
        List<DbXmAlarm> list = null;
        try {
            QueryBuilder<DbXmAlarm, Integer> queryBuilder = queryBuilder();
            queryBuilder.where()
                    .eq("clientId", nClientId)
                    .and().ge("beginTime", timeStart)
                    .and().le("endTime", timeEnd);
            queryBuilder.orderBy("endTime", false);
            list = queryBuilder.query();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    @Override
    public int queryCountByCameraIdAndTime(int nClientId, int cameraId, long beginTime, long endTime) {
        long nRet = 0;
        try {
            QueryBuilder<DbXmAlarm, Integer> queryBuilder = queryBuilder();
            // setCountOf makes the builder produce a COUNT query with the same filters, which
            // countOf runs. The long count is narrowed to int on return, and 0 is returned on
            // failure.
            queryBuilder.setCountOf(true);
            queryBuilder.where()
                    .eq("clientId", nClientId)
                    .and().eq("cameraId", cameraId)
                    .and().ge("beginTime", beginTime)
                    .and().le("endTime", endTime);
            PreparedQuery<DbXmAlarm> preparedQuery = queryBuilder.prepare();
            nRet = countOf(preparedQuery);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return (int) nRet;
    }

    @Override
    public int queryCountByTime(int nClientId, long beginTime, long endTime) {
        long nRet = 0;
        try {
            QueryBuilder<DbXmAlarm, Integer> queryBuilder = queryBuilder();
            queryBuilder.setCountOf(true);
            queryBuilder.where()
                    .eq("clientId", nClientId)
                    .and().ge("beginTime", beginTime)
                    .and().le("endTime", endTime);
            PreparedQuery<DbXmAlarm> preparedQuery = queryBuilder.prepare();
            nRet = countOf(preparedQuery);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return (int) nRet;
    }

    @Override
    public List<DbXmAlarm> queryLastestItems(int clientId, int limit) {
        try {
            QueryBuilder<DbXmAlarm, Integer> queryBuilder = queryBuilder();
            queryBuilder.where()
                    .eq("clientId", clientId);
            queryBuilder.orderBy("endTime", false);
            // The limit applies after the descending sort, so limit 20 gives the 20 records with
            // the latest endTime. The result is null on failure.
            queryBuilder.limit(limit);
            return queryBuilder.query();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public List<DbXmAlarm> queryLastestItems(int clientId, long orginalLastBeginTime, int limit) {
        try {
            QueryBuilder<DbXmAlarm, Integer> queryBuilder = queryBuilder();
            queryBuilder.where()
                    .eq("clientId", clientId)
                    .and().lt("beginTime", orginalLastBeginTime);
            queryBuilder.orderBy("endTime", false);
            queryBuilder.limit(limit);
            return queryBuilder.query();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public int queryLatestTime(int clientId, long startTime, long endTime) {
        // The alias is shared by the SQL and the row mapper; if they spell it differently the
        // mapper finds no column and yields -1.
        final String TB_ALARM_COLUMN_LATEST_TIME = "lastest_time";
        // clientId and the two times are numbers concatenated straight into the SQL text. Records
        // must lie wholly inside the window, as in the builder queries.
        String sql = "SELECT MAX(beginTime) AS " + TB_ALARM_COLUMN_LATEST_TIME
                + " FROM tb_alarm"
                + " WHERE clientId = " + clientId
                + " AND beginTime >= " + startTime
                + " AND endTime <= " + endTime;
        try {
            GenericRawResults<Integer> rawResults = queryRaw(sql, new RawRowMapper<Integer>() {
                @Override
                public Integer mapRow(String[] columnNames, String[] resultColumns) throws SQLException {
                    // With no matching rows MAX gives a NULL column, so Integer.valueOf throws and
                    // the result is -1. A maximum above 2147483647 also fails the parse and gives
                    // -1.
                    int result = -1;
                    for (int i = 0; i < columnNames.length; i++) {
                        if (columnNames[i].equals(TB_ALARM_COLUMN_LATEST_TIME)) {
                            try {
                                result = Integer.valueOf(resultColumns[i]);
                            } catch (Exception e) {
                                result = -1;
                            }
                            return result;
                        }
                    }
                    return result;
                }
            });
            if (rawResults != null) {
                // The aggregate query yields one row, and getFirstResult returns its mapped value.
                return rawResults.getFirstResult();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public int queryLatestTimeByCameraId(int clientId, int cameraId, long startTime, long currentTime) {
        final String TB_ALARM_COLUMN_LATEST_TIME = "lastest_time";
        String sql = "SELECT MAX(beginTime) AS " + TB_ALARM_COLUMN_LATEST_TIME
                + " FROM tb_alarm"
                + " WHERE clientId = " + clientId
                + " AND cameraId =" + cameraId
                + " AND beginTime >= " + startTime
                + " AND endTime <= " + currentTime;
        try {
            GenericRawResults<Integer> rawResults = queryRaw(sql, new RawRowMapper<Integer>() {
                @Override
                public Integer mapRow(String[] columnNames, String[] resultColumns) throws SQLException {
                    int result = -1;
                    for (int i = 0; i < columnNames.length; i++) {
                        if (columnNames[i].equals(TB_ALARM_COLUMN_LATEST_TIME)) {
                            try {
                                result = Integer.valueOf(resultColumns[i]);
                            } catch (Exception e) {
                                result = -1;
                            }
                            return result;
                        }
                    }
                    return result;
                }
            });
            if (rawResults != null) {
                return rawResults.getFirstResult();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public List<DbXmAlarm> queryLimitByTime(int nClientId, long timeStart, long timeEnd, int maxItemCount) {
        List<DbXmAlarm> list = null;
        try {
            QueryBuilder<DbXmAlarm, Integer> queryBuilder = queryBuilder();
            queryBuilder.where()
                    .eq("clientId", nClientId)
                    .and().ge("beginTime", timeStart)
                    .and().le("endTime", timeEnd);
            queryBuilder.orderBy("endTime", false);
            queryBuilder.limit(maxItemCount);
            list = queryBuilder.query();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    @Override
    public int remove(List<DbXmAlarm> items) {
        int nRet = 0;
        try {
            nRet = delete(items);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return nRet;
    }

    @Override
    public int removeByDeviceId(int nClientId, int deviceId) {
        int nRet = 0;
        try {
            DeleteBuilder<DbXmAlarm, Integer> deleteBuilder = deleteBuilder();
            deleteBuilder.where()
                    .eq("clientId", nClientId)
                    .and().eq("deviceId", deviceId);
            nRet = deleteBuilder.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return nRet;
    }

    @Override
    public int removeByRecordId(int recordId) {
        int nRet = 0;
        try {
            nRet = deleteById(recordId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return nRet;
    }

    @Override
    public int updateInfo(DbXmAlarm alarm) {
        int nRet = 0;
        if (alarm == null)
            return 0;
        try {
            nRet = update(alarm);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return nRet;
    }

}
