/*
 * Shows the alarms stored for one camera within a time window taken from the launching intent,
 * lets the user select and delete them, and on a tap tries to open recorded cloud playback at the
 * alarm's time. onCreate reads the camera id and window, starts the cloud order query that sets
 * the retention cutoff later used by buildSegments and matchSegment, loads AlarmHolder rows from
 * the alarm DAO and then builds the list. The cloud path chains requestCloudCredential,
 * downloadCloudIndex, checkCloudSegments, buildSegments and matchSegment. Credential and index
 * errors get one retry after a second, and every ending offers either recorded playback or live
 * view. Leaving the screen deletes the new-alarm records of the same window.
 */
package com.pelrelio.activity.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrelio.R;
import com.pelrelio.activity.main.AlarmListAdapter;
import com.pelrelio.activity.play.V2DevicePlayActivity;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.db.DaoManager;
import com.pelrelio.db.dao.idao.IAlarmDao;
import com.pelrelio.db.dao.idao.INewAlarmDao;
import com.pelrelio.db.model.DbXmAlarm;
import com.pelrelio.holder.AlarmHolder;
import com.pelrelio.monitor.DeviceMonitorListener;
import com.pelrelio.monitor.MonitorFactory;
import com.pelrelio.myutil.BuildUtils;
import com.pelrelio.myutil.PrivacyTextUtils;
import com.pelrelio.myutil.TimeUtils;
import com.pelrelio.myutil.log.AppLog;
import com.pelrelio.myutil.path.CloudPathUtil;
import com.pelrelio.myutil.permission.PermissionCallback;
import com.pelrelio.myutil.permission.PermissionHelper;
import com.pelrelio.myview.AutoFitTextView;
import com.pelrelio.myview.dismiss.DismissCallback;
import com.pelrelio.myview.dismiss.ListDismissCollapser;
import com.pelrelio.myview.dismiss.ListViewAccessor;
import com.pelrelio.widget.dialog.CancelCallback;
import com.pelrelio.widget.dialog.ConfirmListener;
import com.pelrelio.widget.dialog.MessageDialog;
import com.nordaren.core.model.XmCloudCredentialInfo;
import com.nordaren.core.model.XmCloudInfo;
import com.nordaren.core.model.XmCloudeOrderInfo;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.model.XmRecordStorageLocation;
import com.nordaren.core.model.XmRemoteFile;
import com.nordaren.core.model.XmVersionFeature;
import com.nordaren.core.sysInterface.IXmFilePlayCtrl;
import com.nordaren.core.sysInterface.OnXmListener;
import com.nordaren.core.sysInterface.OnXmSimpleListener;
import com.nordaren.utils.handler.WeakHandler;
import com.nordaren.utils.log.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Storage permission results arrive through onPermissionResult; the item click handler asks for
 * them with request code 109.
 */
public class V2AlarmDeviceListActivity extends BaseActivity implements PermissionCallback{
    private Context context = this;

    private long alarmBeginTime;  //报警开始时间
    private long alarmEndTime;    //报警结束时间

    /**
     * newAlarmDao holds the per-window new-alarm records that are removed on exit, on a tap and
     * when the window empties; alarmDao holds the alarm rows that the list shows and that deletion
     * removes.
     */
    private INewAlarmDao newAlarmDao;
    private IAlarmDao alarmDao;

    /**
     * allSelected switches the select-all label between select-all and inverse, and decides
     * whether that button clears or fills the selection; isEdit decides whether an item tap opens
     * the alarm or toggles its selection.
     */
    private boolean allSelected = false;
    private boolean isEdit = false;

    /**
     * Read from the device_camera_id extra with default 0; it also scopes the file play
     * controller, every info manager call and the local cloud directory.
     */
    private int cameraId;

    private AlarmListAdapter adapter;

    private TextView tvDelete;
    private TextView tvCheckal;
    private LinearLayout relNone;

    private ListView listView;

    /**
     * Captured when scrolling stops and restored in onResume after the reload, so the list returns
     * to the same row and pixel offset.
     */
    private int savedFirstPosition;
    private int savedFirstTop;

    /**
     * alarmItems is replaced by a new list on every loadAlarms call, so the adapter must be given
     * the new list through setAlarmList; selectedItems keeps one instance for the activity's life
     * and is handed to the adapter in initViews.
     */
    private ArrayList<AlarmHolder> alarmItems;
    private ArrayList<AlarmHolder> selectedItems = new ArrayList<>();
    private AutoFitTextView btnSelect;
    private IXmFilePlayCtrl filePlayController;

    /**
     * Epoch milliseconds set by playRecord from the tapped alarm. matchSegment may move
     * playbackBeginTime 10 seconds back or 10 to 50 seconds forward before playRecordFromMonitor
     * sends both values.
     */
    private long playbackBeginTime;
    private long playbackEndTime;

    private NewAlarmReceiver newAlarmReceiver;

    /**
     * Animates the rows passed by deleteSelected out of the list and then calls deleteListener;
     * created in initViews.
     */
    ListDismissCollapser selectionManager;
    /**
     * Set only when the order reply has a nonzero provider id. While it is null, buildSegments
     * keeps every file and cloudStartTimeSec stays 0.
     */
    private XmCloudeOrderInfo cloudOrderInfo;
    private int cloudStartTimeSec;

    /**
     * Each dialog is built on first use and reused on later calls.
     */
    private MessageDialog realTimeDialog;
    private MessageDialog deleteDialog;
    private MessageDialog gotoLookDialog;
    /**
     * Cleared whenever a tap falls back to the local picture preview.
     */
    boolean useRemoteStorage=true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_v2_alarm_device_list);

        // Every later DAO query and the adapter need the current account's user id, so without an
        // account the screen closes before any of them run.
        if (accountHolder.xmGetCurAccount() == null){
            finish();
            return;
        }

        Intent intent = getIntent();

        newAlarmDao = DaoManager.getNewAlarmDao(this);
        alarmDao = DaoManager.getAlarmDao(this);
        cameraId = intent.getIntExtra("device_camera_id", 0);
        filePlayController = accountHolder.xmGetFilePlayController();
        // Points the shared controller at this camera before loadAlarms calls getJpgSecurityType
        // on its images.
        filePlayController.setCurCameraId(cameraId);

        alarmBeginTime = intent.getLongExtra("alarm_begin_time", 0);
        alarmEndTime = intent.getLongExtra("alarm_end_time", 0);

        //查询云端订单信息
        fetchCloudOrder();

        // The long extras are narrowed to int for the alarm queries. Alarms must load before
        // initViews so that the adapter and the empty view start from a list that is not null.
        loadAlarms((int) alarmBeginTime, (int) alarmEndTime);
        initViews();
        LogUtil.debug("AAAAAEEEEE","this is V2AlarmDeviceListActivity");

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver is created only in initViews, so if onCreate returned early it stays null
        // and unregistering is skipped; any exception thrown while unregistering is ignored.
        if (newAlarmReceiver != null) {
            try {

                unregisterReceiverSafely(newAlarmReceiver);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back runs the cleanup and exit, then still hands the key to the base class.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitAndClean();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        super.onKeyUp(keyCode, event);
        // On back key-up the new-alarm rows are deleted and the screen exits again; the method
        // always returns true, which consumes every key-up.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                newAlarmDao.deleteByCameraIdAndTime(accountHolder.xmGetCurAccount().getmUserId(), cameraId, (int) alarmBeginTime, (int) alarmEndTime);
                exitAndClean();
            }
        }

        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only runs once initViews has built the adapter, so the first resume after onCreate
        // reloads the list a second time. The scroll position saved while idle is then reapplied.
        if (adapter != null && alarmItems != null) {
            loadAlarms((int) alarmBeginTime, (int) alarmEndTime);
            adapter.setAlarmList(alarmItems);
            adapter.notifyDataSetChanged();
            listView.setSelectionFromTop(savedFirstPosition, savedFirstTop);
        }
    }

    /**
     * Removes the new-alarm records of this user, camera and window, then leaves through the
     * normal back path. Callers such as onViewClicked may have deleted the same range just before.
     */
    public void exitAndClean() {
        newAlarmDao.deleteByCameraIdAndTime(accountHolder.xmGetCurAccount().getmUserId(), cameraId, (int) alarmBeginTime, (int) alarmEndTime);
        onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.error("Demo", "V2AlarmDevice" + requestCode +"--"+ resultCode);
        // Only result code 101 is handled here. In that case the screen closes when no alarm rows
        // remain in the window; any other result leaves the list for onResume to reload.
        if(resultCode==101) {
            //表示差模式如果没有数据直接退了
            LogUtil.debug("AAAAA","onActivityResult:101");
            if (alarmDao.queryCountByCameraIdAndTime(accountHolder.xmGetCurAccount().getmUserId(), cameraId, alarmBeginTime, alarmEndTime) == 0) {
                newAlarmDao.deleteByCameraIdAndTime(accountHolder.xmGetCurAccount().getmUserId(), cameraId, (int) alarmBeginTime, (int) alarmEndTime);
                finish();
                cleanupAfterDelete();
            }
        }
    }

    private void updateEmptyView() {
        // A null list and an empty list both show the no-alarm view.
        relNone.setVisibility(null == alarmItems || alarmItems.size() <= 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Runs after selectionManager has animated out the rows built by deleteSelected. It drops them
     * from alarmItems, removes the selected alarms from the database together with their local
     * image files, and closes the screen when the window is left empty. It then leaves edit mode,
     * refreshes the adapter on uiHandler and broadcasts ALARM_DELETE_ACTION.
     */
    DismissCallback deleteListener = new DismissCallback() {

        @Override
        public void onDismiss(@NonNull final ViewGroup listView, @NonNull ListDismissCollapser.PendingItem[] pendingItems) {
            for (ListDismissCollapser.PendingItem pendingItem : pendingItems) {
                // Removal goes by equals on the holder; deleteSelected builds each pending item
                // from the holder stored in alarmItems.
                alarmItems.remove(pendingItem.item);
            }

            // The database rows and files come from selectedItems, not from the pending items; the
            // two agree because deleteSelected derives the pending items from the selection.
            ArrayList<DbXmAlarm> removeAlarm = new ArrayList<>();
            for (int j = 0; j < selectedItems.size(); j++) {
                removeAlarm.add(selectedItems.get(j).getAlarm());
                if (!TextUtils.isEmpty(selectedItems.get(j).getAlarm().getPath())) {
                    deleteLocalFile(selectedItems.get(j).getAlarm().getPath());
                }
            }
            alarmDao.remove(removeAlarm);
            // Counted after the removal, so deleting the last alarms of the window also clears its
            // new-alarm rows and finishes the activity.
            if (alarmDao.queryCountByCameraIdAndTime(accountHolder.xmGetCurAccount().getmUserId(), cameraId, alarmBeginTime, alarmEndTime) == 0) {
                newAlarmDao.deleteByCameraIdAndTime(accountHolder.xmGetCurAccount().getmUserId(), cameraId, (int) alarmBeginTime, (int) alarmEndTime);
                finish();
                cleanupAfterDelete();
            }
            setSelectionTitle("");
            // With a selection present this path came from edit mode, so toggleEditMode leaves it:
            // it restores the list height and labels and clears the selection.
            if (selectedItems.size() > 0) {
                toggleEditMode();
            }

            selectedItems.clear();
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });

            Intent intent = new Intent();
            intent.setAction("ALARM_DELETE_ACTION");
            sendBroadcast(intent);
        }
    };

    /**
     * alarm list item clicked, check the item as selected.
     */
    private void toggleSelection(AlarmHolder alarmHolder) {
        // A null holder is ignored; otherwise membership is flipped, and contains and remove
        // compare by equals.
        if (alarmHolder != null) {
            if (selectedItems.contains(alarmHolder))
                selectedItems.remove(alarmHolder);
            else
                selectedItems.add(alarmHolder);
        }
    }

    /**
     * Registered through BuildUtils.registerLocalReceiver for com.xm.NewAlarmAction. It reloads
     * the window from the database, gives the new list to the adapter and updates the empty view
     * on uiHandler.
     */
    private class NewAlarmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null)
                return;

            if (intent.getAction().equals("com.xm.NewAlarmAction")) {
                loadAlarms((int) alarmBeginTime, (int) alarmEndTime);
                if (adapter != null) {
                    adapter.setAlarmList(alarmItems);
                    adapter.notifyDataSetChanged();
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            updateEmptyView();
                        }
                    });
                }
            }
        }
    }

    /**
     * Builds a fresh AlarmHolder list from the alarm rows of the current user, this camera and the
     * given window, in the order the DAO returns them. A holder is marked encrypted when its
     * stored image exists and the controller reports security type 1 or 2. Holders with an empty
     * path, or with no controller, are not marked either way. A null query result leaves
     * alarmItems as an empty list, which shows the empty view.
     */
    private void loadAlarms(int alarmBeginTime, int alarmEndTime) {
        alarmItems = new ArrayList<>();
        if (accountHolder.xmGetCurAccount() != null) {
            // The cast requires the DAO to return an ArrayList.
            ArrayList<DbXmAlarm> alarms = (ArrayList<DbXmAlarm>) alarmDao.queryByCameraIdAndTime(accountHolder.xmGetCurAccount().getmUserId(), cameraId, alarmBeginTime, alarmEndTime);
            if (alarms == null)
                return;

            for (int i = 0; i < alarms.size(); i++) {
                AlarmHolder alarmHolder = new AlarmHolder();
                alarmHolder.setAlarm(alarms.get(i));
                if (filePlayController != null) {
                    if (!TextUtils.isEmpty(alarms.get(i).getPath())) {
                        File file = new File(alarms.get(i).getPath());
                        if (file.exists()
                                && (filePlayController.getJpgSecurityType(alarms.get(i).getPath()) == 1 || filePlayController
                                .getJpgSecurityType(alarms.get(i).getPath()) == 2)) {
                            alarmHolder.setEncrypted(true);
                        } else {
                            alarmHolder.setEncrypted(false);
                        }
                    }
                }
                alarmItems.add(alarmHolder);
            }
        }
    }

    /**
     * enter edit mode which make the list's item a little smaller, then show select
     * button at the end of item.
     */
    private void toggleEditMode() {
        // Leaving edit mode restores the full-height list, the labels and the title, and drops the
        // selection. Entering it shrinks the list and turns on the adapter's check mode; either
        // way the adapter redraws afterwards.
        if (isEdit) {
            resetListLayout();
            adapter.setCheckMode(false);
            isEdit = false;
            btnSelect.setText(R.string.select);
            tvCheckal.setText(R.string.select_all);
            setTitleRes(R.string.alarm);
            selectedItems.clear();
        } else {
            resizeListForEdit();
            adapter.setCheckMode(true);
            isEdit = true;
            btnSelect.setText(R.string.cancel);
        }
        adapter.notifyDataSetChanged();
    }

    private void resizeListForEdit() {
        ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();
        // Uses the measured heights at call time. For example, a 1200 px list and a 120 px
        // select-all bar give a 1080 px list; before layout both heights are 0.
        layoutParams.height = listView.getHeight() - tvCheckal.getHeight();
        listView.setLayoutParams(layoutParams);
    }

    private void resetListLayout() {
        // The height is restored with new MATCH_PARENT LinearLayout params rather than a saved
        // value.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        listView.setLayoutParams(params);
    }

    /**
     * Converts each cloud entry that has a nonempty path into an XmRemoteFile. Begin and end
     * seconds are scaled to milliseconds for Time, so 60 becomes 60000. The name is the path's
     * last component and the size is 0. A null input gives an empty list.
     */
    private List<XmRemoteFile> toRemoteFiles(List<XmCloudInfo> cloudFiles){
        Log.d("XmTimeLineFragment", "parseCloudFileToRemoteFile:begin "+ LogUtil.getTimeTag());
        List<XmRemoteFile> remoteFiles=new ArrayList<>();
        if(cloudFiles!=null){
            for(int i=0;i<cloudFiles.size();i++){
                if(!TextUtils.isEmpty(cloudFiles.get(i).getCloudFilePath())){
                    Time beginTime=new Time();
                    beginTime.set(cloudFiles.get(i).getBegintime()*1000L);
                    Time endTime=new Time();
                    endTime.set( cloudFiles.get(i).getEndtime()*1000L);
                    XmRemoteFile remoteFile = new XmRemoteFile();
                    remoteFile.setStartTime(beginTime);
                    remoteFile.setEndTime(endTime);
                    remoteFile.setFileName(new File(cloudFiles.get(i).getCloudFilePath()).getName());
                    remoteFile.setFilePath(cloudFiles.get(i).getCloudFilePath());
                    remoteFile.setFileSize(0);
                    remoteFiles.add(remoteFile);
                }
            }
        }
        return remoteFiles;
    }

    private void unregisterReceiverSafely(BroadcastReceiver receiver) {
        unregisterReceiver(receiver);
    }

    private void registerReceiverForAction(BroadcastReceiver receiver, String action) {
        // Registers through the BuildUtils local helper with a filter for the single given action.
        BuildUtils.registerLocalReceiver(this, receiver, new IntentFilter(action));
    }



    /**
     * Covers the whole calendar day of the alarm, 00:00:00 to 23:59:59, names it with the compact
     * date string and asks for that day's index file name. With a name, it computes the local
     * cloud directory for the account, camera and date and starts the credential request that
     * begins the download chain. Without one, loading ends and live view is offered.
     */
    private void queryIndexAndPlay(Time time){
        Time startTime = new Time();
        Time endTime = new Time();
        String dateName= TimeUtils.formatDateCompact(time.toMillis(false));

        // Time.set takes second, minute, hour, monthDay, month and year, in that order.
        startTime.set(0, 0, 0, time.monthDay, time.month, time.year);
        endTime.set(59, 59, 23, time.monthDay, time.month, time.year);

        String indexName= PrivacyTextUtils.getDayIndexFileName(dateName);//获取当前自己该录像所在日期的timelineIndex值

        if(!TextUtils.isEmpty(indexName)){//当判断该录像自己本地是否有索引文件存在
            String dir= CloudPathUtil.getCloudDir(accountHolder.xmGetCurAccount().getmUsername(),cameraId,dateName);
            String indexPath=dir+ File.separator+indexName;
            //请求下载云端的索引文件(本地有的话会快速跳过)
            requestCloudCredential(dateName,indexPath,dir+File.separator,startTime,endTime,time);
        }else{//该天没有索引文件说明没有云录像或者本地录像
            hideLoading();
            LogUtil.debug("AAAAAEEEEE","TextUtils.isEmpty(indexname)");
            AppLog.log("AAAAA  V2AlarmDeviceListActivity TextUtils.isEmpty(indexname)");
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    showRealTimeDialog();
                }
            });
        }
    }

    /**
     * Confirm opens live view through playRealTime; cancel only closes the dialog.
     */
    private void showRealTimeDialog(){

        if(realTimeDialog==null) {
            realTimeDialog = new MessageDialog(this);
            realTimeDialog.setConfirmButton(R.string.realTime, new ConfirmListener() {
                @Override
                public void onConfirm() {
                    playRealTime();
                }
            }).setCancelButton(R.string.cancel, new CancelCallback() {
                @Override
                public void onCancel() {

                }
            }).setMessageText(R.string.recoed_searching_result_none);
        }
        realTimeDialog.show();
    }


    /**
     * Confirm starts recorded playback with the playback window that matchSegment may have
     * shifted; cancel only closes the dialog.
     */
    private void showGotoLookDialog(){
        if(gotoLookDialog==null) {
            gotoLookDialog=new MessageDialog(this);
            gotoLookDialog.setConfirmButton(R.string.record_goto_look, new ConfirmListener() {
                @Override
                public void onConfirm() {
                    playRecordFromMonitor();
                }
            }).setCancelButton(R.string.cancel, new CancelCallback() {
                @Override
                public void onCancel() {

                }
            }).setMessageText(R.string.recoed_search_finish_tip);
        }
        gotoLookDialog.show();
    }


    /**
     * Opens V2DevicePlayActivity with only the ID extra, which starts live view for this camera,
     * and then runs the finish transition; all of it is posted on uiHandler.
     */
    private void playRealTime() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent=new Intent(getViewContext(),V2DevicePlayActivity.class);
                intent.putExtra("ID",cameraId);
                startActivity(intent);
                finishTransition();
            }
        });
    }

    /**
     * Needs both the monitor registered under TAG_DEV_MONITOR and its entry for this camera; if
     * either is missing the confirm does nothing. Otherwise the play screen gets the millisecond
     * window and NeedPlayBack set to true.
     */
    private void playRecordFromMonitor() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                DeviceMonitorListener deviceMonitor = (DeviceMonitorListener) MonitorFactory.getMonitor("TAG_DEV_MONITOR");
                if(null == deviceMonitor){
                    return;
                }
                if(null == deviceMonitor.getDeviceMonitor(cameraId)){
                    return;
                }
                Intent intent=new Intent(getViewContext(),V2DevicePlayActivity.class);
                intent.putExtra("ID",cameraId);
                intent.putExtra("RemoteBeginTime", playbackBeginTime);
                intent.putExtra("RemoteEndTime", playbackEndTime);
                intent.putExtra("NeedPlayBack",true);
                startActivity(intent);
                finishTransition();
            }
        });

    }

    /**
     * Downloads the day's index, remote name dateName/indexName, to indexPath. The first error
     * sets retryCloudIndex and repeats the same call after 1000 ms; a second error ends loading
     * and offers live view. The flag is reset only by the next item tap, so each tap gets one
     * retry. Success hands the same paths and range to checkCloudSegments.
     */
    private void downloadCloudIndex(final XmCloudCredentialInfo credentialInfo, final String dateName, final String indexPath, final String dir, final Time startTime, final Time endTime, final Time mTime){
        String filename=dateName+"/"+PrivacyTextUtils.getDayIndexFileName(dateName);
        LogUtil.debug("AAAAAEEEEE","mCameraId:"+cameraId+", credentialInfo:"+credentialInfo.getCloud_provider_id()+", cloudFileName:"+filename+", indexPath:"+indexPath);
        accountHolder.xmDowncloudFile(cameraId, credentialInfo, filename, indexPath, new OnXmSimpleListener() {
            @Override
            public void onErr(XmErrInfo arg0) {
                if(!retryCloudIndex){
                    AppLog.log("AAAAA  V2AlarmDeviceListActivity downloadCloudIndex onErr1:"+arg0.errCode);
                    retryCloudIndex=true;
                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            downloadCloudIndex(credentialInfo,dateName,indexPath,dir,startTime,endTime,mTime);//重试
                        }
                    },1000);
                }else {
                    hideLoading();
                    LogUtil.debug("AAAAAEEEEE","downloadCloudIndex onErr");
                    AppLog.log("AAAAA  V2AlarmDeviceListActivity downloadCloudIndex onErr2:"+arg0.errCode);
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showRealTimeDialog();
                        }
                    });
                }
            }

            @Override
            public void onSuc() {
                checkCloudSegments(indexPath,dir,startTime,endTime);
            }
        });
    }

    private void deleteLocalFile(String path) {
        File file = new File(path);
        if (file.exists()) {
            // The result of delete is not checked.
            file.delete();
        }
    }


    //检查云录云端有无录像的分段文件
    private void checkCloudSegments(String indexPath, String dir, Time startTime, Time endTime) {
        //解析索引文件
        File indexFile = new File(indexPath);
        // Parses the downloaded index over the day's range in seconds and builds merged segments.
        // It tries an exact match of playbackBeginTime first and the shifted match second, and
        // either hit offers recorded playback. A missing index file, a null parse result or no
        // match all fall through to the live-view dialog.
        if (indexFile.exists()) {
            List<XmCloudInfo> cloudFiles = accountHolder.parseCloudFileByIndex(dir, startTime.toMillis(false)
                    / 1000, endTime.toMillis(false) / 1000);
            if (cloudFiles != null) {
                List<PlaybackSegment> segments = buildSegments(toRemoteFiles(cloudFiles));
                // The exact test runs first so the time is shifted only when the alarm moment
                // itself is not recorded; the shifted pass may move playbackBeginTime.
                if(matchSegment(segments,playbackBeginTime,false)){//先匹配原时间
                    //可以回放
                    hideLoading();
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showGotoLookDialog();
                        }
                    });
                    return;
                }
                if(matchSegment(segments,playbackBeginTime,true)){//再模糊匹配
                    hideLoading();
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showGotoLookDialog();
                        }
                    });
                    return;
                }
            }
        }
        hideLoading();
        LogUtil.debug("AAAAAEEEEE","showGotoRealPlayDialog");
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showRealTimeDialog();
                    }
                });
            }
        });
    }

    /**
     * One-retry guards for the credential and index steps, reset on each item tap.
     */
    private boolean retryCredential=false;
    private boolean retryCloudIndex=false;
    //请求Cloud配置的相关参数
    private void requestCloudCredential(final String dateName, final String indexPath, final String dir, final Time startTime, final Time endTime, final Time time){
        // Fetches the camera's cloud credential for the given time and passes it, with all path
        // and range arguments, to downloadCloudIndex. Errors mirror that step: one retry after
        // 1000 ms guarded by retryCredential, and after that loading ends and live view is
        // offered.
        accountHolder.xmGetInfoManager(cameraId).xmGetCloudCredentialInfo(new OnXmListener() {
            @Override
            public void onSuc(Object arg0) {
                XmCloudCredentialInfo credentialInfo = (XmCloudCredentialInfo) arg0;
                downloadCloudIndex(credentialInfo,dateName,indexPath,dir,startTime,endTime,time);
            }

            @Override
            public void onErr(XmErrInfo arg0) {
                if(!retryCredential){
                    AppLog.log("AAAAA  V2AlarmDeviceListActivity getCloudCredentialInfo onErr1:"+arg0.errCode);
                    retryCredential=true;
                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            requestCloudCredential(dateName,  indexPath,  dir, startTime, endTime,  time);//重试
                        }
                    },1000);
                }else{
                    hideLoading();
                    LogUtil.debug("AAAAAEEEEE","getCloudCredentialInfo onErr");
                    AppLog.log("AAAAA  V2AlarmDeviceListActivity getCloudCredentialInfo onErr2:"+arg0.errCode);
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showRealTimeDialog();
                        }
                    });

                }
            }
        }, time);
    }

    /**
     * True when time, in epoch milliseconds, lies in some segment's start to end range, both ends
     * included. In shifted mode each segment tries offsets of minus 10 s and then plus 10, 20, 30,
     * 40 and 50 s. The first hit moves playbackBeginTime by that offset, so callers must pass
     * playbackBeginTime itself. Example: for a segment of 100000 to 160000 ms and a time of 95000,
     * the exact test fails, 85000 fails, and 105000 hits, adding 10000.
     */
    private boolean matchSegment(List<PlaybackSegment> segments,long time,boolean addTime){
        for(int i=0;i<segments.size();i++){
            // Only times later than cloudStartTimeSec are tested at all (time is in milliseconds).
            // While no order info has arrived, cloudStartTimeSec stays 0 and this test passes for
            // every positive time.
            if(time/1000>cloudStartTimeSec){//是在存储云录内
                if(!addTime){//非模糊匹配
                    if (time >= segments.get(i).startTime.toMillis(false)
                            && time <= segments.get(i).endTime.toMillis(false)) {
                        playbackBeginTime=playbackBeginTime;
                        AppLog.log("V2AlarmDeviceListActivity isContain at startTime!");
                        return true;
                    }
                }else{//模糊匹配
                    if (time - 10 *1000>= segments.get(i).startTime.toMillis(false)
                            && time - 10*1000 <= segments.get(i).endTime.toMillis(false)) {
                        playbackBeginTime= playbackBeginTime - (10* 1000);
                        AppLog.log("V2AlarmDeviceListActivity isContain at startTime - 10!");
                        return true;
                    }else if (time + 10*1000>= segments.get(i).startTime.toMillis(false)
                            && time + 10*1000 <= segments.get(i).endTime.toMillis(false)) {
                        playbackBeginTime= playbackBeginTime + (10* 1000);
                        AppLog.log("V2AlarmDeviceListActivity isContain at startTime + 10!");
                        return true;
                    }else if (time + 20*1000>= segments.get(i).startTime.toMillis(false)
                            && time + 20*1000 <= segments.get(i).endTime.toMillis(false)) {
                        playbackBeginTime= playbackBeginTime + (20* 1000);
                        AppLog.log("V2AlarmDeviceListActivity isContain at startTime + 20!");
                        return true;
                    }else if (time + 30*1000>= segments.get(i).startTime.toMillis(false)
                            && time + 30*1000 <= segments.get(i).endTime.toMillis(false)) {
                        playbackBeginTime= playbackBeginTime + (30* 1000);
                        AppLog.log("V2AlarmDeviceListActivity isContain at startTime + 30!");
                        return true;
                    }else if (time + 40*1000>= segments.get(i).startTime.toMillis(false)
                            && time + 40*1000 <= segments.get(i).endTime.toMillis(false)) {
                        playbackBeginTime= playbackBeginTime + (40* 1000);
                        AppLog.log("V2AlarmDeviceListActivity isContain at startTime + 40!");
                        return true;
                    }else if (time + 50*1000>= segments.get(i).startTime.toMillis(false)
                            && time + 50*1000 <= segments.get(i).endTime.toMillis(false)) {
                        playbackBeginTime= playbackBeginTime + (50* 1000);
                        AppLog.log("V2AlarmDeviceListActivity isContain at startTime + 50!");
                        return true;
                    }
                }

            }
        }
        return false;
    }


    //分段文件类(封装Remote文件，可供本地文件组装)
    private class PlaybackSegment {
        /**
         * A continuous recorded span. After merging, startTime comes from an earlier file while
         * endTime and remoteFile come from the last file merged in.
         */
        public Time startTime;
        public Time endTime;
        public XmRemoteFile remoteFile;
    }

    /**
     * Walks the remote files in index order and skips any that end before the plan's earliest
     * visible time, now minus the day count read from the second |-separated field of the order
     * config. A file that starts at or before the previous kept file's end, and ends at or after
     * it, extends the last segment; otherwise it starts a new one. Example: files covering 0 to 60
     * s and 50 to 120 s give one segment from 0 to 120 s. Without order info the cutoff is 0.
     */
    private List<PlaybackSegment> buildSegments(List<XmRemoteFile> remoteFiles) {//生成分段文件
        List<PlaybackSegment> segments = new ArrayList<PlaybackSegment>();
        long timeTaoCan=0;//套餐能看到最早的录像时间 单位：毫秒
        if(cloudOrderInfo!=null){
            String ts=cloudOrderInfo.getConfig();
            String  stNum=ts.split("\\|")[1];
            long days=Long.valueOf(stNum);
            // Long arithmetic; 7 days gives a cutoff of now minus 604800000 ms.
            timeTaoCan=System.currentTimeMillis()-(24L*days*60L*60L*1000L);
            LogUtil.error("AAAAAEEEEE", "mCloudeOrderInfo.getConfig:"+ts+", days:"+days+", timeTaoCan:"+timeTaoCan+",getOrder_start_time:"+cloudOrderInfo.getOrder_start_time());
        }else{
            LogUtil.debug("AAAAAEEEEE","mCloudeOrderInfo==null");
            AppLog.log("AAAAA  mCloudeOrderInfo==null");
        }

        XmRemoteFile lastFile = null;
        for (int i = 0; i < remoteFiles.size(); i++) {//当前选定那一天的可供回放的分段文件
            if(remoteFiles.get(i).getEndTime().toMillis(false)>=timeTaoCan){//套餐已经过期不用管了
                PlaybackSegment segment;
                if (lastFile == null) {
                    segment = new PlaybackSegment();
                    segment.startTime = remoteFiles.get(i).getStartTime();
                }else if(lastFile.getEndTime().toMillis(false)>=remoteFiles.get(i).getStartTime().toMillis(false)
                        &&lastFile.getEndTime().toMillis(false)<=remoteFiles.get(i).getEndTime().toMillis(false)){//有时会出现相互交叉的分段文件，应合并
                    segment=new PlaybackSegment();
                    segment.startTime=segments.get(segments.size()-1).startTime;
                    segments.remove(segments.size()-1);
                }else{
                    segment = new PlaybackSegment();
                    segment.startTime = remoteFiles.get(i).getStartTime();
                }
                segment.endTime = remoteFiles.get(i).getEndTime();
                segment.remoteFile = remoteFiles.get(i);
                segments.add(segment);
                lastFile = remoteFiles.get(i);
            }
        }
        return segments;
    }


    //获取套餐信息
    private void fetchCloudOrder(){
        // The loading view is hidden on either reply. A reply with provider id 0 leaves the order
        // null and the cutoff 0. Because the call is asynchronous, a tap made before it answers
        // matches segments with no retention cutoff.
        showLoading();
        accountHolder.xmGetInfoManager(cameraId).xmUpdateCloudInfoFromServer(new OnXmListener() {
            @Override
            public void onSuc(Object arg0) {
                hideLoading();
                XmCloudeOrderInfo cloudeOrderInfo =(XmCloudeOrderInfo) arg0;
                if(cloudeOrderInfo.getCloud_provider_id()!=0){
                    cloudOrderInfo=cloudeOrderInfo;
                    String ts=cloudOrderInfo.getConfig();
                    String  stNum=ts.split("\\|")[1];
                    int days=Integer.valueOf(stNum);
                    // The same cutoff in seconds: 30 days gives now/1000 minus 2592000, which
                    // matchSegment compares with time/1000.
                    cloudStartTimeSec= (int) (System.currentTimeMillis()/1000-days * 24 * 60 * 60);
                }

            }

            @Override
            public void onErr(XmErrInfo arg0) {
                hideLoading();
                AppLog.log("AAAAA V2AlarmDeviceListActivity -> xmUpdateCloudInfoFromServer onErr:"+arg0.errCode);
            }
        });
    }

    /**
     * Alarm times are stored in seconds. They are scaled to milliseconds and then the current zone
     * plus daylight offset is subtracted. Example: a begin of 10800 s at an offset of 7200000 ms
     * gives 3600000 ms. The offset is taken for the present moment, not for the alarm's own date.
     */
    private void playRecord(int position){
        Calendar calendar = Calendar.getInstance();
        int timezone = calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET);
        playbackBeginTime = (alarmItems.get(position).getAlarm().getBeginTime() * 1000L - (long) timezone);
        playbackEndTime = alarmItems.get(position).getAlarm().getEndTime()* 1000L - (long) timezone;

        Time namedTime = new Time();
        namedTime.set(playbackBeginTime);
        queryIndexAndPlay(namedTime);
    }

    /**
     * Sets up the title buttons and builds the adapter on the shared alarmItems and selectedItems.
     * It then attaches the dismiss animator and the item click, scroll, select-all and delete
     * handlers, and last registers the new-alarm receiver. loadAlarms must already have run.
     */
    private void initViews() {
        setTitleRes(R.string.alarm);
        bindClick(R.id.btn_bar_back);
        bindClick(R.id.lin_select);

        btnSelect = (AutoFitTextView) findViewById(R.id.btn_common_title_next);

        btnSelect.setText(getResources().getString(R.string.select));
        btnSelect.setVisibility(View.VISIBLE);
        btnSelect.setOnClickListener(this);

        relNone = (LinearLayout) findViewById(R.id.lay_alarm_none);
        // Uses alarmItems as loaded in onCreate, before the list view exists.
        updateEmptyView();

        tvDelete = (TextView) findViewById(R.id.tv_photo_delete);
        tvCheckal = (TextView) findViewById(R.id.tv_photo_checkall);

        listView = (ListView) findViewById(R.id.lv_alarm_info_device_list);
        adapter = new AlarmListAdapter(alarmItems, selectedItems, this, accountHolder.xmGetCurAccount()
                .getmUserId());
        adapter.setXmSystem(accountHolder);
        adapter.setStartTime(alarmBeginTime);
        adapter.setEndTime(alarmEndTime);
        listView.setAdapter(adapter);

        selectionManager = new ListDismissCollapser(new ListViewAccessor(listView), deleteListener);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Each tap restarts the cloud chain with a fresh retry allowance for both steps.
                retryCloudIndex = false;
                retryCredential=false;

                if (!isEdit) {
                    if (PermissionHelper.hasPermission(V2AlarmDeviceListActivity.this,
                            PermissionHelper.PermissionType.Storage)) {
                        // The tapped alarm's new-alarm record is removed by record id before the
                        // lookup, whichever path follows.
                        newAlarmDao.deleteByRecord(alarmItems.get(position).getAlarm()
                                .getRecordId());
                        showLoading();
                        // Only cameras whose version passes the Version_MinCloudIPCVersion6 check
                        // and that report storage mode 1 go to cloud playback. Every error on the
                        // way falls back to the local picture preview.
                        accountHolder.xmGetInfoManager(cameraId).xmGetCameraVersion(new OnXmListener() {
                            @Override
                            public void onSuc(Object arg0) {
                                String versionString = (String) arg0;
                                if(accountHolder.xmGetInfoManager(cameraId).xmIsValidVersionFeature(
                                        XmVersionFeature.Version_MinCloudIPCVersion6, versionString)){//云端版本
                                    accountHolder.xmGetInfoManager(cameraId).xmGetRecordStorageLocation(new OnXmListener() {
                                        @Override
                                        public void onSuc(Object arg0) {
                                            XmRecordStorageLocation location = ((XmRecordStorageLocation) arg0);
                                            if(location.getMode()==1){//设备选择的是云端存储，走回放流程
                                                playRecord(position);
                                            }else{//设备选择本地存储，走本地图片预览流程
                                                hideLoading();
                                                useRemoteStorage=false;
                                                openPicDownload(position);
                                            }
                                        }

                                        @Override
                                        public void onErr(XmErrInfo arg0) {//获取图片存储位置错误，按照默认本地存储走
                                            useRemoteStorage=false;
                                            hideLoading();
                                            openPicDownload(position);
                                        }
                                    });
                                }else{//非云端版本，都按照本地图图片预览流程走
                                    useRemoteStorage=false;
                                    hideLoading();
                                    openPicDownload(position);
                                }
                            }
                            @Override
                            public void onErr(XmErrInfo arg0) {//获取mcu版本号错误，都按照本地图图片预览流程走
                                useRemoteStorage=false;
                                hideLoading();
                                openPicDownload(position);
                            }
                        });
                    } else {
                        // Denial comes back through onPermissionResult with code 109.
                        requestPermissionWithCode(V2AlarmDeviceListActivity.this, PermissionHelper.PermissionType.Storage, 109);
                    }
                } else {
                    // In edit mode a tap flips the row's selection, then updates the title count
                    // and the select-all label.
                    toggleSelection((AlarmHolder) parent.getAdapter().getItem(position));
                    adapter.notifyDataSetChanged();
                    if (selectedItems.size() == 0) {
                        setSelectionTitle("");
                    } else {
                        String title = getViewContext().getString(R.string.choosed) + selectedItems.size()
                                + getViewContext().getString(R.string.pieces);
                        ;
                        setSelectionTitle(title);
                    }

                    // Both checks run: equal counts set the label to inverse and fewer set it to
                    // select-all. An empty list with nothing selected counts as all selected.
                    if (selectedItems.size() == alarmItems.size()) {
                        allSelected = true;
                        tvCheckal.setText(R.string.inverse);
                    }
                    if (selectedItems.size() < alarmItems.size()) {
                        allSelected = false;
                        tvCheckal.setText(R.string.select_all);
                    }
                }
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int state) {
                if (state == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    savedFirstPosition = listView.getFirstVisiblePosition();
                    View firstChild = listView.getChildAt(0);
                    // The offset of the first child from the top padding, so that
                    // setSelectionFromTop restores the exact pixel position; a child top of 40
                    // with 16 padding stores 24.
                    savedFirstTop = firstChild == null ? 0 : firstChild.getTop() - listView.getPaddingTop();
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
            }

        });

        tvCheckal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When all are selected this clears the selection; otherwise it adds every
                // non-null row that is not already selected, so no row is selected twice.
                if (allSelected) {
                    selectedItems.clear();
                    allSelected = false;
                    tvCheckal.setText(R.string.select_all);
                } else {
                    for (int i = 0; i < alarmItems.size(); i++) {
                        if (alarmItems.get(i) != null && !selectedItems.contains(alarmItems.get(i))) {
                            selectedItems.add(alarmItems.get(i));
                        }
                    }
                    allSelected = true;
                    tvCheckal.setText(R.string.inverse);
                }
                adapter.notifyDataSetChanged();

                if (selectedItems.size() == 0) {
                    setSelectionTitle("");
                } else {
                    String title = getViewContext().getString(R.string.choosed) + selectedItems.size()
                            + getViewContext().getString(R.string.pieces);
                    ;
                    setSelectionTitle(title);
                }
            }
        });

        tvDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog appears only when something is selected; it is built once, and
                // confirming runs deleteSelected.
                if (selectedItems.size() > 0) {
                    if (deleteDialog == null) {
                        deleteDialog = showConfirmDialog(R.string.reminder, R.string.are_you_sure_you_want_to_delete_these_items
                                , null, null, new ConfirmListener() {

                                            @Override
                                            public void onConfirm() {
                                                deleteSelected();
                                            }
                                        }
                                , null);
                    }
                    deleteDialog.show();
                }
            }
        });

        // Registered after the adapter exists; onDestroy unregisters it.
        newAlarmReceiver = new NewAlarmReceiver();
        registerReceiverForAction(newAlarmReceiver, "com.xm.NewAlarmAction");

    }

    /**
     * Passes the tapped holder as serializable cur_alarm, plus the camera and window extras, to
     * V2DownPicActivity for result with request code 0; onActivityResult then reads the returned
     * result code.
     */
    private void openPicDownload(int position){
        Intent intent = new Intent(V2AlarmDeviceListActivity.this, V2DownPicActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("cur_alarm", (AlarmHolder) adapter.getItem(position));
        intent.putExtra("device_camera_id",cameraId);
        intent.putExtra("alarm_begin_time",alarmBeginTime);
        intent.putExtra("alarm_end_time",alarmEndTime);
        intent.putExtras(bundle);
        startActivityForResult(intent,0);
        finishTransition();
    }

    /**
     * Pairs each selected holder with every row in alarmItems that shares its record id, using
     * that row's index, and hands the list to the collapser, whose callback is deleteListener. The
     * cost is selected count times row count.
     */
    private void deleteSelected() {
        ArrayList<ListDismissCollapser.PendingItem> selectedItemList = new ArrayList<>();
        for (int i = 0; i < selectedItems.size(); i++) {
            for(int j=0; j<alarmItems.size(); j++ ){
                if(alarmItems.get(j).getAlarm().getRecordId() == selectedItems.get(i).getAlarm().getRecordId()){
                    selectedItemList.add(new ListDismissCollapser.PendingItem(j, alarmItems.get(j)));
                }
            }
        }
        selectionManager.dismissItems(selectedItemList);
    }

    @Override
    protected void onViewClicked(int viewId) {
        // The back button deletes the window's new-alarm rows and then calls exitAndClean, which
        // deletes the same range and goes back; the title's next button toggles edit mode.
        if (viewId == R.id.btn_bar_back) {
            newAlarmDao.deleteByCameraIdAndTime(accountHolder.xmGetCurAccount().getmUserId(), cameraId, (int) alarmBeginTime, (int) alarmEndTime);
            exitAndClean();
        } else if (viewId == R.id.btn_common_title_next) {
            toggleEditMode();
        }
    }

    @Override
    public void onPermissionResult(boolean granted, int requestCode) {
        // Only a denied request 109 posts message 101 to handler; a grant does nothing here.
        if (requestCode == 109 && !granted) {
            handler.sendEmptyMessage(101);
        }
    }

    private static class ActivityHandler extends WeakHandler<V2AlarmDeviceListActivity> {

        public ActivityHandler(V2AlarmDeviceListActivity owner) {
            super(owner);
        }

        @Override
        public void onMessage(V2AlarmDeviceListActivity owner, Message msg) {
            switch (msg.what) {

            }
        }
    }

    /**
     * Target of the message posted when the storage permission is denied.
     */
    private Handler handler = new ActivityHandler(this);




}
