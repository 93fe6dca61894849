package com.pelrelio.widget.listener;

import android.os.SystemClock;
import android.view.View;

/**
 * Passes clicks on to the wrapped listener, dropping any that follow the last passed one within
 * 500 ms (double taps would otherwise open a screen or dialog twice).
 */
public class ClickListenerWrapper implements View.OnClickListener {
    private static final long MIN_INTERVAL = 500;
    private final View.OnClickListener listener;
    private long lastClickTime;

    public ClickListenerWrapper(View.OnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClickTime < MIN_INTERVAL) {
            return;
        }
        lastClickTime = now;
        listener.onClick(v);
    }
}
