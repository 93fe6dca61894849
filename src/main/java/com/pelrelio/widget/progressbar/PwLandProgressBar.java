/*
 * Draws the progress held in PwProgressBar as two rounded rectangles over one rect: the full-width
 * track, then the same shape cut at width times fraction(). Its only own state is whether the
 * percentage text is shown.
 */
package com.pelrelio.widget.progressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.pelrelio.R;

/**
 * Horizontal progress bar: a grey track filled from the left in the primary colour, optionally
 * with the percentage drawn in the middle.
 */
public class PwLandProgressBar extends PwProgressBar {
    private final RectF rect = new RectF();
    private boolean textVisible;

    public PwLandProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getProgress() {
        return progress;
    }

    public void setTextVisible(boolean visible) {
        textVisible = visible;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // Asks for 240 x 16 dp, limited by the parent's measure specs through resolveSize.
        setMeasuredDimension(resolveSize((int) (240 * density), widthMeasureSpec), resolveSize((int) (16 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float h = getHeight();
        float fraction = fraction();
        paint.setColor(getResources().getColor(R.color.color_btn_disable));
        rect.set(0, 0, getWidth(), h);
        canvas.drawRoundRect(rect, h / 2, h / 2, paint);
        paint.setColor(getResources().getColor(R.color.color_primary));
        // At width 300 and fraction 0.25 the fill ends at 75 px; at fraction 0 the fill rectangle
        // is empty.
        rect.right = getWidth() * fraction;
        canvas.drawRoundRect(rect, h / 2, h / 2, paint);
        if (textVisible) {
            paint.setColor(getResources().getColor(R.color.color_white));
            paint.setTextSize(h * 0.7f);
            // The percentage is truncated, so 0.999 shows 99%; subtracting half of ascent plus
            // descent centres the text vertically.
            canvas.drawText((int) (fraction * 100) + "%", getWidth() / 2f, h / 2 - (paint.ascent() + paint.descent()) / 2, paint);
        }
    }
}
