/*
 * Declares a callback whose onNoFile method receives an android.text.format.Time.
 */
package com.nordaren.core.view.widget.timeline;

import android.text.format.Time;

public interface NoFileListener {
    void onNoFile(Time time);
}
