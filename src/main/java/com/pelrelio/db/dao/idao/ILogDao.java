/*
 * Writes action log rows and reads those whose time falls in a begin/end window, optionally
 * narrowed by an op value, with separate queries for exception entries.
 */
package com.pelrelio.db.dao.idao;

import com.pelrelio.db.model.DbXmLog;

import java.util.List;

public interface ILogDao {
    int insertLog(DbXmLog log);

    List<DbXmLog> queryExceptionLog(long beginTime, long endTime);

    List<DbXmLog> queryExceptionLog(long beginTime, long endTime, int op);

    List<DbXmLog> queryLog(long beginTime, long endTime);

    List<DbXmLog> queryLog(long beginTime, long endTime, int op);
}
