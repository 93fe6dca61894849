/*
 * Shows the address details of a device found on the local network and, when the connect button is
 * pressed, adds it to the current account. Afterwards it goes through camera naming, a firmware
 * version check with optional encryption setup, and ends either at the union screen or by closing.
 * For local accounts the device goes straight to the LAN monitor. Otherwise
 * binderManager.beginLanWork starts binding while a 60-tick countdown drives the round progress
 * bar, and bindListener reacts to the outcome. Binder and timer outcomes reach the views through
 * messageHandler and uiHandler. The flags connecting, paused and deviceAdded coordinate the
 * countdown, back-key handling and repeated success callbacks.
 */
package com.pelrelio.activity.addDevice.addbywired;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pelrelio.R;
import com.pelrelio.activity.addDevice.WifiStateBroadcastReciever;
import com.pelrelio.activity.photo.GotoUnionActivity;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.linkconfig.CachedLinkConfig;
import com.pelrelio.linkconfig.LinkConfig;
import com.pelrelio.monitor.DeviceMonitorListener;
import com.pelrelio.monitor.LanMonitorListener;
import com.pelrelio.monitor.MonitorFactory;
import com.pelrelio.myutil.TimeUtils;
import com.pelrelio.myutil.VersionUtils;
import com.pelrelio.widget.dialog.CancelCallback;
import com.pelrelio.widget.dialog.ConfirmListener;
import com.pelrelio.widget.dialog.MessageDialog;
import com.pelrelio.widget.progressbar.PwRoundProgressBar;
import com.nordaren.core.model.XmDevice;
import com.nordaren.core.model.XmEncryption;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.model.XmMgrBaseConnect;
import com.nordaren.core.model.XmTimezone;
import com.nordaren.core.sysInterface.IXmBinderManager;
import com.nordaren.core.sysInterface.IXmInfoManager;
import com.nordaren.core.sysInterface.OnXmBindListener;
import com.nordaren.core.sysInterface.OnXmListener;
import com.nordaren.core.sysInterface.OnXmSimpleListener;
import com.nordaren.utils.AppUtils;
import com.nordaren.utils.FileNameUtils;
import com.nordaren.utils.ToastUtil;
import com.nordaren.utils.task.TaskExecutor;
import com.nordaren.utils.timer.RepeatTimer;
import com.nordaren.utils.handler.WeakHandler;
import com.nordaren.utils.log.LogUtil;

/**
 * Single-screen flow for adding a wired device; every exit path clears the binder listener and
 * calls exitAllWork so no binding work outlives the screen.
 */
public class AddDeviceByWiredConnectActivity extends BaseActivity {

    /**
     * Kept as a field so beginLanWork can receive the activity as its Context.
     */
    private Context context = this;

    private TextView macText;
    private TextView ipText;
    private TextView gatewayText;
    private TextView portText;

    private Button connectButton;
    private ImageButton backButton;
    private PwRoundProgressBar progressBar;

    /**
     * Copied from the device extra in initViews, or set to "unknow" placeholders (port 0) when the
     * extra holds no device; deviceUuid and deviceIp are what beginLanWork receives.
     */
    private String deviceIp;
    private String deviceGateway;
    private String deviceUuid;
    private int devicePort;

    /**
     * Starts as the device from the intent and is replaced in addedSuccess by the device the
     * binder reports, which later steps use for its camera id.
     */
    private XmDevice device;
    IXmBinderManager binderManager;
    private WifiStateBroadcastReciever wifiReceiver;
    private LinkConfig regionChecker;
    private MessageDialog wifiChangedDialog;
    private MessageDialog connectErrorDialog;
    private MessageDialog backConfirmDialog;
    private MessageDialog renameDialog;
    /**
     * Looked up once in onCreate and used by saveDeviceName to rename the camera for local
     * accounts.
     */
    private DeviceMonitorListener monitor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device_by_wired_connect);
        // Without a current account the screen closes before any field is set, so onDestroy must
        // cope with a null countdownTask, binderManager and wifiReceiver.
        if(AccountHolder.xmGetCurAccount()==null){
            finish();
        }else {
            String oCountry = AccountHolder.xmGetUserLoginCountry();
            // Region and link config for the login country, with "CN" when none is stored;
            // checkRegion uses it after a bind error.
            regionChecker = CachedLinkConfig.getInstance(this,
                    TextUtils.isEmpty(oCountry)?"CN":oCountry);
            monitor = (DeviceMonitorListener) MonitorFactory.getMonitor("TAG_DEV_MONITOR");

            binderManager = AccountHolder.xmGetBinderManager();
            // Registered before any binding starts so that addErr and addedSuccess reach this
            // screen.
            binderManager.setOnBindListener(bindListener);
            initViews();
        }
    }

    /**
     * A field initializer, so it already exists when onCreate calls initViews.
     */
    private ButtonClickListener clickListener = new ButtonClickListener();

    private void initViews(){
        TextView title = (TextView) findViewById(R.id.tv_bar_title);
        title.setText(R.string.search_device_in_lan);
        // The extras are expected to carry a serialized XmDevice under the "device" key.
        Bundle bundle = getIntent().getExtras();

        macText = (TextView) findViewById(R.id.tv_mac);
        ipText = (TextView) findViewById(R.id.tv_ip);
        gatewayText = (TextView) findViewById(R.id.tv_gateway);
        portText = (TextView) findViewById(R.id.tv_port);

        device = (XmDevice) bundle.getSerializable("device");
        if(device !=null){
            deviceUuid = device.getmUuid();
            deviceIp = device.getmIpcIp();
            deviceGateway = device.getmIpcGateWay();
            devicePort = device.getmIpcTcpPort();
        }else{
            deviceUuid = "unknow";
            deviceIp = "unknow";
            deviceGateway = "unknow";
            devicePort = 0;
        }

        macText.setText(deviceUuid);
        ipText.setText(deviceIp);
        gatewayText.setText(deviceGateway);
        // Concatenating with "" turns the port into text; passing the int alone would select
        // TextView.setText(int), which expects a string resource id.
        portText.setText(""+devicePort);

        connectButton = (Button) findViewById(R.id.btn_connect);
        connectButton.setOnClickListener(clickListener);
        backButton = (ImageButton) findViewById(R.id.btn_bar_back);
        backButton.setOnClickListener(clickListener);

        // Must exist before any click, because startCountdown, the dialogs and teardown all call
        // stop on it.
        countdownTask = new CountdownTask();

        progressBar = (PwRoundProgressBar) findViewById(R.id.round_bar_connect);
        // Range 60 matches the 60 ticks of CountdownTask; each tick sets progress to 60 minus the
        // ticks so far, so with reverse on the bar empties from full.
        progressBar.setMax(60);
        progressBar.setProgress(60);
        progressBar.setReverse(true);

        // Registered for the life of the screen; losing Wi-Fi or its connection sends WifiChanged.
        wifiReceiver = new WifiStateBroadcastReciever(this);
        wifiReceiver.setStateCallback(new WifiLostListener());
        wifiReceiver.register();

        wifiChangedDialog = new MessageDialog(this);
        wifiChangedDialog.setCancelable(false);
        wifiChangedDialog.initContent();
        wifiChangedDialog.setMessageText(R.string.add_device_wifi_changed);
        // Confirming after a Wi-Fi change reports AddDeviceFailed to the caller before closing.
        wifiChangedDialog.setConfirmButton(null, new ConfirmListener() {
            @Override
            public void onConfirm() {
                setResult(AddDeviceFailed);
                finish();
                playExitAnimation();
            }
        });

        connectErrorDialog = new MessageDialog(this);
        connectErrorDialog.setCancelable(false);
        connectErrorDialog.initContent();
        connectErrorDialog.setMessageText(R.string.dialog_connect_device_to_lan_err);
        // Reused for three error texts; the message handler sets the text before each show.
        // Confirm only closes, so the result stays whatever was set before, for example
        // AddDeviceCancel from addErr.
        connectErrorDialog.setConfirmButton(null, new ConfirmListener() {
            @Override
            public void onConfirm() {
                finish();
                playExitAnimation();
            }
        });

        // Shown only while connecting; handleBackKey has already paused the countdown and the
        // binder when it appears.
        backConfirmDialog = new MessageDialog(this);
        backConfirmDialog.setCancelable(false);
        backConfirmDialog.setMessageText(R.string.add_device_config_back);
        backConfirmDialog.setConfirmButton(R.string.confirm,
                new ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        // Confirming back abandons the bind: the countdown, Wi-Fi receiver and
                        // binder are all stopped before the screen closes.
                        connecting = false;
                        countdownTask.stop();
                        wifiReceiver.unregister();
                        if(binderManager!=null) {
                            binderManager.setOnBindListener(null);
                            binderManager.exitAllWork();
                        }
                        backConfirmDialog.dismiss();
                        finish();
                        playExitAnimation();
                    }
                });
        backConfirmDialog.setCancelButton(R.string.dialog_cancel,
                new CancelCallback() {
                    @Override
                    public void onCancel() {
                        // Cancelling resumes: clearing paused lets CountdownTask count again, and
                        // the binder continues where pauseWork left it.
                        paused = false;
                        binderManager.continueWork();
                        backConfirmDialog.dismiss();
                    }
                });

    }

    /**
     * Retry limit for checkCameraVersion. Because the test is retryCount <= maxRetries and
     * retryCount starts at 0 and is never reset, failures lead to at most four retries after the
     * first attempt, five requests in all.
     */
    private int maxRetries = 3;
    private int retryCount;

    /**
     * Asks the camera for its firmware version. A supported version ends the flow at once; any
     * other version first gets encryption settings. If there is no info manager, or all retries
     * fail, the flow ends without the check. Every ending goes to the union screen when mIsCloud
     * is true and otherwise just closes.
     */
    private void checkCameraVersion(boolean mIsCloud){
        if (device == null) {
            onBackPressed();
            return;
        }
        // Each retry calls this method again and so shows the loading view again; every final
        // branch hides it.
        showLoading();
        IXmInfoManager infoManager = AccountHolder.xmGetInfoManager(device.getmCameraId());
        if (infoManager != null) {
            infoManager.xmGetCameraVersion(new OnXmListener() {
                @Override
                public void onSuc(Object result) {
                    checkVersion((String) result);

                }

                @Override
                public void onErr(XmErrInfo xmErrInfo) {
                    // The retry runs on uiHandler and retryCount goes up only after the new
                    // request is sent. Example: the failure seen with retryCount 3 still retries,
                    // and the next failure, at 4, gives up.
                    if(retryCount<= maxRetries){
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                checkCameraVersion(mIsCloud);
                                retryCount++;
                            }
                        });
                    }else {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                hideLoading();
                                if (mIsCloud) {
                                    goToUnionActivity();
                                } else {
                                    finish();
                                    playExitAnimation();
                                }
                            }
                        });
                    }

                }

                private void checkVersion(String version) {
                    // If the check passes, encryption setup is skipped.
                    if (VersionUtils.isSupportedVersion(0, version)) {
                        hideLoading();
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mIsCloud) {
                                    goToUnionActivity();
                                } else {
                                    finish();
                                    playExitAnimation();
                                }
                            }
                        });
                    } else {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Other versions are sent an encryption setting before the flow
                                // ends.
                                setEncryption(mIsCloud, device.getmCameraId());
                            }
                        });
                    }
                }
            });
        } else {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    hideLoading();
                    if (mIsCloud) {
                        goToUnionActivity();
                    } else {
                        finish();
                        playExitAnimation();
                    }
                }
            });
        }

    }

    /**
     * Sends an XmEncryption with level 1 and type 0 plus two empty strings for the given camera.
     * Success and error end the same way, so a failed setting never stops the add flow.
     */
    private void setEncryption(boolean mIsCloud, int camera_id) {
        XmEncryption xmEncryption = new XmEncryption();
        xmEncryption.setLevel(1);
        xmEncryption.setType(0);

        IXmInfoManager manager = AccountHolder.xmGetInfoManager(camera_id);
        manager.xmSetEncryptionInfo(xmEncryption, "", "", new OnXmSimpleListener() {
            @Override
            public void onSuc() {
                hideLoading();
                if (mIsCloud) {
                    goToUnionActivity();
                } else {
                    finish();
                    playExitAnimation();
                }
            }

            @Override
            public void onErr(XmErrInfo xmErrInfo) {
                hideLoading();
                if (mIsCloud) {
                    goToUnionActivity();
                } else {
                    finish();
                    playExitAnimation();
                }
            }
        });
    }

    /**
     * Called when binding fails with error code 500010. It asks the link config about this uuid
     * and then shows the manufacturer dialog, with a web link only when the config asks for the
     * third-party warning and a URL is available.
     */
    private void checkRegion(final String uuid){
        showLoading();
        if(regionChecker == null){
            return;
        }
        regionChecker.checkBindJump(uuid, new LinkConfig.JumpCallback() {
            @Override
            public void onError() {
                hideLoading();
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showManufacturerError(false,"",uuid);
                    }
                });
            }

            @Override
            public void onResult(boolean ifUseThirdPartyWarn, String address, String xmManufacture) {
                hideLoading();
                if(ifUseThirdPartyWarn){
                    // The stored political country picks the link: empty or "CN" uses address, any
                    // other country uses xmManufacture. For example, no stored value gives "CN"
                    // and so address.
                    String country = getPrefString("keyCountryPolitical", "");
                    if (TextUtils.isEmpty(country)) {
                        country = "CN";
                    }
                    String url = country.equals("CN") ? address : xmManufacture;
                    // An empty chosen URL falls back to the plain dialog with no link.
                    if (FileNameUtils.isNotEmpty(url)) {
                        final String url_temp = url;
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                showManufacturerError(true,url_temp,uuid);
                            }
                        });
                    } else {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                showManufacturerError(false,"",uuid);
                            }
                        });
                    }
                }else{
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showManufacturerError(false,"",uuid);
                        }
                    });
                }
            }
        });
    }

    /**
     * The third parameter is put into the add_device_err_manufacturer text with String.format; the
     * callers in checkRegion pass the device uuid for it. With a link, confirm tries to open it
     * and cancel ends setup; without one there is only a confirm that ends setup.
     */
    private void showManufacturerError(boolean ifUseThirdPartyWarn,
                                       final String address,final String XmManufacture) {
        MessageDialog messageDialog = new MessageDialog(this);
        messageDialog.setCancelable(false);
        messageDialog.setMessageText(String.format(
                getString(R.string.add_device_err_manufacturer),XmManufacture));
        if (ifUseThirdPartyWarn) {
            messageDialog.setConfirmButton(R.string.confirm, new ConfirmListener() {
                @Override
                public void onConfirm() {
                    // openUrl closes the screen itself on success, so finishSetup runs only when
                    // no app can handle the link.
                    if (!openUrl(address)) {
                        finishSetup();
                    }
                }
            });
            messageDialog.setCancelButton(R.string.cancel, new CancelCallback() {
                @Override
                public void onCancel() {
                    finishSetup();
                }
            });
        } else {
            messageDialog.initContent();
            messageDialog.setConfirmButton(R.string.confirm, new ConfirmListener() {
                @Override
                public void onConfirm() {
                    finishSetup();
                }
            });
        }
        messageDialog.show();
    }

    /**
     * Returns true only if some activity can resolve the VIEW intent for the URL; in that case it
     * opens it and closes this screen.
     */
    private boolean openUrl(String url) {
        Uri webPage = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, webPage);
        if (AppUtils.canResolve(getActivityContext(), intent)) {
            startActivity(intent);
            playSwitchAnimation();
            finish();
            return true;
        }
        return false;
    }

    /**
     * Ends setup with the switch animation, unlike the exit animation used on the other close
     * paths.
     */
    private void finishSetup() {
        playSwitchAnimation();
        finish();
    }

    /**
     * Turning Wi-Fi off and losing the Wi-Fi connection both send WifiChanged. The isShowing test
     * keeps a second message from being sent while the dialog is already up.
     */
    private class WifiLostListener implements WifiStateBroadcastReciever.WifiStateCallback {
        @Override
        public void onWifiStateChanged(boolean enabled) {
            if(!enabled){
                if(!wifiChangedDialog.isShowing()){
                    Message message = messageHandler.obtainMessage();
                    message.what = WifiChanged;
                    messageHandler.sendMessage(message);
                }
            }
        }

        @Override
        public void onWifiConnectionChanged(boolean connected) {
            if(!connected){
                if(!wifiChangedDialog.isShowing()){
                    Message message = messageHandler.obtainMessage();
                    message.what = WifiChanged;
                    messageHandler.sendMessage(message);
                }
            }
        }
    }

    /**
     * Runs when ProceedConfig arrives, after either the local add or a successful bind.
     */
    private void proceedSetup(){
        checkDeviceType();
    }

    /**
     * The dialog is built only on the first call, so its button listeners keep the mIsCloud value
     * from that first call. For local accounts both buttons end the flow; for other accounts the
     * flow goes on to checkCameraVersion, unless a name was entered, in which case it goes through
     * saveDeviceName.
     */
    private void showNameCameraDialog(final boolean mIsCloud) {
        if (renameDialog == null) {
            renameDialog = new MessageDialog(this);
            renameDialog.setTitleText(R.string.name_your_camera);
            renameDialog.setCanceledOnTouchOutside(false);
            renameDialog.showInput(true,getResources().getString(R.string.Do_not_support_the_special_characters), 24, null,
                    "[~`!@#$%\\^&*\\(\\)_+=-\\?<>,.;:'\"\n\t\\|\\\\/\\[\\]\\{\\}]")
                    .setMessageText(R.string.present_camera_will_be_unbind)
                    .setCancelButton(R.string.cancel, new CancelCallback() {
                        @Override
                        public void onCancel() {
                            if(AccountHolder.xmGetCurAccount().isLocal()){
                                if (mIsCloud) {
                                    goToUnionActivity();
                                } else {
                                    finish();
                                    playExitAnimation();
                                }
                            }else {
                                checkCameraVersion(mIsCloud);
                            }
                        }
                    })
                    .setConfirmButton(null, new ConfirmListener() {
                        @Override
                        public void onConfirm() {
                            // An empty name is handled like cancel and the camera keeps its
                            // current name.
                            if (!FileNameUtils.isNotEmpty(renameDialog.getInputText())) {
                                if(AccountHolder.xmGetCurAccount().isLocal()){
                                    if (mIsCloud) {
                                        goToUnionActivity();
                                    } else {
                                        finish();
                                        playExitAnimation();
                                    }
                                }else {
                                    checkCameraVersion(mIsCloud);
                                }
                            } else {
                                saveDeviceName(mIsCloud);
                            }
                        }
                    });
        }
        // Any exception from show is printed and swallowed, so the flow stops here without moving
        // on.
        try {
            renameDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Local accounts rename through the LAN monitor and end the flow at once, and only when that
     * monitor is a LanMonitorListener. Other accounts send the new name to the server; success and
     * failure both go on to the firmware version check.
     */
    private void saveDeviceName(final boolean mIsCloud) {
        if(AccountHolder.xmGetCurAccount().isLocal()){
            if(monitor instanceof LanMonitorListener){
                ((LanMonitorListener) monitor).renameDevice(device.getmCameraId(),renameDialog.getInputText());
                if (mIsCloud) {
                    goToUnionActivity();
                } else {
                    finish();
                    playExitAnimation();
                }
            }
        }else {
            showLoading();
            AccountHolder.xmGetInfoManager(device.getmCameraId()).xmModifyDeviceName(renameDialog.getInputText(), new OnXmSimpleListener() {
                @Override
                public void onSuc() {
                    hideLoading();
                    checkCameraVersion(mIsCloud);
                }

                @Override
                public void onErr(XmErrInfo errInfo) {
                    hideLoading();
                    // A toast is shown only when handleCommonError has not already dealt with the
                    // error.
                    if (!handleCommonError(errInfo.errId, errInfo.errCode)) {
                        ToastUtil.show(getActivityContext(), R.string.rename_dev_fail);
                    }
                    checkCameraVersion(mIsCloud);
                }
            });
        }
    }

    /**
     * Sends the connect button and the title-bar back button to the same handlers as the hardware
     * back key.
     */
    class ButtonClickListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.btn_connect) {
                onConnectClicked();
            } else if (id == R.id.btn_bar_back) {
                handleBackKey();
            }
        }

    }

    /**
     * What codes read by ConnectMessageHandler; each selects one UI change on the activity.
     */
    private static final int ProgressChanged = 1001;
    private static final int RecoverButtons = 1002;
    private static final int WifiChanged = 1003;

    private static final int ProceedConfig = 1010;
    private static final int LeaveOrReturnResult = 1011;
    private static final int TimeOut = 1012;
    private static final int ConnectFailedTimeOut = 1013;

    /**
     * Result codes given to setResult for the activity that started this screen.
     */
    private static final int AddDeviceSuc = 101;
    private static final int AddDeviceCancel = 102;
    private static final int AddDeviceFailed = 103;

    /**
     * Applies all view and dialog changes that are triggered from binder and timer callbacks. It
     * reaches the activity through the owner argument instead of holding it directly.
     */
    private static class ConnectMessageHandler extends WeakHandler<AddDeviceByWiredConnectActivity> {

        public ConnectMessageHandler(AddDeviceByWiredConnectActivity owner) {
            super(owner);
        }

        @Override
        public void onMessage(AddDeviceByWiredConnectActivity owner, Message message) {
            switch (message.what){
                case RecoverButtons:
                    owner.connectButton.setEnabled(true);
                    owner.connectButton.setText(owner.getActivityContext().getString(R.string.add_device_in_lan_connect));
                    owner.connectButton.setVisibility(View.VISIBLE);
                    owner.progressBar.setVisibility(View.INVISIBLE);
                    break;
                case ProgressChanged:
                    owner.progressBar.setProgress(message.arg1);
                    break;
                case WifiChanged:
                    // A Wi-Fi change pauses binding and stops the countdown. Clearing connecting
                    // means a later back press closes the screen without asking for confirmation.
                    owner.binderManager.pauseWork();
                    owner.connecting = false;
                    owner.countdownTask.stop();
                    owner.wifiChangedDialog.show();
                    break;
                case LeaveOrReturnResult:
                    // Each of the three error cases below uses the one connectErrorDialog and only
                    // changes its text.
                    owner.connectErrorDialog.setMessageText(R.string.dialog_connect_device_to_lan_err);
                    owner.connectErrorDialog.show();
                    break;
                case ConnectFailedTimeOut:
                    owner.connectErrorDialog.setMessageText(R.string.dialog_connect_device_to_lan_err_cannot_access);
                    owner.connectErrorDialog.show();
                    break;
                case TimeOut:
                    owner.connectErrorDialog.setMessageText(R.string.dialog_connect_device_to_lan_err_time_over);
                    owner.connectErrorDialog.show();
                    break;
                case ProceedConfig:
                    owner.proceedSetup();
                    break;
            }
        }
    }

    private int defaultRetries=3;

    /**
     * Set on the first addedSuccess. Later errors, and repeated success callbacks, then skip the
     * teardown and setup steps.
     */
    boolean deviceAdded = false;

    OnXmBindListener bindListener = new OnXmBindListener() {
        @Override
        public void addErr(String uuid, XmErrInfo errInfo) {
            if(deviceAdded){
                return;
            }
            // Error code 424 is ignored entirely, so binding and the countdown go on.
            if (errInfo.errCode == 424L) {
                return;
            }
            // The listener is cleared before exitAllWork, so the binder sends no more callbacks to
            // this screen during shutdown.
            connecting = false;
            if(binderManager!=null) {
                binderManager.setOnBindListener(null);
                binderManager.exitAllWork();
            }

            countdownTask.stop();
            setResult(AddDeviceCancel);
             // Code 500010 opens the region check. Codes 15000 and 100008 show the time-over text,
             // 100007 shows the cannot-access text, and any other code shows the generic LAN
             // error.
             if (errInfo.errCode == 500010L){
                messageHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        checkRegion(uuid);
                    }
                });
            }else{
                if (errInfo.errCode == 15000L||
                        errInfo.errCode == 100008L) {
                     messageHandler.sendEmptyMessage(TimeOut);
                } else if (errInfo.errCode == 100007L) {
                    messageHandler.sendEmptyMessage(ConnectFailedTimeOut);
                } else {
                    messageHandler.sendEmptyMessage(LeaveOrReturnResult);
                }
            }
        }

        @Override
        public void addedByOther(String uuid, String otherUserName) {

        }

        @Override
        public void addedBySelf(String uuid, String masterUserName) {

        }

        // The cache reset, the timezone sync and the delayed cloud update run on every call, even
        // a repeated one, because they come before the deviceAdded guard.
        @Override
        public void addedSuccess(final XmDevice device) {
            final IXmInfoManager infoManager = AccountHolder.xmGetInfoManager(device.getmCameraId());
            if(infoManager!=null){
                infoManager.xmResetCacheStates();
            }

            syncTimezone(device);

            // The cloud info update starts 2000 ms after the add succeeds.
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    LogUtil.debug("AAAAAEEEEE","===AddDeviceByWiredConnectActivity=== add Suc updateCloudInfoBackGround");
                    if(infoManager!=null){
                        infoManager.updateCloudInfoBackGround(device);
                    }
                }
            },2000);

            // The device is replaced before the guard, so even a repeated callback updates the
            // stored device.
            AddDeviceByWiredConnectActivity.this.device = device;
            if(deviceAdded){
                return;
            }
            deviceAdded = true;
            connecting = false;
            if(binderManager!=null) {
                binderManager.setOnBindListener(null);
                binderManager.exitAllWork();
            }
            countdownTask.stop();
            setResult(AddDeviceSuc);

            // Leads to proceedSetup and then checkDeviceType through the message handler.
            messageHandler.sendEmptyMessage(ProceedConfig);
        }

        @Override
        public void onDevConnectMgrErr(String msg) {
        }
    };

    /**
     * On a TaskExecutor task it waits 4000 ms, then sends the camera the index of the closest
     * entry in XmTimezone.TimeZoneArrays. The result is ignored, and any exception, including a
     * missing info manager, is printed and dropped.
     */
    private void syncTimezone(final XmDevice device){
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(4000);
                    int timeZoneType = TimeUtils.indexOfClosestZone(XmTimezone.TimeZoneArrays);
                    LogUtil.debug("AAAAAEEEEE","timeZoneType:"+timeZoneType);
                    XmTimezone xmTimezone = new XmTimezone();
                    xmTimezone.setZoneType(timeZoneType);
                    AccountHolder.xmGetInfoManager(device.getmCameraId()).
                            xmSetTimezoneType(new OnXmSimpleListener() {
                                @Override
                                public void onSuc() {

                                }

                                @Override
                                public void onErr(XmErrInfo xmErrInfo) {

                                }
                            },xmTimezone);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private CountdownTask countdownTask;

    /**
     * Number of ticks counted so far; it is reset only when a CountdownTask is constructed.
     */
    int countdownTicks = 0;
    /**
     * While true the countdown does not advance; set by back confirmation and onStop, cleared by
     * cancel and onRestart.
     */
    boolean paused = false;
    /**
     * True only between the start of a bind and its end, its cancellation or a Wi-Fi loss;
     * handleBackKey uses it to decide whether to ask before leaving.
     */
    boolean connecting = false;
    Handler messageHandler = new ConnectMessageHandler(this);

    /**
     * Each tick, unless paused, sends the remaining count to the progress bar. For example tick 1
     * sends 59 and tick 60 sends 0, and at tick 60 binding is torn down and the time-over dialog
     * is shown.
     */
    private class CountdownTask extends RepeatTimer{

        public CountdownTask() {
            super(true);
            countdownTicks = 0;
        }

        @Override
        public void onTimer() {

            // Paused ticks are not counted, so time spent in the back dialog or in the background
            // does not use up the 60 ticks.
            if(paused) return;

            countdownTicks++;

            Message message = messageHandler.obtainMessage();
            message.what = ProgressChanged;
            message.arg1 = 60-countdownTicks;
            messageHandler.sendMessage(message);

            if(countdownTicks>=60){
                connecting = false;
                if(binderManager!=null) {
                    binderManager.setOnBindListener(null);
                    binderManager.exitAllWork();
                }
                countdownTask.stop();
                messageHandler.sendEmptyMessage(TimeOut);
            }
        }
    }

    /**
     * Calls stop before scheduling, so a timer that is already running is never scheduled twice.
     */
    private void startCountdown(){
        connecting = true;
        countdownTask.stop();
        countdownTask.scheduleRepeating(1000,true);
    }

    /**
     * For local accounts the device goes straight to the LAN monitor and the flow moves on with no
     * countdown, and only when a device is present. Other accounts hide the button, show the
     * progress bar and start the countdown before beginLanWork, so the timeout covers the whole
     * bind.
     */
    private void onConnectClicked(){
        if(AccountHolder.xmGetCurAccount().isLocal()){
            DeviceMonitorListener monitorListener =
                    (DeviceMonitorListener) MonitorFactory.
                            getMonitor("TAG_DEV_MONITOR");
            if(monitorListener instanceof LanMonitorListener){
                if(device!=null){
                    ((LanMonitorListener) monitorListener).addDevice(device);
                    setResult(AddDeviceSuc);
                    messageHandler.sendEmptyMessage(ProceedConfig);
                }
            }
        }else {
            connectButton.setEnabled(false);
            connectButton.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);

            startCountdown();

            binderManager.beginLanWork(context, deviceUuid, deviceIp);
        }
    }

    /**
     * While connecting, back pauses everything and asks for confirmation; otherwise it tears down
     * the receiver, the timer and the binder and closes at once.
     */
    private void handleBackKey(){
        if(connecting){
            paused = true;
            if(binderManager!=null) binderManager.pauseWork();
            backConfirmDialog.show();
        }else{
            countdownTask.stop();
            wifiReceiver.unregister();
            if(binderManager!=null) {
                binderManager.setOnBindListener(null);
                binderManager.exitAllWork();
            }
            finish();
            playExitAnimation();
        }
    }

    /**
     * Device type 2 takes the path that ends at the union screen. Owner type 3 first needs a
     * manager connection built from the device's IP, TCP port and camera id; if that fails the
     * flow goes straight to the union screen. All other devices get the naming dialog without the
     * union step.
     */
    private void checkDeviceType(){
        if (device == null){
           return;
        }
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (device.getmDevType() == 2) {
                    if (device.getmOwnerType() == 3) {
                        XmMgrBaseConnect xmMgrBaseConnect = new XmMgrBaseConnect(
                                2,
                                device.getmIpcIp(), device.getmIpcTcpPort(), device.getmCameraId());
                        showLoading();
                        AccountHolder.xmSetMgrConnect(xmMgrBaseConnect, new OnXmSimpleListener() {
                            @Override
                            public void onSuc() {
                                hideLoading();
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showNameCameraDialog(true);
                                    }
                                });
                            }
                            @Override
                            public void onErr(XmErrInfo errInfo) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        hideLoading();
                                        goToUnionActivity();
                                    }
                                });
                            }
                         });
                    } else {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                showNameCameraDialog(true);
                            }
                        });
                    }
                } else {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showNameCameraDialog(false);
                        }
                    });
                }
            }
        });
    }

    /**
     * Needs a non-null device, since its camera id goes into the extras next to the
     * isFromAddFinish flag.
     */
    private void goToUnionActivity(){
        Intent intent = new Intent(this, GotoUnionActivity.class);
        intent.putExtra("isFromAddFinish", true);
        intent.putExtra("device_camera_id",device.getmCameraId());
        startActivity(intent);
        finish();
        playExitAnimation();
    }

    /**
     * Runs the same teardown again in case the screen closes another way. The second unregister
     * can happen after handleBackKey has already unregistered, which is why it is inside a try.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        connecting = false;
        // the timer is not created when onCreate finishes early without an account
        if (countdownTask != null) {
            countdownTask.stop();
        }
        try {
            wifiReceiver.unregister();
        }catch (Exception e){}
        if(binderManager!=null){
            binderManager.setOnBindListener(null);
            binderManager.exitAllWork();
        }
    }

    /**
     * Back is handled on key release and consumed, so the default finish never runs and
     * handleBackKey decides whether to leave.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if(keyCode== KeyEvent.KEYCODE_BACK){
            handleBackKey();
            return true;
        }else {
           return super.onKeyUp(keyCode, event);
        }
    }

    /**
     * Returning to the screen resumes the countdown and the binder that onStop paused.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        paused = false;
        if(binderManager!=null) binderManager.continueWork();
    }

    /**
     * Leaving the screen stops counting ticks and pauses binding, so the time spent in the
     * background does not count toward the timeout.
     */
    @Override
    protected void onStop() {
        super.onStop();
        paused = true;
        if(binderManager!=null) binderManager.pauseWork();
    }
}
