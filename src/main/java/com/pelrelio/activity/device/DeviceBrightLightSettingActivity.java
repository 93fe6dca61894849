/*
 * Lets the user pick a camera LED control mode (0 manual, 1 auto, 2 infrared, 3 timer) and writes
 * it back to the device. onCreate reads the camera id and firmware version from the intent and
 * builds the views. loadBrightness then asks the device for its current setting; its callback
 * stores it in ledBright, mode and brightValue and posts message 0, which marks the current mode
 * and fills the infrared-time and timer fields. Row taps change mode and the checkmarks, and a
 * shared hour/minute popup edits the timer times. Done puts the choice into ledBright and sends it
 * by one of two API paths, chosen by version; success posts message 1, which returns the mode to
 * the caller and closes the screen.
 */
package com.pelrelio.activity.device;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelrelio.R;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.base.error.ErrorHandler;
import com.pelrelio.myutil.log.AppLog;
import com.pelrelio.myview.AutoFitTextView;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.model.XmFeatureAction;
import com.nordaren.core.model.XmLedBright;
import com.nordaren.core.model.XmVersionFeature;
import com.nordaren.core.sysInterface.IXmInfoManager;
import com.nordaren.core.sysInterface.OnXmListener;
import com.nordaren.core.sysInterface.OnXmSimpleListener;
import com.nordaren.utils.ToastUtil;
import com.nordaren.utils.log.LogUtil;

import java.lang.ref.WeakReference;

/**
 * Implements NumberPicker.Formatter so that format() pads both popup pickers. Implements
 * ErrorHandler so it can register itself as the error handler in onCreate.
 */
public class DeviceBrightLightSettingActivity extends BaseActivity implements NumberPicker.Formatter, ErrorHandler {
    private LinearLayout timerSettingLayout;
    private LinearLayout infraredSettingLayout;
    private AutoFitTextView titleText;
    LinearLayout infraredLayout;
    LinearLayout timerLayout;
    private Button infraredButton;
    private Button beginButton;
    private Button endButton;
    Button timeSureButton;
    Button timeCancelButton;
    /**
     * Despite its name, this seek bar only drives the infrared time shown on infraredButton, in
     * steps of 30, as onProgressChanged shows.
     */
    private SeekBar brightSeekBar;

    private ImageView autoIcon;
    private ImageView manualIcon;
    private ImageView infraredIcon;
    private ImageView timerIcon;
    private PopupWindow infraredPopup;
    private PopupWindow timerPopup;
    private View popupView;
    /**
     * Holds the hour, 0–23. endPicker holds the minute, 0–59. The begin and end popups share both
     * pickers.
     */
    private NumberPicker startPicker;
    private NumberPicker endPicker;
    private TextView popupTitle;
    private TextView toLabel;
    /**
     * Mode code as shown by the handler's message 0. It stays -1 until the device replies or the
     * user taps a row. The row handlers compare against it to skip re-selecting the current mode.
     */
    private int mode = -1;

    /**
     * Passed to xmIsValidVersionFeature to choose between the multi-value LM parameter calls and
     * the older single brightness calls.
     */
    private String version;

    /**
     * The device's current LED setting. It stays null when loading fails. Done changes it in place
     * through sendLedData and then sends this same object back.
     */
    private XmLedBright ledBright;

    /**
     * Brightness read from the device: values[0] on the newer path (50 when the array is null), or
     * getValue() on the older path. It becomes values[0] for auto, infrared and timer saves.
     */
    private int brightValue;

    /**
     * Created in onCreate on the main thread, so every message it handles runs on the main thread.
     * SDK callbacks route their view updates through it.
     */
    private BrightLightHandler handler;
    /**
     * Per-camera keys in this file hold the saved infrared time and the timer begin and end, each
     * suffixed with cameraId.
     */
    SharedPreferences prefs;
    private int cameraId;

    /**
     * Built fresh on each Done. Slot 0 is brightness, slot 1 the infrared time, and slots 2 and 3
     * the timer begin and end in seconds; unused slots stay zero.
     */
    private int[] values;

    /**
     * Holds the activity only through a WeakReference, so messages still queued after the screen
     * closes do not keep it alive.
     */
    private static class BrightLightHandler extends Handler {
        WeakReference<DeviceBrightLightSettingActivity> activityRef;

        BrightLightHandler(DeviceBrightLightSettingActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void dispatchMessage(Message msg) {
            // The reference is checked once per message, before handleMessage runs. A collected
            // activity just drops the message.
            if (null == activityRef.get()) {
                return;
            }
            super.dispatchMessage(msg);
        }

        @Override
        public void handleMessage(Message msg) {
            // Message codes: 0 device setting loaded (obj = mode), 1 save finished (obj = mode), 2
            // set infrared steps (arg1), 3 begin time and 4 end time (arg1 hour, arg2 minute).
            switch (msg.what) {
                case 0:
                    // Row visibility and field values are set before the selected checkmark.
                    // msg.obj is an Integer mode, unboxed by the casts below. A mode outside 0–3
                    // leaves no checkmark set here.
                    activityRef.get().updateModeVisibility();
                    activityRef.get().refreshModeValues();
                    if ((int) msg.obj == 0)
                        activityRef.get().manualIcon.setVisibility(View.VISIBLE);
                    else if ((int) msg.obj == 1)
                        activityRef.get().autoIcon.setVisibility(View.VISIBLE);
                    else if ((int) msg.obj == 2) {
                        activityRef.get().infraredIcon.setVisibility(View.VISIBLE);
                        activityRef.get().infraredSettingLayout.setVisibility(View.VISIBLE);
                    } else if ((int) msg.obj == 3) {
                        activityRef.get().timerIcon.setVisibility(View.VISIBLE);
                        activityRef.get().timerSettingLayout.setVisibility(View.VISIBLE);
                    }
                    break;
                case 1:
                    // The caller receives RESULT_CANCELED with the saved mode under
                    // DATA_RESULT_MODE.
                    Intent intent = new Intent(activityRef.get(), DeviceSettingActivity.class);
                    intent.putExtra("DATA_RESULT_MODE", (int) msg.obj);
                    activityRef.get().setResult(Activity.RESULT_CANCELED, intent);
                    activityRef.get().finish();
                    activityRef.get().finishTransition();
                    break;
                case 2:
                    // arg1 counts 30-unit steps. For example, arg1 = 3 shows "90" and sets
                    // progress 14, which onProgressChanged maps back to (14/5+1)*30 = 90.
                    activityRef.get().infraredButton.setText("" + msg.arg1 * 30);
                    activityRef.get().brightSeekBar.setProgress(msg.arg1 * 5 - 1);
                    break;
                case 3:
                    // format pads each part, so hour 7 and minute 5 become "07:05". This is the
                    // same text layout that parseTime and the btn_begin handler split on ':'.
                    activityRef.get().beginButton.setText("" + activityRef.get().format(msg.arg1) + ":"
                            + activityRef.get().format(msg.arg2));
                    break;
                case 4:
                    activityRef.get().endButton.setText("" + activityRef.get().format(msg.arg1) + ":"
                            + activityRef.get().format(msg.arg2));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_bright_light_setting);
        // With no current account the screen closes at once, and the return keeps initViews and
        // the device query from running.
        if (xmSystem.xmGetCurAccount() == null) {
            this.finish();
            return;
        }
        prefs = this.getSharedPreferences("SHAREDPERENCES_NAME", MODE_PRIVATE);
        // Falls back to camera id 0 when the extra is missing. The id selects the info manager and
        // suffixes every preference key.
        cameraId = getIntent().getIntExtra("device_camera_id", 0);
        version = getIntent().getStringExtra("version");
        handler = new BrightLightHandler(this);
        // Errors passed to the base class are routed to this class's handleError, which returns
        // false.
        setErrorHandler(this);
        initViews();
    }

    private void initViews() {
        setBarTitle(R.string.led_control_mode);
        // The title bar's next button serves as Done. Its clicks reach onClick through the
        // btn_common_title_next case.
        titleText = (AutoFitTextView) findViewById(R.id.btn_common_title_next);
        titleText.setText(this.getResources().getString(R.string.done));
        titleText.setVisibility(View.VISIBLE);
        titleText.setOnClickListener(this);
        infraredLayout = (LinearLayout) findViewById(R.id.lay_infrared);
        timerLayout = (LinearLayout) findViewById(R.id.lay_timer);

        // The ids bound here are among those onClick switches on.
        bindClick(R.id.lay_auto);
        bindClick(R.id.lay_manul);
        bindClick(R.id.lay_infrared);
        bindClick(R.id.lay_timer);
        bindClick(R.id.btn_bar_back);
        bindClick(R.id.btn_begin);
        bindClick(R.id.btn_end);

        autoIcon = (ImageView) findViewById(R.id.iv_auto);
        manualIcon = (ImageView) findViewById(R.id.iv_amnul);
        infraredIcon = (ImageView) findViewById(R.id.iv_infrared);
        timerIcon = (ImageView) findViewById(R.id.iv_timer);
        infraredSettingLayout = (LinearLayout) findViewById(R.id.set_infrared);
        timerSettingLayout = (LinearLayout) findViewById(R.id.set_timer);

        infraredButton = (Button) findViewById(R.id.btn_set_infrared);
        // 90 matches both the seek bar's start position below and the preference default in
        // refreshModeValues.
        infraredButton.setText("90");
        beginButton = (Button) findViewById(R.id.btn_begin);
        endButton = (Button) findViewById(R.id.btn_end);
        brightSeekBar = (SeekBar) findViewById(R.id.seekbar);

        // Progress 10 maps to (10/5+1)*30 = 90, so the bar agrees with the "90" default text.
        brightSeekBar.setProgress(10);
        brightSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // every 5 steps of progress add 30 to the infrared time
                int v = (progress / 5 + 1) * 30;
                infraredButton.setText(v + "");
            }
        });
        // loadBrightness returns immediately and delivers its result later through handler message
        // 0. The popup is built synchronously, so it exists before any click.
        loadBrightness();
        initTimerPopup();
    }

    // seconds -> "HH:mm"
    private String formatSeconds(int value) {
        String hours = format((value / 60) / 60);
        String minutes = format((value / 60) % 60);
        return hours + ":" + minutes;
    }

    private void loadBrightness() {
        // Devices with this version feature use the LM parameter call, whose values array carries
        // brightness, infrared time and timer times. Others use the single-value brightness call.
        if (xmSystem.xmGetInfoManager(cameraId)
                .xmIsValidVersionFeature(XmVersionFeature.Version_PTZGuardAndAp, version)) {
            xmSystem.xmGetInfoManager(cameraId).xmGetLmParam(new OnXmListener() {
                @Override
                public void onSuc(Object object) {
                    // onBrightLoaded is a plain helper inside the listener, not an override. It is
                    // called only from onSuc.
                    onBrightLoaded((XmLedBright) object);
                }

                @Override
                public void onErr(XmErrInfo errInfo) {
                    // On failure, mode 0 is posted so the manual row is shown. ledBright stays
                    // null, so refreshModeValues stops early and Done reports an error.
                    handleError(errInfo.errId, errInfo.errCode);
                    Message msg = handler.obtainMessage(0);
                    msg.obj = 0;
                    handler.sendMessage(msg);
                }

                public void onBrightLoaded(XmLedBright value) {
                    ledBright = value;
                    mode = value.getMode();
                    // In this format values[0] is the brightness. A missing array falls back to
                    // 50.
                    brightValue = value.getValues() == null ? 50 : value.getValues()[0];
                    LogUtil.debug("AAAAA", "====value====:" + brightValue);
                    // Views are not touched here. The handler applies the mode on the main thread.
                    Message msg = handler.obtainMessage(0);
                    msg.obj = value.getMode();
                    handler.sendMessage(msg);
                }
            });
        } else {
            xmSystem.xmGetInfoManager(cameraId).xmGetBrightness(new OnXmListener() {
                @Override
                public void onSuc(Object object) {
                    onBrightLoaded((XmLedBright)object);
                }

                @Override
                public void onErr(XmErrInfo errInfo) {
                    handleError(errInfo.errId,errInfo.errCode);
                    Message msg = handler.obtainMessage(0);
                    msg.obj = 0;
                    handler.sendMessage(msg);
                }

                public void onBrightLoaded(XmLedBright value) {
                    ledBright = value;
                    mode = value.getMode();
                    // The older format carries one brightness value. If its values array is null,
                    // refreshModeValues keeps the preference defaults.
                    brightValue = value.getValue();
                    Message msg = handler.obtainMessage(0);
                    msg.obj = value.getMode();
                    handler.sendMessage(msg);
                }
            });
        }
    }

    private void initTimerPopup() {
        LayoutInflater inflater = LayoutInflater.from(this);
        // The popup is inflated once and reused for both the begin and the end time. It fills the
        // screen width and wraps its content height.
        popupView = inflater.inflate(R.layout.timerpicker_popupwindoe, null);
        timerPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        startPicker = (NumberPicker) popupView.findViewById(R.id.timepicker_start);
        endPicker = (NumberPicker) popupView.findViewById(R.id.timepicker_end);
        timeSureButton = (Button) popupView.findViewById(R.id.time_set_sure);
        timeCancelButton = (Button) popupView.findViewById(R.id.time_set_cancel);
        popupTitle = (TextView) popupView.findViewById(R.id.tv_title);
        toLabel = (TextView) popupView.findViewById(R.id.tv_to);

        // The label sits between the hour and minute pickers.
        toLabel.setText(":");

        timeCancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (timerPopup.isShowing())
                    timerPopup.dismiss();
            }
        });
        // Ranges keep the pickers to valid clock values, 0–23 hours and 0–59 minutes, so parseTime
        // never sees an out-of-range part from this popup.
        startPicker.setMaxValue(23);
        startPicker.setMinValue(0);
        endPicker.setMaxValue(59);
        endPicker.setMinValue(0);
        startPicker.setFormatter(this);
        endPicker.setFormatter(this);

        // The popup must be focusable for the pickers to take input.
        timerPopup.setFocusable(true);
        timerPopup.setOutsideTouchable(false);
        timerPopup.update();

        // This undoes the 0.7 dimming that showPopupWindow applies, however the popup is
        // dismissed.
        timerPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            // 在dismiss中恢复透明度
            public void onDismiss() {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 1f;
                getWindow().setAttributes(lp);
            }
        });
    }

    /**
     * Each row click calls this before showing its own checkmark and panel, so at most one mode
     * appears selected.
     */
    private void hideAllModes() {
        autoIcon.setVisibility(View.INVISIBLE);
        manualIcon.setVisibility(View.INVISIBLE);
        infraredIcon.setVisibility(View.INVISIBLE);
        timerIcon.setVisibility(View.INVISIBLE);
        infraredSettingLayout.setVisibility(View.GONE);
        timerSettingLayout.setVisibility(View.GONE);
    }

    /**
     * The timer row needs the version feature. The infrared row also needs the PIR feature on this
     * camera. Without the version feature both rows are hidden.
     */
    private void updateModeVisibility() {
        if (xmSystem.xmGetInfoManager(cameraId)
                .xmIsValidVersionFeature(XmVersionFeature.Version_PTZGuardAndAp, version)) {
            timerLayout.setVisibility(View.VISIBLE);
            if (xmSystem.xmCheckFeature(XmFeatureAction.Feature_PIR, cameraId))
                infraredLayout.setVisibility(View.VISIBLE);
            else
                infraredLayout.setVisibility(View.GONE);
        } else {
            timerLayout.setVisibility(View.GONE);
            infraredLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Preference values go in first as fallbacks. Device values then override them when the array
     * is present and the mode matches.
     */
    private void refreshModeValues() {
        if (ledBright == null)
            return;
        // Defaults are 90 for the infrared time and 0 (shown as "00:00") for both timer times.
        int value = prefs.getInt("LedBrightPirTime_" + cameraId, 90);
        int tb = prefs.getInt("LedBrightRecordTimeBegin_" + cameraId, 0);
        int te = prefs.getInt("LedBrightRecordTimeEnd_" + cameraId, 0);

        infraredButton.setText("" + value);
        // This inverts the seek bar mapping: 90 gives 90/30*5-5 = 10, and 180 gives 25, which
        // onProgressChanged turns back into 180.
        brightSeekBar.setProgress(value / 30 * 5 - 5);

        beginButton.setText("" + formatSeconds(tb));
        endButton.setText("" + formatSeconds(te));

        // Without the device array the preference values stay on screen.
        if (ledBright.getValues() == null) {
            LogUtil.debug("AAAAA", "mLedBright.getValues()==null");
            return;
        }

        // In infrared mode values[1] holds the infrared time, shown as text and mapped onto the
        // seek bar like the preference value above.
        if (ledBright.getMode() == 2) {
            LogUtil.debug("AAAAA", "PirMode value[1]" + ledBright.getValues()[1]);
            infraredButton.setText("" + ledBright.getValues()[1]);
            brightSeekBar.setProgress(ledBright.getValues()[1] / 30 * 5 - 5);
        }

        // In timer mode values[2] and values[3] are seconds since midnight, as formatSeconds reads
        // them.
        if (ledBright.getMode() == 3) {
            LogUtil.debug("AAAAA", "TimerMode value[2-3]" + ledBright.getValues()[2] + "," + ledBright.getValues()[3]);
            beginButton.setText("" + formatSeconds(ledBright.getValues()[2]));
            endButton.setText("" + formatSeconds(ledBright.getValues()[3]));
        }
    }

    @Override
    public String format(int value) {
        String tmpStr = String.valueOf(value);
        if (value < 10) {
            tmpStr = "0" + tmpStr;
        }
        return tmpStr;
    }

    /**
     * titleText only supplies the window to show on. The popup is centred, and the activity is
     * dimmed to 0.7 alpha until onDismiss restores 1.
     */
    private void showPopupWindow(PopupWindow pop) {
        pop.showAtLocation(titleText, Gravity.CENTER, 0, 0);
        WindowManager m = getWindowManager();
        Display d = m.getDefaultDisplay();
        WindowManager.LayoutParams p = getWindow().getAttributes();
        p.alpha = 0.7f;
        getWindow().setAttributes(p);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_bar_back:
                onBackPressed();
                break;
            case R.id.btn_common_title_next:
                AppLog.log("AAAAA =====BrightLightSetting=====1");
                // A save is attempted only if some mode's checkmark is visible. Otherwise the
                // screen just closes (see the else branch).
                if (autoIcon.getVisibility() == View.VISIBLE || manualIcon.getVisibility() == View.VISIBLE
                        || infraredIcon.getVisibility() == View.VISIBLE || timerIcon.getVisibility() == View.VISIBLE) {
                    AppLog.log("AAAAA =====BrightLightSetting=====2");
                    // A null ledBright means loading failed, so there is no object to change and
                    // send.
                    if (ledBright == null) {
                        ToastUtil.show(this, R.string.operate_err);
                        onBackPressed();
                        return;
                    }

                    AppLog.log("AAAAA =====BrightLightSetting=====3");
                    SharedPreferences.Editor editor = prefs.edit();
                    values = new int[6];

                    AppLog.log("AAAAA =====BrightLightSetting=====4 m_mode:" + mode);
                    // Manual mode takes its brightness from the ManualModeBrightness preference,
                    // default 50.
                    if (mode == 0) {
                        values[0] = prefs.getInt("ManualModeBrightness", 50);
                    }
                    if (mode == 1)
                        values[0] = brightValue < 50 ? 50 : brightValue;
                    if (mode == 2) {
                        values[0] = brightValue;
                        // Reads the displayed infrared time and stores it under this camera's key,
                        // so refreshModeValues can show it next time.
                        values[1] = Integer.valueOf(infraredButton.getText().toString());
                        editor.putInt("LedBrightPirTime_" + cameraId, values[1]);
                    }
                    if (mode == 3) {
                        values[0] = brightValue;
                        // parseTime turns the button text into seconds: "07:30" becomes 27000.
                        values[2] = parseTime(beginButton.getText().toString());
                        values[3] = parseTime(endButton.getText().toString());
                        editor.putInt("LedBrightRecordTimeBegin_" + cameraId, values[2]);
                        editor.putInt("LedBrightRecordTimeEnd_" + cameraId, values[3]);
                    }
                    // commit writes synchronously, so the preferences are stored before any device
                    // request starts.
                    editor.commit();
                    AppLog.log("AAAAA =====BrightLightSetting=====5");
                    // This writes mode and values into ledBright itself, so the xmSetLmParam call
                    // below sends the user's choice.
                    sendLedData(mode, values);
                    if (ledBright == null) {
                        ToastUtil.show(this, R.string.operate_err);
                        onBackPressed();
                    } else {
                        LogUtil.debug("AAAAA", "version:" + version);
                        AppLog.log("AAAAA =====BrightLightSetting=====6 version:" + version);
                        if (ledBright != null && ledBright.getValues() != null) {
                            AppLog.log("AAAAA =====BrightLightSetting=====6.0"
                                    + " length:" + ledBright.getValues().length
                                    + ",mode:" + ledBright.getMode()
                                    + ",value:" + ledBright.getValue()
                            );
                            // Newer devices take the whole object in one call. Success posts
                            // message 1 with the mode and broadcasts the ledvalue.changed action.
                            if (xmSystem.xmGetInfoManager(cameraId).xmIsValidVersionFeature(
                                    XmVersionFeature.Version_PTZGuardAndAp, version)) {
                                xmSystem.xmGetInfoManager(cameraId).xmSetLmParam(ledBright, new OnXmSimpleListener() {
                                    @Override
                                    public void onSuc() {
                                        AppLog.log("AAAAA =====BrightLightSetting=====6.2");
                                        Message msg = handler.obtainMessage(1);
                                        msg.obj = mode;
                                        handler.sendMessage(msg);
                                        Intent i = new Intent();
                                        i.setAction("com.pelrelio.camera.ledvalue.changed");
                                        sendBroadcast(i);
                                    }

                                    @Override
                                    public void onErr(XmErrInfo errInfo) {
                                        AppLog.log("AAAAA =====BrightLightSetting=====6.1");
                                        // handleError here returns false, so every failure shows
                                        // the generic error toast, and the screen stays open.
                                        if (handleError(errInfo.errId, errInfo.errCode) == false) {
                                            ToastUtil.show(DeviceBrightLightSettingActivity.this, R.string.operate_err);
                                        }
                                    }
                                });

                            } else {
                                // In this branch only the auto and manual checkmarks lead to a
                                // request. The visible icon, not the mode field, picks which one.
                                if (autoIcon.getVisibility() == View.VISIBLE) {
                                    // Auto is set as mode 1 first. setAutoBrightness then handles
                                    // the brightness floor and the close.
                                    xmSystem.xmGetInfoManager(cameraId).xmSetBrightnessMode(1, new OnXmSimpleListener() {

                                        @Override
                                        public void onSuc() {
                                            AppLog.log("AAAAA =====BrightLightSetting=====6.4");
                                            setAutoBrightness();
                                        }

                                        @Override
                                        public void onErr(XmErrInfo errInfo) {
                                            AppLog.log("AAAAA =====BrightLightSetting=====6.3");
                                            if (handleError(errInfo.errId, errInfo.errCode) == false) {
                                                ToastUtil.show(DeviceBrightLightSettingActivity.this, R.string.operate_err);
                                            }
                                        }

                                    });
                                } else if (manualIcon.getVisibility() == View.VISIBLE) {
                                    // Manual is set as mode 0 first. The brightness is written
                                    // only after the mode change succeeds.
                                    xmSystem.xmGetInfoManager(cameraId).xmSetBrightnessMode(0, new OnXmSimpleListener() {

                                        @Override
                                        public void onSuc() {
                                            AppLog.log("AAAAA =====BrightLightSetting=====6.6");
                                            // Uses the same ManualModeBrightness preference and
                                            // default of 50 that filled values[0].
                                            xmSystem.xmGetInfoManager(cameraId).xmSetBrightness(
                                                    prefs.getInt("ManualModeBrightness", 50), new OnXmSimpleListener() {

                                                        @Override
                                                        public void onSuc() {
                                                            AppLog.log("AAAAA =====BrightLightSetting=====6.8");
                                                            Message msg = handler.obtainMessage(1);
                                                            msg.obj = 0;
                                                            handler.sendMessage(msg);
                                                            Intent i = new Intent();
                                                            i.setAction("com.pelrelio.camera.ledvalue.changed");
                                                            sendBroadcast(i);
                                                        }

                                                        @Override
                                                        public void onErr(XmErrInfo errInfo) {
                                                            AppLog.log("AAAAA =====BrightLightSetting=====6.7");
                                                            if (handleError(errInfo.errId, errInfo.errCode) == false) {
                                                                ToastUtil.show(DeviceBrightLightSettingActivity.this,
                                                                        R.string.operate_err);
                                                            }
                                                        }
                                                    });

                                        }

                                        @Override
                                        public void onErr(XmErrInfo errInfo) {
                                            AppLog.log("AAAAA =====BrightLightSetting=====6.5");
                                            if (handleError(errInfo.errId, errInfo.errCode) == false) {
                                                ToastUtil.show(DeviceBrightLightSettingActivity.this, R.string.operate_err);
                                            }
                                        }

                                    });
                                }
                            }
                        } else {
                            AppLog.log("AAAAA =====BrightLightSetting=====6.0"
                                    + " mLedBright.getValues()==null"
                                    + ",mode:" + ledBright.getMode()
                                    + ",value:" + ledBright.getValue()
                            );
                            // With no values array nothing is sent, and the screen goes back.
                            onBackPressed();
                        }
                    }
                } else {
                    // No mode is selected, so the screen closes with no result data.
                    setResult(RESULT_CANCELED);
                    finish();
                    finishTransition();
                }
                break;
            case R.id.lay_auto:
                // Tapping the already selected row changes nothing. The same early return appears
                // in the next three cases.
                if (mode == 1)
                    return;
                hideAllModes();
                autoIcon.setVisibility(View.VISIBLE);
                mode = 1;
                break;
            case R.id.lay_manul:
                if (mode == 0)
                    return;
                hideAllModes();
                manualIcon.setVisibility(View.VISIBLE);
                mode = 0;
                break;
            case R.id.lay_infrared:
                if (mode == 2)
                    return;
                hideAllModes();
                infraredIcon.setVisibility(View.VISIBLE);
                infraredSettingLayout.setVisibility(View.VISIBLE);
                mode = 2;
                break;
            case R.id.lay_timer:
                if (mode == 3)
                    return;
                hideAllModes();
                timerIcon.setVisibility(View.VISIBLE);
                timerSettingLayout.setVisibility(View.VISIBLE);
                mode = 3;
                break;
            case R.id.btn_set_infrared:
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showPopupWindow(infraredPopup);
                    }
                });
                break;
            case R.id.btn_begin:
                // The sure button is pointed at startListener, so the picked time goes to the
                // begin button. The pickers are preloaded from the button's "HH:mm" text.
                popupTitle.setText(this.getResources().getString(R.string.set_timer_on));
                timeSureButton.setOnClickListener(startListener);
                String[] time = beginButton.getText().toString().split(":");
                int hour = Integer.valueOf(time[0]);
                int min = Integer.valueOf(time[1]);
                startPicker.setValue(hour);
                endPicker.setValue(min);

                // Posting defers the popup until this click has finished dispatching.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showPopupWindow(timerPopup);
                    }
                });

                break;
            case R.id.btn_end:
                popupTitle.setText(getResources().getString(R.string.set_timer_off));
                // Same popup, but endListener sends the result to the end button instead.
                timeSureButton.setOnClickListener(endListener);
                String[] ltime = endButton.getText().toString().split(":");
                int lhour = Integer.valueOf(ltime[0]);
                int lmin = Integer.valueOf(ltime[1]);
                startPicker.setValue(lhour);
                endPicker.setValue(lmin);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showPopupWindow(timerPopup);
                    }
                });
                break;
        }
    }

    /**
     * Changes ledBright in place, and does nothing when it is null. The array is stored as given,
     * so later writes to values also reach ledBright.
     */
    private void sendLedData(int mode, int[] values) {
        LogUtil.debug("AAAAA", "sendData :mode=" + mode + ",values[0]=" + values[0]);
        if (ledBright == null) {
            return;
        }
        ledBright.setMode(mode);
        ledBright.setValues(values);
    }

    // raises the brightness to at least 50 after switching to auto mode
    private void setAutoBrightness() {
        // Kept final so the nested callbacks can reuse the same manager for the follow-up write.
        final IXmInfoManager infoManager = xmSystem.xmGetInfoManager(cameraId);
        infoManager.xmGetBrightness(new OnXmListener() {
            public void onBrightLoaded(XmLedBright value) {
                if (value.getValue() < 50) {
                    infoManager.xmSetBrightness(50, new OnXmSimpleListener() {
                        @Override
                        public void onSuc() {
                            Message msg = handler.obtainMessage(1);
                            msg.obj = 1;
                            handler.sendMessage(msg);
                            Intent i = new Intent();
                            i.setAction("com.pelrelio.camera.ledvalue.changed");
                            sendBroadcast(i);
                        }

                        @Override
                        public void onErr(XmErrInfo errInfo) {
                            Message msg = handler.obtainMessage(1);
                            msg.obj = 1;
                            handler.sendMessage(msg);
                        }

                    });
                } else {
                    Message msg = handler.obtainMessage(1);
                    msg.obj = 1;
                    handler.sendMessage(msg);
                }

            }

            @Override
            public void onErr(XmErrInfo errInfo) {
                Message msg = handler.obtainMessage(1);
                msg.obj = 1;
                handler.sendMessage(msg);
            }

            @Override
            public void onSuc(Object object) {
                onBrightLoaded((XmLedBright)object);
            }

        });
    }

    // "HH:mm" -> seconds
    private int parseTime(String time) {
        String[] times = time.split(":");
        return Integer.valueOf(times[0]) * 60 * 60 + Integer.valueOf(times[1]) * 60;
    }

    /**
     * Sure handler for the begin time. It closes the popup and posts message 3 with hour and
     * minute, and the handler formats them onto beginButton.
     */
    private View.OnClickListener startListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (timerPopup.isShowing())
                timerPopup.dismiss();
            int start = startPicker.getValue();
            int end = endPicker.getValue();
            Message msg = handler.obtainMessage();
            msg.what = 3;
            msg.arg1 = start;
            msg.arg2 = end;
            handler.sendMessage(msg);
        }
    };

    /**
     * Sure handler for the end time. It mirrors startListener but posts message 4, which updates
     * endButton.
     */
    private View.OnClickListener endListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (timerPopup.isShowing())
                timerPopup.dismiss();
            int start = startPicker.getValue();
            int end = endPicker.getValue();
            Message msg = handler.obtainMessage();
            msg.what = 4;
            msg.arg1 = start;
            msg.arg2 = end;
            handler.sendMessage(msg);
        }
    };

    /**
     * Registered in onCreate. Returning false makes each caller show its own error toast, and the
     * load path fall back to manual mode.
     */
    @Override
    public boolean handleError(int msgId, int errorCode) {
        return false;
    }
}
