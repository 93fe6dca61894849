package com.nordaren.core.view.widget.timeline;

import android.graphics.RectF;

public interface FirstRectListener {
    /**
     * Reports where the latest recorded span is drawn.
     */
    boolean onFirstTimeRectDrawed(RectF rectF, TimeRange timeRange);
}
