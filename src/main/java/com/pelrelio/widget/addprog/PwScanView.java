/*
 * Radar-style scanner that draws a disc filled with a sweep gradient, running from the configured
 * color to transparent, and rotates it while scanning. startScanning sets running and posts
 * message 2 to ScanHandler. The handler lowers rotation by 3 degrees, invalidates the view and
 * reposts itself every 50 ms until stop clears running and removes pending messages. onSizeChanged
 * derives the disc bounds from the width, and onDraw rotates the canvas by the current angle about
 * the center before drawing the disc.
 */
package com.pelrelio.widget.addprog;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.pelrelio.R;
import com.nordaren.utils.handler.WeakHandler;

public class PwScanView extends View {

    public PwScanView(Context context) {
        super(context);
        initPaints(context, null);
    }

    public PwScanView(Context context, AttributeSet attrs) {
        super(context,attrs);
        initPaints(context, attrs);
    }

    public PwScanView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints(context, attrs);
    }

    //画笔
    private Paint outlinePaint;  //描边
    private Paint ringPaint;     //圆环画笔
    private Paint innerPaint;
    private Paint sweepPaint;   //扫描色
    private Paint fillPaint;    //填充
    private Paint basePaint;
    private Paint dotPaint;
    private int color;

    private float viewWidth;    //视图宽度
    private float viewHeight;   //视图高度
    private RectF arcBounds;
    private float outerRadius;
    private float middleRadius;
    private float innerRadius;
    private float centerRadius;
    private float rotation = 270;   //扫描视图的旋转角度
    private Matrix matrix;

    /**
     * Color comes from index 0 of the PwScanView styleable when attributes exist, else from
     * R.color.color_primary. The outline, ring, inner, fill and dot paints all use it.
     */
    private void initPaints(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PwScanView);
            color = a.getColor(0, getResources().getColor(R.color.color_primary));
            a.recycle();
        } else {
            color = context.getResources().getColor(R.color.color_primary);
        }
        this.outlinePaint = new Paint();
        this.outlinePaint.setStrokeWidth(1);
        this.outlinePaint.setAntiAlias(true);
        this.outlinePaint.setStyle(Paint.Style.STROKE);
        this.outlinePaint.setColor(color);

        this.sweepPaint = new Paint();
        this.sweepPaint.setStrokeWidth(5);

        this.ringPaint = new Paint();
        this.ringPaint.setStrokeWidth(3);
        this.ringPaint.setAntiAlias(true);
        this.ringPaint.setStyle(Paint.Style.STROKE);
        this.ringPaint.setColor(color);

        this.innerPaint = new Paint();
        this.innerPaint.setStrokeWidth(2);
        this.innerPaint.setAntiAlias(true);
        this.innerPaint.setStyle(Paint.Style.STROKE);
        this.innerPaint.setColor(color);

        this.fillPaint = new Paint();
        this.fillPaint.setStrokeWidth(3); // 3 px
        this.fillPaint.setAntiAlias(true);
        this.fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        this.fillPaint.setColor(color);

        dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dotPaint.setStrokeWidth(1);
        dotPaint.setStyle(Paint.Style.STROKE);
        dotPaint.setAntiAlias(true);
        dotPaint.setColor(color);

        basePaint = new Paint();
        //初始化路径
        path = new Path();
    }

    private void drawSweep(Canvas canvas){
        int mViewWidth  = getMeasuredWidth();
        int mViewHeight = getMeasuredHeight();

        // Skips drawing until the view has a measured size, because the gradient center comes from
        // it.
        if(mViewWidth > 0 && mViewHeight > 0) {
            //分别是： 主色，透明，透明，透明
            SweepGradient sweepGradient = new SweepGradient(mViewWidth / 2, mViewHeight / 2,
                    new int[]{color, Color.parseColor("#00ffffff"), Color.parseColor("#00ffffff"), Color.parseColor("#00ffffff")},
                    null);

            this.sweepPaint.setShader(sweepGradient);

            // Rotating the whole canvas about the center turns the gradient's bright edge. The
            // full 360-degree arc with useCenter then fills the circle inscribed in arcBounds.
            matrix = new Matrix();
            matrix.postRotate(rotation, mViewWidth / 2, mViewHeight / 2);
            canvas.concat(matrix);

            canvas.drawArc(arcBounds, 0, 360, true, sweepPaint);
        }
    }

    public Handler handler = new ScanHandler(this);
    private boolean running = false;
    private synchronized void setRunning(boolean run) {
        this.running = run;
    }

    public void start() {
        startScanning();
    }

    /**
     * 设置开启扫描
     * */
    public void startScanning() {
        // Removing any pending message 2 first keeps repeated starts from running two reposting
        // loops at once.
        setRunning(true);
        handler.removeMessages(2);
        handler.sendEmptyMessage(2);
    }

    /**
     * 停止扫描
     */
    public void stop() {
        // Clearing running also stops a tick that is already being handled from reposting.
        setRunning(false);
        handler.removeMessages(2);
    }

    /**
     * 返回是否正在扫描状态
     * @return true：扫描；false：停止
     */
    public boolean isRunning() {
        return running;
    }

    private static class ScanHandler extends WeakHandler<PwScanView>{
        ScanHandler(PwScanView view) {
            super(view);
        }

        @Override
        public void onMessage(PwScanView view, Message msg) {
            super.onMessage(view, msg);
            // The angle steps down by 3 degrees per tick and wraps to 360 once it drops below 1.
            // From the initial 270, 90 ticks reach 0 and the next tick sets 360, so a full turn
            // takes about 120 ticks, roughly 6 s at 50 ms each.
            view.rotation = (view.rotation < 1 ? 360 : view.rotation -3);
            view.invalidate();
            if (view.running) {
                view.handler.sendEmptyMessageDelayed(2, 50);
            }
        }
    }

    private Path path;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Drawing errors are printed and swallowed, so one failed frame does not propagate out of
        // onDraw.
        try {
            drawSweep(canvas);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int iWidthSpec  = MeasureSpec.getMode(widthMeasureSpec);
        int iHeightSpec = MeasureSpec.getMode(heightMeasureSpec);

        int iWidth = MeasureSpec.getSize(widthMeasureSpec);
        int iHeight = MeasureSpec.getSize(heightMeasureSpec);

        // A wrap_content (AT_MOST) spec falls back to 80 dp converted with the display density,
        // e.g. 160 px at density 2.0, even when the parent's limit is smaller. Exact and
        // unspecified specs keep the given size.
        if (iWidthSpec == MeasureSpec.AT_MOST) {
            iWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getContext().getResources().getDisplayMetrics());
        }

        if (iHeightSpec == MeasureSpec.AT_MOST) {
            iHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getContext().getResources().getDisplayMetrics());
        }

        // 设置
        setMeasuredDimension(iWidth, iHeight);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = this.getWidth();
        viewHeight = this.getHeight();
        //Rect参数 ：Rect(向左，向上，向右，向下)
        arcBounds = new RectF(
                (float)(viewWidth * 0.1),
                (float)(viewWidth * 0.1),
                (float)(viewWidth * 0.9),
                (float)(viewWidth * 0.9));

        outerRadius   = (float)(viewWidth * 0.4);
        middleRadius  = (float)(viewWidth * 0.3);
        innerRadius   = (float)(viewWidth * 0.2);
        centerRadius  = (float)(viewWidth * 0.1);
    }
}
