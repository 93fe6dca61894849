/*
 * Draws a scrollable timeline: a black lower band rendered by the TimeLineView scale, date labels
 * for its large ticks above, and a center bubble showing a tip string or the HH:mm under the
 * center. Drags, flings and pinches arrive through GestureDetector2 and become pixel offsets
 * applied synchronously to timeScale.onScroll, gated on a worker handler that exists only while
 * the window is visible. Programmatic scrolls animate on a background thread in timed steps.
 * Covered ranges are merged into timeRects, their gaps go back to the scale as playback rects, and
 * an idle timer enters playback once scrolling and flinging stop.
 */
package com.nordaren.core.view.widget.timeline;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;

import com.nordaren.utils.ThreadLog;
import com.nordaren.utils.task.TaskExecutor;
import com.nordaren.utils.timer.RepeatTimer;
import com.nordaren.utils.handler.MessageHandler;
import com.nordaren.utils.handler.MessageHandler.MessageCallback;
import com.nordaren.utils.handler.WeakHandler;
import com.nordaren.utils.log.LogUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class XmTimelineView extends View implements TimelineController {
    DrawFinishListener drawFinishListener;
    FirstRectListener firstRectListener;
    InitFinishListener initFinishListener;
    private WeakHandler<XmTimelineView> weakHandler = new WeakHandler<>(this);
    private TimelineLifeListener ctrlLifeListener;
    private ScrollEndListener scrollEndListener;
    private NoSignZoneListener noSignZoneListener;

    /**
     * Future of the task running flingRunnable; there is only one runnable, so a new fling or a
     * touch down stops it and waits on this before reusing it.
     */
    private TaskExecutor.TaskFuture pendingFling;
    /**
     * Static, so visibility changes of every instance serialize on the same monitor while
     * replacing workerThread.
     */
    private static final Object lock = new Object();
    /**
     * Null while the window is hidden; sendScrollMessage then drops every scroll, so drags, flings
     * and animations do nothing until it is recreated.
     */
    private MessageHandler<XmTimelineView> workerThread = null;
    /**
     * Set by the first global layout; onDraw reports the first rect to firstRectListener only
     * after this.
     */
    boolean initialized = false;
    Time time = null;
    /**
     * Runs on each global layout, not only the first, so drawFinishListener can be called many
     * times.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            initialized = true;
            if (drawFinishListener != null) {
                drawFinishListener.onDrawFinish();
            }
        }
    };

    private GestureDetector2 gestureDetector;


    /**
     * Covered time ranges kept in begin order and merged by addTimeRect; a null beginTime counts
     * as 0. getCurUnSignedRects derives the uncovered gaps from it.
     */
    private List<TimeRange> timeRects = new ArrayList<>();
    //时间轴上显示的内容，为用户配置的文字，或系统时间（默认）
    private String tipText = "";

    private IdleCheckTask idleChecker = new IdleCheckTask(this);
    /**
     * True while FlingRunnable is moving the scale; together with scrolling it keeps IdleCheckTask
     * from entering playback.
     */
    private boolean flinging = false;
    /**
     * Cumulative scale of the current pinch; reset to 1 at pinch begin and end so applyZoom only
     * passes on the change.
     */
    private float zoomScale = 1;
    private XmTimelineView.FlingRunnable flingRunnable = new XmTimelineView.FlingRunnable();
    private boolean touchable = true;

    /**
     * Draws the scale and owns the sign rects, tick positions and time/pixel conversion used
     * throughout; it is given this view as its second argument.
     */
    private TimeLineView timeScale = new TimeLineView(getContext(), this);
    //是否处于手势操作状态
    private boolean scrolling = false;

    /**
     * Orange bubble at the horizontal center showing tipText or the center time; setTipColor
     * changes its color.
     */
    private TimelineBubble centerTip = new TimelineBubble(getContext(), Color.argb(255, 0xff, 0xa0, 0x3a));
    /**
     * Half-transparent white bubble reused for every large-tick date label in onDraw.
     */
    private TimelineBubble timeTicks = new TimelineBubble(getContext(), Color.argb(125, 255, 255, 255));

    /**
     * Applies a scroll of msg.arg2 pixels for messages with what 1; arg1 picks the kind: 1 a user
     * drag, which also clears tipText so the center bubble falls back to the time, 2 an animated
     * step, 3 a fling step. Any other kind returns without redrawing.
     */
    private static MessageCallback<XmTimelineView> scrollHandler = new MessageCallback<XmTimelineView>() {
        @Override
        public boolean onMessage(XmTimelineView self, Message msg) {
            float xOffset;
            if (msg.what == 1) {
                if (msg.arg1 == 1) { //onScroll
                    xOffset = msg.arg2;
                    self.timeScale.onScroll(xOffset);
                    self.tipText = "";
                } else if (msg.arg1 == 2) { //animateScroll
                    xOffset = msg.arg2;
                    boolean bSuccess = self.timeScale.onScroll(xOffset);
                    if (bSuccess == false) {
                        Log.e("TimeLineTouch", "----onScroll pxOffset false ---");
                    }
                } else if (msg.arg1 == 3) { //fling
                    xOffset = msg.arg2;
                    boolean bSuccess = self.timeScale.onScroll(xOffset);
                    if (bSuccess == false) {
                        // A failed fling step sets velocity to 0, below FlingRunnable's 100
                        // threshold, so the fling ends on its next loop pass.
                        self.flingRunnable.updateVelocity(0);
                    }
                } else {
                    return true;
                }
                // postInvalidate, because this runs on whichever thread sent the message, often
                // not the UI thread.
                self.postInvalidate();
            }
            return true;
        }
    };


    public XmTimelineView(Context context) {
        this(context, null);
    }

    public XmTimelineView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Every constructor ends here; initGesture registers the layout listener before the view is
     * attached.
     */
    public XmTimelineView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initGesture(context);
    }

    /**
     * Pads 0..9 with a leading zero, e.g. 7 gives "07" and 12 gives "12"; used for the HH:mm
     * center label.
     */
    private String formatTwoDigits(int i) {
        return (i <= 9 ? "0" : "") + i;
    }

    /**
     * newScale is cumulative for the pinch, so only its ratio to the previous value is applied:
     * going 1.0 to 1.2 zooms by 1.2, then 1.2 to 1.5 zooms by 1.25.
     */
    private void applyZoom(float newScale) {
        float increment = newScale / zoomScale;
        timeScale.zoomBy(increment);
        zoomScale = newScale;
        postInvalidate();
    }

    /**
     * Scrolls xOffset pixels in steps on a new thread while touch is disabled, so gestures can't
     * interleave with the animation.
     */
    private void animateScroll(final float xOffset, final boolean gotoToDay) {
        //使时间轴不能响应手势事件
        setTouchable(false);
        scrolling = true;
        new Thread() {
            @Override
            public void run() {
                super.run();
                float totalX = xOffset;
                float moveOffset = 0;
                float absTotal = Math.abs(totalX);
                long t;
                int n;
                // Chooses duration t (ms) and step count n from the distance: under 1000 px, t
                // equals the pixel count and n is t/20 (at least 1), e.g. 500 px gives 25 steps of
                // 20 px; beyond that fixed pairs apply, such as 3000 px taking 200 ms in 10 steps.
                if (absTotal < 1000) {
                    t = (long) absTotal;
                    n = (int) (t * 1.0f / 20);
                    if (n == 0) {
                        n = 1;
                    }
                } else if (absTotal < 2000) {
                    t = 100;
                    n = 5;
                } else if (absTotal < 4000) {
                    t = 200;
                    n = 10;
                } else if (absTotal < 8000) {
                    t = 400;
                    n = 15;
                } else if (absTotal < 12000) {
                    t = 800;
                    n = 20;
                } else {
                    t = 1600;
                    n = 25;
                }
                // t/n is integer division before the float multiply, e.g. 400/15 gives 26 ms per
                // step.
                int sMsg = (int) (t / n * 1.0f);
                float xtOffset = totalX / n;
                while (n > 0) {
                    n--;
                    long start = System.currentTimeMillis();
                    // Each step moves the truncated (int) xtOffset, and that truncated value is
                    // what moveOffset accumulates; the sleep covers only what sending did not
                    // already use of the step's slot.
                    sendScrollMessage(2, (int) xtOffset);
                    long dTime = System.currentTimeMillis() - start;
                    long sleep = sMsg - dTime;
                    if (sleep > 0) {
                        try {
                            Thread.sleep(sleep);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    moveOffset += (int) xtOffset;
                }
                // Because time passes during the animation, gotoToDay recomputes the target with
                // timeToX(now) and applies it as one final step; otherwise the truncation
                // remainder is sent, e.g. 5000 px in 15 steps of 333 leaves 5 px.
                if (gotoToDay) {
                    Time curTimeT = new Time();
                    curTimeT.setToNow();
                    final long curTime = curTimeT.toMillis(false);

                    float sourceXTo = timeScale.timeToX(curTime);
                    int n1 = (int) (sourceXTo);
                    sendScrollMessage(2, n1);
                } else {
                    //若没移动到指定位置，再次移动
                    if (Math.abs(totalX - moveOffset) > 1)
                        sendScrollMessage(2, (int) (xOffset - moveOffset));
                }
                // Runs before scrolling is cleared and touch re-enabled; the end listener then
                // gets the center time after the final step.
                checkTimeGap();
                scrolling = false;
                setTouchable(true);
                postInvalidate();
                if (scrollEndListener != null) {
                    scrollEndListener.onScrollToTimeEnd(timeScale.getCenterTime());
                }
            }
        }.start();
    }

    /**
     * Builds the message from workerThread but handles it directly through scrollHandler on the
     * calling thread; the handler only acts as a gate that is null while the window is hidden.
     * Exceptions from the scroll are printed and swallowed.
     */
    private void sendScrollMessage(int whichKindOfScroll, int xOffset) {
        try {
            if (workerThread == null) {
                return;
            }
            Message msg = workerThread.obtainMessage(1);
            msg.arg1 = whichKindOfScroll;
            msg.arg2 = xOffset;
            scrollHandler.onMessage(this, msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Reports at most a 10-minute gap to noSignZoneListener. A start of 0 gives the 10 minutes
     * before the end; spans under one minute are dropped; longer ones keep their start and are
     * clipped, e.g. 12:00 to 12:25 becomes 12:00 to 12:10.
     */
    private void notifyRangeChanged(long startTimeStamp, long endTimeStamp) {
        if (noSignZoneListener != null) {
            if (startTimeStamp == 0) {
                startTimeStamp = endTimeStamp - 10 * 60 * 1000;
            } else {
                long span = endTimeStamp - startTimeStamp;
                if (span < 10 * 60 * 1000) {
                    if (span < 60 * 1000) {
                        return;
                    }
                } else {
                    endTimeStamp = startTimeStamp + 10 * 60 * 1000;
                }
            }
            Time beginTime = new Time(), endTime = new Time();
            beginTime.set(startTimeStamp);
            endTime.set(endTimeStamp);
            noSignZoneListener.onEnterNoSignZone(beginTime, endTime);
        }
    }


    /**
     * Registers the layout listener here as well as in onAttachedToWindow, which removes it first
     * so it is not registered twice.
     */
    private void initGesture(Context context) {
        gestureDetector = new GestureDetector2(context, new GestureListener());
        getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    /**
     * Merges begin..end into timeRects. end must be non-null; a null begin counts as 0. It finds
     * the last range holding beginStamp, the last holding endStamp, and ranges lying strictly
     * inside the new one, which are dropped.
     */
    private void addTimeRect(Time begin, Time end) {
        long beginStamp = begin == null ? 0 : begin.toMillis(false);
        long endStamp = end.toMillis(false);
        if (timeRects.size() == 0) {
            timeRects.add(new TimeRange(begin, end));
        } else {
            int listSize = timeRects.size();
            int startIndex = -1, endIndex = -1;
            List<TimeRange> temps = new ArrayList<>();
            for (int i = 0; i < listSize; i++) {
                if (beginStamp >= (timeRects.get(i).beginTime == null ? 0 : timeRects.get(i).beginTime.toMillis(false)) && beginStamp <= (timeRects.get(i).endTime.toMillis(false))) {
                    startIndex = i;
                }
                if (endStamp >= (timeRects.get(i).beginTime == null ? 0 : timeRects.get(i).beginTime.toMillis(false)) && endStamp <= timeRects.get(i).endTime.toMillis(false)) {
                    endIndex = i;
                }
                if (beginStamp < (timeRects.get(i).beginTime == null ? 0 : timeRects.get(i).beginTime.toMillis(false)) && (endStamp > timeRects.get(i).endTime.toMillis(false))) {
                    temps.add(timeRects.get(i));
                }
            }
            // Only one end lands in a range: that range is stretched to the new bound, e.g.
            // [10-20, 30-40] plus 25-35 makes [10-20, 25-40].
            if ((startIndex == -1 && endIndex != -1) || (startIndex != -1 && endIndex == -1)) {
                if (startIndex != -1 && endIndex == -1) {
                    timeRects.get(startIndex).endTime = end;
                } else if (startIndex == -1 && endIndex != -1) {
                    timeRects.get(endIndex).beginTime = begin;
                }
            } else if (startIndex == -1 && endIndex == -1) {
                // Neither end lands in a range: the new range goes after the last range beginning
                // before it, keeping begin order, e.g. [10-20, 30-40] plus 5-45 drops both and
                // leaves [5-45].
                timeRects.removeAll(temps);
                TimeRange range = new TimeRange(begin, end);
                int index = -1;
                for (int i = 0; i < timeRects.size(); i++) { //小于beginStamp的最大time
                    long timeStamp = timeRects.get(i).beginTime == null ? 0 : timeRects.get(i).beginTime.toMillis(false);
                    if (timeStamp < beginStamp) {
                        index = i;
                    }
                }

                if (index == -1) {
                    timeRects.add(0, range);
                } else {
                    timeRects.add(index + 1, range);
                }
                return;
            } else {
                // Both ends land in ranges: if different, the first takes the second's end and the
                // second is dropped, e.g. [10-20, 30-40] plus 15-35 makes [10-40]; if the same,
                // the range already covers it.
                if (startIndex != endIndex) {
                    timeRects.get(startIndex).endTime = timeRects.get(endIndex).endTime;
                    temps.add(timeRects.get(endIndex));
                }
            }
            timeRects.removeAll(temps);
        }
    }


    /**
     * Stops and waits for a running fling before resetting the shared flingRunnable, so two tasks
     * never move the scale at once; setting scrolling keeps the idle check from entering playback.
     */
    private void startFling(float velocity) {
        if (pendingFling != null) {
            //停止之前的Fling
            flingRunnable.setStopped(true);
            try {
                pendingFling.get();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        flinging = true;
        scrolling = true;
        flingRunnable.resetFling(velocity);
        pendingFling = TaskExecutor.execute(flingRunnable);
    }

    /**
     * With any covered range, reports the gap from the latest sign rect end up to now, unless that
     * end is within a minute of now; notifyRangeChanged clips it to 10 minutes, e.g. end 11:30 and
     * now 12:00 reports 11:30 to 11:40.
     */
    private void checkTimeGap() {
        if (timeRects.size() >= 1) {
            Time cur = new Time();
            cur.setToNow();
            long timeNow = cur.toMillis(false);
            List<TimeLineView.SignRect> rects = timeScale.getSignRects();
            if (rects == null) {
                return;
            }
            int index = findNearestIndex(rects);
            if (index >= 0 && index < rects.size()) {
                TimeLineView.SignRect rect = rects.get(index);
                if (timeNow - rect.timeRange.endTime.toMillis(false) <= 60 * 1000) {
                    return;
                }

                notifyRangeChanged(rect.timeRange.endTime.toMillis(false), timeNow);
            }
        }
    }

    /**
     * Gaps between covered ranges for setPlaybackRects: before the first range when its begin is
     * set, between neighbors compared in whole seconds, and after the last when it ends over a
     * minute before now, ending at now.
     */
    private List<TimeRange> getCurUnSignedRects() {
        List<TimeRange> unSignrects = new ArrayList<>();
        for (int i = 0; i < timeRects.size(); i++) {
            TimeRange tempRange = timeRects.get(i);
            if (i == 0) {
                if (tempRange.beginTime != null) {
                    unSignrects.add(new TimeRange(null, tempRange.beginTime));
                }
            }
            if (i > 0) {
                long curTime = 0, lastTime = 0;
                lastTime = timeRects.get(i - 1).endTime == null ? 0 : (timeRects.get(i - 1).endTime.toMillis(false) / 1000) * 1000;
                curTime = tempRange.beginTime == null ? 0 : (tempRange.beginTime.toMillis(false) / 1000) * 1000;
                // Neighbors equal or exactly one second apart after truncation count as touching,
                // e.g. 10:05:00.7 and 10:05:01.2 become 10:05:00 and 10:05:01 and leave no gap.
                if (lastTime != curTime) {
                    if ((lastTime + 1000) != curTime) { //误差
                        Time begin = new Time(), end = new Time();
                        begin.set(lastTime);
                        end.set(curTime);
                        unSignrects.add(new TimeRange(begin, end));
                    }
                }
            }
            if (i == timeRects.size() - 1) {
                Time curT = new Time();
                curT.setToNow();
                if (curT.toMillis(false) - tempRange.endTime.toMillis(false) > 1000 * 60) {
                    unSignrects.add(new TimeRange(tempRange.endTime, curT));
                }

            }
        }

        return unSignrects;
    }

    /**
     * Returns the index of the rect whose timeRange ends latest, found as the smallest now minus
     * end; ties keep the earlier index and an empty list gives -1.
     */
    public int findNearestIndex(List<TimeLineView.SignRect> rects) {
        long curSecond = System.currentTimeMillis();
        long minSecond = 0;
        int resIndex = -1;
        for (int i = 0; i < rects.size(); i++) {
            TimeLineView.SignRect tempRange = rects.get(i);
            if (i == 0) {

                if (tempRange.timeRange != null) {
                    minSecond = curSecond - tempRange.timeRange.endTime.toMillis(false);
                    resIndex = 0;
                }
            } else {
                long temp = curSecond - tempRange.timeRange.endTime.toMillis(false);
                if (tempRange.timeRange != null) {
                    if (minSecond > temp) {
                        minSecond = temp;
                        resIndex = i;
                    }
                }
            }
        }
        return resIndex;
    }

    @Override
    public void scrollToCurrentTime() {
        LogUtil.debug("AAAAA", "==========CenterScrollToCurTime==========");
        Time curT = new Time();
        curT.setToNow();
        // timeToX gives the pixel distance used as the animation offset; gotoToDay then re-targets
        // now once the steps finish.
        float sourceXTo = timeScale.timeToX(curT.toMillis(false));
        animateScroll(sourceXTo, true);
    }

    /**
     * Unlike scrollToTime, the value goes through durationToPixels, not timeToX.
     */
    @Override
    public void scrollByTime(long time) {
        LogUtil.debug("AAAAA", "==========ScrollByCenterTime========== " + time);
        float sourceXTo = timeScale.durationToPixels(time);
        animateScroll(sourceXTo, false);
    }

    /**
     * synchronized only covers computing the offset and starting the animation thread, not the
     * scroll itself.
     */
    @Override
    public synchronized void scrollToTime(Time time) {
        float sourceXTo = timeScale.timeToX(time.toMillis(false));
        animateScroll(sourceXTo, false);
    }

    /**
     * Records beginTime..endTime as covered, merges rects into the scale's sign rects, then
     * recomputes the gaps handed to the scale as playback rects; the gaps come from timeRects
     * after the merge, so the order matters.
     */
    @Override
    public void addTimeRects(List<TimeRange> rects, Time beginTime, Time endTime) {
        Log.d("XmTimelineView", "downloadCloudIndex:addTimeRect:begin ");
        addTimeRect(beginTime, endTime);
        Log.d("XmTimelineView", "downloadCloudIndex:addTimeRect:afterupdate ");
        timeScale.addMergedSignRects(rects);
        Log.d("XmTimelineView", "downloadCloudIndex:addTimeRect:addedSignRect ");
        timeScale.setPlaybackRects(getCurUnSignedRects());
        Log.d("XmTimelineView", "downloadCloudIndex:addTimeRect:setedUnSignRect ");
        Log.d("XmTimelineView", "downloadCloudIndex:addTimeRect:postInvalidate ");
        postInvalidate();
    }

    /**
     * Restarts the idle timer with a delay of 400; IdleCheckTask then enters playback if no scroll
     * or fling is running.
     */
    public void resumeIdleCheck() {
        idleChecker.stop();
        idleChecker.restartAfter(400);
    }

    /**
     * Like addTimeRects, merges beginTime..endTime into the covered list; only the timeScale call,
     * appendSignRects, differs.
     */
    @Override
    public void removeTimeRects(List<TimeRange> rects, Time beginTime, Time endTime) {
        addTimeRect(beginTime, endTime);
        timeScale.appendSignRects(rects);
        timeScale.setPlaybackRects(getCurUnSignedRects());
        postInvalidate();
    }

    /**
     * Same sequence, but the scale takes rectsFresh from beginTime on through addSignRects.
     */
    @Override
    public void replaceTimeRects(List<TimeRange> rectsFresh, Time beginTime, Time endTime) {
        addTimeRect(beginTime, endTime);
        timeScale.addSignRects(beginTime, rectsFresh);
        timeScale.setPlaybackRects(getCurUnSignedRects());
        postInvalidate();
    }


    @Override
    public Time getCenterTime() {
        if (timeScale != null) {
            return timeScale.getCenterTime();
        }
        return null;
    }

    @Override
    public void invalidate() {
        super.invalidate();
    }

    /**
     * Splits the height: the top 1/3.5 holds date labels and the center bubble, the rest is the
     * black scale area, e.g. height 280 gives an 80 px strip. initFinishListener and
     * firstRectListener are called on every draw, not once.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final int width = getMeasuredWidth();
        final int height = getMeasuredHeight();
        final int infoStrip = (int) (height / 3.5f);
        int timeLineHead = infoStrip;

        canvas.save();
        canvas.clipRect(0, timeLineHead, width, height);
        canvas.drawColor(Color.BLACK);
        {
            timeScale.setBounds(0, width, timeLineHead, getMeasuredHeight());
            timeScale.draw(canvas);
            if (initFinishListener != null) {
                Log.e("XmTimelineView", "onDraw: onInitTimeFinish ");
                initFinishListener.onInitTimeFinish();
            }

        }
        canvas.restore();
        canvas.save();
        canvas.clipRect(0, 0, width, timeLineHead);
        canvas.drawColor(Color.argb(0, 1, 1, 1));
        List<TimeLineView.Tick> largeTicks = timeScale.getLargeTicks();
        for (TimeLineView.Tick tick : largeTicks) {
            if (tick == null) {
                continue;
            }
            // Time.month counts from 0, hence +1; labels read month.day, e.g. 3.14.
            timeTicks.setText((tick.time.month + 1) + "." + tick.time.monthDay);
            timeTicks.layout((int) tick.x, timeLineHead, 0.5f, 0, 60, timeLineHead);
            timeTicks.draw(canvas);
        }
        //画中间指示文字, 默认显示时间，如设置tipStr,则显示tipStr。
        if (!TextUtils.isEmpty(tipText) && !scrolling) {
            centerTip.setText(tipText);
        } else {

            // Shown while scrolling or when tipText is empty, so a drag, which clears tipText,
            // switches the bubble to the live center time.
            Time centerTime = timeScale.getCenterTime();
            centerTip.setText(formatTwoDigits(centerTime.hour) + ":" + formatTwoDigits(centerTime.minute));
        }

        centerTip.layout((int) (width / 2f), timeLineHead, 0.5f, 0, 60, timeLineHead);
        centerTip.draw(canvas);
        canvas.restore();

        // After the first layout, reports the latest-ending sign rect, spanning from the strip's
        // bottom to the view bottom.
        if (firstRectListener != null && initialized) {
            List<TimeLineView.SignRect> rects = timeScale.getSignRects();
            if (rects != null && rects.size() > 0) {
                int index = findNearestIndex(rects);
                if (index >= 0 && index < rects.size()) {
                    TimeLineView.SignRect rect = rects.get(index);
                    RectF rectF = new RectF(rect.beginX, timeLineHead, rect.endX, height);
                    firstRectListener.onFirstTimeRectDrawed(rectF, rect.timeRange);
                }

            }
        }
    }

    /**
     * wrap_content (AT_MOST) falls back to 400 x 80 dp; EXACTLY and UNSPECIFIED keep the spec
     * size.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        if (widthMode == MeasureSpec.AT_MOST) {
            widthSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 400, getContext().getResources().getDisplayMetrics());
        }
        if (heightMode == MeasureSpec.AT_MOST) {
            heightSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getContext().getResources().getDisplayMetrics());
        }
        setMeasuredDimension(widthSize, heightSize);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Removing first keeps a single registration, since initGesture already added the same
     * listener in the constructor.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        super.onDetachedFromWindow();
    }

    /**
     * Returns false while touch is disabled, as during animateScroll, so the event is not
     * consumed; otherwise every event goes to the detector and is consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchable) {
            return false;
        }
        gestureDetector.onTouchEvent(event);
        return true;
    }

    /**
     * Hiding quits the worker looper and nulls it so scrolling stops; becoming visible quits any
     * old worker and creates a fresh one. Both paths hold the static lock.
     */
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        synchronized (lock) {
            if (View.GONE == visibility || View.INVISIBLE == visibility) {
                if (null != workerThread) {
                    workerThread.getLooper().quit();
                    workerThread = null;
                }
            } else {
                if (null != workerThread) {
                    workerThread.getLooper().quit();
                    workerThread = null;
                }

                workerThread = MessageHandler.create(this,
                        scrollHandler);

            }
        }
    }


    @Override
    public void postInvalidate() {
        super.postInvalidate();
    }

    @Override
    public void setCannotGotoColor(int color) {
        timeScale.setSelectedColor(color);
    }

    @Override
    public void setOnCtrlLifeListener(TimelineLifeListener ctrlLifeListener) {
        this.ctrlLifeListener = ctrlLifeListener;
    }

    @Override
    public void setOnDrawFinishListener(DrawFinishListener listener) {
        this.drawFinishListener = listener;
    }

    @Override
    public void setOnEnterNoFilePointListener(NoFileListener lis) {
        timeScale.setNoFileListener(lis);
    }

    /**
     * The same listener gets gap reports from notifyRangeChanged and range events from the scale.
     */
    @Override
    public void setOnEnterNosignZoneListener(NoSignZoneListener lis) {
        noSignZoneListener = lis;
        timeScale.setRangeListener(lis);
    }

    /**
     * Wraps the listener so the view redraws after each playback entry; null clears the scale's
     * listener instead of wrapping it.
     */
    @Override
    public void setOnEnterPlaybackListener(final PlaybackListener lis) {
        timeScale.setPlaybackListener(lis == null ? null : new PlaybackListener() {
            @Override
            public void onEnterPlayback(TimeRange timeRange, long downloadPoint) {
                LogUtil.debug("AAAAA", "XmTimelineView -> lis.onEnterPlayback");
                lis.onEnterPlayback(timeRange, downloadPoint);
                postInvalidate();
            }
        });
    }

    /**
     * Same wrapping as for playback: the view redraws after the real-time callback.
     */
    @Override
    public void setOnEnterRealTimeListener(final RealTimeListener lis) {
        timeScale.setPauseListener(lis == null ? null : new RealTimeListener() {
            @Override
            public void onRealTimeEntered() {
                lis.onRealTimeEntered();
                postInvalidate();
            }
        });
    }

    @Override
    public void setOnFirstTimeRectDrawedListener(FirstRectListener listener) {
        this.firstRectListener = listener;
    }

    @Override
    public void setOnInitTimeFinishListener(InitFinishListener listener) {
        this.initFinishListener = listener;
    }

    @Override
    public void setOnScrollToTimeEndListener(ScrollEndListener lis) {
        scrollEndListener = lis;
    }

    @Override
    public void setSignColor(int color) {
        timeScale.setSignColor(color);
        postInvalidate();
    }

    @Override
    public void setTipColor(int color) {
        centerTip.setColor(color);
    }

    @Override
    public void setTipStr(int id) {
        this.tipText = getResources().getString(id);
        postInvalidate();
    }

    /**
     * Unlike the resource-id overload this does not redraw; the text shows on the next draw.
     */
    @Override
    public void setTipStr(String tipStr) {
        this.tipText = tipStr;
    }

    @Override
    public void setTouchable(boolean touchable) {
        this.touchable = touchable;
    }

    /**
     * Enters playback on the scale when it fires while neither scrolling nor flinging; holds the
     * view weakly so the timer does not keep it reachable.
     */
    private static class IdleCheckTask extends RepeatTimer {
        WeakReference<XmTimelineView> viewRef;

        IdleCheckTask(XmTimelineView view) {
            super(false);
            viewRef = new WeakReference<>(view);
        }

        @Override
        public void onTimer() {
            if (viewRef.get() == null) {
                return;
            }
            if (!viewRef.get().scrolling && !viewRef.get().flinging) {
                viewRef.get().timeScale.enterPlayback();
            }
        }
    }

    /**
     * Decaying fling run on TaskExecutor: every 50 ms it scrolls velocity*0.05 px and divides
     * velocity by 1.4, ending once |velocity| drops under 100. E.g. 3000 px/s gives 11 steps of
     * 150, 107, 76 and so on down to 5 px, about 508 px in total.
     */
    private class FlingRunnable implements Runnable {
        /**
         * volatile because other threads set it while the task loop reads it.
         */
        private volatile boolean stopped;
        private float velocity;

        private FlingRunnable() {
        }

        private void resetFling(float velocity) {
            this.velocity = velocity;
            stopped = false;
        }

        private void setStopped(boolean stopped) {
            this.stopped = stopped;
        }

        private synchronized void updateVelocity(float velocity) {
            this.velocity = velocity;
        }

        @Override
        public void run() {
            ThreadLog.log("timeline fling thread");

            while (!stopped) {
                // Natural end: clears both flags and restarts the idle check so playback can
                // resume. An external stop skips this and only clears flinging.
                if (Math.abs(velocity) < 100.f) {
                    flinging = false;
                    scrolling = false;
                    stopped = false;
                    resumeIdleCheck();
                    return;
                }

                float xOffset = velocity * 50.0f / 1000.0f;

                sendScrollMessage(3, (int) xOffset);

                updateVelocity(velocity / 1.4f);

                try {
                    Thread.sleep(50L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            flinging = false;
        }
    }

    private class GestureListener extends GestureDetector2.GestureCallback {
        private float lastTouchX;

        private GestureListener() {
        }

        @Override
        public boolean onScaleBegin() {
            zoomScale = 1.0f;
            return true;
        }

        /**
         * Ignored when the finger ended under 10 px from the down position horizontally; otherwise
         * reports control end and, unless a fling is running (it resumes the idle check itself
         * when it ends), clears scrolling and restarts the idle check.
         */
        @Override
        public boolean onSwipe(MotionEvent event) {
            if (Math.abs(event.getX() - lastTouchX) < 10) {
                return false;
            }

            if (ctrlLifeListener != null) {
                ctrlLifeListener.onCtrlEnd();
            }

            if (!flinging) {
                scrolling = false;
                resumeIdleCheck();
            }
            return true;
        }

        /**
         * Ignored until a finger moves at least 15 px from where it went down; then the ratio of
         * the current finger spread to the last snapshot's spread goes to applyZoom.
         */
        @Override
        public boolean onScale(GestureDetector2.TouchSnapshot snapshot) {
            boolean b = true;
            float firstDist = (float) Math.sqrt(Math.pow(snapshot.currentFirst.x - snapshot.downFirst.x, 2) + Math.pow(snapshot.currentFirst.y - snapshot.downFirst.y, 2));
            float secondDist = (float) Math.sqrt(Math.pow(snapshot.currentSecond.x - snapshot.downSecond.x, 2) + Math.pow(snapshot.currentSecond.y - snapshot.downSecond.y, 2));
            if (firstDist < 15 && secondDist < 15) {
                b = false;
            } else {
                float cur = (float) Math.sqrt(Math.pow(snapshot.currentFirst.x - snapshot.currentSecond.x, 2) + Math.pow(snapshot.currentFirst.y - snapshot.currentSecond.y, 2));
                float last = (float) Math.sqrt(Math.pow(snapshot.lastFirst.x - snapshot.lastSecond.x, 2) + Math.pow(snapshot.lastFirst.y - snapshot.lastSecond.y, 2));
                applyZoom(cur / last);
            }
            return b;
        }

        @Override
        public boolean onScaleEnd() {
            zoomScale = 1.0f;
            return true;
        }

        /**
         * Stops and waits for any running fling and sets scrolling so the idle timer cannot enter
         * playback during the touch.
         */
        @Override
        public boolean onDown(MotionEvent event) {
            if (ctrlLifeListener != null) {
                ctrlLifeListener.onCtrlBegin();
            }
            lastTouchX = event.getX();
            if (pendingFling != null) {
                //如果正在惯性滑动，则停止
                flingRunnable.setStopped(true);
                try {
                    pendingFling.get();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            scrolling = true;
            return true;
        }

        /**
         * Flings covering under 100 px between the two events are ignored but still consumed.
         */
        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
            if (Math.abs(event1.getX() - event2.getX()) < 100) {
                return true;
            }
            startFling(-velocityX);
            return true;
        }

        /**
         * Moves under 10 px from the down point are treated as jitter; otherwise distanceX is
         * applied as a drag scroll.
         */
        @Override
        public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {

            if (Math.abs(event2.getX() - event1.getX()) < 10) {
                return true;
            }
            sendScrollMessage(1, (int) distanceX);
            return true;
        }
    }

}
