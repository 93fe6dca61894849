/*
 * Lists the account's cameras that have owner type 0 and are not IoT devices, shows each one's
 * alarm on/off state, and lets the user switch the alarm off or open an alarm-type settings
 * screen. onCreate takes the device monitor and builds the rows once through loadDeviceList.
 * loadAlarmStates then asks each online camera for its firmware version and, depending on a
 * version feature, for one of two kinds of alarm state, redrawing the list as answers arrive.
 * Monitor updates copy fresh online flags onto the rows and reload the states. toggleAlarm and
 * results from the settings screens change rows through updateAlarmSwitch.
 */
package com.pelrelio.activity.alarm;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.pelrelio.R;
import com.pelrelio.activity.device.DeviceAlarmTypeSettingActivity;
import com.pelrelio.activity.device.DeviceAlarmTypeSettingActivity2;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.base.error.ErrorHandler;
import com.pelrelio.model.AlarmDeviceItem;
import com.pelrelio.model.CameraItem;
import com.pelrelio.monitor.DeviceMonitor;
import com.pelrelio.monitor.DeviceMonitorListener;
import com.pelrelio.monitor.MonitorFactory;
import com.pelrelio.myutil.log.AppLog;
import com.nordaren.core.model.XmAlarmInfo;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.model.XmFeatureAction;
import com.nordaren.core.model.XmTFCard;
import com.nordaren.core.model.XmVersionFeature;
import com.nordaren.core.sysInterface.IXmInfoManager;
import com.nordaren.core.sysInterface.OnXmListener;
import com.nordaren.core.sysInterface.OnXmSimpleListener;
import com.nordaren.utils.ToastUtil;
import com.nordaren.utils.handler.WeakHandler;
import com.nordaren.utils.log.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Acts as the adapter's action listener, as its own registered error handler and as an observer of
 * the device monitor.
 */
public class AlarmAreaSetActivity extends BaseActivity implements AlarmAreaAdapter.AdapterActionListener, ErrorHandler, Observer {
    private ListView listView;
    private LinearLayout emptyView;
    private AlarmAreaAdapter adapter;
    private ActivityHandler handler;
    /**
     * Latest device snapshot from the monitor; updated by update() and read by applySelection to
     * copy online flags.
     */
    private List<CameraItem> cameraItems;
    /**
     * Rows backing the list. Created empty in onCreate, filled once by loadDeviceList, then only
     * changed in place.
     */
    private List<AlarmDeviceItem> alarmDevices;
    /**
     * May stay null; then no rows are built and no observer is registered.
     */
    private DeviceMonitorListener deviceMonitor;

    /**
     * Each online item needs a version query and then an alarm-state query, all asynchronous. The
     * loading dialog is dismissed by whichever callback belongs to the last index, whether that
     * item is online or offline.
     */
    private void loadAlarmStates(final List<AlarmDeviceItem> items) {
        // Rebuilds the adapter first so rows show before any state arrives.
        refreshList();
        // With an empty list no callback would run, so no dialog is shown.
        if (items.size() > 0)
            showLoadingDialog();


        for (int i = 0; i < items.size(); i++) {
            if(items.get(i).isOnline()) {
                // Copy of the loop index, captured by the callbacks to find their row later.
                final int index = i;
                final IXmInfoManager manager = xmSystem.xmGetInfoManager(items.get(i).getDevice().getmCameraId());
                manager.xmGetCameraVersion(new OnXmListener() {
                    @Override
                    public void onErr(XmErrInfo xmErrInfo) {
                        handleErrorCode(xmErrInfo.errId,xmErrInfo.errCode);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                refreshList();
                            }
                        });
                        if (index == items.size() - 1) {
                            dismissLoadingDialog();
                        }
                    }
                    @Override
                    public void onSuc(Object data){
                        onVersion((String)data);
                    }

                    public void onVersion(String version) {
                        // Firmware with the PTZGuardAndAp feature reports a mode array; other
                        // firmware reports a single state value.
                        if (manager.xmIsValidVersionFeature(XmVersionFeature.Version_PTZGuardAndAp, version)) {
                            manager.xmGetSwitchAlarmState(new OnXmListener() {

                                public void onAlarmInfo(XmAlarmInfo info) {
                                    // Mode entries 0 to 3 are read, so the array needs at least
                                    // four entries. The row is on when entry 0 or 1 is nonzero, or
                                    // when entry 3 is nonzero and the camera has the FireSmart
                                    // feature. Example: mode {0,0,0,1} is on with FireSmart and
                                    // off without it.
                                    if (info.getMode() != null) {
                                        LogUtil.debug("AAAAACCCCC",items.get(index).getDevice().getmName()+","+info.getMode()[0]+","+info.getMode()[1]+","+info.getMode()[2]+","+info.getMode()[3]);
                                        // Resets the flag first so an earlier true does not
                                        // survive a mode that is now all zero.
                                        items.get(index).setAlarmOn(false);
                                        if (!(info.getMode()[0] == 0 && info.getMode()[1] == 0)) {
                                            items.get(index).setAlarmOn(true);
                                        }
                                        if (info.getMode()[3] != 0) {
                                            if (xmSystem.xmCheckFeature(XmFeatureAction.Feature_FireSmart, items.get(index).getDevice().getmCameraId())) {
                                                items.get(index).setAlarmOn(true);
                                            }
                                        }
                                    }
                                    // The adapter is rebuilt through the handler, so the redraw
                                    // runs on the handler's thread rather than the callback's.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            refreshList();
                                        }
                                    });
                                    // Closes the dialog only for the last index.
                                    if (index == items.size() - 1) {
                                        dismissLoadingDialog();
                                    }
                                }
                                @Override
                                public void onErr(XmErrInfo xmErrInfo) {
                                    handleErrorCode(xmErrInfo.errId,xmErrInfo.errCode);
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            refreshList();
                                        }
                                    });
                                    if (index == items.size() - 1) {
                                        dismissLoadingDialog();
                                    }
                                }

                                @Override
                                public void onSuc(Object o) {
                                    onAlarmInfo((XmAlarmInfo)o);
                                }

                            });
                        }
                        else {
                            // Older firmware path: any nonzero state counts as on, e.g. 2 gives on
                            // and 0 gives off.
                            manager.xmGetAlarmSwitchState(new OnXmListener() {
                                public void onAlarmInfo(XmAlarmInfo xmAlarmInfo) {
                                    items.get(index).setAlarmOn(xmAlarmInfo.getState() != 0);
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            refreshList();
                                        }
                                    });
                                    if (index == items.size() - 1) {
                                        dismissLoadingDialog();
                                    }
                                }

                                @Override
                                public void onErr(XmErrInfo xmErrInfo) {
                                    handleErrorCode(xmErrInfo.errId,xmErrInfo.errCode);
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            refreshList();
                                        }
                                    });
                                    if (index == items.size() - 1) {
                                        dismissLoadingDialog();
                                    }
                                }

                                @Override
                                public void onSuc(Object o) {
                                    onAlarmInfo((XmAlarmInfo)o);
                                }

                            });
                        }
                    }
                });
            }
            else {
                // If the last item is offline, no callback would close the dialog, so it is closed
                // here.
                if (i == items.size() - 1) {
                    dismissLoadingDialog();
                }
                refreshList();
            }
        }
    }

    /**
     * Changes every entry with this camera id and redraws the list on the handler's thread.
     */
    private void updateAlarmSwitch(final boolean enable, final int cameraId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Every row with this camera id is changed, so duplicate entries stay in step.
                for (int i = 0; i < alarmDevices.size(); i++) {
                    if (alarmDevices.get(i).getDevice().getmCameraId() == cameraId) {
                        alarmDevices.get(i).setAlarmOn(enable);
                    }
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Copies online flags from the latest snapshot onto rows with the same camera id. Cameras
     * missing from the snapshot keep their old flag, and new cameras are not added as rows.
     */
    private void applySelection() {
        if(cameraItems != null) {
            for (int x = 0; x < cameraItems.size(); x++) {
                for (int y = 0; y < alarmDevices.size(); y++) {
                    if (cameraItems.get(x).getDevice().getmCameraId() == alarmDevices.get(y).getDevice().getmCameraId()) {
                        alarmDevices.get(y).setOnline(cameraItems.get(x).getOnline());
                    }
                }
            }
        }
    }

    /**
     * Builds the rows from the monitor's devices; called from onCreate. Without a monitor it
     * returns and leaves the list empty.
     */
    private synchronized void loadDeviceList() {
        AppLog.info("AlarmAreaSetActivity initDeviceList{}", deviceMonitor == null);
        if (deviceMonitor == null) {
            return;
        }
        cameraItems = deviceMonitor.getDevices();
        if (cameraItems == null || cameraItems.size() <= 0) {
            // 没有可显示的设备时
            emptyView.setVisibility(View.VISIBLE);
            return;
        }

        // Keeps only devices with owner type 0 that are not IoT devices; the rest get no row.
        for(int z=0;z<cameraItems.size();z++) {
            AlarmDeviceItem item = new AlarmDeviceItem();
            item.setDevice(cameraItems.get(z).getDevice());
            item.setOnline(cameraItems.get(z).getOnline());
            if(item.getDevice().getmOwnerType()==0 && !item.getDevice().isIotDevice())
                alarmDevices.add(item);

        }
        // Every device was filtered out, so the empty view is shown and no states are loaded.
        if(alarmDevices == null||alarmDevices.size() <= 0){
            emptyView.setVisibility(View.VISIBLE);
            return;
        }
        loadAlarmStates(alarmDevices);
    }

    private void initViews(){
        setBarTitle(R.string.alarm);
        bindClickListener(R.id.btn_bar_back);
        emptyView = (LinearLayout) findViewById(R.id.lay_dev_none);
    }
    /**
     * Creates a new adapter over the same row list on each call. With no rows it leaves whatever
     * adapter the list already has.
     */
    private void refreshList(){
        listView = (ListView) findViewById(R.id.lv_device_alarmset);
        if(alarmDevices.size()>0) {
            adapter = new AlarmAreaAdapter(this, alarmDevices, this);
            listView.setAdapter(adapter);
        }
    }
    @Override
    protected void handleButtonClick(int viewId) {
        if(viewId == R.id.btn_bar_back){
            onBackPressed();
        }
    }

    /**
     * Always writes an alarm-off state, whatever the row shows now. The request format depends on
     * the firmware version: FireSmart gets a mode array of 16 zeros plus a reserve array of four
     * -1 values, PTZGuardAndAp gets only the 16 zeros, and other firmware gets an XmAlarmInfo(0)
     * through a different setter. On success the row is set off and a "com.xm.alarmswitchchange"
     * broadcast carries the camera id.
     */
    @Override
    public void toggleAlarm(View view, final int cameraId) {
        showLoadingDialog();
        xmSystem.xmGetInfoManager(cameraId).xmGetCameraVersion(new OnXmListener() {
            @Override
            public void onErr(XmErrInfo err) {
                dismissLoadingDialog();
                if (!handleErrorCode(err.errId, err.errCode)) {
                    ToastUtil.show(AlarmAreaSetActivity.this, R.string.operate_err);
                }
            }
            @Override
            public void onSuc(Object data){
                onVersion((String)data);
            }

            public void onVersion(String version) {
                OnXmSimpleListener listener;
                XmAlarmInfo info;
                IXmInfoManager imm;
                // FireSmart is checked first, so firmware with both features takes the form with
                // the reserve array.
                if (xmSystem.xmGetInfoManager(cameraId).xmIsValidVersionFeature(XmVersionFeature.Version_FireSmart, version)) {
                    info = new XmAlarmInfo();
                    // New int arrays start at zero, so the mode written is all zeros; only the
                    // reserve array is filled with -1.
                    int[] x = new int[16];
                    int[] v = new int[4];
                    Arrays.fill(v,-1);
                    info.setMode(x);
                    info.setReserve1(v);
                    imm = xmSystem.xmGetInfoManager(cameraId);
                    listener = new OnXmSimpleListener() {
                        @Override
                        public void onErr(XmErrInfo err) {
                            dismissLoadingDialog();
                            if (!handleErrorCode(err.errId, err.errCode)) {
                                ToastUtil.show(AlarmAreaSetActivity.this, R.string.operate_err);
                            }
                        }
                        public void onSuc() {
                            dismissLoadingDialog();
                            updateAlarmSwitch(false,cameraId);
                            Intent intent = new Intent("com.xm.alarmswitchchange");
                            intent.putExtra("cameraId", cameraId);
                            sendBroadcast(intent);
                        }
                    };
                }
                else if (xmSystem.xmGetInfoManager(cameraId).xmIsValidVersionFeature(XmVersionFeature.Version_PTZGuardAndAp, version)) {
                    info = new XmAlarmInfo();
                    int[] x = new int[16];
                    info.setMode(x);
                    imm = xmSystem.xmGetInfoManager(cameraId);
                    listener = new OnXmSimpleListener() {
                        @Override
                        public void onErr(XmErrInfo err) {
                            dismissLoadingDialog();
                            if (!handleErrorCode(err.errId, err.errCode)) {
                                ToastUtil.show(AlarmAreaSetActivity.this, R.string.operate_err);
                            }
                        }
                        public void onSuc() {
                            dismissLoadingDialog();
                            updateAlarmSwitch(false,cameraId);
                            Intent intent = new Intent("com.xm.alarmswitchchange");
                            intent.putExtra("cameraId", cameraId);
                            sendBroadcast(intent);
                        }
                    };
                }
                else {
                    xmSystem.xmGetInfoManager(cameraId).xmSetAlarmSwitchState(new XmAlarmInfo(0), new OnXmSimpleListener() {
                        @Override
                        public void onErr(XmErrInfo err) {
                            dismissLoadingDialog();
                            if (!handleErrorCode(err.errId, err.errCode)) {
                                ToastUtil.show(AlarmAreaSetActivity.this, R.string.operate_err);
                            }
                        }

                        public void onSuc() {
                            dismissLoadingDialog();
                            updateAlarmSwitch(false, cameraId);
                            Intent intent = new Intent("com.xm.alarmswitchchange");
                            intent.putExtra("cameraId", cameraId);
                            sendBroadcast(intent);
                        }
                    });
                    // This branch sends its own request, so it returns before the shared call
                    // below.
                    return;
                }
                // Both branches above set imm and listener before this call is reached.
                imm.xmSetSwitchAlarmState(info, listener);
            }
        });
    }

    @Override
    public boolean handleErrorCode(int msgId, int error_code) {
        return false;
    }

    /**
     * Gets the TF card list, then the firmware version, then picks a settings screen. Firmware
     * with MinCloudIPCVersion6 opens the second screen whether or not a card exists. Older
     * firmware needs at least one card, otherwise it shows start_alert_failed and opens nothing.
     */
    @Override
    public void openAlarmTypeSetting(View view, final int cameraId) {
        final IXmInfoManager manager = xmSystem.xmGetInfoManager(cameraId);
        // Returns before the dialog is shown, so no dialog is left open when there is no manager.
        if (manager == null) {
            return;
        }
        showLoadingDialog();
        manager.xmGetTFCard(new OnXmListener() {

			public void onTfCardList(List<XmTFCard> tfcard) {
				final List<XmTFCard> removestg = tfcard;
                manager.xmGetCameraVersion(new OnXmListener() {

                    @Override
                    public void onErr(XmErrInfo xmErrInfo) {
                        dismissLoadingDialog();
                        ToastUtil.show(AlarmAreaSetActivity.this, R.string.connect_timeout);
                    }

                    @Override
                    public void onSuc(Object data){
                        onVersion((String)data);
                    }


                    public void onVersion(final String version) {
                        Intent intent;
                        // The dialog is dismissed before the branch so both the toast exit and the
                        // launch exit close it.
                        dismissLoadingDialog();
                        if (manager.xmIsValidVersionFeature(XmVersionFeature.Version_MinCloudIPCVersion6, version)) {
                            intent = new Intent(AlarmAreaSetActivity.this, DeviceAlarmTypeSettingActivity2.class);
                        }
                        else {
                            if (removestg.size() <= 0) {
                                ToastUtil.show(AlarmAreaSetActivity.this, R.string.start_alert_failed);
                                return;
                            }
                            intent = new Intent(AlarmAreaSetActivity.this, DeviceAlarmTypeSettingActivity.class);
                        }
                        intent.putExtra("device_camera_id", cameraId);
                        // Request code 101 is the one onActivityResult checks for this screen's
                        // answer.
                        startActivityForResult(intent, 101);
                        playEnterAnimation();
                    }
                });
			}

            @Override
            public void onErr(XmErrInfo xmErrInfo) {
                // A failed card query closes the dialog without any message.
                dismissLoadingDialog();
            }

            @Override
            public void onSuc(Object data) {
                onTfCardList((List<XmTFCard>) data);
            }
        });
    }
    @Override
    public void onItemClick(View view, int cameraId) {
        // Devices with a nonzero owner type get a permission toast instead of the settings screen.
        if (xmSystem.xmFindDevice(cameraId).getmOwnerType() != 0){
            ToastUtil.show(getActivityContext(), R.string.you_do_not_have_this_permission);
        }else{
            // The view argument is passed as null; openAlarmTypeSetting does not read it.
            openAlarmTypeSetting(null, cameraId);
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 1001){
            if(resultCode == 100001){
                finish();
            }
        }else if (requestCode == 101) {
            if (resultCode == 3) {
                updateAlarmSwitch(data.getIntExtra("alarmtype", 0) != 0, data.getIntExtra("device_camera_id", 0));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_area_set);
        // Without a current account the screen finishes before any field is set.
        if(xmSystem.xmGetCurAccount() == null){
            finish();
            return;
        }
        // The row list and handler must exist before loadDeviceList, since it and the state
        // callbacks use both.
        alarmDevices = new ArrayList<AlarmDeviceItem>();
        handler = new ActivityHandler(this);
        initViews();
        deviceMonitor = (DeviceMonitorListener) MonitorFactory.getMonitor("TAG_DEV_MONITOR");
        loadDeviceList();
        this.registerErrorHandler(this);
        // Registered after the first load, so the first set of rows comes from loadDeviceList and
        // not from update().
        if(deviceMonitor!=null)deviceMonitor.addObserver(AlarmAreaSetActivity.this);
        LogUtil.debug("AAAAAEEEEE","this is AlarmAreaSetActivity");
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the observer so the monitor stops calling into a destroyed screen.
        if(deviceMonitor!=null)deviceMonitor.deleteObserver(AlarmAreaSetActivity.this);
    }
    @Override
    public void update(Observable observable, Object data) {
        if (observable == null) return;
        cameraItems = ((DeviceMonitor) observable).getDevices();
        applySelection();
        handler.post(new Runnable() {
            @Override
            public void run() {
                loadAlarmStates(alarmDevices);
            }
        });
    }
    /**
     * Holds the activity through WeakHandler; its only use in this class is handler.post, and
     * onMessage just defers to the base class.
     */
    private class ActivityHandler extends WeakHandler<AlarmAreaSetActivity> {
        public ActivityHandler(AlarmAreaSetActivity alarmAreaSetActivity) {
            super(alarmAreaSetActivity);
        }
        @Override
        public void onMessage(AlarmAreaSetActivity activity, Message msg) {
            super.onMessage(activity,msg);
        }
    }

}
