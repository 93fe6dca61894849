/*
 * Keeps one AdapterDataObserver on whichever adapter is current and reruns updateEmptyView after
 * each observed change, on setAdapter and on setEmptyView, showing either this list or the empty
 * view.
 */
package com.pelrelio.widget.common.recycleview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * RecyclerView that shows its empty view, instead of itself, while the adapter has no items.
 */
public class CommonRecycleView extends RecyclerView {
    private View emptyView;
    /**
     * Only changes that can alter the item count are observed; in-place range changes and moves
     * keep the count.
     */
    private final AdapterDataObserver observer = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            updateEmptyView();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            updateEmptyView();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            updateEmptyView();
        }
    };

    public CommonRecycleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // Detaching from the old adapter first stops its later changes from toggling this view's
        // visibility.
        if (getAdapter() != null) {
            getAdapter().unregisterAdapterDataObserver(observer);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(observer);
        }
        updateEmptyView();
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        updateEmptyView();
    }

    private void updateEmptyView() {
        // Without an empty view nothing is toggled and the list stays as it is.
        if (emptyView != null) {
            // A null adapter counts as empty.
            boolean empty = getAdapter() == null || getAdapter().getItemCount() == 0;
            emptyView.setVisibility(empty ? VISIBLE : GONE);
            setVisibility(empty ? GONE : VISIBLE);
        }
    }
}
