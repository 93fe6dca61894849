package com.pelrelio.widget;

import java.util.Calendar;

/**
 * Host of CalendarDialogFragment and TimePickerDialogFragment. tag is the number the fragment was
 * created with; times are seconds after midnight. Hosts override the methods they use; a picked
 * time arrives at onTimeIntervalSet and, unless that is overridden, at onDateSet.
 */
public interface OnDateSetListener {
    default void onTimeIntervalSet(int tag, int seconds) {
        onDateSet(tag, seconds);
    }

    default void onDateSet(int tag, int seconds) {
    }

    default void onDatePicked(int tag, Calendar calendar) {
    }
}
