package com.pelrelio.activity.play;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Root of the play screens; remembers when the user last touched the screen (creation counts as
 * a touch), so a dropped stream only closes a screen left idle.
 */
public class PlayRootFrameLayout extends FrameLayout {
    private long lastTouchTime = System.currentTimeMillis();

    public PlayRootFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        lastTouchTime = System.currentTimeMillis();
        return super.dispatchTouchEvent(ev);
    }

    public long getLastTouchTime() {
        return lastTouchTime;
    }
}
