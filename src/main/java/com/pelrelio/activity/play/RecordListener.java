/*
 * Single callback the control fragment fires on a record tap once storage access is granted.
 */
package com.pelrelio.activity.play;

public interface RecordListener {
    void onRecord();
}
