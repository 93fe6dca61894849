/*
 * Maps one action log row in tb_log: a generated id, the occurrence time as a long, an action
 * type, two JSON strings and an exception flag. LogJsonBuilder emits each column name it reads as
 * a JSON key, so a row read from this table reaches the upload keyed by these column names.
 */
package com.pelrelio.db.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.pelrelio.db.dao.impl.LogDaoImp;

/**
 * Action log row, read through XmLogProvider.
 */
@DatabaseTable(tableName = "tb_log", daoClass = LogDaoImp.class)
public class DbXmLog {
    /**
     * The column is named id explicitly, and that name becomes the key in the uploaded JSON.
     */
    @DatabaseField(generatedId = true, columnName = "id")
    private int id;
    @DatabaseField
    private long occurredTime;
    @DatabaseField
    private int actionType;
    @DatabaseField
    private String actionJson;
    @DatabaseField
    private String phoneEnvJson;
    @DatabaseField
    private boolean isExceptionOption;
}
