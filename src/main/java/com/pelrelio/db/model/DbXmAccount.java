/*
 * Maps one saved login account to tb_account through AccountDaoImpl, keyed by the SDK user id,
 * holding user name, password and an account type.
 */
package com.pelrelio.db.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.pelrelio.db.dao.impl.AccountDaoImpl;

/**
 * Saved login account; the SDK user id is the primary key.
 */
@DatabaseTable(tableName = "tb_account", daoClass = AccountDaoImpl.class)
public class DbXmAccount {
    @DatabaseField(id = true)
    private int userId;
    @DatabaseField
    private String userName;
    /**
     * Kept as the string it is given; this class does not transform it.
     */
    @DatabaseField
    private String password;
    @DatabaseField
    private int type;

    /**
     * ORMLite builds instances through this no-argument constructor when it reads rows.
     */
    public DbXmAccount() {
    }

    /**
     * Arguments come in the order name, password, type, user id, not the field order; swapping the
     * two ints compiles without error.
     */
    public DbXmAccount(String userName, String password, int type, int userId) {
        this.userName = userName;
        this.password = password;
        this.type = type;
        this.userId = userId;
    }

    public int getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
