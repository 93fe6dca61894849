package com.pelrelio.widget;

/**
 * Host of TimePickerDialogFragment; it gets the picked time here rather than through
 * OnDateSetListener.
 */
public interface OnTimeSetListener {
    /**
     * type is the number the picker was created with; timeInSec is seconds after midnight.
     */
    void onTimePicked(int type, int timeInSec);
}
