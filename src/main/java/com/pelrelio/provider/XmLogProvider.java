/*
 * Exposes the tb_log table through a ContentProvider: the bare table URI addresses all rows, and a
 * numeric suffix addresses one row by its id column. Delete, update and query narrow their
 * selection with that id, and insert returns the new row's URI. Each successful change notifies
 * observers on the affected URI.
 */
package com.pelrelio.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.pelrelio.db.DaoManager;
import com.pelrelio.db.dao.idao.ILogDao;
import com.nordaren.utils.log.LogUtil;

public class XmLogProvider extends ContentProvider {

	public static final Uri CONTENT_URI = Uri
			.parse("content://com.pelrelio.provider.log/tb_log");

	private ILogDao logDao;

	private static final int CUSTOM = 1;
	private static final int __values = 2;

	/**
	 * The # wildcard matches only numeric segments, so tb_log/7 maps to CUSTOM and tb_log/abc
	 * matches nothing.
	 */
	private static final UriMatcher uriMatcher;
	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI("com.pelrelio.provider.log", "tb_log",
				__values);
		uriMatcher.addURI("com.pelrelio.provider.log", "tb_log/#", CUSTOM);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = DaoManager.getDatabase(getContext());
		if (uriMatcher.match(uri) == CUSTOM) {
			// The path segments of tb_log/7 are tb_log and 7, so index 1 is the row id; a caller
			// selection such as level>2 becomes id=7 AND (level>2).
			String id = uri.getPathSegments().get(1);
			selection = "id" + "=" + id
					+ (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
		}
		if (selection == null) {
			// A where clause of 1 matches every row, so a null selection deletes the whole table
			// and still returns the number of rows removed.
			selection = "1";
		}
		int deletecount = 0;
		try {
			deletecount = db.delete("tb_log", selection, selectionArgs);
			LogUtil.error("UploadJsonLog", "======delete==== " + uri + " mDb "
					+ db + " " + selection + " " + selectionArgs + " deletecount:"
					+ deletecount);
			ContentResolver resolver = getContext().getContentResolver();
			if (resolver != null)
				resolver.notifyChange(uri, null);
		} catch (Exception e) {
			// On failure the error is printed, 0 is returned and no change notification is sent.
			e.printStackTrace();
		}
		return deletecount;
	}

	@Override
	public String getType(Uri uri) {
		// Single-row and whole-table URIs get item and directory MIME types; any unknown URI gives
		// null.
		switch (uriMatcher.match(uri)) {
		case CUSTOM:
			return "vnd.android.cursor.item/xmlog";
		case __values:
			return "vnd.android.cursor.dir/xmlog";
		default:
			return null;
		}
	}

	@Nullable
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = DaoManager.getDatabase(getContext());
		long id = db.insert("tb_log", null, values);
		// SQLiteDatabase.insert returns -1 on failure, which leads to a null URI and no
		// notification.
		if (id > -1) {
			// The new row id is appended to CONTENT_URI; for example, id 42 gives a URI ending in
			// tb_log/42.
			Uri insertedCostUri = ContentUris.withAppendedId(CONTENT_URI, id);
			ContentResolver resolver = getContext().getContentResolver();
			if (resolver != null)
				resolver.notifyChange(insertedCostUri, null);
			return insertedCostUri;
		} else
			return null;

	}

	@Override
	public boolean onCreate() {
		logDao = DaoManager.getLogDao(getContext());
		return true;
	}

	@Nullable
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor cursor = null;
		LogUtil.error("UploadJsonLog", "===query begin====");
		SQLiteQueryBuilder sqliteDatabase = new SQLiteQueryBuilder();
		sqliteDatabase.setTables("tb_log");
		sqliteDatabase.setStrict(true);
		switch (uriMatcher.match(uri)) {
		case CUSTOM:
			// The id condition is added with appendWhere, so it is combined with any caller
			// selection; the bare table URI adds no condition.
			sqliteDatabase.appendWhere("id"
					+ "=" + uri.getPathSegments().get(1));
			break;

		default:
			break;
		}
		try {
			SQLiteDatabase db = DaoManager.getDatabase(getContext());
			LogUtil.error("UploadJsonLog", "======query==== " + uri + " mDb "
					+ db + " " + selection + " " + selectionArgs + " " + sortOrder);
			cursor = sqliteDatabase.query(db, projection, selection,
					selectionArgs, null, null, sortOrder);
			LogUtil.error("UploadJsonLog", "======query==== " + cursor);
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure returns a null cursor instead of throwing.
			cursor = null;
		}
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		SQLiteDatabase db = DaoManager.getDatabase(getContext());
		if (uriMatcher.match(uri) == CUSTOM) {
			String id = uri.getPathSegments().get(1);
			selection = "id" + "=" + id
					+ (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
		}
		int count = 0;
		try {
			// Unlike delete, a null selection is passed through unchanged; count stays 0 if the
			// update throws.
			count += db.update("tb_log", values, selection,
					selectionArgs);
			ContentResolver resolver = getContext().getContentResolver();
			if (resolver != null)
				resolver.notifyChange(uri, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return count;
	}
}
