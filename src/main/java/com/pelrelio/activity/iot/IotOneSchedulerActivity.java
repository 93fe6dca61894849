/*
 * Edits one IoT timer schedule, its repeat days and its on and off times, and sends it to the
 * device when the header's more button is tapped. onCreate builds IotTimerParams from the intent
 * extras. initSchedule then creates a schedule if none was passed, so every later method can use
 * args.schedule directly. setupListeners shows the current values and opens the repeat and time
 * picker dialogs. onRepeatTypeSelected and onTimeIntervalSet write the chosen values back into
 * args.schedule and its labels. Saving runs on an AsyncTask, and the activity finishes with result
 * code 0 only when the device call returns true.
 */
package com.pelrelio.activity.iot;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrelio.R;
import com.pelrelio.activity.action.request.IotTimerParams;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.myview.AutoFitTextView;
import com.pelrelio.myutil.date.DateFormatUtils;
import com.pelrelio.myutil.date.DateRangeUtils;
import com.pelrelio.widget.OnDateSetListener;
import com.pelrelio.widget.TimePickerDialogFragment;
import com.nordaren.core.model.XmIotTimerSchedule;
import com.nordaren.utils.ToastUtil;

import java.util.TimeZone;

/**
 * one scheduler for iot
 */
public class IotOneSchedulerActivity extends BaseActivity implements RepeatTypeSelectListener,OnDateSetListener {
    /**
     * Holds the views found once from the decor view, so listeners and callbacks can reach them
     * without repeated lookups; each cast must match the widget type of that id in
     * iot_one_scheduler, or construction throws ClassCastException.
     */
    private static class OneSchedulerViews {
        private RelativeLayout titleLayout;
        private ImageButton backButton;
        private ImageView titleIcon;
        private AutoFitTextView titleText;
        private LinearLayout moreButton;

        private LinearLayout repeatLayout;
        private TextView repeatTypeText;
        private LinearLayout onLayout;
        private TextView onTimeText;
        private LinearLayout offLayout;
        private TextView offTimeText;

        public OneSchedulerViews(View root) {
            titleLayout = (RelativeLayout) root.findViewById(R.id.vTitleAll);
            backButton = (ImageButton) root.findViewById(R.id.btn_bar_back);
            titleIcon = (ImageView) root.findViewById(R.id.iv_title_icon);
            titleText = (AutoFitTextView) root.findViewById(R.id.tv_bar_title);
            moreButton = (LinearLayout) root.findViewById(R.id.vMore);

            repeatLayout = (LinearLayout) root.findViewById(R.id.vRepeat);
            repeatTypeText = (TextView) root.findViewById(R.id.vRepeatType);
            onLayout = (LinearLayout) root.findViewById(R.id.vOn);
            onTimeText = (TextView) root.findViewById(R.id.vOnTime);
            offLayout = (LinearLayout) root.findViewById(R.id.vOff);
            offTimeText = (TextView) root.findViewById(R.id.vOffTime);
        }
    }
    /**
     * Both are set in onCreate; args.schedule is the single object that the dialogs edit and the
     * save task sends.
     */
    OneSchedulerViews views;
    IotTimerParams args;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.iot_one_scheduler);
        // The lookup must come after setContentView, since the layout's views are not in the decor
        // view before it.
        views = new OneSchedulerViews(getWindow().getDecorView());
        views.titleText.setText(R.string.add_schedule);
        // initSchedule reads and fills args.schedule, so it has to run after args is built.
        args = new IotTimerParams(getIntent().getExtras());
        initSchedule();
    }

    /**
     * init schedule data
     */
    public void initSchedule(){
        if(args.schedule == null ){
            args.schedule = new XmIotTimerSchedule();
            args.schedule.cameraId = args.cameraId;
            args.schedule.iotType = args.iotType;
            args.schedule.scheduleEnable = 1;
            args.schedule.weekDayOpts = 0x0080;
            // With a null or empty useNum, scheduleId keeps its default. The list screen stops at
            // 8 schedules before it would send an empty array.
            if(args.useNum != null && args.useNum.length > 0){
                args.schedule.scheduleId = args.useNum[0];
            }
            // getRawOffset is in milliseconds and leaves out daylight saving, so this stores the
            // standard offset in seconds; a +01:00 zone gives 3600000 / 1000 = 3600.
            args.schedule.timezoneOffset = TimeZone.getDefault().getRawOffset()/1000;
        }
    }

    @Override
    protected void setupListeners() {
        views.repeatTypeText.setText(RepeatTypeUtil.describeRepeat(activity, args.schedule.weekDayOpts));
        // For a new schedule the on and off labels keep their layout text; an edited one shows
        // only the times whose enable flag is set.
        if(!args.isNew){
            if(args.schedule.openEnable){
                String openTimeText = DateFormatUtils.formatTime(DateRangeUtils.getMillisAfterToday(args.schedule.openTimeInterval));
                views.onTimeText.setText(openTimeText);
            }
            if(args.schedule.closeEnable){
                String closeTimeText = DateFormatUtils.formatTime( DateRangeUtils.getMillisAfterToday(args.schedule.closeTimeInterval));
                views.offTimeText.setText( closeTimeText);
            }
        }
        views.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        views.repeatLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens at the index derived from the current weekDayOpts;
                // onRepeatTypeSelected stores whatever value it receives directly as weekDayOpts.
                android.support.v4.app.DialogFragment dialog = RepeatTypeListDialogFragment.newInstance(RepeatTypeUtil.toRepeatIndex(args.schedule.weekDayOpts));
                android.support.v4.app.FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                dialog.show(transaction,"repeat");
            }
        });
        views.onLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tag 0 marks the on time, and onTimeIntervalSet uses the same tag to fill
                // openTimeInterval.
                android.support.v4.app.DialogFragment dialog = TimePickerDialogFragment.newInstance(0);
                android.support.v4.app.FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                dialog.show(transaction,"on");
            }
        });
        views.offLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tag 1 selects the close branch of onTimeIntervalSet.
                android.support.v4.app.DialogFragment dialog = TimePickerDialogFragment.newInstance(1);
                android.support.v4.app.FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                dialog.show(transaction,"off");
            }
        });
        views.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The save is skipped silently when no repeat days are set (weekDayOpts 0), and
                // with a toast when neither time is enabled, so this screen sends no schedule that
                // has nothing to do.
                if(args.schedule == null) return;
                if(args.schedule.weekDayOpts == 0) return;
                if(!args.schedule.openEnable && !args.schedule.closeEnable){
                    ToastUtil.show(activity, R.string.iot_schedule_no_time_setting);
                    return;
                }
                new AsyncTask<Void, Void, Boolean>(){
                    @Override
                    protected void onPreExecute() {
                        showLoading();
                    }

                    @Override
                    protected Boolean doInBackground(Void ... voids) {
                        // The device call blocks, so it runs on the worker thread; its boolean
                        // result decides what onPostExecute does.
                        return xmSystem.xmIotSetTimeSchedule(args.schedule);
                    }

                    @Override
                    protected void onPostExecute(Boolean success) {
                        hideLoading();
                        if(success){
                            // The list screen's result callback reloads from the device without
                            // checking this code.
                            setResult(0);
                            finish();
                        }else{
                            ToastUtil.show(activity, R.string.iot_set_fail);
                        }

                    }
                }.execute();
            }
        });
    }

    @Override
    public void onRepeatTypeSelected(int typeId) {
        // typeId is stored unchanged as the weekDayOpts mask, and the label is rebuilt from it.
        args.schedule.weekDayOpts = typeId;
        views.repeatTypeText.setText(RepeatTypeUtil.describeRepeat(activity, typeId));
    }

    @Override
    public void onTimeIntervalSet(int tag, int second0) {
        TextView tv = null;
        if(tag == 0){
            args.schedule.openEnable = true;
            args.schedule.openTimeInterval = second0;
            tv = views.onTimeText;
        }else if(tag == 1){
            args.schedule.closeEnable = true;
            args.schedule.closeTimeInterval = second0;
            tv = views.offTimeText;
        }else {
            return;
        }
        String timeStr = DateFormatUtils.formatTime(DateRangeUtils.getMillisAfterToday(second0));

        tv.setText(timeStr);
    }
}
