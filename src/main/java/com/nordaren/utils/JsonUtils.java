/*
 * Each call parses the whole text again and then reads one top-level member, so reading three
 * members of one text parses it three times.
 */
package com.nordaren.utils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads one member of a JSON object text; null when the text or the member is missing.
 */
public class JsonUtils {

    /**
     * Any exception while parsing yields null instead of being thrown, for example for array text
     * such as "[1]".
     */
    private static JSONObject parse(String json) {
        try {
            return new JSONObject(json);
        } catch (Exception e) {
            return null;
        }
    }

    public static JSONArray getJsonArray(String json, String key) {
        JSONObject o = parse(json);
        return o == null ? null : o.optJSONArray(key);
    }

    public static JSONObject getJsonObject(String json, String key) {
        JSONObject o = parse(json);
        return o == null ? null : o.optJSONObject(key);
    }

    public static JSONObject getJSONObject(String json, String key) {
        return getJsonObject(json, key);
    }

    public static String getString(String json, String key) {
        JSONObject o = parse(json);
        // With a null default, optString returns null for a missing key, and a number member comes
        // back as text, so 5 becomes "5".
        return o == null ? null : o.optString(key, null);
    }
}
