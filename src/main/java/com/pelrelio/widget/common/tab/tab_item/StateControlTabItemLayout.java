package com.pelrelio.widget.common.tab.tab_item;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Tab item with an int state. Its look comes from the TabItemUiUpdater; a tap is reported with
 * the current state and does not change it.
 */
public class StateControlTabItemLayout extends FrameLayout {
    private int state;
    private TabItemUiUpdater uiUpdater;
    private TabEventListener tabEventListener;

    public StateControlTabItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tabEventListener != null) {
                    tabEventListener.onTabEvent(state);
                }
            }
        });
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
        refreshState();
    }

    /**
     * Builds the item's content with the updater at once.
     */
    public void setFuncUpdateStateUI(TabItemUiUpdater uiUpdater) {
        this.uiUpdater = uiUpdater;
        removeAllViews();
        uiUpdater.initView(this);
    }

    public void setOnTabEvent(TabEventListener listener) {
        tabEventListener = listener;
    }

    public void refreshState() {
        if (uiUpdater != null) {
            uiUpdater.updateState(this, state);
        }
    }
}
