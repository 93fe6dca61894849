/*
 * Declares a callback with a single method, onDrawFinish, that takes no arguments.
 */
package com.nordaren.core.view.widget.timeline;

public interface DrawFinishListener {
    void onDrawFinish();
}
