package com.pelrelio.widget.common.tab.tab_item;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Tab item with the states 0 (off) and 1 (on).
 */
public class TwoStateTabItemLayout extends StateControlTabItemLayout {
    public TwoStateTabItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
