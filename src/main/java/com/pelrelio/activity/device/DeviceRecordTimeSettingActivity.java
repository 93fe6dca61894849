/*
 * Lets the user pick a camera's recording window from three fixed ranges (08–18, 18–08, 00–24) or
 * a custom hour range chosen in a popup, then sends it to the device. onCreate binds the views and
 * asks the device manager for the current XmRecordTime. The loaded value is matched against the
 * fixed ranges to highlight one button and icon. Every button tap and the popup's confirm rewrite
 * the shared recordTime field through setTimeRange, and the done button sends that field back to
 * the device, closing the screen whether the save succeeds or fails.
 */
package com.pelrelio.activity.device;

import android.os.Bundle;
import android.os.Handler;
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
import com.pelrelio.myutil.log.AppLog;
import com.pelrelio.myview.AutoFitTextView;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.model.XmRecordTime;
import com.nordaren.core.sysInterface.OnXmListener;
import com.nordaren.core.sysInterface.OnXmSimpleListener;
import com.nordaren.utils.ToastUtil;
import com.nordaren.utils.log.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class DeviceRecordTimeSettingActivity extends BaseActivity implements NumberPicker.Formatter {

    /**
     * Created when the activity is constructed, so it posts to the looper of the thread that
     * builds the activity; loadRecordTime uses it to run the selection refresh there.
     */
    private Handler handler = new Handler();

    private TextView dayInfoText;
    private TextView nightInfoText;
    private TextView allDayInfoText;
    private TextView defaultTimeText;

    private Button dayButton;
    private Button nightButton;
    private Button allDayButton;
    private Button defaultButton;

    private ImageView dayImage;
    private ImageView nightImage;
    private ImageView allDayImage;
    private ImageView defaultImage;

    private AutoFitTextView doneText;

    private int cameraId;

    /**
     * Holds the four range buttons in a fixed order (day, night, all day, custom), so
     * highlightTimeButton can grey out every button except the chosen one.
     */
    private List<Button> timeButtons;

    /**
     * The range that will be saved. It stays null until the device reply arrives or a range is
     * chosen, and the done button checks for that.
     */
    XmRecordTime recordTime;

    /**
     * Converts whole hours to seconds, so 8 and 18 become 28800 and 64800. An end below the begin,
     * as in the night range 18 to 8, is stored as given. The object is created on first use, so a
     * choice made before the load finishes still has somewhere to go.
     */
    private void setTimeRange(int beginHour, int endHour) {
        if (recordTime == null) {
            recordTime = new XmRecordTime();
        }
        recordTime.setBegin_time(beginHour * 60 * 60);
        recordTime.setEnd_time(endHour * 60 * 60);
    }

    private PopupWindow timePopup;

    /**
     * Gives the chosen button the normal colour and the other three the disabled colour.
     * Unselecting the custom button also hides its range text. A button that is not in timeButtons
     * makes the loop return on its first pass, so nothing changes.
     */
    private void highlightTimeButton(Button button) {
        for (int i = 0; i < timeButtons.size(); i++) {
            if (timeButtons.contains(button)) {
                if (timeButtons.get(i).equals(button)) {
                    button.setBackgroundColor(getResources().getColor(R.color.color_btn_normal));
                } else {
                    if (timeButtons.get(i).equals(defaultButton)) {
                        defaultTimeText.setVisibility(View.INVISIBLE);
                    }
                    timeButtons.get(i).setBackgroundColor(getResources().getColor(R.color.color_btn_disable));
                }
            } else {
                return;
            }
        }
    }

    /**
     * Always sets all four icons, swapping in the highlight drawable only for the matching one, so
     * the previous highlight never lingers.
     */
    private void highlightTimeImage(ImageView image) {
        if (image.equals(dayImage)) {
            dayImage.setBackground(getResources().getDrawable(R.drawable.dayhighlight));
            allDayImage.setBackground(getResources().getDrawable(R.drawable.allday));
            nightImage.setBackground(getResources().getDrawable(R.drawable.night));
            defaultImage.setBackground(getResources().getDrawable(R.drawable.custom));
        }
        if (image.equals(allDayImage)) {
            dayImage.setBackground(getResources().getDrawable(R.drawable.day));
            allDayImage.setBackground(getResources().getDrawable(R.drawable.alldayhighlight));
            nightImage.setBackground(getResources().getDrawable(R.drawable.night));
            defaultImage.setBackground(getResources().getDrawable(R.drawable.custom));
        }
        if (image.equals(nightImage)) {
            dayImage.setBackground(getResources().getDrawable(R.drawable.day));
            allDayImage.setBackground(getResources().getDrawable(R.drawable.allday));
            nightImage.setBackground(getResources().getDrawable(R.drawable.nighthighlight));
            defaultImage.setBackground(getResources().getDrawable(R.drawable.custom));
        }
        if (image.equals(defaultImage)) {
            dayImage.setBackground(getResources().getDrawable(R.drawable.day));
            allDayImage.setBackground(getResources().getDrawable(R.drawable.allday));
            nightImage.setBackground(getResources().getDrawable(R.drawable.night));
            defaultImage.setBackground(getResources().getDrawable(R.drawable.customhighlight));
        }
    }

    /**
     * Shows the loading state until the device answers. Success and error both hide it, show a
     * toast and leave the screen, so the user never stays here after pressing done.
     */
    private void saveRecordTime(XmRecordTime xmRecordTime) {
        showLoading();
        AppLog.log("AAAAA =====RecordTimeSetting=====1");
        AccountHolder.xmGetInfoManager(cameraId).xmSetRecordTime(xmRecordTime, new OnXmSimpleListener() {
            @Override
            public void onSuc() {
                AppLog.log("AAAAA =====RecordTimeSetting=====3");
                hideLoading();
                ToastUtil.show(DeviceRecordTimeSettingActivity.this, R.string.set_success);
                DeviceRecordTimeSettingActivity.this.onBackPressed();
            }

            @Override
            public void onErr(XmErrInfo errInfo) {
                AppLog.log("AAAAA =====RecordTimeSetting=====2");
                hideLoading();
                ToastUtil.show(DeviceRecordTimeSettingActivity.this, R.string.operate_err);
                DeviceRecordTimeSettingActivity.this.onBackPressed();
            }
        });
    }

    private void loadRecordTime() {
        showLoading();
        // Results come back through the listener. onSuc casts its argument to XmRecordTime and
        // hands it to onRecordTimeLoaded.
        AccountHolder.xmGetInfoManager(cameraId).xmGetRecordTime(new OnXmListener() {

            public void onRecordTimeLoaded(XmRecordTime xmRecordTime) {
                hideLoading();
                recordTime = xmRecordTime;
                // The view changes in refreshTimeSelection are posted through handler instead of
                // being made directly inside the callback.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshTimeSelection();
                    }
                });
            }

            @Override
            public void onErr(XmErrInfo errInfo) {
                hideLoading();
                // On error recordTime keeps whatever it held, and no button is highlighted unless
                // the user taps one.
                LogUtil.error("AAAAA", "xmGetRecordTime err");
            }

            @Override
            public void onSuc(Object object) {
                onRecordTimeLoaded((XmRecordTime) object);

            }
        });
    }

    private void initViews() {
        setBarTitle(R.string.set_record_time);
        bindBackButton(R.id.btn_bar_back);

        doneText = (AutoFitTextView) findViewById(R.id.btn_common_title_next);
        doneText.setVisibility(View.VISIBLE);
        doneText.setText(R.string.done);
        // The activity itself handles this click; onClick tells it apart from the back button by
        // view id.
        doneText.setOnClickListener(this);

        dayButton = (Button) findViewById(R.id.btn_day);
        nightButton  = (Button) findViewById(R.id.btn_night);
        allDayButton = (Button) findViewById(R.id.btn_all_day);
        defaultButton  = (Button) findViewById(R.id.btn_default);

        defaultTimeText  = (TextView) findViewById(R.id.tv_default);

        dayImage  = (ImageView) findViewById(R.id.iv_day);
        nightImage  = (ImageView) findViewById(R.id.iv_night);
        allDayImage  = (ImageView) findViewById(R.id.iv_allday);
        defaultImage  = (ImageView) findViewById(R.id.iv_default);
        // The order here sets the loop order in highlightTimeButton. It has no effect on which
        // button ends up highlighted.
        timeButtons = new ArrayList<Button>();
        timeButtons.add(dayButton);
        timeButtons.add(nightButton);
        timeButtons.add(allDayButton);
        timeButtons.add(defaultButton);
        dayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               beginHour = 8;
               endHour = 18;
               setTimeRange(beginHour, endHour);
               highlightTimeButton(dayButton);
               highlightTimeImage(dayImage);
            }
        });
        nightButton .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                beginHour = 18;
                // The end hour is below the begin hour because this window crosses midnight;
                // refreshTimeSelection looks for exactly this 18/8 pair.
                endHour = 8;
                setTimeRange(beginHour, endHour);
                highlightTimeButton(nightButton);
                highlightTimeImage(nightImage);
            }
        });
        allDayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                beginHour = 0;
                // Here 24 is used rather than 0 as the end, giving 86400 seconds, which
                // refreshTimeSelection checks for as the all-day case.
                endHour = 24;
                setTimeRange(beginHour, endHour);
                highlightTimeButton(allDayButton);
                highlightTimeImage(allDayImage);
            }
        });
        defaultButton .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The custom button only highlights and opens the popup. recordTime changes only
                // if the popup is confirmed, so cancelling keeps the earlier range even though
                // custom looks selected.
                highlightTimeButton(defaultButton);
                highlightTimeImage(defaultImage);
                showTimePopup();
            }
        });

        dayInfoText = (TextView) findViewById(R.id.alarm_time_day_info);
        dayInfoText.setText("08:00 - 18:00");

        nightInfoText = (TextView) findViewById(R.id.alarm_time_night_info);
        nightInfoText.setText("18:00 - 08:00");

        allDayInfoText = (TextView) findViewById(R.id.alarm_time_all_day_info);
        allDayInfoText.setText("00:00 - 24:00");
        // Built once here and reused on every tap of the custom button.
        initTimePopup();
    }

    //选择点
    private void refreshTimeSelection() {
        // Integer division drops minutes, so a begin of 30600 seconds (08:30) counts as hour 8 and
        // can match the day range. Any pair that fits none of the three fixed ranges falls through
        // to the custom branch.
        LogUtil.debug("AAAAA", "getTimeSet");
        if (recordTime == null) {
            return;
        }
        if ((recordTime.getBegin_time() / 3600 == 8) && (recordTime.getEnd_time()  / 3600 == 18)) {
            LogUtil.debug("AAAAA", "day");
            highlightTimeButton(dayButton);
            highlightTimeImage(dayImage);
        } else if ((recordTime.getBegin_time() / 3600 == 18) && (recordTime.getEnd_time()  / 3600  == 8)) {
            LogUtil.debug("AAAAA", "night");
            highlightTimeButton(nightButton);
            highlightTimeImage(nightImage);
        } else if ((recordTime.getBegin_time() / 3600 == 0) && (recordTime.getEnd_time()  / 3600== 24)) {
            LogUtil.debug("AAAAA", "all day");
            highlightTimeButton(allDayButton);
            highlightTimeImage(allDayImage);
        } else {
            LogUtil.debug("AAAAA", "default");
            highlightTimeButton(defaultButton);
            highlightTimeImage(defaultImage);
            defaultTimeText.setVisibility(View.VISIBLE);
            // For a begin of 25200 and an end of 75600 this shows "07:00 -21:00".
            defaultTimeText.setText(format(recordTime.getBegin_time() / 3600) + ":00 -" + format(recordTime.getEnd_time() / 3600) + ":00");
            LogUtil.debug("AAAAA", "mTv_default.visible:" + defaultTimeText.getVisibility() + ",time:"+format(recordTime.getBegin_time() / 3600) +":00 -" +format(recordTime.getEnd_time() / 3600) +":00");
        }

    }
    /**
     * Mirror the hours last chosen by a button or the popup. recordTime, not these fields, is what
     * gets saved.
     */
    int beginHour;
    int endHour;

    private void showTimePopup(){
        // Dims the activity window to 0.7 alpha while the popup is up; the dismiss listener in
        // initTimePopup puts it back to 1.
        timePopup.showAtLocation(dayButton, Gravity.CENTER,0, 20);
        this.getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams lp = this.getWindow().getAttributes();
        lp.alpha = 0.7f;
        this.getWindow().setAttributes(lp);
    }
    private View popupView;

    private void initTimePopup() {
        popupView = LayoutInflater.from(this).inflate(R.layout.timerpicker_popupwindoe, null);
        timePopup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final NumberPicker beginPicker = (NumberPicker) popupView.findViewById(R.id.timepicker_start);
        final NumberPicker endPicker = (NumberPicker) popupView.findViewById(R.id.timepicker_end);
        TextView title = (TextView) popupView.findViewById(R.id.tv_title);
        title.setText(getResources().getString(R.string.set_record_time));
        Button sureButton = (Button) popupView.findViewById(R.id.time_set_sure);
        Button cancelButton = (Button) popupView.findViewById(R.id.time_set_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(timePopup.isShowing()){
                    timePopup.dismiss();
                }
            }
        });
        sureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pickers hold whole hours from 0 to 24, so the custom range is always on hour
                // boundaries and may end before it begins.
                beginHour= beginPicker.getValue();
                endHour= endPicker.getValue();
                setTimeRange(beginHour, endHour);
                // Sets the custom label directly, because refreshTimeSelection runs only after a
                // load and would not update it here.
                defaultTimeText.setVisibility(View.VISIBLE);
                defaultTimeText.setText(format(beginHour) + ":00 -" + format(endHour) + ":00");
                if(timePopup.isShowing()){
                    timePopup.dismiss();
                }
            }
        });

        beginPicker.setMaxValue(24);
        beginPicker.setMinValue(0);
        endPicker.setMaxValue(24);
        endPicker.setMinValue(0);
        // Both pickers use this activity's format, so their wheels show two-digit hours like the
        // range labels.
        beginPicker.setFormatter(this);
        endPicker.setFormatter(this);
        // Focusable lets the popup take key and touch input. With outside touches turned off, the
        // cancel and confirm buttons are the way it is meant to close.
        timePopup.setFocusable(true);
        timePopup.setOutsideTouchable(false);
        timePopup.update();
        timePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 1;
                getWindow().setAttributes(lp);
            }
        });
    }

    @Override
    public String format(int value) {
        String tmpStr = String.valueOf(value);
        if (value < 10) {
            tmpStr = "0" + tmpStr;
        }
        return tmpStr;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.btn_bar_back:
            onBackPressed();
            break;
        case R.id.btn_common_title_next:
            // recordTime is null only when no load result has arrived and no range has been
            // chosen; then the screen closes without sending anything.
            if (recordTime != null) {
                saveRecordTime(recordTime);
            } else {
                AppLog.log("AAAAA =====RecordTimeSetting=====  xmRecordTime==null");
                onBackPressed();
            }
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_time);
        // Falls back to 0 when the launching intent has no camera id, and that id picks the info
        // manager for both the load and the save.
        cameraId = this.getIntent().getIntExtra("device_camera_id", 0);
        // Must run before loadRecordTime, because the refresh it triggers needs the buttons, icons
        // and timeButtons to be bound.
        initViews();
        loadRecordTime();
    }
}
