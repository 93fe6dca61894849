/*
 * Edits one camera's wakeup schedule: repeat days, a start time and a duration, then saves it to
 * the device. onCreate reads WakeupParams from the intent, and ensureSchedule leaves a non-null
 * schedule that is valid or reset by init, which the handlers then change in place. Picker results
 * arrive in onRepeatTypeSelected, onDateSet and onPositionChanged, each updating one field and its
 * label. Saving sends the schedule and, on success, returns it in a WakeupResultPacker, while the
 * back button closes with no result data.
 */
package com.pelrelio.activity.iot;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrelio.R;
import com.pelrelio.activity.action.ActionLauncher;
import com.pelrelio.activity.action.request.WakeupParams;
import com.pelrelio.activity.action.result.ResultCode;
import com.pelrelio.activity.action.result.WakeupResultPacker;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.myutil.date.DateFormatUtils;
import com.pelrelio.myutil.date.DateRangeUtils;
import com.pelrelio.myview.AutoFitTextView;
import com.pelrelio.widget.OnDateSetListener;
import com.pelrelio.widget.TimePickerDialogFragment;
import com.nordaren.core.model.XmIotWakeupSchedule;
import com.nordaren.utils.ToastUtil;

public class IotWakeupActivity extends BaseActivity implements PositionCallback
        ,RepeatTypeSelectListener,OnDateSetListener {

    /**
     * Holds the camera id and the schedule being edited; the schedule is non-null after
     * ensureSchedule.
     */
    WakeupParams scheduleParams;
    WakeupViews views;
    @Override
    protected void setListeners() {
        // Labels are filled only for a valid schedule; otherwise they keep the layout's text.
        if(scheduleParams.schedule!=null
                &&scheduleParams.schedule.isValid()){
            views.repeatTypeText.setText(
                    RepeatTypeUtil.describeRepeat(context,scheduleParams.schedule.weekDayOpts));
            if(scheduleParams.schedule.timeAction<0){//所有天均未设定时间
                views.onTimeText.setText("");
            }else{
                String mins = DateFormatUtils.formatTime(DateRangeUtils.getMillisAfterToday(scheduleParams.schedule.timeAction));
                views.onTimeText.setText(mins);
            }
            // wakeDuration is in seconds and shown as whole minutes: 900 shows "15", and 90 shows
            // "1" because integer division drops the remainder.
            int mins = scheduleParams.schedule.wakeDuration/60;
            String displayMins = String.valueOf(mins);
            views.durationText.setText(displayMins);
        }
        views.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes with no result, so the caller's callback receives null data and keeps
                // its old schedule.
                IotWakeupActivity.this.finish();
            }
        });
        views.repeatLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list opens at the index that matches the current weekDayOpts; the choice
                // comes back through onRepeatTypeSelected.
                DialogFragment newFragment = RepeatTypeListDialogFragment.newInstance(
                        RepeatTypeUtil.toRepeatIndex(scheduleParams.schedule.weekDayOpts));
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                newFragment.show(ft, "repeat");
            }
        });
        views.onLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onDateSet receives the time as seconds after midnight, as the timer screens do.
                // For example, 27000 is stored in timeAction and shown as 07:30.
                DialogFragment newFragment = TimePickerDialogFragment.newInstance(0);
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                newFragment.show(ft, "on");
            }
        });
        views.durationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker starts at the current minutes; the "off" tag only names the fragment.
                DialogFragment newFragment = NumPickerDialogFragment.newInstance(scheduleParams.schedule.wakeDuration/60);
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                newFragment.show(ft, "off");
            }
        });
        views.moreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(scheduleParams.schedule==null)return;
                // A weekDayOpts of 0 is not saved, and nothing is shown to the user.
                if(scheduleParams.schedule.weekDayOpts==0){
                    return;
                }
                new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(final Void... params) {
                        return xmSystem.xmIotSetWakeupSchedule(scheduleParams.schedule);
                    }

                    @Override
                    protected void onPostExecute(Boolean isSuc) {
                        // Hidden first so both branches leave the loading dialog closed.
                        hideLoading();
                        if(isSuc){
                            WakeupResultPacker packer = new WakeupResultPacker();
                            // The edited schedule goes back with RESULT_WAKEUP_SUCCESS;
                            // IotSettingActivity's openWakeupSettings unpacks this packer and
                            // redraws its switch.
                            packer.wakeupSchedule=scheduleParams.schedule;
                            Intent result = new Intent();
                            result.putExtras(packer.pack());
                            IotWakeupActivity.this.setResult(
                                    ActionLauncher.toResultCode(ResultCode.RESULT_WAKEUP_SUCCESS),
                                    result);
                            IotWakeupActivity.this.finish();
                        }else{
                            // On failure the screen stays open with the edits kept, so saving can
                            // be tried again.
                            ToastUtil.show(context,R.string.iot_set_fail);
                        }
                    }

                    @Override
                    protected void onPreExecute() {
                        showLoading();
                    }
                }.execute();
            }
        });
    }

    @Override
    public void onPositionChanged(int minutes) {
        String displayText = String.valueOf(minutes);
        // Minutes become seconds: 15 is stored as 900.
        scheduleParams.schedule.wakeDuration = minutes*60;
        views.durationText.setText(displayText);
    }

    @Override
    public void onRepeatTypeSelected(int weekDayOpts) {
        // Stored as given; describeRepeat builds the label from the same value.
        scheduleParams.schedule.weekDayOpts = weekDayOpts;
        views.repeatTypeText.setText(RepeatTypeUtil.describeRepeat(context,weekDayOpts));
    }

    /**
     * Creates a schedule when none was passed and resets an invalid one with init for this camera;
     * a valid one is kept unchanged.
     */
    public void ensureSchedule(){
        if(scheduleParams.schedule==null){
            scheduleParams.schedule = new XmIotWakeupSchedule();
        }
        if(!scheduleParams.schedule.isValid()){
            scheduleParams.schedule.init(scheduleParams.cameraId);
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.iot_wakeup);
        views = new WakeupViews(getWindow().getDecorView());
        views.titleText.setText(R.string.iot_wakeup);
        scheduleParams = new WakeupParams();
        scheduleParams.fromBundle(getIntent().getExtras());
        // Runs in onCreate so later handlers can use scheduleParams.schedule without a null check.
        ensureSchedule();
    }
    @Override
    public void onDateSet(int index, int timeMinutesAfterZero) {
        // The label uses the same getMillisAfterToday and formatTime path as setListeners, so both
        // show the time the same way.
        String mins = DateFormatUtils.formatTime(DateRangeUtils.getMillisAfterToday(timeMinutesAfterZero));
        scheduleParams.schedule.timeAction = timeMinutesAfterZero;
        views.onTimeText.setText(mins);
    }
    /**
     * Looks up each view once by id; moreLayout acts as the save button.
     */
    private static class WakeupViews{
        private RelativeLayout titleBar;
        private ImageButton backButton;
        private ImageView titleIcon;
        private AutoFitTextView titleText;

        private LinearLayout moreLayout;
        private LinearLayout repeatLayout;
        private TextView repeatTypeText;
        private LinearLayout onLayout;
        private TextView onTimeText;
        private LinearLayout durationLayout;
        private TextView durationText;
        public WakeupViews(View layout) {
            this.titleBar = (RelativeLayout) layout.findViewById(R.id.vTitleAll);
            this.backButton = (ImageButton) layout.findViewById(R.id.btn_bar_back);
            this.titleIcon = (ImageView) layout.findViewById(R.id.iv_title_icon);
            this.titleText = (AutoFitTextView) layout.findViewById(R.id.tv_bar_title);
            this.moreLayout = (LinearLayout)layout.findViewById(R.id.vMore);
            this.repeatLayout = (LinearLayout) layout.findViewById(R.id.vRepeat);
            this.repeatTypeText = (TextView) layout.findViewById(R.id.vRepeatType);
            this.onLayout = (LinearLayout) layout.findViewById(R.id.vOn);
            this.onTimeText = (TextView) layout.findViewById(R.id.vOnTime);
            this.durationLayout = (LinearLayout) layout.findViewById(R.id.vDuration);
            this.durationText = (TextView) layout.findViewById(R.id.vDurationTime);
        }
    }
}
