package com.pelrelio.widget.click;

import android.view.View;

import com.pelrelio.widget.listener.ClickListenerWrapper;

/**
 * ClickListenerWrapper under the name some callers use.
 */
public class ClickGuard extends ClickListenerWrapper {
    public ClickGuard(View.OnClickListener listener) {
        super(listener);
    }
}
