/*
 * Draws a zoomable horizontal timeline onto a host View's canvas: tick marks with HH:mm labels,
 * shaded playback and sign intervals, a selection band past the present, a center line and top and
 * bottom borders. setBounds must run first, since it sets the width that pixelsPerMs is derived
 * from (zero before then). Scrolling, zooming and the set/add methods recompute cached tick and
 * rectangle pixel positions, and draw only paints those cached values. enterPlayback checks the
 * center time against the intervals and notifies listeners; if the center is in the future, a
 * background task posts small backward scrolls until it reaches the present.
 */
package com.nordaren.core.view.widget.timeline;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

import com.nordaren.utils.ThreadLog;
import com.nordaren.utils.task.TaskExecutor;
import com.nordaren.utils.handler.WeakHandler;
import com.nordaren.utils.log.LogUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class TimeLineView {

    private View view;
    private Context context;
    /**
     * Receives the Runnables that RestoreRunnable posts from its worker thread, so the scrollBy
     * calls they make run on the handler's thread.
     */
    private WeakHandler<TimeLineView> handler;

    /**
     * 画笔管理
     */
    private Paint borderPaint;
    /**
     * Shared by small and medium ticks; zoomBy rescales its stroke width as the zoom changes.
     */
    private Paint tickPaint;
    private TextPaint timeTextPaint;
    private Paint signPaint;
    private Paint playbackPaint;
    private Paint selectedPaint;
    private Paint centerPaint;

    /**
     * 缩放参数
     */
    public float zoom = 4f;

    /**
     * 刻度列表
     */
    private List<Tick> smallTicks = new ArrayList<Tick>();
    /**
     * Ticks that get an HH:mm label in draw; smallTicks get a shorter line and no label, and
     * largeTicks (midnights) are never drawn here, only copied out by getLargeTicks.
     */
    private List<Tick> mediumTicks = new ArrayList<Tick>();
    private List<Tick> largeTicks = new ArrayList<Tick>();

    /**
     * 可回放区间标记
     */
    private List<SignRect> signRects = new ArrayList<SignRect>();
    /**
     * Drawn beneath signRects; the first setBounds call seeds this list with a rect that has no
     * begin time and ends at the present.
     */
    private List<SignRect> playbackRects = new ArrayList<SignRect>();
    /**
     * Only beginX and endX are used; scrollBy sets them around the center line when the center is
     * in the future and zeroes them otherwise, and a beginX of 0 makes draw skip it.
     */
    private SignRect selectedRect = new SignRect();

    //显示高宽
    private int rangeWidth;
    /**
     * Used in draw to place medium-tick labels at half the height below topY.
     */
    private int viewHeight;

    //位置参数
    private int leftX;
    private int topY;
    private int rightX;
    private int bottomY;
    /**
     * Horizontal midpoint of the bounds; every time-to-pixel conversion is anchored here, with
     * centerTimeMs mapping to this x.
     */
    private float centerX;
    /**
     * Pixels per millisecond, set by updateScale as rangeWidth / (zoom hours). For example, 1080
     * px at zoom 4 gives 0.000075, i.e. 270 px per hour.
     */
    private float pixelsPerMs;

    /**
     * 时间参数
     */
    private long centerTimeMs;
    /**
     * Reference "present" time. setCenterTime sets it equal to the center, and scrollBy refreshes
     * it from the clock; centerTimeMs > nowMs means the timeline is past the present.
     */
    private long nowMs;

    //初始化标志
    private boolean initialized = false;

    //监听器
    private NoFileListener noFileListener;
    private NoSignZoneListener rangeListener;
    private PlaybackListener playbackListener;
    private RealTimeListener pauseListener;

    /**
     * 回归实时线程
     */
    private RestoreRunnable restoreRunnable = new RestoreRunnable();
    /**
     * Handle of the running RestoreRunnable task; it is waited on before a new task starts, and
     * the task nulls it when its loop ends.
     */
    TaskExecutor.TaskFuture restoreFuture;
    /**
     * Static, so every TimeLineView instance shares these three locks. tickLock guards the tick
     * lists, signLock guards signRects and playbackLock guards playbackRects; draw and the
     * position updates use tryLock with timeouts and skip their work if the wait runs out.
     */
    public static final ReentrantLock tickLock = new ReentrantLock();
    public static final ReentrantLock signLock = new ReentrantLock();
    public static final ReentrantLock playbackLock = new ReentrantLock();

    public TimeLineView(Context context, View view) {
        this.view = view;
        this.context = context;
        // WeakHandler is handed this instance as its referent; the handler is only used for posts
        // from RestoreRunnable.
        this.handler = new WeakHandler<TimeLineView>(this);

        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        // A 4-pixel border stroke extends 2 pixels on each side of topY and bottomY, which is why
        // draw starts tick lines strokeWidth/2 below the top.
        borderPaint.setStrokeWidth(4f);

        tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tickPaint.setColor(Color.argb(0xff, 0xbc, 0xbc, 0xbc));
        tickPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        tickPaint.setStrokeWidth(2f);

        timeTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        timeTextPaint.setColor(Color.WHITE);
        timeTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        // 16 sp converted to pixels with the device's display metrics, so label size follows the
        // user's font scale.
        timeTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16f, context.getResources().getDisplayMetrics()));

        signPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        signPaint.setColor(Color.argb(0x99, 0x63, 0xb8, 0xff));
        signPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        playbackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        playbackPaint.setColor(Color.argb(0x7d, 0x7d, 0x7d, 0x7d));
        playbackPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        selectedPaint.setColor(Color.argb(0x7d, 0xff, 0xa0, 0x3a));
        selectedPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        centerPaint.setColor(Color.argb(0xff, 0xbc, 0x00, 0x00));
        centerPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        centerPaint.setStrokeWidth(3f);

    }

    /**
     * Returns the live list, not a copy; callers that iterate it while other threads add sign
     * rects should hold signLock.
     */
    public List<SignRect> getSignRects() {
        return signRects;
    }

    public void setSelectedColor(int color) {
        selectedPaint.setColor(color);
    }

    public void setSignColor(int color) {
        signPaint.setColor(color);
    }

    /**
     * Rectangle is given in the host view's pixel coordinates; all cached positions are absolute x
     * values within it.
     */
    public void setBounds(int left, int right, int top, int bottom) {
        leftX = left;
        topY = top;
        rightX = right;
        bottomY = bottom;
        rangeWidth = rightX - leftX;
        viewHeight = bottomY - topY;

        // Must run before centerX and the tick rebuild, because both the scale and the tick
        // placement depend on the new width.
        updateScale();
        centerX = leftX + rangeWidth / 2.0f;

        // Only on the first call: setCenterTime below sets initialized, so later resizes keep the
        // current center and intervals. If setCenterTime was already called before the first
        // setBounds, this default setup never happens.
        if (!initialized) {
            final Time now = new Time();
            now.setToNow();
            setCenterTime(now.toMillis(false));

            // Open-begin rect ending at the present; a null beginTime is treated as time 0
            // wherever positions or ranges are computed.
            SignRect rect = new SignRect();
            rect.timeRange.beginTime = null;
            rect.timeRange.endTime = new Time();
            rect.timeRange.endTime.set(nowMs);


            playbackLock.lock();
            playbackRects.add(rect);
            playbackLock.unlock();
            refreshRects();
            // A begin of 0 makes notifyRangeChanged report the full day before the present.
            notifyRangeChanged(0, now.toMillis(false));
        }
    }

    /**
     * Returns a fresh Time each call, so changing it does not move the timeline.
     */
    public Time getCenterTime() {
        Time time = new Time();
        time.set(centerTimeMs);
        return time;
    }

    /**
     * Also sets nowMs to the same value, so right after this call the center is exactly at the
     * present, neither future nor past.
     */
    public void setCenterTime(long centerTimeMs) {
        initialized = true;
        this.centerTimeMs = centerTimeMs;
        this.nowMs = centerTimeMs;
        rebuildTicks();
    }

    public void draw(Canvas canvas) {

        // 由于画笔的绘制大小决定于宽度的一半，因此需要把结束点位置修正到整数 + 线条宽度的一半（绘制宽度）
        float strokeWidthFix = borderPaint.getStrokeWidth()/2.0f;
        //画刻度  //先画大刻度
        boolean mLockTick = false;
        // If the tick lock is held by a rebuild for more than 50 ms, ticks are skipped for this
        // frame but the rectangles and lines below are still drawn; an interrupt aborts the whole
        // frame.
        try {
            mLockTick = tickLock.tryLock(50, TimeUnit.MILLISECONDS);
            if (mLockTick) {
                //画大刻度
                for (int i = 0; i < mediumTicks.size(); i++) {
                    // Medium ticks are 27 px long and carry a label centered vertically in the
                    // strip; small ticks below are 15 px.
                    Tick tick = mediumTicks.get(i);
                    canvas.drawLine(tick.x, topY + strokeWidthFix, tick.x, topY + 27, tickPaint);
                    drawTimeText(canvas, tick.time, (int) tick.x, topY + (int)(viewHeight / 2.0f));
                }
                //画小刻度
                for (int i = 0; i < smallTicks.size(); i++) {
                    Tick tick = smallTicks.get(i);
                    canvas.drawLine(tick.x, topY + strokeWidthFix, tick.x, topY + 15, tickPaint);
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            return;
        } finally {
            if (mLockTick) {
                tickLock.unlock();
            }
        }

        // Playback rects are painted first so the sign rects drawn next lie on top of them; draw
        // order is the layering.
        boolean mLockPlayback = false;
        try {
            mLockPlayback = playbackLock.tryLock(200, TimeUnit.MILLISECONDS);
            if (mLockPlayback) {
                //可回放时间片段填充 图层2
                drawRects(canvas, playbackRects, playbackPaint);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            return;
        } finally {
            if (mLockPlayback) {
                playbackLock.unlock();
            }
        }

        boolean mLockSign = false;
        try {
            mLockSign = signLock.tryLock(200, TimeUnit.MILLISECONDS);
            if (mLockSign) {
                drawRects(canvas, signRects, signPaint);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            return;
        } finally {
            if (mLockSign) {
                signLock.unlock();
            }
        }

        //画标记
        if (selectedRect.beginX != 0) {
            // Inset 2 px from each border so the band does not cover the border lines.
            canvas.drawRect(selectedRect.beginX, topY + 2, selectedRect.endX, bottomY - 2, selectedPaint);
        }

        //画中心位置位线 图层3
        canvas.drawLine(centerX, topY, centerX, bottomY, centerPaint);

        //画上下边界线
        canvas.drawLine(leftX, topY, rightX, topY, borderPaint);
        // Borders are painted last so they stay visible over any rect that reaches the edges.
        canvas.drawLine(leftX, bottomY, rightX, bottomY, borderPaint);
    }

    public void addSignRects(Time date, List<TimeRange> list) {

        //判断添加的日期是不是今天
        String dateStr = formatDate(date.toMillis(false));
        // Both dates are formatted as yyyyMMdd in the default time zone, so the comparison is by
        // local calendar day.
        String currentDate = formatDate(System.currentTimeMillis());

        // For today's date, sign rects starting at or after local midnight are dropped first, so
        // reloading today replaces its data; other days are only appended.
        if (dateStr.equals(currentDate)) {
            removeSignRectsFromDay(date);
        }

        //添加标志
        List<SignRect> addList = new ArrayList<>();
        // The new SignRects wrap the caller's TimeRange objects directly, so later trimming in
        // absorbOverlap changes those same objects.
        signLock.lock();
        if (list != null) {
            for (TimeRange timeRange : list) {
                addList.add(new SignRect(timeRange));
            }
        }
        signRects.addAll(addList);
        signLock.unlock();

        LogUtil.debug("AAAAAEEEEE", "mTimeSignRects.size3:" + signRects.size());
        //重新计算位置
        updateSignRectPositions();
    }

    /**
     * Appends without any overlap check or removal; overlapping rects are drawn stacked.
     */
    public void appendSignRects(List<TimeRange> list) {
        List<SignRect> addList = new ArrayList<>();
        signLock.lock();
        if (list != null) {
            for (TimeRange timeRange : list) {
                addList.add(new SignRect(timeRange));
            }
        }
        signRects.addAll(addList);
        signLock.unlock();
        updateSignRectPositions();
    }

    /**
     * Wrapping happens before the lock is taken, keeping the locked section short.
     */
    public void setPlaybackRects(List<TimeRange> list) {
        List<SignRect> addList = new ArrayList<>();
        if (list != null) {
            for (TimeRange timeRange : list) {
                addList.add(new SignRect(timeRange));
            }
        }
        playbackLock.lock();
        // A null list leaves the existing rects in place, while a non-null list (even an empty
        // one) replaces them all.
        if (list != null) {
            playbackRects.clear();
        }
        playbackRects.addAll(addList);
        playbackLock.unlock();
        updatePlaybackRectPositions();
    }

    /**
     * x is the absolute pixel position computed at rebuild time; it is not updated on scroll, so
     * the lists are rebuilt after every center or zoom change.
     */
    public static class Tick {
        float x;
        long timeMs;
        Time time;

        Tick(float x, long timeMs, Time time) {
            this.x = x;
            this.timeMs = timeMs;
            this.time = time;
        }
    }

    /**
     * 可选的对时间区域的标记，与起始结束时间对应
     */
    public static class SignRect {
        /**
         * The pixel span below is a cache filled by updateSignRectPositions or
         * updatePlaybackRectPositions, and is only valid until the next scroll or zoom.
         */
        TimeRange timeRange;
        float beginX;
        float endX;

        public SignRect() {
            timeRange = new TimeRange(null, null);
        }

        public SignRect(TimeRange timeRange) {
            this.timeRange = timeRange;
        }

    }

    void setNoFileListener(NoFileListener noFileListener) {
        this.noFileListener = noFileListener;
    }

    void setRangeListener(NoSignZoneListener listener) {
        rangeListener = listener;
    }

    void setPlaybackListener(PlaybackListener playbackListener) {
        this.playbackListener = playbackListener;
    }

    void setPauseListener(RealTimeListener listener) {
        pauseListener = listener;
    }

    /**
     * Works in two passes: mergeRanges removes overlaps within the incoming list, then
     * absorbOverlap settles each survivor against rects already stored; only rects that still
     * cover some time are added.
     */
    public void addMergedSignRects(List<TimeRange> list) {

        List<SignRect> addList = new ArrayList<>();
        // mergeRanges edits the passed list and its TimeRange objects in place and returns the
        // same list.
        list = mergeRanges(list);
        signLock.lock();
        if (list != null) {
            for (TimeRange range : list) {
                SignRect sign = new SignRect(range);
                // Runs under signLock because absorbOverlap may remove entries from signRects.
                if (!absorbOverlap(sign)) {
                    addList.add(sign);
                }
            }
        }
        signRects.addAll(addList);
        signLock.unlock();
        updateSignRectPositions();
    }

    /**
     * 按比例放大时间轴，放大倍数限制在1到48之间
     * @return 总是返回true
     * @param ratio
     */
    public boolean zoomBy(float ratio) {
        // zoom is the number of hours spanning the width, so a ratio above 1 shows fewer hours
        // (zooms in). For example, zoom 4 with ratio 2 gives 2; the result is clamped to 1..48.
        zoom /= ratio;
        if (zoom < 1) {
            zoom = 1f;
        } else if (zoom > 48f) {
            zoom = 48f;
        }

        //修改画笔宽度
        float fixStrokeWidth = 2 / zoom;

        // Tick stroke is 2/zoom, doubled when it falls below 1 and floored at 1. For example, zoom
        // 1 gives 2, zoom 3 gives 0.667, which doubles to 1.333, and zoom 4 gives 0.5, which
        // doubles to 1.0.
        if (fixStrokeWidth < 1) {
            fixStrokeWidth *= 2;
            if (fixStrokeWidth < 1) {
                fixStrokeWidth = 1;
                tickPaint.setStrokeWidth(fixStrokeWidth);
            } else {
                tickPaint.setStrokeWidth(fixStrokeWidth);
            }
        } else {
            tickPaint.setStrokeWidth(2.0f);
        }


        //更新并刷新显示
        updateScale();
        // Order matters: the ticks and rect positions use the pixelsPerMs that updateScale has
        // just recomputed.
        rebuildTicks();
        refreshRects();
        return true;
    }

    /**
     * Example: one hour at 0.000075 px/ms is 270 px.
     */
    public float durationToPixels(long duration) {
        return duration * pixelsPerMs;
    }

    /**
     * Returns the offset from the center line, not an absolute x; add centerX to get a canvas
     * position.
     */
    public float timeToX(long timeMs) {
        return (timeMs - centerTimeMs) * pixelsPerMs;
    }

    /**
     * Meant to run when the user settles on a time: in the future it starts the return to the
     * present, otherwise it reports a sign interval, a playback range or a gap to the listeners.
     */
    public void enterPlayback() {


        // Stops any earlier restore task and blocks until it finishes before starting a new one,
        // so two tasks never post scrolls at the same time.
        if (centerTimeMs > nowMs) {
            //进入实时
            if (pauseListener != null) {
                pauseListener.onRealTimeEntered();
            }
            restoreRunnable.setStopped(true);
            try {
                if (restoreFuture != null) {
                    restoreFuture.get();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The flag has to be cleared again after the old task has ended; otherwise the new
            // task's loop would exit at once.
            restoreRunnable.setStopped(false);
            restoreFuture = TaskExecutor.execute(restoreRunnable);
        } else {
            // found if point is in record on timeline
            boolean isInRecordZone = false;
            TimeRange mTimeRange = null;
            signLock.lock();
            // Tests centerX against cached pixel spans, so positions must be current. There is no
            // break, so when several rects contain the center, the last one in list order supplies
            // mTimeRange.
            for (int i = 0; i < signRects.size(); i++) {
                final SignRect signRec = signRects.get(i);
                if (centerX >= signRec.beginX && centerX <= signRec.endX) {
                    isInRecordZone = true;
                    // Used only in the log below: the fraction of the interval passed at the
                    // center. For example, begin 10:00, end 11:00, center 10:15 gives 0.25.
                    float pos = 1.0f * (centerTimeMs - ((signRec.timeRange.beginTime == null) ? 0 : signRec.timeRange.beginTime.toMillis(false))) / (signRec.timeRange.endTime.toMillis(false) - ((signRec.timeRange.beginTime == null) ? 0 : signRec.timeRange.beginTime.toMillis(false)));
                    mTimeRange = signRects.get(i).timeRange;
                    LogUtil.debug("AAAAAQQQQQ", "mCenterX:" + centerX + ",signRec.beginX:" + signRec.beginX + ",signRec.endX:" + signRec.endX + ",mCenterTimeMs:" + centerTimeMs + ",signRec.timeRect.BeginTime:" + ((signRec.timeRange.beginTime == null) ? 0 : signRec.timeRange.beginTime.toMillis(false)) + ",signRec.timeRect.EndTime:" + signRec.timeRange.endTime.toMillis(false) + ",pos:" + pos);
                }
            }
            signLock.unlock();

            LogUtil.debug("AAAAA", "XmScale -> mEnterPlaybackLis.onEnterPlayback ================");
            if (isInRecordZone) {
                if (playbackListener != null) {
                    LogUtil.debug("AAAAA", "XmScale -> mEnterPlaybackLis.onEnterPlayback" );
                    playbackListener.onEnterPlayback(mTimeRange, centerTimeMs);
                }
            } else {

                LogUtil.debug("AAAAA", "XmScale -> mEnterPlaybackLis.onEnterPlayback ================");

                // Only decides whether onNoFile fires below; the range calculation that follows
                // does not depend on it.
                boolean isInPlayZone = false;
                playbackLock.lock();
                for (int i = 0; i < playbackRects.size(); i++) {
                    final SignRect signRec = playbackRects.get(i);
                    if (centerX >= signRec.beginX && centerX <= signRec.endX) {
                        isInPlayZone = true;
                        break;
                    }
                }
                playbackLock.unlock();

                //计算可播放段的起止时间
                long PlayBackBeginTimeInSec = -1;
                // Both hold millisecond values from toMillis; -1 means no playback rect overlaps
                // the visible area.
                long PlayBackEndTimeInSec = -1;

                // Considers only rects overlapping [leftX, rightX]. With no break, the last
                // overlapping rect in list order decides the reported range.
                playbackLock.lock();
                for (int i = 0; i < playbackRects.size(); i++) {
                    //如果区间没有落在timeline中，则不处理
                    if (playbackRects.get(i).beginX > rightX ||
                            playbackRects.get(i).endX < leftX) {
                        continue;
                    }

                    final SignRect signRec = playbackRects.get(i);
                    PlayBackBeginTimeInSec = ((signRec.timeRange.beginTime == null) ? 0 : signRec.timeRange.beginTime.toMillis(false));
                    PlayBackEndTimeInSec = ((signRec.timeRange.endTime == null) ? 0 : signRec.timeRange.endTime.toMillis(false));
                    // The open-begin rect that setBounds adds ends at the present. If it reaches
                    // past the right edge, its end is clipped to the time at rightX, i.e. center
                    // plus half the visible hours.
                    if (signRec.timeRange.beginTime == null) {
                        if (signRec.endX > rightX) {
                            PlayBackEndTimeInSec = (long) (centerTimeMs + (rightX - centerX) / pixelsPerMs);
                        }
                    }
                    // A rect spanning both edges reports the visible window. For example, at zoom
                    // 4 begin becomes center minus 2 h, so notifyRangeChanged gets a nonzero begin
                    // and applies its duration checks instead of the one-day default.
                    if (signRec.beginX < leftX && signRec.endX > rightX) {
                        PlayBackBeginTimeInSec = xToTime((float) leftX);
                    }
                }
                playbackLock.unlock();

                // Skipped when no playback rect was visible; notifyRangeChanged may still drop a
                // range shorter than one minute.
                if (PlayBackBeginTimeInSec != -1 && PlayBackEndTimeInSec != -1) {
                    notifyRangeChanged(PlayBackBeginTimeInSec, PlayBackEndTimeInSec);
                }

                // The gap notice carries the center time itself, not a range.
                if (!isInPlayZone) {
                    if (noFileListener != null) {
                        Time mm = new Time();
                        mm.set(centerTimeMs);
                        LogUtil.debug("AAAAAEEEEE", "mEnterNoFilePointLis.onNoFile(time)");
                        noFileListener.onNoFile(mm);
                    }
                }
            }
        }

    }

    /**
     * 滚动时间轴，先停止回归实时线程
     *
     * @param distanceX
     * @return 滚动后中心时间未被限制在最大未来时间时返回true
     */
    public boolean onScroll(float distanceX) {
        // Set before waiting, so the restore loop exits at its next check and the get() below
        // returns promptly.
        restoreRunnable.setStopped(true);
        try {
            if (restoreFuture != null) {
                restoreFuture.get();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return scrollBy(distanceX);
    }

    /**
     * Runs on a TaskExecutor thread and only posts work to the handler, so centerTimeMs is changed
     * by scrollBy on the handler's thread, not directly here.
     */
    private class RestoreRunnable implements Runnable {
        /**
         * Volatile because it is written from the caller's thread and read in the worker's loop.
         */
        private volatile boolean stopped;

        void setStopped(boolean stopped) {
            this.stopped = stopped;
        }


        @Override
        public void run() {
            ThreadLog.log("timeline mRestoreRunnable thread");
            // Reads centerTimeMs and nowMs without locking. Posts are queued asynchronously, so a
            // few extra scrolls may already be queued when the condition turns false.
            while (centerTimeMs > nowMs && !stopped) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Each step moves the center 2 px earlier, e.g. about 26,667 ms at
                        // 0.000075 px/ms; with the future limited to 20 px this takes roughly ten
                        // steps. scrollBy also refreshes nowMs from the clock each time.
                        scrollBy(-2.0f);
                        view.postInvalidate();
                    }
                });

                try {
                    // About 50 posts per second, i.e. roughly 100 px of movement per second.
                    Thread.sleep(20);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Cleared so later callers of onScroll and enterPlayback see no task to wait for.
            restoreFuture = null;
        }
    }

    /**
     * Returns a new list, so the caller's copy is not emptied by later tick rebuilds.
     */
    public List<Tick> getLargeTicks() {
        List<Tick> list = new ArrayList<Tick>();
        list.addAll(largeTicks);
        return list;
    }

    /**
     * 通知监听器可回放区间，区间最长一天，不足一分钟则不通知
     */
    private void notifyRangeChanged(long beginMs, long endMs) {
        // Without a listener the range is not computed at all.
        if (rangeListener != null) {
            // A begin of 0 means open-ended: the range becomes the day ending at endMs, e.g. [T −
            // 86,400,000, T].
            if (beginMs == 0) {
                beginMs = endMs - DateUtils.DAY_IN_MILLIS;
            } else {
                // Ranges of a day or more are cut to exactly one day from beginMs; ranges under
                // 60,000 ms are dropped, e.g. 08:00:00 to 08:00:30 is not reported.
                long duration = endMs - beginMs;
                if (duration >= DateUtils.DAY_IN_MILLIS) {
                    endMs = beginMs + DateUtils.DAY_IN_MILLIS;
                } else if (duration < DateUtils.MINUTE_IN_MILLIS) {
                    return;
                }
            }
            Time beginTime = new Time();
            Time endTime = new Time();
            beginTime.set(beginMs);
            endTime.set(endMs);
            rangeListener.onEnterNoSignZone(beginTime, endTime);
        }
    }

    private void drawTimeText(Canvas canvas, Time time, int x, int centerY) {
        // Uses the Time's local hour and minute, e.g. 9 and 5 give "09:05".
        String text = padTwoDigits(time.hour) + ":" + padTwoDigits(time.minute);
        float width = timeTextPaint.measureText(text);
        timeTextPaint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics fontMetrics = timeTextPaint.getFontMetrics();
        // Puts the baseline so the glyph box is centered on centerY. For example, top −20 and
        // bottom 5 give centerY + 12.5 − 5 = centerY + 7.5.
        float textBaseY = centerY + (fontMetrics.bottom - fontMetrics.top) / 2 - fontMetrics.bottom;
        canvas.drawText(text, x, textBaseY, timeTextPaint);
    }

    /**
     * 给不是两位数的时间部分补零
     */
    private String padTwoDigits(int value) {
        // Values 0..9 get a leading zero, e.g. 7 becomes "07"; larger values are returned
        // unchanged.
        return (value <= 9 ? "0" : "") + value;
    }

    /**
     * 在画布上画出已经记录好的对象
     *
     * @param canvas 画布
     * @param rects  对象
     * @param paint  画笔
     */
    private void drawRects(Canvas canvas, List<SignRect> rects, Paint paint) {

        // Callers hold the matching list lock, since the list is iterated by index here.
        for (int i = 0; i < rects.size(); i++) {
            SignRect rect = rects.get(i);

            //如果区间没有落在timeline中，则不处理
            if (rect.endX <= leftX ||
                    rect.beginX >= rightX) {
                continue;
            }

            // Partly visible rects are drawn with their full span and the canvas clips them; the 2
            // px inset keeps the borders uncovered.
            canvas.drawRect(new RectF(rect.beginX, topY + 2, rect.endX, bottomY - 2), paint);

        }
    }

    /**
     * Removes by index and steps i back so the element shifted into slot i is checked too.
     */
    private void removeSignRectsFromDay(Time date) {//移除开始时间不早于date当天零点的signRect

        LogUtil.debug("AAAAAEEEEE", "mTimeSignRects.size1:" + signRects.size());

        final Time toDate = new Time();
        // Local midnight of the given day; any rect starting at or after it counts as belonging to
        // that day or later.
        toDate.set(0, 0, 0, date.monthDay, date.month, date.year);

        signLock.lock();
        for (int i = 0; i < signRects.size(); i++) {
            if (signRects.get(i).timeRange.beginTime.toMillis(false) >= toDate.toMillis(false)) {
                signRects.remove(i);
                i--;
            }
        }
        signLock.unlock();
        LogUtil.debug("AAAAAEEEEE", "mTimeSignRects.size2:" + signRects.size());
    }

    /**
     * 给定滚动距离距离更新位置信息
     *
     * @param distanceX
     * @return 返回本次调用是否成功（是否可以按要求滚动）
     */
    private boolean scrollBy(float distanceX) {
        // Positive distanceX moves the center later. For example, 15 px at 0.000075 px/ms is
        // 200,000 ms (200 s).
        long scrollDuration = (long) (distanceX / pixelsPerMs);
        long nextCenterTime = System.currentTimeMillis();
        nextCenterTime = centerTimeMs + scrollDuration;

        // The center may go at most 20 px' worth of time past the present, e.g. 266,666 ms at
        // 0.000075 px/ms.
        long maxFutureDuration = (long)(20f / pixelsPerMs);
        Time now = new Time();
        now.setToNow();
        // Refreshed on every scroll so the future limit and the selection band follow the clock.
        nowMs = now.toMillis(false);
        long futureMax = nowMs + maxFutureDuration;
        // Clamped case: the center is pinned to the limit and false tells onScroll's caller that
        // the scroll was cut short.
        if (nextCenterTime >= futureMax) {
            centerTimeMs = futureMax;
            rebuildTicks();
            float endX = centerX;
            // beginX is where the present falls, left of the center line; endX mirrors it to the
            // right. At the clamp this gives centerX − 20 to centerX + 20.
            float beginX = endX + (nowMs - centerTimeMs) * pixelsPerMs;
            selectedRect.beginX = beginX;
            selectedRect.endX = endX + (endX - beginX);
            refreshRects();
            return false;
        } else if (nextCenterTime < nowMs) {
            centerTimeMs = nextCenterTime;
            rebuildTicks();
            selectedRect.beginX = 0;
            selectedRect.endX = 0;
            refreshRects();
        } else {
            // Between the present and the limit: same band as the clamped case, but narrower as
            // the center nears the present.
            centerTimeMs = nextCenterTime;
            rebuildTicks();
            float endX = centerX;
            float beginX = endX + (nowMs - centerTimeMs) * pixelsPerMs;
            selectedRect.beginX = beginX;
            selectedRect.endX = endX + (endX - beginX);
            refreshRects();
        }
        return true;
    }

    private long xToTime(float x) {
        // Inverse of the center-based mapping, e.g. x = leftX gives center minus half the visible
        // hours.
        return (long) (centerTimeMs + (x - centerX) / pixelsPerMs);
    }

    private String formatDate(long time) {
        // Creates a new formatter on each call, so no formatter state is shared between threads.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        Log.d("XmTimeLineFragment", "IntTransToDatetr: systime " + System.currentTimeMillis());
        Log.d("XmTimeLineFragment", "IntTransToDatetr:time" + time);
        Date curDate = new Date(time);
        curDate.setTime(time);
        Log.d("XmTimeLineFragment", "IntTransToDatetr: curDate:" + curDate.toString());
        String strDate = dateFormat.format(curDate);
        Log.d("XmTimeLineFragment", "IntTransToDatetr: after format time:" + strDate);
        return strDate;
    }

    /**
     * 将时间区域归并，避免重叠区间
     *
     * @param ranges 原始区间列表
     * @return 归并之后的区域
     */
    private List<TimeRange> mergeRanges(List<TimeRange> ranges) {


        // Compares each range i with every later range j and edits the list in place; removal
        // steps the index back so no element is skipped.
        for (int i = 0; i < ranges.size(); i++) {
            TimeRange rangeNow = ranges.get(i);

            for (int j = i + 1; j < ranges.size(); j++) {
                // Reads range i afresh on each pass, so edits made to it earlier in the j loop are
                // seen.
                TimeRange rangeNow2 = ranges.get(i);
                TimeRange rangeOther = ranges.get(j);

                // A null beginTime counts as time 0, the same convention used for positions.
                long beginTime = (rangeNow2.beginTime==null)?0:rangeNow2.beginTime.toMillis(false);
                long beginTime2 = (rangeOther.beginTime==null)?0:rangeOther.beginTime.toMillis(false);
                long endTime = rangeNow2.endTime.toMillis(false);
                long endTime2 = rangeOther.endTime.toMillis(false);

                // Range i starts inside range j. If it also ends inside j, i is removed;
                // otherwise, if the two starts are equal, j is removed, or else i's start moves to
                // j's end.
                if (beginTime >= beginTime2 && beginTime < endTime2) {
                    if (endTime <= endTime2) {
                        //完全融合
                        ranges.remove(i);
                        i--;
                        break;
                    } else if (endTime > endTime2) {
                        //接后边
                        if ((rangeNow2.beginTime==null? 0: rangeNow2.beginTime.toMillis(false))==(rangeOther.beginTime==null?0:rangeOther.beginTime.toMillis(false))) {
                            // Same start and i ends later, so i covers j entirely.
                            ranges.remove(j);
                            j--;
                        } else {
                            // Trims i's start to j's end, e.g. j = [10, 20] and i = [15, 30]
                            // leaves i = [20, 30].
                            rangeNow2.beginTime = new Time();
                            rangeNow2.beginTime.set(rangeOther.endTime.toMillis(false));
                        }
                    }
                } else if (beginTime2 >= beginTime && beginTime2 < endTime) {
                    // Range j starts inside range i. If it also ends inside i, j is removed;
                    // otherwise, if the starts are equal, i is removed, or else i's end moves to
                    // j's start.
                    if (endTime2 <= endTime) {
                        //完全融合
                        ranges.remove(j);
                        j--;
                    } else if (endTime2 > endTime) {
                        //前边
                        if ((rangeNow2.beginTime==null?0:rangeNow2.beginTime.toMillis(false))==(rangeOther.beginTime==null?0: rangeOther.beginTime.toMillis(false))) {
                            // Same start and j ends later, so j covers i entirely; break restarts
                            // the scan at the range that shifted into slot i.
                            ranges.remove(i);
                            i--;
                            break;
                        } else {
                            // Trims i's end to j's start, e.g. i = [10, 20] and j = [15, 30]
                            // leaves i = [10, 15], touching j but not overlapping it.
                            rangeNow2.endTime = new Time();
                            rangeNow2.endTime.set(rangeOther.beginTime.toMillis(false));
                        }
                    }
                }
            }
        }
        // Same list object as the argument, now with its overlaps resolved.
        return ranges;
    }

    /**
     * 根据当前的中心时间、进入时间等参数刷新可录像区间和可播放区间的位置
     */
    private void refreshRects() {
        // Sign positions are updated before playback positions; each step takes only its own lock.
        updateSignRectPositions();
        updatePlaybackRectPositions();
    }

    private void updateSignRectPositions() {
        boolean mLockSign = false;
        long startTime = System.currentTimeMillis();
        try {
            // Waits up to 300 ms; if the lock is not obtained, the cached positions stay stale
            // until the next refresh.
            mLockSign = signLock.tryLock(300, TimeUnit.MILLISECONDS);
            if (mLockSign) {
                for (SignRect rect : signRects) {
                    long beginTimeMs = ((rect.timeRange.beginTime == null) ? 0 : rect.timeRange.beginTime.toMillis(false));
                    long endTimeMs = rect.timeRange.endTime.toMillis(false);
                    // Absolute x is centerX + (time − center) × pixelsPerMs. For example, a begin
                    // one hour before the center at 270 px/h gives centerX − 270. A null begin
                    // uses leftX as the base with time 0.
                    rect.beginX = ((rect.timeRange.beginTime == null) ? leftX : centerX) + (beginTimeMs - centerTimeMs) * pixelsPerMs;
                    rect.endX = ((rect.timeRange.endTime == null) ? rightX : centerX) + (endTimeMs - centerTimeMs) * pixelsPerMs;
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            long endTime = System.currentTimeMillis();
            if (mLockSign) {
                signLock.unlock();
            }
        }
    }

    private void updatePlaybackRectPositions() {
        boolean mLockPlayback = false;
        long startTime = System.currentTimeMillis();
        try {
            // Same timeout behaviour as the sign-rect update, under the playback lock.
            mLockPlayback = playbackLock.tryLock(300, TimeUnit.MILLISECONDS);
            if (mLockPlayback) {
                for(SignRect rect : playbackRects) {
                    long beginTimeMs = ((rect.timeRange.beginTime == null) ? 0 : rect.timeRange.beginTime.toMillis(false));
                    long endTimeMs = rect.timeRange.endTime.toMillis(false);
                    // Same mapping as the sign rects, so both layers line up with the ticks.
                    rect.beginX = ((rect.timeRange.beginTime == null) ? leftX : centerX) + (beginTimeMs - centerTimeMs) * pixelsPerMs;
                    rect.endX = ((rect.timeRange.endTime == null) ? rightX : centerX) + (endTimeMs - centerTimeMs) * pixelsPerMs;
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            long endTime = System.currentTimeMillis();
            if (mLockPlayback) {
                playbackLock.unlock();
            }
        }
    }

    /**
     * 检查区间范围rect的开头或末尾是否有被已经存在的区间吸收
     *
     * @param rect
     * @return true表示吸收了，false表示rect有立足空间
     */
    private boolean absorbOverlap(SignRect rect) {
        // Expects signLock to be held by the caller; entries may be removed from signRects and the
        // new rect's TimeRange may be trimmed.
        try {
            for (int i = 0; i < signRects.size(); i++) {
                SignRect signRect = signRects.get(i);

                long beginTime = (signRect.timeRange.beginTime == null) ? 0 : signRect.timeRange.beginTime.toMillis(false);
                long endTime = signRect.timeRange.endTime.toMillis(false);
                long beginTime2 = (rect.timeRange.beginTime == null) ? 0 : rect.timeRange.beginTime.toMillis(false);
                long endTime2 = rect.timeRange.endTime.toMillis(false);
                // The stored rect starts inside the new one. If it also ends inside, the stored
                // rect is removed; otherwise, if the starts match, the new rect is absorbed, or
                // else the new rect's end is trimmed.
                if (beginTime >= beginTime2 && beginTime < endTime2) {
                    // The stored rect lies fully within the new one and is dropped, and the scan
                    // continues with the next stored rect.
                    if (endTime <= endTime2) {
                        //完全融合
                        signRects.remove(i);
                        i--;
                    } else if (endTime > endTime2) {
                        //接后边
                        if (beginTime == beginTime2) {
                            // Same start with the stored rect ending later, so the new rect adds
                            // nothing and is not added.
                            return true;
                        }
                        //后边修改
                        rect.timeRange.endTime = new Time();
                        // Trims the new rect to end where the stored one begins, e.g. new [10, 30]
                        // against stored [20, 40] becomes [10, 20].
                        rect.timeRange.endTime.set(signRect.timeRange.beginTime.toMillis(false));
                    }
                } else if (beginTime2 >= beginTime && beginTime2 < endTime) {
                    // The new rect starts inside the stored one; if it also ends inside, it is
                    // absorbed.
                    if (endTime2 <= endTime) {//完全融合
                        return true;
                    } else if (endTime2 > endTime) {
                        //前边
                        if (beginTime == beginTime2) {
                            // Same start with the new rect ending later, so the stored rect is
                            // redundant and is dropped.
                            signRects.remove(i);
                            i--;
                            continue;
                        }
                        //前边修改
                        rect.timeRange.beginTime = new Time();
                        // Trims the new rect to begin at the stored one's end, e.g. stored [10,
                        // 20] with new [15, 30] becomes [20, 30].
                        rect.timeRange.beginTime.set(signRect.timeRange.endTime.toMillis(false));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Also reached after a caught exception, in which case the rect is added as it stands.
        return false;
    }

    private void updateScale() {
        // For example, 1080 px wide at zoom 4 gives 1080 / 14,400,000 = 0.000075 px/ms.
        pixelsPerMs = rangeWidth * 1.0f / (zoom * DateUtils.HOUR_IN_MILLIS);
    }

    /**
     * 重置并生成刻度
     *
     * @return
     */
    private boolean rebuildTicks() {
        // Lists are cleared under the lock, which is then released; addTicks re-acquires it once
        // per tick, so a concurrent draw can see a partly rebuilt set.
        boolean mLockTick = false;
        try {
            mLockTick = tickLock.tryLock(200, TimeUnit.MILLISECONDS);
            if (mLockTick) {
                smallTicks.clear();
                mediumTicks.clear();
                largeTicks.clear();

            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (mLockTick) {
                tickLock.unlock();
            }
        }

        long currentTime = System.currentTimeMillis();
        // Tick spacing by zoom: under 6 hours visible, 6 min (360,000 ms); under 12, 12 min; under
        // 24, 24 min; up to 48, 48 min. At zoom 4 that gives 40 ticks across the width.
        long intervalMs = DateUtils.HOUR_IN_MILLIS;//默认刻度间隔为1小时
        if (zoom < 6.0f) {
            intervalMs = (long) (DateUtils.HOUR_IN_MILLIS * 0.1);
        } else if (zoom < 12f) {
            intervalMs = (long) (DateUtils.HOUR_IN_MILLIS * 0.2);
        } else if (zoom < 24f) {
            intervalMs = (long) (DateUtils.HOUR_IN_MILLIS * 0.4);
        } else if (zoom <= 48f) {
            intervalMs = (long) (DateUtils.HOUR_IN_MILLIS * 0.8);
        }

        // Time at the left edge: the center minus half the visible span, e.g. 7,200,000 ms (2 h)
        // before the center at zoom 4.
        long thisTimeMs = centerTimeMs - (long) (rangeWidth / (2.0f * pixelsPerMs));

        // Rounds up to the next multiple of the interval counted from the epoch. For example, a
        // remainder of 100,000 with a 360,000 interval adds 260,000; a remainder of 0 adds a full
        // interval, so a tick exactly on the left edge is not generated.
        thisTimeMs = intervalMs - thisTimeMs % intervalMs + thisTimeMs;

        //thisTime 需要显示的第一个刻度

        //刻度开始位置, 每次重建时重新计算第一个刻度的位置
        float beginStampX = leftX + (thisTimeMs - (centerTimeMs - (long) (rangeWidth / (2.0f * pixelsPerMs)))) * pixelsPerMs;
        // Pixel position and time advance together by one interval per step until the right edge
        // is reached.
        while (beginStampX < rightX) {//在rect 中从左到右绘制

            addTicks(thisTimeMs, beginStampX);//beginStampX一直在增加， 往后固定间距绘制刻度
            // Recomputed from the interval each step, e.g. 360,000 × 0.000075 = 27 px at zoom 4.
            beginStampX += intervalMs * pixelsPerMs;
            thisTimeMs += intervalMs;
        }
        return true;
    }


    private boolean addTicks(long thisTimeMs, float beginStampX) {
        //生成
        boolean mLockTick = false;

        try {
            // Taken per tick so each list addition happens under the lock that draw uses.
            mLockTick = tickLock.tryLock(200, TimeUnit.MILLISECONDS);
            if (mLockTick) {
                //每到一个小时、二小时、四小时或八小时，生成一个分钟数为0的中等刻度。其余的正常生成
                Time mm = new Time();
                // Converts to local time; the hour and minute checks below are in the device's
                // time zone.
                try {
                    mm.set(thisTimeMs);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Ticks whose local second is not 0 are not added to any list.
                if (mm.second == 0) {
                    // On a whole hour the tick becomes medium (labelled) when the hour fits the
                    // zoom band: every hour under 6, even hours under 12, multiples of 4 under 24,
                    // and multiples of 8 up to 48. For example, at zoom 8, 14:00 is medium and
                    // 15:00 is small.
                    if (mm.minute == 0) {
                        boolean addmid = false;
                        if (zoom < 6.0f) {//每小时中等刻度
                                mediumTicks.add(new Tick(beginStampX, thisTimeMs, mm));
                                addmid = true;
                        } else if (zoom < 12f) {//两小时中等刻度
                            if (mm.hour % 2 == 0) {
                                mediumTicks.add(new Tick(beginStampX, thisTimeMs, mm));
                                addmid = true;
                            }
                        } else if (zoom < 24f) {//四小时中等刻度
                            if (mm.hour % 4 == 0) {
                                mediumTicks.add(new Tick(beginStampX, thisTimeMs, mm));
                                addmid = true;
                            }
                        } else if (zoom <= 48f) {//八小时中等刻度
                            if (mm.hour % 8 == 0) {
                                mediumTicks.add(new Tick(beginStampX, thisTimeMs, mm));
                                addmid = true;
                            }
                        }
                        // A whole hour that does not qualify as medium still gets a small tick.
                        if (!addmid) {
                            smallTicks.add(new Tick(beginStampX, thisTimeMs, mm));
                        }
                        // Midnight goes into largeTicks, and is also made medium if it was not
                        // already, so midnight carries a label.
                        if (mm.hour == 0) {//午夜大刻度
                            largeTicks.add(new Tick(beginStampX, thisTimeMs, mm));
                            if (!addmid) {
                                mediumTicks.add(new Tick(beginStampX, thisTimeMs, mm));
                            }
                        }
                    } else {
                        // Non-hour positions, e.g. 10:06 at the 6-minute spacing, are always
                        // small, unlabelled ticks.
                        smallTicks.add(new Tick(beginStampX, thisTimeMs, mm));
                    }
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (mLockTick) {
                tickLock.unlock();
            }
        }

        return true;
    }

}
