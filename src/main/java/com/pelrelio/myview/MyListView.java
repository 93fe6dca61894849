/*
 * A ListView that stores the index of its first visible row in the public firstVisiblePosition
 * field whenever scrolling stops or the screen state changes. It still passes scroll events on to
 * a listener set by the caller. Because setOnScrollListener is overridden to only store that
 * listener, the real listener is installed on the superclass in onMeasure and forwards both
 * callbacks.
 */
package com.pelrelio.myview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

public class MyListView extends ListView {//android.widget.ListView
    /**
     * Stays 0 until the first idle scroll state or screen-state change updates it.
     */
    public int firstVisiblePosition;//第一条可见条目的索引值
    private OnScrollListener callerScrollListener;//调用者设置的滚动监听

    public MyListView(Context context) {
        super(context);
    }

    public MyListView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // A new forwarding listener is created and installed on every measure pass. A caller's
        // listener receives no events until the first onMeasure has run.
        super.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {

                if (SCROLL_STATE_IDLE == scrollState) {//空闲状态
                    //当前条目的索引值
                    firstVisiblePosition = getFirstVisiblePosition();
                }
                if (callerScrollListener != null) {
                    callerScrollListener.onScrollStateChanged(absListView, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (callerScrollListener != null) {
                    callerScrollListener.onScroll(absListView, firstVisibleItem, visibleItemCount, totalItemCount);
                }
            }
        });
    }

    /**
     * 调用者的监听由onMeasure中设置的监听转发
     */
    @Override
    public void setOnScrollListener(OnScrollListener l) {
        // Only stores the listener; events reach it through the onMeasure listener, so it may be
        // called before or after layout.
        callerScrollListener = l;
    }

    /**
     * 当屏幕的状态发生改变，会调用该方法
     */
    @Override
    public void onScreenStateChanged(int screenState) {
        //获取到当前可见条目第一条的索引值
        super.onScreenStateChanged(screenState);
        firstVisiblePosition = getFirstVisiblePosition();
    }
}
