/*
 * Adds toggle, which sends state 0 to 1 and any other state to 0 through setState, so the updater
 * redraws the item and no tab event is fired.
 */
package com.pelrelio.widget.common.tab.tab_item;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Two-state item used as an on/off switch.
 */
public class TwoStateSwitchItemLayout extends TwoStateTabItemLayout {
    public TwoStateSwitchItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void toggle() {
        setState(getState() == 0 ? 1 : 0);
    }
}
