package com.pelrelio.widget.pinnedSectionListView;

import com.pelrelio.widget.adapter.MultiItem;
import com.pelrelio.widget.adapter.MultiItemAdapter;

import java.util.List;

/**
 * Adapter of a list of section headers (Group items) and rows. Headers and rows are separate view
 * types, so a recycled row view is only ever reused for a row and a header view for a header.
 */
public abstract class PinnedSectionAdapter<T extends MultiItem> extends MultiItemAdapter<T> {

    public PinnedSectionAdapter(List<T> items, int itemLayoutId, int groupLayoutId) {
        super(items, itemLayoutId, groupLayoutId);
    }

    public abstract void bindPhotoItem(ViewFinder finder, T item);

    public abstract void bindGroupHeader(ViewFinder finder, T item);

    @Override
    public void bindGroup(ViewFinder finder, T item) {
        bindGroupHeader(finder, item);
    }

    @Override
    public void bindItem(ViewFinder finder, T item) {
        bindPhotoItem(finder, item);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return getItemAt(position).getItemType() == MultiItem.ItemType.Group ? 0 : 1;
    }
}
