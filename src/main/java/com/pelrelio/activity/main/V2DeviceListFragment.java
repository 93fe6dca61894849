/*
 * Shows the current account's cameras and IoT devices in a pull-to-refresh swipe list, and sends
 * each row action (play, settings, share, alarm, cloud, album, delete) to the matching screen or
 * server call after permission and online checks. The list comes from a shared monitor taken from
 * MonitorFactory. The monitor's observer replaces or patches the devices field and posts
 * integer-coded messages to messageHandler, which makes most of the view changes. Connectivity
 * broadcasts and the manager and IoT connection listeners drive the network tip bar and reconnect
 * or re-search devices. Background work fills a per-camera cloud status map and queries preloaded
 * cloud activation, and reports back through the same handler. Setup is spread over onCreate,
 * onViewCreated and onActivityCreated in that order, and onDestroy undoes the registrations.
 */
package com.pelrelio.activity.main;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelrelio.R;
import com.pelrelio.activity.addDevice.AddDeviceChoiceWayActivity;
import com.pelrelio.activity.addDevice.AddDevice_ChoiceTypeActivity;
import com.pelrelio.activity.addDevice.ResetDeviceActivity;
import com.pelrelio.activity.device.DevCloudActivity;
import com.pelrelio.activity.device.DeviceAlarmTypeSettingActivity2;
import com.pelrelio.activity.device.DeviceSettingActivity;
import com.pelrelio.activity.device.ShareDeviceActivity;
import com.pelrelio.activity.action.ActionLauncher;
import com.pelrelio.activity.action.request.CameraInfoParams;
import com.pelrelio.activity.action.result.DeviceResultPacker;
import com.pelrelio.activity.action.result.ResultCode;
import com.pelrelio.activity.login.LoginActivity;
import com.pelrelio.activity.more.ActivityCloudStoragePurchase;
import com.pelrelio.activity.photo.GotoUnionActivity;
import com.pelrelio.activity.photo.ShowUnionPicActivity;
import com.pelrelio.activity.play.V2DevicePlayActivity;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.base.BaseFragment;
import com.pelrelio.base.CloudConfig;
import com.pelrelio.base.error.ErrorHandler;
import com.pelrelio.model.CameraItem;
import com.pelrelio.entity.PreloadingInfo;
import com.pelrelio.linkconfig.CachedLinkConfig;
import com.pelrelio.linkconfig.LinkConfig;
import com.pelrelio.monitor.DeviceMonitor;
import com.pelrelio.monitor.DeviceMonitorListener;
import com.pelrelio.monitor.LanMonitorListener;
import com.pelrelio.monitor.MonitorFactory;
import com.pelrelio.myutil.anim.ActivityTransition;
import com.pelrelio.myutil.log.AppLog;
import com.pelrelio.myutil.path.CloudPathUtil;
import com.pelrelio.widget.HighLight.HighLight;
import com.pelrelio.widget.HighLight.ViewRectCalculator;
import com.pelrelio.widget.dialog.CancelListener;
import com.pelrelio.widget.dialog.ConfirmListener;
import com.pelrelio.widget.dialog.MessageDialog;
import com.pelrelio.widget.pullSwipeMenuListview.PullToRefreshSwipeMenuListView;
import com.pelrelio.widget.pullSwipeMenuListview.SwipeMenu;
import com.nordaren.core.model.XmCloudeOrderInfo;
import com.nordaren.core.model.XmDevice;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.model.XmMgrBaseConnect;
import com.nordaren.core.model.XmPermissonAction;
import com.nordaren.core.model.XmTFCard;
import com.nordaren.core.model.XmVersionFeature;
import com.nordaren.core.sys.XmSystemImpl;
import com.nordaren.core.sysInterface.OnXmListener;
import com.nordaren.core.sysInterface.OnXmMgrConnectStateChangeListener;
import com.nordaren.core.sysInterface.OnXmSimpleListener;
import com.nordaren.core.util.SecurityVersionUtil;
import com.nordaren.core.util.StringUtil;
import com.nordaren.utils.DeviceInfo;
import com.nordaren.utils.DisplayUtil;
import com.nordaren.utils.FileNameUtils;
import com.nordaren.utils.HttpUtil;
import com.nordaren.utils.KeyUtil;
import com.nordaren.utils.ToastUtil;
import com.nordaren.utils.handler.WeakHandler;
import com.nordaren.utils.log.LogUtil;
import com.nordaren.utils.task.TaskExecutor;
import com.nordaren.utils.timer.RepeatTimer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment for showing device list.
 */
public class V2DeviceListFragment extends BaseFragment implements View.OnClickListener, ErrorHandler {
    /**
     * Source of device announcements for the upgrade dialog. It is created in onCreate from the
     * login country, which falls back to CN when empty, so it exists before any play click can
     * reach checkDeviceUpgrade.
     */
    private LinkConfig upgradeChecker;
    /**
     * View & Widget
     */
    /**
     * Notification dialog on server disconnected.
     */
    private MessageDialog mgrTimeoutDialog;
    @ViewInject(R.id.v2_tv_title)
    private TextView titleView;
    @ViewInject(R.id.device_list)
    private PullToRefreshSwipeMenuListView deviceListView;
    @ViewInject(R.id.lay_camera_none)
    private LinearLayout emptyView;
    @ViewInject(R.id.v2_tv_addlayout)
    private RelativeLayout addDeviceLayout;
    /**
     * Messages 104, 105 and 111 make this bar visible with one of two texts, and messages 106 and
     * 112 hide it again.
     */
    @ViewInject(R.id.rl_netormgr_tip)
    private RelativeLayout networkTipLayout;
    @ViewInject(R.id.tv_netormgr_tip)
    private TextView networkTipText;
    /**
     * Found through findActivityView in onViewCreated rather than in the fragment's own layout.
     * updateEmptyView shows and hides it together with emptyView.
     */
    private ImageView guideImage;
    /**
     * Show server change tip on pressing description button.
     */
    private PopupWindow serverTipPopup;
    /**
     * Common
     */
    private boolean isLocal;    // True, if current account is local account.
    /**
     * Changed only inside runnables that the LAN search callbacks post to handler. While it is
     * true, pull refresh is ignored and the connectivity receiver does not start a new search.
     */
    private boolean isRefreshing;   // True, while the LAN search is running.
    /**
     * Adapter
     */
    private DeviceListAdapter deviceAdapter;
    private Matrix matrix = new Matrix();
    /**
     * Device Managing
     */
    private DeviceInfo networkState;  // Network state of the phone.
    /**
     * The same list the monitor returns. The observer replaces it on general updates and patches
     * single items on CameraItem updates. Background tasks and server callbacks read it as well as
     * the main thread.
     */
    private List<CameraItem> devices;
    private DeviceMonitorListener monitor;
    /**
     * Starts true. The first connectivity change that starts a LAN search clears it, and
     * onSearchEnd sets it again, so the receiver starts at most one search per completed search.
     */
    private boolean needReload = true;
    /**
     * Rebuilt by initDeviceMaps on a background thread, holding 0 for each online device with
     * owner type 0.
     */
    Map<Integer, Integer> deviceStatusMap;
    private Map<Integer, Integer> deviceCloudMap;
    private String lastNetworkName;    // Network name seen on the last connectivity change.
    /**
     * Static, so once set it stays set for every instance of this fragment in the process.
     * checkShowGuide also loads it from the sp_key_device_guide preference.
     */
    static boolean guideShown;
    /**
     * onScrollChanged returns early while this is true, so scroll callbacks fired while the guide
     * check itself is running do not post the task again.
     */
    private boolean checkingGuide = false;
    /**
     * Posted 100 ms after the latest scroll change. Each new scroll removes the pending post
     * first, so only the last one in a burst runs.
     */
    private Runnable guideCheckTask = new Runnable() {
        @Override
        public void run() {
            checkingGuide = true;
            checkShowGuide();
            checkingGuide = false;
        }
    };

    /**
     * Shows a one-time highlight over the share icon of the first measured row whose camera grants
     * share permission. It returns without showing anything in these cases: a local account, a
     * disabled guide, an empty list, no adapter, a guide already shown (static flag or
     * preference), no usable row, no online non-IoT device, or a share icon outside the list
     * bounds.
     */
    private void checkShowGuide() {

        if (isLocal || !CloudConfig.isGuideEnabled() || devices == null || devices.size() <= 0) {
            return;
        }

        if (deviceAdapter == null) {
            return;
        }

        if (guideShown) {
            return;
        }

        // Copies the stored flag into the static field, so once the guide has been dismissed,
        // later checks in this process stop at the earlier guideShown test without reading
        // preferences.
        guideShown = activity.getSpBoolean("sp_key_device_guide", false);

        // 一旦显示过就不显示了
        if (guideShown) {
            return;
        }

        // 找到用来参照引导的View
        View guideRefView = null;
        // Rows are tried in list order. A row counts only if the camera grants Ctrl_Share and the
        // adapter has a view for it with a positive measured width and height, because an
        // unmeasured view gives no position to highlight.
        for (int i = 0; i < devices.size(); i++) {
            CameraItem dev = devices.get(i);
            if (!xmSystem.xmCheckPermisson(XmPermissonAction.Ctrl_Share, dev.getDevice().getmCameraId())) {
                continue;
            }
            View itemView = deviceAdapter.getItemView(i);
            if (itemView == null || itemView.getMeasuredWidth() <= 0 || itemView.getMeasuredHeight() <= 0) {
                continue;
            }
            guideRefView = itemView;
            break;
        }
        if (guideRefView == null) {
            return;
        }

        if (guideShown) {
            return;
        }
        // 没有设备不显示
        if (this.devices == null || this.devices.size() == 0) {
            return;
        }

        // 没有在线的非IOT设备不显示
        if (!hasOnlineNonIotDevice(this.devices)) {
            return;
        }

        ImageView shareImage = (ImageView) guideRefView.findViewById(R.id.dev_share);
        if (shareImage == null) {
            return;
        }

        // Gets the share icon's rect relative to the list view. The guide is skipped unless the
        // rect lies inside the list: with a 1080x1500 list, a top of 0, a left of 0 or a bottom of
        // 1520 each return without showing.
        Rect rc = new ViewRectCalculator(getActivity()).getRectInParent(deviceListView, shareImage);
        int w = deviceListView.getMeasuredWidth();
        int h = deviceListView.getMeasuredHeight();
        if (rc.top <= 0 || rc.left <= 0 || rc.right > w || rc.bottom > h) {
            return;
        }

        try {
            HighLight highLight = activity.getHighLight();
            // The HighLight comes from the activity. It is reset and cleared, then anchored to the
            // main root container and set to intercept touches before the target is added.
            highLight.reset();
            highLight.clear();
            highLight.anchor(this.activity.findViewById(R.id.main_root_container));
            highLight.setInterceptTouch(true);
            // Only this dismiss listener saves the shown flag. If the overlay is never dismissed,
            // the preference stays false and the guide is offered again on a later scroll or
            // launch.
            highLight.setDismissListener(new HighLight.HighLightDismissListener() {
                @Override
                public void onDismiss() {
                    guideShown = true;
                    activity.putSpBoolean("sp_key_device_guide", true);
                }
            });
            // 微调位置
            int layoutId = 0;
            HighLight.HighLightLayoutListener layoutListener = null;
            // The icon's top compared with half the list height picks the layout and how it is
            // placed. With h = 1200, a top of 400 uses the "up" layout placed by a bottom margin,
            // and a top of 700 uses the "down" layout placed by a top margin.
            if (rc.top < h / 2) {
                // 要显示在下方
                layoutId = R.layout.highlight_listshare_guide_up;
                layoutListener = new HighLight.HighLightLayoutListener() {
                    @Override
                    public void onPosition(float left, float top, RectF allRectF, HighLight.HighLightOptions options) {
                        options.leftMargin = left;
                        // Measured up from the screen bottom to the middle of the highlighted
                        // rect. A screen height of 1920, a top of 400 and a rect height of 80 give
                        // 1920 - 400 - 40 = 1480.
                        options.bottomMargin = DisplayUtil.getScreenSize(activity).height - top - allRectF.height() / 2.0f;
                    }
                };
            } else {
                // 要显示在上方
                layoutId = R.layout.highlight_listshare_guide_down;
                layoutListener = new HighLight.HighLightLayoutListener() {
                    @Override
                    public void onPosition(float left, float top, RectF allRectF, HighLight.HighLightOptions options) {
                        options.leftMargin = left;
                        // Places the guide right under the highlighted rect. A top of 700 and a
                        // rect height of 80 give a top margin of 780.
                        options.topMargin = top + allRectF.height();
                    }
                };

            }
            highLight.addHighLight(shareImage, layoutId, layoutListener);
            highLight.show();

        } catch (StackOverflowError err) {
            err.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true at the first device that is online and not IoT. It returns false for an empty
     * list or when every device is IoT or offline.
     */
    private boolean hasOnlineNonIotDevice(List<CameraItem> devices) {
        for (CameraItem dev : devices) {
            if (!dev.getDevice().isIotDevice() && dev.isOnline()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Receivers and Listeners & Observers
     */
    private OnXmMgrConnectStateChangeListener mgrConnectListener = new OnXmMgrConnectStateChangeListener() {
        // Registered only for non-local accounts. A disconnect with the network up posts the
        // reconnecting tip (104) one second later, and a reconnect inside that second removes it
        // before it shows, then 106 hides the bar. With no network nothing is posted here, and the
        // receiver's no-network tip stays.
        @Override
        public void onChange(boolean isConnect) {
            if (!isConnect) {
                // MGR断开时，显示提示信息
                if (networkState != null && networkState.isNetworkAvailable()) {
                    LogUtil.d("AAAAAEEEEE", "=====ShowMgrDisconnect=====2");
                    messageHandler.sendEmptyMessageDelayed(104, 1000);
                }
            } else {
                messageHandler.removeMessages(104);
                messageHandler.sendEmptyMessage(106);
            }
        }
    };
    /**
     * Unlike the manager listener, this one posts the offline tip (111) at once with no delay. A
     * reconnect posts 112, which hides the same bar, whichever listener showed it.
     */
    private OnXmMgrConnectStateChangeListener iotConnectListener = new OnXmMgrConnectStateChangeListener(){

        @Override
        public void onChange(boolean isConnect) {
            if(!isConnect){
                //离线
                if (networkState != null && networkState.isNetworkAvailable()) {
                    messageHandler.sendEmptyMessage(111);
                }
            } else {
                messageHandler.sendEmptyMessage(112);
            }
        }
    };
    /**
     * Registered in registerListeners for the Wi-Fi and connectivity actions, and unregistered in
     * onDestroy.
     */
    private NetworkChangeReceiver networkReceiver = new NetworkChangeReceiver();

    /**
     * The dialog text depends on owner type: 1 gets the stop-sharing text and every other type
     * gets the unbind text. The device is looked up through the monitor and dereferenced straight
     * away, so cameraId must be one the monitor holds.
     */
    private void showUnbindDialog(final int cameraId) {
        int textId;
        if (monitor.findDevice(cameraId).getDevice().getmOwnerType() == 1) {
            // Unbind a share device.
            textId = R.string.present_camera_will_be_relieve_share;
        } else {
            // Unbind camera.
            textId = R.string.present_camera_will_be_unbind;
        }
        unbindDialog = activity.createDialog(R.string.dialog_title, textId, null, null, new ConfirmListener() {
            @Override
            public void onConfirm() {
                LogUtil.d("AAAAAEEEEE", "==mDeviceUnbindDialog== ");
                // For a local account, confirming removes the device from the LAN monitor.
                // Otherwise owner type 1 removes the current user from the share, and any other
                // owner type unbinds the device on the server.
                if (isLocal) {
                    deleteCloudDevice(cameraId);
                } else {
                    // Looked up again at confirm time rather than reusing the lookup made when the
                    // dialog was built. If the monitor no longer holds the device, the confirm
                    // does nothing.
                    CameraItem item = monitor.findDevice(cameraId);
                    if (item == null) {
                        return;
                    }
                    // 共享用户,特殊处理: 取消共享
                    if (item.getDevice().getmOwnerType() == 1) {
                        removeShareUser(cameraId, xmSystem.xmGetCurAccount().getmUserId());
                    } else {
                        unbindDevice(cameraId);
                    }
                }
            }
        }, null);
        unbindDialog.show();

    }

    private void openUnionPage(final CameraItem item) {
        Intent intent;
        // Three fixed camera ids go straight to ShowUnionPicActivity with GotoUnionActivity's
        // class name as FromID. Every other camera opens GotoUnionActivity. Both pages get the id
        // under device_camera_id.
        if(item.getDevice().getmCameraId() == 533725 || item.getDevice().getmCameraId() == 535391 || item.getDevice().getmCameraId() == 535394){
            // These three cameras open their album directly.
            intent = new Intent(getActivity().getApplicationContext(), ShowUnionPicActivity.class);
            intent.putExtra("FromID", GotoUnionActivity.class.getName());
        }else {
            intent = new Intent(getActivity().getApplicationContext(), GotoUnionActivity.class);
        }

        intent.putExtra("device_camera_id", item.getDevice().getmCameraId());
        startActivity(intent);
        activity.playEnterAnimation();
    }

    /**
     * Shows month-day hour:minute in the default locale. Posted through messageHandler like the list
     * updates it follows.
     */
    private void updateRefreshTime() {
        messageHandler.post(new Runnable() {
            @Override
            public void run() {
                // Pattern MM-dd HH:mm gives two-digit month and day and a 24-hour time. The
                // formatter is created inside the runnable on each call, and the text is set only
                // if the list view still exists when the runnable runs.
                SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());
                if (deviceListView != null) {
                    deviceListView.setRefreshTime(sdf.format(new Date()));
                }
            }
        });
    }

    /**
     * Used for offline devices, which cannot be asked directly. It reads the cloud order from the
     * server and opens DevCloudActivity with request code 102 only for a positive provider id.
     * Zero, a negative id or any error shows the not-online toast. Both paths hide the loading
     * indicator first.
     */
    private void openCloudPage(final int cameraId) {
        activity.showLoading();
        xmSystem.xmGetInfoManager(cameraId).xmUpdateCloudInfoFromServer(new OnXmListener<XmCloudeOrderInfo>() {
            @Override
            public void onSuc(XmCloudeOrderInfo value) {
                activity.hideLoading();
                if (value.getCloud_provider_id() <= 0) {
                    ToastUtil.showLong(activity, R.string.camera_is_not_online);
                    return;
                }
                Intent intent = new Intent(getActivity(), DevCloudActivity.class);
                intent.putExtra("device_camera_id", cameraId);
                startActivityForResult(intent, 102);
                ActivityTransition.enter(getActivity());
            }

            @Override
            public void onErr(XmErrInfo err) {
                activity.hideLoading();
                ToastUtil.showLong(activity, R.string.camera_is_not_online);
            }
        });
    }

    /**
     * Checks whether cloud storage was bought today for every device, on each timer tick.
     */
    RepeatTimer periodicTask = new RepeatTimer(false) {
        @Override
        public void onTimer() {
            // devices is null until setupListView has taken the monitor's list, and a tick before
            // then does nothing. Each tick calls checkBuyCloudToday for every device, which also
            // appends to buyCheckCameraIds.
            if (devices == null) {
                return;
            }
            for (int i = 0; i < devices.size(); i++) {
                checkBuyCloudToday(devices.get(i).getDevice().getmCameraId());
            }
        }
    };

    /**
     * Reacts to connectivity changes.
     */
    private class NetworkChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // All three actions are registered in registerListeners, but only CONNECTIVITY_ACTION
            // does any work. Both Wi-Fi actions fall into this empty branch.
            if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                    || intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                // Wi-Fi state broadcasts are ignored.
            } else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo gprs = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                // A missing NetworkInfo, or one that is DISCONNECTED or UNKNOWN, counts as down. A
                // CONNECTING or SUSPENDED state is neither down here nor connected below, so such
                // a broadcast neither drops nor restores connections.
                boolean status1 = gprs == null || (gprs.getState() == NetworkInfo.State.DISCONNECTED || gprs.getState() == NetworkInfo.State.UNKNOWN);
                boolean status2 = wifi == null || (wifi.getState() == NetworkInfo.State.DISCONNECTED || wifi.getState() == NetworkInfo.State.UNKNOWN);
                // Both links are down: every device connection and the manager connection are
                // closed, then the no-network tip (105) is shown.
                if (status1 && status2) {
                    // Offline.
                    if (monitor != null) {
                        monitor.disconnectAll();
                    }
                    xmSystem.xmMgrDisconnect();
                    messageHandler.sendEmptyMessage(105);
                }
                // Online.
                if ((gprs != null && gprs.isConnected()) || (wifi != null && wifi.isConnected())) {
                    // Reconnects devices when either link is connected. A new LAN search starts
                    // only if the previous reconnect search has finished (needReload) and no
                    // search is running now.
                    if (monitor != null && devices.size() > 0) {
                        monitor.reconnectAll();
                        if (needReload && !isRefreshing) {
                            needReload = false;
                            monitor.startSearch();
                        }
                    }
                    // Reconnected, remove disconnected tips.
                    if (xmSystem.isXmMgrConnected() || isLocal) {
                        messageHandler.sendEmptyMessage(106);
                    } else {
                        LogUtil.d("AAAAAEEEEE", "=====ShowMgrDisconnect=====1");
                        messageHandler.sendEmptyMessage(104);
                    }
                }
                // Local account on another network: search the devices again.
                if (isLocal && FileNameUtils.isNotEmpty(lastNetworkName)) {
                    if (!lastNetworkName.equals(networkState.getNetworkName())) {
                        monitor.disconnectAll();
                        monitor.startSearch();
                    }
                }
                // Updated on every connectivity broadcast, whether the phone is online or offline,
                // so the next comparison is always against the latest name.
                lastNetworkName = networkState.getNetworkName();
            }
        }
    }

    /**
     * Action handler from adapter.
     */
    private class ItemActionHandler implements DeviceListAdapter.DeviceActionListener {
        /**
         * Handles share from the row button. It checks Ctrl_Share for this camera and passes both
         * cameraid and uuid to ShareDeviceActivity.
         */
        @Override
        public void onShare(final int cameraId, String uuid) {
            LogUtil.d("AAAAAAAAAA", "onDevShare   cameraid:" + cameraId + ",uuid:" + uuid);
            if (devices == null) {
                return;
            }

            if (!xmSystem.xmCheckPermisson(XmPermissonAction.Ctrl_Share, cameraId)) {
                ToastUtil.showShort(getActivity(), R.string.you_do_not_have_this_permission);
                return;
            }
            Intent intent = new Intent(getActivity().getApplicationContext(), ShareDeviceActivity.class);
            intent.putExtra("cameraid", cameraId);
            intent.putExtra("uuid", uuid);
            startActivity(intent);
            activity.playEnterAnimation();
        }

        @Override
        public void onSettingClick(final CameraItem item) {
            if (devices == null) {
                return;
            }

            // Owner type 3 skips the per-camera permission check. Offline devices only get a
            // toast, whatever their owner type.
            if (item.getDevice().getmOwnerType() != 3
                    && !xmSystem.xmCheckPermisson(XmPermissonAction.Device_setActions, item.getDevice().getmCameraId())) {
                ToastUtil.showShort(getActivity(), R.string.you_do_not_have_this_permission);
                return;
            }
            if (item.isOnline()) {
                // 先清掉上次的不用的连接
                if(item.getDevice().getmOwnerType() == 3){
                    XmDevice dev = item.getDevice();
                    XmMgrBaseConnect info = new XmMgrBaseConnect(2,
                            dev.getmIpcIp(), dev.getmIpcTcpPort(),
                            dev.getmCameraId());
                    activity.showLoading();
                    xmSystem.xmSetMgrConnect(info, new OnXmSimpleListener() {
                        @Override
                        public void onErr(XmErrInfo err) {
                            activity.hideLoading();
                            ToastUtil.showShort(getActivity(),R.string.communication_failed);
                        }

                        @Override
                        public void onSuc() {
                            activity.hideLoading();
                            // The settings page is opened through handler.post instead of directly
                            // inside the connect callback, so it runs on the handler's thread.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    openDeviceSetting(item);
                                }
                            });
                        }
                    });
                }else{
                    openDeviceSetting(item);
                }

            } else {
                ToastUtil.showShort(activity, R.string.camera_is_not_online);
            }
        }


        @Override
        public void onPlayClick(CameraItem item) {
            clickDeviceToPlay(item, 0);
        }

        @Override
        public void onAlarmClick(final CameraItem item) {
            // errorHandler stays null when the host activity is not a BaseActivity, and the
            // monitor calls below then receive null.
            BaseActivity baseActivity =null;
            FragmentActivity currentActivity = getActivity();
            ErrorHandler errorHandler = null;
            if (currentActivity instanceof BaseActivity) {
                baseActivity = (BaseActivity) currentActivity;
                errorHandler = baseActivity.getErrorHandler();
            }

            if (!item.isOnline()) {
                ToastUtil.showShort(getActivity(), R.string.camera_is_not_online);
                return;
            }
            if (item.getDevice().getmOwnerType() == 1) {
                ToastUtil.showLong(activity, R.string.you_do_not_have_this_permission);
                return;
            }
            // Alarm state -1 opens the alarm through the monitor, and 0 switches it off. State 1
            // first reads the TF cards, then the camera version. Any other state does nothing.
            if (item.getAlarmState() == -1) {
                if (monitor != null) {
                    monitor.openAlarm(item.getDevice().getmCameraId(), errorHandler, true, true);
                }
            } else if (item.getAlarmState() == 0) {
                // 撤防只需要取消
                if (monitor != null) {
                    monitor.setAlarm(item.getDevice().getmCameraId(), false, errorHandler);
                }
            } else if (item.getAlarmState() == 1) {
                activity.showLoading();
                xmSystem.xmGetInfoManager(item.getDevice().getmCameraId()).xmGetTFCard(new OnXmListener<List<XmTFCard>>() {
                    @Override
                    public void onSuc(List<XmTFCard> value) {
                        // The card list is kept so the nested version callback can use it when the
                        // version check fails.
                        final List<XmTFCard> cards = value;

                        xmSystem.xmGetInfoManager(item.getDevice().getmCameraId()).xmGetCameraVersion(new OnXmListener<String>() {
                            @Override
                            public void onSuc(final String value) {
                                activity.hideLoading();
                                Intent intent = null;

                                // 版本支持该功能，或者有TF卡，可以进行报警设置
                                if (xmSystem.xmGetInfoManager(item.getDevice().getmCameraId()).xmIsValidVersionFeature(XmVersionFeature.Version_MinCloudIPCVersion6, value)) {
                                    intent = new Intent(getActivity(), DeviceAlarmTypeSettingActivity2.class);
                                } else {
                                    if (cards.size() == 0) {
                                        // 不可设置报警区域
                                        ToastUtil.showShort(activity, R.string.start_alert_failed);
                                        return;
                                    } else {
                                        // 可设置报警区域
                                        intent = new Intent(getActivity(), DeviceAlarmTypeSettingActivity2.class);
                                    }
                                }
                                intent.putExtra("device_camera_id", item.getDevice().getmCameraId());
                                getActivity().startActivity(intent);
                                ((BaseActivity) getActivity()).playEnterAnimation();
                            }

                            @Override
                            public void onErr(XmErrInfo err) {
                                activity.hideLoading();
                                ToastUtil.showShort(activity, R.string.connect_timeout);
                            }
                        });
                    }

                    @Override
                    public void onErr(XmErrInfo err) {
                        activity.hideLoading();
                        // A failed card query goes to the activity's error handler and then always
                        // shows the timeout toast as well.
                        activity.handleError(err.errId, err.errCode);
                        ToastUtil.showLong(activity, R.string.connect_timeout);
                    }
                });
            }
        }

        @Override
        public void onShakeClick(CameraItem item) {
            if (devices == null) {
                return;
            }
            final CameraItem selectedCapture = item;
            // Same gate as settings, but for Ctrl_360Union. Owner type 3 skips the permission
            // check and connects the manager before the album page opens.
            if (item.getDevice().getmOwnerType() != 3
                    && !xmSystem.xmCheckPermisson(XmPermissonAction.Ctrl_360Union, item.getDevice().getmCameraId())) {
                ToastUtil.showShort(getActivity(), R.string.you_do_not_have_this_permission);
                return;
            }
            if (selectedCapture.isOnline()) {
                // 先清掉上次的不用的连接
                if(selectedCapture.getDevice().getmOwnerType() == 3){
                    XmDevice dev = selectedCapture.getDevice();
                    XmMgrBaseConnect info = new XmMgrBaseConnect(2,
                            dev.getmIpcIp(), dev.getmIpcTcpPort(),
                            dev.getmCameraId());
                    activity.showLoading();
                    xmSystem.xmSetMgrConnect(info, new OnXmSimpleListener() {
                        @Override
                        public void onErr(XmErrInfo err) {
                            activity.hideLoading();
                            ToastUtil.showShort(getActivity(),R.string.communication_failed);
                        }

                        @Override
                        public void onSuc() {
                            activity.hideLoading();
                            openUnionPage(selectedCapture);
                        }
                    });
                }else{
                    openUnionPage(selectedCapture);
                }

            } else {
                ToastUtil.showShort(activity, R.string.camera_is_not_online);
            }
        }

        @Override
        public void onOfflineSettingClick(CameraItem item) {
            // Sets reset mode and the device uuid on the application before opening
            // ResetDeviceActivity. The add-device click in onViewCreated clears both, so a later
            // add is not treated as a reset.
            if (!xmSystem.xmCheckPermisson(XmPermissonAction.Device_setActions, item.getDevice().getmCameraId())) {
                ToastUtil.showShort(getActivity(), R.string.you_do_not_have_this_permission);
                return;
            }
            application.setResetMode(true);
            application.setResetUuid(item.getDevice().getmUuid());
            Intent intent = new Intent(getActivity(), ResetDeviceActivity.class);
            startActivity(intent);
            ActivityTransition.enter(getActivity());
        }

        @Override
        public void onCloudClick(CameraItem item) {
            // Shared devices are refused before any network call. Offline devices go through
            // openCloudPage, which asks the server. Online devices go through openCloudStorage,
            // which checks the camera version first.
            if (item.getDevice().isShare()) {
                ToastUtil.showShort(activity, R.string.you_do_not_have_this_permission);
                return;
            }

            if (!item.isOnline()) {
                // 设备不在线，从服务器获取云信息
                openCloudPage(item.getDevice().getmCameraId());
                return;
            }

            // 在线
            openCloudStorage(item.getDevice().getmCameraId());
        }

        @Override
        public void onServerIconClick(View anchorView) {
            // Toggles the one popup built in initServerTipPopup. The anchor view passed in is not
            // used, because the popup is always centered on the list.
            toggleServerTipPopup();
        }

        @Override
        public void onDelete(int cameraId) {
            // monitor.findDevice is dereferenced directly, so the id must be one the monitor
            // holds. Owner type 3 skips the Ctrl_DeleteDevice check, and everything else needs
            // that permission before the confirm dialog.
            if(monitor.findDevice(cameraId).getDevice().getmOwnerType() != 3 && !xmSystem.xmCheckPermisson(XmPermissonAction.Ctrl_DeleteDevice, cameraId)) {
                ToastUtil.showShort(getActivity(), R.string.you_do_not_have_this_permission);
                return;
            }
            // 显示解绑对话框
            showUnbindDialog(cameraId);
        }
    }

    /**
     * Handle to the running cloud scan. refreshCloudState refuses to start a new scan while this
     * is set and not done, and the callback that fills the last map entry sets it to null.
     */
    private TaskExecutor.TaskFuture cloudStatusTask = null;
    /**
     * Maps camera id to a status code. It is replaced with a new empty map at the start of each
     * scan, and message 110 hands it to the adapter.
     */
    private Map<Integer, Integer> cloudStatusMap = new HashMap<>();

    private void refreshCloudState() {
        LogUtil.d("AAAAAEEEEEE", "===freshCloudState=== " + " " + LogUtil.getCallerInfo());
        // Starts at most once per 5000 ms: a call 3 s after the last start returns at once. The
        // timestamp is saved before the running-task check, so a call turned away by that check
        // still restarts the 5 s window.
        if(System.currentTimeMillis() - lastCloudCheckTime < 5000){
            return;
        }
        lastCloudCheckTime = System.currentTimeMillis();
        if (cloudStatusTask != null && !cloudStatusTask.isDone()) {
            LogUtil.d("AAAAAEEEEE", "=====freshCloudState===== already run");
            return;
        }
        // The map is replaced before the task is submitted. Callbacks from an older scan then
        // write into whatever map the field holds when they run.
        cloudStatusMap = new HashMap<>();
        LogUtil.d("AAAAAEEEEE", "mapCloudPoints.size:" + cloudStatusMap.size());
        cloudStatusTask = TaskExecutor.submit(new Runnable() {
            @Override
            public void run() {
                // The callbacks below read this list, not the field, so a list swapped in by the
                // monitor observer does not change which camera an index refers to.
                final List<CameraItem> devices = V2DeviceListFragment.this.devices;
                // Online cameras ask the device for its version and then its cloud order. Offline
                // cameras ask the server. Each path writes exactly one code per camera id into
                // cloudStatusMap.
                if (devices != null) {
                    for (int i = 0; i < devices.size(); i++) {
                        if (devices.get(i).isOnline()) {
                            final int index = i;
                            xmSystem.xmGetInfoManager(devices.get(i).getDevice().getmCameraId()).xmGetCameraVersion(new OnXmListener<String>() {
                                @Override
                                public void onSuc(String value) {
                                    // Codes written: 4 for a nonzero provider id on either path. 3
                                    // for a supported version with a zero provider id and a stored
                                    // order, and also for any order-query error. 2 for a supported
                                    // version with no provider and no stored order. 1 for an
                                    // unsupported version, or an offline camera with a zero id or
                                    // a server error. 0 when the version query fails.
                                    if (SecurityVersionUtil.isVersionSupported(SecurityVersionUtil.CLOUD_VERSION, value)) {
                                        xmSystem.xmGetInfoManager(devices.get(index).getDevice().getmCameraId()).xmGetCloudOrderIndo(new OnXmListener<XmCloudeOrderInfo>() {

                                            @Override
                                            public void onSuc(XmCloudeOrderInfo value) {
                                                LogUtil.d("AAAAAEEEEE", devices.get(index).getDevice().getmCameraId() + "   info.getCloud_provider_id:" + value.getCloud_provider_id());
                                                // The write and the completeness test happen
                                                // together under the map's lock, so exactly one
                                                // callback sees the size reach the list length and
                                                // sends 110.
                                                synchronized (cloudStatusMap) {
                                                    if(value.getCloud_provider_id() != 0){
                                                        cloudStatusMap.put(devices.get(index).getDevice().getmCameraId(),4);
                                                    }
                                                    else{
                                                        LogUtil.d("AAAAAEEEEE", "xmGetCloudOrderFromSp:" + xmSystem.xmGetInfoManager(devices.get(index).getDevice().getmCameraId()).xmGetCloudOrderFromSp());
                                                        if(FileNameUtils.isNotEmpty(xmSystem.xmGetInfoManager(devices.get(index).getDevice().getmCameraId()).xmGetCloudOrderFromSp())){
                                                            LogUtil.d("AAAAAEEEEE", "xmGetCloudOrderFromSp===SupportCloudAndBuyBefore");
                                                            cloudStatusMap.put(devices.get(index).getDevice().getmCameraId(),3);
                                                        }
                                                        else{
                                                            LogUtil.d("AAAAAEEEEE", "xmGetCloudOrderFromSp===SupportCloudAndNotBuy");
                                                            cloudStatusMap.put(devices.get(index).getDevice().getmCameraId(),2);
                                                        }
                                                    }

                                                    // The scan is complete when the number of map
                                                    // entries equals the captured list's size. With 3
                                                    // devices, the third distinct id written sends 110.
                                                    // Duplicate camera ids leave the map smaller than
                                                    // the list, so this test does not pass for them.
                                                    if (cloudStatusMap.size() == devices.size()) {
                                                        LogUtil.d("AAAAAEEEEE", "mHandler");
                                                        cloudStatusTask = null;
                                                        messageHandler.sendEmptyMessage(110);
                                                    }
                                                }
                                            }

                                            @Override
                                            public void onErr(XmErrInfo err) {
                                                LogUtil.d("AAAAAEEEEE", devices.get(index).getDevice().getmCameraId() + "  xmGetCloudOrderIndo.onErr:" + err.errCode);
                                                if(FileNameUtils.isNotEmpty(xmSystem.xmGetInfoManager(devices.get(index).getDevice().getmCameraId()).xmGetCloudOrderFromSp())){
                                                    synchronized (cloudStatusMap) {
                                                        cloudStatusMap.put(devices.get(index).getDevice().getmCameraId(), 3);
                                                        if (cloudStatusMap.size() == devices.size()) {
                                                            cloudStatusTask = null;
                                                            messageHandler.sendEmptyMessage(110);
                                                        }
                                                    }
                                                }
                                                else{
                                                    synchronized (cloudStatusMap) {
                                                        cloudStatusMap.put(devices.get(index).getDevice().getmCameraId(), 3);
                                                        if (cloudStatusMap.size() == devices.size()) {
                                                            cloudStatusTask = null;
                                                            messageHandler.sendEmptyMessage(110);
                                                        }
                                                    }
                                                }

                                            }
                                        });
                                    } else {
                                        synchronized (cloudStatusMap) {
                                            cloudStatusMap.put(devices.get(index).getDevice().getmCameraId(), 1);
                                            if (cloudStatusMap.size() == devices.size()) {
                                                cloudStatusTask = null;
                                                messageHandler.sendEmptyMessage(110);
                                            }
                                        }
                                    }

                                }

                                @Override
                                public void onErr(XmErrInfo err) {
                                    synchronized (cloudStatusMap) {
                                        // A failed version query writes 0 instead of dropping the
                                        // camera, so the count still reaches the list size and 110
                                        // is still sent.
                                        cloudStatusMap.put(devices.get(index).getDevice().getmCameraId(), 0);
                                        if (cloudStatusMap.size() == devices.size()) {
                                            cloudStatusTask = null;
                                            messageHandler.sendEmptyMessage(110);
                                        }
                                    }
                                }
                            });
                        } else {
                            final int index = i;
                            xmSystem.xmGetInfoManager(devices.get(i).getDevice().getmCameraId()).xmUpdateCloudInfoFromServer(new OnXmListener<XmCloudeOrderInfo>() {

                                @Override
                                public void onSuc(XmCloudeOrderInfo value) {
                                    if (value.getCloud_provider_id() != 0) {
                                        synchronized (cloudStatusMap) {
                                            cloudStatusMap.put(devices.get(index).getDevice().getmCameraId(), 4);
                                            if (cloudStatusMap.size() == devices.size()) {
                                                cloudStatusTask = null;
                                                messageHandler.sendEmptyMessage(110);
                                            }
                                        }

                                    } else {
                                        synchronized (cloudStatusMap) {
                                            cloudStatusMap.put(devices.get(index).getDevice().getmCameraId(), 1);
                                            if (cloudStatusMap.size() == devices.size()) {
                                                cloudStatusTask = null;
                                                messageHandler.sendEmptyMessage(110);
                                            }
                                        }
                                    }
                                }

                                @Override
                                public void onErr(XmErrInfo err) {
                                    synchronized (cloudStatusMap) {
                                        cloudStatusMap.put(devices.get(index).getDevice().getmCameraId(), 1);
                                        if (cloudStatusMap.size() == devices.size()) {
                                            cloudStatusTask = null;
                                            messageHandler.sendEmptyMessage(110);
                                        }
                                    }
                                }
                            });
                        }
                    }
                }
            }
        });


    }

    /**
     * Open cloud service page.
     */
    private void openCloudStorage(final int cameraId) {
        // The version is checked first, and cameras below CLOUD_VERSION get the not-supported
        // toast. With a supported version, a nonzero provider id or a stored order opens
        // DevCloudActivity (102). Otherwise the purchase page opens with needGuide (101), and the
        // camera id is kept for onActivityResult.
        activity.showLoading();
        xmSystem.xmGetInfoManager(cameraId).xmGetCameraVersion(new OnXmListener<String>() {
            @Override
            public void onSuc(String value) {
                if (SecurityVersionUtil.isVersionSupported(SecurityVersionUtil.CLOUD_VERSION, value)) {
                    xmSystem.xmGetInfoManager(cameraId).xmGetCloudOrderIndo(new OnXmListener<XmCloudeOrderInfo>() {
                        @Override
                        public void onSuc(XmCloudeOrderInfo value) {
                            retryCount = 0;
                            activity.hideLoading();
                            if (value.getCloud_provider_id() != 0) {
                                Intent intent = new Intent(getActivity(), DevCloudActivity.class);
                                intent.putExtra("device_camera_id", cameraId);
                                startActivityForResult(intent, 102);
                            } else {
                                if (!FileNameUtils.isNotEmpty(xmSystem.xmGetInfoManager(cameraId).xmGetCloudOrderFromSp())) {
                                    LogUtil.d("AAAAAEEEEE","==============NeedGuideTag==================");
                                    Intent intent1 = new Intent(getActivity(), ActivityCloudStoragePurchase.class);
                                    intent1.putExtra("device_camera_id", cameraId);
                                    intent1.putExtra("needGuide", true);
                                    startActivityForResult(intent1, 101);
                                    purchaseGuideCameraId = cameraId;
                                } else {
                                    Intent intent = new Intent(getActivity(), DevCloudActivity.class);
                                    intent.putExtra("device_camera_id", cameraId);
                                    startActivityForResult(intent, 102);
                                }
                            }
                            // Runs after whichever page was started above, so every successful
                            // order query plays the enter transition once.
                            ActivityTransition.enter(getActivity());
                        }

                        @Override
                        public void onErr(XmErrInfo err) {
                            // An order error reruns the whole method, version query included, 500
                            // ms later, at most twice. Three failures in a row show the timeout
                            // toast. retryCount is one field shared by every call and is reset on
                            // success and after the final failure.
                            if (retryCount < 2) {
                                retryCount++;
                                messageHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        openCloudStorage(cameraId);
                                    }
                                }, 500);
                            } else {
                                retryCount = 0;
                                activity.hideLoading();
                                activity.handleError(err.errId, err.errCode);
                                ToastUtil.showShort(activity, R.string.connect_timeout);
                            }
                        }
                    });
                } else {
                    activity.hideLoading();
                    ToastUtil.showShort(activity, R.string.this_device_does_not_support_this_feature);
                }

            }

            @Override
            public void onErr(XmErrInfo err) {
                activity.hideLoading();
                activity.handleError(err.errId, err.errCode);
                ToastUtil.showShort(activity, R.string.connect_timeout);
            }
        });
    }

    /**
     * Counts retries of the order query in openCloudStorage. It is 0 outside an active retry
     * sequence.
     */
    private int retryCount = 0;

    /**
     * Result 100 shows the fetched title and content, and 101 shows the fixed upgrade_ipc_tip
     * text. Both offer going to settings, resuming play at step 2 (skipping the cellular prompt
     * and the upgrade check), and never remind. Only the 100 variant also saves the ignored
     * version. Each call builds a new dialog, and the field keeps the latest one.
     */
    private void showUpgradeDialog(PendingUpgrade pu, int result) {
        final PendingUpgrade pu2 = pu;
        upgradeDialog = new MessageDialog(activity);
        if (result == 100) {
            upgradeDialog.hideNegativeButton();
            upgradeDialog.setTitleText(pu.titleText).setMessageText(pu.contentText);
            upgradeDialog.setPositiveButton(R.string.goto_upgrade, new ConfirmListener() {
                @Override
                public void onConfirm() {
                    openDeviceSettingForUpgrade(pu2.device);
                }
            });
            upgradeDialog.addButton(R.string.resume_play, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickDeviceToPlay(pu2.device, 2);
                }
            });
            upgradeDialog.addButton(R.string.upgrade_app_nomore, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    upgradeDialog.dismiss();
                    // Tells the monitor to ignore the upgrade for this camera, then saves the
                    // ignored version locally so hasNewDeviceVersion stops offering it.
                    monitor.ignoreUpgrade(pu2.device.getDevice().getmCameraId());
                    ignoreDeviceUpgrade(pu2.device);
                }
            });
        } else if (result == 101) {
            upgradeDialog.hideNegativeButton();
            upgradeDialog.setMessageRes(R.string.upgrade_ipc_tip);
            upgradeDialog.setPositiveButton(R.string.confirm, new ConfirmListener() {
                @Override
                public void onConfirm() {
                    openDeviceSettingForUpgrade(pu2.device);
                }
            });
            upgradeDialog.addButton(R.string.resume_play, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickDeviceToPlay(pu2.device, 2);
                }
            });
            upgradeDialog.addButton(R.string.upgrade_app_nomore, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    upgradeDialog.dismiss();
                    monitor.ignoreUpgrade(pu2.device.getDevice().getmCameraId());
                }
            });
        }

        upgradeDialog.show();
    }

    /**
     * Carries the device and the announcement text from the announcement callback to message 101.
     * Title and content are empty strings for the generic 101 dialog.
     */
    private class PendingUpgrade {
        CameraItem device;
        String titleText;
        String contentText;

    }


    /**
     * Saved per camera under ignore_upgrade_version_ plus the id. For camera 42 the key is
     * ignore_upgrade_version_42, holding the item's upgrade version.
     */
    private void saveIgnoreUpgradeVersion(int cameraId, String version) {
        activity.putSpString("ignore_upgrade_version_" + cameraId, version);
    }

    private void ignoreDeviceUpgrade(CameraItem item) {
        saveIgnoreUpgradeVersion(item.getDevice().getmCameraId(), item.getUpgradeVersion());
    }

    /**
     * A null upgrade version is never new. Otherwise the version counts as new unless it equals
     * the one last ignored for this camera, so ignoring it silences exactly that version and a
     * later, different one is offered again.
     */
    private boolean hasNewDeviceVersion(CameraItem item) {
        int cameraId = item.getDevice().getmCameraId();
        String version = item.getUpgradeVersion();
        String lastIgnoreVersion = activity.getSpString("ignore_upgrade_version_" + cameraId, "");
        LogUtil.d("AAAAAEEEEE", cameraId + ",HaveVersion:" + version + ",lastIgnoreVersion:" + lastIgnoreVersion);
        if (version == null) {
            return false;
        }
        return !version.equals(lastIgnoreVersion);
    }

    /**
     * Checks run in order: no network shows a dialog, a device not on the common server offers a
     * server switch, an offline device gets a toast. step 0 asks for confirmation on mobile data
     * and then falls into 1. Step 1 offers an unignored upgrade once per item. Step 2 and above go
     * straight to prepareAndPlay.
     */
    private void clickDeviceToPlay(final CameraItem pendingCamera, int step) {
        final CameraItem deviceToPlay = pendingCamera;
        LogUtil.d("AAAAAEEEEE", "=====onClickDevToPlay===== step:" + step);
        if (deviceToPlay == null) {
            return;
        }

        if (!networkState.isWifiConnected() && !networkState.isMobileConnected()) {
            showNoNetDialog();
            return;
        }

        if (!xmSystem.xmCheckDevIsCommonServer(deviceToPlay.getDevice().getmCameraId())) {
            showServerChangeDialog(deviceToPlay);
            return;
        }

        if (!deviceToPlay.isOnline()) {
            ToastUtil.showShort(getActivity(), R.string.offline);
            return;
        }
        switch (step) {
            case 0:
                // On mobile data the cellular dialog takes over and re-enters with step 1. When
                // mobile data is not connected, step 0 falls through to the upgrade check.
                if (networkState.isMobileConnected()) {
                    showCellularPlayDialog(deviceToPlay);
                    return;
                }
                // fall through
            case 1:
                // Skipped once the item has been marked as upgrade-checked. Otherwise a new,
                // non-empty upgrade version sends the user to the announcement fetch, and playback
                // waits for the dialog.
                if (!deviceToPlay.isUpgradeChecked()) {
                    LogUtil.d("AAAAAEEEEE", "=====CheckHaveDeviceUpgrade=====1");
                    if (this.hasNewDeviceVersion(deviceToPlay)) {
                        LogUtil.d("AAAAAEEEEE", "=====CheckHaveDeviceUpgrade=====2");
                        if (FileNameUtils.isNotEmpty(deviceToPlay.getUpgradeVersion())) {
                            checkDeviceUpgrade(deviceToPlay);
                            return;
                        }
                    }
                }

                break;
            default:
                break;
        }

        prepareAndPlay(deviceToPlay);
    }

    /**
     * Checks item and online state again because the dialogs can call this later. Owner type 3
     * devices connect the manager to their IPC address first and open the page only on success,
     * while other devices open it directly.
     */
    private void prepareAndPlay(final CameraItem item) {
        if (item == null) {
            return;
        }
        if (!item.isOnline()) {
            ToastUtil.showShort(getActivity(), R.string.camera_is_not_online);
            return;
        }
        if (item.getDevice().getmOwnerType() == 3) {
            XmDevice dev = item.getDevice();
            XmMgrBaseConnect info = new XmMgrBaseConnect(2,
                    dev.getmIpcIp(), dev.getmIpcTcpPort(),
                    dev.getmCameraId());
            activity.showLoading();
            xmSystem.xmSetMgrConnect(info, new OnXmSimpleListener() {
                @Override
                public void onErr(XmErrInfo err) {
                    activity.hideLoading();
                    ToastUtil.showShort(getActivity(), R.string.communication_failed);
                }

                @Override
                public void onSuc() {
                    activity.hideLoading();
                    openDevicePage(item);
                }
            });
            return;
        }
        openDevicePage(item);
    }

    private void showPreloadingActivation(final PreloadingInfo item) {
        // Shown at most once per camera. The preloading_activation_ preference defaults to true
        // and is set to false just before show, whatever the user chooses. unbindDevice resets it
        // to true.
        if (!activity.getSpBoolean("preloading_activation_" + item.getCameraId(), true)) {
            return;
        }

        LogUtil.d("AAAAAEEEEE", "showPreloadingActivationByMac mac:" + item.getMac());
        final MessageDialog messageDialog = new MessageDialog(activity);
        messageDialog.setTitle(R.string.preloading_activation_title);
        messageDialog.setNegativeButton(R.string.cancel, new CancelListener() {
            @Override
            public void onCancel() {
            }
        });
        messageDialog.setPositiveButton(R.string.activation, new ConfirmListener() {
            @Override
            public void onConfirm() {
                Intent intent = new Intent(activity, ActivityCloudStoragePurchase.class);
                intent.putExtra("device_camera_id", item.getCameraId());
                intent.putExtra("sp_key_cloud_sign", 4);
                // Opens the purchase page with a sign of 4 under sp_key_cloud_sign. Remembering
                // the camera lets onActivityResult recheck today's purchase when the page returns.
                startActivityForResult(intent, REQUEST_ACTIVATION);
                activationCameraId = item.getCameraId();
                activity.playEnterAnimation();
            }
        });
        FrameLayout contentLayout = (FrameLayout) messageDialog.findViewById(R.id.fl_content);
        contentLayout.removeAllViews();
        // The service time from the reply is multiplied by 31 before it is shown, so 3 is
        // displayed as 93. Storage mode E selects the event storage label, and any other value
        // selects continuous.
        View view = LayoutInflater.from(activity).inflate(R.layout.item_preloading_activation, null);
        ((TextView) view.findViewById(R.id.tv_mac)).setText(item.getMac());
        ((TextView) view.findViewById(R.id.tv_storagemode)).setText(item.getStorageMode().equals("E") ? R.string.event_storage : R.string.continuous_storage);
        ((TextView) view.findViewById(R.id.tv_cycle)).setText(item.getCycle() + "");
        ((TextView) view.findViewById(R.id.tv_servicetime)).setText(31 * item.getServiceTime() + "");
        contentLayout.addView(view);
        activity.putSpBoolean("preloading_activation_" + item.getCameraId(), false);
        messageDialog.show();
    }

    /**
     * Fetches the device announcement. When no announcement is available, or the result is not for
     * devices, the generic dialog (101) is used. The dialog is shown through messageHandler.
     */
    public void checkDeviceUpgrade(final CameraItem device) {
        // Both outcomes hide the loading indicator first. The callback only packs a PendingUpgrade
        // and posts message 101, so the dialog is built when the handler runs that message.
        LogUtil.d("AAAAAEEEEE", "=====CheckHaveDeviceUpgradeMSG=====");
        activity.showLoading();
        upgradeChecker.fetchDevLog(new LinkConfig.AnnouncementCallback() {
            @Override
            public void onUnavailable() {
                activity.hideLoading();
                sendUpgradeMessage(device, 101, "", "");
            }

            @Override
            public void onResult(boolean dev, String title, String content) {
                activity.hideLoading();
                if (dev) {
                    sendUpgradeMessage(device, 100, title, content);
                } else {
                    sendUpgradeMessage(device, 101, "", "");
                }
            }
        });
    }

    /**
     * msg.arg1 carries the flag, 100 or 101, that showUpgradeDialog branches on. msg.obj carries
     * the device and the text.
     */
    private void sendUpgradeMessage(CameraItem item, int flag, String title, String content) {
        PendingUpgrade pu = new PendingUpgrade();
        pu.device = item;
        pu.titleText = title;
        pu.contentText = content;
        Message msg = messageHandler.obtainMessage(101);
        msg.obj = pu;
        msg.arg1 = flag;
        messageHandler.sendMessage(msg);
    }

    private void switchServerAndReconnect(final CameraItem item) {
        activity.showLoading();
        // Reads the country saved under keyCountryPolitical, defaulting to CN when it is empty,
        // and asks xmConnectToDevServer to move to this device's server.
        SharedPreferences preferences = activity.getSharedPreferences("SHAREDPERENCES_NAME", Context.MODE_PRIVATE);
        String currentCountry = preferences.getString("keyCountryPolitical", "");
        LogUtil.d("qiehuanfuwuqi", "countrypolitial:" + currentCountry);
        if (TextUtils.isEmpty(currentCountry)) {
            currentCountry = "CN";
        }

        LogUtil.d("deviceListFra", "switchServer xmReLocateCountry onSuc " + item.getDevice().getmServerCode());
        boolean result = xmSystem.xmConnectToDevServer(currentCountry, item.getDevice().getmCameraId(), new OnXmSimpleListener() {
            @Override
            public void onErr(XmErrInfo err) {
                activity.handleError(err.errId, err.errCode);
            }

            @Override
            public void onSuc() {
                // On success the device's server code is saved under keyServerCodeDev. Errors go
                // to the activity's error handler.
                saveServerCode(item);
            }
        });

        LogUtil.d("qiehuanfuwuqi", "reconnect:" + result);
        // A false return means the switch did not start, so the loading indicator shown above is
        // hidden here.
        if (!result) {
            activity.hideLoading();
        }

    }

    /**
     * Unlike openDeviceSetting, this also passes INTENT_FROM_UPGRADE = true and the whole
     * CameraItem, serialized, as DEVICE_INFO.
     */
    private void openDeviceSettingForUpgrade(CameraItem camera) {
        Intent intent = new Intent(activity, DeviceSettingActivity.class);
        Bundle b = new Bundle();
        b.putInt("device_camera_id", camera.getDevice().getmCameraId());
        b.putBoolean("INTENT_FROM_UPGRADE", true);
        b.putSerializable("DEVICE_INFO", camera);
        intent.putExtras(b);
        startActivity(intent);
        ActivityTransition.enter(getActivity());
    }

    /**
     * Defaults to true, so a camera that has never been checked still needs the activation query.
     */
    private boolean needPreloadingActivation(int cameraId) {
        return activity.getSpBoolean("preloading_activation_" + cameraId, true);
    }

    /**
     * Cameras whose preloading activation state was already fetched.
     */
    Set<Integer> preloadCameraIds = Collections.synchronizedSet(new HashSet<Integer>());
    /**
     * Start time of the last checkCloudDevices pass, used for its 60 s throttle.
     */
    private long lastVersionCheckTime = 0L;

    private void checkCloudDevices() {
        // At most one pass per 60 s: a call 45 s after the last pass returns at once.
        if (System.currentTimeMillis() - lastVersionCheckTime < 60 * 1000) {
            return;
        }
        lastVersionCheckTime = System.currentTimeMillis();
        for (final CameraItem item : devices) {
            // Only online devices with owner type 0 are asked, and cameras already in
            // preloadCameraIds are skipped. A version that meets Version_MinCloudIPCVersion6, on a
            // camera still flagged, starts a background activation request. Version errors are
            // ignored.
            if (!item.isOnline()
                    || item.getDevice().getmOwnerType() != 0) {
                continue;
            }
            if (preloadCameraIds.contains(item.getDevice().getmCameraId())) {
                continue;
            }
            xmSystem.xmGetInfoManager(item.getDevice().getmCameraId()).xmGetCameraVersion(new OnXmListener<String>() {
                @Override
                public void onSuc(String s) {
                    if (xmSystem.xmGetInfoManager(item.getDevice().getmCameraId())
                            .xmIsValidVersionFeature(XmVersionFeature.Version_MinCloudIPCVersion6, s)) {
                        if (needPreloadingActivation(item.getDevice().getmCameraId())) {
                            // Check preloading activation in background.
                            requestPreloadingActivation(item.getDevice().getmUuid(), item.getDevice().getmCameraId(), item.getDevice().getmServerCode());
                        }
                    }
                }

                @Override
                public void onErr(XmErrInfo err) {
                }
            });
        }
    }

    /**
     * Request code for the activation purchase page. onActivityResult also compares against the
     * literal codes 101, 102 and 103 used elsewhere.
     */
    private static final int REQUEST_ACTIVATION = 100;
    /**
     * Set when the activation page opens and read in onActivityResult, where 0 means no activation
     * is pending.
     */
    private int activationCameraId;
    /**
     * Set when the purchase guide opens from openCloudStorage. onActivityResult ignores a 0 value.
     */
    private int purchaseGuideCameraId;

    private void requestPreloadingActivation(final String mac, final int cameraId, final String serverCode) {
        // Runs on a new thread because HttpUtil.post is called synchronously with a 4000 ms
        // timeout. The preference writes and message 109 are the only ways results leave this
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String localURL;
                // A server code of sh, in any letter case, picks the first endpoint, and any other
                // code picks the second.
                if(serverCode.toLowerCase().equals("sh")){
                    localURL = "https://paycn.vendor.example:20001/Buildin/Bd_GetBuildinInfo";
                }else{
                    localURL ="https://payen.vendor.example/Buildin/Bd_GetBuildinInfo";
                }
                String mac_str = mac;
                String key_str = KeyUtil.getKey();
                String userName = StringUtil.encode(xmSystem.xmGetCurAccount().getmUsername());
                String params = String.format("mac=%1$s&key=%2$s&name=%3$s&id=%4$s", mac_str, key_str, userName, "" + cameraId);
                LogUtil.d("AAAAAEEEEE", "getPreloadingActivationByMac  mac:" + mac_str + ",id:" + cameraId);
                String content = HttpUtil.post(localURL, params, 4000);
                // An empty reply or exactly "Permission denied" triggers one more request with the
                // backup key. If that also fails, the method returns without recording the camera,
                // so a later checkCloudDevices pass asks again.
                if (TextUtils.isEmpty(content) || content.equals("Permission denied")) {
                    String backupParams = String.format("mac=%1$s&key=%2$s&name=%3$s&id=%4$s", mac_str, KeyUtil.getBackupKey(),
                            StringUtil.encode(xmSystem.xmGetCurAccount().getmUsername()), "" + cameraId);
                    content = HttpUtil.post(localURL, backupParams, 4000);
                }
                if (TextUtils.isEmpty(content) || content.equals("Permission denied")) {
                    AppLog.log("getPreloadingActivationByMac err!");
                    LogUtil.d("AAAAAEEEEE", mac + " content:Permission denied");
                    return;
                } else {
                    // The camera is recorded before the reply is parsed, so even a reply that
                    // fails to parse stops further queries for this camera while this fragment
                    // lives.
                    preloadCameraIds.add(cameraId);
                }
                LogUtil.d("AAAAAEEEEE", mac + " content:" + content);
                try {

                    JSONObject dataJson = new JSONObject(content);
                    // Only result success with attribute buildin and state available posts 109
                    // with a PreloadingInfo. Any other successful reply sets the preference to
                    // false, so the camera is never asked again. A non-success reply changes
                    // nothing.
                    if (dataJson.getString("result").equals("success")) {
                        if (dataJson.getString("attribute").equals("buildin")
                                && dataJson.getString("state").equals("available")) {
                            // Show activation dialog.
                            Message msg = messageHandler.obtainMessage(109);
                            // getJSONObject and the getInt and getString calls throw JSONException
                            // for a missing key. The catch below logs it, and no dialog is shown.
                            JSONObject reason = dataJson.getJSONObject("reason");
                            PreloadingInfo info = new PreloadingInfo();
                            info.setMac(mac);
                            info.setCameraId(cameraId);
                            info.setId(reason.getInt("id"));
                            info.setRegion(reason.getString("region"));
                            info.setCycle(reason.getInt("cycle"));
                            info.setStorageMode(reason.getString("storagemode"));
                            info.setRate(reason.getInt("rate"));
                            info.setServiceTime(reason.getInt("servicetime"));
                            msg.obj = info;
                            messageHandler.sendMessage(msg);
                        } else {
                            activity.putSpBoolean("preloading_activation_" + cameraId, false);
                            AppLog.log("getPreloadingActivationByMac." + " content:" + content);
                        }
                    } else {
                        AppLog.log("getPreloadingActivationByMac." + " content:" + content);
                    }
                } catch (JSONException e) {
                    AppLog.log("getPreloadingActivationByMac JSONException!");
                    e.printStackTrace();
                }

            }
        }).start();
    }

    /**
     * Open device setting page.
     *
     * @param item Device to setting.
     */
    private void openDeviceSetting(CameraItem item) {
        Intent intent = new Intent(getActivity(), DeviceSettingActivity.class);
        Bundle b = new Bundle();
        b.putInt("device_camera_id", item.getDevice().getmCameraId());
        intent.putExtras(b);
        startActivity(intent);
        ActivityTransition.enter(getActivity());
    }

    /**
     * The handler class is static, so it holds no implicit reference to the fragment. WeakHandler
     * passes the fragment to onMessage as owner.
     */
    private Handler messageHandler = new FragmentMessageHandler(this);

    private static class FragmentMessageHandler extends WeakHandler<V2DeviceListFragment> {

        private FragmentMessageHandler(V2DeviceListFragment owner) {
            super(owner);
        }

        @Override
        public void onMessage(V2DeviceListFragment owner, Message msg) {
            // 100 adapter; 101 upgrade dialog; 102 back to login; 103 empty view; 104 and 111
            // reconnecting tip; 105 no-network tip; 106 and 112 hide tip; 107 timeout dialog; 108
            // preloading check; 109 activation dialog; 110 cloud status to adapter. Unknown codes
            // are ignored.
            switch (msg.what) {
                case 100:
                    // The first 100 creates the adapter with the current list, the account flag
                    // and the user name, and attaches the action listener. Later ones only pass in
                    // devices, which may be a new list after a monitor update.
                    if (owner.deviceAdapter == null) {
                        owner.deviceAdapter = new DeviceListAdapter(owner.getActivity(), owner.devices, owner.isLocal, owner.xmSystem.xmGetCurAccount().getmUsername());
                        owner.deviceAdapter.setActionListener(owner.deviceActionListener);
                        owner.deviceListView.setAdapter(owner.deviceAdapter);
                    } else {
                        owner.deviceAdapter.setData(owner.devices);
                    }
                    break;
                case 101:
                    PendingUpgrade pu = (PendingUpgrade) msg.obj;
                    owner.showUpgradeDialog(pu, msg.arg1);
                    break;
                case 102:
                    if (owner == null) {
                        break;
                    }
                    // Skipped when the fragment is no longer attached. Otherwise it opens
                    // LoginActivity and finishes the host activity, so the user cannot come back
                    // to this list.
                    if (owner.getActivity() == null) {
                        break;
                    }
                    Activity livActivity = owner.getActivity();
                    Intent intent = new Intent(livActivity, LoginActivity.class);
                    livActivity.startActivity(intent);
                    ActivityTransition.enter(livActivity);
                    livActivity.finish();
                    break;
                case 103:
                    owner.updateEmptyView();
                    break;
                case 104:
                case 111:
                    // Manager and IoT disconnects share the same reconnecting text. 111 only adds
                    // an extra log line.
                    if(msg.what == 111){
                        LogUtil.d("AAAAAEEEEE", "===ShowIotMgrDisconnect===");
                    }
                    LogUtil.d("AAAAAEEEEE", "=====ShowMgrDisconnect=====");
                    owner.networkTipLayout.setVisibility(View.VISIBLE);
                    owner.networkTipText.setText(R.string.mgr_disconnected_reconnecting);
                    break;
                case 105:
                    LogUtil.d("AAAAAEEEEE", "=====ShowNoNet=====");
                    owner.networkTipLayout.setVisibility(View.VISIBLE);
                    owner.networkTipText.setText(R.string.your_phone_have_no_net);
                    break;
                case 106:
                case 112:
                    LogUtil.d("AAAAAEEEEE", "=====HideMgrNetTip=====");
                    owner.networkTipLayout.setVisibility(View.GONE);
                    break;
                case 107:
                    owner.showMgrTimeoutDialog();
                    break;
                case 108:
                    owner.checkCloudDevices();
                    break;
                case 109:
                    owner.showPreloadingActivation((PreloadingInfo) msg.obj);
                    break;
                case 110:
                    LogUtil.d("AAAAAEEEEE", "=====FreshCloudState=====");
                    // deviceAdapter is created by message 100, which setupListView posts before
                    // scheduling the first scan 2 s later.
                    owner.deviceAdapter.setCameraStatus(owner.cloudStatusMap);
                    break;
            }
        }
    }


    /**
     * Resolve swipe menu items in list view.
     */
    private class SwipeMenuClickHandler implements PullToRefreshSwipeMenuListView.SwipeMenuItemClickListener {
        @Override
        public void onMenuItemClick(final int position, SwipeMenu menu, int index) {
            // Index 0 shares and index 1 opens settings. Each returns after acting, and a missing
            // permission breaks out to the shared no-permission toast at the end. Other indexes
            // return silently. position indexes devices directly.
            switch (index) {
                case 0:    // Share
                    if (devices == null) {
                        return;
                    }

                    if (xmSystem.xmCheckPermisson(XmPermissonAction.Ctrl_Share, devices.get(position).getDevice().getmCameraId())) {
                        Intent intent = new Intent(getActivity().getApplicationContext(), ShareDeviceActivity.class);
                        intent.putExtra("cameraid", devices.get(position).getDevice().getmCameraId());
                        intent.putExtra("uuid", devices.get(position).getDevice().getmUuid());
                        startActivity(intent);
                        activity.playEnterAnimation();
                        return;
                    }
                    break;
                case 1:    // Settings
                    if (devices == null) {
                        return;
                    }
                    if (xmSystem.xmCheckPermisson(XmPermissonAction.Device_setActions, devices.get(position).getDevice().getmCameraId())) {
                        // With permission, an offline device still gets a toast, and the return
                        // skips the permission toast.
                        if (devices.get(position).isOnline()) {
                            openDeviceSetting(devices.get(position));
                        } else {
                            ToastUtil.showShort(activity, R.string.camera_is_not_online);
                        }

                        return;
                    }
                    break;
                default:
                    return;
            }
            ToastUtil.showShort(getActivity(), R.string.you_do_not_have_this_permission);
        }
    }

    /**
     * Observer listener for Monitor, Monitor will notify while devices or statuses changing.
     */
    private Observer monitorObserver = new Observer() {
        @Override
        public void update(final Observable observable, final Object data) {
            // An Integer 10000 only posts 107 for the timeout dialog. A CameraItem is patched into
            // the list in place. Any other payload, null included, replaces devices with the
            // monitor's current list. The last two cases then post 103 and 100 and update the
            // refresh time.
            if (null == observable) {
                return;
            }
            if (data!=null && data instanceof Integer && ((Integer) data).intValue()==10000){
                messageHandler.sendEmptyMessage(107);
                return ;
            }
            if (data != null && data instanceof CameraItem) {
                CameraItem item = (CameraItem) data;
                updateDeviceInList(item);
            } else {
                devices = ((DeviceMonitorListener) observable).getDevices();
            }
            messageHandler.sendEmptyMessage(103);
            messageHandler.sendEmptyMessage(100);
            updateRefreshTime();
        }

    };

    /**
     * Update device's info in list.
     */
    private void updateDeviceInList(CameraItem item) {
        // Matches on camera id and updates only the first match. An item whose id is not in the
        // list is dropped, and the observer then only refreshes the views.
        if (devices != null) {
            for (CameraItem d : devices) {
                if (d.getDevice().getmCameraId() == item.getDevice().getmCameraId()) {
                    // Update info, just transform data.
                    d.updateFrom(item);
                    break;
                }
            }
        }
    }


    /**
     * Listener interface for action from Adapter( closing,deleting,settings,playing...).
     */
    private DeviceListAdapter.DeviceActionListener deviceActionListener = new ItemActionHandler();

    private void setupListView() {
        // Only local accounts get searching mode on the list view. Pull-up load-more is off for
        // everyone, and pull-down refresh is on.
        if (isLocal) {
            deviceListView.setmEnableSearching(true);
        }
        deviceListView.setPullLoadEnable(false);
        deviceListView.setPullRefreshEnable(true);
        // Resolve swipe menu items.
        deviceListView.setOnMenuItemClickListener(new SwipeMenuClickHandler());
        // Refresh listener.
        deviceListView.setXListViewListener(new PullToRefreshSwipeMenuListView.RefreshListener() {
            @Override
            public void onRefresh() {
                AppLog.log("AAAAA V2DeviceListFragment->mDevicelistview->onRefresh");
                // Ignored while a LAN search runs, because onSearchEnd will stop the spinner.
                // Otherwise it refreshes the monitor, starts a cloud scan subject to its 5 s
                // throttle, and asks for the preloading check (108) subject to its 60 s throttle.
                if (isRefreshing) {
                    return;
                }
                if (monitor != null) {
                    monitor.refresh();
                    refreshCloudState();
                    messageHandler.sendEmptyMessage(108);
                }
                // Cloud accounts have no search-end event, so the spinner is stopped after one
                // second. Local accounts wait for onSearchEnd.
                if (!isLocal) {
                    messageHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            deviceListView.stopRefresh();
                        }
                    }, 1000);
                }
            }

            @Override
            public void onLoadMore() {

            }
        });

        // Setup monitor and add observer of it.

        monitor = (DeviceMonitorListener) MonitorFactory.get("TAG_DEV_MONITOR");
        if (monitor != null) {
            monitor.addObserver(monitorObserver);
            devices = monitor.getDevices();
            LogUtil.d("AAAAAEEEEE", "===========mMonitor.getMonitorDevs()===========" + devices.size());
            // Fills the status maps and starts the daily buy checks in the background. Message 100
            // puts the list on screen now, and the first cloud scan follows 2 s later.
            if (devices != null) {
                initDeviceMaps();
            }
            AppLog.log("------------devicelistFragment getMonitor " + devices.size());
            messageHandler.sendEmptyMessage(100);
            messageHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshCloudState();
                }
            }, 2000);
        } else {
            AppLog.log("------------devicelistFragment mMonitor==null ");
        }

        // Local accounts follow the LAN search progress.
        if (isLocal) {
            // A local account whose monitor is not a LanMonitorListener returns here, before any
            // 103 is posted.
            if (!(monitor instanceof LanMonitorListener)) {
                return;
            }
            ((LanMonitorListener) monitor).addDevice(new LanMonitorListener.SearchCallback() {

                @Override
                public void onSearchStart() {
                    if (deviceListView != null) {
                        // Both callbacks post to handler, so isRefreshing and the list view change
                        // on the handler's thread no matter which thread the search reports from.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                isRefreshing = true;
                                deviceListView.startRefresh();
                            }
                        });
                    }
                }

                @Override
                public void onSearchEnd() {
                    if (deviceListView != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                isRefreshing = false;
                                // needReload goes back to true so the next connectivity change may
                                // start another search, and 103 shows or hides the empty view for
                                // the list the search produced.
                                needReload = true;
                                deviceListView.stopRefresh();
                                messageHandler.sendEmptyMessage(103);
                            }
                        });
                    }
                }
            });
            // An empty list or a search already running skips the search and only updates the
            // empty view.
            if (!this.isRefreshing && this.devices.size() > 0) {
                monitor.startSearch();
            } else {
                messageHandler.sendEmptyMessage(103);
            }
        } else {
            messageHandler.sendEmptyMessage(103);
        }
    }


    /**
     * Waits one second on a TaskExecutor thread, then builds fresh maps. Each online device with
     * owner type 0 gets 0 in both maps and a daily buy check, and all other devices are skipped.
     */
    private void initDeviceMaps() {
        // init device cloud status and network status
        TaskExecutor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (devices == null) {
                    return;
                }

                deviceStatusMap = new HashMap<>();
                deviceCloudMap = new HashMap<>();

                for (int i = 0; i < devices.size(); i++) {
                    if (devices.get(i).isOnline() && devices.get(i).getDevice().getmOwnerType() == 0) {
                        deviceStatusMap.put(devices.get(i).getDevice().getmCameraId(), 0);
                        deviceCloudMap.put(devices.get(i).getDevice().getmCameraId(), 0);
                        checkBuyCloudToday(devices.get(i).getDevice().getmCameraId());
                    } else {
                        LogUtil.d("AAAAAEEEEE", "!isOnline");
                    }
                }
            }
        });
    }

    private MessageDialog unbindDialog;


    /**
     * Launch method called by parent activity, will be recalled during re-launch.
     *
     * @param savedInstanceState The state information of parent activity.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after onViewCreated, so the injected views that setupListView uses already exist.
        // Without a current account it finishes the activity and sets nothing up.
        super.onActivityCreated(savedInstanceState);
        if (xmSystem.xmGetCurAccount() == null) {
            activity.finish();
            return;
        }
        isLocal = xmSystem.xmGetCurAccount().isLocal();
        networkState = new DeviceInfo(getActivity());
        lastNetworkName = networkState.getNetworkName();
        setupListView();
        initServerTipPopup();

        onInitFinished();

        AppLog.log("------------devicelistFragment onActivityCreated ");
    }

    private void onInitFinished() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.d("AAAAAEEEEEE", "===onActivityResult===" + requestCode+",," + resultCode);
        // 100 and 101 recheck today's purchase for the remembered camera, ignoring a 0 id. 103,
        // the add-device chooser, refreshes the monitor and cloud state after 1 s. 102, the cloud
        // page, rescans cloud state at once. Other codes return. resultCode is not looked at.
        if (requestCode == REQUEST_ACTIVATION) {
            if (this.activationCameraId == 0) {
                return;
            }
            int cameraId;
            LogUtil.d("AAAAAEEEEE", "REQUEST_ORDER:100" + ",request_cameraid:" + activationCameraId);
            cameraId = activationCameraId;
            checkBuyCloudToday(cameraId);
        } else if (requestCode == 101) {
            if (this.purchaseGuideCameraId == 0) {
                return;
            }
            int cameraId;
            LogUtil.d("AAAAAEEEEE", "REQUEST_Purchase_Guide:101" + ",purchase_guide_cameraid:" + purchaseGuideCameraId);
            cameraId = purchaseGuideCameraId;
            checkBuyCloudToday(cameraId);

        } else if(requestCode == 103) {

            messageHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (monitor != null) {
                        monitor.refresh();
                    }
                    // Runs 1 s later, but the 5 s throttle in refreshCloudState can still turn it
                    // away if another scan started just before.
                    refreshCloudState();
                }
            },1000);
            return;

        } else if (requestCode != 102) {
            return;
        }
        refreshCloudState();
    }

    /**
     * Click listener
     *
     * @param v The view to click.
     */

    @Override
    public void onClick(View v) {
        // No view ids have cases, so clicks routed here do nothing.
        switch (v.getId()) {

        }
    }

    /**
     * Launch method, initialize bundle data.
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The login country picks where announcements come from. An empty country falls back to
        // CN, matching switchServerAndReconnect.
        String k = xmSystem.xmGetUserLoginCountry();
        if (TextUtils.isEmpty(k)) k = "CN";
        upgradeChecker = CachedLinkConfig.getInstance(getContext(), k);
    }

    /**
     * Launch method, initialize contentView and specify layout to view.
     *
     * @param inflater           Inflater of parent activity.
     * @param container          ViewGroup.
     * @param savedInstanceState Saved state of parent activity.
     * @return Inflated view of fragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // isLocal is read here, before the view is built. onActivityCreated reads it again later.
        if (xmSystem.xmGetCurAccount() != null) {
            isLocal = xmSystem.xmGetCurAccount().isLocal();
        }
        return inflater.inflate(R.layout.fragment_v2_devicelist, container, false);
    }

    /**
     * Launch method during ending life cycle, release device monitor and unregister listeners,etc.
     */
    @Override
    public void onDestroy() {
        // Undoes registerListeners, stops the periodic timer and detaches the observer from the
        // shared monitor. Then it stops the buy check for every id ever passed to
        // checkBuyCloudToday, so repeated ids are stopped more than once.
        super.onDestroy();
        unregisterListeners();
        if (periodicTask != null) {
            periodicTask.stop();
        }
        if (monitor != null) {
            monitor.deleteObserver(monitorObserver);
        }

        if (buyCheckCameraIds != null) {
            for (Integer cid : buyCheckCameraIds) {
                xmSystem.xmGetInfoManager(cid).stopCheckIsBuyCloudToday();
            }
        }
    }

    @Override
    public void onDestroyView() {
        // The scroll listener was added to the list's ViewTreeObserver in onViewCreated, so it is
        // removed here before the view goes away.
        if (deviceListView != null && scrollGuideListener != null) {
            deviceListView.getViewTreeObserver().removeOnScrollChangedListener(scrollGuideListener);
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Launch method for starting fragment.
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Initialize view resources.
     *
     * @param view               View of fragment.
     * @param savedInstanceState Saved state from parent activity.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views are injected first, because everything below, and setupListView later, uses the
        // injected fields.
        ViewUtils.inject(this, view);
        if (xmSystem.xmGetCurAccount() == null) {
            activity.finish();
            return;
        }
        activity.setErrorHandler(this);
        guideImage = (ImageView) this.findActivityView(R.id.iv_guide);
        // The add button is shown for every account. Its click clears reset state, checks
        // Account_AddDev and picks a chooser.
        addDeviceLayout.setVisibility(View.VISIBLE);
        addDeviceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears the reset state that onOfflineSettingClick sets, so adding a device is not treated
                // as a reset.
                application.setResetMode(false);
                application.setResetUuid(null);
                if (!xmSystem.xmCheckAccountPermisstion(XmPermissonAction.Account_AddDev)) {
                    ToastUtil.showShort(getActivity(), R.string.you_do_not_have_this_permission);
                    return;
                }
                // With IoT enabled, the type chooser opens for result 103, so onActivityResult can
                // refresh after a device is added. Otherwise the way chooser opens without a
                // result.
                if (XmSystemImpl.getInstance().xmIotIsEnable()) {
                    Intent intent = new Intent(activity, AddDevice_ChoiceTypeActivity.class);
                    startActivityForResult(intent, 103);
                } else {
                    Intent intent = new Intent(activity, AddDeviceChoiceWayActivity.class);
                    startActivity(intent);
                }
                ActivityTransition.enter(getActivity());
            }
        });
        // Demo accounts get the demo title, and all others get the my-camera title.
        titleView.setText(xmSystem.xmGetCurAccount().isDemo() ? R.string.demo_camera : R.string.my_camera);


        // Registered here and unregistered in onDestroy, so connectivity broadcasts can arrive
        // before onActivityCreated has set networkState.
        registerListeners();

        scrollGuideListener = new ScrollGuideListener();
        // Attached only while the guide has never been dismissed; onDestroyView removes it.
        if(!activity.getSpBoolean("sp_key_device_guide", false)) {
            deviceListView.getViewTreeObserver().addOnScrollChangedListener(scrollGuideListener);
        }
    }

    private ScrollGuideListener scrollGuideListener;

    /**
     * Shows the share guide once the list has settled after scrolling.
     */
    class ScrollGuideListener implements ViewTreeObserver.OnScrollChangedListener {
        @Override
        public void onScrollChanged() {
            LogUtil.info("ScrollChange", "===onScrollChanged=== " + checkingGuide);
            if (checkingGuide) {
                return;
            }
            if (!guideShown && !activity.getSpBoolean("sp_key_device_guide", false)) {
                messageHandler.removeCallbacks(guideCheckTask);
                messageHandler.postDelayed(guideCheckTask, 100);
            }
        }
    }

    private void openDevicePage(final CameraItem camera) {
        // IoT type 1 opens the lamp page and type 3 uses launchSwan; type 2 and other types open
        // nothing. A delete result goes through onDelete, so the permission check and confirm
        // dialog still apply.
        if (camera.getDevice().isIotDevice()) {
            // The IoT page gets the id, the name and the uuid as mac. Its result callback copies a
            // returned name onto the device and refreshes the adapter.
            final CameraInfoParams params = new CameraInfoParams();
            params.cameraId = camera.getDevice().getmCameraId();
            params.cameraName = camera.getDevice().getmName();
            params.mac = camera.getDevice().getmUuid();
            int iotType = camera.getDevice().getmIotType();
            switch (iotType) {
                case 1:
                    ActionLauncher.launchLamp(activity, params, new BaseActivity.ActivityResultCallback() {
                        @Override
                        public void onResult(int requestCode, int resultCode, Intent intent) {
                            if (intent != null) {
                                DeviceResultPacker pkr = new DeviceResultPacker();
                                pkr.unpack(intent.getExtras());
                                if (pkr.name != null) {
                                    camera.getDevice().setmName(pkr.name);
                                    deviceAdapter.notifyDataSetChanged();
                                }
                            }
                            // The device page asked to delete the device.
                            if (resultCode == ActionLauncher.getResultCode(ResultCode.RESULT_LAMP_DELETE)) {
                                deviceActionListener.onDelete(params.cameraId);
                            }
                        }
                    });
                    break;
                case 2:
                    break;
                case 3:
                    ActionLauncher.launchSwan(activity, params, new BaseActivity.ActivityResultCallback() {
                        @Override
                        public void onResult(int requestCode, int resultCode, Intent intent) {
                            if (intent != null) {
                                DeviceResultPacker pkr = new DeviceResultPacker();
                                pkr.unpack(intent.getExtras());
                                if (pkr.name != null) {
                                    camera.getDevice().setmName(pkr.name);
                                    deviceAdapter.notifyDataSetChanged();
                                }
                            }
                            // The device page asked to delete the device.
                            if (resultCode == ActionLauncher.getResultCode(ResultCode.RESULT_LAMP_DELETE)) {
                                deviceActionListener.onDelete(params.cameraId);
                            }
                        }
                    });
                    break;
            }
        } else {
            // Cameras open V2DevicePlayActivity with the id under ID, unlike the other pages here,
            // which use device_camera_id.
            Intent intent = new Intent(getActivity(), V2DevicePlayActivity.class);
            Bundle b = new Bundle();
            b.putInt("ID", camera.getDevice().getmCameraId());
            intent.putExtras(b);
            getActivity().startActivity(intent);
            ActivityTransition.enter(getActivity());
        }
    }

    /**
     * Update empty view.
     */
    private void updateEmptyView() {
        // A null list and an empty list both show the empty view and the guide image.
        if (devices == null || devices.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            guideImage.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
            guideImage.setVisibility(View.GONE);
        }

    }

    /**
     * Register listeners at onViewCreated()
     */
    private void registerListeners() {
        // Manager and IoT listeners are added only for non-local accounts. unregisterListeners
        // uses the same test, so isLocal must have the same value at both times for the pair to
        // match.
        if (!isLocal) {
            xmSystem.registerOnMgrConnectChangeListener(mgrConnectListener);
            xmSystem.registerOnIotMgrConnectChangeListener(iotConnectListener);
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        activity.registerReceiver(networkReceiver, filter);
    }

    private void unregisterListeners() {
        if (!isLocal) {
            xmSystem.unregisterOnMgrConnectChangeListener(mgrConnectListener);
            xmSystem.unregisterOnIotMgrConnectChangeListener(iotConnectListener);
        }

        // unregisterReceiver throws IllegalArgumentException for a receiver that was never
        // registered, for example when onViewCreated returned early for lack of an account.
        try {
            activity.unregisterReceiver(networkReceiver);
        } catch (Exception e) {
            // Receiver not registered, ignore
        }
    }

    private long lastCloudCheckTime = 0;
    private int unusedCount = 0;
    private int buyCheckParam = 100;
    /**
     * Every id passed to checkBuyCloudToday, repeats included. onDestroy stops a check for each
     * entry.
     */
    private List<Integer> buyCheckCameraIds = new ArrayList<>();
    private int unusedIndex = 0;

    private void checkBuyCloudToday(int cameraId) {
        // The id is recorded before the owner check, so devices that never start a check are also
        // in the stop list. Only owner type 0 actually starts xmCheckIsBuyCloudToday.
        buyCheckCameraIds.add(cameraId);
        LogUtil.d("AAAAAEEEEE","checkIsBuyCloudToday:" + cameraId);
        XmDevice dev = xmSystem.xmFindDevice(cameraId);
        if (dev.getmOwnerType() != 0) {
            return;
        }
        xmSystem.xmGetInfoManager(cameraId).xmCheckIsBuyCloudToday(buyCheckParam);
    }

    private void initServerTipPopup() {
        LogUtil.d("v2DeviceListFrag", "initServerTipPop switchServer");
        View view = LayoutInflater.from(activity).inflate(R.layout.result_popupwindow_layout, null);
        TextView tv = (TextView) view.findViewById(R.id.tv_result);
        tv.setGravity(Gravity.CENTER);
        tv.setText(R.string.server_differenet_tip);
        // A full-width popup with a transparent background. It is focusable and touchable outside,
        // so a tap elsewhere dismisses it. The dismiss listener puts window alpha back to 1.0
        // after toggleServerTipPopup dims it to 0.7.
        serverTipPopup = new PopupWindow(view, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        serverTipPopup.setFocusable(true);
        serverTipPopup.setOutsideTouchable(true);
        serverTipPopup.update();
        ColorDrawable dw = new ColorDrawable(0x00000000);
        serverTipPopup.setBackgroundDrawable(dw);
        serverTipPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams params = activity.getWindow().getAttributes();
                params.alpha = 1.0f;
                activity.getWindow().setAttributes(params);
            }
        });
    }

    private void toggleServerTipPopup() {
        if (serverTipPopup != null) {
            // A popup that is already open is closed, which runs the alpha restore. Otherwise the
            // window is dimmed and the popup is shown centered over the list.
            if (serverTipPopup.isShowing()) {
                serverTipPopup.dismiss();
            } else {
                WindowManager.LayoutParams params = activity.getWindow().getAttributes();
                params.alpha = 0.7f;
                activity.getWindow().setAttributes(params);
                serverTipPopup.showAtLocation(this.deviceListView, Gravity.CENTER, 0, 0);
            }
        }
    }

    private void saveServerCode(CameraItem item) {
        // Saved under keyServerCodeDev in the activity's preferences after a successful server
        // switch.
        activity.putSpString("keyServerCodeDev", item.getDevice().getmServerCode());
    }

    private void showServerChangeDialog(final CameraItem item) {
        LogUtil.d("deviceListFra", "showServerChangeDialog switchServer");
        // Each call builds a new dialog. Confirming runs switchServerAndReconnect for this device,
        // and cancel just closes.
        serverChangeDialog = new MessageDialog(activity);
        serverChangeDialog.setMessageRes(R.string.if_you_want_to_play_the_camera_you_need_to_relogin);
        serverChangeDialog.setPositiveButton(R.string.login_again, new ConfirmListener() {
            @Override
            public void onConfirm() {
                switchServerAndReconnect(item);
            }
        });
        serverChangeDialog.setNegativeButton(R.string.cancel, new CancelListener() {
            @Override
            public void onCancel() {
            }
        });

        serverChangeDialog.show();
    }

    private MessageDialog serverChangeDialog;

    private void showNoNetDialog() {
        // Each call builds a new one-button dialog. Its confirm only dismisses it.
        noNetDialog = new MessageDialog(activity);
        noNetDialog.setMessageRes(R.string.your_phone_have_no_net);
        noNetDialog.hideNegativeButton();
        noNetDialog.setPositiveButton(R.string.confirm, new ConfirmListener() {
            @Override
            public void onConfirm() {
                if (noNetDialog.isShowing()) {
                    noNetDialog.dismiss();
                }
            }
        });
        noNetDialog.show();
    }

    private MessageDialog noNetDialog;

    private void showCellularPlayDialog(final CameraItem deviceToPlay) {
        // Resume re-enters clickDeviceToPlay at step 1, so the cellular prompt is not shown twice,
        // and the upgrade check still runs.
        cellularDialog = new MessageDialog(activity);
        cellularDialog.setMessageRes(R.string.the_cellular_network_whether_to_continue_to_play);
        cellularDialog.setPositiveButton(R.string.resume_play, new ConfirmListener() {
            @Override
            public void onConfirm() {
                if (deviceToPlay != null) {
                    clickDeviceToPlay(deviceToPlay, 1);
                }
            }
        });
        cellularDialog.show();
    }

    private MessageDialog cellularDialog;

    private void deleteCloudDevice(int camera_id) {
        // Local-account removal. Only a LanMonitorListener monitor can remove the device, and with
        // any other monitor both the device and its cached photo stay.
        if ((monitor instanceof LanMonitorListener)) {
            ((LanMonitorListener) monitor).removeDevice(camera_id);
            deleteCachedPhoto(camera_id);
        }
    }

    private void deleteCachedPhoto(int cameraId) {
        // Deletes the file named after the camera id with .jpg inside the account's device folder,
        // so camera 42 becomes 42.jpg. A missing file is skipped, and the delete result is not
        // checked.
        String usernamePath = CloudPathUtil.getDevicePath(xmSystem.xmGetCurAccount().getmUsername(), cameraId);
        String fileName = usernamePath + File.separator + "" + cameraId + ".jpg";
        File phoneFile = new File(fileName);
        if (phoneFile.exists()) {
            phoneFile.delete();
        }
    }

    /**
     * Remove shared account from shown devices.
     */
    private void removeShareUser(final int cameraId, int userId) {
        LogUtil.d("AAAAA", "V2DeviceListFragment ===netTaskRemoveShareUser=== :" + cameraId + "," + userId);
        // On success it hides loading and removes the device, but only from a DeviceMonitor.
        // Errors the activity does not handle show operate_err.
        xmSystem.xmDeleteShareDevice(cameraId, userId, new OnXmSimpleListener() {
            @Override
            public void onSuc() {
                activity.hideLoading();
                if ((monitor instanceof DeviceMonitor)) {
                    ((DeviceMonitor) monitor).deleteDevice(cameraId);
                }
            }

            @Override
            public void onErr(XmErrInfo err) {
                if (!activity.handleError(err.errId, err.errCode)) {
                    ToastUtil.showShort(activity, R.string.operate_err);
                }
            }
        });
    }

    private void unbindDevice(final int cameraId) {
        final XmDevice dev = xmSystem.xmFindDevice(cameraId);
        if (dev == null) {
            return;
        }
        LogUtil.d("AAAAAEEEEE", "==DeviceUnBind==:" + dev.getmUuid());

        // IoT devices are deleted by a synchronous call between showLoading and hideLoading. On
        // success the IoT manager and the SP_IOT_CONFIG entry keyed by the camera id are removed,
        // and the monitor refreshes.
        if (dev.isIotDevice()) {
            activity.showLoading();
            boolean suc = xmSystem.xmDeleteIotDevice(dev.getmUuid());
            activity.hideLoading();
            if (!suc) {
                LogUtil.d("AAAAAEEEEE", "===xmDeleteIotDevice=== fail");
                ToastUtil.showShort(activity, R.string.delete_camera_failed);
            } else {
                xmSystem.reMoveIotManager(cameraId);
                LogUtil.d("AAAAAEEEEE", "===xmDeleteIotDevice=== suc");
                activity.getSharedPreferences("SP_IOT_CONFIG", Activity.MODE_PRIVATE)
                        .edit().remove(String.valueOf(cameraId)).apply();
                if (monitor != null) {
                    monitor.refresh();
                }
            }
            return;
        }

        LogUtil.d("AAAAAEEEEE", "DeviceUnBind  mCameraid:" + cameraId + ",dev.getmUuid:" + dev.getmUuid());
        // Camera device: unbind on the server.
        xmSystem.xmDeleteDevice(cameraId, dev.getmUuid(), new OnXmSimpleListener() {
            @Override
            public void onErr(XmErrInfo err) {
                LogUtil.d("AAAAAEEEEE", "err:" + err.errCode);
                activity.hideLoading();
                if (!activity.handleError(err.errId, err.errCode)) {
                    ToastUtil.showShort(activity, R.string.delete_camera_failed);
                }
            }

            @Override
            public void onSuc() {
                LogUtil.d("AAAAAEEEEE", "===onSuc===");
                activity.hideLoading();
                deleteCachedPhoto(cameraId);
                activity.putSpBoolean("preloading_activation_" + cameraId, true);
                // The TimeZone preference for this user and camera is written and then removed, so
                // no entry remains. The camera's info manager is dropped last.
                activity.putSpBoolean("TimeZone" + xmSystem.xmGetCurAccount().getmUserId() + "_" + cameraId, false);
                activity.removeSp("TimeZone" + xmSystem.xmGetCurAccount().getmUserId() + "_" + cameraId);
                xmSystem.reMoveInfoManager(cameraId);
            }
        });

    }

    /**
     * Upgrade prompt for user.
     */
    private MessageDialog upgradeDialog;

    /**
     * Show dialog while mgr is timeout.
     */
    private void showMgrTimeoutDialog() {
        if (mgrTimeoutDialog == null) {
            mgrTimeoutDialog = new MessageDialog(activity);
            mgrTimeoutDialog.setMessageRes(R.string.the_mgr_connect_out_of_time);
            mgrTimeoutDialog.hideNegativeButton();
            mgrTimeoutDialog.setPositiveButton(R.string.login_again, new ConfirmListener() {
                @Override
                public void onConfirm() {
                    xmSystem.xmLogout();
                    // Logout from iot.
                    xmSystem.xmIotLogout();
                    activity.backToLogin();
                    activity.showLoading();
                }
            });
            // Cannot be dismissed with back. The only way out is re-login, which logs out of the
            // manager and IoT, returns to login and shows the loading indicator.
            mgrTimeoutDialog.setCancelable(false);
        }
        mgrTimeoutDialog.show();
    }


    /**
     * Returns false for every key type and code, so no key event is consumed here.
     */
    @Override
    public boolean onKeyEvent(int type, int keyCode) {
        return false;
    }
}
