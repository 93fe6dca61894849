/*
 * The dialog opens with no day ticked and keeps the ticks only in the checked array; cancel, or
 * confirm with no day ticked, reports nothing.
 */
package com.pelrelio.activity.iot;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.pelrelio.R;

import java.util.ArrayList;

/**
 * Lets the user tick weekdays. The rows follow RepeatTypeUtil.getWeekdayLabels, Sunday first;
 * the chosen days go to the host's RepeatTypeSelectListener as a mask (bit 0 Monday .. bit 6
 * Sunday).
 */
public class CustomDayListDialogFragment extends DialogFragment {

    public static DialogFragment newInstance() {
        return new CustomDayListDialogFragment();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ArrayList<Integer> labels = RepeatTypeUtil.getWeekdayLabels();
        // One row per label; the mask mapping below matches seven rows in Sunday-first order.
        String[] days = new String[labels.size()];
        for (int i = 0; i < days.length; i++) {
            days[i] = getString(labels.get(i));
        }
        // Given to the builder as the start state and updated by the click listener, so confirm
        // reads the final ticks.
        final boolean[] checked = new boolean[days.length];
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.iot_repeat_type_custom)
                .setMultiChoiceItems(days, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        checked[which] = isChecked;
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Example: ticking Sunday and Tuesday sets rows 0 and 2, which become bits
                        // 6 and 1, so the mask is 64 + 2 = 66.
                        int mask = 0;
                        for (int i = 0; i < checked.length; i++) {
                            // Row 0 is Sunday (bit 6); rows 1 to 6 are Monday to Saturday.
                            if (checked[i]) mask |= 1 << (i == 0 ? 6 : i - 1);
                        }
                        // Nothing is reported for an empty choice, nor to a host that does not
                        // implement RepeatTypeSelectListener.
                        if (mask != 0 && getActivity() instanceof RepeatTypeSelectListener) {
                            ((RepeatTypeSelectListener) getActivity()).onRepeatTypeSelected(mask);
                        }
                    }
                }).create();
    }
}
