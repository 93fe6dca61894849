package com.pelrelio.widget.switchbtn;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.pelrelio.R;

/**
 * On/off switch: a rounded track, primary colour when on and grey when off, with a white knob on
 * the right or left and optionally the ON/OFF text. A tap flips it and reports the new state;
 * setState only redraws and reports nothing, so code can show loaded or reverted states without
 * triggering a save.
 */
public class PwSwitch extends View {

    /**
     * Implementers override either method; the switch calls onStateChanged.
     */
    public interface OnStateChangeListener {
        default void onStateChanged(boolean state) {
            onStateChange(state);
        }

        default void onStateChange(boolean state) {
        }
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private boolean state;
    private boolean touchEnable = true;
    private boolean isDrawText = true;
    private OnStateChangeListener listener;

    public PwSwitch(Context context) {
        this(context, null);
    }

    public PwSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public boolean getState() {
        return state;
    }

    public void setState(boolean state) {
        this.state = state;
        invalidate();
    }

    /**
     * Sets the state and reports it to the listener.
     */
    public void changeState(boolean state) {
        setState(state);
        if (listener != null) {
            listener.onStateChanged(state);
        }
    }

    /**
     * With touch disabled, taps are ignored and only code changes the switch.
     */
    public void setTouchEnable(boolean touchEnable) {
        this.touchEnable = touchEnable;
    }

    public void setIsDrawText(boolean isDrawText) {
        this.isDrawText = isDrawText;
        invalidate();
    }

    public void setOnStateChangeListener(OnStateChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize((int) (56 * density), widthMeasureSpec), resolveSize((int) (30 * density), heightMeasureSpec));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnable || !isEnabled()) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            changeState(!state);
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        float radius = h / 2;
        paint.setColor(getResources().getColor(state ? R.color.color_primary : R.color.color_btn_disable));
        paint.setAlpha(isEnabled() ? 255 : 128);
        rect.set(0, 0, w, h);
        canvas.drawRoundRect(rect, radius, radius, paint);
        float knobX = state ? w - radius : radius;
        paint.setColor(Color.WHITE);
        canvas.drawCircle(knobX, radius, radius - 3, paint);
        if (isDrawText) {
            paint.setTextSize(h * 0.4f);
            canvas.drawText(state ? "ON" : "OFF", state ? (w - h) / 2 : w - (w - h) / 2, radius - (paint.ascent() + paint.descent()) / 2, paint);
        }
    }
}
