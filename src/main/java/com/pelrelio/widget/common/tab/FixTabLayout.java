package com.pelrelio.widget.common.tab;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Holder of a fixed row of tab items, inflated into it by the screen.
 */
public class FixTabLayout extends FrameLayout {
    public FixTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
