/*
 * Holds one local media file's path, name, time, day label and encrypted flag. Only path and day
 * have getters, so the other values can be set through this class but not read back.
 */
package com.pelrelio.model;

import java.io.Serializable;

/**
 * A local capture or recording file, grouped by day.
 */
public class MediaItem implements Serializable {
    private String path;
    private String name;
    private long time;
    private String day;
    private boolean encrypted;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getDay() {
        return day;
    }

    public void setDay(String day) {
        this.day = day;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }
}
