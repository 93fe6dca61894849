/*
 * Hands out the app's ORMLite DAOs and its raw SQLite database as static calls, all through the
 * shared DatabaseHelper singleton. Each typed getter asks getDao for the DAO of one model class
 * and casts it to that model's interface. Any failure in getting the helper or the DAO is printed
 * and becomes null, so callers must check for null.
 */
package com.pelrelio.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.dao.Dao;
import com.pelrelio.db.dao.idao.IAccountDao;
import com.pelrelio.db.dao.idao.IAlarmDao;
import com.pelrelio.db.dao.idao.IDeviceDao;
import com.pelrelio.db.dao.idao.ILogDao;
import com.pelrelio.db.dao.idao.INewAlarmDao;
import com.pelrelio.db.model.DbXmAccount;
import com.pelrelio.db.model.DbXmAlarm;
import com.pelrelio.db.model.DbXmDevice;
import com.pelrelio.db.model.DbXmLog;
import com.pelrelio.db.model.DbXmNewAlarm;

public class DaoManager {

	/**
	 * Returns the helper's cached DAO for the model class. The typed getters cast outside this try
	 * block, so if the DAO does not implement the requested interface, the ClassCastException
	 * reaches the caller.
	 */
	private static Dao getDao(Context context, Class Daoclass) {
		Dao dao = null;
		try {
			DatabaseHelper helper = DatabaseHelper.getInstance(context);
			dao = helper.getDao(Daoclass);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dao;
	}
	
	public static ILogDao getLogDao(Context context) {
		return (ILogDao) getDao(context, DbXmLog.class);
	}
	
	/**
	 * Returns the helper's writable database, or null if it cannot be opened.
	 */
	public static SQLiteDatabase getDatabase(Context context) {
		SQLiteDatabase db = null;
		try {
			DatabaseHelper helper = DatabaseHelper.getInstance(context);
			db = helper.getWritableDatabase();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return db;
	}
	
	public static IAlarmDao getAlarmDao(Context context) {
		return (IAlarmDao) getDao(context, DbXmAlarm.class);
	}
	
	public static INewAlarmDao getNewAlarmDao(Context context) {
		return (INewAlarmDao) getDao(context, DbXmNewAlarm.class);
	}
	
	public static IDeviceDao getDeviceDao(Context context) {
		return (IDeviceDao) getDao(context, DbXmDevice.class);
	}
	
	public static IAccountDao getAccountDao(Context context) {
		return (IAccountDao) getDao(context, DbXmAccount.class);
	}
}
