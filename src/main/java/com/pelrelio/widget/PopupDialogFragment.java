package com.pelrelio.widget;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;

import com.pelrelio.R;

/**
 * Dialog fragment showing one layout at the given gravity. Subclasses reach the inflated layout
 * through contentView once super.onCreateDialog has run.
 */
public class PopupDialogFragment extends DialogFragment {
    private static final String ARG_LAYOUT = "arg_layout";
    private static final String ARG_GRAVITY = "arg_gravity";
    protected View contentView;

    /**
     * Creates the arguments bundle, so call it before adding other arguments.
     */
    public void setContentLayout(int layoutId, int gravity) {
        Bundle args = new Bundle();
        args.putInt(ARG_LAYOUT, layoutId);
        args.putInt(ARG_GRAVITY, gravity);
        setArguments(args);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.PwDialog);
        contentView = LayoutInflater.from(getActivity()).inflate(getArguments().getInt(ARG_LAYOUT), null);
        dialog.setContentView(contentView);
        dialog.getWindow().setGravity(getArguments().getInt(ARG_GRAVITY));
        return dialog;
    }
}
