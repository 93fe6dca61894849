/*
 * Maps tb_dev_posture rows, each with a generated id and the device id that
 * IDevPostureDao.queryAllByDevId selects on.
 */
package com.pelrelio.db.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.pelrelio.db.dao.impl.DevPostureDaoImpl;

@DatabaseTable(tableName = "tb_dev_posture", daoClass = DevPostureDaoImpl.class)
public class DbXmDevPosture {
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private int deviceId;
}
