package com.pelrelio.widget.common.tab.tab_item;

import android.view.View;
import android.view.ViewGroup;

/**
 * Builds a tab item's content once (initView) and redraws it for each state (updateState).
 */
public interface TabItemUiUpdater {
    void initView(ViewGroup vg);

    void updateState(View v, int state);
}
