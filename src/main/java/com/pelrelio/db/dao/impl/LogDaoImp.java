/*
 * Reads and writes log records through the ORMLite base DAO. Inserts return the created row count.
 * The query methods filter on occurredTime, optionally narrowed to exception entries or one
 * actionType. Every failure is printed and turned into 0 or a null list.
 */
package com.pelrelio.db.dao.impl;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.pelrelio.db.dao.idao.ILogDao;
import com.pelrelio.db.model.DbXmLog;

import java.sql.SQLException;
import java.util.List;

public class LogDaoImp extends BaseDaoImpl<DbXmLog, Integer> implements ILogDao {

    public LogDaoImp(ConnectionSource connectionSource, Class<DbXmLog> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public LogDaoImp(ConnectionSource connectionSource,
                     DatabaseTableConfig<DbXmLog> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    public LogDaoImp(Class<DbXmLog> dataClass) throws SQLException {
        super(dataClass);
    }

    /**
     * A null log or an SQLException gives 0; otherwise the row count from create is returned.
     */
    @Override
    public int insertLog(DbXmLog log) {
        if (log == null)
            return 0;
        int n = 0;
        try {
            n = create(log);
        } catch (SQLException e) {
            e.printStackTrace();
            n = 0;
        }
        return n;
    }

    /**
     * Both time bounds are exclusive: with beginTime 100 and endTime 200, entries at exactly 100
     * or 200 are left out. Null means the query failed.
     */
    @Override
    public List<DbXmLog> queryExceptionLog(long beginTime, long endTime) {
        try {
            QueryBuilder<DbXmLog, Integer> builder = queryBuilder();
            builder.where().gt("occurredTime", beginTime)
                    .and().lt("occurredTime", endTime)
                    .and().eq("isExceptionOption", true);
            return builder.query();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Same window and exception filter as above, further limited to one actionType.
     */
    @Override
    public List<DbXmLog> queryExceptionLog(long beginTime, long endTime, int op) {
        try {
            QueryBuilder<DbXmLog, Integer> builder = queryBuilder();
            builder.where().gt("occurredTime", beginTime)
                    .and().lt("occurredTime", endTime)
                    .and().eq("isExceptionOption", true)
                    .and().eq("actionType", op);
            return builder.query();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns every log strictly between the two times, exception or not. Null signals a query
     * failure.
     */
    @Override
    public List<DbXmLog> queryLog(long beginTime, long endTime) {
        try {
            QueryBuilder<DbXmLog, Integer> builder = queryBuilder();
            builder.where().gt("occurredTime", beginTime)
                    .and().lt("occurredTime", endTime);
            return builder.query();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns logs strictly inside the window whose actionType equals op. Null signals a failure.
     */
    @Override
    public List<DbXmLog> queryLog(long beginTime, long endTime, int op) {
        try {
            QueryBuilder<DbXmLog, Integer> builder = queryBuilder();
            builder.where().gt("occurredTime", beginTime)
                    .and().lt("occurredTime", endTime)
                    .and().eq("actionType", op);
            return builder.query();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
