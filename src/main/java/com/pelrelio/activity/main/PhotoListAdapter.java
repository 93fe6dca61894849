/*
 * Binds a date-sectioned list of photo and video entries, with ListItem rows and GroupItem
 * headers, each handled by its own bind method. bindPhotoItem picks the thumbnail source from the
 * file path in the item's label and its enabled and visible flags, and shows the video and lock
 * marks to match. Rows without a cached per-user thumbnail use ThumbnailLoader, which decodes the
 * file, saves a thumbnail and returns it. The check mode flag and each item's selection decide the
 * right-hand icon.
 */
package com.pelrelio.activity.main;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrelio.R;
import com.pelrelio.myutil.path.CloudPathUtil;
import com.pelrelio.myutil.image.BitmapDecoder;
import com.pelrelio.myutil.image.ImageLoader;
import com.pelrelio.myutil.image.ImageRequest;
import com.pelrelio.myutil.log.AppLog;
import com.pelrelio.widget.adapter.MultiItem;
import com.pelrelio.widget.adapter.MultiItemAdapter;
import com.pelrelio.widget.pinnedSectionListView.PinnedSectionAdapter;
import com.nordaren.core.model.XmAccount;
import com.nordaren.core.sys.XmSystemImpl;
import com.nordaren.utils.BitmapFileUtil;
import com.nordaren.utils.FileNameUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

public class PhotoListAdapter extends PinnedSectionAdapter<MultiItem> {

    private boolean checkMode = false;
    /**
     * Passed to the image loader through a WeakReference, so this field is what keeps it
     * reachable.
     */
    ThumbnailLoader thumbnailLoader = new ThumbnailLoader();
    PhotoListAdapter(List<MultiItem> data) {
        super(data, R.layout.item_photo, R.layout.item_date_group);
    }
    @Override
    public void bindPhotoItem(MultiItemAdapter.ViewFinder holder, MultiItem data) {
        // Items that are not ListItem leave the row unbound.
        if (!(data instanceof ListItem))
            return;
        ListItem listItem = (ListItem) data;
        TextView photoCount = (TextView) holder.findView(R.id.tv_photo_count_str);
        ImageView img = (ImageView) holder.findView(R.id.lay_pic_vid);
        ImageView video = (ImageView) holder.findView(R.id.pic_video);
        ImageView pic_lock = (ImageView) holder.findView(R.id.pic_lock);
        ImageView checkImg = (ImageView) holder.findView(R.id.iv_check);

        if (photoCount != null) {
            String unit_str = getContext().getString(R.string.total);
            // itemId is shown as the count, so an item with itemId 12 reads as the total text,
            // then "12" and the pieces text.
            String item_total = listItem.itemId + getContext().getString(R.string.pieces);
            photoCount.setText("" + unit_str + item_total);
        }
        // label is used as a file path; an invalid one shows the offline default image with both
        // marks hidden.
        if (FileNameUtils.isValid(listItem.label)) {
            File f = new File(listItem.label);
            ImageRequest asyncLoadFileReq;
            // Enabled but not visible items show the video mark and load a saved thumbnail for the
            // current user when one is found. Otherwise ThumbnailLoader decodes the file and saves
            // a thumbnail. With no current account, img shows the offline default image.
            if (listItem.enabled && !listItem.visible) {

                XmAccount mAccount = XmSystemImpl.getInstance().xmGetCurAccount();
                if (mAccount != null) {
                    String fileString = CloudPathUtil.findThumbnail(f.getName(),
                            mAccount.getmUserId());
                    if (!TextUtils.isEmpty(fileString)) {
                        video.setVisibility(View.VISIBLE);
                        pic_lock.setVisibility(View.GONE);
                        asyncLoadFileReq=ImageLoader.with(getContext()).load(new File(fileString));
                    } else {
                        video.setVisibility(View.VISIBLE);
                        pic_lock.setVisibility(View.GONE);
                        asyncLoadFileReq=ImageLoader.with(getContext()).load(new WeakReference<BitmapDecoder>(thumbnailLoader),listItem.label,listItem.label);
                    }
                    asyncLoadFileReq.centerCrop().into(img);
                } else {
                    video.setVisibility(View.VISIBLE);
                    pic_lock.setVisibility(View.GONE);
                    ImageLoader.with(getContext()).load(R.drawable.camera_offline_default).into(img);
                }

            } else {
                // Enabled and visible shows both the video mark and the lock, while not enabled
                // hides both; either way the file is loaded directly and centre-cropped.
                if (listItem.enabled && listItem.visible) {
                    video.setVisibility(View.VISIBLE);
                    pic_lock.setVisibility(View.VISIBLE);
                }else {
                    //通过定义的visible属性控制是否显示,视频不控制
                    video.setVisibility(View.GONE);
                    pic_lock.setVisibility(View.GONE);
                }
                asyncLoadFileReq=ImageLoader.with(getContext()).load(f);
                asyncLoadFileReq.centerCrop().into(img);
            }
        } else {
            video.setVisibility(View.GONE);
            pic_lock.setVisibility(View.GONE);
            ImageRequest asyncLoadFileReq1=ImageLoader.with(getContext()).load(R.drawable.camera_offline_default);
            asyncLoadFileReq1.into(img);
        }
        // Outside check mode the arrow icon is shown, in check mode the empty box; a selected item
        // shows the checked icon in both modes.
        checkImg.setImageResource(checkMode ? R.drawable.nocheck : R.drawable.alarm_next);
        if (listItem.isSelected())
            checkImg.setImageResource(R.drawable.checked);
    }

    /**
     * Only stores the flag; rows change when they are next bound.
     */
    public void setCheckMode(boolean mode) {
        this.checkMode = mode;
    }

    public boolean getCheckMode() {
        return this.checkMode;
    }

    @Override
    public void bindGroupHeader(MultiItemAdapter.ViewFinder holder, MultiItem data) {
        // Null holder or data is logged and skipped, and data that is not a GroupItem is ignored;
        // each text view is filled only if the layout has it.
        if (holder == null) {
            AppLog.log("PhotoList adapter onlayoutGroup:viewHolder==null!!!!");
            return;
        }
        if (data == null) {
            AppLog.log("PhotoList adapter onlayoutGroup:data==null!!!!");
            return;
        }

        if (!(data instanceof GroupItem))
            return;
        GroupItem groupItem = (GroupItem) data;
        TextView tv = (TextView) holder.findView(R.id.tv_group_date);
        TextView lastDate = (TextView) holder.findView(R.id.tv_last_date);
        if (tv != null)
            tv.setText(groupItem.title);
        if (lastDate != null)
            lastDate.setText(groupItem.subtitle);
    }

    /**
     * 加载缩略图，没有缓存时生成并保存
     */
    private static class ThumbnailLoader implements BitmapDecoder {
        /**
         * params[0] is the media path. Returns null when the file is missing or there is no
         * current account, decodes the cached user thumbnail when CloudPathUtil finds one, and
         * otherwise decodes the file itself.
         */
        @Override
        public Bitmap decode(Object... params) {
            String fname=(String)params[0];
            File f = new File(fname);
            if (!f.exists()) {
                return null;
            }
            XmAccount mAccount = XmSystemImpl.getInstance().xmGetCurAccount();
            if (mAccount == null) {
                return null;
            }
            String fileString=CloudPathUtil.findThumbnail(f.getName(),mAccount.getmUserId());
            if(!TextUtils.isEmpty(fileString)){
                return BitmapFactory.decodeFile(fileString);
            }
            // A decoded bitmap is saved to the user's thumbnail directory under the name before
            // the first dot plus ".jpg", so "rec_01.mp4" becomes "rec_01.jpg" and "a.b.mp4"
            // becomes "a.jpg", and it is returned either way.
            Bitmap preDecBtm = BitmapFileUtil.decodeFile(fname);
            if (preDecBtm != null) {
                BitmapFileUtil.saveToFile(preDecBtm, CloudPathUtil.getUserThumbnailDir(mAccount.getmUserId())
                        + File.separator + f.getName().split("\\.")[0] + ".jpg");
            }
            return preDecBtm;
        }
    }
}
