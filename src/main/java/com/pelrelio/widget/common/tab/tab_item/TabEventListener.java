package com.pelrelio.widget.common.tab.tab_item;

public interface TabEventListener {
    /**
     * A tap on the tab item; state is the item's state at the time of the tap.
     */
    void onTabEvent(int state);
}
