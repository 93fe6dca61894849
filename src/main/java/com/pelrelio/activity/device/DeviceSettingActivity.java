/*
 * Drives the settings page for one camera, whose id comes from the launching intent. onCreate
 * finds the camera in the device monitor, takes its per-camera SDK info manager, builds the rows
 * and calls showObtainingState. That method puts placeholder text in every status row and runs
 * loadDeviceState, which starts asynchronous SDK reads. Each read's callback goes through
 * sendStatus to StatusHandler. The handler replaces a row's content with a text, a switch, or an
 * error icon whose click retries that one read. The field cameraVersion caches the firmware
 * version string, and many loaders and the handler check it to choose which SDK call or label
 * applies. Row clicks open sub-screens, whose results return through onActivityResult and go to
 * the same handler; rename, reboot, unbind and firmware upgrade run from this page.
 */
package com.pelrelio.activity.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrelio.R;
import com.pelrelio.activity.addDevice.ResetDeviceActivity;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.base.error.ErrorHandler;
import com.pelrelio.db.DaoManager;
import com.pelrelio.db.dao.idao.IDeviceDao;
import com.pelrelio.db.model.DbXmDevice;
import com.pelrelio.model.CameraItem;
import com.pelrelio.monitor.DeviceMonitorListener;
import com.pelrelio.monitor.LanMonitorListener;
import com.pelrelio.monitor.MonitorFactory;
import com.pelrelio.myutil.BuildUtils;
import com.pelrelio.myutil.DisplayUtils;
import com.pelrelio.myutil.VersionUtils;
import com.pelrelio.myutil.log.AppLog;
import com.pelrelio.myutil.path.CloudPathUtil;
import com.pelrelio.myview.AutoFitTextView;
import com.pelrelio.widget.dialog.ConfirmListener;
import com.pelrelio.widget.dialog.MessageDialog;
import com.pelrelio.widget.switchbtn.PwSwitch;
import com.nordaren.core.model.XmAccount;
import com.nordaren.core.model.XmAlarmInfo;
import com.nordaren.core.model.XmEncryption;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.model.XmFeatureAction;
import com.nordaren.core.model.XmInfoCacheState;
import com.nordaren.core.model.XmInstallState;
import com.nordaren.core.model.XmLedBright;
import com.nordaren.core.model.XmRecordStorageLocation;
import com.nordaren.core.model.XmTFCard;
import com.nordaren.core.model.XmVersionFeature;
import com.nordaren.core.sys.XmSystemImpl;
import com.nordaren.core.sysInterface.IXmInfoManager;
import com.nordaren.core.sysInterface.OnXmListener;
import com.nordaren.core.sysInterface.OnXmSimpleListener;
import com.nordaren.utils.DeviceInfo;
import com.nordaren.utils.FileNameUtils;
import com.nordaren.utils.HexCodec;
import com.nordaren.utils.ToastUtil;
import com.nordaren.utils.handler.WeakHandler;
import com.nordaren.utils.log.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * The activity registers itself as the ErrorHandler in onCreate. Its handleError returns false for
 * every error, so each call site also runs its own fallback, such as a toast or showing that row's
 * error icon.
 */
public class DeviceSettingActivity extends BaseActivity implements ErrorHandler {
    /**
     * The per-camera SDK info manager, taken from xmAccountManager in onCreate. Almost every
     * device read and write on this page goes through it, and a few methods check it for null
     * before use.
     */
    private IXmInfoManager infoManager;
    private IDeviceDao deviceDao;
    /**
     * The local database row for this account and camera. Both the screen-band switch listener and
     * loadScreenBandState read it again before use, so it only ever holds the last row read.
     */
    private DbXmDevice dbDevice;
    private FrameLayout versionLayout;
    private TextView upgradingText;
    private TextView newestFirmwareText;
    private ImageView upgradeDownloadIcon;
    private TextView deviceNameText;
    /**
     * The camera entry from the device monitor. The observer replaces it whenever the monitor
     * notifies, and if the lookup in onCreate returns null the page finishes without building any
     * views.
     */
    private CameraItem deviceInfo;
    /**
     * Read from the "device_camera_id" extra, with 0 when that extra is missing. It is the key for
     * every SDK manager lookup, feature check and database query on this page.
     */
    private int cameraId;
    private UpgradeReceiver upgradeReceiver;
    private MessageDialog rebootDialog = null;
    private RelativeLayout streamPswClickLayout;
    /**
     * Created in onCreate before initViews. Every sendStatus message and several posted runnables
     * go to this handler, so it must exist before any loader runs.
     */
    private StatusHandler statusHandler;
    private FrameLayout trackSwitchLayout;
    private RelativeLayout alarmClickLayout;
    private FrameLayout breathLightLayout;
    private FrameLayout streamPswLayout;
    private FrameLayout screenBandLayout;
    private RelativeLayout viewClickLayout;
    private FrameLayout viewLayout;
    private FrameLayout storageLocationLayout;
    private LinearLayout alarmSwitchLayout;
    private RelativeLayout storageClickLayout;
    private RelativeLayout rebootLayout;
    private TextView ledText;
    private PwSwitch trackSwitch;
    private TextView viewText;
    private TextView alarmText;
    private TextView screenBandText;
    private LinearLayout ledModelLayout;
    private TextView breathLightText;
    private PwSwitch breathLightSwitch;
    private PwSwitch alarmSwitch;
    private PwSwitch screenBandSwitch;
    private AutoFitTextView streamPswText;
    private TextView trackText;
    private ImageView viewErrorIcon;
    private ImageView breathErrorIcon;
    private ImageView ledErrorIcon;
    private ImageView alarmErrorIcon;
    private ImageView pswErrorIcon;
    private ImageView trackErrorIcon;
    private TextView defaultText;
    private ImageView viewNextArrow;
    private ImageView storageErrorIcon;
    private RelativeLayout ledClickLayout;
    private ImageView ledNextArrow;
    /**
     * Set to true only when the install state read succeeds. Until then, clicking the view row
     * does nothing.
     */
    private boolean installStateKnown = false;
    /**
     * Set to true by either brightness read when it succeeds. It gates the LED mode row click so
     * that sub-screen opens only after the mode is known.
     */
    private boolean brightnessKnown = false;
    /**
     * checkEncryption sets this to true on success and back to false on error. Clicks on the
     * stream password row are ignored while it is false.
     */
    private boolean encryptionKnown;
    /**
     * Result of the brightness feature check in checkBrightnessFeature. When false, the LED row is
     * hidden and loadDeviceState never queries brightness.
     */
    private boolean needBrightnessQuery;
    /**
     * Set to true when the owner type is 3. After that, setStreamPswVisible and
     * setStorageLocationVisible hide their rows whatever argument they are given.
     */
    private boolean isSharedOwner;
    private TextView storageLocationText;
    /**
     * Filled by the storage-location read or by the storage screen's result, and passed back to
     * that screen as the "mode" extra. It holds -1 when a result intent lacks "mode".
     */
    private int recordStorageMode;
    private MessageDialog renameDialog = null;
    private TextView alarmTypeText;
    private ImageView alarmNextArrow;
    private DeviceMonitorListener deviceMonitor;
    /**
     * Taken from the INTENT_FROM_UPGRADE extra. refreshUpgradeView uses it to start the upgrade
     * once and then clears it.
     */
    private boolean upgradeOnStart = false;
    private MessageDialog unbindDialog;

    /**
     * Returns false for every error id and code. Callers that test the result, such as rename and
     * delete, therefore always show their failure toast.
     */
    @Override
    public boolean handleError(int errId, int errCode) {
        return false;
    }


    /**
     * Registered in onCreate with a filter for exactly the two actions tested here. An upgrade
     * result shows a toast, and a wired-connection success closes the page.
     */
    private class UpgradeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The filter admits only these two actions, so getAction returns one of them and an
            // intent with no action never reaches this method.
            if (action.equals("com.pelrelio.camera.upgrade_result")) {
                // If the extra is missing it defaults to false, so the failure toast is shown.
                boolean isUpgradeSuc = intent.getBooleanExtra("camera_upgrading_result", false);
                ToastUtil.showShort(DeviceSettingActivity.this, isUpgradeSuc ? R.string.upgrade_success : R.string.upgrade_failure);
            } else if (action.equals("com.pelrelio.add.changewired.suc")) {
                exitPage();
            }
        }
    }

    /**
     * Branches on resultCode rather than requestCode, because every sub-screen here is started
     * with request code 0. Codes 0, 1, 2, 3 and 5 turn the returned extra into a handler message
     * that redraws one row. Code 4 returns 1002 to the caller and leaves the page.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        int setResult;
        switch (resultCode) {
            // Example: the brightness screen returns result code 0 with DATA_RESULT_MODE set to 2.
            // The handler then shows the infrared label in the LED row.
            case 0:
                if (data != null) {
                    setResult = data.getIntExtra("DATA_RESULT_MODE", 0);
                    sendStatus(StatusHandler.MSG_WHAT_SHOW_BRIGHT_LIGHT_MODE, setResult);
                }
                break;
            case 1:
                if (data != null) {
                    setResult = data.getIntExtra("DATA_RESULT_VIEW", 0);
                    sendStatus(StatusHandler.MSG_WHAT_SHOW_VIEW, setResult);
                }
                break;
            case 2:
                // The early return has the same effect as break, because no statement follows the
                // switch.
                if (data == null) return;
                setResult = data.getIntExtra("SETRESULT", 0);
                sendStatus(StatusHandler.MSG_WHAT_SHOW_ENCRYPTION_LEVEL, setResult);
                break;
            case 3:
                if (data == null) return;
                setResult = data.getIntExtra("alarmtype", 0);
                LogUtil.debug("AAAAADeviceSettingActivity", "RESULTCODE_ALARM_TYPE alarmtype:" + setResult);
                sendStatus(StatusHandler.MSG_WHAT_SHOW_ALARM_TYPE_RECY, setResult);
                break;
            // Needs no data. The page passes result 1002 up to its own caller and goes back.
            case 4:
                setResult(1002);
                onBackPressed();
                break;
            case 5:
                if (data != null) {
                    // When the extra is missing, -1 is stored and sent. The handler maps any value
                    // other than 1 to the TF-card label, so the row then reads TF card.
                    recordStorageMode = data.getIntExtra("mode", -1);
                    sendStatus(StatusHandler.MSG_WHAT_SHOW_RECORD_STROAGE_LOCATION, recordStorageMode);
                }
                //退出playactivity
                if (getIntent().getBooleanExtra("IsPlayActivity", false)) {
                    // Only when this page was opened from the play screen does it also finish, and
                    // then with result 1003.
                    setResult(1003);
                    finish();
                }
                break;
        }
    }

    /**
     * One click handler for every row. Cases that end with break fall through to the final
     * hideLoadingState. Cases that return skip it, because they either do nothing or start an
     * asynchronous request that calls showLoadingState and clears it in its own callbacks.
     */
    @Override
    public void onClick(View v) {
        Intent intent;
        IXmInfoManager intoManager1;
        switch (v.getId()) {
            case R.id.btn_bar_back:
                exitPage();
                return;
            case R.id.lay_rename:
                showRenameDialog();
                return;
            case R.id.lay_share:
                intent = new Intent(this, ShareDeviceActivity.class);
                intent.putExtra("cameraid", cameraId);
                // Passes the camera id and the device UUID from the account manager to the sharing
                // screen.
                intent.putExtra("uuid", xmAccountManager.xmFindDevice(cameraId).getmUuid());
                startActivity(intent);
                break;
            case R.id.lay_delete_dev:
                showUnbindDialog();
                return;
            case R.id.lay_update_dev_info:
                // Calls xmMemSates, then xmResetCacheStates, before the reload. showObtainingState
                // then resets every row to its placeholder and runs all loaders again.
                infoManager.xmMemSates();
                infoManager.xmResetCacheStates();
                showObtainingState();
                return;
            case R.id.lay_device_setApPsw:
                intent = new Intent(this, DeviceApSettingActivity.class);
                intent.putExtra("device_camera_id", cameraId);
                startActivity(intent);
                break;
            case R.id.lay_add_reset:
                // The reset manager gets reset mode and the device UUID before ResetDeviceActivity
                // starts. That activity receives no extras of its own here.
                resetManager.setResetMode(true);
                resetManager.setDeviceUuid(deviceInfo.getDevice().getmUuid());
                intent = new Intent(this, ResetDeviceActivity.class);
                startActivity(intent);
                break;
            case R.id.lay_view:
                // Until loadInstallState succeeds the view row ignores clicks, because the current
                // angle is not known yet.
                if (!installStateKnown) return;
                Intent viewIntent = new Intent(this, DeviceViewSettingActivity.class);
                viewIntent.putExtra("device_camera_id", cameraId);
                viewIntent.putExtra("device_param", deviceInfo.getDevice().getmDevPara());
                // Request code 0 is used for every sub-screen. The result is told apart by its
                // resultCode in onActivityResult.
                startActivityForResult(viewIntent, 0);
                break;
            case R.id.lay_led_model:
                // The brightness screen opens only after one brightness read has succeeded. It
                // receives the cached firmware version as "version".
                if (!brightnessKnown) return;
                Intent brightIntent = new Intent(this, DeviceBrightLightSettingActivity.class);
                brightIntent.putExtra("device_camera_id", cameraId);
                brightIntent.putExtra("version", cameraVersion);
                startActivityForResult(brightIntent, 0);
                break;
            case R.id.lay_record_storagelocation:
                gotoRecordStorageLocation();
                return;
            case R.id.lay_remind_voice:
                intent = new Intent(this, DeviceSoundControlActivity.class);
                intent.putExtra("device_camera_id", cameraId);
                startActivity(intent);
                break;
            case R.id.lay_record_time:
                // Asks the camera for its TF cards first. An empty list shows a failure toast
                // instead of opening the record-time screen, and a request error shows a timeout
                // toast.
                showLoadingState();
                infoManager.xmGetTFCard(new OnXmListener<List<XmTFCard>>() {
                    @Override
                    public void onErr(XmErrInfo xmErrInfo) {
                        deviceLoadingDone();
                        handleError(xmErrInfo.errId, xmErrInfo.errCode);
                        ToastUtil.showLong(DeviceSettingActivity.this, R.string.connect_timeout);
                    }

                    @Override
                    public void onSuc(List<XmTFCard> cards) {
                        deviceLoadingDone();
                        if (cards.size() == 0) {
                            ToastUtil.showShort(DeviceSettingActivity.this, R.string.start_record_time_failed);
                        } else {
                            Intent it = new Intent(DeviceSettingActivity.this, DeviceRecordTimeSettingActivity.class);
                            it.putExtra("device_camera_id", cameraId);
                            startActivity(it);
                            hideLoadingState();
                        }
                    }
                });
                return;
            case R.id.lay_language_timezone:
                intent = new Intent(this, DeviceTimeZoneWithLnaguageActivity.class);
                intent.putExtra("device_camera_id", cameraId);
                // An empty cameraVersion means no version fetch has succeeded yet. The timeout
                // toast is shown and the screen is not opened, because it needs the version extra.
                if (cameraVersion.equals("")) {
                    ToastUtil.showLong(DeviceSettingActivity.this, R.string.connect_timeout);
                    return;
                }
                intent.putExtra("device_camera_version", cameraVersion);
                startActivity(intent);
                break;
            case R.id.lay_camera_info:
                showLoadingState();
                // Fetches the version again instead of using the cache. The result overwrites
                // cameraVersion so later loaders can use it, and the info screen then opens
                // through statusHandler.
                infoManager.xmGetCameraVersion(new OnXmListener<String>() {
                    @Override
                    public void onErr(XmErrInfo xmErrInfo) {
                        deviceLoadingDone();
                        handleError(xmErrInfo.errId, xmErrInfo.errCode);
                    }

                    @Override
                    public void onSuc(String version) {
                        cameraVersion = version;
                        deviceLoadingDone();
                        statusHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(DeviceSettingActivity.this, DeviceInfoActivity.class);
                                intent.putExtra("device_camera_id", cameraId);

                                startActivity(intent);
                                hideLoadingState();
                            }
                        });
                    }
                });
                return;
            case R.id.lay_tf_info:
                showLoadingState();
                // The TF info screen opens only when at least one card is reported. With zero
                // cards a toast says none was detected.
                infoManager.xmGetTFCard(new OnXmListener<List<XmTFCard>>() {
                    @Override
                    public void onErr(XmErrInfo xmErrInfo) {
                        deviceLoadingDone();
                        handleError(xmErrInfo.errId, xmErrInfo.errCode);
                    }

                    @Override
                    public void onSuc(final List<XmTFCard> cards) {
                        deviceLoadingDone();
                        statusHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (cards.size() == 0) {
                                    ToastUtil.showShort(DeviceSettingActivity.this, R.string.no_tf_card_was_detected);
                                } else if (cards.size() > 0) {
                                    Intent it = new Intent(DeviceSettingActivity.this, DeviceTfInfoActivity.class);
                                    it.putExtra("device_camera_id", cameraId);
                                    startActivityForResult(it, 0);
                                    hideLoadingState();
                                }
                            }
                        });
                    }
                });
                return;
            case R.id.lay_stream_psw:
                // Ignored until checkEncryption has succeeded. The whole device object from the
                // account manager is passed to the password screen as a Serializable in a Bundle.
                if (!encryptionKnown) return;
                intent = new Intent(this, DeviceSettindPswActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("xmdevice", xmAccountManager.xmFindDevice(cameraId));
                intent.putExtras(bundle);
                startActivityForResult(intent, 0);
                break;
            // Two requests run in a row: the TF card list, then the firmware version. The
            // alarm-type screen opens when the version passes Version_MinCloudIPCVersion6.
            // Otherwise it opens only when at least one card exists, and with zero cards a failure
            // toast is shown.
            case R.id.lay_alarm_switch:
                showLoadingState();
                intoManager1 = infoManager;
                intoManager1.xmGetTFCard(new OnXmListener<List<XmTFCard>>() {
                    @Override
                    public void onErr(XmErrInfo xmErrInfo) {
                        deviceLoadingDone();
                        handleError(xmErrInfo.errId, xmErrInfo.errCode);
                        ToastUtil.showLong(DeviceSettingActivity.this, R.string.connect_timeout);
                    }

                    @Override
                    public void onSuc(final List<XmTFCard> cards) {
                        intoManager1.xmGetCameraVersion(new OnXmListener<String>() {

                            @Override
                            public void onErr(XmErrInfo xmErrInfo) {
                                deviceLoadingDone();
                                ToastUtil.showShort(DeviceSettingActivity.this, R.string.connect_timeout);
                            }

                            @Override
                            public void onSuc(String s) {
                                deviceLoadingDone();
                                Intent it;
                                // Example: if the version check passes, an empty card list still
                                // opens the screen. If it fails and the list is empty, the toast
                                // is shown and the method returns before hideLoadingState.
                                if (infoManager.xmIsValidVersionFeature(XmVersionFeature.Version_MinCloudIPCVersion6, s)) {
                                    it = new Intent(DeviceSettingActivity.this, DeviceAlarmTypeSettingActivity2.class);
                                } else {
                                    if (cards.size() == 0) {
                                        ToastUtil.showShort(DeviceSettingActivity.this, R.string.start_alert_failed);
                                        return;
                                    } else {
                                        it = new Intent(DeviceSettingActivity.this, DeviceAlarmTypeSettingActivity2.class);
                                    }
                                }

                                it.putExtra("device_camera_id", cameraId);
                                startActivityForResult(it, 0);
                                hideLoadingState();
                            }
                        });
                    }
                });
                return;
            case R.id.lay_reboot_dev:
                showRebootDialog();
                return;
            case R.id.lay_cloud:
                gotoCloud();
                return;
            default:
                return;
        }
        // Reached only by the cases that break: the share, AP password, reset, view, LED, sound,
        // time zone and stream password cases.
        hideLoadingState();
    }

    /**
     * Skipped for owner type 3. On success it marks encryption as known and sends the level to the
     * password row. On error it shows the password error icon, whose click reloads through
     * loadStatusItem(2).
     */
    private void checkEncryption() {
        if (deviceInfo.getDevice()
                .getmOwnerType() != 3) {
            infoManager.xmGetEncryptionInfo(new OnXmListener<XmEncryption>() {
                @Override
                public void onErr(XmErrInfo xmErrInfo) {
                    handleError(xmErrInfo.errId, xmErrInfo.errCode);
                    sendStatus(StatusHandler.MSG_WHAT_SHOW_ERROR_MSG, StatusHandler.ERRCODE_PSW);
                    encryptionKnown = false;
                }

                @Override
                public void onSuc(XmEncryption xmEncryption) {
                    encryptionKnown = true;
                    sendStatus(StatusHandler.MSG_WHAT_SHOW_ENCRYPTION_LEVEL, xmEncryption.getLevel());
                }
            });
        }
    }

    /**
     * Notified by the device monitor. It looks up the camera again by id and redraws the upgrade
     * row through uiHandler, so changes to the upgrade path or to the upgrading state show on this
     * page.
     */
    private final Observer deviceObserver = new Observer() {

        @Override
        public void update(Observable observable, Object data) {
            // Without an observable there is nothing to cast or look up, so the update is ignored.
            if (observable == null)
                return;
            deviceInfo = ((DeviceMonitorListener) observable)
                    .getDeviceByCameraId(cameraId);
            uiHandler.post(new Runnable() {

                @Override
                public void run() {
                    refreshUpgradeView();
                }
            });
        }
    };

    /**
     * 设备基本状态信息处理方法（例如获取设备呼吸灯、报警类型等信息）
     */
    private void loadDeviceState() {
        // If no version is cached, the version is fetched once and the listed items load after it,
        // with codes 0 brightness, 1 alarm, 2 AP password, 3 record time, 5 status item 0. Otherwise each loader
        // runs at once against the cached version.
        if (cameraVersion.equals("")) {

            // Items are added in the order their loaders run after the single version fetch.
            // Brightness goes in only when the feature check earlier set needBrightnessQuery.
            List<Integer> deviceSettingsItems = new ArrayList<>();

            if (needBrightnessQuery) {
                deviceSettingsItems.add(0); // brightness
            }
            deviceSettingsItems.add(1); // alarm
            deviceSettingsItems.add(2); // AP password
            deviceSettingsItems.add(3); // record time
            // status item 0 fetches the version too, so it waits for this fetch, which the SDK
            // would otherwise refuse as busy
            deviceSettingsItems.add(5);

            // One version request serves every listed item, instead of a separate fetch per
            // loader.
            loadSettingsItems(deviceSettingsItems);

        } else {
            if (needBrightnessQuery) {
                loadBrightness();
            }
            // With a cached version, these two calls only recheck row visibility against that
            // version and make no device read of their own.
            updateApPswVisibility();
            updateRecordTimeVisibility();
            loadAlarmState();
            // status item 0 also loads the storage location (a second read would be refused as busy)
            loadStatusItem(0);
        }
        // Breath light and screen band do not depend on the branch above and always load.
        loadBreathLightState();
        loadScreenBandState();
    }

    /**
     * The rows that checkBrightnessFeature and applyOwnerRestrictions hide are hidden first.
     * Switches, texts and tinted error icons are created in code rather than taken from the
     * layout. StatusHandler later swaps them into the row containers. The method ends by drawing
     * the upgrade row.
     */
    private void initViews() {

        checkBrightnessFeature();
        applyOwnerRestrictions();

        viewLayout = (FrameLayout) findViewById(R.id.frm_lay_view);
        breathLightLayout = (FrameLayout) findViewById(R.id.frm_lay_breathlight);
        ledModelLayout = (LinearLayout) findViewById(R.id.frm_lay_led_model);

        trackSwitchLayout = (FrameLayout) findViewById(R.id.frm_lay_shaek_trace_switch);

        storageLocationLayout = (FrameLayout) findViewById(R.id.frm_lay_set_record_storage_location);
        alarmSwitchLayout = (LinearLayout) findViewById(R.id.frm_lay_alarmswitch);
        streamPswLayout = (FrameLayout) findViewById(R.id.frm_lay_set_psw);
        alarmClickLayout = (RelativeLayout) findViewById(R.id.lay_alarm_switch);
        // This listener is set directly on the alarm row. The other clickable rows go through
        // super.findView further down.
        alarmClickLayout.setClickable(true);
        alarmClickLayout.setOnClickListener(this);
        viewClickLayout = (RelativeLayout) super.findView(R.id.lay_view);
        ledClickLayout = (RelativeLayout) findViewById(R.id.lay_led_model);
        streamPswClickLayout = (RelativeLayout) findViewById(R.id.lay_stream_psw);

        storageClickLayout = (RelativeLayout) super.findView(R.id.lay_record_storagelocation);

        // The track switch shows a loading state while the new value is sent. If the call fails,
        // the switch is put back to the opposite of the value the user chose.
        trackSwitch = new PwSwitch(this);
        trackSwitch.setOnStateChangeListener(new PwSwitch.OnStateChangeListener() {
            @Override
            public void onStateChanged(final boolean isOpen) {
                showLoadingState();
                infoManager.xmSetPTZTrackSSwitchState(isOpen, new OnXmSimpleListener() {
                    @Override
                    public void onErr(XmErrInfo xmErrInfo) {
                        deviceLoadingDone();
                        handleError(xmErrInfo.errId, xmErrInfo.errCode);
                        trackSwitch.setState(!isOpen);
                    }

                    @Override
                    public void onSuc() {
                        deviceLoadingDone();
                    }
                });
            }
        });

        // Sends the breath light state without a loading indicator. On failure it puts the switch
        // back; success needs no action because the switch already shows the new state.
        breathLightSwitch = new PwSwitch(this);
        breathLightSwitch.setOnStateChangeListener(new PwSwitch.OnStateChangeListener() {
            @Override
            public void onStateChanged(final boolean isOpen) {
                infoManager.xmSetBreathLightState(new OnXmSimpleListener() {
                    @Override
                    public void onErr(XmErrInfo xmErrInfo) {
                        handleError(xmErrInfo.errId, xmErrInfo.errCode);
                        breathLightSwitch.setState(!isOpen);
                    }

                    @Override
                    public void onSuc() {

                    }
                }, isOpen);
            }
        });

        alarmSwitch = new PwSwitch(this);
        alarmSwitch.setOnStateChangeListener(new PwSwitch.OnStateChangeListener() {
            @Override
            public void onStateChanged(boolean isOpen) {
                setAlarmSwitch(isOpen);
            }
        });
        screenBandLayout = (FrameLayout) findViewById(R.id.frm_lay_screenbandswitch);
        screenBandSwitch = new PwSwitch(this);
        // The screen-band flag is kept only in the local database row, not sent to the camera.
        // With no current account or no stored row, the change is not saved.
        screenBandSwitch.setOnStateChangeListener(new PwSwitch.OnStateChangeListener() {
            @Override
            public void onStateChanged(boolean newEnableState) {
                XmAccount account = xmAccountManager.xmGetCurAccount();
                if (account == null) {
                    return;
                }
                dbDevice = deviceDao.queryByKey(account.getmUserId(), cameraId);
                if (dbDevice == null) {
                    return;
                }
                dbDevice.setScreenBand(newEnableState);
                deviceDao.updateDevice(dbDevice);
            }
        });
        // One filter tints the error icons and the download icon with the app's primary color.
        PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(getResources().getColor(R.color.color_primary), PorterDuff.Mode.SRC_IN);
        alarmNextArrow = (ImageView) findViewById(R.id.iv_alarm_next);
        // Each status row has its own error icon, because StatusHandler attaches a different retry
        // action to each.
        viewErrorIcon = new ImageView(this);
        viewErrorIcon.setImageResource(R.drawable.info_upgrade);
        viewErrorIcon.setColorFilter(porterDuffColorFilter);
        breathErrorIcon = new ImageView(this);
        breathErrorIcon.setImageResource(R.drawable.info_upgrade);
        breathErrorIcon.setColorFilter(porterDuffColorFilter);

        ledErrorIcon = new ImageView(this);
        ledErrorIcon.setImageResource(R.drawable.info_upgrade);
        ledErrorIcon.setColorFilter(porterDuffColorFilter);

        alarmErrorIcon = new ImageView(this);
        alarmErrorIcon.setImageResource(R.drawable.info_upgrade);
        alarmErrorIcon.setColorFilter(porterDuffColorFilter);
        pswErrorIcon = new ImageView(this);
        pswErrorIcon.setImageResource(R.drawable.info_upgrade);
        pswErrorIcon.setColorFilter(porterDuffColorFilter);
        trackErrorIcon = new ImageView(this);

        trackErrorIcon.setImageResource(R.drawable.info_upgrade);
        trackErrorIcon.setColorFilter(porterDuffColorFilter);
        storageErrorIcon = new ImageView(this);

        storageErrorIcon.setImageResource(R.drawable.info_upgrade);
        storageErrorIcon.setColorFilter(porterDuffColorFilter);

        ledText = new TextView(this);
        viewText = new TextView(this);
        breathLightText = new TextView(this);
        alarmText = new TextView(this);
        screenBandText = new TextView(this);
        streamPswText = new AutoFitTextView(this);
        // The password label has a fixed width of 140dp, converted to pixels, and is
        // right-aligned, unlike the other status texts.
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(DisplayUtils.dip2px(this, 140.0F), ViewGroup.LayoutParams.WRAP_CONTENT);
        streamPswText.setLayoutParams(param);
        streamPswText.setGravity(Gravity.RIGHT);
        trackText = new TextView(this);
        storageLocationText = new TextView(this);
        defaultText = new TextView(this);

        viewNextArrow = (ImageView) findViewById(R.id.iv_view_next);
        ledNextArrow = (ImageView) findViewById(R.id.iv_led_next);
        alarmTypeText = (TextView) findViewById(R.id.tv_alarm_type);
        rebootLayout = (RelativeLayout) findViewById(R.id.lay_reboot_dev);
        rebootLayout.setOnClickListener(this);
        setBarTitle(R.string.device_setting);
        // Each id here has a matching case in onClick; the views returned are not kept.
        super.findView(R.id.btn_bar_back);
        super.findView(R.id.lay_rename);
        super.findView(R.id.lay_share);
        super.findView(R.id.lay_view);
        super.findView(R.id.lay_led_model);
        super.findView(R.id.lay_remind_voice);
        super.findView(R.id.lay_language_timezone);
        super.findView(R.id.lay_camera_info);
        super.findView(R.id.lay_tf_info);
        super.findView(R.id.lay_delete_dev);
        super.findView(R.id.lay_update_dev_info);
        super.findView(R.id.lay_stream_psw);
        super.findView(R.id.lay_record_time);
        super.findView(R.id.lay_add_reset);

        super.findView(R.id.lay_device_setApPsw);
        super.findView(R.id.lay_cloud);


        deviceNameText = (TextView) findViewById(R.id.tv_device_name);
        // The name starts from the cached device entry, and later renames update it through
        // MSG_WHAT_SHOW_DEVICE_NAME.
        deviceNameText.setText(deviceInfo.getDevice().getmName());
        versionLayout = (FrameLayout) findViewById(R.id.lay_dev_version);
        upgradingText = new TextView(this);


        upgradingText.setText(R.string.device_upgrading_tip1);

        newestFirmwareText = new TextView(this);


        newestFirmwareText.setText(getResources().getString(R.string.newest_firmware));
        newestFirmwareText.setLines(2);
        newestFirmwareText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        upgradeDownloadIcon = new ImageView(this);
        upgradeDownloadIcon.setImageResource(R.drawable.dev_update_download);
        upgradeDownloadIcon.setColorFilter(porterDuffColorFilter);
        // Tapping the download icon starts the firmware upgrade for the file path held by
        // deviceInfo.
        upgradeDownloadIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startUpgrade();
            }
        });
        // Draws the version row once the upgrade views exist. If the page was opened with the
        // upgrade flag, this also starts the upgrade.
        refreshUpgradeView();
    }

    /**
     * Empty until a version fetch succeeds. Every successful fetch on the page overwrites it, and
     * several branches test for the empty string to decide whether to fetch the version first.
     */
    private String cameraVersion = "";

    /**
     * The local storageLocationLayout here is the record-time row and its separator, not the field
     * of the same name. Both are hidden first and shown again through statusHandler only when the
     * cached version has Version_PTZGuardAndAp.
     */
    private void updateRecordTimeVisibility() {
        final RelativeLayout storageLocationLayout = (RelativeLayout) findViewById(R.id.lay_record_time);
        final FrameLayout sepLine_storage = (FrameLayout) findViewById(R.id.sep_line_record);
        storageLocationLayout.setVisibility(View.GONE);
        sepLine_storage.setVisibility(View.GONE);

        IXmInfoManager intoManager = xmAccountManager.xmGetInfoManager(cameraId);
        if (intoManager.xmIsValidVersionFeature(XmVersionFeature.Version_PTZGuardAndAp, cameraVersion)) {
            statusHandler.post(new Runnable() {
                @Override
                public void run() {
                    storageLocationLayout.setVisibility(View.VISIBLE);
                    sepLine_storage.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * The AP password row stays hidden unless the phone's current Wi-Fi SSID starts with the fixed
     * prefix below and the cached version has Version_PTZGuardAndAp. Both conditions must hold.
     */
    private void updateApPswVisibility() {
        final RelativeLayout setApPsw = (RelativeLayout) findViewById(R.id.lay_device_setApPsw);
        setApPsw.setVisibility(View.GONE);
        String devicemodel = new DeviceInfo(this).getWifiSsid();
        if (!devicemodel.startsWith("IPC365_AP-")) {
            return;
        }
        IXmInfoManager intoManager = xmAccountManager.xmGetInfoManager(cameraId);
        if (intoManager.xmIsValidVersionFeature(XmVersionFeature.Version_PTZGuardAndAp, cameraVersion)) {
            statusHandler.post(new Runnable() {
                @Override
                public void run() {
                    setApPsw.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Holds the activity through WeakHandler, so onMessage gets the activity as an argument. The
     * type of msg.obj depends on msg.what: Integer for angles, modes, levels, alarm codes and
     * error codes, Boolean for switch states, XmAlarmInfo for the alarm row and String for the
     * device name.
     */
    private static class StatusHandler extends WeakHandler<DeviceSettingActivity> {

        /**
         * These error codes travel as msg.obj of MSG_WHAT_SHOW_ERROR_MSG and choose which row
         * shows its error icon and what the retry click reloads.
         */
        final static int ERRCODE_BREATHLIGHT = 101;
        final static int ERRCODE_BRIGHTNESS = 102;
        final static int ERRCODE_ALARMTYPE = 103;
        StatusHandler(DeviceSettingActivity ref) {
            super(ref);
        }

        private static final int MSG_WHAT_SHOW_DEVICE_NAME = 0x01;

        private static final int MSG_WHAT_SHOW_VIEW = 0x03;
        private static final int MSG_WHAT_SHOW_BRIGHT_LIGHT_MODE = 0x04;
        private static final int MSG_WHAT_SHOW_BREATH_LIGHT_STATE = 0x05;
        private static final int MSG_WHAT_SHOW_ENCRYPTION_LEVEL = 0x08;
        private static final int MSG_WHAT_SHOW_ALARM_TYPE = 0x07;
        private static final int MSG_WHAT_SHOW_SHAKE_TRACE_STATE = 0X09;
        /**
         * In hex, 0X10 is 16, so it does not clash with 0X0a (10), the delete-success code.
         */
        private final static int MSG_WHAT_SHOW_RECORD_STROAGE_LOCATION = 0X10;
        private final static int MSG_WHAT_DELETE_CAMERA_SUCCESS = 0X0a;
        private final static int MSG_WHAT_SHOW_ERROR_MSG = 0X0e;
        private final static int MSG_WHAT_SHOW_ALARM_TYPE_RECY = 0X0f;
        private static final int MSG_WHAT_SHOW_UPGRADE = 0x0d;
        private final static int ERRCODE_ENCRYPTION = 100;
        private final static int ERRCODE_PSW = 104;
        private final static int ERRCODE_TRACK_SWITCH = 105;
        private final static int ERRCODE_STORAGELOCATION = 106;

        @Override
        public void onMessage(final DeviceSettingActivity activity, Message msg) {
            super.onMessage(activity, msg);
            // Resolved again for every message from the page's camera id.
            final IXmInfoManager intoManager = XmSystemImpl.getInstance().xmGetInfoManager(activity.cameraId);
            switch (msg.what) {
                case MSG_WHAT_SHOW_DEVICE_NAME:
                    activity.deviceNameText.setText(msg.obj.toString());
                    break;
                // msg.obj is the install angle in degrees, from loadInstallState or from the view
                // screen's result. The label depends on the device type. Any type not listed
                // returns without setting text, leaving the previous label in the row that was
                // just re-attached.
                case MSG_WHAT_SHOW_VIEW:

                    activity.viewNextArrow.setVisibility(View.VISIBLE);
                    activity.viewLayout.removeAllViews();
                    activity.viewLayout.addView(activity.viewText);
                    activity.viewClickLayout.setClickable(true);
                    switch (activity.deviceInfo.getDevice().getmDevType()) {
                        // For type -1, 90 gives top, 270 bottom and 180 reversed wall. Any other
                        // angle, such as 0, gives straight wall.
                        case -1:
                            if ((Integer) msg.obj == 90) {//上
                                activity.viewText.setText(activity.getResources().getString(R.string.top));
                            } else if (((Integer) msg.obj) == 270) {
                                activity.viewText.setText(activity.getResources().getString(R.string.bottom));
                            } else if ((Integer) msg.obj == 180) {
                                activity.viewText.setText(activity.getResources().getString(R.string.wall_reverse));
                            } else {
                                activity.viewText.setText(activity.getResources().getString(R.string.wall_straight));
                            }

                            break;
                        // For type 0, the reversed and straight wall labels are never used; every
                        // angle except 90 and 270 reads as wall.
                        case 0:
                            if ((Integer) msg.obj == 90) {
                                activity.viewText.setText(activity.getResources().getString(R.string.top));
                            } else if ((Integer) msg.obj == 270) {
                                activity.viewText.setText(activity.getResources().getString(R.string.bottom));
                            } else {
                                activity.viewText.setText(activity.getResources().getString(R.string.wall));
                            }
                            break;
                        // For type 1, angles 180 and other need a known version. Example: angle 0,
                        // a version with Version_PTZGuardAndAp and a device parameter without "XD"
                        // gives straight wall. The same angle with "XD" in the parameter, or an
                        // older version, gives the plain wall label.
                        case 1:
                            if ((Integer) msg.obj == 90) {   //上
                                activity.viewText.setText(activity.getResources().getString(R.string.top));
                            } else if ((Integer) msg.obj == 270) { //下
                                activity.viewText.setText(activity.getResources().getString(R.string.bottom));
                            } else if ((Integer) msg.obj == 180) { //逆装
                                // With no cached version this leaves onMessage early, after the
                                // row has already been made clickable.
                                if (!FileNameUtils.isNotEmpty(activity.cameraVersion)) {
                                    return;
                                }
                                if (intoManager.xmIsValidVersionFeature(XmVersionFeature.Version_PTZGuardAndAp, activity.cameraVersion)
                                        && activity.deviceInfo.getDevice().getmDevPara().indexOf("XD") == -1) {
                                    activity.viewText.setText(activity.getResources().getString(R.string.wall_reverse));
                                } else {
                                    activity.viewText.setText(activity.getResources().getString(R.string.wall));
                                }
                            } else {
                                if (!FileNameUtils.isNotEmpty(activity.cameraVersion)) {
                                    return;
                                }
                                if (!intoManager.xmIsValidVersionFeature(XmVersionFeature.Version_PTZGuardAndAp, activity.cameraVersion)
                                        || activity.deviceInfo.getDevice().getmDevPara().indexOf("XD") != -1) {
                                    activity.viewText.setText(activity.getResources().getString(R.string.wall));
                                } else {
                                    activity.viewText.setText(activity.getResources().getString(R.string.wall_straight));
                                }
                            }
                            break;
                        // For type 2, only 90 gives reversed wall, and every other angle gives
                        // straight wall.
                        case 2:
                            if ((Integer) msg.obj == 90) {
                                activity.viewText.setText(activity.getResources().getString(R.string.wall_reverse));
                            } else {
                                activity.viewText.setText(activity.getResources().getString(R.string.wall_straight));
                            }
                            break;

                        // For type 3, a known version without Version_PTZGuardAndAp always reads
                        // as wall. Otherwise, including when no version is cached, a nonzero angle
                        // reads as reversed and 0 as straight. Example: version empty and angle
                        // 180 gives reversed wall.
                        case 3:
                            if (FileNameUtils.isNotEmpty(activity.cameraVersion)
                                    && !intoManager.xmIsValidVersionFeature(XmVersionFeature.Version_PTZGuardAndAp, activity.cameraVersion)) {
                                activity.viewText.setText(activity.getResources().getString(R.string.wall));
                            } else if ((Integer) msg.obj != 0) {
                                activity.viewText.setText(activity.getResources().getString(R.string.wall_reverse));
                            } else {//0度装
                                activity.viewText.setText(activity.getResources().getString(R.string.wall_straight));
                            }
                            break;
                        default:
                            return;
                    }
                    break;
                // Modes 0 to 3 map to manual, auto, infrared and timer. Any other value keeps
                // whatever the LED row showed before, but the arrow and click are still turned on.
                case MSG_WHAT_SHOW_BRIGHT_LIGHT_MODE:
                    activity.ledNextArrow.setVisibility(View.VISIBLE);
                    switch ((Integer) msg.obj) {
                        case 0:
                            activity.ledModelLayout.removeAllViews();
                            activity.ledModelLayout.addView(activity.ledText);
                            activity.ledText.setText(activity.getResources().getString(R.string.manual));
                            break;
                        case 1:
                            activity.ledModelLayout.removeAllViews();
                            activity.ledModelLayout.addView(activity.ledText);
                            activity.ledText.setText(activity.getResources().getString(R.string.auto));
                            break;
                        case 2:
                            activity.ledModelLayout.removeAllViews();
                            activity.ledModelLayout.addView(activity.ledText);
                            activity.ledText.setText(activity.getResources().getString(R.string.infrared));
                            break;
                        case 3:
                            activity.ledModelLayout.removeAllViews();
                            activity.ledModelLayout.addView(activity.ledText);
                            activity.ledText.setText(activity.getResources().getString(R.string.timer));
                            break;
                    }
                    activity.ledClickLayout.setClickable(true);
                    break;
                case MSG_WHAT_SHOW_BREATH_LIGHT_STATE:
                    activity.breathLightLayout.removeAllViews();
                    activity.breathLightLayout.addView(activity.breathLightSwitch);
                    activity.breathLightSwitch.setState((Boolean) msg.obj);
                    break;
                // Levels 0 and 1 both show the default label, and 2 shows the custom label. Any
                // other level leaves the text unchanged while the row still becomes clickable.
                case MSG_WHAT_SHOW_ENCRYPTION_LEVEL:
                    activity.streamPswLayout.removeAllViews();
                    activity.streamPswLayout.addView(activity.streamPswText);
                    switch ((Integer) msg.obj) {
                        case 0:
                        case 1:
                            activity.streamPswText.setText(activity.getResources().getString(R.string.default_encryption));
                            break;
                        case 2:
                            activity.streamPswText.setText(activity.getResources().getString(R.string.custome_encryption));
                            break;
                    }
                    activity.streamPswClickLayout.setClickable(true);
                    break;
                case MSG_WHAT_SHOW_ALARM_TYPE:
                    // On newer firmware the mode array is read. Index 0 gives normal and index 1
                    // gives PIR; PIR replaces normal rather than being added. When the fire
                    // feature is present and index 3 is nonzero, fire is appended with "&".
                    // Example: mode {1,1,0,1} with the feature gives "PIR&fire", and all zeros
                    // gives the alarm-closed label. With the fire feature the array must have at
                    // least 4 entries.
                    if (intoManager.xmIsValidVersionFeature(XmVersionFeature.Version_PTZGuardAndAp, activity.cameraVersion) && (((XmAlarmInfo) msg.obj).getMode() != null)) {

                        String alarmTypeString = "";
                        if (((XmAlarmInfo) msg.obj).getMode()[0] != 0) {
                            alarmTypeString = activity.getResources().getString(R.string.alarm_type_normal);
                        }
                        if (((XmAlarmInfo) msg.obj).getMode()[1] != 0) {
                            alarmTypeString = activity.getResources().getString(R.string.alarm_type_pir);
                        }
                        if (activity.xmAccountManager.xmCheckFeature(XmFeatureAction.Feature_FireSmart, activity.cameraId)) {
                            if (((XmAlarmInfo) msg.obj).getMode()[3] != 0) { //smart
                                if (alarmTypeString.equals("")) {
                                    alarmTypeString = activity.getResources().getString(R.string.alarm_type_fire);
                                } else {
                                    alarmTypeString = alarmTypeString + "&" + activity.getResources().getString(R.string.alarm_type_fire);
                                }
                            }
                        }
                        if (alarmTypeString.equals("")) {
                            alarmTypeString = activity.getResources().getString(R.string.alarm_close);
                        }

                        activity.alarmSwitchLayout.removeAllViews();
                        activity.alarmSwitchLayout.addView(activity.alarmText);
                        activity.alarmText.setText(alarmTypeString);


                    } else {

                        // Older firmware reports a single state: 0 closed, 1 normal and 2 PIR. Any
                        // other state leaves the alarm row's content as it was.
                        switch (((XmAlarmInfo) msg.obj).getState()) {
                            case 0:
                                activity.alarmSwitchLayout.removeAllViews();
                                activity.alarmSwitchLayout.addView(activity.alarmText);
                                activity.alarmText.setText(activity.getResources().getString(R.string.alarm_close));
                                break;

                            case 1:
                                activity.alarmSwitchLayout.removeAllViews();
                                activity.alarmSwitchLayout.addView(activity.alarmText);
                                activity.alarmText.setText(activity.getResources().getString(R.string.alarm_type_normal));
                                break;

                            case 2:
                                activity.alarmSwitchLayout.removeAllViews();
                                activity.alarmSwitchLayout.addView(activity.alarmText);
                                activity.alarmText.setText(activity.getResources().getString(R.string.alarm_type_pir));
                                break;

                        }
                    }
                    activity.alarmClickLayout.setClickable(true);
                    break;
                case MSG_WHAT_SHOW_SHAKE_TRACE_STATE:
                    activity.trackSwitchLayout.removeAllViews();
                    activity.trackSwitchLayout.addView(activity.trackSwitch);
                    activity.trackSwitch.setState((Boolean) msg.obj);
                    break;
                // Sent after a server delete or a LAN unbind. The cached snapshot for this camera
                // is removed before the page goes back.
                case MSG_WHAT_DELETE_CAMERA_SUCCESS:
                    activity.deleteRecordFile();
                    activity.onBackPressed();
                    break;
                case MSG_WHAT_SHOW_ERROR_MSG:
                    switch ((Integer) msg.obj) {
                        // loadInstallState sends this code when it fails. It puts the retry icon
                        // on the view row and hides that row's arrow.
                        case StatusHandler.ERRCODE_ENCRYPTION:
                            activity.viewNextArrow.setVisibility(View.INVISIBLE);
                            activity.viewLayout.removeAllViews();
                            activity.viewLayout.addView(activity.viewErrorIcon);
                            activity.viewErrorIcon.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    activity.loadInstallState();

                                }
                            });
                            break;
                        case StatusHandler.ERRCODE_BREATHLIGHT:

                            activity.breathLightLayout.removeAllViews();
                            activity.breathLightLayout.addView(activity.breathErrorIcon);
                            activity.breathErrorIcon.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    activity.loadBreathLightState();

                                }
                            });

                            break;
                        // The retry fetches the version first when none is cached, so the
                        // brightness call can be chosen by version.
                        case StatusHandler.ERRCODE_BRIGHTNESS:
                            activity.ledNextArrow.setVisibility(View.INVISIBLE);
                            activity.ledModelLayout.removeAllViews();
                            activity.ledModelLayout.addView(activity.ledErrorIcon);
                            activity.ledErrorIcon.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (activity.cameraVersion.equals("")) {
                                        activity.loadSettingItem(0);
                                    } else {
                                        activity.loadBrightness();
                                    }

                                }
                            });
                            break;
                        case StatusHandler.ERRCODE_TRACK_SWITCH:
                            activity.trackSwitchLayout.removeAllViews();
                            activity.trackSwitchLayout.addView(activity.trackErrorIcon);
                            activity.trackErrorIcon.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    activity.loadStatusItem(1);

                                }
                            });

                            break;

                        // Retry goes through status item 3, which fetches the version and then
                        // reloads or hides the storage row.
                        case StatusHandler.ERRCODE_STORAGELOCATION:
                            activity.storageLocationLayout.removeAllViews();
                            activity.storageLocationLayout.addView(activity.storageErrorIcon);
                            activity.storageErrorIcon.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    activity.loadStatusItem(3);

                                }
                            });

                            break;

                        case StatusHandler.ERRCODE_ALARMTYPE:

                            activity.alarmSwitchLayout.removeAllViews();
                            activity.alarmSwitchLayout.addView(activity.alarmErrorIcon);
                            activity.alarmErrorIcon.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (activity.cameraVersion.equals("")) {
                                        activity.loadSettingItem(1);
                                    } else {
                                        activity.loadAlarmState();
                                    }

                                }
                            });
                            // The alarm row stays unclickable until a later alarm message makes it
                            // clickable again.
                            activity.alarmClickLayout.setClickable(false);
                            break;
                        case StatusHandler.ERRCODE_PSW:
                            activity.streamPswLayout.removeAllViews();
                            activity.streamPswLayout.addView(activity.pswErrorIcon);
                            activity.pswErrorIcon.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    activity.loadStatusItem(2);

                                }
                            });
                            break;
                    }
                    break;
                // msg.obj is the code returned by the alarm-type screen: 0 closed, 1 normal, 2
                // PIR, 10 fire, 11 normal and fire, 12 PIR and fire. Any other code leaves the row
                // unchanged.
                case MSG_WHAT_SHOW_ALARM_TYPE_RECY:
                    switch ((Integer) msg.obj) {
                        case 0:
                            activity.alarmSwitchLayout.removeAllViews();
                            activity.alarmSwitchLayout.addView(activity.alarmText);
                            activity.alarmText.setText(activity.getResources().getString(R.string.alarm_close));
                            break;

                        case 1:
                            activity.alarmSwitchLayout.removeAllViews();
                            activity.alarmSwitchLayout.addView(activity.alarmText);
                            activity.alarmText.setText(activity.getResources().getString(R.string.alarm_type_normal));
                            break;

                        case 2:
                            activity.alarmSwitchLayout.removeAllViews();
                            activity.alarmSwitchLayout.addView(activity.alarmText);
                            activity.alarmText.setText(activity.getResources().getString(R.string.alarm_type_pir));
                            break;

                        case 10:
                            activity.alarmSwitchLayout.removeAllViews();
                            activity.alarmSwitchLayout.addView(activity.alarmText);
                            activity.alarmText.setText(activity.getResources().getString(R.string.alarm_type_fire));

                            break;

                        case 11:
                            activity.alarmSwitchLayout.removeAllViews();
                            activity.alarmSwitchLayout.addView(activity.alarmText);
                            activity.alarmText.setText(activity.getResources().getString(R.string.alarm_type_normal) + "&" + activity.getResources().getString(R.string.alarm_type_fire));

                            break;

                        case 12:
                            activity.alarmSwitchLayout.removeAllViews();
                            activity.alarmSwitchLayout.addView(activity.alarmText);
                            activity.alarmText.setText(activity.getResources().getString(R.string.alarm_type_pir) + "&" + activity.getResources().getString(R.string.alarm_type_fire));

                            break;
                    }
                    break;

                case MSG_WHAT_SHOW_RECORD_STROAGE_LOCATION:
                    activity.storageLocationLayout.removeAllViews();
                    activity.storageLocationLayout.addView(activity.storageLocationText);
                    // Only mode 1 shows the cloud label. Every other value, including 0 and -1,
                    // shows the TF-card label.
                    if ((Integer) msg.obj == 0 || (Integer) msg.obj != 1) {
                        activity.storageLocationText.setText(R.string.dev_record_storagelocation_tf);
                    } else {
                        activity.storageLocationText.setText(R.string.dev_record_storagelocation_cloud);
                    }
                    break;
                case MSG_WHAT_SHOW_UPGRADE:
                    activity.versionLayout.removeAllViews();
                    activity.versionLayout.addView(activity.upgradeDownloadIcon);

                    break;

            }
        }
    }


    /**
     * 存储指定ID的设置按钮条目， 根据这个条目来更新指定的view
     */

    private void loadSettingItem(int settingItem) {
        // Wraps one item code in a list so that a single retry goes through the same version-first
        // path as the full load.
        List<Integer> deviceSettingsItems = new ArrayList<>();
        deviceSettingsItems.add(settingItem);
        this.loadSettingsItems(deviceSettingsItems);
    }

    /**
     * 存储指定ID的集合设置按钮条目， 根据这个条目来更新指定的view
     */
    private void loadSettingsItems(final List<Integer> deviceSettingsItems) {
        // Fetches the version once for all items. On success the version is cached and each item's
        // loader runs on statusHandler in list order. On failure, items 0 and 1 show their error
        // icons, item 5 falls back to loadStatusItem(0), and items 2 and 3 leave their rows as
        // they are.
        infoManager.xmGetCameraVersion(new OnXmListener<String>() {


            @Override
            public void onErr(XmErrInfo xmErrInfo) {
                handleError(xmErrInfo.errId, xmErrInfo.errCode);
                for (Integer item : deviceSettingsItems) {
                    if (item == 0) {
                        sendStatus(StatusHandler.MSG_WHAT_SHOW_ERROR_MSG, StatusHandler.ERRCODE_BRIGHTNESS);
                    }
                    if (item == 1) {
                        sendStatus(StatusHandler.MSG_WHAT_SHOW_ERROR_MSG, StatusHandler.ERRCODE_ALARMTYPE);
                    }
                    if (item == 5) {
                        // Refused while this fetch is still running, so its rows are hidden.
                        loadStatusItem(0);
                    }
                }


            }

            @Override
            public void onSuc(final String s) {
                // The version is stored before the runnable is posted, so every loader it calls
                // sees the new value.
                cameraVersion = s;
                statusHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (Integer item : deviceSettingsItems) {
                            if (item == 0) {
                                loadBrightness();
                            }
                            if (item == 1) {
                                loadAlarmState();
                            }
                            if (item == 2) {
                                updateApPswVisibility();
                            }
                            if (item == 3) {
                                updateRecordTimeVisibility();
                            }
                            if (item == 4) {
                                loadRecordStorageLocation();
                            }
                            if (item == 5) {
                                loadStatusItem(0);
                            }
                        }
                    }
                });

            }
        });
    }

    /**
     * Called after every version fetch in loadStatusItem and loadCameraVersionForStatus, and by
     * the view row's retry icon. Success makes the view row clickable and sends the angle; failure
     * sends the code that shows the view row's error icon.
     */
    private void loadInstallState() {

        infoManager.xmGetInstallState(new OnXmListener<XmInstallState>() {
            @Override
            public void onErr(XmErrInfo xmErrInfo) {
                LogUtil.debug("AAAAA", "xmGetInstallState err");

                handleError(xmErrInfo.errId, xmErrInfo.errCode);
                sendStatus(StatusHandler.MSG_WHAT_SHOW_ERROR_MSG, StatusHandler.ERRCODE_ENCRYPTION);
            }

            @Override
            public void onSuc(XmInstallState xmInstallState) {
                installStateKnown = true;
                LogUtil.debug("AAAAA", "xmGetInstallState suc2 Angle:" + xmInstallState.getmAngle());
                sendStatus(StatusHandler.MSG_WHAT_SHOW_VIEW, xmInstallState.getmAngle());
            }
        });
    }

    private void checkBrightnessFeature() {

        // The result also decides whether brightness is among the items loaded in loadDeviceState.
        needBrightnessQuery = xmAccountManager.xmCheckFeature(XmFeatureAction.Feature_brightness, cameraId);
        if (!needBrightnessQuery) {
            RelativeLayout brightnessLayout = (RelativeLayout) findViewById(R.id.lay_led_model);
            brightnessLayout.setVisibility(View.GONE);
            FrameLayout lineView = (FrameLayout) findViewById(R.id.seprate_ledmodel);
            lineView.setVisibility(View.GONE);
        }

        LogUtil.debug("AAAAA", "======isNeedGetBrightNess===== :" + needBrightnessQuery);
    }

    /**
     * Shapes the page by owner type and returns early when the camera entry has no device. For
     * owner type 3 it hides the share, alarm, reset and device-update rows and their separators,
     * the cloud separator and the stream password row. For any other owner only the AP separator
     * is hidden.
     */
    private void applyOwnerRestrictions() {
        if (deviceInfo.getDevice() == null) {
            return;
        }
        // owner type 3: device shared with this account
        if (deviceInfo.getDevice().getmOwnerType() == 3) {
            // Set before setStreamPswVisible runs below, so that call and every later one keep the
            // row hidden.
            isSharedOwner = true;
            RelativeLayout shareDevice = (RelativeLayout) findViewById(R.id.lay_share);
            shareDevice.setVisibility(View.GONE);
            FrameLayout lineView = (FrameLayout) findViewById(R.id.seprate_share);
            lineView.setVisibility(View.GONE);
            RelativeLayout alarmAlertClickLayout = (RelativeLayout) findViewById(R.id.lay_alarm_switch);
            alarmAlertClickLayout.setVisibility(View.GONE);
            FrameLayout alarmAlertLineView = (FrameLayout) findViewById(R.id.sep_alarm);
            alarmAlertLineView.setVisibility(View.GONE);
            FrameLayout voiceLineView = (FrameLayout) findViewById(R.id.sep_voice);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) voiceLineView.getLayoutParams();
            // The voice separator's top margin is set to 20dp, converted to pixels.
            lp.topMargin = HexCodec.dip2px(this, 20.0F);
            voiceLineView.setLayoutParams(lp);

            RelativeLayout addLayout = (RelativeLayout) findViewById(R.id.lay_add_reset);
            addLayout.setVisibility(View.GONE);
            FrameLayout addLineView = (FrameLayout) findViewById(R.id.seprator_addreset);
            addLineView.setVisibility(View.GONE);
            RelativeLayout upDevLayout = (RelativeLayout) findViewById(R.id.lay_device_update);
            upDevLayout.setVisibility(View.GONE);
            FrameLayout updateLineView = (FrameLayout) findViewById(R.id.sep_update);
            updateLineView.setVisibility(View.GONE);

            FrameLayout devcloudLineView = (FrameLayout) findViewById(R.id.sep_cloud);
            devcloudLineView.setVisibility(View.GONE);

            setStreamPswVisible(false);
        } else {
            FrameLayout apLineView = (FrameLayout) findViewById(R.id.sep_setap);
            apLineView.setVisibility(View.GONE);
        }

    }

    /**
     * Picks the SDK call by the cached version. Versions with Version_PTZGuardAndAp read the LM
     * parameters, and others read brightness; both send the same mode message or the same error
     * code.
     */
    private void loadBrightness() {
        LogUtil.debug("AAAAA", "getDevBrightness version:" + cameraVersion);

        IXmInfoManager intoManager = XmSystemImpl.getInstance().xmGetInfoManager(cameraId);
        if (intoManager.xmIsValidVersionFeature(XmVersionFeature.Version_PTZGuardAndAp, cameraVersion)) {
            infoManager.xmGetLmParam(new OnXmListener<XmLedBright>() {
                @Override
                public void onErr(XmErrInfo xmErrInfo) {
                    handleError(xmErrInfo.errId, xmErrInfo.errCode);
                    sendStatus(StatusHandler.MSG_WHAT_SHOW_ERROR_MSG, StatusHandler.ERRCODE_BRIGHTNESS);
                }

                @Override
                public void onSuc(XmLedBright param) {
                    brightnessKnown = true;
                    sendStatus(StatusHandler.MSG_WHAT_SHOW_BRIGHT_LIGHT_MODE, param.getMode());
                }
            });
        } else {
            infoManager.xmGetBrightness(new OnXmListener<XmLedBright>() {
                @Override
                public void onErr(XmErrInfo xmErrInfo) {
                    handleError(xmErrInfo.errId, xmErrInfo.errCode);
                    sendStatus(StatusHandler.MSG_WHAT_SHOW_ERROR_MSG, StatusHandler.ERRCODE_BRIGHTNESS);
                }

                @Override
                public void onSuc(XmLedBright param) {
                    brightnessKnown = true;
                    sendStatus(StatusHandler.MSG_WHAT_SHOW_BRIGHT_LIGHT_MODE, param.getMode());
                }
            });
        }
    }

    /**
     * Newer firmware, with Version_PTZGuardAndAp, reads the alarm mode arrays, and older firmware
     * reads a single alarm state. StatusHandler repeats the same version check to decide which
     * field of XmAlarmInfo to show.
     */
    private void loadAlarmState() {
        IXmInfoManager intoManager = XmSystemImpl.getInstance().xmGetInfoManager(cameraId);

        if (intoManager.xmIsValidVersionFeature(XmVersionFeature.Version_PTZGuardAndAp, cameraVersion)) { //ai alarm
            xmAccountManager.xmGetInfoManager(cameraId).xmGetSwitchAlarmState(new OnXmListener<XmAlarmInfo>() {
                @Override
                public void onErr(XmErrInfo xmErrInfo) {
                    handleError(xmErrInfo.errId, xmErrInfo.errCode);
                    sendStatus(StatusHandler.MSG_WHAT_SHOW_ERROR_MSG, StatusHandler.ERRCODE_ALARMTYPE);
                }

                @Override
                public void onSuc(XmAlarmInfo xmAlarmInfo) {
                    // This line logs the whole mode and reserve1 arrays.
                    LogUtil.debug("AAAAADeviceSettingActivity", "GetSwitchAlarmState:" + Arrays.toString(xmAlarmInfo.getMode()) + ",rever:" + Arrays.toString(xmAlarmInfo.getReserve1()));
                    sendStatus(StatusHandler.MSG_WHAT_SHOW_ALARM_TYPE, xmAlarmInfo);
                }
            });

        } else {
            xmAccountManager.xmGetInfoManager(cameraId).xmGetAlarmSwitchState(new OnXmListener<XmAlarmInfo>() {
                @Override
                public void onErr(XmErrInfo xmErrInfo) {
                    handleError(xmErrInfo.errId, xmErrInfo.errCode);
                    sendStatus(StatusHandler.MSG_WHAT_SHOW_ERROR_MSG, StatusHandler.ERRCODE_ALARMTYPE);
                }

                @Override
                public void onSuc(XmAlarmInfo xmAlarmInfo) {
                    sendStatus(StatusHandler.MSG_WHAT_SHOW_ALARM_TYPE, xmAlarmInfo);
                }
            });
        }
    }

    /**
     * Versions without Version_MinCloudIPCVersion6 get the storage error icon at once without
     * asking the device. On success the mode is cached for the storage screen and shown.
     */
    private void loadRecordStorageLocation() {
        if (XmSystemImpl.getInstance().xmGetInfoManager(cameraId).xmIsValidVersionFeature(XmVersionFeature.Version_MinCloudIPCVersion6, cameraVersion)) {
            infoManager.xmGetRecordStorageLocation(new OnXmListener<XmRecordStorageLocation>() {
                @Override
                public void onErr(XmErrInfo xmErrInfo) {
                    handleError(xmErrInfo.errId, xmErrInfo.errCode);
                    sendStatus(StatusHandler.MSG_WHAT_SHOW_ERROR_MSG, StatusHandler.ERRCODE_STORAGELOCATION);
                }

                @Override
                public void onSuc(XmRecordStorageLocation location) {
                    recordStorageMode = location.getMode();
                    sendStatus(StatusHandler.MSG_WHAT_SHOW_RECORD_STROAGE_LOCATION, location.getMode());
                }
            });
        } else {
            sendStatus(StatusHandler.MSG_WHAT_SHOW_ERROR_MSG, StatusHandler.ERRCODE_STORAGELOCATION);
        }
    }

    /**
     * Reads the TF cards, then the version, before changing the alarm. Without
     * Version_MinCloudIPCVersion6 and with no card, turning the alarm on is refused: the switch is
     * reverted and a toast shown. Turning it off with no card still goes ahead. Newer firmware
     * skips the card check.
     */
    private void setAlarmSwitch(final boolean isOpen) {
        showLoadingState();
        infoManager.xmGetTFCard(new OnXmListener<List<XmTFCard>>() {
            @Override
            public void onErr(XmErrInfo xmErrInfo) {
                deviceLoadingDone();
                alarmSwitch.setState(!isOpen);
                handleError(xmErrInfo.errId, xmErrInfo.errCode);
            }

            @Override
            public void onSuc(final List<XmTFCard> cards) {
                infoManager.xmGetCameraVersion(new OnXmListener<String>() {
                    @Override
                    public void onErr(XmErrInfo xmErrInfo) {
                        deviceLoadingDone();
                        alarmSwitch.setState(!isOpen);
                        ToastUtil.showShort(DeviceSettingActivity.this, R.string.connect_timeout);
                    }

                    @Override
                    public void onSuc(String s) {
                        deviceLoadingDone();
                        if (!infoManager.xmIsValidVersionFeature(XmVersionFeature.Version_MinCloudIPCVersion6, s)) {
                            if (cards.size() == 0) {
                                if (isOpen) {
                                    alarmSwitch.setState(!isOpen);
                                    ToastUtil.showShort(DeviceSettingActivity.this, R.string.start_alert_failed);
                                    return;
                                }
                            } else if (cards.size() <= 0) {
                                return;
                            }
                        }
                        setAlarmState(isOpen);
                    }
                });
            }
        });
    }

    private void setAlarmState(final boolean isOpen) {
        // The alarm state is sent as 1 for on and 0 for off.
        XmAlarmInfo alarmInfo = new XmAlarmInfo(isOpen ? 1 : 0);
        infoManager.xmSetAlarmSwitchState(alarmInfo, new OnXmSimpleListener() {
            @Override
            public void onErr(XmErrInfo xmErrInfo) {
                handleError(xmErrInfo.errId, xmErrInfo.errCode);
                alarmSwitch.setState(!isOpen);
            }

            @Override
            public void onSuc() {
                Intent intent = new Intent("com.xm.alarmswitchchange");
                intent.putExtra("cameraId", cameraId);
                // On success the app-wide broadcast carries the camera id so other screens can
                // pick up the new alarm state.
                sendBroadcast(intent);
            }
        });
    }

    private void loadBreathLightState() {
        infoManager.xmGetBreathLightState(new OnXmListener<Boolean>() {

            @Override
            public void onErr(XmErrInfo xmErrInfo) {
                handleError(xmErrInfo.errId, xmErrInfo.errCode);
                sendStatus(StatusHandler.MSG_WHAT_SHOW_ERROR_MSG, StatusHandler.ERRCODE_BREATHLIGHT);
            }

            @Override
            public void onSuc(Boolean isLightOpen) {
                sendStatus(StatusHandler.MSG_WHAT_SHOW_BREATH_LIGHT_STATE, isLightOpen);

            }
        });
    }


    /**
     * Reads the screen-band flag from the local database 300 ms later on statusHandler and shows
     * the switch in its stored state. The current account must be non-null when the delayed task
     * runs; if no row exists, the row keeps its placeholder.
     */
    private void loadScreenBandState() {
        statusHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dbDevice = deviceDao.queryByKey(xmAccountManager.xmGetCurAccount().getmUserId(), cameraId);
                if (dbDevice == null) {
                    return;
                }
                if (dbDevice.isScreenBand()) {
                    screenBandLayout.removeAllViews();
                    screenBandLayout.addView(screenBandSwitch);
                    screenBandSwitch.setState(true);
                } else {
                    screenBandLayout.removeAllViews();
                    screenBandLayout.addView(screenBandSwitch);
                    screenBandSwitch.setState(false);
                }
            }
        }, 300);
    }

    /**
     * Does nothing when infoManager is null. A successful read posts the visibility call to
     * uiHandler and sends the track state to the switch row; a failure shows the track error icon.
     */
    private void loadPtzTrackState() {
        if (infoManager != null) {
            infoManager.xmGetPTZTrackSwitchState(new OnXmListener<Boolean>() {

                @Override
                public void onErr(XmErrInfo xmErrInfo) {
                    handleError(xmErrInfo.errId, xmErrInfo.errCode);
                    sendStatus(StatusHandler.MSG_WHAT_SHOW_ERROR_MSG, StatusHandler.ERRCODE_TRACK_SWITCH);
                }

                @Override
                public void onSuc(Boolean isLightOpen) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            setTrackSwitchVisible(true);
                        }
                    });

                    sendStatus(StatusHandler.MSG_WHAT_SHOW_SHAKE_TRACE_STATE, isLightOpen);

                }
            });
        }
    }

    /**
     * Draws the version row in one of three states. With an upgrade file and an upgrade running,
     * it shows the upgrading text and maybe a toast. With a file and no upgrade running, it shows
     * the download icon aligned right. With no file, it shows the newest-firmware text at full
     * width. A null deviceInfo leaves the row untouched.
     */
    private void refreshUpgradeView() {
        if (deviceInfo != null) {
            if (FileNameUtils.isNotEmpty(deviceInfo.getUpgradeFilePath())) {
                if (deviceInfo.isUpgrading()) {
                    //in upgrading
                    versionLayout.removeAllViews();
                    versionLayout.addView(upgradingText);
                    if (deviceInfo.needShowUpgradeTip()) {
                        ToastUtil.showLong(this, R.string.device_upgrading_tip2);
                    }
                } else {
                    //               有升级包
                    versionLayout.removeAllViews();
                    FrameLayout.LayoutParams fullParam = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    fullParam.gravity = Gravity.RIGHT;
                    versionLayout.addView(upgradeDownloadIcon, fullParam);
                }
            } else {
                //       没有升级包
                versionLayout.removeAllViews();
                FrameLayout.LayoutParams fullParam = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                versionLayout.addView(newestFirmwareText, fullParam);
            }
            if (upgradeOnStart) {
                startUpgrade();
                // Cleared after the first start, so later observer refreshes do not start the
                // upgrade again.
                upgradeOnStart = false;
            }
        }
    }

    /**
     * Needs the camera online and an upgrade file path. An offline camera gets a toast, and a
     * missing path does nothing. The upgrading text is shown before the request. On error the
     * download icon returns, and on success a broadcast reports that the upgrade started.
     */
    private void startUpgrade() {
        if (deviceInfo != null) {
            if (deviceInfo.isOnline()) {
                if (FileNameUtils.isNotEmpty(deviceInfo.getUpgradeFilePath())) {
                    versionLayout.removeAllViews();
                    versionLayout.addView(upgradingText);
                    infoManager.xmStartUpgrade(
                            deviceInfo.getUpgradeFilePath(),
                            new OnXmSimpleListener() {
                                @Override
                                public void onErr(XmErrInfo xmErrInfo) {
                                    handleError(xmErrInfo.errId, xmErrInfo.errCode);

                                    statusHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            versionLayout.removeAllViews();
                                            versionLayout
                                                    .addView(upgradeDownloadIcon);
                                        }
                                    });
                                }

                                @Override
                                public void onSuc() {
                                    Intent intent = new Intent();
                                    intent.putExtra(
                                            "device_camera_id",
                                            cameraId);
                                    intent.putExtra("camera_is_upgrading",
                                            true);
                                    intent.setAction("com.pelrelio.camera.start.upgrading");
                                    sendBroadcast(intent);
                                }
                            });
                }
            } else {
                ToastUtil.showShort(this, R.string.camera_is_not_online);
            }
        }
    }

    /**
     * A new dialog is built on each click, and the reboot runs only on confirm.
     */
    private void showRebootDialog() {
        rebootDialog = new MessageDialog(this);
        rebootDialog.setTitle(R.string.dialog_title);
        rebootDialog.setMessage(R.string.reboot_camera_tip);
        rebootDialog.setPositiveButton(R.string.confirm, new ConfirmListener() {

            @Override
            public void onConfirm() {
                rebootCamera();
            }
        });
        rebootDialog.show();
    }

    private void showRenameDialog() {
        renameDialog = new MessageDialog(this);
        renameDialog.setTitle(R.string.name_your_camera);

        // The edit field starts with the name currently shown. The dialog gets a hint string, the
        // number 24, null, and a character-class pattern of punctuation and whitespace.
        renameDialog.setEditMode(true, getResources().getString(R.string.Do_not_support_the_special_characters), 24, null, "[~`!@#$%\\^&*\\(\\)_+=-\\?<>,.;:'\"\n\t\\|\\\\/\\[\\]\\{\\}]").setEditText(deviceNameText.getText().toString()).setConfirmButton(null, new ConfirmListener() {

            @Override
            public void onConfirm() {
                String updeviceName = null;
                // An empty entry falls back to the device UUID as the new name.
                if (!FileNameUtils.isNotEmpty(renameDialog.getEditText())) {
                    updeviceName = xmAccountManager.xmFindDevice(cameraId).getmUuid();
                } else {
                    updeviceName = renameDialog.getEditText();
                }
                // A shared camera is renamed only in the LAN monitor, and only when the monitor is
                // a LanMonitorListener; otherwise nothing happens. Other cameras are renamed
                // through the SDK, and the label changes only after that call succeeds.
                if (deviceInfo.getDevice().getmOwnerType() == 3) {
                    if (deviceMonitor instanceof LanMonitorListener) {
                        ((LanMonitorListener) deviceMonitor).renameDevice(deviceInfo.getDevice().getmCameraId(), updeviceName);
                        sendStatus(StatusHandler.MSG_WHAT_SHOW_DEVICE_NAME, updeviceName);
                    }
                } else {
                    final String finalUpDeviceName = updeviceName;
                    infoManager.xmModifyDeviceName(finalUpDeviceName, new OnXmSimpleListener() {
                        @Override
                        public void onErr(XmErrInfo xmErrInfo) {
                            if (!handleError(xmErrInfo.errId, xmErrInfo.errCode)) {
                                ToastUtil.showShort(DeviceSettingActivity.this, R.string.rename_dev_fail);
                            }
                        }

                        @Override
                        public void onSuc() {
                            sendStatus(StatusHandler.MSG_WHAT_SHOW_DEVICE_NAME, finalUpDeviceName);
                        }
                    });
                }

            }
        });
        renameDialog.show();
    }

    private void exitPage() {
        finish();
        exitAnimation();
    }

    /**
     * Resets every status row to the obtaining text, makes the detail rows unclickable, puts the
     * placeholder texts back in the row containers, and then starts all loads. It is used on
     * create and by the refresh row.
     */
    private void showObtainingState() {
        String obtaining = getResources().getString(R.string.obtaining);
        ledText.setText(obtaining);
        viewText.setText(obtaining);
        breathLightText.setText(obtaining);
        alarmText.setText(obtaining);
        streamPswText.setText(obtaining);
        trackText.setText(obtaining);
        storageLocationText.setText(obtaining);
        alarmClickLayout.setClickable(false);
        viewClickLayout.setClickable(false);
        ledClickLayout.setClickable(false);
        streamPswClickLayout.setClickable(false);
        viewLayout.removeAllViews();
        viewLayout.addView(viewText);
        breathLightLayout.removeAllViews();
        breathLightLayout.addView(breathLightText);
        ledModelLayout.removeAllViews();
        ledModelLayout.addView(ledText);
        alarmSwitchLayout.removeAllViews();
        alarmSwitchLayout.addView(alarmText);
        screenBandLayout.removeAllViews();
        screenBandLayout.addView(screenBandText);
        streamPswLayout.removeAllViews();
        streamPswLayout.addView(streamPswText);
        trackSwitchLayout.removeAllViews();
        trackSwitchLayout.addView(trackText);
        storageLocationLayout.removeAllViews();
        storageLocationLayout.addView(storageLocationText);
        loadDeviceState();
    }

    private void showUnbindDialog() {
        // Shared cameras, owner type 3, are only removed from the LAN monitor. Other cameras are
        // deleted through the account manager.
        unbindDialog = showDialog(R.string.dialog_title, R.string.present_camera_will_be_unbind, null, null, new ConfirmListener() {

            @Override
            public void onConfirm() {
                if (deviceInfo.getDevice().getmOwnerType() == 3) {
                    unbindSharedDevice();
                } else {
                    deleteDevice();

                }
            }
        }, null);
        unbindDialog.show();
    }

    private void deleteRecordFile() {
        // The snapshot sits in the account's camera directory under the camera id. Example: camera
        // 7 maps to that directory plus "/7.jpg"; a missing file is left alone.
        File recordFile = new File(CloudPathUtil.getCameraDir(xmAccountManager.xmGetCurAccount().getmUsername(), cameraId) + File.separator + cameraId + ".jpg");
        if (recordFile.exists()) {
            recordFile.delete();
        }
    }

    private void unbindSharedDevice() {
        // Removes the camera only when the monitor is a LanMonitorListener, then sends the same
        // success message as a server delete.
        if (deviceMonitor instanceof LanMonitorListener) {
            ((LanMonitorListener) deviceMonitor).removeDevice(cameraId);
            sendStatus(StatusHandler.MSG_WHAT_DELETE_CAMERA_SUCCESS, null);
        }
    }

    private void deleteDevice() {
        // The UUID comes from the account manager's device entry. On success the handler deletes
        // the snapshot file and goes back; on failure a toast is shown.
        xmAccountManager.xmDeleteDevice(cameraId, xmAccountManager.xmFindDevice(cameraId).getmUuid(), new OnXmSimpleListener() {

            @Override
            public void onErr(XmErrInfo xmErrInfo) {
                deviceLoadingDone();
                if (!handleError(xmErrInfo.errId, xmErrInfo.errCode)) {
                    ToastUtil.showShort(DeviceSettingActivity.this, R.string.delete_camera_failed);
                }
            }

            @Override
            public void onSuc() {
                deviceLoadingDone();
                sendStatus(StatusHandler.MSG_WHAT_DELETE_CAMERA_SUCCESS, null);
            }
        });

    }

    /**
     * After a successful reboot request the page returns result 1001 and goes back. The nested
     * post runs that step one more pass later on uiHandler's queue.
     */
    private void rebootCamera() {
        if (infoManager == null) {
            return;
        }
        infoManager.xmIpcReboot(new OnXmSimpleListener() {
            @Override
            public void onErr(XmErrInfo xmErrInfo) {
                handleError(xmErrInfo.errId, xmErrInfo.errCode);
            }

            @Override
            public void onSuc() {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                setResult(1001);
                                onBackPressed();
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Takes a pooled Message and queues it to statusHandler, so callbacks on any thread can ask
     * for a row update. obj may be null for messages that carry no value.
     */
    private void sendStatus(int type, Object obj) {
        Message msg = statusHandler.obtainMessage();
        msg.what = type;
        msg.obj = obj;
        msg.sendToTarget();
    }

    /**
     * Always fetches a fresh version and caches it. Only versions with Version_MinCloudIPCVersion6
     * open the storage screen, which is given the last known mode; others get a not-supported
     * toast.
     */
    private void gotoRecordStorageLocation() {
        showLoadingState();
        infoManager.xmGetCameraVersion(new OnXmListener<String>() {


            @Override
            public void onErr(XmErrInfo xmErrInfo) {
                deviceLoadingDone();
                handleError(xmErrInfo.errId, xmErrInfo.errCode);
            }

            @Override
            public void onSuc(final String s) {
                deviceLoadingDone();
                cameraVersion = s;
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (infoManager.xmIsValidVersionFeature(XmVersionFeature.Version_MinCloudIPCVersion6, s)) {
                            Intent it = new Intent(DeviceSettingActivity.this, DeviceStorageLocationSettingActivity.class);
                            it.putExtra("device_camera_id", cameraId);
                            it.putExtra("mode", recordStorageMode);
                            startActivityForResult(it, 0);
                            hideLoadingState();
                        } else {
                            LogUtil.debug("AAAAAEEEEE", "==gotoRecordStorageLocation==  this_device_does_not_support_this_feature");
                            ToastUtil.showShort(DeviceSettingActivity.this, R.string.this_device_does_not_support_this_feature);
                        }
                    }
                });
            }
        });
    }

    /**
     * Same version gate as the storage screen. The cloud screen also receives the "playid" extra
     * from this page's intent, with 0 when that extra is missing.
     */
    private void gotoCloud() {
        showLoadingState();
        infoManager.xmGetCameraVersion(new OnXmListener<String>() {


            @Override
            public void onErr(XmErrInfo xmErrInfo) {
                deviceLoadingDone();
                handleError(xmErrInfo.errId, xmErrInfo.errCode);
            }

            @Override
            public void onSuc(final String s) {
                deviceLoadingDone();
                cameraVersion = s;
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (infoManager.xmIsValidVersionFeature(XmVersionFeature.Version_MinCloudIPCVersion6, s)) {
                            Intent it = new Intent(DeviceSettingActivity.this, DevCloudActivity.class);
                            it.putExtra("device_camera_id", cameraId);
                            it.putExtra("playid", getIntent().getIntExtra("playid", 0));
                            startActivity(it);
                            hideLoadingState();
                        } else {
                            LogUtil.debug("AAAAAEEEEE", "==gotoCloud==  this_device_does_not_support_this_feature");
                            ToastUtil.showShort(DeviceSettingActivity.this, R.string.this_device_does_not_support_this_feature);
                        }
                    }
                });
            }
        });
    }

    private void setTrackSwitchVisible(boolean isVisible) {
    }

    /**
     * A shared owner always hides the row and its separator, whatever the caller asks for.
     */
    private void setStreamPswVisible(boolean isVisible) {
        if (isSharedOwner) {
            isVisible = false;
        }
        final RelativeLayout streamPswLayout = (RelativeLayout) findViewById(R.id.lay_stream_psw);
        final FrameLayout sepLine_psw = (FrameLayout) findViewById(R.id.sep_line_psw);
        if (isVisible) {
            streamPswLayout.setVisibility(View.VISIBLE);
            sepLine_psw.setVisibility(View.VISIBLE);
        } else {
            streamPswLayout.setVisibility(View.GONE);
            sepLine_psw.setVisibility(View.GONE);
        }
    }

    /**
     * Retry path used by loadStatusItem after the version read fails and the Wi-Fi cache state
     * recovers. On a second failure the password row is hidden. On success the version is cached,
     * the install state reloaded, the manager's memory cleared, and the status item applied.
     */
    private void loadCameraVersionForStatus(final int index) {
        infoManager.xmGetCameraVersion(new OnXmListener<String>() {
            @Override
            public void onErr(XmErrInfo errInfo) {
                AppLog.log("checkEncryptionAndShakeTrace fail= onErr" + errInfo.discribe);
                deviceLoadingDone();
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        setTrackSwitchVisible(false);
                        setStreamPswVisible(false);
                    }
                });
            }

            @Override
            public void onSuc(final String s) {
                cameraVersion = s;
                loadInstallState();
                deviceLoadingDone();
                AppLog.log("checkEncryptionAndShakeTrace= onSuc:" + s);
                if (infoManager != null) {
                    infoManager.xmClearMem();
                }
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        applyCameraStatus(s, index);
                    }
                });
            }
        });
    }


    /**
     * Index 0 applies everything: the password row and its encryption read, the track switch when
     * the PTZTrack feature exists, and the storage row. Index 1 handles only the track switch, 2
     * only the password row and 3 only the storage row; the feature check for 1 happens earlier in
     * loadStatusItem.
     */
    private void applyCameraStatus(String cameraVersion, int index) {
        IXmInfoManager intoManager = XmSystemImpl.getInstance().xmGetInfoManager(cameraId);
        switch (index) {
            case 0:
                // The password row shows, and the encryption is read, unless isBelowVersion with
                // argument 0 is true for this version.
                if (VersionUtils.isBelowVersion(0, cameraVersion)) {
                    setStreamPswVisible(false);
                } else {
                    setStreamPswVisible(true);
                    checkEncryption();
                }
                if (VersionUtils.isBelowVersion(1, cameraVersion)
                        || !xmAccountManager.xmCheckFeature(XmFeatureAction.Feature_PTZTrack, cameraId)) {
                    setTrackSwitchVisible(false);
                } else {
                    setTrackSwitchVisible(true);
                    loadPtzTrackState();
                }
                if (intoManager
                        .xmIsValidVersionFeature(
                                XmVersionFeature.Version_MinCloudIPCVersion6, cameraVersion)) {
                    setStorageLocationVisible(true);
                    loadRecordStorageLocation();
                } else {
                    setStorageLocationVisible(false);
                }
                break;
            case 1:
                if (VersionUtils.isBelowVersion(1, cameraVersion)) {
                    setTrackSwitchVisible(false);
                } else {
                    setTrackSwitchVisible(true);
                    loadPtzTrackState();
                }
                break;
            case 2:
                if (VersionUtils.isBelowVersion(0, cameraVersion)) {
                    LogUtil.debug("AAAAA", "showSetPsw===1");
                    setStreamPswVisible(false);
                } else {
                    LogUtil.debug("AAAAA", "showSetPsw===2");
                    setStreamPswVisible(true);
                    checkEncryption();
                }
                break;
            case 3:
                if (intoManager
                        .xmIsValidVersionFeature(
                                XmVersionFeature.Version_MinCloudIPCVersion6, cameraVersion)) {
                    setStorageLocationVisible(true);
                    loadRecordStorageLocation();
                } else {
                    setStorageLocationVisible(false);
                }
                break;
        }
    }

    /**
     * A shared owner always hides the storage row and its separator.
     */
    private void setStorageLocationVisible(boolean isVisible) {
        if (isSharedOwner) {
            isVisible = false;
        }
        final RelativeLayout storageLocationLayout = (RelativeLayout) findViewById(R.id.lay_record_storagelocation);
        final FrameLayout sepLine_storage = (FrameLayout) findViewById(R.id.sep_record_storagelocation);
        if (isVisible) {
            storageLocationLayout.setVisibility(View.VISIBLE);
            sepLine_storage.setVisibility(View.VISIBLE);
        } else {
            storageLocationLayout.setVisibility(View.GONE);
            sepLine_storage.setVisibility(View.GONE);
        }
    }

    /**
     * Returns when the camera is unknown, and for index 1 without the PTZTrack feature. Otherwise
     * it fetches the version and applies the item. If the fetch fails and the Wi-Fi cache state
     * can be recovered, it tries once more through loadCameraVersionForStatus. If not, it hides
     * the rows for that index.
     */
    private void loadStatusItem(final int index) {
        if (deviceInfo == null) {
            return;
        }
        if (index == 1 &&
                !xmAccountManager.xmCheckFeature(XmFeatureAction.Feature_PTZTrack, cameraId)) {
            setTrackSwitchVisible(false);
            return;
        }

        showLoadingState();
        infoManager.xmGetCameraVersion(new OnXmListener<String>() {


            @Override
            public void onErr(XmErrInfo xmErrInfo) {
                deviceLoadingDone();
                // Runs the install-state read on failure too, so the view row gets either its
                // angle or its error icon.
                loadInstallState();
                if (infoManager == null) {
                    return;
                }
                if (infoManager.xmRecoverMemState(XmInfoCacheState.WifiInfo)) {
                    loadCameraVersionForStatus(index);
                } else {


                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            switch (index) {
                                case 0:
                                    setTrackSwitchVisible(false);
                                    LogUtil.debug("AAAAA", "showSetPsw===6");
                                    setStreamPswVisible(false);
                                    setStorageLocationVisible(false);
                                    break;
                                case 1:
                                    setTrackSwitchVisible(false);
                                    break;
                                case 2:
                                    LogUtil.debug("AAAAA", "showSetPsw===7");
                                    setStreamPswVisible(false);
                                    break;
                                case 3:
                                    setStorageLocationVisible(false);
                                    break;

                            }
                        }
                    });
                }


            }

            @Override
            public void onSuc(final String s) {
                // Caches the version before applying, so that checkEncryption and the storage
                // loader, which run after this, use it.
                cameraVersion = s;
                loadInstallState();
                deviceLoadingDone();
                AppLog.log("checkEncryptionAndShakeTrace= onSuc:" + s);
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        applyCameraStatus(s, index);
                    }
                });

            }
        });
    }

    /**
     * Order matters. The account check and the device lookup can end the page early. statusHandler
     * and infoManager must exist before initViews and showObtainingState, because their loaders
     * use both right away.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_device_setting);
        if (xmAccountManager.xmGetCurAccount() == null) {
            finish();
            return;
        }
        cameraId = getIntent().getIntExtra("device_camera_id", 0);
        // When set, the first refreshUpgradeView starts the upgrade without a tap.
        upgradeOnStart = getIntent().getBooleanExtra("INTENT_FROM_UPGRADE", false);
        deviceMonitor = (DeviceMonitorListener) MonitorFactory.getMonitor("TAG_DEV_MONITOR");
        if (deviceMonitor != null) {
            // Added before the lookup below, so later monitor changes reach deviceObserver.
            deviceMonitor.addObserver(deviceObserver);
        }
        deviceDao = DaoManager.getDeviceDao(this);
        deviceInfo = deviceMonitor.getDeviceByCameraId(cameraId);
        if (deviceInfo == null) {
            finish();
            return;
        }
        infoManager = xmAccountManager.xmGetInfoManager(cameraId);
        statusHandler = new StatusHandler(this);
        // The receiver goes through BuildUtils.registerLocalReceiver with both actions that
        // UpgradeReceiver handles.
        upgradeReceiver = new UpgradeReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelrelio.camera.upgrade_result");
        filter.addAction("com.pelrelio.add.changewired.suc");
        BuildUtils.registerLocalReceiver(this, upgradeReceiver, filter);
        initViews();
        showObtainingState();
        registerErrorHandler(this);
    }

    /**
     * Any exception from unregistering the receiver is ignored, so the observer is still removed
     * from the monitor.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            unregisterReceiver(upgradeReceiver);
        } catch (Exception e) {
        }
        if (deviceMonitor != null) {
            deviceMonitor.deleteObserver(deviceObserver);
        }


    }
}
