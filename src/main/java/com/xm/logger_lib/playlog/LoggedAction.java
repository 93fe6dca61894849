/*
 * Counts error-code events of a play action on top of BaseAction's log. Each logged key-value set
 * goes through appendLog, which first lets the base class record it and then tallies any errcode
 * entries. errorsToJson reports the tallies.
 */
package com.xm.logger_lib.playlog;

import com.xm.logger_lib.KeyValue;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts "errcode" events: errTimes is their total, errors maps each code to its share of them.
 */
public class LoggedAction extends BaseAction {
    protected int errTimes;
    protected Map<Integer, Float> errors = new HashMap<>();
    private final Map<Integer, Integer> errCounts = new HashMap<>();

    @Override
    protected void appendLog(KeyValue... keyValues) {
        super.appendLog(keyValues);
        applyEvent(keyValues);
    }

    /**
     * Only keys equal to errcode (ignoring case) with a whole-number value count; anything else is
     * skipped without touching errTimes. Every code's share is recomputed after each hit, so the
     * shares add up to one: codes 5, 5, 7 give errTimes 3 and shares 5→0.667, 7→0.333.
     */
    protected void applyEvent(KeyValue... keyValues) {
        for (KeyValue kv : keyValues) {
            if (!kv.key.equalsIgnoreCase("errcode")) {
                continue;
            }
            int code;
            try {
                code = Integer.parseInt(kv.value);
            } catch (NumberFormatException e) {
                continue;
            }
            errTimes++;
            Integer n = errCounts.get(code);
            errCounts.put(code, n == null ? 1 : n + 1);
            for (Map.Entry<Integer, Integer> e : errCounts.entrySet()) {
                errors.put(e.getKey(), e.getValue() / (float) errTimes);
            }
        }
    }

    public JSONArray errorsToJson() {
        JSONArray arr = new JSONArray();
        for (Map.Entry<Integer, Float> e : errors.entrySet()) {
            try {
                // percent holds a fraction from 0 to 1, not a percentage; an entry whose put fails
                // is left out while the rest are still added.
                arr.put(new JSONObject().put("errcode", e.getKey()).put("percent", (double) e.getValue()));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return arr;
    }

    public JSONArray getErrsJson() {
        return errorsToJson();
    }

    /**
     * Worth reporting: it failed, timed out or saw errors.
     */
    protected boolean checkValid() {
        // exception and outOfTime come from BaseAction.
        return exception || outOfTime || errTimes > 0;
    }
}
