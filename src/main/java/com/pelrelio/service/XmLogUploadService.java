/*
 * Runs one pass over the local log table on a background thread, then stops itself. It reads logs
 * older than the expiry time from the XmLogProvider content provider and builds JSON from them. If
 * the JSON is non-empty, the rows read are deleted by id; otherwise old rows are deleted except
 * those flagged as exceptions. The cached country, defaulting to "CN", selects the LinkConfig
 * created in onCreate.
 */
package com.pelrelio.service;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.pelrelio.base.BaseService;
import com.pelrelio.linkconfig.CachedLinkConfig;
import com.pelrelio.linkconfig.LinkConfig;
import com.pelrelio.log.LogJsonBuilder;
import com.pelrelio.provider.XmLogProvider;
import com.nordaren.utils.TimeFormatUtil;
import com.nordaren.utils.log.LogUtil;
import com.nordaren.utils.thread.BackgroundExecutor;

public class XmLogUploadService extends BaseService {
    LinkConfig uploader;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        SharedPreferences prefs = getSharedPreferences("SHAREDPERENCES_NAME", Context.MODE_PRIVATE);
        String countryCodeCached = prefs.getString("keyCountryPolitical", "");
        LogUtil.error("UploadJsonLog", "===countrypolitial " +countryCodeCached);

        if(TextUtils.isEmpty(countryCodeCached))
        {
            countryCodeCached = "CN";
        }
        uploader = CachedLinkConfig.getInstance(this, countryCodeCached);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        // Runs off the main thread. stopSelf ends the service after one pass, and a later start
        // repeats the pass.
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                LogUtil.error("UploadJsonLog","======onStartonStartonStartonStartonStart======");
                uploadLogs();
                stopSelf();
            }
        });
    }

    private void uploadLogs() {
        Cursor cursor = queryLogs();
        if(cursor != null) {
          try {
           String jsonStr = LogJsonBuilder.buildJson(cursor, this);
            LogUtil.error("UploadJsonLog", "======jsonLog:"+jsonStr);

            // Non-empty JSON deletes every row read, exception rows included. Empty JSON falls
            // back to deleteOldLogs, which keeps rows whose isExceptionOption is 1.
            if (!TextUtils.isEmpty(jsonStr)) {
                deleteUploadedLogs(cursor);
            } else {
                deleteOldLogs();
            }
          } finally {
            // Closed here in every case, because deleteUploadedLogs only moves the cursor.
            cursor.close();
          }
        }
        else {
            LogUtil.error("UploadJsonLog","====cursor==null=====");
        }
    }

    /**
     * Walks the cursor from its first row and deletes each row through a URI ending in its id,
     * plus an id=? selection. An empty cursor deletes nothing.
     */
    private void deleteUploadedLogs(Cursor cursor) {
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    int jsonColumnIndex = cursor.getColumnIndex("actionJson");
                    ContentResolver contentResolverthis = getContentResolver();
                    int idColumnIndex = cursor.getColumnIndex("id");
                    String id = cursor.getString(idColumnIndex);
                    String where = "id=?";
                    String[] selectionArgs = {id};
                    contentResolverthis.delete(Uri.parse("content://com.pelrelio.provider.log/tb_log/" + id), where,selectionArgs);
                } while (cursor.moveToNext());
            }
        }
    }

    private Cursor queryLogs() {
        ContentResolver contentResolver = this.getContentResolver();
        // The expiry time goes straight into the selection text, so rows with occurredTime below
        // it match. The result can be null, which uploadLogs handles.
        return contentResolver.query(XmLogProvider.CONTENT_URI,
                new String[]{"id","occurredTime","actionType","actionJson","phoneEnvJson","isExceptionOption"},
                "occurredTime<"+ TimeFormatUtil.getLogExpireTime(),
                null, null);
    }

    private int deleteOldLogs() {
        ContentResolver contentResolver = this.getContentResolver();
        // Returns the number of rows deleted; the caller here ignores it.
        return contentResolver.delete(XmLogProvider.CONTENT_URI,"occurredTime<"+TimeFormatUtil.getLogExpireTime()+" and isExceptionOption <> 1",null);
    }
}
