/*
 * Base class for animated item dismissal in a list reached through a ListAccessor. tryDismiss
 * finds the on-screen view for a PendingItem, slides it fully off to the right while fading it
 * out, and counts it in animatingCount. When the animation ends, the listener decrements the count
 * and hands the view to the subclass's handleDismissed. resetView and getTargetView are hooks that
 * a subclass can extend or override.
 */
package com.pelrelio.myview.dismiss;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewConfiguration;

public abstract class SwipeDismissBase {

    @NonNull
    private final ListAccessor listAccessor;

    private final int touchSlop;

    private final int minFlingVelocity;

    private final int maxFlingVelocity;

    private final long animationDuration;

    private int animatingCount;

    /**
     * Starts at 1 to mean "not set yet"; animateSwipeOut replaces any value below 2 with the
     * parent's width on first use.
     */
    private int swipeWidth = 1;

    private ListDismissCollapser.PendingItem pendingItem = null;

    private int remainingSlots = -1;

    private boolean enabled = true;

    /**
     * The constructor.
     *
     * @param listAccessor The {@link ListAccessor} for the view a developer
     *                     want to support the swiping feature.
     */
    protected SwipeDismissBase(@NonNull ListAccessor listAccessor) {
        ViewConfiguration vc = ViewConfiguration.get(listAccessor
                .getParentView().getContext());
        this.touchSlop = vc.getScaledTouchSlop();
        this.minFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        this.maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        this.animationDuration = (long) listAccessor.getParentView()
                .getContext().getResources()
                .getInteger(android.R.integer.config_shortAnimTime);

        this.listAccessor = listAccessor;
    }

    private void animateSwipeOut(@NonNull final View view,
                                 final ListDismissCollapser.PendingItem pendingItem, final boolean dismissRight) {
        if (swipeWidth < 2) {
            swipeWidth = listAccessor.getParentView().getWidth();
        }
        final View target = getTargetView(view);

        // Translating by the full parent width moves the row completely out of view; for example,
        // in a 1080 px wide list the row moves to 1080 or -1080.
        ObjectAnimator dismissAnimation = ObjectAnimator.ofFloat(target,
                "translationX", new float[]{
                        dismissRight ? this.swipeWidth : -this.swipeWidth
                });

        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(target, "alpha",
                new float[]{0f});

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(dismissAnimation, alphaAnimator);
        animatorSet.setDuration(this.animationDuration);
        // The listener gets the original view rather than the target, so handleDismissed and
        // resetView work on the row itself.
        animatorSet.addListener(new SwipeAnimatorListener(view, pendingItem));
        animatorSet.start();
    }

    protected void resetView(@NonNull View view) {
        View target = getTargetView(view);
        target.setAlpha(1.0F);
        target.setTranslationX(0.0F);
    }

    protected abstract void handleDismissed(
            @NonNull View view,
            ListDismissCollapser.PendingItem pendingItem);

    public boolean tryDismiss(ListDismissCollapser.PendingItem pendingItem) {
        int firstPosition = listAccessor.getFirstVisiblePosition();
        int lastPosition = listAccessor.getLastVisiblePosition();
        // Only rows currently on screen have a child view; for any other position this returns
        // false so the caller queues the item.
        if (pendingItem.position < firstPosition
                || pendingItem.position > lastPosition) {
            return false;
        }
        // Child views are matched by position without headers; for example, with 2 headers, item
        // position 5 is relative position 3.
        View candidateView = ItemViewHelper.findViewAtPosition(listAccessor,
                pendingItem.position - listAccessor.getHeaderViewsCount());
        if (candidateView == null) {
           return false;
        }
        animateSwipeOut(candidateView, pendingItem, true);

        // The count is increased after the animation starts; SwipeAnimatorListener does the
        // matching decrement.
        animatingCount++;
        remainingSlots--;
        return true;
    }

    @NonNull
    protected View getTargetView(@NonNull View touchedView) {
        return touchedView;
    }

    @NonNull
    public ListAccessor getListAccessor() {
        return listAccessor;
    }

    protected int getAnimatingCount() {
        return animatingCount;
    }

    private class SwipeAnimatorListener extends AnimatorListenerAdapter {

        @NonNull
        private final View view;

        private ListDismissCollapser.PendingItem pendingItem;

        private SwipeAnimatorListener(@NonNull View view,
                                      ListDismissCollapser.PendingItem pendingItem) {
            this.view = view;
            this.pendingItem = pendingItem;
        }

        @Override
        public void onAnimationEnd(@NonNull Animator animation) {
            // The count is decremented before handleDismissed, so a subclass that checks
            // getAnimatingCount sees only the swipes still running.
            animatingCount--;
            handleDismissed(this.view, pendingItem);
        }

    }


}
