/*
 * Drives a circular pad: touches on one view move a thumb view that is kept inside the pad's
 * circle, and each touch reports the thumb's polar coordinates to a listener. bind stores the
 * three views and installs the touch handler, which sends every down, move and up event through
 * moveThumbWithinCircle. setPosition goes the other way: it turns polar values into pixels and
 * places the thumb without notifying anyone. bind must run before setPosition, because setPosition
 * reads the stored views.
 */
package com.pelrelio.activity.iot;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.pelrelio.myutil.PolarUtils;

public class PadController{
    private View touchView, padView, trackView;
    /**
     * Receives polar values from touch events; if it is null, the thumb still moves but nothing is
     * reported.
     */
    OnPadChangeListener listener;

    public interface OnPadChangeListener{
        /**
         * fromM is false for down and move events and true only for the up event that ends a
         * touch.
         */
        void onPadChanged(float[] polar, boolean fromM);
    }

    /**
     * Clamps (x, y) onto the pad's circle, centers thumbView there and, when trigger is set,
     * reports the point. The center and radius come from padView's left, top and width, so x and y
     * are read in the same space as getLeft and getTop. The radius is half the width whatever the
     * height is.
     */
    private void moveThumbWithinCircle(View padView, View thumbView, float x, float y, boolean trigger, boolean fromM){
        int l = padView.getLeft(), t = padView.getTop(), w = padView.getWidth(), h = padView.getHeight();
        int cx = l + w/2, cy = t + h/2, r = w / 2;

        //判断是否在圆里面
        float distance = (float) Math.sqrt(Math.pow(x-cx, 2) + Math.pow(y-cy, 2));
        // Points outside the radius are pulled back along the line to the center. With left 100,
        // top 100 and width 200, the center is (200, 200) and r is 100, so a touch at (400, 200)
        // has distance 200 and fraction 2, and lands at (300, 200).
        if(distance > r){
            float fraction = distance / r;
            x = cx + (x - cx) / fraction;
            y = cy + (y - cy) / fraction;
        }

        int renderWidth = thumbView.getWidth();
        int renderHeight = thumbView.getHeight();

        //更新Layout位置
        int left = (int) (x - renderWidth/2);
        int top = (int) (y - renderHeight/2);
        int right = left + renderWidth;
        int bottom = top + renderHeight;
        thumbView.layout(left, top, right, bottom);
        if(trigger && listener!=null){
            //更新值
            float[] polar = new float[3];
            Rect rect = new Rect();
            padView.getLocalVisibleRect(rect);
            // The point is shifted to be relative to the pad's top-left before conversion, and a
            // new three-element array is filled for each report.
            PolarUtils.toPolarCoordinates(rect, (int) x - l, (int) y - t, polar);
            listener.onPadChanged(polar, fromM);
        }
    }

    public void bind(View touchView, View padView, View trackView, OnPadChangeListener listener){
        this.touchView = touchView;
        this.padView = padView;
        this.trackView = trackView;
        this.listener = listener;
        this.touchView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // ACTION_CANCEL and other actions fall through without moving the thumb.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        float x = event.getX();
                        float y = event.getY();
                        moveThumbWithinCircle(PadController.this.padView, PadController.this.trackView, x, y, true, false);
                        break;
                    case MotionEvent.ACTION_UP:
                        float x3 = event.getX();
                        float y3 = event.getY();
                        moveThumbWithinCircle(PadController.this.padView, PadController.this.trackView, x3, y3, true, true);
                        break;
                }
                // Returning true for every event, ACTION_DOWN included, keeps the framework
                // delivering the later move and up events to this listener.
                return true;
            }
        });
    }

    /**
     * 设置面板当前位置
     * @param polar 极坐标，float array: length=3
     */
    public void setPosition(float[] polar){
        //确定极坐标位置
        int[] pixel = new int[2];
        Rect rect = new Rect();
        padView.getLocalVisibleRect(rect);
        PolarUtils.toPixelCoordinates(rect, polar, pixel);
        // The converted pixel is relative to the pad, so the pad's left and top are added back.
        // trigger is false, so moves made in code never call the listener.
        moveThumbWithinCircle(padView, trackView, pixel[0]+ padView.getLeft(), pixel[1]+ padView.getTop(), false, false);
    }
}
