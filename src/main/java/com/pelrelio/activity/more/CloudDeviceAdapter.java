/*
 * Binds a list of camera items to list rows, each showing a thumbnail and the device name. getView
 * reuses a row through its cached holder, empties the thumbnail frame, and then adds a new image
 * view. Which view it adds depends on whether the camera is online and whether it has a non-empty
 * thumbnail path. A stored path is loaded from file into a round image view through ImageLoader;
 * without a path, a default online or offline drawable is shown. The adapter reads the caller's
 * list directly, so the counts and items it reports follow that list.
 */
package com.pelrelio.activity.more;

import android.content.Context;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrelio.R;
import com.pelrelio.model.CameraItem;
import com.pelrelio.myutil.image.ImageLoader;
import com.pelrelio.widget.img.RoundImgView;

import java.io.File;
import java.util.List;

public class CloudDeviceAdapter extends BaseAdapter {

    private Context context;
    /**
     * Kept by reference; getCount, getItem and getView read it on every call.
     */
    private List<CameraItem> devices;


    public CloudDeviceAdapter(Context context, List<CameraItem> devices) {
        this.context = context;
        this.devices = devices;
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids only match items while the list order is
        // unchanged.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means there is no recycled row: inflate one and store its two child
        // views in a holder set as the tag, so later calls skip the lookups.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_buy_cloud, null);
            holder.thumbnailFrame = (FrameLayout) convertView.findViewById(R.id.dev_thumbnail_fram);
            holder.nameView = (TextView) convertView.findViewById(R.id.dev_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Online with a path loads the file with no placeholder; online without a path tints the
        // default drawable in the primary color using SRC_IN.
        if (devices.get(position).isOnline()) {
            if (!TextUtils.isEmpty(devices.get(position).getThumbnailPath())) {
                File file1 = new File(devices.get(position).getThumbnailPath());
                // Recycled rows still hold the previous item's image view, so the frame must be
                // cleared first or thumbnails would pile up.
                holder.thumbnailFrame.removeAllViews();
                RoundImgView imageView = new RoundImgView(context);
                ImageLoader.with(context).load(file1).into(imageView);
                holder.thumbnailFrame.addView(imageView);
            } else {

                holder.thumbnailFrame.removeAllViews();

                ImageView imageView = new ImageView(context);
                imageView.setImageResource(R.drawable.camera_online_default);
                imageView.setColorFilter(context.getResources().getColor(R.color.color_primary), PorterDuff.Mode.SRC_IN);
                holder.thumbnailFrame.addView(imageView);
            }
        } else {
            // Offline with a path shows the offline drawable as a placeholder while the file
            // loads; offline without a path shows it untinted.
            if (!TextUtils.isEmpty(devices.get(position).getThumbnailPath())) {
                File file1 = new File(devices.get(position).getThumbnailPath());

                holder.thumbnailFrame.removeAllViews();
                RoundImgView imageView = new RoundImgView(context);
                ImageLoader.with(context).load(file1).placeholder(context.getResources().getDrawable(R.drawable.camera_offline_default)).into(imageView);
                holder.thumbnailFrame.addView(imageView);
            } else {

                holder.thumbnailFrame.removeAllViews();
                ImageView imageView = new ImageView(context);
                imageView.setImageResource(R.drawable.camera_offline_default);
                holder.thumbnailFrame.addView(imageView);
            }
        }
        // The name is read from the device object nested inside the camera item.
        holder.nameView.setText(devices.get(position).getDevice().getmName());
        return convertView;
    }

    class ViewHolder {
        private FrameLayout thumbnailFrame;
        private TextView nameView;

    }


}
