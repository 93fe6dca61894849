/*
 * List adapter that inflates one layout per row through ViewHolder and lets the subclass fill each
 * row in convert. A recycled convertView reuses the holder stored in its tag. getView also paints
 * the row at highlightPosition with highlightDrawable, or with highlightColor when no drawable is
 * set, and resets every other row to a transparent background.
 */
package com.pelrelio.widget.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public abstract class CommonAdapter<T> extends BaseAdapter {
    protected List<T> data;
    protected Context context;
    protected final int layoutId;
    /**
     * -1 matches no position, so no row is highlighted until it is set.
     */
    protected int highlightPosition = -1;
    protected Drawable highlightDrawable = null;
    /**
     * -1 marks the color as unset, and getView swaps it for translucent grey on first use.
     */
    protected int highlightColor = -1;
    public CommonAdapter(Context context, List<T> data, int layoutId)
            throws NullPointerException {
        //check the data is null or not.
        if (data == null)
            throw new NullPointerException("CommonAdapter: give " +
                    "adapter a null list");
        this.data = data;
        this.context = context;
        this.layoutId = layoutId;
    }

    /**
     * The entry for operate a view
     *
     * @param holder the view holder
     * @param data the entity's data
     * @param position the entity's position
     */
    public abstract void convert(ViewHolder holder, T data, int position);

    /**
     * set a new collection and refresh views
     * @param newData new collection
     */
    public void setData(List<T> newData){
        this.data = newData;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.data.size();
    }

    @Override
    public Object getItem(int i) {
        return this.data.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A null convertView inflates layoutId; otherwise the holder saved in the view's tag is
        // returned.
        ViewHolder holder = ViewHolder.obtain
                (this.context, convertView, parent, this.layoutId);
        View rootView = holder.getRootView();
        holder.setPosition(position);

        if (highlightPosition == position) {
            if (highlightDrawable != null) {
                rootView.setBackgroundDrawable(highlightDrawable);
            } else {
                if(highlightColor == -1){
                    highlightColor = Color.argb(155, 200, 200, 200);
                }
                rootView.setBackgroundColor(highlightColor);
            }
        } else {
            // A recycled row may still carry the highlight background, so every non-highlighted
            // row is reset to 0, which is transparent.
            rootView.setBackgroundColor(0);
        }

        convert(holder, this.data.get(position), position);

        return holder.getRootView();
    }
}
