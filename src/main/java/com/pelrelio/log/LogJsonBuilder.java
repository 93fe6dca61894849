package com.pelrelio.log;

import android.content.Context;
import android.database.Cursor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns tb_log rows into the JSON array that is uploaded.
 */
public class LogJsonBuilder {
    /**
     * One object per row, keyed by column name; "" when there are no rows.
     */
    public static String buildJson(Cursor cursor, Context context) {
        JSONArray rows = new JSONArray();
        if (cursor.moveToFirst()) {
            do {
                JSONObject row = new JSONObject();
                try {
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        row.put(cursor.getColumnName(i), cursor.getString(i));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                rows.put(row);
            } while (cursor.moveToNext());
        }
        return rows.length() == 0 ? "" : rows.toString();
    }
}
