package com.pelrelio.widget.progressbar;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * What the horizontal and the ring progress bar share: progress out of max, and one paint.
 */
abstract class PwProgressBar extends View {
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int max = 100;
    int progress;

    PwProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    /** The part done, from 0 to 1. */
    float fraction() {
        return max > 0 ? Math.min(1f, progress / (float) max) : 0;
    }
}
