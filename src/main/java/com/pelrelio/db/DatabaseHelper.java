/*
 * Opens and versions the app's SQLite database "data.db" through ORMLite, using one helper for the
 * whole process. getInstance creates that helper once, and getDao builds each model DAO once and
 * caches it. onCreate creates the five model tables. onUpgrade migrates older schemas step by
 * step, and onDowngrade drops and recreates every table through dropAllTables, which the oldest
 * upgrade path also uses.
 */
package com.pelrelio.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.AndroidDatabaseConnection;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.support.DatabaseConnection;
import com.j256.ormlite.table.TableUtils;
import com.pelrelio.db.model.DbXmAccount;
import com.pelrelio.db.model.DbXmAlarm;
import com.pelrelio.db.model.DbXmDevice;
import com.pelrelio.db.model.DbXmLog;
import com.pelrelio.db.model.DbXmNewAlarm;
import com.nordaren.utils.log.LogUtil;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

	/**
	 * DAOs cached by the model class's simple name; getDao fills it.
	 */
	private Map<String, Dao> daoMap = new HashMap<String, Dao>();
	private Context context;
	//本数据库的版本
	private static final int DB_VERSION = 15;

	private static DatabaseHelper instance;

	public DatabaseHelper(Context context) {
		/**
		 * constructor
		 * @param context Android上下文环境
		 * @param String 数据库名
		 * @param CursorFactory 可变的查询
		 * @param DB_VERSION 数据库的版本
		 */
		super(context, "data.db", null, DB_VERSION);
		this.context = context;
		LogUtil.error("querylog","DatabaseHelper construct ");
	}

	/**
	 * The context is swapped for the application context so the singleton does not hold an
	 * Activity. Only the first call's context is used, and later calls get the same instance
	 * whatever they pass.
	 */
	public static synchronized DatabaseHelper getInstance(Context varContext) {
		if (varContext != null) {
			varContext = varContext.getApplicationContext();
		}
		if (instance == null) {
			synchronized (DatabaseHelper.class) {
				if (instance == null) {
					instance = new DatabaseHelper(varContext);
				}
			}
		}
		return instance;
	}

	@Override
	public void close() {
		super.close();

		for (String key : daoMap.keySet()) {
			Dao dao = daoMap.get(key);
		}
	}

	/**
	 * Synchronized so two threads cannot build two DAOs for one class. Example: the first call
	 * with DbXmLog.class builds the DAO through ORMLite and stores it under "DbXmLog", and later
	 * calls return that same object. A key mapped to null is rebuilt.
	 */
	@Override
	public synchronized Dao getDao(Class daoClass) throws SQLException {
		Dao dao = null;
		String className = daoClass.getSimpleName();
		if (daoMap.containsKey(className)) {
			dao = daoMap.get(className);
		}
		if (dao == null) {
			dao = super.getDao(daoClass);
			daoMap.put(className, dao);
		}
		return dao;
	}

	/**
	 * 数据库创建时调用
	 * @param database 一个数据库操作的辅助类
	 * @param connectionSource 连接数据库
	 */
	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {

		LogUtil.error("DatabaseHelper","onCreate");
		// Each table is created only if it is absent. An exception stops the remaining creations
		// and is only printed, so every table after the failing one stays missing.
		try {
			TableUtils.createTableIfNotExists(connectionSource, DbXmAccount.class);
			TableUtils.createTableIfNotExists(connectionSource, DbXmDevice.class);
			TableUtils.createTableIfNotExists(connectionSource, DbXmAlarm.class);
			TableUtils.createTableIfNotExists(connectionSource, DbXmNewAlarm.class);
			TableUtils.createTableIfNotExists(connectionSource, DbXmLog.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		LogUtil.error("DatabaseHelper","onDowngrade");
		ConnectionSource cs = getConnectionSource();
		// If no special connection is set, the db passed in is saved as one. The table drops and
		// creates below then run on the database being opened rather than asking the helper for
		// another connection mid-open.
		DatabaseConnection connection = cs.getSpecialConnection();

		boolean clearSpecial = false;
		if (connection == null) {
			AndroidDatabaseConnection connection2 = new AndroidDatabaseConnection(db, true, cancelQueriesEnabled);
			try {
				cs.saveSpecialConnection(connection2);
				connection = connection2;
				clearSpecial = true;
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		try {
			if (oldVersion != newVersion) {
				try {
					dropAllTables(cs);
					onCreate(db, cs);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} finally {
			// Only a connection this method saved is cleared, so one set by a caller stays in
			// place.
			if (clearSpecial) {
				cs.clearSpecialConnection(connection);
			}
		}
	}

	/**
	 * 数据库版本升级时调用
	 *
	 * @param db
	 * @param connectionSource
	 * @param oldVersion
	 * @param newVersion
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		LogUtil.error("DatabaseHelper","onUpgrade");
		// The steps chain, each raising oldVersion so the next one runs in the same call. Example:
		// oldVersion 11 runs the 11, 12 and 13 steps and ends at 14, while oldVersion 13 runs only
		// the last step. An exception at any step skips the rest and is only printed.
		try {
			if (oldVersion == 11) {
				// Rebuilds tb_device in four steps. It moves the old table aside, creates a new
				// one from the current DbXmDevice fields, copies the shared columns with
				// isScreenBand set to the string "true", then drops the temporary table. The raw
				// SQL assumes tb_device is the table DbXmDevice maps to.
				db.execSQL("ALTER TABLE " + "tb_device" + " RENAME TO " + "tb_device_temp");
				TableUtils.createTableIfNotExists(connectionSource, DbXmDevice.class);

				db.execSQL("INSERT INTO tb_device(id,userId,cameraId,tinyImgFilePath,useFreq,deviceVersion,isScreenBand)" +
						"SELECT id,userId,cameraId,tinyImgFilePath,useFreq,deviceVersion,\"true\" " +
						"FROM tb_device_temp");
				db.execSQL("DROP TABLE tb_device_temp");
				oldVersion = 12;
			}

			if (oldVersion==12) {
				TableUtils.createTableIfNotExists(connectionSource, DbXmLog.class);
				oldVersion = 13;
			}
			if (oldVersion==13) {
				db.execSQL("ALTER TABLE " + "tb_device" + " RENAME TO " + "tb_device_temp");
				TableUtils.createTableIfNotExists(connectionSource, DbXmDevice.class);
				// Same rebuild. Columns absent before version 14 are filled with the fixed values
				// in the SELECT list, in the order of the INSERT column list.
				db.execSQL("INSERT INTO tb_device(id,userId,cameraId,tinyImgFilePath,useFreq,deviceVersion,isScreenBand,playMode,uuid,mDevPara,ownerType,devType,ipcIp,ipcGateWay,ipcSubMask,ipcTcpPort,name)" +
						"SELECT id,userId,cameraId,tinyImgFilePath,useFreq,deviceVersion,isScreenBand ,2,\"\",\"\",-1,-1,\"\",\"\",\"\",0,\"\"" +
						"FROM tb_device_temp");
				db.execSQL("DROP TABLE tb_device_temp");
				oldVersion = 14;
			}

			// Runs after the chain, so only versions below 11 reach it. Those are not migrated:
			// every table is dropped and recreated.
			if (oldVersion < 11) {
				dropAllTables(connectionSource);
				onCreate(db, connectionSource);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The true flag ignores errors, so a table that does not exist is skipped instead of failing
	 * the drop.
	 */
	private void dropAllTables(ConnectionSource cs) throws SQLException {
		TableUtils.dropTable(cs, DbXmAccount.class, true);
		TableUtils.dropTable(cs, DbXmDevice.class, true);
		TableUtils.dropTable(cs, DbXmAlarm.class, true);
		TableUtils.dropTable(cs, DbXmNewAlarm.class, true);
		TableUtils.dropTable(cs, DbXmLog.class, true);
	}

}
