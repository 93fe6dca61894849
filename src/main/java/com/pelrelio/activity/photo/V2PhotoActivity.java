/*
 * Shows one day's captures in a grid and lets the user view or delete them. The day comes from the
 * "media_day" extra. reloadMedia pulls that day's items from the CaptureMonitor into mediaList,
 * and the monitor's observer reloads them and rebuilds the adapter whenever it reports a change.
 * Outside select mode, a tap opens MediaShowActivity at that position. The title button switches
 * to select mode, where item taps and the check-all button keep selectedItems and the adapter's
 * checks matched. Deleting removes the chosen files on a worker thread, leaves select mode and
 * broadcasts the remaining list; the screen closes once the day has no captures left.
 */
package com.pelrelio.activity.photo;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelrelio.R;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.model.MediaItem;
import com.pelrelio.monitor.CaptureMonitor;
import com.pelrelio.monitor.MonitorFactory;
import com.pelrelio.myview.AutoFitTextView;
import com.pelrelio.widget.dialog.ConfirmListener;
import com.pelrelio.widget.dialog.MessageDialog;
import com.nordaren.core.sysInterface.IXmFilePlayCtrl;
import com.nordaren.utils.ToastUtil;
import com.nordaren.utils.log.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class V2PhotoActivity extends BaseActivity {
    private GridView photoGrid;
    private PhotoAdapter photoAdapter;
    private AutoFitTextView tvTitle;
    private TextView deleteButton;
    private TextView checkAllButton;
    /**
     * True while the check-all button offers select all, so its next tap selects every item. It is
     * false once an item tap or that button has selected everything and the button offers inverse.
     */
    private boolean allSelected = true;
    private boolean selectMode = false;// 擦除模式
    private boolean mediaListDirty = false;// 监视一组文件是否被修改（增加和减少）
    private ArrayList<MediaItem> mediaList = new ArrayList<>();
    private String mediaDay;
    /**
     * Looked up under the tag "TAG_Media_MONITOR". When it is null, nothing is loaded or observed.
     */
    private CaptureMonitor mediaMonitor;
    private MessageDialog confirmDialog;
    /**
     * Used by reloadMedia to read each file's security type.
     */
    private IXmFilePlayCtrl filePlayController;

    /**
     * On every notification a new PhotoAdapter is built from the reloaded list and set on the
     * grid. The work is posted to uiHandler so it runs on that handler's thread.
     */
    private Observer mediaObserver = new Observer() {

        @Override
        public void update(Observable observable, Object data) {
            uiHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (observable == null) {
                        return;
                    }
                    reloadMedia();
                    photoAdapter = new PhotoAdapter(V2PhotoActivity.this, xmSystem.xmGetCurAccount().getmUserId(), mediaList);
                    LogUtil.debug("AAAAAEEEEE", "gvPhotoAdapter.getCount:" + photoAdapter.getCount());
                    photoGrid.setAdapter(photoAdapter);
                    photoAdapter.notifyDataSetChanged();
                }
            });
        }
    };

    /**
     * Items not in mediaList are ignored, so a second call for the same item does nothing.
     */
    private void deleteMedia(MediaItem item) {
        if (mediaList.contains(item)) {
            // 删除文件
            File videoFile = new File(item.getPath());
            // The result of delete is not checked. The MediaStore cleanup and the list removal run
            // either way.
            videoFile.delete();
            ContentResolver resolver = getContentResolver();
            try {
                // Removes video rows whose DATA column equals this path. Any exception from the
                // resolver is swallowed.
                resolver.delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.DATA + "=?", new String[] {
                        item.getPath()
                });
            } catch (Exception e) {

            }
            // 最后通知图库更新
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(Uri.fromFile(new File(item.getPath())));
            sendBroadcast(intent);
            int index = mediaList.indexOf(item);
            if (index != -1) {
                // remove(item) drops the first equal entry, and mediaListDirty records that the
                // day's set has changed.
                mediaList.remove(item);
                mediaListDirty = true;
            }
        }
       
    }

    /**
     * Called after deletions, so "delete_media_array" carries mediaList as it now stands, meaning
     * the items left for the day. The day goes under "delete_media_day".
     */
    private void sendDeleteBroadcast(String day) {
        Intent intent = new Intent("delete_media");
        Bundle bundle = new Bundle();
        bundle.putSerializable("delete_media_array", mediaList);
        bundle.putString("delete_media_day", day);
        intent.putExtras(bundle);
        sendBroadcast(intent);
    }

    /**
     * Items chosen in select mode. toggleSelection adds or removes each one together with the
     * adapter's check, and both are cleared together.
     */
    private ArrayList<MediaItem> selectedItems = new ArrayList<>();

    private void initViews() {
        setTitleText("");
        tvTitle = (AutoFitTextView) bindClick(R.id.btn_common_title_next);
        bindClick(R.id.btn_bar_back);
        tvTitle.setVisibility(View.VISIBLE);
        tvTitle.setText(R.string.select);
        photoGrid = (GridView) findViewById(R.id.gridview_photo);
        deleteButton = (TextView) findViewById(R.id.tv_photo_delete);
        checkAllButton = (TextView) findViewById(R.id.tv_photo_checkall);
        deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // With nothing selected, the delete tap does nothing and no dialog appears.
                if (selectedItems == null || selectedItems.size() <= 0) {
                    return;
                }
                // Show confirm dialog
                confirmDialog = buildDialog(R.string.reminder, R.string.are_you_sure_you_want_to_delete_these_items, null, null, new ConfirmListener() {

                    @Override
                    public void onConfirm() {
                        deleteSelected();
                    }
                }, null);
                confirmDialog.show();
            }
        });
        checkAllButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 全选
                if (allSelected) {
                    // 当反向选择时，需要先清空已选择的文件列表
                    if (selectedItems.size() < mediaList.size() && selectedItems.size() > 0) {
                        // For example, with 5 items and 2 chosen, clearing and then toggling all 5
                        // leaves 5 chosen. Toggling without clearing would leave only the other 3.
                        selectedItems.clear();
                        photoAdapter.clearChecked();
                    }
                    for (int i = 0; i < mediaList.size(); i++) {
                        toggleSelection(mediaList.get(i));
                        photoAdapter.setMode(2);
                    }
                    allSelected = false;
                    checkAllButton.setText(R.string.inverse);
                } else {
                    // Toggles every item, which deselects them all when all were selected.
                    for (int i = 0; i < mediaList.size(); i++) {
                        toggleSelection(mediaList.get(i));
                        photoAdapter.setMode(1);
                    }
                    allSelected = true;
                    checkAllButton.setText(R.string.select_all);
                }
                
                // The title is blank with no selection; otherwise it is the choosed string, the
                // count and the pieces string.
                if (selectedItems.size() == 0) {
                    setTitleText("");
                } else {
                    setTitleText(getAppContext().getString(R.string.choosed)+selectedItems.size() + getAppContext().getString(R.string.pieces));
                }
            }
        });
        if (xmSystem.xmGetCurAccount() == null) {
            finish();
            return;
        }
        // The adapter is built only for a non-empty list. Otherwise the grid gets a null adapter
        // and toggleEditMode will not enter select mode.
        if (mediaList != null && mediaList.size() > 0) {
            photoAdapter = new PhotoAdapter(this, xmSystem.xmGetCurAccount().getmUserId(), mediaList);
        }
        photoGrid.setAdapter(photoAdapter);
        photoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (!selectMode) {
                    MediaItem item = photoAdapter.getMedia(position);
                    // The file is checked at tap time because it may have gone since the last
                    // reload.
                    if (!new File(item.getPath()).exists()) {
                        ToastUtil.show(V2PhotoActivity.this, R.string.file_notexit);
                        return;
                    }
                    Intent intent = new Intent(V2PhotoActivity.this, MediaShowActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("media_day", mediaDay);
                    bundle.putInt("media_position", position);
                    intent.putExtras(bundle);
                    // Request code 100 is handled in onActivityResult, which closes this screen if
                    // the day has no captures left.
                    startActivityForResult(intent, 100);
                    playOpenAnim();

                } else {
                    MediaItem item = (MediaItem) parent.getAdapter().getItem(position);
                    toggleSelection(item);
                    photoAdapter.setMode(2);
                    if (selectedItems.size() == 0) {
                        setTitleText("");
                    } else {
                        setTitleText(getAppContext().getString(R.string.choosed)+selectedItems.size()+getAppContext().getString(R.string.pieces));
                    }
                    // The check-all label follows the count: a full selection offers inverse, and
                    // anything less offers select all.
                    if (selectedItems.size() != mediaList.size()) {
                        allSelected = true;
                        checkAllButton.setText(R.string.select_all);
                    } else {
                        allSelected = false;
                        checkAllButton.setText(R.string.inverse);
                    }
                }
            }
        });
    }

    /**
     * Null is ignored. Membership uses MediaItem equality, so an item equal to a selected one is
     * removed rather than added twice.
     */
    private void toggleSelection(MediaItem item) {
        if (item != null) {
            if (selectedItems.contains(item)) {
                selectedItems.remove(item);
            } else {
                selectedItems.add(item);
            }
            photoAdapter.toggleChecked(item);
        }
    }

    /**
     * Replaces mediaList with the monitor's captures for the day. Entries whose file is gone are
     * dropped, and the rest are marked encrypted when their security type is nonzero.
     */
    private void reloadMedia() {
        // 剔除不存在的文件
        LogUtil.debug("AAAAAEEEEE", "mMediaList.size():" + mediaList.size());
        mediaList = new ArrayList<>();
        // The monitor drops the day with its last capture; the list then stays empty.
        ArrayList<MediaItem> captures = mediaMonitor.getCapturesByDay(mediaDay);
        if (captures != null) {
            mediaList = captures;
        }
        if (mediaList != null && mediaList.size() > 0) {
            for (int i = 0; i < mediaList.size(); i++) {
                File f = new File(mediaList.get(i).getPath());
                if (!f.exists()) {
                    // Removing shifts later items left, so i-- makes the loop check the same index
                    // again. With [a, b, c] and b missing, c moves to index 1 and is checked next.
                    mediaList.remove(i);
                    i--;
                } else {
                    // The type is read only for files that exist. Any nonzero type marks the item
                    // encrypted, and 0 clears the flag so an earlier value does not stay.
                    int type = filePlayController.getFileSecurityType(mediaList.get(i).getPath());
                    if (type != 0) {
                        mediaList.get(i).setEncrypted(true);
                    } else {
                        mediaList.get(i).setEncrypted(false);
                    }
                }
            }
        }
        if (mediaList != null) {
            LogUtil.debug("AAAAAEEEEE", "mMediaList.size2():" + mediaList.size());
        }
    }

    private void deleteSelected() {
        showLoading();
        // Files are deleted off the main thread; changes to the views go through uiHandler.
        new Thread(new Runnable() {

            @Override
            public void run() {
                for (int i = 0; i < selectedItems.size(); i++) {
                    MediaItem item = selectedItems.get(i);
                    deleteMedia(item);
                }
                uiHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        setTitleText("");
                        // selectMode is still true at this point, so toggleEditMode leaves select
                        // mode, clears the selection and restores the grid.
                        toggleEditMode();
                    }
                });
                sendDeleteBroadcast(mediaDay);
                // Once the day's last capture is deleted, the screen closes itself.
                if (mediaList.size() <= 0) {
                    finish();
                    playCloseAnim();
                }
                hideLoading();
            }
        }).start();
    }

    private void toggleEditMode() {
        // Select mode cannot start without an adapter, so nothing happens while the list was empty
        // at setup.
        if (photoAdapter == null) {
            return;
        }
        if (!selectMode) {
            // 缩短grid
            shrinkGrid();
            // The adapter gets mode 1 on entering select mode, 2 after a selection change and 0 on
            // leaving.
            photoAdapter.setMode(1);
            selectMode = true;
            tvTitle.setText(R.string.cancel);
            deleteButton.setVisibility(View.VISIBLE);
            checkAllButton.setVisibility(View.VISIBLE);
        } else {
            // 恢复grid
            restoreGrid();
            selectedItems.clear();
            photoAdapter.clearChecked();
            setTitleText("");
            photoAdapter.setMode(0);
            selectMode = false;
            tvTitle.setText(R.string.select);
            deleteButton.setVisibility(View.GONE);
            checkAllButton.setVisibility(View.GONE);
            for (int i = 0; i < selectedItems.size(); i++) {
                toggleSelection(selectedItems.get(i));
            }
        }
        // Setting the same adapter again makes the grid rebuild its cells in the new mode.
        photoGrid.setAdapter(photoAdapter);
    }

    private void shrinkGrid() {
        ViewGroup.LayoutParams layout = photoGrid.getLayoutParams();
        // The new height is the grid's current height less the check-all button's height; for
        // example, 1200 - 120 = 1080 px.
        layout.height = photoGrid.getHeight() - checkAllButton.getHeight();
        photoGrid.setLayoutParams(layout);
    }

    private void restoreGrid() {
        // New MATCH_PARENT params in both directions undo shrinkGrid. They are LinearLayout
        // params, so they rely on the grid's parent being a LinearLayout.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        photoGrid.setLayoutParams(params);
    }

    @Override
    protected void onViewClick(int clickResId) {
        switch (clickResId) {
        case R.id.btn_common_title_next:
            toggleEditMode();
            break;
        case R.id.btn_bar_back:
            finish();
            playCloseAnim();
            break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        case 100:
            // Checks the monitor itself rather than mediaList. A null or empty day closes this
            // screen.
            if (mediaMonitor.getCapturesByDay(mediaDay) == null || mediaMonitor.getCapturesByDay(mediaDay).size() <= 0) {
                finish();
                playCloseAnim();
            }
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_v2_photo);
        if (xmSystem.xmGetCurAccount() == null) {
            finish();
            return;
        }
        mediaDay = getIntent().getStringExtra("media_day");
        filePlayController = xmSystem.xmGetFilePlayController();
        // The observer is added only when the monitor exists, and it is removed in onDestroy.
        mediaMonitor = (CaptureMonitor) MonitorFactory.getMonitor("TAG_Media_MONITOR");
        if (mediaMonitor != null) {
            mediaMonitor.addObserver(mediaObserver);
            reloadMedia();
        }
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mediaMonitor != null) {
            mediaMonitor.deleteObserver(mediaObserver);
        }
    }

}
