/*
 * Turns horizontal touches into a value from 0 to 1 by moving a view along a bounded range, and
 * shows a left-to-right gradient in the bounding ImageView. bind stores the views and the listener
 * and installs the touch handler. Touches go through moveThumbTo, while setProgress goes through
 * moveThumbByFraction and does not notify. At all three call sites, the ImageView stored in
 * thumbView supplies the range and the view stored in trackView is the one that moves, as the bind
 * documentation says. bind must run before setProgress and setGradientColors, which read the
 * stored views.
 */
package com.pelrelio.activity.iot;

import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class SliderController {
    private View trackView, touchView;
    private ImageView thumbView;
    OnValueChangeListener listener;
    public interface OnValueChangeListener{
        void onValueChanged(float value, boolean fromM);
    }

    /**
     * Converts a fraction into an x position on the bounding view: left 50, width 200 and fraction
     * 0.25 give x 100.
     */
    private void moveThumbByFraction(View trackView, View thumbView, float fraction, boolean trigger, boolean fromM){
        float x = trackView.getLeft() + trackView.getWidth() * fraction;
        moveThumbTo(trackView, thumbView, x, trigger, fromM);
    }

    /**
     * Clamps x to the bounding view's left and right, centers the moving view horizontally on x
     * while keeping its top and bottom, and reports the offset as a fraction of the width. For
     * example, x 100 on a range that starts at 50 with width 200 reports 0.25. Because of the
     * clamp, reported values stay between 0 and 1.
     */
    private void moveThumbTo(View trackView, View thumbView, float x, boolean trigger, boolean fromM){
        int l = trackView.getLeft(), r = trackView.getRight();
        if(x < l)
            x = l;
        else if(x > r)
            x = r;

        int renderWidth = thumbView.getWidth();
        int left = (int) (x - renderWidth/2);
        int right = left + renderWidth;
        thumbView.layout(left, thumbView.getTop(), right, thumbView.getBottom());
        // Only touch events pass trigger as true, and fromM is true only for the up event.
        if(trigger && listener!=null){
            listener.onValueChanged((x - l) / trackView.getWidth(), fromM);
        }
    }

    /**
     * 设置当前值
     * @param value 取值范围 0~1 float
     */
    public void setProgress(float value){
        // Values outside 0 to 1 are clamped to the ends of the range by moveThumbTo.
        moveThumbByFraction(thumbView, trackView, value, false, false);
    }

    /**
     * 绑定控件
     * @param touchView 用于接收触控事件
     * @param thumbView 限定滑动范围，显示渐变色
     * @param trackView 随触控位置移动
     * @param listener 监听值改变
     */
    public void bind(View touchView, ImageView thumbView, View trackView, OnValueChangeListener listener){
        this.touchView = touchView;
        this.thumbView = thumbView;
        this.trackView = trackView;
        this.listener = listener;
        this.touchView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        float x = event.getX();
                        float y = event.getY();
                        moveThumbTo(SliderController.this.thumbView, SliderController.this.trackView, x, true, false);
                        break;
                    case MotionEvent.ACTION_UP:
                        float x3 = event.getX();
                        float y3 = event.getY();
                        moveThumbTo(SliderController.this.thumbView, SliderController.this.trackView, x3, true, true);
                        break;
                }
                // Consuming ACTION_DOWN keeps the later move and up events coming; other actions,
                // such as cancel, do nothing.
                return true;
            }
        });
    }

    /**
     * 设置指示器的渐变色
     * @param gradientColors 渐变色集合
     */
    public void setGradientColors(int[] gradientColors){
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
        gradientDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        gradientDrawable.setColors(gradientColors);
        // Each call replaces the ImageView's drawable with a new linear gradient that runs from
        // left to right.
        thumbView.setImageDrawable(gradientDrawable);
    }
}
