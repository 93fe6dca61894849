/*
 * Stores device-posture rows, linked to a device through the deviceId column, on top of ORMLite's
 * BaseDaoImpl. Insert, list-by-device and delete each wrap one ORMLite call, print any exception
 * and return 0 or null in its place.
 */
package com.pelrelio.db.dao.impl;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.pelrelio.db.dao.idao.IDevPostureDao;
import com.pelrelio.db.model.DbXmDevPosture;

import java.sql.SQLException;
import java.util.List;

public class DevPostureDaoImpl extends BaseDaoImpl<DbXmDevPosture, Integer> implements IDevPostureDao {

    public DevPostureDaoImpl(ConnectionSource connectionSource, Class<DbXmDevPosture> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public DevPostureDaoImpl(Class<DbXmDevPosture> dataClass) throws SQLException {
        super(dataClass);
    }

    public DevPostureDaoImpl(ConnectionSource connectionSource, DatabaseTableConfig<DbXmDevPosture> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    @Override
    public int insert(DbXmDevPosture pos) {
        int nRet = 0;
        try {
            nRet = create(pos);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return nRet;
    }

    @Override
    public List<DbXmDevPosture> queryAllByDevId(int devId) {
        List<DbXmDevPosture> items = null;
        try {
            items = queryForEq("deviceId", devId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return items;
    }

    @Override
    public int remove(DbXmDevPosture pos) {
        int nRet = 0;
        try {
            nRet = delete(pos);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return nRet;
    }
}
