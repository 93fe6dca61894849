/*
 * Reads and writes account rows, keyed by an Integer id, on top of ORMLite's BaseDaoImpl. Each
 * method wraps one ORMLite call and turns null input or a thrown SQLException into 0 or null
 * instead of passing it on. So a 0 from insert, update or delete means either nothing changed or
 * the call failed.
 */
package com.pelrelio.db.dao.impl;

import android.text.TextUtils;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.pelrelio.db.dao.idao.IAccountDao;
import com.pelrelio.db.model.DbXmAccount;

import java.sql.SQLException;
import java.util.List;

/**
 * 账户dao
 *
 */
public class AccountDaoImpl extends BaseDaoImpl<DbXmAccount, Integer> implements IAccountDao {
    public AccountDaoImpl(ConnectionSource connectionSource, Class<DbXmAccount> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public AccountDaoImpl(Class<DbXmAccount> dataClass) throws SQLException {
        super(dataClass);
    }

    public AccountDaoImpl(ConnectionSource connectionSource, DatabaseTableConfig<DbXmAccount> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    /**
     * Returns the number of rows ORMLite reports deleted; a null account returns 0 without
     * touching the database.
     */
    public int deleteAccount(DbXmAccount account) {
        int nRet = 0;
        if (account == null) {
            return 0;
        }
        try {
            nRet = delete(account);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return nRet;
    }

    /**
     * Returns the number of rows created, 0 for a null account or a failed insert.
     */
    public int insertAccount(DbXmAccount account) {
        int nRet = 0;
        if (account == null) {
            return 0;
        }
        try {
            nRet = create(account);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return nRet;
    }

    /**
     * Matches the userName column exactly. A null or empty name returns null without a query, and
     * with several matches only the first returned row is used.
     */
    public DbXmAccount queryByName(final String account) {
        if (TextUtils.isEmpty(account)) {
            return null;
        }
        DbXmAccount accountItem = null;
        try {
            List<DbXmAccount> accountItemList = queryForEq("userName", account);

            if (accountItemList != null && accountItemList.size() >= 1)
                accountItem = accountItemList.get(0);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return accountItem;
    }

    /**
     * nClientId is used as the primary key; the result is null when no row has it or the query
     * fails.
     */
    public DbXmAccount queryByUserId(int nClientId) {
        DbXmAccount accountItem = null;
        try {
            accountItem = queryForId(nClientId);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return accountItem;
    }

    /**
     * Unlike the other methods it catches any Exception. It returns null, not an empty list, when
     * the query fails.
     */
    public List<DbXmAccount> queryForAllAccount() {
        List<DbXmAccount> items = null;
        try {
            items = queryForAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return items;
    }

    /**
     * Writes all of the account's fields to the row with its id and returns the number of rows
     * updated.
     */
    public int updateAccount(DbXmAccount account) {
        int nRet = 0;
        if (account == null) {
            return 0;
        }
        try {
            nRet = update(account);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return nRet;
    }
}
