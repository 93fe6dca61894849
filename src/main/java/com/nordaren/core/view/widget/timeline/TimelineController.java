/*
 * Contract for a scrollable timeline: scrolling to now, by a duration or to a time, supplying
 * covered time ranges, reading the center time, and registering callbacks, colors and tip text for
 * its events and drawing.
 */
package com.nordaren.core.view.widget.timeline;

import android.text.format.Time;

import java.util.List;

/**
 * Controls the timeline. For the range methods, beginTime may be null, meaning back to time zero.
 * endTime must not be null. scrollByTime goes through durationToPixels.
 */
public interface TimelineController {
    void scrollToCurrentTime();

    void scrollByTime(long time);

    void scrollToTime(Time time);

    /**
     * In XmTimelineView each range method merges beginTime..endTime into its covered list and
     * recomputes the uncovered gaps; the three differ only in how rects reach the scale.
     */
    void addTimeRects(List<TimeRange> rects, Time beginTime, Time endTime);

    void removeTimeRects(List<TimeRange> rects, Time beginTime, Time endTime);

    void replaceTimeRects(List<TimeRange> rects, Time beginTime, Time endTime);

    Time getCenterTime();

    void setCannotGotoColor(int cannnotGotoColor);

    void setOnCtrlLifeListener(TimelineLifeListener lifeListener);

    void setOnDrawFinishListener(DrawFinishListener drawFinishListener);

    void setOnEnterNoFilePointListener(NoFileListener lis);

    void setOnEnterNosignZoneListener(NoSignZoneListener lis);

    void setOnEnterPlaybackListener(PlaybackListener lis);

    void setOnEnterRealTimeListener(RealTimeListener realTimeListener);

    void setOnFirstTimeRectDrawedListener(FirstRectListener drawListener);

    void setOnInitTimeFinishListener(InitFinishListener initFinishListener);

    void setOnScrollToTimeEndListener(ScrollEndListener lis);

    void setSignColor(int signColor);

    void setTipColor(int color);

    void setTipStr(int tipStrID);

    void setTipStr(String tipStr);

    void setTouchable(boolean touchable);
}
