/*
 * Draws the shared progress as a ring inside the square formed by the view's smaller side,
 * anchored at the top-left: a grey full circle, then a primary-colour arc of fraction() times 360
 * degrees, then the truncated percentage.
 */
package com.pelrelio.widget.progressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.pelrelio.R;

/**
 * Ring progress bar with the percentage in the middle. The arc starts at the top and runs
 * clockwise, or anticlockwise when reversed.
 */
public class PwRoundProgressBar extends PwProgressBar {
    private final RectF oval = new RectF();
    private boolean reverse;

    public PwRoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setReverse(boolean reverse) {
        this.reverse = reverse;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        float stroke = size / 12;
        float fraction = fraction();
        // The oval is inset by half the stroke so the thick stroke stays inside the square; at
        // size 120 the stroke is 10 and the oval spans 5 to 115.
        oval.set(stroke / 2, stroke / 2, size - stroke / 2, size - stroke / 2);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(getResources().getColor(R.color.color_btn_disable));
        canvas.drawOval(oval, paint);
        paint.setColor(getResources().getColor(R.color.color_primary));
        // -90 degrees is the top of the oval; a negative sweep runs anticlockwise.
        canvas.drawArc(oval, -90, (reverse ? -360 : 360) * fraction, false, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(size / 4);
        canvas.drawText((int) (fraction * 100) + "%", size / 2, size / 2 - (paint.ascent() + paint.descent()) / 2, paint);
    }
}
