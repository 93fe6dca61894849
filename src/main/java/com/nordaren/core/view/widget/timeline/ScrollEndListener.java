/*
 * Declares a callback whose onScrollToTimeEnd method receives the centre Time.
 */
package com.nordaren.core.view.widget.timeline;

import android.text.format.Time;

public interface ScrollEndListener {
    void onScrollToTimeEnd(Time centerTime);
}
