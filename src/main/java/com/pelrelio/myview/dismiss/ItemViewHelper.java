/*
 * Maps between a list's child views and item positions that exclude header rows, using a
 * ListAccessor, so callers can find the on-screen view for an item or get null when it is scrolled
 * away.
 */
package com.pelrelio.myview.dismiss;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

public class ItemViewHelper {

	public static int getRelativePosition(@NonNull ListAccessor listAccessor,
										  @NonNull View view) {
		return listAccessor.getPositionForView(view)
				- listAccessor.getHeaderViewsCount();
	}

	@Nullable
	public static View findViewAtPosition(@NonNull ListAccessor listAccessor,
										  int relativePosition) {
		View result = null;
		final int childCount = listAccessor.getChildCount();
		// The loop stops at the first child whose relative position matches and skips null
		// children.
		for (int i = 0; i < childCount && result == null; i++) {
			final View currentView = listAccessor.getChildAt(i);
			if (currentView == null) {
				continue;
			}
			final int position = getRelativePosition(listAccessor, currentView);
			if (position == relativePosition) {
				result = currentView;
			}
		}
		return result;
	}

}
