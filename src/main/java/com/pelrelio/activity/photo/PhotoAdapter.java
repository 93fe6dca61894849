/*
 * Binds each MediaItem of the list to a grid cell: a downsampled thumbnail decoded from the file,
 * a video marker, and a check mark. The check mark shows in every mode but 0 and is ticked for
 * items in the checked list. Callers switch the mode and toggle or clear selections, and each
 * change redraws the grid.
 */
package com.pelrelio.activity.photo;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import com.pelrelio.R;
import com.pelrelio.base.CommonConstants;
import com.pelrelio.model.MediaItem;
import com.pelrelio.widget.adapter.CommonAdapter;
import com.pelrelio.widget.adapter.ViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of one day's captures. Mode 0 browses; in the select modes (1, 2) each cell shows its check
 * mark.
 */
public class PhotoAdapter extends CommonAdapter<MediaItem> {
    /**
     * Selected items; membership and removal go by the items' equals.
     */
    private final List<MediaItem> checked = new ArrayList<MediaItem>();
    private int mode;

    public PhotoAdapter(Context context, int userId, List<MediaItem> data) {
        super(context, data, R.layout.item_photo);
    }

    public MediaItem getMedia(int position) {
        return data.get(position);
    }

    public void setMode(int mode) {
        this.mode = mode;
        notifyDataSetChanged();
    }

    public void toggleChecked(MediaItem item) {
        // remove returns false when the item was not checked, so a single call ticks an unchecked
        // item and unticks a checked one.
        if (!checked.remove(item)) checked.add(item);
        notifyDataSetChanged();
    }

    public void clearChecked() {
        checked.clear();
        notifyDataSetChanged();
    }

    @Override
    public void convert(ViewHolder holder, MediaItem item, int position) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        // An inSampleSize of 4 decodes a quarter of the width and height, one sixteenth of the
        // pixels, which is enough for a thumbnail.
        o.inSampleSize = 4;
        ((ImageView) holder.findView(R.id.lay_pic_vid)).setImageBitmap(BitmapFactory.decodeFile(item.getPath(), o));
        // A cell counts as video when its path ends with the video extension.
        holder.findView(R.id.pic_video).setVisibility(item.getPath().endsWith(CommonConstants.VIDEO_TYPE) ? View.VISIBLE : View.GONE);
        ImageView check = holder.findView(R.id.iv_check);
        check.setVisibility(mode == 0 ? View.GONE : View.VISIBLE);
        check.setImageResource(checked.contains(item) ? R.drawable.checked : R.drawable.nocheck);
    }
}
