/*
 * Keeps the starting Calendar in the fragment arguments, which the framework restores when it
 * recreates the fragment, builds a DatePickerDialog from it, and on a pick writes the chosen year,
 * month and day into the calendar read from those arguments before handing it to the host.
 */
package com.pelrelio.widget;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * Date picker starting at the given day. The picked day (the time of day kept from the given
 * calendar) goes to the host activity's OnDateSetListener.onDatePicked with tag 0.
 */
public class CalendarDialogFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
    private static final String ARG_CALENDAR = "arg_calendar";

    public static DialogFragment newInstance(Calendar calendar) {
        CalendarDialogFragment fragment = new CalendarDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_CALENDAR, calendar);
        fragment.setArguments(args);
        return fragment;
    }

    private Calendar getCalendar() {
        return (Calendar) getArguments().getSerializable(ARG_CALENDAR);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar c = getCalendar();
        // Calendar.MONTH is 0-based like DatePickerDialog's month, so no adjustment is needed;
        // March goes in as 2 and comes back as 2.
        return new DatePickerDialog(getActivity(), this, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        Calendar c = getCalendar();
        // set(year, month, day) leaves hour, minute and second untouched, which is how the time of
        // day is kept.
        c.set(year, month, dayOfMonth);
        // A host that is not an OnDateSetListener gets nothing, and the pick is dropped.
        if (getActivity() instanceof OnDateSetListener) {
            ((OnDateSetListener) getActivity()).onDatePicked(0, c);
        }
    }
}
