/*
 * Lets the user edit a camera's motion-alarm settings: the hours alarms are active, the motion
 * detection sensitivity and, on cameras with the FireSmart feature, a fire sensitivity level. All
 * of these act on one XmMotionParam object read from the launching intent. onCreate reads the
 * intent extras and builds the views only when that object is present. Each preset button and the
 * custom hour popup write begin and end hours into it through setMotionTime, then re-highlight the
 * choice. Saving sends the object to the device, and the "done" path may also send the fire level
 * before it shows a toast and finishes; a region editor can be opened for a result, and its
 * success code is passed back up.
 */
package com.pelrelio.activity.alarm;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pelrelio.R;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.base.error.ErrorHandler;
import com.pelrelio.myview.AutoFitTextView;
import com.pelrelio.widget.myScrollView.LevelScrollView;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Implements NumberPicker.Formatter so that format pads the hours in both pickers and in the
 * custom range label. Implements ErrorHandler so that it can register itself in onCreate.
 */
public class AlarmAreaSetDetailActivity extends BaseActivity implements NumberPicker.Formatter, ErrorHandler {

    /**
     * Holds the activity through WeakHandler, and onMessage only delegates to the base class. The
     * save paths use it only through post, to run their toast-and-finish step.
     */
    private class ActivityHandler extends WeakHandler<AlarmAreaSetDetailActivity> {
        public ActivityHandler(AlarmAreaSetDetailActivity instance) {
            super(instance);
        }

        @Override
        public void onMessage(AlarmAreaSetDetailActivity activity, Message msg) {
            super.onMessage(activity, msg);
        }
    }

    /**
     * Read from the "device_camera_id" extra, defaulting to 0. It selects the info manager and is
     * used in feature checks and the region-editor intent.
     */
    private int cameraId;
    /**
     * Shared, mutable settings object. Every preset, picker and level listener writes into it, and
     * both save methods send it as is.
     */
    private XmMotionParam motionParam;
    private ActivityHandler handler;
    private Button defaultButton;
    private ImageView defaultIcon;
    private TextView defaultTimeText;
    /**
     * Filled in initViews in a fixed order (day, night, all day, custom). highlightTimeButton only
     * works on buttons in this list.
     */
    private List<Button> timeButtons;
    private View popupView;
    private AutoFitTextView doneText;
    
    private LevelScrollView motionLevelScroll;
    private LevelScrollView fireLevelScroll;
    private PopupWindow timePickerPopup;
    private Button dayButton;
    private Button nightButton;
    private Button allDayButton;
    private ImageView dayIcon;
    private ImageView nightIcon;
    private ImageView allDayIcon;
    private IXmInfoManager infoManager;
    /**
     * Hours from 0 to 24. The night preset stores a begin hour greater than the end hour (18 to
     * 8), so the range passes midnight.
     */
    private int beginTime;
    private int endTime;
    private TextView dayInfoText;
    private TextView nightInfoText;
    private TextView allDayInfoText;
    /**
     * Starts from the "FireSensitivity" extra and changes only through the fire level view. It is
     * sent to the device only by saveMotionParams.
     */
    private int fireSensitivity;
    private XmAlarmInfo alarmInfo;

    /**
     * Returns false for every error, so each onErr branch in the save methods falls through to the
     * generic operate_err toast.
     */
    @Override
    public boolean handleError(int errorId, int value) {
        return false;
    }
    
    /**
     * Paints the target button with the normal colour and every other listed button with the
     * disabled colour. Example: for nightButton, night gets the normal colour and day, all-day and
     * custom get the disabled one, and because custom is among the others its range label is
     * hidden. A target not in timeButtons changes nothing.
     */
    private void highlightTimeButton(Button targetButton) {
        for (int index = 0; index < timeButtons.size(); index++) {
            if (timeButtons.contains(targetButton)) {
                if (timeButtons.get(index).equals(targetButton)) {
                    targetButton.setBackgroundColor(getResources().getColor(R.color.color_btn_normal));
                } else {
                    if (timeButtons.get(index).equals(defaultButton)) {
                        defaultTimeText.setVisibility(View.INVISIBLE);
                    }
                    timeButtons.get(index).setBackgroundColor(getResources().getColor(R.color.color_btn_disable));
                }
            }
        }
    }
    
    /**
     * Gives the matching icon its highlight drawable and the other three their plain drawables.
     * Only one branch can match, and an image other than the four changes nothing.
     */
    private void highlightTimeIcon(ImageView imageView) {
        if (imageView.equals(dayIcon)) {
            dayIcon.setBackground(getResources().getDrawable(R.drawable.dayhighlight));
            allDayIcon.setBackground(getResources().getDrawable(R.drawable.allday));
            nightIcon.setBackground(getResources().getDrawable(R.drawable.night));
            defaultIcon.setBackground(getResources().getDrawable(R.drawable.custom));
        }
        if (imageView.equals(allDayIcon)) {
            dayIcon.setBackground(getResources().getDrawable(R.drawable.day));
            allDayIcon.setBackground(getResources().getDrawable(R.drawable.alldayhighlight));
            nightIcon.setBackground(getResources().getDrawable(R.drawable.night));
            defaultIcon.setBackground(getResources().getDrawable(R.drawable.custom));
        }
        if (imageView.equals(nightIcon)) {
            dayIcon.setBackground(getResources().getDrawable(R.drawable.day));
            allDayIcon.setBackground(getResources().getDrawable(R.drawable.allday));
            nightIcon.setBackground(getResources().getDrawable(R.drawable.nighthighlight));
            defaultIcon.setBackground(getResources().getDrawable(R.drawable.custom));
        }
        if (imageView.equals(defaultIcon)) {
            dayIcon.setBackground(getResources().getDrawable(R.drawable.day));
            allDayIcon.setBackground(getResources().getDrawable(R.drawable.allday));
            nightIcon.setBackground(getResources().getDrawable(R.drawable.night));
            defaultIcon.setBackground(getResources().getDrawable(R.drawable.customhighlight));
        }
    }

    /**
     * The four buttons must be added to timeButtons before refreshTimeSelection runs, since
     * highlighting goes through that list. onCreate calls this only when motionParam is non-null.
     */
    private void initViews() {
        setBarTitle(R.string.alarm);
        bindClickView(R.id.btn_bar_back);
        bindClickView(R.id.btn_alarm_set);
        bindClickView(R.id.next);
        dayInfoText = (TextView) findViewById(R.id.alarm_time_day_info);
        // These fixed labels show the same hours that the preset listeners below write.
        dayInfoText.setText("08:00 - 18:00");
        nightInfoText = (TextView) findViewById(R.id.alarm_time_night_info);
        nightInfoText.setText("18:00 - 08:00");
        allDayInfoText = (TextView) findViewById(R.id.alarm_time_all_day_info);
        allDayInfoText.setText("00:00 - 24:00");
        doneText = (AutoFitTextView) findViewById(R.id.btn_common_title_next);
        doneText.setVisibility(View.VISIBLE);
        doneText.setText(getResources().getString(R.string.done));
        doneText.setOnClickListener(this);
        dayButton = (Button) findViewById(R.id.btn_day);
        nightButton = (Button) findViewById(R.id.btn_night);
        allDayButton = (Button) findViewById(R.id.btn_all_day);
        defaultButton = (Button) findViewById(R.id.btn_default);
        defaultTimeText = (TextView) findViewById(R.id.tv_default);
        dayIcon = (ImageView) findViewById(R.id.iv_day);
        nightIcon = (ImageView) findViewById(R.id.iv_night);
        allDayIcon = (ImageView) findViewById(R.id.iv_allday);
        defaultIcon = (ImageView) findViewById(R.id.iv_default);
        timeButtons.add(dayButton);
        timeButtons.add(nightButton);
        timeButtons.add(allDayButton);
        timeButtons.add(defaultButton);
        dayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Updates both the fields and motionParam, then highlights. Selecting a preset
                // does not save anything; only the save actions in onViewClick send it.
                beginTime = 8;
                endTime = 18;
                setMotionTime(beginTime, endTime);
                highlightTimeButton(dayButton);
                highlightTimeIcon(dayIcon);
            }
        });
        nightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Begin 18 and end 8 are stored as is, a range that crosses midnight rather than
                // an inverted error.
                beginTime = 18;
                endTime = 8;
                setMotionTime(beginTime, endTime);
                highlightTimeButton(nightButton);
                highlightTimeIcon(nightIcon);
            }
        });
        
        allDayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                beginTime = 0;
                // All day uses 24 as the end hour, the top of the pickers' 0 to 24 range.
                endTime = 24;
                setMotionTime(beginTime, endTime);
                highlightTimeButton(allDayButton);
                highlightTimeIcon(allDayIcon);
            }
        });
        
        defaultButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Changes no hours itself. The popup's confirm button writes them, and its dismiss
                // listener re-runs refreshTimeSelection, so after a cancel the highlight goes back
                // to whatever motionParam already holds.
                highlightTimeButton(defaultButton);
                highlightTimeIcon(defaultIcon);
                showTimePicker();
            }
        });
        
        refreshTimeSelection();
        initLevelViews();
        initTimePicker();
    }
    
    /**
     * Does nothing when motionParam is null. Callers have already updated the beginTime and
     * endTime fields either way.
     */
    private void setMotionTime(int beginTime, int endTime) {
        if (motionParam != null) {
            motionParam.setBeginTime(beginTime);
            motionParam.setEndTime(endTime);
        }
    }
    
    /**
     * Maps the stored hours onto a preset by checking exact pairs in order, and anything else
     * selects custom. Example: begin 9 and end 17 match no preset, so custom is highlighted and
     * the label reads "09:00 -17:00".
     */
    private void refreshTimeSelection() {

        if (motionParam == null) {
            return;
        }

        if (motionParam.getBeginTime() == 8 && motionParam.getEndTime() == 18) {
            highlightTimeButton(dayButton);
            highlightTimeIcon(dayIcon);
        } else if (motionParam.getBeginTime() == 18 && motionParam.getEndTime() == 8) {
            highlightTimeButton(nightButton);
            highlightTimeIcon(nightIcon);
        } else if (motionParam.getBeginTime() == 0 && motionParam.getEndTime() == 24) {
            highlightTimeButton(allDayButton);
            highlightTimeIcon(allDayIcon);
        } else if (motionParam.getBeginTime() == 8 && motionParam.getEndTime() == 18) {
            highlightTimeButton(nightButton);
            highlightTimeIcon(nightIcon);
        } else {
            highlightTimeButton(defaultButton);
            highlightTimeIcon(defaultIcon);
            defaultTimeText.setVisibility(View.VISIBLE);
            // Built from the two hours through format. Begin 7 and end 22 gives "07:00 -22:00".
            defaultTimeText.setText(format(motionParam.getBeginTime())+":00 -" + format(motionParam.getEndTime()) + ":00");
        }
    }
    
    private void initTimePicker() {
        // The popup and its pickers are built once here and reused each time the custom button
        // opens it.
        popupView = LayoutInflater.from(this).inflate(R.layout.timerpicker_popupwindoe, null);
        timePickerPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final NumberPicker startPicker = (NumberPicker) popupView.findViewById(R.id.timepicker_start);
        final NumberPicker endPicker = (NumberPicker) popupView.findViewById(R.id.timepicker_end);
        final Button sureButton = (Button) popupView.findViewById(R.id.time_set_sure);
        final Button cancelButton = (Button) popupView.findViewById(R.id.time_set_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing leads to the dismiss listener below, which restores the window alpha
                // and re-syncs the highlight.
                if (timePickerPopup.isShowing()) 
                    timePickerPopup.dismiss();
            }
        });
        sureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Takes both picker values as they stand. A start of 20 and an end of 6 is
                // accepted and stored like the night preset.
                beginTime = startPicker.getValue();
                endTime = endPicker.getValue();
                setMotionTime(beginTime, endTime);
                // Shows the label at once. The dismiss that follows then runs
                // refreshTimeSelection, which may instead highlight a preset if the chosen hours
                // match one, for example 8 and 18.
                defaultTimeText.setVisibility(View.VISIBLE);
                defaultTimeText.setText(format(beginTime)+":00 -" + format(endTime) + ":00");
                if (timePickerPopup.isShowing())
                    timePickerPopup.dismiss();
            }
        });
        // A 0 to 24 range in both pickers, so the all-day end hour of 24 can be chosen. The
        // formatter pads the values shown, for example 5 appears as "05".
        startPicker.setMaxValue(24);
        startPicker.setMinValue(0);
        endPicker.setMaxValue(24);
        endPicker.setMinValue(0);
        startPicker.setFormatter(this);
        endPicker.setFormatter(this);
        timePickerPopup.setFocusable(true);
        timePickerPopup.setOutsideTouchable(false);
        timePickerPopup.update();
        timePickerPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Undoes the 0.7 dim that showTimePicker sets. Because confirm and cancel both
                // dismiss, this runs on either path.
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 1f; 
                getWindow().setAttributes(lp);
                refreshTimeSelection();
            }
        });
    }
    
    private void showTimePicker() {
        // Anchored to motionLevelScroll's window, centred and shifted 20 pixels on y. That view
        // exists by now because initLevelViews runs in initViews before any click.
        timePickerPopup.showAtLocation(motionLevelScroll, Gravity.CENTER, 0, 20);
        getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Dims the whole activity window while the popup is open. onDismiss restores it to 1.
        lp.alpha = 0.7f; // dim the background
        getWindow().setAttributes(lp);
    }
    
    private void initLevelViews() {
        motionLevelScroll = (LevelScrollView) findViewById(R.id.mLevel_pick);
        // The version query is asynchronous, so the code after this call runs first. Any hiding of
        // the motion level row happens later, when a callback arrives.
        final IXmInfoManager manager = xmSystem.xmGetInfoManager(cameraId);
        manager.xmGetCameraVersion(new OnXmListener<String>() {

            @Override
            public void onSuc(String s) {
                // Picks one of two state queries by firmware feature. The newer query hides the
                // motion level row when the first mode entry is 0; the older one hides it when the
                // camera has the PIR feature and the state is 2.
                if (manager.xmIsValidVersionFeature(XmVersionFeature.Version_PTZGuardAndAp, s)) {
                    manager.xmGetSwitchAlarmState(new OnXmListener<XmAlarmInfo>() {
                        @Override
                        public void onSuc(final XmAlarmInfo xmAlarmInfo) {
                            // Stored whichever query answers, but the save paths build their own
                            // XmAlarmInfo rather than reading this field.
                            alarmInfo = xmAlarmInfo;
                            // The view changes are posted through uiHandler rather than made
                            // directly inside the device callback.
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // A null mode array leaves the row visible, and so does an
                                    // error from any of these queries, since every onErr here is
                                    // empty.
                                    if (xmAlarmInfo.getMode() == null) {
                                        return;
                                    }
                                    if (xmAlarmInfo.getMode()[0] == 0) {
                                        motionLevelScroll.setVisibility(View.INVISIBLE);
                                        findViewById(R.id.iv_level_title).setVisibility(View.INVISIBLE);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onErr(XmErrInfo xmErrInfo) {

                        }
                    });
                } else {
                    manager.xmGetAlarmSwitchState(new OnXmListener<XmAlarmInfo>() {
                        @Override
                        public void onSuc(final XmAlarmInfo xmAlarmInfo) {
                            alarmInfo = xmAlarmInfo;
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (xmSystem.xmCheckFeature(XmFeatureAction.Feature_PIR, cameraId) && xmAlarmInfo.getState() == 2) {
                                        motionLevelScroll.setVisibility(View.INVISIBLE);
                                        findViewById(R.id.iv_level_title).setVisibility(View.INVISIBLE);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onErr(XmErrInfo xmErrInfo) {

                        }
                    });
                }
            }

            @Override
            public void onErr(XmErrInfo xmErrInfo) {

            }
        });
        motionLevelScroll.setLevel(5);
        // motionParam is non-null here in practice, because initViews is reached only when it is
        // set.
        if (motionParam != null) {
            motionLevelScroll.setCurrentLevel(motionParam.getDetectionSense());
        }
        motionLevelScroll.setOnSelectListener(new LevelScrollView.OnSelectListener() {
            @Override
            public void onSelect(int level) {
                // Writes the level straight into motionParam with no null check. This relies on
                // the same precondition that initViews runs only with a non-null motionParam.
                motionParam.setDetectionSense(level);
            }
        });

        final TextView fireTv = (TextView) findViewById(R.id.tv_fire);
        fireLevelScroll = (LevelScrollView) findViewById(R.id.mLevel_pick_fire);
        // The fire row is shown only for cameras with the FireSmart feature. Otherwise it is GONE,
        // and fireSensitivity keeps the value from the intent extra.
        if (xmSystem.xmCheckFeature(XmFeatureAction.Feature_FireSmart, cameraId)) {
            fireTv.setVisibility(View.VISIBLE);
            fireLevelScroll.setVisibility(View.VISIBLE);
            fireLevelScroll.setLevel(3);
            fireLevelScroll.setCurrentLevel(fireSensitivity);
            fireLevelScroll.setOnSelectListener(new LevelScrollView.OnSelectListener() {
                @Override
                public void onSelect(int level) {
                    fireSensitivity = level;
                }
            });
        } else {
            fireTv.setVisibility(View.GONE);
            fireLevelScroll.setVisibility(View.GONE);
        }
    }
    
    /**
     * Chains the calls: send motionParam, then on success read the camera version, then, when the
     * firmware supports FireSmart, send an alarm state carrying fireSensitivity. Loading is shown
     * first and hidden on each success and error exit, and the screen finishes only after the last
     * step succeeds.
     */
    private void saveMotionParams() {
        showLoading();
        infoManager.xmSetMotionParams(new OnXmSimpleListener() {

            @Override
            public void onSuc() {
                infoManager.xmGetCameraVersion(new OnXmListener<String>() {
                    @Override
                    public void onSuc(String s) {
                        if (infoManager.xmIsValidVersionFeature(XmVersionFeature.Version_FireSmart, s)) {
                            // A new XmAlarmInfo is built: a 16-entry mode array all set to 100,
                            // and a 4-entry reserve1 array set to -1 except its first entry, which
                            // carries fireSensitivity.
                            final XmAlarmInfo alarmInfo1 = new XmAlarmInfo();
                            int[] modes = new int[16];
                            Arrays.fill(modes, 100);
                            alarmInfo1.setMode(modes);
                            int[] reserves = new int[4];
                            Arrays.fill(reserves, -1);
                            reserves[0] = fireSensitivity;
                            alarmInfo1.setReserve1(reserves);
                            infoManager.xmSetSwitchAlarmState(alarmInfo1, new OnXmSimpleListener() {

                                @Override
                                public void onSuc() {
                                    hideLoading();
                                    // The toast, finish and exit animation run through the
                                    // activity's handler rather than directly in the device
                                    // callback.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            ToastUtil.showToast(getActivityContext(), R.string.area_set_success);
                                            finish();
                                            playExitAnimation();
                                        }
                                    });
                                }

                                @Override
                                public void onErr(XmErrInfo arg0) {
                                    hideLoading();
                                    if (!handleError(arg0.errId, arg0.errCode)) {
                                        ToastUtil.showToast(AlarmAreaSetDetailActivity.this, R.string.operate_err);
                                    }
                                }
                            });
                        } else {
                            // Firmware without the FireSmart feature skips the second request, but
                            // the screen still reports success and closes.
                            hideLoading();
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    ToastUtil.showToast(getActivityContext(), R.string.area_set_success);
                                    finish();
                                    playExitAnimation();
                                }
                            });
                        }

                    }

                    @Override
                    public void onErr(XmErrInfo xmErrInfo) {
                        hideLoading();
                        if (!handleError(xmErrInfo.errId, xmErrInfo.errCode)) {
                            ToastUtil.showToast(AlarmAreaSetDetailActivity.this, R.string.operate_err);
                        }
                    }
                });
            }

            @Override
            public void onErr(XmErrInfo arg0) {
                hideLoading();
                if (!handleError(arg0.errId, arg0.errCode)) {
                    ToastUtil.showToast(AlarmAreaSetDetailActivity.this, R.string.operate_err);
                }
            }
        }, motionParam);
    }

    /**
     * Sends only motionParam, with no loading indicator and no fire sensitivity. It finishes on
     * success the same way.
     */
    private void saveMotionParamsBasic() {
        infoManager.xmSetMotionParams(new OnXmSimpleListener() {

            @Override
            public void onSuc() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.showToast(getActivityContext(), R.string.area_set_success);
                        finish();
                        playExitAnimation();
                    }
                });
            }

            @Override
            public void onErr(XmErrInfo arg0) {
                if (!handleError(arg0.errId, arg0.errCode)) {
                    ToastUtil.showToast(AlarmAreaSetDetailActivity.this, R.string.operate_err);
                }
            }
        }, motionParam);
    }

    @Override
    protected void onViewClick(int id) {
        switch (id) {
            case R.id.btn_bar_back:
                onBackPressed();
                break;
            case R.id.btn_common_title_next:
                saveMotionParams();
                break;
            case R.id.next:
                saveMotionParamsBasic();
                break;
            // The region page answers 100001 when it saved, which onActivityResult passes on.
            case R.id.btn_alarm_set:
                Intent intent = new Intent(this, AlarmAreaSetShowActivity.class);
                // Hands the same motionParam and camera id to the region editor. Request code 1001
                // is the one onActivityResult checks.
                intent.putExtra("param", motionParam);
                intent.putExtra("device_camera_id", cameraId);
                startActivityForResult(intent, 1001);
                break;
            default:
                break;
        }
    }
    
    /**
     * Left-pads values below 10 with a zero. For example 8 becomes "08", while 18 and 24 are
     * unchanged.
     */
    @Override
    public String format(int value) {
        String tmpStr = String.valueOf(value);
        if (value < 10) {
            tmpStr = "0" + tmpStr;
        }
        return tmpStr;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request or result codes are ignored. On a region-editor success this screen relays
        // 100001 to its own caller and closes without sending motionParam again.
        if (requestCode == 1001 && resultCode == 100001) {
            setResult(100001);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The layout is set before the account check, so a missing account closes the screen
        // before any field or listener is set up.
        setContentView(R.layout.activity_alarm_area_set_detail);
        if (xmSystem.xmGetCurAccount() == null) {
            finish();
            return;
        }

        handler = new ActivityHandler(this);
        cameraId = getIntent().getIntExtra("device_camera_id", 0);
        // Must exist before initViews, which adds the four time buttons to it.
        timeButtons = new ArrayList<Button>();
        infoManager = xmSystem.xmGetInfoManager(cameraId);
        motionParam = (XmMotionParam)getIntent().getSerializableExtra("param");
        fireSensitivity = getIntent().getIntExtra("FireSensitivity", 0);
        LogUtil.debug("AAAAA","AlarmAreaSetDetailActivity FireSensitivity:" + fireSensitivity);

        // Without a "param" extra no views are wired. The screen shows the bare layout with no
        // click handling, though the error handler below is still registered.
        if (motionParam != null)
            initViews();

        registerErrorHandler(this);
        LogUtil.debug("AAAAAEEEEE","this is AlarmAreaSetDetailActivity");
    }
}
