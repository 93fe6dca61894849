/*
 * Removes a batch of pending items from a list with animation and reports them together in one
 * callback. processDismissed splits the batch three ways: visible items are swiped out by the base
 * class and then shrunk by startCollapse; items above the visible area wait for a scroll in
 * scheduleCollapse; all others are queued at once. Two counters (the base animatingCount and
 * activeAnimations) and two flags (allOffscreen and allAboveVisible) control when finishDismiss
 * runs. finishDismiss resets the collapsed views, passes every queued item to the DismissCallback
 * sorted by position, and then clears both collections.
 */
package com.pelrelio.myview.dismiss;

import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * 折叠删除类
 * <p>
 * 辅助删除item时折叠操作
 *
 */
public class ListDismissCollapser extends SwipeDismissBase {

    private final long animDuration;

    /**
     * Counts collapse animators that have started but not ended; finishDismiss waits until this is
     * zero.
     */
    private int activeAnimations;

    @NonNull
    private final Collection<View> collapsingViews = new LinkedList<View>();

    @NonNull
    private final List<PendingItem> pendingItems = new LinkedList<PendingItem>();

    @NonNull
    private final Handler handler = new Handler();

    /**
     * False while visible items are still animating; CollapseListener sets it back to true when
     * the last collapse ends.
     */
    private boolean allOffscreen = true;

    /**
     * False while items above the visible area wait for the delayed step of scheduleCollapse.
     */
    private boolean allAboveVisible = true;


    @NonNull
    private final DismissCallback dismissCallback;

    public ListDismissCollapser(@NonNull ListAccessor listAccessor,
                                @NonNull DismissCallback swipeDisableCallback) {
        super(listAccessor);
        this.dismissCallback = swipeDisableCallback;

        this.animDuration = (long) listAccessor.getParentView().getContext()
                .getResources()
                .getInteger(android.R.integer.config_shortAnimTime);

    }


    /**
     * Runs after the forward scroll has had its full duration. It scrolls back by the same
     * distance almost at once (in 1 ms), reopens the above-visible gate and queues the items.
     */
    private class DelayedCollapse implements Runnable {

        private int totalHeight;
        private List<PendingItem> items;

        DelayedCollapse(int totalHeight, List<PendingItem> items){
            this.totalHeight = totalHeight;
            this.items = items;
        }

        @Override
        public void run() {
            getListAccessor().smoothScrollBy(-totalHeight, 1);
            allAboveVisible = true;
            queueDismissed(items);
        }

    }

    private void scheduleCollapse(List<PendingItem> items) {
        int firstPosition = getListAccessor().getFirstVisiblePosition();
        View firstView = ItemViewHelper.findViewAtPosition(getListAccessor(),
                firstPosition - getListAccessor().getHeaderViewsCount());
        if (firstView != null) {
            firstView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            // Assumes every row is as tall as the first visible row; for example, a 120 px row and
            // 3 items give 360 px.
            int totalHeight = firstView.getMeasuredHeight() * items.size();
            getListAccessor().smoothScrollBy(totalHeight, (int) animDuration);
            handler.postDelayed(new DelayedCollapse(totalHeight, items),animDuration);
        } else {
            // With no first view to measure, nothing is scrolled and the items are queued at once.
            allAboveVisible = true;
            queueDismissed(items);
        }
    }



    protected void finishDismiss() {
        // Both the swipe-outs (base counter) and the collapses must be finished; otherwise the
        // call does nothing and a later CollapseListener call tries again.
        if ((activeAnimations == 0) && (getAnimatingCount() == 0)) {
            // Views are reset before the callback runs; clearing afterwards keeps items from being
            // reported twice.
            collapseViews(collapsingViews);
            deleteItems(pendingItems);
            collapsingViews.clear();
            pendingItems.clear();
        }
    }

    @Override
    protected void resetView(@NonNull View view) {
        super.resetView(view);
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        // After the base class restores alpha and translation, this leaves the row at zero height
        // so it stays collapsed.
        lp.height = 0;
        view.setLayoutParams(lp);
    }

    @Override
    protected void handleDismissed(
            @NonNull View view, PendingItem pendingItem) {
        // Reached from the base class's swipe listener after that listener has already decremented
        // animatingCount.
        startCollapse(view, pendingItem);
    }

    protected void collapseViews(@NonNull Iterable<View> views) {
        for (View v : views) {
            resetView(v);
        }
    }

    public void dismissItems(List<PendingItem> items) {
        processDismissed(items);
    }

    protected void startCollapse(final View view, final PendingItem pendingItem) {
        collapsingViews.add(view);
        pendingItems.add(pendingItem);
        // The height animates from its current value down to 1 px; resetView later sets it to 0.
        ValueAnimator h = ValueAnimator.ofInt(new int[]{view.getHeight(), 1}).setDuration(animDuration);
        h.addUpdateListener(new HeightUpdater(view));
        h.addListener(new CollapseListener());
        h.start();
        activeAnimations++;
    }


    public void processDismissed(List<PendingItem> items) {
        int firstPosition = getListAccessor().getFirstVisiblePosition();
        int lastPosition = getListAccessor().getLastVisiblePosition();
        ArrayList<PendingItem> pendingItemList = new ArrayList<PendingItem>();
        ArrayList<PendingItem> pendingScrollingItemList = new ArrayList<PendingItem>();
        for (int i = 0; i < items.size(); i++) {

            PendingItem item = items.get(i);
            // Positions are absolute list positions that include headers. If a visible item's view
            // can't be found, it falls through to the immediate queue.
            if (firstPosition <= item.position
                    && item.position <= lastPosition) {
                boolean b = super.tryDismiss(item);
                if(b){
                    allOffscreen = false;
                    //try dismiss item in visible position
                    continue;
                }

            } else if (item.position <= lastPosition) {
                // Only positions above the first visible one reach here, because the visible range
                // was tested first; items below the last visible one go to the immediate queue.
                allAboveVisible = false;
                pendingScrollingItemList.add(item);
                continue;
            }
            //all others put to pendingQueue
            pendingItemList.add(item);
        }

        if(pendingItemList.size() !=0){
            queueDismissed(pendingItemList);
        }
        if(pendingScrollingItemList.size() != 0){
            scheduleCollapse(pendingScrollingItemList);
        }

    }

    protected void queueDismissed(List<PendingItem> items){
        pendingItems.addAll(items);
        // While either gate is closed, items are only stored; a later queueDismissed or
        // CollapseListener call does the final flush.
        if(allOffscreen && allAboveVisible){
            finishDismiss();
        }
    }

    protected void deleteItems(@NonNull List<PendingItem> items) {
        if (!(items.isEmpty())) {
            // Sorts the shared list in place by ascending position before copying it into the
            // callback array; for example, positions 5, 2, 9 become 2, 5, 9.
            Collections.sort(items, new PositionComparator());
            @SuppressWarnings("unchecked")
            PendingItem[] pendingItems = new PendingItem[items.size()];

            int i = 0;
            for (PendingItem p : items) {
                pendingItems[i] = p;
                i++;
            }
            dismissCallback.onDismiss(getListAccessor().getParentView(),
                    pendingItems);
        }
    }


    private class CollapseListener extends AnimatorListenerAdapter {

        @Override
        public void onAnimationEnd(@NonNull Animator animation) {
            activeAnimations--;
            // Reopens the visible-items gate only when the last running collapse ends.
            if(activeAnimations == 0){
                allOffscreen = true;
            }
            finishDismiss();
        }

    }

    private static class HeightUpdater implements ValueAnimator.AnimatorUpdateListener {

        @NonNull
        private final View view;

        HeightUpdater(@NonNull View view) {
            this.view = view;
        }

        @Override
        public void onAnimationUpdate(@NonNull ValueAnimator animator) {
            ViewGroup.LayoutParams lp = this.view.getLayoutParams();
            // Each frame writes the animated int as the layout height, which shrinks the row step
            // by step.
            lp.height = (Integer) animator.getAnimatedValue();
            this.view.setLayoutParams(lp);
        }
    }

    public static class PendingItem<DeleteItem> {

        public int position = -1;

        public DeleteItem item;

        public PendingItem(int pos, DeleteItem obj) {
            position = pos;
            this.item = obj;
        }
    }

    private static final class PositionComparator implements Serializable, Comparator {

        public int comparePositions(PendingItem x, PendingItem y) {
            return x.position < y.position ? -1 : x.position == y.position ? 0 : 1;
        }

        @Override
        public int compare(Object o, Object o1) {
            return comparePositions((PendingItem) o, (PendingItem) o1);
        }
    }


}
