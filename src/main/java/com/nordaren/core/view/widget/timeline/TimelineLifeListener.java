/*
 * Notified when a user's touch control of the timeline begins and ends.
 */
package com.nordaren.core.view.widget.timeline;

public interface TimelineLifeListener {

    void onCtrlBegin();

    void onCtrlEnd();
}
