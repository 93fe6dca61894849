/*
 * Refits the text size whenever the width or the text changes. The fit starts from maxTextSize and
 * shrinks one pixel at a time until the measured text fits inside the padding, stopping at half of
 * maxTextSize. maxTextSize is reset only by the constructor and the setTextSize override, so the
 * sizes chosen by refit never become the new maximum.
 */
package com.pelrelio.myview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * One-line TextView that shrinks its text size, down to half the size it was given, until the
 * text fits its width.
 */
public class AutoFitTextView extends TextView {
    private float maxTextSize;

    public AutoFitTextView(Context context) {
        this(context, null);
    }

    public AutoFitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        maxTextSize = getTextSize();
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        maxTextSize = getTextSize();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        refit(w);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        refit(getWidth());
    }

    private void refit(int width) {
        int available = width - getPaddingLeft() - getPaddingRight();
        // Before layout the width is 0, so nothing is fitted; onSizeChanged calls refit again once
        // the width is known.
        if (available <= 0 || maxTextSize == 0) {
            return;
        }
        float size = maxTextSize;
        getPaint().setTextSize(size);
        // For example, with a maximum of 40 px the size never goes below 20 px, and text still too
        // wide at 20 px overflows.
        while (size > maxTextSize / 2 && getPaint().measureText(getText().toString()) > available) {
            size -= 1;
            getPaint().setTextSize(size);
        }
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }
}
