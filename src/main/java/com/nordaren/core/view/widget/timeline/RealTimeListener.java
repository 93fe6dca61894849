/*
 * Single callback, which XmTimelineView passes on wrapped so the view redraws afterwards.
 */
package com.nordaren.core.view.widget.timeline;

/**
 * 回放切换到实时的回调
 */
public interface RealTimeListener {
    void onRealTimeEntered();
}
