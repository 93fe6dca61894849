package com.pelrelio.widget.HighLight;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Guide overlay. show() covers the anchor (a ViewGroup, normally the screen's root) with a dark
 * layer that leaves the highlighted rectangles clear, and adds each tip layout at the margins its
 * layout listener fills in: a bottom or right margin places the tip from that edge. The first touch
 * removes the overlay and calls the dismiss listener; with intercept on (the default) that touch
 * goes no further.
 */
public class HighLight {

    public interface HighLightDismissListener {
        void onDismiss();
    }

    /**
     * Gets the highlighted rectangle's left and top in the anchor, the rectangle, and the options
     * to fill. Implementers override either method; HighLight calls onPosition.
     */
    public interface HighLightLayoutListener {
        default void onPosition(float left, float top, RectF rect, HighLightOptions options) {
            getPos(left, top, rect, options);
        }

        default void getPos(float left, float top, RectF rect, HighLightOptions options) {
        }
    }

    public static class HighLightOptions {
        public float leftMargin;
        public float topMargin;
        public float rightMargin;
        public float bottomMargin;
    }

    private static class Item {
        RectF rect;
        int layoutId;
        HighLightLayoutListener listener;
    }

    private final Context context;
    private final List<Item> items = new ArrayList<>();
    private View anchor;
    private boolean intercept = true;
    private HighLightDismissListener dismissListener;
    private FrameLayout overlay;

    public HighLight(Context context) {
        this.context = context;
    }

    public HighLight anchor(View anchor) {
        this.anchor = anchor;
        return this;
    }

    public HighLight setAnchor(View anchor) {
        return anchor(anchor);
    }

    public HighLight setInterceptTouch(boolean intercept) {
        this.intercept = intercept;
        return this;
    }

    public HighLight setIntercept(boolean intercept) {
        return setInterceptTouch(intercept);
    }

    public HighLight setDismissListener(HighLightDismissListener listener) {
        dismissListener = listener;
        return this;
    }

    public HighLight setOnDismissListener(HighLightDismissListener listener) {
        return setDismissListener(listener);
    }

    /**
     * Highlights the view; set the anchor first.
     */
    public HighLight addHighLight(View view, int layoutId, HighLightLayoutListener listener) {
        return addHighLight(view.getId(), new RectF(new ViewRectCalculator(context).getRectInParent(anchor, view)), layoutId, listener);
    }

    /**
     * Highlights rect, given in the anchor's coordinates (the view id is not used).
     */
    public HighLight addHighLight(int viewId, RectF rect, int layoutId, HighLightLayoutListener listener) {
        Item item = new Item();
        item.rect = rect;
        item.layoutId = layoutId;
        item.listener = listener;
        items.add(item);
        return this;
    }

    /**
     * Forgets the highlights added so far.
     */
    public HighLight reset() {
        items.clear();
        return this;
    }

    /**
     * Removes the overlay if shown, without calling the dismiss listener.
     */
    public HighLight clear() {
        if (overlay != null) {
            ((ViewGroup) overlay.getParent()).removeView(overlay);
            overlay = null;
        }
        return this;
    }

    public void show() {
        clear();
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        overlay = new FrameLayout(context) {
            @Override
            protected void dispatchDraw(Canvas canvas) {
                int layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
                canvas.drawColor(0xB0000000);
                for (Item item : items) {
                    canvas.drawRoundRect(item.rect, 8, 8, paint);
                }
                canvas.restoreToCount(layer);
                super.dispatchDraw(canvas);
            }
        };
        for (Item item : items) {
            View tip = LayoutInflater.from(context).inflate(item.layoutId, overlay, false);
            HighLightOptions options = new HighLightOptions();
            if (item.listener != null) {
                item.listener.onPosition(item.rect.left, item.rect.top, item.rect, options);
            }
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.gravity = (options.bottomMargin != 0 ? Gravity.BOTTOM : Gravity.TOP) | (options.rightMargin != 0 ? Gravity.RIGHT : Gravity.LEFT);
            lp.setMargins((int) options.leftMargin, (int) options.topMargin, (int) options.rightMargin, (int) options.bottomMargin);
            overlay.addView(tip, lp);
        }
        overlay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    clear();
                    if (dismissListener != null) {
                        dismissListener.onDismiss();
                    }
                }
                return intercept;
            }
        });
        ((ViewGroup) anchor).addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
