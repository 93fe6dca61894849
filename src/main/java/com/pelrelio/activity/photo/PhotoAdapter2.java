/*
 * Adapter over a list of PhotoItem that the caller passes in. The caller changes the items, then
 * calls notifyDataSetChanged or one of the setters here to redraw. Each cell shows the item's
 * drawable, an in-progress label on a shooting item while loading is on, and a check mark on the
 * newest item. Once itemWidth is set, cells are made square.
 */
package com.pelrelio.activity.photo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrelio.R;

import java.util.ArrayList;

/**
 * The panorama shooting grid: each cell shows its shot, and while loading is on the cell being shot
 * says so.
 */
public class PhotoAdapter2 extends BaseAdapter {
    private final Context context;
    private final ArrayList<PhotoItem> items;
    private int itemWidth;
    /**
     * Starts on, so a shooting cell shows its label until stopLoading is called.
     */
    private boolean loading = true;

    public PhotoAdapter2(Context context, ArrayList<PhotoItem> items) {
        this.context = context;
        this.items = items;
    }

    public void setItemWidth(int itemWidth) {
        this.itemWidth = itemWidth;
        notifyDataSetChanged();
    }

    public void stopLoading() {
        loading = false;
        notifyDataSetChanged();
    }

    public void resumeLoading() {
        loading = true;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Recycled views are reused, and every part below is set again on each call so no state
        // from an earlier cell remains.
        if (view == null) view = LayoutInflater.from(context).inflate(R.layout.item_photo, parent, false);
        // The height is set to the width to make square cells; while no width is set (0), the
        // layout's own height stays.
        if (itemWidth > 0) view.getLayoutParams().height = itemWidth;
        PhotoItem item = items.get(position);
        ((ImageView) view.findViewById(R.id.lay_pic_vid)).setImageDrawable(item.getDrawable());
        TextView state = (TextView) view.findViewById(R.id.tv_photo_count_str);
        // The label shows only when loading is on and this item is being shot; any other cell gets
        // an empty text.
        state.setText(loading && item.isShooting() ? context.getString(R.string.obtaining) : "");
        // Both the visibility and the image are set each time because the view may be recycled.
        view.findViewById(R.id.iv_check).setVisibility(item.isNewest() ? View.VISIBLE : View.GONE);
        ((ImageView) view.findViewById(R.id.iv_check)).setImageResource(R.drawable.checked);
        return view;
    }
}
