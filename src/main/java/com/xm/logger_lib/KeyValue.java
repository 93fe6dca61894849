/*
 * Public, mutable key/value strings passed as event parameters to actions.
 */
package com.xm.logger_lib;

/**
 * 传递日志参数的键值对
 */
public class KeyValue {
    public String key;
    public String value;
    public KeyValue(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
