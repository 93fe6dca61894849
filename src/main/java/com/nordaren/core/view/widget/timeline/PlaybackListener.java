package com.nordaren.core.view.widget.timeline;

public interface PlaybackListener {
    /**
     * The centre line rests on a recorded span; time is the centre time in ms.
     */
    void onEnterPlayback(TimeRange timeRange, long time);
}
