/*
 * Draws a three-layer audio wave from amplitudes that callers push with offerSample. Samples go
 * into a 30-slot blocking queue. A background SampleThread, started on each attach and stopped on
 * detach, drains the queue at a pace set by how full it is and posts each value (0 when none
 * arrives) to ViewHandler. The handler shifts the value into historyValues and requests a redraw.
 * onDraw then turns the history into weighted, alternating-sign currentAmplitudes and strokes the
 * same curve at three scales.
 */
package com.nordaren.core.view.widget.talkview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.nordaren.utils.handler.WeakHandler;

import java.lang.ref.WeakReference;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class XmTalkView extends View implements WaveSource {

    public XmTalkView(Context context) {
        this(context, null);
    }

    public XmTalkView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public XmTalkView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint(context);
    }

    private Object lock = new Object();  //同步锁

    private BlockingQueue<Float> sampleQueue = new ArrayBlockingQueue<>(30);

    private WeakHandler<XmTalkView> viewHandler = new ViewHandler(this);

    /**
     * Message 100 carries one Float amplitude, which is appended to the history before a redraw is
     * requested.
     */
    private static class ViewHandler extends WeakHandler<XmTalkView>{

        ViewHandler(XmTalkView Object) {
            super(Object);
        }

        @Override
        public void onMessage(XmTalkView Object, Message msg) {
            switch (msg.what){
                case 100:
                    Object.pushHistory((Float)msg.obj);
                    ref.get().invalidate();
                    break;
            }
        }
    }


    /**
     * Holds the view weakly, so the loop ends when the view is collected or marked detached, as
     * well as when stopped is set.
     */
    private static class SampleThread implements Runnable{

        private volatile boolean stopped;

        private WeakReference<XmTalkView> viewRef;

        SampleThread(XmTalkView view) {
            viewRef = new WeakReference<>(view);
        }


        @Override
        public void run() {
            while (!stopped){
                if(viewRef.get() == null || viewRef.get().detached){
                    break;
                }
                try {
                    int queueSize = viewRef.get().sampleQueue.size();
                    int queueLeft = viewRef.get().sampleQueue.remainingCapacity();
                    // Pacing: the sleep is 100 ms minus 150 times the fill ratio. An empty queue
                    // sleeps 100 ms, 15 of 30 sleeps 25 ms, and 20 or more of 30 skips the sleep,
                    // so a backlog drains faster.
                    float thres = queueSize * 150.0F / (queueSize + queueLeft);
                    int sleepTime = 100 - (int) thres;
                    if (sleepTime >= 0) {
                        try {
                            Thread.sleep(sleepTime);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    Float amplitude = null;
                    try {
                        // Waits up to 20 ms; with nothing queued, 0 is posted and the wave
                        // flattens.
                        amplitude = viewRef.get().sampleQueue.poll(1000 / 50, TimeUnit.MILLISECONDS);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Message msg = viewRef.get().viewHandler.obtainMessage(100);
                    msg.obj = amplitude == null ? 0f : amplitude;
                    msg.sendToTarget();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    }


    @Override
    public void offerSample(float amplitude) {
        try {
            sampleQueue.offer(amplitude, 1000 / 50, TimeUnit.MILLISECONDS);
        }catch (Exception e){
        }

    }

    // 是否已销毁
    private boolean detached = false;
    // 振幅权重
    public static final float[] WAVE_WEIGHTS = new float[] { 0.05F, 0.2F, 0.35F, 0.25F, 0.1F, 0.05F };
    // 当前振幅
    public float[] currentAmplitudes;
    // 历史振幅
    public float[] historyValues;
    // 线程
    private SampleThread sampleThread = new SampleThread(this);

    private int direction = -1;   // 用于描绘两侧余弦的振幅方向，决定着此时是波峰还是波谷

    private Paint wavePaint;

    private void initPaint(Context context) {
        currentAmplitudes = new float[WAVE_WEIGHTS.length];
        historyValues = new float[WAVE_WEIGHTS.length];

        wavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        wavePaint.setStyle(Paint.Style.STROKE);
        wavePaint.setStrokeWidth(1.0F);
        wavePaint.setColor(Color.argb(255, 255, 160, 58));
    }


    /**
     * 绘制与x轴平行的正、余弦曲线
     */
    private void drawWave(Canvas canvas, float amplitudeScale, float width, float centerY, float lineWidth) {
        // Each even index draws one cubic curve over segments i and i+1, with its control points
        // above the midpoints of the two segments. Example for width 600: the curves span 0-150,
        // 150-510 and 510-600, and the first curve's control points sit at x 15 and 90.
        float baseX = 0;
        for (int i = 0; i < WAVE_WEIGHTS.length; i++) {
            if (i % 2 == 0) { // 偶数，余弦
                Path cosCurvePath = new Path();
                cosCurvePath.moveTo(baseX, centerY);
                float ctrlX1 = baseX + width * WAVE_WEIGHTS[i] / 2;
                float ctrlY1 = centerY + amplitudeScale * currentAmplitudes[i];
                float ctrlX2 = baseX + width * WAVE_WEIGHTS[i] + width * WAVE_WEIGHTS[i + 1] / 2;
                float ctrlY2 = centerY + amplitudeScale * currentAmplitudes[i + 1];
                float endX = baseX + width * WAVE_WEIGHTS[i] + width * WAVE_WEIGHTS[i + 1];
                float endY = centerY;
                cosCurvePath.cubicTo(ctrlX1, ctrlY1, ctrlX2, ctrlY2, endX, endY);
                float baseX1 = width * WAVE_WEIGHTS[i] + width * WAVE_WEIGHTS[i + 1];
                baseX += baseX1;
                // Overrides the stroke width set in initPaint for each layer.
                wavePaint.setStrokeWidth(lineWidth);
                canvas.drawPath(cosCurvePath, wavePaint);
            }
        }
    }

    /**
     * 更新振幅历史与当前
     */
    private void updateAmplitudes(float scale) {
        // Reverses the history so the newest value drives the leftmost segment, scales it by
        // |value|/100 and that segment's weight, and alternates the sign by index. Flipping
        // direction on each call swaps crests and troughs on every redraw. Example: height 100
        // gives scale 300, and a newest value of 50 makes currentAmplitudes[0] = 300*50/100*0.05 =
        // 7.5 on the first draw.
        int size = currentAmplitudes.length;
        for (int i = size-1; i >= 0; i--) {
            int dir = i % 2 == 0 ? direction : direction * -1;
            currentAmplitudes[size-1 - i] = dir * scale * Math.abs(historyValues[i]) / 100 * WAVE_WEIGHTS[size-1 - i];
        }
        direction = direction * -1;
    }

    /**
     * 向分布中填充一个值
     */
    public void pushHistory(float value) {
        // Shifts everything left by one, so the newest value sits at the last index and the oldest
        // falls off.
        for (int i = 0; i < historyValues.length - 1; i++) {
            historyValues[i] = historyValues[i + 1];
        }
        historyValues[historyValues.length - 1] = value;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Each attach starts a new sampling thread. It stops once detach stops it or the view is
        // collected.
        detached = false;
        sampleThread = new SampleThread(this);
        new Thread(sampleThread).start();

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The sample thread checks these flags only at the top of its loop, so it may post one
        // more value after detach.
        detached = true;
        sampleThread.stopped = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getMeasuredWidth();
        float height = getMeasuredHeight();
        // Each draw advances the amplitudes, so every redraw the handler requests moves the wave.
        updateAmplitudes(height * 3);
        // Draws the same curve at full, two-thirds and one-third height around the vertical
        // centre.
        drawWave(canvas, 1f, width, height / 2, 2.0F);
        drawWave(canvas, 0.66F, width, height / 2, 1.0F);
        drawWave(canvas, 0.33F, width, height / 2, 1.0F);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void setWaveColor(int color) {
        wavePaint.setColor(color);
    }


}
