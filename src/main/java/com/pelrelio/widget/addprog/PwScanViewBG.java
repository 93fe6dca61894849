/*
 * Static backdrop for the scanner: four concentric circles and eight dashed spokes, all in one
 * color read from attributes or R.color.color_primary. Radii are derived from the view width in
 * onSizeChanged, and onDraw paints the rings first and the spokes over them.
 */
package com.pelrelio.widget.addprog;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.pelrelio.R;

public class PwScanViewBG extends View {

    public PwScanViewBG(Context context) {
        super(context);
        initPaints(context, null);
    }

    public PwScanViewBG(Context context, AttributeSet attrs) {
        super(context,attrs);
        initPaints(context, attrs);
    }

    public PwScanViewBG(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints(context, attrs);
    }

    //画笔
    private Paint ringPaint;     //圆环画笔
    private Paint outerPaint;      //最外部圆
    private Paint innerPaint;
    private Paint basePaint;
    private Paint dashPaint;
    private int color;

    private float viewWidth;    //视图宽度
    private float viewHeight;   //视图高度
    private RectF bounds;
    private float radiusOuter;
    private float radiusMiddle;
    private float radiusInner;
    private float radiusCenter;
    private Path tickPath;

    /**
     * Uses index 0 of the PwScanViewBG styleable when attributes exist, else
     * R.color.color_primary, and every stroke paint takes that color.
     */
    private void initPaints(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PwScanViewBG);
            color = a.getColor(0, getResources().getColor(R.color.color_primary));
            a.recycle();
        } else {
            color = context.getResources().getColor(R.color.color_primary);
        }

        this.ringPaint = new Paint();
        this.ringPaint.setStrokeWidth(1);
        this.ringPaint.setAntiAlias(true);
        this.ringPaint.setStyle(Paint.Style.STROKE);
        this.ringPaint.setColor(color);

        this.outerPaint = new Paint();
        this.outerPaint.setStrokeWidth(3);
        this.outerPaint.setAntiAlias(true);
        this.outerPaint.setStyle(Paint.Style.STROKE);
        this.outerPaint.setColor(color);

        this.innerPaint = new Paint();
        this.innerPaint.setStrokeWidth(2);
        this.innerPaint.setAntiAlias(true);
        this.innerPaint.setStyle(Paint.Style.STROKE);
        this.innerPaint.setColor(color);

        dashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dashPaint.setStrokeWidth(1);
        dashPaint.setStyle(Paint.Style.STROKE);
        dashPaint.setAntiAlias(true);
        dashPaint.setColor(color);

        basePaint = new Paint();
        tickPath = new Path();
    }

    private void drawTicks(Canvas mCanvas){
        // Draws the same dashed segment eight times, rotating the canvas 45 degrees about the
        // center after each one. The rotations total 360 degrees, so the spokes are spread around
        // the whole circle.
        for(int i=0;i<8;i++){
            tickPath.reset();
            tickPath.moveTo(viewWidth / 2, viewHeight / 2);
            // The segment runs from the center to the absolute point (radiusOuter, radiusCenter).
            // For a 200 px square view that is from (100, 100) to (80, 20).
            tickPath.lineTo(radiusOuter, radiusCenter);//竖的虚线坐标
            // Dash pattern scales with the width: 0.5% drawn, then a 2% gap, repeated. At 200 px
            // that gives 1 px dashes with 4 px gaps.
            float first = (float)(viewWidth * 0.005);
            float second = (float)(viewWidth * 0.02);
            float third = (float)(viewWidth * 0.005);
            float fourth = (float)(viewWidth * 0.02);
            DashPathEffect effects = new DashPathEffect(new float[]{first, second, third, fourth}, 0);
            dashPaint.setPathEffect(effects);

            mCanvas.drawPath(tickPath, dashPaint);

            mCanvas.rotate(45, viewWidth / 2, viewHeight / 2);
        }
    }

    private void drawRings(Canvas mCanvas){
        // Radii are 0.4, 0.3, 0.2 and 0.1 of the width. The outer circle uses the 3 px stroke, the
        // two middle circles 1 px and the innermost 2 px.
        mCanvas.drawCircle(viewWidth / 2, viewHeight/2, radiusOuter, outerPaint);     //最外框线
        mCanvas.drawCircle(viewWidth / 2, viewHeight/2, radiusMiddle, ringPaint);   //最中等圆
        mCanvas.drawCircle(viewWidth / 2, viewHeight/2, radiusInner, ringPaint);    //最最中圆
        mCanvas.drawCircle(viewWidth / 2, viewHeight/2, radiusCenter, innerPaint);  //最内圆
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawRings(canvas);
        drawTicks(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Only the width feeds the radii, so the rings keep their proportions to the width even
        // when the view is not square.
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = this.getWidth();
        viewHeight = this.getHeight();
        //Rect参数 ：Rect(向左，向上，向右，向下)
        bounds = new RectF(
                (float)(viewWidth * 0.1),
                (float)(viewWidth * 0.1),
                (float)(viewWidth * 0.9),
                (float)(viewWidth * 0.9));

        radiusOuter= (float)(viewWidth * 0.4);
        radiusMiddle = (float)(viewWidth * 0.3);
        radiusInner = (float)(viewWidth * 0.2);
        radiusCenter = (float)(viewWidth * 0.1);
    }
}
