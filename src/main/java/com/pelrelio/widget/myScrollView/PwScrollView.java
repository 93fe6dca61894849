package com.pelrelio.widget.myScrollView;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;
import android.widget.Scroller;

/**
 * Vertical ScrollView whose content can also be slid sideways: startScroll(dx, dy) moves the
 * content by dx (positive to the left) on top of earlier moves, animated; getScrollerX() is the
 * total so far, so startScroll(-getScrollerX(), 0) slides it back.
 */
public class PwScrollView extends ScrollView {
    private final Scroller scroller;

    public PwScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
    }

    public void startScroll(int dx, int dy) {
        scroller.startScroll(scroller.getFinalX(), scroller.getFinalY(), dx, dy);
        invalidate();
    }

    public int getScrollerX() {
        return scroller.getFinalX();
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        if (scroller.computeScrollOffset() && getChildCount() > 0) {
            getChildAt(0).setTranslationX(-scroller.getCurrX());
            postInvalidate();
        }
    }
}
