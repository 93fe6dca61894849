/*
 * Adapter for a list of MultiItem that renders each row with one of two layouts. Group items are
 * inflated from groupLayoutId and filled by bindGroup, and every other item is inflated from
 * itemLayoutId and filled by bindItem. Each inflated row gets an ItemHolder, which caches child
 * lookups and is registered in holderCache under the row view's hashCode. This lets a recycled
 * convertView be mapped back to its holder without using the view's tag. The context is captured
 * lazily from the first parent passed to getView.
 */
package com.pelrelio.widget.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * 多样Item的数据适配
 */
public abstract class MultiItemAdapter<T extends MultiItem> extends BaseAdapter {

    /**
     * Stays null until the first getView call stores the parent's application context.
     */
    private Context context = null;

    protected int itemLayoutId  = -1;
    protected int groupLayoutId = -1;

    protected List<T> items = null;

    public MultiItemAdapter(List<T> items, int itemLayoutId, int groupLayoutId) {
        this.items = items;
        this.itemLayoutId = itemLayoutId;
        this.groupLayoutId = groupLayoutId;
    }

    /**
     * Does not notify observers, so the list view shows the new items only after something else
     * triggers a refresh.
     */
    public void setItems(List<T> newItems) {
        this.items = newItems;
    }

    /**
     * bind {@code item} data to the view-group inflated by {@code groupLayoutId}
     */
    public abstract void bindGroup(ViewFinder finder, T item);

    /**
     * bind {@code item} data to the view-group inflated by {@code itemLayoutId}
     */
    public abstract void bindItem(ViewFinder finder, T item);

    public Context getContext() {
        return this.context;
    }

    private static class ItemHolder implements ViewFinder{

        private View itemView;
        private SparseArray<View> views;

        public ItemHolder(int layoutId, ViewGroup parent, SparseArray<ItemHolder> holderCache) {
            this.itemView = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
            this.views = new SparseArray<>();
            // Registering under the view's hashCode is what lets obtain find this holder again
            // when the same view returns as convertView.
            holderCache.append(itemView.hashCode(), this);
        }

        /**
         * For a recycled view the lookup uses only its hashCode. layoutId is used only when a new
         * row must be inflated.
         */
        public static ItemHolder obtain(int layoutId, View convertView, ViewGroup parent, SparseArray<ItemHolder> holderCache) {
            if (convertView == null) {
                return new ItemHolder(layoutId, parent, holderCache);
            } else {
                return holderCache.get(convertView.hashCode());
            }
        }

        @Override
        public View findView(int viewId) {
            // An id that is absent from the layout stores null, which the next call treats as a
            // miss and searches again.
            View view = views.get(viewId);
            if (view == null) {
                view = itemView.findViewById(viewId);
                views.append(viewId, view);
            }
            return view;
        }
    }

    /**
     * Gains one entry for every row view inflated by ItemHolder.
     */
    private SparseArray<ItemHolder> holderCache = new SparseArray<>();

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    public T getItemAt(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (this.context == null)
            this.context = parent.getContext().getApplicationContext();

        ItemHolder holder = null;

        // Only ItemType.Group selects the group layout; every other type uses the item layout.
        boolean isGroup = this.items.get(position).getItemType() == MultiItem.ItemType.Group? true : false;
        if (isGroup) {
            holder = ItemHolder.obtain(groupLayoutId, convertView, parent, holderCache);
            bindGroup(holder, this.items.get(position));
        } else {
            holder = ItemHolder.obtain(itemLayoutId, convertView, parent, holderCache);
            bindItem(holder, this.items.get(position));
        }
        return holder.itemView;
    }

    /**
     * the interface for view operation
     */
    public interface ViewFinder{

        /**
         * find the sub-view by {@code viewId} within the item view tree
         *
         * @param viewId the view's resource id
         * @return the view needed
         */
        View findView(int viewId);
    }
}
