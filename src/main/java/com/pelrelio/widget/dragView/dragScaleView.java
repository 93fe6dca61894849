package com.pelrelio.widget.dragView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Frame inside a FrameLayout that the user moves by dragging its middle and resizes by dragging
 * an edge or corner (within EDGE dp of it). It stays inside the parent and no smaller than
 * 2 * EDGE dp. Each change is reported in parent pixels to the LocationListener.
 */
public class dragScaleView extends View {

    public interface LocationListener {
        void onLocationChanged(int left, int top, int right, int bottom);
    }

    private static final int EDGE = 24;
    private final int edge;
    private LocationListener listener;
    private float lastX;
    private float lastY;
    private boolean dragLeft;
    private boolean dragTop;
    private boolean dragRight;
    private boolean dragBottom;

    public dragScaleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        edge = (int) (EDGE * context.getResources().getDisplayMetrics().density);
    }

    public void setLocationListener(LocationListener listener) {
        this.listener = listener;
    }

    /**
     * Places the frame at these parent coordinates.
     */
    public void setLocation(int left, int top, int right, int bottom) {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(right - left, bottom - top);
        lp.gravity = Gravity.LEFT | Gravity.TOP;
        lp.leftMargin = left;
        lp.topMargin = top;
        setLayoutParams(lp);
    }

    /**
     * Drops the listener; the frame reports nothing more.
     */
    public void release() {
        listener = null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragLeft = event.getX() < edge;
                dragTop = event.getY() < edge;
                dragRight = event.getX() > getWidth() - edge;
                dragBottom = event.getY() > getHeight() - edge;
                break;
            case MotionEvent.ACTION_MOVE:
                int dx = (int) (event.getRawX() - lastX);
                int dy = (int) (event.getRawY() - lastY);
                boolean move = !(dragLeft || dragTop || dragRight || dragBottom);
                View parent = (View) getParent();
                int left = getLeft() + (move || dragLeft ? dx : 0);
                int top = getTop() + (move || dragTop ? dy : 0);
                int right = getRight() + (move || dragRight ? dx : 0);
                int bottom = getBottom() + (move || dragBottom ? dy : 0);
                if (left < 0 || top < 0 || right > parent.getWidth() || bottom > parent.getHeight()
                        || right - left < 2 * edge || bottom - top < 2 * edge) {
                    break;
                }
                layout(left, top, right, bottom);
                setLocation(left, top, right, bottom);
                if (listener != null) {
                    listener.onLocationChanged(left, top, right, bottom);
                }
                break;
        }
        lastX = event.getRawX();
        lastY = event.getRawY();
        return true;
    }
}
