/*
 * Implements pull-to-refresh with a TextView added as a non-selectable list header whose layout
 * height is the pull distance. onTouchEvent grows the header by half of each finger move while the
 * list is at its top. On release it either enters the refreshing state at full height and calls
 * onRefresh, or collapses the header. refreshing blocks further pulls until stopRefresh, and the
 * header text is rebuilt from refreshing, enableSearching and refreshTime whenever the height or
 * the time changes.
 */
package com.pelrelio.widget.pullSwipeMenuListview;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrelio.R;

/**
 * ListView with pull-to-refresh: pulling down at the top opens a header, and releasing it past
 * REFRESH_HEIGHT starts a refresh (RefreshListener.onRefresh) that lasts until stopRefresh. The
 * header shows the state and the time set by setRefreshTime. Pulling up at the end calls
 * onLoadMore when loading is enabled.
 */
public class PullToRefreshSwipeMenuListView extends ListView {

    public interface RefreshListener {
        void onRefresh();

        void onLoadMore();
    }

    public interface SwipeMenuItemClickListener {
        void onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    private static final int REFRESH_HEIGHT = 60;
    private final TextView header;
    private final float density;
    private RefreshListener refreshListener;
    private SwipeMenuItemClickListener menuItemClickListener;
    private boolean pullRefreshEnable = true;
    private boolean pullLoadEnable;
    private boolean enableSearching;
    private boolean refreshing;
    private String refreshTime;
    private float lastY = -1;
    private float downY;

    public PullToRefreshSwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        header = new TextView(context);
        header.setGravity(Gravity.CENTER);
        addHeaderView(header, null, false);
        // Height 0 hides the header until the first pull; this call also creates the header's
        // layout params, which the touch code reads.
        setHeaderHeight(0);
    }

    public void setPullRefreshEnable(boolean enable) {
        pullRefreshEnable = enable;
    }

    public void setPullLoadEnable(boolean enable) {
        pullLoadEnable = enable;
    }

    /**
     * The refreshing header says "searching" (LAN search) instead of "loading".
     */
    public void setmEnableSearching(boolean enable) {
        enableSearching = enable;
    }

    public void setRefreshTime(String time) {
        refreshTime = time;
        updateHeaderText();
    }

    public void setXListViewListener(RefreshListener listener) {
        refreshListener = listener;
    }

    public void setOnMenuItemClickListener(SwipeMenuItemClickListener listener) {
        menuItemClickListener = listener;
    }

    /**
     * Shows the refreshing header without calling the listener.
     */
    public void startRefresh() {
        refreshing = true;
        // REFRESH_HEIGHT is in dp; at density 2 the header becomes 120 px.
        setHeaderHeight((int) (REFRESH_HEIGHT * density));
    }

    public void stopRefresh() {
        refreshing = false;
        setHeaderHeight(0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getRawY();
                downY = lastY;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getRawY() - lastY;
                lastY = ev.getRawY();
                int height = header.getLayoutParams().height;
                // A pull applies only at the top of the list; once the header is open, upward
                // moves (dy < 0) shrink it as well.
                if (pullRefreshEnable && !refreshing && getFirstVisiblePosition() == 0 && (dy > 0 || height > 0)) {
                    // Half the finger distance is applied, so a 100 px drag opens 50 px; the
                    // height never drops below 0.
                    setHeaderHeight((int) Math.max(0, height + dy / 2));
                    // Returning true without calling super keeps the list itself from scrolling
                    // during the pull.
                    setSelection(0);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // On release or cancel, a header at or beyond full height starts a refresh and
                // anything shorter collapses; a refresh already running keeps its header.
                if (!refreshing && header.getLayoutParams().height >= REFRESH_HEIGHT * density) {
                    startRefresh();
                    if (refreshListener != null) {
                        refreshListener.onRefresh();
                    }
                } else if (!refreshing) {
                    setHeaderHeight(0);
                }
                // Load-more fires when the finger ended above where it went down while the last
                // item is visible.
                if (pullLoadEnable && refreshListener != null && ev.getRawY() < downY
                        && getLastVisiblePosition() == getCount() - 1) {
                    refreshListener.onLoadMore();
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    private void setHeaderHeight(int height) {
        AbsListView.LayoutParams lp = (AbsListView.LayoutParams) header.getLayoutParams();
        if (lp == null) {
            lp = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, height);
        }
        lp.height = height;
        header.setLayoutParams(lp);
        updateHeaderText();
    }

    private void updateHeaderText() {
        // When idle the header shows the refresh prompt; while refreshing it shows the searching
        // or the obtaining text, depending on enableSearching.
        int textId = !refreshing ? R.string.refresh : enableSearching ? R.string.tv_search_device_in_lan_seaching : R.string.obtaining;
        String text = getContext().getString(textId);
        // refreshTime goes on a second line only when it is non-empty.
        header.setText(TextUtils.isEmpty(refreshTime) ? text : text + "\n" + refreshTime);
    }
}
