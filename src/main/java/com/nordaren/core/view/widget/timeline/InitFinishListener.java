/*
 * Declares a callback with a single method, onInitTimeFinish, that takes no arguments.
 */
package com.nordaren.core.view.widget.timeline;

public interface InitFinishListener {
    void onInitTimeFinish();
}
