/*
 * Shows a camera's cloud storage status and lets the user toggle cloud recording, open cloud
 * playback, buy or view orders, and open further cloud pages. onCreate resolves the device through
 * the device monitor and caches its info manager; initView then loads the order, locally for an
 * online camera with a server fallback, or from the server alone when the camera is offline. Order
 * results reach the status widgets as message 1001 (no order) or 1003 (active order) on
 * CloudHandler. Returning from the purchase page with result 1 resets the order cache and repeats
 * the check, and playback first needs storage permission, requested with code 109.
 */
package com.pelrelio.activity.device;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelrelio.R;
import com.pelrelio.activity.action.ActionLauncher;
import com.pelrelio.activity.action.request.CameraBindParams;
import com.pelrelio.activity.login.AgreementTextActivity;
import com.pelrelio.activity.more.ActivityCloudStoragePurchase;
import com.pelrelio.activity.more.CloudManulActivity;
import com.pelrelio.activity.play.CloudPlayBackActivity;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.base.error.ErrorHandler;
import com.pelrelio.model.CameraItem;
import com.pelrelio.monitor.DeviceMonitorListener;
import com.pelrelio.monitor.MonitorFactory;
import com.pelrelio.myutil.TimeUtils;
import com.pelrelio.myutil.log.AppLog;
import com.pelrelio.myutil.image.ImageLoader;
import com.pelrelio.myutil.permission.PermissionCallback;
import com.pelrelio.myutil.permission.PermissionHelper;
import com.pelrelio.widget.img.RoundImgView;
import com.pelrelio.widget.switchbtn.PwSwitch;
import com.nordaren.core.util.CacheStore;
import com.nordaren.core.model.XmCloudeOrderInfo;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.model.XmInfoCacheState;
import com.nordaren.core.sys.XmSystemImpl;
import com.nordaren.core.sysInterface.IXmInfoManager;
import com.nordaren.core.sysInterface.OnXmListener;
import com.nordaren.core.sysInterface.OnXmSimpleListener;
import com.nordaren.utils.ToastUtil;
import com.nordaren.utils.handler.WeakHandler;
import com.nordaren.utils.log.LogUtil;

import java.io.File;

public class DevCloudActivity extends BaseActivity implements ErrorHandler,
        PermissionCallback {

    @ViewInject(R.id.dev_img)
    private FrameLayout previewContainer;
    @ViewInject(R.id.tv_name)
    private TextView nameText;
    @ViewInject(R.id.tv_content)
    private TextView contentText;
    @ViewInject(R.id.tv_buy)
    private TextView buyText;
    @ViewInject(R.id.cloud_switch)
    private PwSwitch cloudSwitch;
    @ViewInject(R.id.cloud_zone_state)
    private TextView zoneStateText;
    @ViewInject(R.id.rev_gotoPlayback)
    private RelativeLayout playbackLayout;
    /**
     * true 表示当前云有有效的订单，false 表示无效的订单
     */
    private boolean hasCloudOrder = false;
    /**
     * Created in onCreate before initView, because sendMessage uses it as soon as any order
     * callback returns.
     */
    private CloudHandler handler;
    /**
     * Camera id from the "device_camera_id" extra, 0 when absent; used for every info manager
     * lookup and passed on to the purchase, playback and delete pages.
     */
    private int deviceId;
    private int retryCount = 0;
    private DeviceMonitorListener devMonitor;
    /**
     * Found by deviceId in onCreate; when it is null the activity finishes before initView, so the
     * rest of the setup only runs with a device.
     */
    private CameraItem devInfo;
    /**
     * Cached in onCreate; fetchOrderFromServer, updateCloudInfo and checkFirstBuy ask xmSystem for
     * the manager again instead of using this field.
     */
    private IXmInfoManager infoManager;

    /**
     * Applies order results to the status widgets. It holds the activity through WeakHandler, and
     * each case reaches it through ref.get().
     */
    private static class CloudHandler extends WeakHandler<DevCloudActivity> {

        public CloudHandler(DevCloudActivity ref) {
            super(ref);
        }

        @Override
        public void onMessage(DevCloudActivity outterClass, Message msg) {
            super.onMessage(outterClass, msg);
            switch (msg.what) {
                // No usable order: hides the remaining-time text, shows the not-purchased hint,
                // marks the zone unused and disables both playback and the switch. msg.obj is not
                // read here, so callers may pass null.
                case 1001:
                    ref.get().hasCloudOrder = false;
                    ref.get().contentText.setVisibility(View.GONE);
                    ref.get().buyText.setText(R.string.cloud_tip_not_have);
                    ref.get().zoneStateText.setText(R.string.cloud_zone_unusing);
                    ref.get().playbackLayout.setEnabled(false);
                    ref.get().cloudSwitch.setEnabled(false);
                    break;
                // Active order: msg.obj is cast and read without a check, so it must be a non-null
                // XmCloudeOrderInfo. The switch takes the device's enable state, and playback and
                // the switch are enabled.
                case 1003:
                    ref.get().hasCloudOrder = true;
                    XmCloudeOrderInfo orderInfo = (XmCloudeOrderInfo) msg.obj;
                    ref.get().showValidity(orderInfo.getOrder_end_time());
                    ref.get().cloudSwitch.setState(orderInfo.getCloud_enable_state());
                    ref.get().zoneStateText.setText(R.string.cloud_zone_using);
                    ref.get().playbackLayout.setEnabled(true);
                    ref.get().cloudSwitch.setEnabled(true);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Takes a Message from the handler's pool and queues it on CloudHandler, which applies it in
     * onMessage.
     */
    private void sendMessage(int what, Object obj) {
        Message msg = handler.obtainMessage();
        msg.what = what;
        msg.obj = obj;
        msg.sendToTarget();
    }

    /**
     * endTime is in seconds since the epoch; it is multiplied by 1000 only where a millisecond
     * value is needed, and now is also in seconds so the two compare directly.
     */
    private void showValidity(long endTime) {
        Time t = new Time();
        t.set(endTime * 1000);
        long now = System.currentTimeMillis() / 1000;
        // An expired order returns early and leaves buyText and contentText as they already were.
        if (now > endTime) {
            return;
        }
        buyText.setText(getString(R.string.cloud_term_of_validity)
                + TimeUtils.formatDateTime(endTime * 1000));
        long expireTime = endTime - now;

        // Remaining seconds become whole days and leftover hours: 200000 s gives 200000 / 86400 =
        // 2 days and 200000 / 3600 = 55, 55 % 24 = 7 hours; minutes and seconds are dropped.
        long day = expireTime / (60 * 60 * 24);
        long hour = expireTime / (60 * 60) % 24;
        contentText.setText(String.format(getString(R.string.cloud_limit_time), day, hour));
    }

    // ===============================================================
    //
    // Listeners
    //
    // ===============================================================

    @Override
    public boolean onOtherEvent(int msgType, int errorType) {
        return false;
    }

    @Override
    public void onPermissionResult(boolean ok, int requestCode) {
        // 109 is the code gotoPlayback passes to requestPermission; a grant retries playback, a
        // denial does nothing.
        if (requestCode == 109) {
            if (ok) {
                gotoPlayback();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_cloud);
        ViewUtils.inject(this);

        // An absent extra gives 0, which still goes through the monitor lookup below.
        deviceId = getIntent().getIntExtra("device_camera_id", 0);
        devMonitor = (DeviceMonitorListener) MonitorFactory.getMonitor("TAG_DEV_MONITOR");
        // Without the monitor or the device record no part of the page can load, so the activity
        // closes with its exit animation before any view setup.
        if (devMonitor == null) {
            finish();
            playExitAnimation();
            return;
        }
        devInfo = devMonitor.getDeviceByCameraId(deviceId);
        if (devInfo == null) {
            finish();
            playExitAnimation();
            return;
        }
        infoManager = xmSystem.xmGetInfoManager(deviceId);
        handler = new CloudHandler(this);
        initView();
    }

    private void initView() {
        setBarTitle(getResources().getString(R.string.cloud_main));
        bindClickListener(R.id.rev_order_form);
        bindClickListener(R.id.btn_bar_back);
        bindClickListener(R.id.rev_gotoPlayback);
        bindClickListener(R.id.rev_buy);
        bindClickListener(R.id.rev_introduce);
        bindClickListener(R.id.rev_manual);
        bindClickListener(R.id.vDeleteAlarm);
        // A non-empty cover path adds the image only when the file exists; a path to a missing
        // file leaves the preview container empty. With no path a default camera icon tinted with
        // the primary colour is shown.
        if (!TextUtils.isEmpty(devInfo.getCoverPath())) {
            File coverFile = new File(devInfo.getCoverPath());
            RoundImgView coverImgView = new RoundImgView(this);
            if (coverFile.exists()) {
                ImageLoader.with(this).load(coverFile).into(coverImgView);
                previewContainer.addView(coverImgView);
            }
        } else {
            ImageView coverImgView = new ImageView(this);
            coverImgView.setImageResource(R.drawable.camera_online_default);
            coverImgView.setColorFilter(getResources().getColor(R.color.color_primary),
                    PorterDuff.Mode.SRC_IN);
            previewContainer.addView(coverImgView);
        }
        nameText.setText(devInfo.getDevice().getmName());
        cloudSwitch.setIsDrawText(false);
        cloudSwitch.setOnStateChangeListener(new PwSwitch.OnStateChangeListener() {

            @Override
            public void onStateChanged(final boolean state) {
                // An offline camera cannot be switched: the switch is set back to its previous
                // value and a toast tells the user why.
                if (!devInfo.isOnline()) {
                    cloudSwitch.setState(!state);
                    ToastUtil.show(DevCloudActivity.this, R.string.camera_is_not_online);
                    return;
                }
                // The order is read again before writing, so the enable state is only sent for an
                // order with a non-zero provider id. A read error, a zero provider id, a null
                // manager or a failed write all set the switch back to !state.
                infoManager.xmGetCloudOrderIndo(new OnXmListener<XmCloudeOrderInfo>() {

                    @Override
                    public void onErr(XmErrInfo arg0) {
                        cloudSwitch.setState(!state);
                        handleXmError(arg0.errId, arg0.errCode);
                    }

                    @Override
                    public void onSuc(XmCloudeOrderInfo arg0) {
                        if (arg0.getCloud_provider_id() != 0) {
                            showLoading();
                            if (infoManager != null) {
                                infoManager.xmSetCloudState(new OnXmSimpleListener() {

                                    @Override
                                    public void onErr(XmErrInfo arg0) {
                                        dismissLoading();
                                        handleXmError(arg0.errId, arg0.errCode);
                                        cloudSwitch.setState(!state);
                                    }

                                    @Override
                                    public void onSuc() {
                                        // After a successful write the CloudOrder cache state is
                                        // reset, since the cached order still carries the previous
                                        // enable state.
                                        infoManager.xmResetCacheState(XmInfoCacheState.CloudOrder);
                                        dismissLoading();
                                    }
                                }, state);
                            } else {
                                cloudSwitch.setState(!state);
                                ToastUtil.show(DevCloudActivity.this, R.string.cloud_tip_not_have);
                            }
                        } else {
                            cloudSwitch.setState(!state);
                        }
                    }
                });
            }
        });

        // Online cameras reset the cache state and go through checkCloudOrder, which may also
        // reach the server; offline cameras use updateCloudInfo, which asks the server only.
        if (devInfo.isOnline()) {
            infoManager.xmResetCacheState(XmInfoCacheState.CloudOrder);
            checkCloudOrder();
        } else {
            updateCloudInfo();
        }
    }

    /**
     * Server-only path used for offline cameras: a non-zero provider id means an active order
     * (1003) and zero means none (1001). An error is reported but sends no message, so the widgets
     * keep their layout defaults.
     */
    private void updateCloudInfo() {
        showLoading();
        xmSystem.xmGetInfoManager(deviceId).xmUpdateCloudInfoFromServer(
                new OnXmListener<XmCloudeOrderInfo>() {

                    @Override
                    public void onErr(XmErrInfo arg0) {
                        dismissLoading();
                        handleXmError(arg0.errId, arg0.errCode);
                    }

                    @Override
                    public void onSuc(XmCloudeOrderInfo arg0) {
                        dismissLoading();
                        if (arg0.getCloud_provider_id() != 0) {
                            sendMessage(1003, arg0);
                        } else {
                            sendMessage(1001, arg0);
                        }
                    }
                });
    }

    /**
     * A non-zero provider id is shown at once. Zero falls through to fetchOrderFromServer, and the
     * loading indicator stays visible until that chain dismisses it. An error is reported and
     * logged but sends no message.
     */
    private void checkCloudOrder() {
        showLoading();
        if (infoManager == null) {
            return;
        }
        infoManager.xmGetCloudOrderIndo(new OnXmListener<XmCloudeOrderInfo>() {

            @Override
            public void onErr(XmErrInfo arg0) {
                dismissLoading();
                handleXmError(arg0.errId, arg0.errCode);
                LogUtil.error("AAAAA", "xmGetCloudOrderIndo:" + arg0.errCode);
                AppLog.info("===DevCloudActivityAAAAA=== xmGetCloudOrderIndo err:{}", arg0.errCode);
            }

            @Override
            public void onSuc(XmCloudeOrderInfo arg0) {
                AppLog.info("===DevCloudActivityAAAAA=== xmGetCloudOrderIndo suc");
                Log.e("xmGetCloudOrderIndo", "onSuc:providerid " + arg0.getCloud_provider_id()
                        + "cloundenalbe " + arg0.getCloud_enable_state() + "start time"
                        + arg0.getOrder_start_time());
                if (arg0.getCloud_provider_id() != 0) {
                    dismissLoading();
                    sendMessage(1003, arg0);
                } else {
                    fetchOrderFromServer();

                }
            }

        });
    }

    /**
     * If the server reports a provider, the order is published to the camera and the camera's
     * answer decides between 1003 and 1001. A server error, a zero provider id from the server, or
     * a failed publish each end in 1001 with a null obj.
     */
    private void fetchOrderFromServer() {
        xmSystem.xmGetInfoManager(deviceId).xmUpdateCloudInfoFromServer(
                new OnXmListener<XmCloudeOrderInfo>() {

                    @Override
                    public void onErr(XmErrInfo arg0) {

                        LogUtil.error("AAAAA", "xmUpdateCloudInfoFromServer:" + arg0.errCode);
                        dismissLoading();
                        sendMessage(1001, null);
                        handleXmError(arg0.errId, arg0.errCode);
                        AppLog.info("===DevCloudActivityAAAAA=== xmUpdateCloudInfoFromServer err:{}",
                                arg0.errCode);
                    }

                    @Override
                    public void onSuc(XmCloudeOrderInfo arg0) {
                        AppLog.info("===DevCloudActivityAAAAA=== xmUpdateCloudInfoFromServer suc");
                        if (arg0.getCloud_provider_id() != 0) {
                            xmSystem.xmGetInfoManager(deviceId).xmMakeSeverPublishOrderToIPC(
                                    new OnXmListener<XmCloudeOrderInfo>() {

                                        @Override
                                        public void onErr(XmErrInfo arg0) {
                                            LogUtil.error("AAAAA",
                                                    "xmMakeSeverPublishOrderToIPC:" + arg0.errCode);
                                            dismissLoading();
                                            sendMessage(1001, null);
                                            AppLog.info("===DevCloudActivityAAAAA=== xmMakeSeverPublishOrderToIPC err:{}",
                                                    arg0.errCode);

                                        }

                                        @Override
                                        public void onSuc(final XmCloudeOrderInfo arg0) {
                                            AppLog.info("===DevCloudActivityAAAAA=== xmMakeSeverPublishOrderToIPC suc");
                                            if (arg0.getCloud_provider_id() != 0) {
                                                // Both publish outcomes are posted to uiHandler, so
                                                // dismissLoading and the message are issued from
                                                // that handler's thread rather than from the
                                                // callback's.
                                                uiHandler.post(new Runnable() {

                                                    @Override
                                                    public void run() {
                                                        dismissLoading();
                                                        sendMessage(1003, arg0);
                                                    }
                                                });

                                            } else {
                                                uiHandler.post(new Runnable() {

                                                    @Override
                                                    public void run() {
                                                        dismissLoading();
                                                        sendMessage(1001, arg0);
                                                    }
                                                });

                                            }
                                        }
                                    });
                        } else {
                            dismissLoading();
                            sendMessage(1001, null);
                        }
                    }
                });
    }

    /**
     * Storage permission comes first; without it the request goes out with code 109 and
     * onPermissionResult calls back here once it is granted.
     */
    private void gotoPlayback() {
        if (!PermissionHelper.hasPermission(this, PermissionHelper.PermissionType.Storage)) {
            requestPermission(this, PermissionHelper.PermissionType.Storage, 109);
        } else {
            Intent intent = new Intent(DevCloudActivity.this, CloudPlayBackActivity.class);
            intent.putExtra("ID", deviceId);
            // playid is forwarded from this activity's own intent, defaulting to 0.
            intent.putExtra("playid",
                    getIntent().getIntExtra("playid", 0));
            intent.putExtra("NeedPlayCloud",
                            true);
            intent.putExtra("CloudPlayBackActivity",true);
            startActivity(intent);
            playEnterAnimation();
        }
    }

    private void checkFirstBuy() {
        // The flag key combines the current account's user id and this device id, so each account
        // and device pair is tracked separately.
        String key = "is_buy_first_"+XmSystemImpl.getInstance().xmGetCurAccount().getmUserId()+"_"+deviceId;
        LogUtil.error("AAAAA","checkIsBuyCloudToday=====is_buy_first_"+XmSystemImpl.getInstance().xmGetCurAccount().getmUserId()+"_"+deviceId+",==="+CacheStore.getBoolean("is_buy_first_"+deviceId));
        if (!CacheStore.getBoolean(key)){// flag not yet stored for this account and device
            // Called only while the stored flag for that key is false.
            xmSystem.xmGetInfoManager(deviceId).xmCheckIsBuyCloudToday(70);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100 && resultCode == 1) {// back from the cloud storage purchase page
            LogUtil.debug("AAAAAEEEEE","onActivityResult");
            // The cache state is reset so checkCloudOrder queries the order again instead of
            // reusing what was stored before the purchase page opened.
            infoManager.xmResetCacheState(XmInfoCacheState.CloudOrder);
            checkCloudOrder();
            checkFirstBuy();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rev_order_form: // 云服务订单
                // Both purchase entries open the same page with request code 100 and differ only
                // in sp_key_cloud_sign (2 here, 0 for rev_buy), so either one can trigger the
                // refresh in onActivityResult.
                Intent intent2 = new Intent(DevCloudActivity.this, ActivityCloudStoragePurchase.class);
                intent2.putExtra("device_camera_id", deviceId);
                intent2.putExtra("sp_key_cloud_sign", 2);
                startActivityForResult(intent2,100);
                playEnterAnimation();
                break;

            case R.id.btn_bar_back:
                finish();
                playExitAnimation();
                break;

            case R.id.rev_gotoPlayback:
                gotoPlayback();
                break;

            case R.id.rev_buy:
                Intent intent = new Intent(DevCloudActivity.this, ActivityCloudStoragePurchase.class);
                intent.putExtra("device_camera_id", deviceId);
                intent.putExtra("sp_key_cloud_sign", 0);
                startActivityForResult(intent,100);
                playEnterAnimation();
                break;

            case R.id.rev_introduce:
                Intent intent1 = new Intent(DevCloudActivity.this, AgreementTextActivity.class);
                intent1.putExtra("from_key", "cloudterms");
                startActivity(intent1);
                playEnterAnimation();
                break;
            case R.id.rev_manual:
                startActivity(new Intent(this, CloudManulActivity.class));
                playEnterAnimation();
                break;
            case R.id.vDeleteAlarm:
                // Only cameraId is set on the params, and the result callback ignores whatever
                // comes back.
                CameraBindParams params = new CameraBindParams();
                params.cameraId = deviceId;
                ActionLauncher.launch(context, params, new ActivityResultCallback() {

                    @Override
                    public void onResult(int requestCode, int resultCode, Intent data) {
                    }
                });
                break;
            default:
                break;
        }

    }
}
