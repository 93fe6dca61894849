package com.xm.logger_lib;

/**
 * One event, applied once to the action it is recorded into.
 */
public class OnlyOnceInfo extends KeyValue {
    public OnlyOnceInfo(String key, String value) {
        super(key, value);
    }
}
