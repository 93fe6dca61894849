/*
 * Draws levelCount equal-width cells across the view and maps touch x to a level. The current
 * level is both the highlighted cell and what a touch is compared with, so the listener fires only
 * when the touched cell differs from it. setCurrentLevel changes the level without notifying the
 * listener.
 */
package com.pelrelio.widget.myScrollView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.pelrelio.R;

/**
 * Level picker: a row of cells numbered 1 to the level count. The current level's cell is
 * highlighted; touching or sliding over a cell selects its level and reports it.
 */
public class LevelScrollView extends View {

    public interface OnSelectListener {
        void onSelect(int level);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int levelCount = 1;
    private int currentLevel;
    private OnSelectListener listener;

    public LevelScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setLevel(int levelCount) {
        this.levelCount = levelCount;
        invalidate();
    }

    public void setCurrentLevel(int level) {
        currentLevel = level;
        invalidate();
    }

    public void setOnSelectListener(OnSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Cell index from x, clamped to 1..levelCount: with width 500 and 5 levels, x = 230 gives
        // 230*5/500 = 2.3, so level 3; x = -10 gives -0.1, cast to 0, so level 1.
        int level = Math.max(1, Math.min(levelCount, (int) (event.getX() * levelCount / getWidth()) + 1));
        if (level != currentLevel) {
            setCurrentLevel(level);
            if (listener != null) {
                listener.onSelect(level);
            }
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cell = getWidth() / (float) levelCount;
        float padding = getHeight() / 6f;
        paint.setTextSize(getHeight() / 3f);
        for (int i = 1; i <= levelCount; i++) {
            boolean current = i == currentLevel;
            paint.setColor(getResources().getColor(current ? R.color.color_primary : R.color.color_btn_disable));
            // Each cell leaves padding/2 on both sides and padding above and below; the label is
            // centred vertically by shifting it by half of ascent plus descent.
            canvas.drawRect((i - 1) * cell + padding / 2, padding, i * cell - padding / 2, getHeight() - padding, paint);
            paint.setColor(getResources().getColor(current ? R.color.color_white : R.color.color_text_privary));
            canvas.drawText(String.valueOf(i), (i - 0.5f) * cell, getHeight() / 2f - (paint.ascent() + paint.descent()) / 2, paint);
        }
    }
}
