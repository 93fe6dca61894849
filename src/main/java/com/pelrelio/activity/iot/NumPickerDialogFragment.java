/*
 * Wraps a NumberPicker in an AlertDialog. The start value travels in the arguments bundle under
 * "arg_value", and only the confirm button reports a value.
 */
package com.pelrelio.activity.iot;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.widget.NumberPicker;

import com.pelrelio.R;

/**
 * Picks a number of minutes from 1 to 60, starting at the given value. The choice goes to the
 * host activity's PositionCallback.
 */
public class NumPickerDialogFragment extends DialogFragment {

    public static DialogFragment newInstance(int value) {
        NumPickerDialogFragment frag = new NumPickerDialogFragment();
        Bundle b = new Bundle();
        // Kept in arguments rather than a field because the framework re-creates fragments with
        // the no-argument constructor and restores only their arguments.
        b.putInt("arg_value", value);
        frag.setArguments(b);
        return frag;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final NumberPicker picker = new NumberPicker(getActivity());
        picker.setMinValue(1);
        picker.setMaxValue(60);
        // The range is set before the start value, which is meant to lie within 1 to 60.
        picker.setValue(getArguments().getInt("arg_value"));
        return new AlertDialog.Builder(getActivity())
                .setView(picker)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A host that is not a PositionCallback gets nothing.
                        if (getActivity() instanceof PositionCallback) {
                            ((PositionCallback) getActivity()).onPositionChanged(picker.getValue());
                        }
                    }
                }).create();
    }
}
