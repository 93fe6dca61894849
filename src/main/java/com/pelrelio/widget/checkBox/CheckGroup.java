/*
 * Binds a CheckGroup2 model to a ListView through an inner adapter that reads each row's text and
 * checked state from the model. The click listener changes the model, asks the adapter to redraw,
 * and then notifies the CheckGroupListener. onMeasure makes the list take the full height of its
 * rows.
 */
package com.pelrelio.widget.checkBox;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.pelrelio.widget.checkBox.model.CheckGroup2;

/**
 * A list of checkable options shown at full height (it sits inside scrolling pages). A tap toggles
 * the option, or in single mode checks only it, and reports the tapped position. Setting the
 * options with setOptionWrapper reports nothing.
 */
public class CheckGroup extends ListView {

    /**
     * Implementers override either method; the group calls onChanged.
     */
    public interface CheckGroupListener {
        /**
         * The default passes to onCheckChanged, so an implementer who overrides only
         * onCheckChanged still hears taps, while overriding onChanged bypasses it.
         */
        default void onChanged(AdapterView<?> parent, View view, int position) {
            onCheckChanged(parent, view, position);
        }

        default void onCheckChanged(AdapterView<?> parent, View view, int position) {
        }
    }

    private CheckGroup2 options;
    private CheckGroupListener listener;
    private final BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            // With no model yet there are zero rows, so the list can be laid out before
            // setOptionWrapper runs.
            return options == null ? 0 : options.size();
        }

        @Override
        public Object getItem(int position) {
            return options.getText(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when there is one; otherwise it inflates the platform
            // multiple-choice row, whose root is the CheckedTextView the cast expects.
            CheckedTextView view = (CheckedTextView) (convertView != null ? convertView
                    : inflate(getContext(), android.R.layout.simple_list_item_multiple_choice, null));
            view.setText(options.getText(position));
            // The checked state comes from the model, not from ListView's own choice mode, so
            // every redraw shows the model.
            view.setChecked(options.isChecked(position));
            return view;
        }
    };

    public CheckGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAdapter(adapter);
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In single mode every index is cleared before the tapped one is checked; with
                // options 0 to 2 and 1 checked, tapping 2 leaves only 2 checked.
                if (options.isSingle()) {
                    for (int i = 0; i < options.size(); i++) {
                        options.uncheck(i);
                    }
                    options.check(position);
                } else if (options.isChecked(position)) {
                    options.uncheck(position);
                } else {
                    options.check(position);
                }
                // Rows are redrawn from the changed model, because the adapter does not watch the
                // model by itself.
                adapter.notifyDataSetChanged();
                if (listener != null) {
                    listener.onChanged(parent, view, position);
                }
            }
        });
    }

    public void setOptionWrapper(CheckGroup2 options) {
        this.options = options;
        // Redraws the rows for the new model; the listener is not called here.
        adapter.notifyDataSetChanged();
    }

    public void setOnChangeListener(CheckGroupListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Replaces the parent's height limit with a very large AT_MOST that still fits
        // MeasureSpec's size bits, so ListView measures every row and takes their total height
        // instead of scrolling.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
