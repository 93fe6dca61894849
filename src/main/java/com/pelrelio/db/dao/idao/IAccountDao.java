/*
 * Storage contract for saved login accounts: insert, update and delete DbXmAccount rows, look one
 * up by name or user id, or list them all.
 */
package com.pelrelio.db.dao.idao;

import com.pelrelio.db.model.DbXmAccount;

import java.util.List;

public interface IAccountDao {
    int deleteAccount(DbXmAccount account);

    int insertAccount(DbXmAccount account);

    DbXmAccount queryByName(String account);

    DbXmAccount queryByUserId(int nClientId);

    List<DbXmAccount> queryForAllAccount();

    int updateAccount(DbXmAccount account);
}
