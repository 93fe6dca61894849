/*
 * Searches the local network for cameras and lists them so one can be picked for connection.
 * onCreate registers lanSearchListener and calls startSearch, which clears the shared devices
 * list, runs the scan animation and asks the SDK to begin a LAN search. Once the SDK confirms, a
 * one-second TimeoutCounter runs. A timeout, an SDK error, a back press or an item click each lead
 * to stopSearch. Search replies, timer ticks and Wi-Fi loss all become work on handler, and
 * DeviceAdapter draws the same devices list the search fills.
 */
package com.pelrelio.activity.addDevice.addbywired;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrelio.R;
import com.pelrelio.activity.addDevice.WifiStateBroadcastReciever;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.monitor.DeviceMonitorListener;
import com.pelrelio.monitor.MonitorFactory;
import com.pelrelio.widget.addprog.PwScanView;
import com.pelrelio.widget.dialog.CancelCallback;
import com.pelrelio.widget.dialog.ConfirmListener;
import com.pelrelio.widget.dialog.MessageDialog;
import com.nordaren.core.model.XmDevice;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.sysInterface.IXmExtraBinderManager;
import com.nordaren.core.sysInterface.IXmOnLanSearchDevListener;
import com.nordaren.core.sysInterface.OnXmSimpleListener;
import com.nordaren.utils.handler.WeakHandler;
import com.nordaren.utils.timer.RepeatTimer;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 类描述： 搜索局域网摄像机
 */
public class AddDeviceByWiredTipActivity extends BaseActivity {
    private Context context = this;
    private ImageButton backButton;
    private TextView cannotSearchText;
    private TextView searchFailText;
    private ListView deviceList;
    private TextView listTitleText;
    private List<DeviceItem> devices;
    private DeviceAdapter deviceAdapter;
    private DeviceMonitorListener deviceMonitor;
    private IXmExtraBinderManager binderManager;// 搜索管理器
    private WifiStateBroadcastReciever wifiReceiver;// Wifi 变化
    private MessageDialog wifiChangedDialog;// wifi 变化提示
    private MessageDialog backDialog;// 返回时提示是否退出
    private MessageDialog addedDialog;// 已添加的提示框
    private PwScanView scanView;
    private Button researchButton;
    private boolean addByAp;
    /**
     * True from startSearch until stopSearch. It decides whether back asks for confirmation,
     * whether a click must stop the search first, and whether the timer may send a timeout.
     */
    private boolean searching = false;
    private ClickListener clickHandler = new ClickListener();
    /**
     * Receives messages 1, 5 and 6 from the Wi-Fi listener, the timer, the SDK callbacks and
     * lanSearchListener.
     */
    Handler handler = new ActivityHandler(this);
    /**
     * One timer instance serves every search; startCountdown stops and re-arms it.
     */
    TimeoutCounter timeoutCounter = new TimeoutCounter(false);

    /**
     * Builds the views, the list bound to devices, the Wi-Fi receiver and the Wi-Fi-lost dialog.
     * onCreate calls it before any search, so startSearch finds scanView and the list ready.
     */
    private void initViews() {
        ((TextView) findViewById(R.id.tv_bar_title)).setText(R.string.search_device_in_lan);
        scanView = (PwScanView) findViewById(R.id.saomiao);
        researchButton = (Button) findViewById(R.id.research);
        researchButton.setOnClickListener(clickHandler);
        backButton = (ImageButton) findViewById(R.id.btn_bar_back);
        backButton.setOnClickListener(clickHandler);
        cannotSearchText = (TextView) findViewById(R.id.add_device_ensure_can_not_search_device);
        // 给TextView加入下划线
        cannotSearchText.getPaint().setFlags(cannotSearchText.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);
        cannotSearchText.setOnClickListener(clickHandler);
        searchFailText = (TextView) findViewById(R.id.tv_search_fail);
        listTitleText = (TextView) findViewById(R.id.tv_listview_title);

        // 设备列表
        deviceList = (ListView) findViewById(R.id.list_devices);
        devices = new ArrayList<DeviceItem>();
        // The adapter keeps this same list instance, so clear and add on devices show once
        // notifyDataSetChanged runs.
        deviceAdapter = new DeviceAdapter(this, devices);
        deviceList.setAdapter(deviceAdapter);
        deviceList.setOnItemClickListener(new ItemClickListener());

        // 启动Wifi变化广播
        wifiReceiver = new WifiStateBroadcastReciever(this);
        wifiReceiver.setListener(new WifiStateListener());
        // Unregistered again in both exitPage and onDestroy.
        wifiReceiver.register();

        // WiFi变化提示
        wifiChangedDialog = new MessageDialog(this);
        // The dialog cannot be dismissed by back or touch; its only button leaves the page through
        // exitPage.
        wifiChangedDialog.setCancelable(false);
        wifiChangedDialog.initContent();
        wifiChangedDialog.setMessageText(R.string.add_device_wifi_changed);
        wifiChangedDialog.setConfirmButton(null ,new ConfirmListener() {
            @Override
            public void onConfirm() {
                exitPage();
            }
        });

    }

    /**
     * startSearch:开始搜索. <br/>
     * 
     * @param isFirst
     *            为true时重置超时计数
     */
    private void startSearch(final boolean isFirst) {
        searching = true;
        // 每次开启搜索，隐藏搜索失败指示，清空设备列表
        if (!scanView.isRunning()) {
            scanView.startScanning();
        }
        if (searchFailText.getVisibility() == View.VISIBLE) {
            searchFailText.setVisibility(View.GONE);
        }
        // Each search starts from an empty list, so a camera found earlier reappears only if it
        // replies again.
        devices.clear();
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                deviceAdapter.notifyDataSetChanged();
            }
        });
        if (deviceList.getVisibility() == View.GONE) {
            deviceList.setVisibility(View.VISIBLE);
        }
        listTitleText.setText(getString(R.string.tv_search_device_in_lan_seaching));
        researchButton.setVisibility(View.GONE);
        // isFirst is passed on to startCountdown, where it decides whether the timeout count
        // restarts.
        startLanSearch(isFirst);
    }

    /**
     * Ends the SDK search behind a loading indicator, then shows the finished state: the title,
     * the re-search button and, when nothing was found, the failure text in place of the list.
     * searching turns false first, so later timer ticks send no more timeouts.
     */
    private void stopSearch() {
        searching = false;
        timeoutCounter.stop();
        showLoading();
        binderManager.xmEndSearchDev(new OnXmSimpleListener() {

            @Override
            public void onErr(XmErrInfo arg0) {
                hideLoading();
            }

            @Override
            public void onSuc() {
                hideLoading();
            }

        });
        listTitleText.setText(getString(R.string.tv_search_device_in_lan_success));
        // Example: a search that found no camera hides the empty list and shows the failure text.
        // With one or more cameras the list stays visible.
        if (devices.size() == 0) {
            if (searchFailText.getVisibility() == View.GONE) {
                searchFailText.setVisibility(View.VISIBLE);
            }
            if (deviceList.getVisibility() == View.VISIBLE) {
                deviceList.setVisibility(View.GONE);
            }
        }
        researchButton.setVisibility(View.VISIBLE);
        if (scanView.isRunning()) {
            scanView.stop();
        }
    }

    /**
     * If binderManager is null nothing is started. On an SDK error the search is stopped at once,
     * so the re-search button shows.
     */
    private void startLanSearch(final boolean isFirst) {
        if (binderManager != null) {
            showLoading();
            binderManager.xmBeginSearchDevInLan(context, new OnXmSimpleListener() {
                @Override
                public void onErr(XmErrInfo arg0) {
                    hideLoading();
                    // Sends the same message as a timeout, so an SDK error ends the search and the
                    // re-search button appears.
                    handler.sendEmptyMessage(5);
                }

                @Override
                public void onSuc() {
                    hideLoading();
                    // The countdown starts only after the SDK confirms the search began.
                    startCountdown(isFirst);
                }
            });
        }
    }

    /**
     * Stops a running search before acting. An already added camera gets the added dialog.
     * Otherwise the connect screen opens with the chosen XmDevice under the key device and request
     * code 100. arg2 is the row position, used directly as an index into devices.
     */
    class ItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            if (searching) {
                stopSearch();
            }
            if (devices.get(arg2).added) {
                showAddedDialog();
            } else {
                // 跳转到连接页面
                Intent intent = new Intent(AddDeviceByWiredTipActivity.this, AddDeviceByWiredConnectActivity.class);
                XmDevice device = devices.get(arg2).getDevice();
                Bundle bundle = new Bundle();
                bundle.putSerializable("device", device);
                intent.putExtras(bundle);
                startActivityForResult(intent, 100);
                enterAnimation();
            }
        }

    }

    class ClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.btn_bar_back) {
                // 处于搜索中点击返回
                if (searching) {
                    // showBackDialog stops the search; choosing to continue restarts it without
                    // resetting the timeout count.
                    showBackDialog();
                } else {
                    exitPage();
                }
            } else if (id == R.id.add_device_ensure_can_not_search_device) {
                // Stopped so the search does not keep running while the guide page is shown.
                if (searching) {
                    stopSearch();
                }
                Intent intent = new Intent(AddDeviceByWiredTipActivity.this, AddDeviceByWiredCannotSearchActivity.class);
                startActivity(intent);
                enterAnimation();
            } else if (id == R.id.research) {
                // Re-searching from the finished state restarts the timeout count from zero.
                startSearch(true);
            }
        }
    }

    /**
     * Shows one row per DeviceItem: the device uuid, plus a badge that is visible only when the
     * camera is already added. Row clicks read devices by position rather than through getItem.
     */
    class DeviceAdapter extends BaseAdapter {

        private Context context;
        private List<DeviceItem> devices = new ArrayList<DeviceItem>();

        public DeviceAdapter(Context context, List<DeviceItem> devices) {
            this.context = context;
            // Replaces the empty default list with the activity's list, so both hold one instance.
            this.devices = devices;
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        @Override
        public View getView(int arg0, View arg1, ViewGroup arg2) {
            ViewHolder holdView = null;
            View view;
            // A recycled row already carries its ViewHolder in the tag, so the views are looked up
            // only when a row is first inflated.
            if (arg1 == null) {
                holdView = new ViewHolder();
                view = LayoutInflater.from(context).inflate(R.layout.item_device_search_in_lan, null);
                holdView.macText = (TextView) view.findViewById(R.id.tv_mac);
                holdView.addedLayout = (RelativeLayout) view.findViewById(R.id.rv_added);
                view.setTag(holdView);
            } else {
                view = arg1;
                holdView = (ViewHolder) arg1.getTag();
            }
            holdView.macText.setText(devices.get(arg0).getDevice().getmUuid());
            holdView.addedLayout.setVisibility(devices.get(arg0).added ? View.VISIBLE : View.GONE);
            return view;
        }

        class ViewHolder {
            TextView macText;
            RelativeLayout addedLayout;
        }
    }

    /**
     * Dispatches by message number: 1 stops the animation and shows the Wi-Fi dialog, 5 ends the
     * search, 6 refreshes the list, and any other number is ignored. Being static, it reaches the
     * activity only through the ui passed to onMessage.
     */
    private static class ActivityHandler extends WeakHandler<AddDeviceByWiredTipActivity> {
        public ActivityHandler(AddDeviceByWiredTipActivity ui) {
            super(ui);
        }

        @Override
        public void onMessage(AddDeviceByWiredTipActivity ui, Message msg) {
            switch (msg.what) {
            case 1:
                // 搜索时遇到wifi被断掉的情况
                ui.scanView.stop();
                ui.wifiChangedDialog.show();
                break;
            case 5:
                // 超时，停止搜索
                ui.stopSearch();
                break;
            case 6:
                // 搜索到新的设备，刷新
                ui.deviceAdapter.notifyDataSetChanged();
                break;
            default:
                break;
            }
        }
    }

    /**
     * Both callbacks act only on a lost connection and only while the Wi-Fi dialog is hidden, so
     * broadcasts that arrive after the dialog is up post nothing more.
     */
    private class WifiStateListener implements WifiStateBroadcastReciever.WifiStateCallback {
        @Override
        public void onWifiStateChanged(boolean isConnected) {
            // 未连接且提示框未显示时，通知界面
            if (!isConnected) {
                if (!wifiChangedDialog.isShowing()) {
                    Message msg = handler.obtainMessage();
                    msg.what = 1;
                    handler.sendMessage(msg);
                }
            }
        }

        @Override
        public void onNetworkStateChanged(boolean isConnected) {
            if (!isConnected) {
                if (!wifiChangedDialog.isShowing()) {
                    Message msg = handler.obtainMessage();
                    msg.what = 1;
                    handler.sendMessage(msg);
                }
            }
        }
    }

    // 局域网搜索到摄像机回调
    // addByAp表示正在执行AP配网
    IXmOnLanSearchDevListener lanSearchListener = new IXmOnLanSearchDevListener() {

        @Override
        public void onSearchedLanDev(final XmDevice device) {
            handler.post(new Runnable() {
                @Override
                public void run() {
            // 在非ap时，去除ap的设备
            if (addByAp || !device.getmIpcIp().equals("192.168.0.1")) {
                for (DeviceItem item : devices) {
                    if (item.getDevice().getmCameraId() == device.getmCameraId()) {
                        return;
                    }
                }
                // Without the device monitor the device is not listed, but a refresh is still
                // made.
                if (deviceMonitor != null) {
                    DeviceItem deviceItem = new DeviceItem();
                    deviceItem.setDevice(device);
                    // The added badge comes from the device monitor's record for this uuid; an
                    // unknown uuid counts as not added.
                    deviceItem.setAdded(deviceMonitor.findDevice(device.getmUuid()) == null ? false
                            : deviceMonitor.findDevice(device.getmUuid()).isAdded());
                    devices.add(deviceItem);
                }
                // Each accepted reply refreshes the list on the UI thread together with the change.
                deviceAdapter.notifyDataSetChanged();
            }
                }
            });
        }
    };

    /**
     * Re-arms the shared timer with a limit of 15 one-second ticks. When isFirst is false the
     * count keeps its earlier value, so a search resumed from the back dialog gets only the ticks
     * left over.
     */
    private void startCountdown(boolean isFirst) {
        if (timeoutCounter != null) {
            timeoutCounter.stop();// 先停掉timer
            timeoutCounter.setLimit(15);
            if (isFirst) {
                // 第一次搜索时，重新计时
                timeoutCounter.resetCount();
            }
            timeoutCounter.scheduleRepeating(1000, true);// 超时时间初始化15秒
        }

    };

    /**
     * Counts ticks up to limit, then asks for a timeout on each further tick while searching.
     * Trace with limit 15 after resetCount: ticks 1 to 16 raise count from 0 to 16. Tick 17 is the
     * first to send message 5, because count must exceed limit. stopSearch stops the timer and
     * clears searching, which ends the repeats.
     */
    class TimeoutCounter extends RepeatTimer {
        private int count = 0;
        private int limit;

        public TimeoutCounter(boolean scheduleOnBackgroundThread) {
            super(scheduleOnBackgroundThread);
        }

        @Override
        public void onTimer() {
            if (count > limit) {
                if (searching) {
                    handler.sendEmptyMessage(5);
                }
            } else {
                count++;
            }
        }

        public void setLimit(int limit) {
            this.limit = limit;
        }

        public void resetCount() {
            count = 0;
        }
    }

    /**
     * Pairs a found XmDevice with whether the device monitor already marks it as added. The outer
     * class reads added directly, as there is no getter.
     */
    class DeviceItem {
        private XmDevice device;
        private boolean added;

        public XmDevice getDevice() {
            return device;
        }

        public void setDevice(XmDevice device) {
            this.device = device;
        }

        public void setAdded(boolean added) {
            this.added = added;
        }
    }

    /**
     * The dialog is built once and reused; the search is stopped each time before it shows.
     */
    private void showAddedDialog() {
        if (addedDialog == null) {
            addedDialog = new MessageDialog(this);
            addedDialog.setMessageText(R.string.ap_add_dev_added);
            addedDialog.setCanceledOnTouchOutside(false);
            addedDialog.initContent();
        }
        stopSearch();
        addedDialog.show();
    }

    /**
     * Built on first use, and the search stops while it is up. Quit leaves through exitPage;
     * continue calls startSearch(false), which keeps the timeout count.
     */
    private void showBackDialog() {
        if (backDialog == null) {
            backDialog = new MessageDialog(this);
            backDialog.setMessageText(R.string.add_device_config_back);
            backDialog.setCanceledOnTouchOutside(false);
            backDialog.setConfirmButton(R.string.add_device_quit, new ConfirmListener() {
                @Override
                public void onConfirm() {
                    exitPage();
                }
            });
            backDialog.setCancelButton(R.string.add_device_continue, new CancelCallback() {
                @Override
                public void onCancel() {
                    startSearch(false);
                }
            });
        }
        stopSearch();
        backDialog.show();
    }

    /**
     * Tears down the same way onDestroy does. It stops the animation, ends the SDK search ignoring
     * its outcome, removes lanSearchListener, stops the timer and unregisters the receiver. Then
     * it returns result 50 and goes back.
     */
    private void exitPage() {
        if (scanView != null) {
            scanView.stop();
        }
        if (binderManager != null) {
            binderManager.xmEndSearchDev(new OnXmSimpleListener() {

                @Override
                public void onErr(XmErrInfo arg0) {
                }

                @Override
                public void onSuc() {
                }

            });
            binderManager.xmRemoveLanSearchListener(lanSearchListener);
        }
        if (timeoutCounter != null) {
            timeoutCounter.stop();
        }
        // Any exception from unregister is ignored, including when onDestroy repeats this call
        // after exitPage.
        try {
            wifiReceiver.unregister();
        } catch (Exception e) {
        }
        setResult(50);
        onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device_by_wired_tip);
        // With no account the page finishes before any field below is set; the null checks in
        // onDestroy cover that path.
        if (xmSystem.xmGetCurAccount() == null) {
            finish();
            return;
        }
        // Read before the first search, since lanSearchListener checks addByAp for every reply.
        addByAp = getIntent().getBooleanExtra("add_by_ap", false);
        deviceMonitor = (DeviceMonitorListener) MonitorFactory.getMonitor("TAG_DEV_MONITOR");
        binderManager = xmSystem.xmGetExtraBinderManager();
        initViews();
        scanView.start();
        // Registered before startSearch so that replies to the first search reach the listener.
        binderManager.xmAddLanSearchListener(lanSearchListener);
        startSearch(true);
    }

    @Override
    protected void onDestroy() {
        if (scanView != null) {
            scanView.stop();
        }
        if (binderManager != null) {
            binderManager.xmEndSearchDev(new OnXmSimpleListener() {

                @Override
                public void onErr(XmErrInfo arg0) {
                }

                @Override
                public void onSuc() {
                }

            });
            binderManager.xmRemoveLanSearchListener(lanSearchListener);
        }
        if (timeoutCounter != null) {
            timeoutCounter.stop();
        }
        // After the no-account finish wifiReceiver is still null, and this catch absorbs the
        // resulting exception.
        try {
            wifiReceiver.unregister();
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only the result code is checked, not the request code. Results 101, 102 and 103 are
        // passed to the caller and this page closes, which lets the step screen close in turn on
        // 101.
        switch (resultCode) {
        case 101:
        case 102:
        case 103:
            setResult(resultCode);
            finish();
            exitAnimation();
            break;
        default:
            break;
        }
    }

}
