/*
 * Host callback that receives the repeat code the user picks from the list dialog.
 */
package com.pelrelio.activity.iot;

public interface RepeatTypeSelectListener {
    void onRepeatTypeSelected(int type);
}
