/*
 * Implements ListAccessor by passing each call to a single ListView, so the dismiss classes can
 * work on a plain ListView.
 */
package com.pelrelio.myview.dismiss;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

public class ListViewAccessor implements ListAccessor {

	@NonNull
	private final ListView listView;

	public ListViewAccessor(@NonNull ListView listView) {
		this.listView = listView;
	}

	@Override
	public int getPositionForView(@NonNull View v) {
		return listView.getPositionForView(v);
	}

	@Override
	@Nullable
	public View getChildAt(int index) {
		return listView.getChildAt(index);
	}

	@Override
	@NonNull
	public ViewGroup getParentView() {
		// The ListView itself is the parent view; the dismiss code reads its context and width
		// from it and passes it to DismissCallback.
		return getListView();
	}

	@Override
	public void smoothScrollBy(int distance, int duration) {
		listView.smoothScrollBy(distance,duration);
	}

	@Override
	public int getFirstVisiblePosition() {
		return listView.getFirstVisiblePosition();
	}

	@Override
	public int getLastVisiblePosition() {
		return listView.getLastVisiblePosition();
	}

	@Override
	public int getChildCount() {
		return listView.getChildCount();
	}

	@Override
	public int getHeaderViewsCount() {
		return listView.getHeaderViewsCount();
	}

	@NonNull
	public ListView getListView() {
		return listView;
	}
}
