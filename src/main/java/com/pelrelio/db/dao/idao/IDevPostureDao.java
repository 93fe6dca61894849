/*
 * Stores DbXmDevPosture rows: insert one, remove one, and list all rows of one device id.
 */
package com.pelrelio.db.dao.idao;

import com.pelrelio.db.model.DbXmDevPosture;

import java.util.List;

public interface IDevPostureDao {
    int insert(DbXmDevPosture pos);

    List<DbXmDevPosture> queryAllByDevId(int devId);

    int remove(DbXmDevPosture pos);
}
