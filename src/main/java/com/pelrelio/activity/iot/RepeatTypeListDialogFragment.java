/*
 * Shows a centered popup that lists the repeat types from RepeatTypeUtil and marks the current one
 * with a check. Picking a row either hands the chosen repeat code to the host context or, for the
 * last row, opens the custom-day dialog. newInstance stores the preselected row index in the
 * arguments and onCreate reads it back. onCreateDialog then wires a RecyclerView adapter over the
 * shared label list and a cancel button. Every choice, cancel and the custom row included,
 * dismisses this dialog.
 */
package com.pelrelio.activity.iot;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelrelio.R;
import com.pelrelio.widget.PopupDialogFragment;
import com.pelrelio.widget.common.recycleview.DividerItemDecoration;

import java.util.ArrayList;

public class RepeatTypeListDialogFragment extends PopupDialogFragment {
    /**
     * Row index that gets the check mark. Any value that matches none of the rows before the last,
     * such as -1, shows no check.
     */
    int position = -1;
    /**
     * Taken from the host context in onAttach; it stays null when the host does not implement
     * RepeatTypeSelectListener.
     */
    RepeatTypeSelectListener listener;
    DialogViews views;


    public static DialogFragment newInstance(int pos) {
        RepeatTypeListDialogFragment frag = new RepeatTypeListDialogFragment();
        frag.setContentLayout(R.layout.common_dialog_list, Gravity.CENTER);
        // getArguments() must already be non-null here, or putInt throws; onCreate reads the index
        // back.
        frag.getArguments().putInt("arg_pos", pos);
        return frag;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement the interface throws ClassCastException, which is
            // swallowed and leaves listener null.
            listener = (RepeatTypeSelectListener) context;
        } catch (Exception e) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The index is read from the arguments, so it comes back when the fragment is recreated
        // from its saved arguments.
        position = getArguments().getInt("arg_pos");
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // contentView is searched for views only after super.onCreateDialog has returned.
        views = new DialogViews(contentView);
        //条目列表
        views.recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter keeps the list returned by getRepeatTypeLabels itself, so the row order is
        // exactly the index order that toRepeatCode expects for 0 to 4.
        RepeatTypeAdapter adapter = new RepeatTypeAdapter(getContext(), RepeatTypeUtil.getRepeatTypeLabels());
        views.recyclerView.setAdapter(adapter);
        views.recyclerView.setItemAnimator(new DefaultItemAnimator());
        views.recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), 1));
        //取消按钮
        views.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return dialog;
    }

    /**
     * Holds the row container that takes clicks, the label, and the trailing icon, which shows
     * either a check or an arrow.
     */
    private static class RepeatTypeItemHolder extends RecyclerView.ViewHolder {
        private LinearLayout itemLayout;
        private TextView textView;
        private ImageView arrowView;

        public RepeatTypeItemHolder(View itemView) {
            super(itemView);
            itemLayout = itemView.findViewById(R.id.vItemAll);
            textView = itemView.findViewById(R.id.vText);
            arrowView = itemView.findViewById(R.id.vArrow);
        }
    }

    private static class DialogViews {
        private LinearLayout allLayout;
        private TextView titleView;
        private RecyclerView recyclerView;
        private Button cancelButton;

        public DialogViews(View parent) {
            allLayout = parent.findViewById(R.id.vAll);
            titleView = parent.findViewById(R.id.tv_title);
            recyclerView = parent.findViewById(R.id.vRecyclerView);
            cancelButton = parent.findViewById(R.id.vCancel);
        }
    }

    /**
     * An inner class, because its rows read the outer selected position, start the custom dialog
     * through getActivity and call dismiss.
     */
    class RepeatTypeAdapter extends RecyclerView.Adapter<RepeatTypeItemHolder> {

        Context context;
        ArrayList<Integer> labelIds;

        public RepeatTypeAdapter(Context context, ArrayList<Integer> labels) {
            this.context = context;
            labelIds = labels;
            // A null label list becomes an empty list, so getItemCount returns 0 instead of
            // throwing.
            if (labelIds == null) {
                labelIds = new ArrayList<>();
            }
        }

        @Override
        public int getItemCount() {
            return labelIds.size();
        }

        @Override
        public RepeatTypeItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }

        public RepeatTypeItemHolder createItemHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(context).inflate(R.layout.common_list_item, parent, false);
            return new RepeatTypeItemHolder(v);
        }

        @Override
        public void onBindViewHolder(RepeatTypeItemHolder holder, int position) {
            bindItemView(holder, position);
        }

        public void bindItemView(RepeatTypeItemHolder holder, final int position) {
            // The last row is the custom entry. It always shows a right arrow; a click shows
            // CustomDayListDialogFragment in a fade transaction and dismisses this dialog without
            // calling the listener.
            if (position == labelIds.size() - 1) {
                holder.arrowView.setImageResource(R.drawable.arrow_right);
                holder.arrowView.setVisibility(View.VISIBLE);
                // A new click listener is set on each bind because holders are reused for other
                // rows and each listener captures its own row's position.
                holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogFragment customDateDialog = CustomDayListDialogFragment.newInstance();
                        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                        customDateDialog.show(ft, "custom");
                        dismiss();
                    }
                });
            } else {
                holder.arrowView.setImageResource(R.drawable.check);
                // The parameter position hides the field, so the outer selection is reached
                // through RepeatTypeListDialogFragment.this. INVISIBLE keeps the icon's space even
                // when no check shows.
                holder.arrowView.setVisibility(position == RepeatTypeListDialogFragment.this.position ? View.VISIBLE : View.INVISIBLE);
                holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The row index becomes a repeat code, for example row 2 gives 31. The
                        // listener is called before dismiss, and it is reached even if onAttach
                        // left it null.
                        int repeatType = RepeatTypeUtil.toRepeatCode(position);
                        listener.onRepeatTypeSelected(repeatType);
                        dismiss();
                    }
                });
            }
            //设置文字
            Resources res = RepeatTypeListDialogFragment.this.getResources();
            // labelIds holds string resource ids, which are resolved through the fragment's
            // resources each time a row is bound.
            holder.textView.setText(res.getString(labelIds.get(position)));
        }
    }

}
