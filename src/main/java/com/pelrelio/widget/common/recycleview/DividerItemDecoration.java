package com.pelrelio.widget.common.recycleview;

import android.content.Context;

/**
 * List divider; orientation 1 is vertical (a line under each row), 0 horizontal.
 */
public class DividerItemDecoration extends android.support.v7.widget.DividerItemDecoration {
    public DividerItemDecoration(Context context, int orientation) {
        super(context, orientation);
    }
}
