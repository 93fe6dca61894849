package com.pelrelio.widget.editview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * One-line text that runs from right to left across the screen while scrolling is on, starting
 * again once it has left the screen. init measures the text and the screen width.
 */
public class AutoScrollTextView extends TextView {
    private float textWidth;
    private float screenWidth;
    private float offset;
    private boolean scrolling;

    public AutoScrollTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(WindowManager windowManager) {
        textWidth = getPaint().measureText(getText().toString());
        screenWidth = windowManager.getDefaultDisplay().getWidth();
        offset = 0;
    }

    public void startScroll() {
        scrolling = true;
        invalidate();
    }

    public void stopScroll() {
        scrolling = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!scrolling) {
            super.onDraw(canvas);
            return;
        }
        getPaint().setColor(getCurrentTextColor());
        canvas.drawText(getText().toString(), screenWidth - offset, getBaseline(), getPaint());
        offset += 2;
        if (offset > screenWidth + textWidth) {
            offset = 0;
        }
        invalidate();
    }
}
