package com.pelrelio.myview.dismiss;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lets the dismiss code drive a list without depending on ListView. getChildAt takes an index
 * among attached children and may return null.
 */
public interface ListAccessor {

    int getPositionForView(@NonNull View v);

    @Nullable
    View getChildAt(int index);

    @NonNull
    ViewGroup getParentView();

    /**
     *
     * @param distance the number of pixels to scroll by
     * @param duration the duration of the scroll in milliseconds
     */
    void smoothScrollBy(int distance, int duration);

    int getFirstVisiblePosition();

    int getLastVisiblePosition();

    int getChildCount();

    int getHeaderViewsCount();

}
