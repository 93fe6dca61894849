/*
 * Draws evenly spaced lines across its own bounds in semi-transparent white; the view keeps no
 * state beyond its paint and works from its current width and height on every draw.
 */
package com.pelrelio.widget.img;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Grid laid over the video while the alarm area is set, dividing it into 4 x 4 cells.
 */
public class AreaSetView extends View {
    private static final int CELLS = 4;
    private final Paint paint = new Paint();

    public AreaSetView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.argb(128, 255, 255, 255));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (int i = 1; i < CELLS; i++) {
            // With CELLS 4 and width 400, i = 1..3 gives x = 100, 200, 300; the edges at 0 and 400
            // are never drawn.
            float x = getWidth() * i / (float) CELLS;
            float y = getHeight() * i / (float) CELLS;
            canvas.drawLine(x, 0, x, getHeight(), paint);
            canvas.drawLine(0, y, getWidth(), y, paint);
        }
    }
}
