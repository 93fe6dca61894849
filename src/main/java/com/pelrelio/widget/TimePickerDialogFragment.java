package com.pelrelio.widget;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * 24-hour time picker starting at the current time. The picked time goes to the host activity as
 * seconds after midnight, with the tag given to newInstance: to OnTimeSetListener.onTimePicked if
 * the host is one, else to OnDateSetListener.onTimeIntervalSet.
 */
public class TimePickerDialogFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
    private static final String ARG_TAG = "arg_tag";

    public static DialogFragment newInstance(int tag) {
        TimePickerDialogFragment fragment = new TimePickerDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TAG, tag);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar now = Calendar.getInstance();
        return new TimePickerDialog(getActivity(), this, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), true);
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        int tag = getArguments().getInt(ARG_TAG);
        int seconds = hourOfDay * 3600 + minute * 60;
        if (getActivity() instanceof OnTimeSetListener) {
            ((OnTimeSetListener) getActivity()).onTimePicked(tag, seconds);
        } else if (getActivity() instanceof OnDateSetListener) {
            ((OnDateSetListener) getActivity()).onTimeIntervalSet(tag, seconds);
        }
    }
}
