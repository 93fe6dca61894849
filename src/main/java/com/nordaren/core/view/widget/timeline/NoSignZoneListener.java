package com.nordaren.core.view.widget.timeline;

import android.text.format.Time;

public interface NoSignZoneListener {
    /**
     * The span shown has no loaded records; the listener may search it.
     */
    void onEnterNoSignZone(Time begin, Time end);
}
