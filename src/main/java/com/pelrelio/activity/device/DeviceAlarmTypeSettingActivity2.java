/*
 * Lets the user pick which alarm a camera raises (normal, human-shape, or fire) and whether each
 * one sounds, and pushes every change to the device as soon as it is made. At creation it checks
 * PIR and fire feature support, then asynchronously fetches the camera version, which decides
 * whether load and save go through the mode-array interface or the plain on/off switch interface.
 * The shared flag advancedAlarmMode records that choice and is read by the load, save and
 * visibility code. Device callbacks post messages to AlarmTypeHandler, which updates the views and
 * sets the result returned to DeviceSettingActivity with the resulting alarm type code.
 */
package com.pelrelio.activity.device;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.pelrelio.R;
import com.pelrelio.activity.alarm.AlarmAreaSetDetailActivity;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.base.error.ErrorHandler;
import com.pelrelio.myutil.log.AppLog;
import com.pelrelio.myview.AutoFitTextView;
import com.pelrelio.widget.checkBox.CheckGroup;
import com.pelrelio.widget.checkBox.model.CheckGroup2;
import com.pelrelio.widget.switchbtn.PwSwitch;
import com.nordaren.core.model.XmAlarmInfo;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.model.XmFeatureAction;
import com.nordaren.core.model.XmMotionParam;
import com.nordaren.core.model.XmVersionFeature;
import com.nordaren.core.sysInterface.IXmInfoManager;
import com.nordaren.core.sysInterface.OnXmListener;
import com.nordaren.core.sysInterface.OnXmSimpleListener;
import com.nordaren.utils.ToastUtil;
import com.nordaren.utils.handler.WeakHandler;
import com.nordaren.utils.log.LogUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Normal and PIR alarms are kept mutually exclusive by the switch listeners, while fire is
 * independent. Every switch or sound change ends in saveAlarmSettings.
 */
public class DeviceAlarmTypeSettingActivity2 extends BaseActivity implements ErrorHandler {

    LinearLayout normalSoundSwitchLayout;
    LinearLayout pirSoundSwitchLayout;
    LinearLayout fireSoundSwitchLayout;
    LinearLayout alarmMoreLayout;
    private LinearLayout pirAlarmGroup;
    private LinearLayout fireAlarmGroup;
    private AutoFitTextView doneButton;
    private PwSwitch pirAlarmSwitch;
    private PwSwitch normalAlarmSwitch;
    private PwSwitch fireAlarmSwitch;
    private CheckGroup pirAlarmSoundCheckbox;
    private CheckGroup normalAlarmSoundCheckbox;
    private CheckGroup fireAlarmSoundCheckbox;

    /**
     * Shared label list for all three sound option sets: index 0 is "on" and index 1 is "off". The
     * checkbox listeners and the handler depend on this order.
     */
    private ArrayList<CharSequence> alarmTypeLabels;
    private CheckGroup2 pirSoundOptions;
    private CheckGroup2 normalSoundOptions;
    private CheckGroup2 fireSoundOptions;
    /**
     * Read from the "device_camera_id" intent extra, defaulting to 0. It selects the info manager
     * for every device call and is echoed back in the result intent.
     */
    private int cameraId;

    private int alarmMode;  //报警类型：0 关闭，1 普通，2 人形；火光报警开启时再加10
    private boolean advancedAlarmMode = false; //为true时使用报警模式接口并按开关显示声音设置，否则只使用报警开关接口
    /**
     * The three sound flags mirror the on/off checkbox choices. They are written by the checkbox
     * listeners and by MSG_ALARM_MODE_LOADED, and are read only when the advanced mode array is
     * built.
     */
    private boolean pirSoundOn = false;
    private boolean normalSoundOn = false;
    private boolean fireSoundOn = false;
    /**
     * Set only when the version callback succeeds. saveAdvancedAlarmSettings checks the fire-smart
     * version feature against whatever value it holds at save time.
     */
    private String cameraVersion = "";
    /**
     * The handler keeps a weak reference to the activity. All device callbacks reach the views
     * through it rather than touching them directly.
     */
    private AlarmTypeHandler messageHandler = new AlarmTypeHandler(this);
    private boolean pirSupported = false;
    /**
     * Read by MSG_ALARM_MODE_LOADED to force the fire switch off when the device lacks the
     * fire-smart feature.
     */
    private boolean fireSmartSupported = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_alarm_type_setting2);
        alarmTypeLabels = new ArrayList<CharSequence>();
        // A missing extra yields camera id 0, which is then used for every device call on this
        // screen.
        cameraId = getIntent().getIntExtra("device_camera_id", 0);
        initViews();
    }

    private void initViews() {
        setBarTitle(R.string.alarm_type_setting);
        pirAlarmGroup = (LinearLayout) findViewById(R.id.group_pir_alarm);
        fireAlarmGroup = (LinearLayout) findViewById(R.id.group_fire_alarm);

        // The done button is hidden, so saving normally happens as each control changes.
        // onViewClick still handles a click on it by running the same save as saveAlarmSettings.
        doneButton = (AutoFitTextView) findViewWithClick(R.id.btn_common_title_next);   //完成
        doneButton.setVisibility(View.GONE);
        doneButton.setText(getResources().getString(R.string.done));
        doneButton.setOnClickListener(this);
        findViewWithClick(R.id.btn_bar_back);

        pirAlarmSwitch = (PwSwitch) findViewById(R.id.pir_alarm_switch);
        normalAlarmSwitch = (PwSwitch) findViewById(R.id.normal_alarm_switch);
        fireAlarmSwitch = (PwSwitch) findViewById(R.id.fire_alarm_switch);
        pirAlarmSoundCheckbox = (CheckGroup) findViewById(R.id.pir_alarm_sound_checkbox);
        normalAlarmSoundCheckbox = (CheckGroup) findViewById(R.id.normal_alarm_sound_checkbox);
        fireAlarmSoundCheckbox = (CheckGroup) findViewById(R.id.fire_alarm_sound_checkbox);

        // The order matters: "on" must be added first so that checkbox position 0 means sound on.
        alarmTypeLabels.add(getResources().getString(R.string.alarm_switch_on));
        alarmTypeLabels.add(getResources().getString(R.string.alarm_switch_off));

        pirSoundOptions = new CheckGroup2(true);
        normalSoundOptions = new CheckGroup2(true);
        fireSoundOptions = new CheckGroup2(true);

        pirSoundOptions.addTexts(alarmTypeLabels);
        normalSoundOptions.addTexts(alarmTypeLabels);
        fireSoundOptions.addTexts(alarmTypeLabels);

        // Each set starts with index 1 ("off") checked and index 0 cleared, which matches the
        // false sound flags above. The handler repeats the same check and uncheck pair when the
        // device state arrives.
        pirSoundOptions.check(new Integer[]{1});  //选择“关闭”
        pirSoundOptions.uncheck(0);
        normalSoundOptions.check(new Integer[]{1});  //选择“关闭”
        normalSoundOptions.uncheck(0);
        fireSoundOptions.check(new Integer[]{1});  //选择“关闭”
        fireSoundOptions.uncheck(0);

        pirAlarmSoundCheckbox.setOptionWrapper(pirSoundOptions);
        normalAlarmSoundCheckbox.setOptionWrapper(normalSoundOptions);
        fireAlarmSoundCheckbox.setOptionWrapper(fireSoundOptions);

        normalSoundSwitchLayout = (LinearLayout) findViewById(R.id.ll_normal_alarm_sound_switch);
        pirSoundSwitchLayout = (LinearLayout) findViewById(R.id.ll_pir_alarm_sound_switch);
        fireSoundSwitchLayout = (LinearLayout) findViewById(R.id.ll_fire_alarm_sound_switch);
        alarmMoreLayout = (LinearLayout) findViewWithClick(R.id.ll_alarm_more);

        // The type codes passed on are 1 for normal, 2 for PIR and 3 for fire.
        // updateAlarmTypeVisibility branches on these values.
        normalAlarmSwitch.setOnStateChangeListener(new PwSwitch.OnStateChangeListener() {
            @Override
            public void onStateChange(boolean state) {
                updateAlarmTypeVisibility(1, state);
            }
        });
        pirAlarmSwitch.setOnStateChangeListener(new PwSwitch.OnStateChangeListener() {
            @Override
            public void onStateChange(boolean state) {
                updateAlarmTypeVisibility(2, state);
            }
        });
        fireAlarmSwitch.setOnStateChangeListener(new PwSwitch.OnStateChangeListener() {
            @Override
            public void onStateChange(boolean state) {
                updateAlarmTypeVisibility(3, state);
            }
        });


        // Position 0 is the "on" label and any other position counts as off. Each change saves
        // straight away through whichever interface advancedAlarmMode currently selects.
        pirAlarmSoundCheckbox.setOnChangeListener(new CheckGroup.CheckGroupListener() {
            @Override
            public void onCheckChanged(AdapterView<?> parent, View view, int position) {
                if (position == 0) {
                    pirSoundOn = true;
                } else {
                    pirSoundOn = false;
                }
                saveAlarmSettings();
            }
        });
        normalAlarmSoundCheckbox.setOnChangeListener(new CheckGroup.CheckGroupListener() {
            @Override
            public void onCheckChanged(AdapterView<?> parent, View view, int position) {
                if (position == 0) {
                    normalSoundOn = true;
                } else {
                    normalSoundOn = false;
                }
                saveAlarmSettings();
            }
        });
        fireAlarmSoundCheckbox.setOnChangeListener(new CheckGroup.CheckGroupListener() {
            @Override
            public void onCheckChanged(AdapterView<?> parent, View view, int position) {
                if (position == 0) {
                    fireSoundOn = true;
                } else {
                    fireSoundOn = false;
                }
                saveAlarmSettings();
            }
        });

        // Both feature checks run synchronously and only queue show or hide messages.
        // loadCameraVersion replies later and can override advancedAlarmMode and hide the fire
        // group again, so its outcome is the one that sticks.
        refreshPirSupport();
        checkFireSmartFeature();
        loadCameraVersion();


    }

    /**
     * Turning normal on hides the PIR sound row and switches PIR off, and turning PIR on does the
     * reverse. Fire only shows or hides its own sound row. The "more" entry and a save follow
     * every change.
     */
    private void updateAlarmTypeVisibility(int type, boolean state) {

        if (type == 1) {
            if (!state) {
                normalSoundSwitchLayout.setVisibility(View.GONE);
            } else {
                pirSoundSwitchLayout.setVisibility(View.GONE);
                // Sound rows for normal and PIR appear only on the mode-array interface, because
                // the on/off interface carries no sound setting.
                if (advancedAlarmMode) {
                    normalSoundSwitchLayout.setVisibility(View.VISIBLE);
                }

                // Forcing the other switch off keeps a single mode, 1 or 2, in what gets saved.
                pirAlarmSwitch.setState(false);
            }
        } else if (type == 2) {
            if (!state) {
                pirSoundSwitchLayout.setVisibility(View.GONE);
            } else {
                normalSoundSwitchLayout.setVisibility(View.GONE);
                if (advancedAlarmMode) {
                    pirSoundSwitchLayout.setVisibility(View.VISIBLE);
                }
                normalAlarmSwitch.setState(false);
            }
        } else if (type == 3) {
            if (!state) {
                fireSoundSwitchLayout.setVisibility(View.GONE);
            } else {
                // Unlike normal and PIR, the fire sound row is shown without checking
                // advancedAlarmMode. The fire group itself is hidden on the on/off path.
                fireSoundSwitchLayout.setVisibility(View.VISIBLE);
            }
        }
        // The "more" row is refreshed before saving so it reflects the new switch state even when
        // the save fails.
        updateMoreVisibility();
        saveAlarmSettings();
    }

    private void updateMoreVisibility() {
        //任一报警开关打开时才显示“更多”
        LogUtil.debug("AAAAAEEEEE", "normal_switch:" + this.normalAlarmSwitch.getState() + ", pir_switch:" + pirAlarmSwitch.getState() + ", fire_switch:" + fireAlarmSwitch.getState());
        if (this.normalAlarmSwitch.getState() || fireAlarmSwitch.getState() || pirAlarmSwitch.getState()) {
            LogUtil.debug("AAAAAEEEEE", "ll_alarm_more ===> VISIBLE");
            this.alarmMoreLayout.setVisibility(View.VISIBLE);
        } else {
            LogUtil.debug("AAAAAEEEEE", "ll_alarm_more ===> GONE");
            this.alarmMoreLayout.setVisibility(View.GONE);
        }
    }


    @Override
    protected void onViewClick(int id) {
        switch (id) {

            case R.id.btn_common_title_next:  //完成
                LogUtil.debug("AAAAA", "btn_common_title_next===1");
                if (advancedAlarmMode) {
                    saveAdvancedAlarmSettings();
                } else {
                    saveSimpleAlarmSettings();
                }
                break;

            case R.id.btn_bar_back:
                onBackPressed();
                break;
            case R.id.ll_alarm_more:
                openAlarmAreaSetting(cameraId);
                break;

        }
    }


    /**
     * advancedAlarmMode is read at call time, so a save made before the version reply arrives uses
     * the value set by checkFireSmartFeature.
     */
    private void saveAlarmSettings() {
        if (advancedAlarmMode) {
            saveAdvancedAlarmSettings();
        } else {
            saveSimpleAlarmSettings();
        }
    }

    /**
     * Builds a 16-slot mode array in which 0 means off, 1 means on with sound and 2 means on
     * without sound. Slots that are not written stay 0. Normal takes precedence over PIR here. For
     * example, normal on with sound off plus fire on with sound on gives array[0]=2, array[3]=1
     * and alarmMode 11.
     */
    private void saveAdvancedAlarmSettings() {
        XmAlarmInfo xmAlarmInfo = new XmAlarmInfo();
        int[] array = new int[16];
        if (normalAlarmSwitch.getState()) {//普通报警开关
            array[0] = normalSoundOn ? 1 : 2;
            alarmMode = 1;
        } else {

            if (pirAlarmSwitch.getState()) { //人形报警开关
                array[1] = pirSoundOn ? 1 : 2;
                alarmMode = 2;
            } else {
                alarmMode = 0;
            }
        }
        //模式数组：下标0普通报警，1人形报警，3火光报警
        if (fireAlarmGroup.getVisibility() == View.VISIBLE) { //根据火光组可见性判断火光开关是否可见
            // When the fire group is hidden, slot 3 stays 0 and no 10 is added, even if the fire
            // switch is still on.
            if (fireAlarmSwitch.getState()) {
                array[3] = fireSoundOn ? 1 : 2;
                alarmMode = alarmMode + 10;
            } else {
                array[3] = 0;
            }
        }
        LogUtil.debug("AAAAA", "mode:" + array[0] + "," + array[1] + "," + array[3]);
        xmAlarmInfo.setMode(array);
        IXmInfoManager infoManager = xmSystem.xmGetInfoManager(cameraId);
        // When the version lacks this feature, reserve1 is left unset on the info object.
        if (infoManager.xmIsValidVersionFeature(XmVersionFeature.Version_FireSmart, cameraVersion)) {
            int[] reserve1 = new int[4];
            Arrays.fill(reserve1, -1);
            xmAlarmInfo.setReserve1(reserve1);
        }//如果是老版本，就不需要填充报警灵敏度（填充的-1）
        // On success, alarmMode travels in arg1 to the handler, which places it in the activity
        // result. On failure a toast is shown and the result is left as it was.
        infoManager.xmSetSwitchAlarmState(xmAlarmInfo, new OnXmSimpleListener() {
            public void onSuc() {
                Message msg = messageHandler.obtainMessage(AlarmTypeHandler.MSG_ADVANCED_ALARM_MODE_UPDATED);
                msg.arg1 = alarmMode;
                messageHandler.sendMessage(msg);
            }

            public void onErr(XmErrInfo err) {
                handleError(err.errId, err.errCode);
                messageHandler.sendEmptyMessage(AlarmTypeHandler.MSG_OPERATE_ERROR);
            }
        });
    }

    /**
     * The on/off interface carries one state: 0 off, 1 normal, 2 PIR. PIR is checked last, so it
     * would win if both switches were on. Fire and sound choices are not sent, and alarmMode never
     * gets the 10 added.
     */
    private void saveSimpleAlarmSettings() {
        LogUtil.debug("AAAAA", "btn_common_title_next===3");
        XmAlarmInfo alarmInfo = new XmAlarmInfo();
        int state = 0;
        alarmMode = 0;
        if (normalAlarmSwitch.getState()) {
            state = 1;
            alarmMode = 1;
        }
        if (pirAlarmSwitch.getState()) {
            state = 2;
            alarmMode = 2;
        }
        alarmInfo.setState(state);
        LogUtil.debug("AAAAA", "btn_common_title_next===3.1" + " state:" + state);
        IXmInfoManager infoManager = xmSystem.xmGetInfoManager(cameraId);
        infoManager.xmSetAlarmSwitchState(alarmInfo, new OnXmSimpleListener() {
            @Override
            public void onSuc() {
                LogUtil.debug("AAAAA", "btn_common_title_next===3.3");
                Message msg = messageHandler.obtainMessage(AlarmTypeHandler.MSG_SIMPLE_ALARM_MODE_UPDATED);
                msg.arg1 = alarmMode;
                msg.arg2 = 0;
                messageHandler.sendMessage(msg);
            }

            @Override
            public void onErr(XmErrInfo err) {
                LogUtil.debug("AAAAA", "btn_common_title_next===3.2");
                handleError(err.errId, err.errCode);
                messageHandler.sendEmptyMessage(AlarmTypeHandler.MSG_OPERATE_ERROR);
            }
        });
    }

    //打开警戒区域设置
    private void openAlarmAreaSetting(final int DevID) {
        // Fetches the motion parameters and then opens the area detail screen with them and the
        // device id. When the device has the fire-smart feature, it first fetches the alarm state
        // so that reserve1[0] can be passed on as "FireSensitivity". The loading indicator is
        // hidden on every path.
        final IXmInfoManager infoManager1 = xmSystem.xmGetInfoManager(DevID);
        showLoading();
        infoManager1.xmGetMotionParams(new OnXmListener() {

            public void onMotionParamLoaded(final XmMotionParam param) {
                hideLoading();
                // These logs index region up to position 4 and panoramic up to position 3, so
                // shorter arrays throw here before the next screen opens.
                AppLog.log("XmMotionParam param regin{}", param.getRegion()[0] + "--" + param.getRegion()[1] + "--" + param.getRegion()[2] + "--" + param.getRegion()[3] + " " + param.getRegion()[4] + " " + param.getRegion()[4]);
                AppLog.log("XmMotionParam param getPanoranic{}", param.getPanoranic()[0] + "--" + param.getPanoranic()[1] + "--" + param.getPanoranic()[2] + "--" + param.getPanoranic()[3]);
                LogUtil.error("Demo","XmMotionParam"+param.getRegion()[0]+"--"+param.getRegion()[1]+"--"+param.getRegion()[2]+"--"+param.getRegion()[3]);
                if (xmSystem.xmCheckFeature(XmFeatureAction.Feature_FireSmart, DevID)) {
                    infoManager1.xmGetSwitchAlarmState(new OnXmListener() {
                        public void onAlarmInfoLoaded(final XmAlarmInfo xmAlarmInfo) {
                            hideLoading();

                            // This branch starts the next screen through the handler, while the
                            // branch without the fire feature starts it directly from the
                            // callback.
                            messageHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent(DeviceAlarmTypeSettingActivity2.this, AlarmAreaSetDetailActivity.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putSerializable("param", param);
                                    bundle.putInt("device_camera_id", DevID);
                                    // When reserve1 is null, the "FireSensitivity" extra is simply
                                    // omitted and the detail screen gets only the parameters and
                                    // the id.
                                    if (xmAlarmInfo.getReserve1() != null) {
                                        LogUtil.debug("AAAAA", "AlarmAreaSetActivity Reserve1:" + xmAlarmInfo.getReserve1()[0]);
                                        bundle.putInt("FireSensitivity", xmAlarmInfo.getReserve1()[0]);
                                    } else {
                                        LogUtil.debug("AAAAA", "AlarmAreaSetActivity Reserve1 is null!");
                                    }
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                    playStartAnimation();
                                }
                            });
                        }

                        @Override
                        public void onSuc(Object o) {
                            XmAlarmInfo xmAlarmInfo = (XmAlarmInfo) o;
                            onAlarmInfoLoaded(xmAlarmInfo);
                        }

                        @Override
                        public void onErr(XmErrInfo err) {
                            hideLoading();
                            handleError(err.errId, err.errCode);
                        }
                    });
                } else {
                    hideLoading();
                    Intent intent = new Intent(DeviceAlarmTypeSettingActivity2.this, AlarmAreaSetDetailActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("param", param);
                    bundle.putInt("device_camera_id", DevID);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    playStartAnimation();
                }

            }

            public void onSuc(Object o) {
                XmMotionParam xmMotionParam = (XmMotionParam) o;
                onMotionParamLoaded(xmMotionParam);
            }

            public void onErr(XmErrInfo err) {
                hideLoading();
                handleError(err.errId, err.errCode);
            }
        });
    }

    @Override
    public boolean handleError(int error, int detail) {
        return false;
    }

    /**
     * Records PIR support and queues the matching show or hide message for the PIR group. The
     * returned value equals the flag it just set.
     */
    private Boolean refreshPirSupport() {
        if (xmSystem.xmCheckFeature(XmFeatureAction.Feature_PIR, cameraId)) {
            pirSupported = true;
            messageHandler.sendEmptyMessage(AlarmTypeHandler.MSG_SHOW_PIR_OPTION);
            return true;
        } else {
            pirSupported = false;
            messageHandler.sendEmptyMessage(AlarmTypeHandler.MSG_HIDE_PIR_OPTION);
            return false;
        }
    }

    /**
     * Shows the fire group and switches to the mode-array interface when the device has the
     * fire-smart feature. Otherwise it hides the fire group and leaves advancedAlarmMode
     * unchanged.
     */
    private void checkFireSmartFeature() {
        if (xmSystem.xmCheckFeature(XmFeatureAction.Feature_FireSmart, cameraId)) {
            fireSmartSupported = true;
            messageHandler.sendEmptyMessage(AlarmTypeHandler.MSG_SHOW_FIRE_OPTION);
            // This can later be set back to false by loadCameraVersion when the camera version
            // lacks Version_PTZGuardAndAp, which also hides the fire group again. The last writer
            // decides which save and load path is used.
            advancedAlarmMode = true;
            LogUtil.debug("AAAAA", "support Feature_FireSmart");
        } else {
            fireSmartSupported = false;
            messageHandler.sendEmptyMessage(AlarmTypeHandler.MSG_HIDE_FIRE_OPTION);
            LogUtil.debug("AAAAA", "not support Feature_FireSmart");
        }
    }

    /**
     * The version reply picks the interface and then loads the current alarm state through it. On
     * error only a log line is written, so no device state is loaded and advancedAlarmMode keeps
     * the value from checkFireSmartFeature.
     */
    private void loadCameraVersion() {

        final IXmInfoManager infoManager = xmSystem.xmGetInfoManager(cameraId);
        infoManager.xmGetCameraVersion(new OnXmListener() {
            public void onCameraVersionLoaded(String version) {
                cameraVersion = version;
                LogUtil.debug("AAAAA", "version:" + cameraVersion);
                if (infoManager.xmIsValidVersionFeature(XmVersionFeature.Version_PTZGuardAndAp, cameraVersion)) {
                    LogUtil.debug("AAAAA", "new version > V3.05.70");
                    advancedAlarmMode = true;
                    // The load is started through the handler rather than directly from the
                    // version callback.
                    messageHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            loadAdvancedAlarmState();
                        }
                    });
                } else {
                    advancedAlarmMode = false;
                    // The on/off interface has no fire alarm, so the fire switch is not offered.
                    messageHandler.sendEmptyMessage(AlarmTypeHandler.MSG_HIDE_FIRE_OPTION);
                    messageHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            loadSimpleAlarmState();
                        }
                    });
                }
            }

            @Override
            public void onSuc(Object o) {
                String version = (String) o;
                onCameraVersionLoaded(version);
            }

            @Override
            public void onErr(XmErrInfo err) {
                LogUtil.debug("AAAAA", "xmGetWifi onErr");
            }
        });
    }

    /**
     * Only slots 0 (normal), 1 (PIR) and 3 (fire) of the mode array are forwarded, as arg1, arg2
     * and an autoboxed obj. The handler casts obj back to Integer.
     */
    private void loadAdvancedAlarmState() {

        IXmInfoManager infoManager = xmSystem.xmGetInfoManager(cameraId);
        infoManager.xmGetSwitchAlarmState(new OnXmListener() {
            public void onAlarmModeLoaded(XmAlarmInfo info) {
                Message msg = messageHandler.obtainMessage();
                msg.what = AlarmTypeHandler.MSG_ALARM_MODE_LOADED;
                LogUtil.debug("AAAAAEEEEE", "XmAlarmInfo:" + info.getMode()[0] + "," + info.getMode()[1] + "," + info.getMode()[3]);
                msg.arg1 = info.getMode()[0];
                msg.arg2 = info.getMode()[1];
                msg.obj = info.getMode()[3];
                messageHandler.sendMessage(msg);
            }

            @Override
            public void onSuc(Object o) {
                XmAlarmInfo info = (XmAlarmInfo) o;
                onAlarmModeLoaded(info);
            }

            @Override
            public void onErr(XmErrInfo err) {
                LogUtil.debug("AAAAA", "xmGetSwitchAlarmState err");
                handleError(err.errId, err.errCode);
                messageHandler.sendEmptyMessage(AlarmTypeHandler.MSG_OPERATE_ERROR);
            }
        });

    }

    private void loadSimpleAlarmState() {

        IXmInfoManager infoManager = xmSystem.xmGetInfoManager(cameraId);
        infoManager.xmGetAlarmSwitchState(new OnXmListener() {
            // Forwards the single switch state in arg1: 0 off, 1 normal, 2 PIR.
            public void onAlarmSwitchLoaded(XmAlarmInfo alarmInfo) {
                Message msg = messageHandler.obtainMessage();
                msg.what = AlarmTypeHandler.MSG_ALARM_STATE_LOADED;
                msg.arg1 = alarmInfo.getState();
                messageHandler.sendMessage(msg);
            }

            @Override
            public void onSuc(Object o) {
                XmAlarmInfo info = (XmAlarmInfo) o;
                onAlarmSwitchLoaded(info);
            }

            @Override
            public void onErr(XmErrInfo err) {
                LogUtil.debug("AAAAA", "xmGetAlarmSwitchState err");
                handleError(err.errId, err.errCode);
                messageHandler.sendEmptyMessage(AlarmTypeHandler.MSG_OPERATE_ERROR);
            }
        });

    }

    /**
     * An inner, non-static class, so it reads and writes the activity's fields and views directly.
     * activityRef is used only for the result intent, setResult and the toast.
     */
    class AlarmTypeHandler extends WeakHandler<DeviceAlarmTypeSettingActivity2> {

        public static final int MSG_ADVANCED_ALARM_MODE_UPDATED = 105;
        public static final int MSG_SHOW_PIR_OPTION = 101;
        public static final int MSG_HIDE_PIR_OPTION = 102;
        public static final int MSG_SIMPLE_ALARM_MODE_UPDATED = 107;
        public static final int MSG_SHOW_FIRE_OPTION = 103;
        public static final int MSG_HIDE_FIRE_OPTION = 104;

        public static final int MSG_ALARM_MODE_LOADED = 106;
        public static final int MSG_ALARM_STATE_LOADED = 108;
        public static final int MSG_OPERATE_ERROR = 109;

        /**
         * A second weak reference alongside the one the base class receives in the constructor.
         */
        WeakReference<DeviceAlarmTypeSettingActivity2> activityRef;

        public AlarmTypeHandler(DeviceAlarmTypeSettingActivity2 tContext) {
            super(tContext);
            activityRef = new WeakReference<DeviceAlarmTypeSettingActivity2>(tContext);
        }


        @Override
        public void onMessage(DeviceAlarmTypeSettingActivity2 context, Message msg) {


            // Message codes 101 to 109 are all distinct. Any code not listed falls through with no
            // effect.
            switch (msg.what) {
                case MSG_SHOW_PIR_OPTION:
                    pirAlarmGroup.setVisibility(View.VISIBLE);
                    break;
                case MSG_HIDE_PIR_OPTION:
                    pirAlarmGroup.setVisibility(View.GONE);
                    break;

                case MSG_SHOW_FIRE_OPTION:
                    fireAlarmGroup.setVisibility(View.VISIBLE);
                    break;

                case MSG_HIDE_FIRE_OPTION:
                    fireAlarmGroup.setVisibility(View.GONE);
                    break;

                // Slot values follow the save encoding: 0 off, 1 on with sound, 2 on without
                // sound. For example, a mode of {2,0,…,1} turns normal on with sound off and fire
                // on with sound on. Any nonzero normal slot wins over PIR.
                case MSG_ALARM_MODE_LOADED: {

                    if (msg.arg1 != 0) { //普通报警打开
                        normalAlarmSwitch.setState(true);
                        pirAlarmSwitch.setState(false);
                    } else if (msg.arg2 != 0) { // 第二位不为0，就是人形报警打开
                        normalAlarmSwitch.setState(false);
                        pirAlarmSwitch.setState(true);
                    } else {
                        normalAlarmSwitch.setState(false);
                        pirAlarmSwitch.setState(false);
                    }

                    // Only a value of exactly 1 means sound on. A value of 2, or any other value,
                    // leaves the "off" label selected.
                    normalSoundOn = (msg.arg1 == 1);
                    pirSoundOn = (msg.arg2 == 1);

                    normalSoundOptions.check(new Integer[]{normalSoundOn ? 0 : 1});
                    normalSoundOptions.uncheck(normalSoundOn ? 1 : 0);

                    pirSoundOptions.check(new Integer[]{pirSoundOn ? 0 : 1});
                    pirSoundOptions.uncheck(pirSoundOn ? 1 : 0);

                    // Re-setting the option wrappers pushes the new check state to the visible
                    // checkbox groups.
                    normalAlarmSoundCheckbox.setOptionWrapper(normalSoundOptions);
                    pirAlarmSoundCheckbox.setOptionWrapper(pirSoundOptions);

                    // These rows are only ever shown here, never hidden, so a row stays as it was
                    // when its switch is off.
                    if (normalAlarmSwitch.getState()&&advancedAlarmMode) {  //如果打开了普通报警，就显示普通的“声音”
                        normalSoundSwitchLayout.setVisibility(View.VISIBLE);
                    }

                    if (pirAlarmSwitch.getState()&&advancedAlarmMode) {
                        pirSoundSwitchLayout.setVisibility(View.VISIBLE);
                    }

                    // Without the fire-smart feature, fire is forced off no matter what the device
                    // reported in slot 3.
                    if(fireSmartSupported == false){
                        fireAlarmSwitch.setState(false);
                        fireSoundOn = false;
                        fireSoundOptions.check(new Integer[]{1});
                        fireSoundOptions.uncheck(0);
                    }else{
                        if ((Integer) msg.obj == 0) {
                            fireAlarmSwitch.setState(false);
                            fireSoundOn = false;
                            fireSoundOptions.check(new Integer[]{1});
                            fireSoundOptions.uncheck(0);

                        } else if ((Integer) msg.obj == 1) {
                            fireAlarmSwitch.setState(true);
                            fireSoundSwitchLayout.setVisibility(View.VISIBLE);
                            fireSoundOn = true;
                            fireSoundOptions.check(new Integer[]{0});
                            fireSoundOptions.uncheck(1);
                        } else if ((Integer) msg.obj == 2) {
                            fireAlarmSwitch.setState(true);
                            fireSoundSwitchLayout.setVisibility(View.VISIBLE);
                            fireSoundOn = false;
                            fireSoundOptions.check(new Integer[]{1});
                            fireSoundOptions.uncheck(0);
                        } else {
                            updateMoreVisibility();
                            return;
                        }
                    }



                    fireAlarmSoundCheckbox.setOptionWrapper(fireSoundOptions);

                    updateMoreVisibility();
                }
                break;

                // Both switches are cleared first, so a state other than 1 or 2 leaves both alarms
                // off.
                case MSG_ALARM_STATE_LOADED: {
                    normalAlarmSwitch.setState(false);
                    pirAlarmSwitch.setState(false);

                    if (msg.arg1 == 1) {
                        normalAlarmSwitch.setState(true);
                    }

                    if (msg.arg1 == 2) {
                        pirAlarmSwitch.setState(true);
                    }
                    updateMoreVisibility();
                }
                break;

                // Both save paths set result code 3 with the alarm type code and the camera id.
                // The activity is not finished, so each later save replaces the result and the
                // last one is delivered on leaving.
                case MSG_ADVANCED_ALARM_MODE_UPDATED:
                case MSG_SIMPLE_ALARM_MODE_UPDATED: {
                    Intent intent = new Intent(activityRef.get(), DeviceSettingActivity.class);
                    intent.putExtra("alarmtype", msg.arg1);
                    intent.putExtra("device_camera_id", cameraId);
                    activityRef.get().setResult(3, intent);
                }
                break;

                // Shared by every load and save failure, so the toast does not say which operation
                // failed.
                case MSG_OPERATE_ERROR:
                    ToastUtil.showToast(activityRef.get(), R.string.operate_err);
                    break;

            }


        }


    }


}
