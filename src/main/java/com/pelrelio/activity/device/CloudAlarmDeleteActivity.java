/*
 * Lets the user pick one day and a start and end time within it, then, after a confirmation
 * dialog, calls CloudUtils.prepareCloudClip for this camera over that range and reports the
 * outcome with a toast. The camera id comes from the launching intent's extras through
 * CameraBindParams. startCalendar and endCalendar are the shared state: onCreate and onDatePicked
 * reset them to a whole day, onTimePicked moves either one within its day, and the delete button
 * reads both. The date and time pickers are dialog fragments whose choices come back through the
 * onDatePicked and onTimePicked callbacks this activity implements.
 */
package com.pelrelio.activity.device;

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
import com.pelrelio.activity.action.request.CameraBindParams;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.cloud.CloudResult;
import com.pelrelio.cloud.CloudResultCallback;
import com.pelrelio.cloud.CloudUtils;
import com.pelrelio.myutil.date.CalendarUtils;
import com.pelrelio.myutil.date.DateFormatUtils;
import com.pelrelio.myview.AutoFitTextView;
import com.pelrelio.widget.CalendarDialogFragment;
import com.pelrelio.widget.OnDateSetListener;
import com.pelrelio.widget.OnTimeSetListener;
import com.pelrelio.widget.TimePickerDialogFragment;
import com.pelrelio.widget.common.button.CommonButton;
import com.pelrelio.widget.dialog.CancelCallback;
import com.pelrelio.widget.dialog.ConfirmListener;
import com.pelrelio.widget.dialog.MessageDialog;
import com.nordaren.utils.ToastUtil;

import java.util.Calendar;

public class CloudAlarmDeleteActivity extends BaseActivity implements OnTimeSetListener,
        OnDateSetListener {
    /**
     * Built in onCreate after setContentView; every listener and refreshTimeTexts reads widgets
     * through it, so it must exist before bindListeners or refreshTimeTexts runs.
     */
    Views views;
    /**
     * Start of the range, kept at midnight of the chosen day plus the picked start time, because
     * every assignment goes through truncateToDay first.
     */
    Calendar startCalendar;
    /**
     * End of the range; set to 23:59:59 of the start's day whenever the day changes, then replaced
     * by the picked end time.
     */
    Calendar endCalendar;
    CameraBindParams params;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        params = new CameraBindParams();
        // Fills params from the intent extras so params.cameraId is available when the request is
        // sent.
        params.fromBundle(getIntent().getExtras());
        setContentView(R.layout.activity_delete_cloud_alarm);
        Calendar calendar = Calendar.getInstance();
        // Default range is the whole previous day: opened on the 15th, start becomes the 14th at
        // 00:00:00 and end the 14th at 23:59:59.
        CalendarUtils.subtractOneDay(calendar);
        startCalendar = CalendarUtils.truncateToDay(calendar);
        // The end is a clone so that setting its time of day leaves startCalendar unchanged.
        endCalendar = (Calendar) startCalendar.clone();
        CalendarUtils.setTimeOfDay(endCalendar, 23, 59, 59);
        // Views are looked up from the decor view, which only holds the layout's widgets after
        // setContentView above.
        views = new Views(getWindow().getDecorView());
        views.titleText.setText(R.string.cloud_delete_alarm);
        views.dateText.setText(DateFormatUtils.formatSlashDate(startCalendar.getTimeInMillis()));
        refreshTimeTexts();
        views.moreButton.setVisibility(View.INVISIBLE);
        bindListeners();
    }

    @Override
    protected void initData() {
    }

    private void bindListeners() {
        views.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        views.dateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog gets a copy, so nothing it does to the calendar changes
                // startCalendar; the chosen date only arrives through onDatePicked.
                Calendar c = (Calendar) startCalendar.clone();
                DialogFragment fragment = CalendarDialogFragment.newInstance(c);
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragment.show(transaction, "date");
            }
        });

        views.startTimeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Argument 0 matches the start branch of onTimePicked.
                DialogFragment fragment = TimePickerDialogFragment.newInstance(0);
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragment.show(transaction, "start");
            }
        });
        views.endTimeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Argument 1 matches the end branch of onTimePicked.
                DialogFragment fragment = TimePickerDialogFragment.newInstance(1);
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragment.show(transaction, "start");
            }
        });

        views.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a strictly earlier end is rejected; an end equal to the start passes, and a
                // valid range still needs the user to confirm before anything is sent.
                if (endCalendar.getTimeInMillis() < startCalendar.getTimeInMillis()) {
                    ToastUtil.show(context, R.string.cloud_delete_end_less_than_start);
                } else {
                    MessageDialog  dialog = new MessageDialog(context);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.setMessageText(R.string.delete_cloud_confirm);
                    dialog.setCancelButton(R.string.cancel, new CancelCallback() {

                        @Override
                        public void onCancel() {

                        }
                    });
                    dialog.setConfirmButton(R.string.confirm, new ConfirmListener() {

                        @Override
                        public void onConfirm() {
                            showLoading();
                            // Both calendars are read when confirm is pressed, so later picks made
                            // before confirming are included. Each outcome dismisses the loading
                            // indicator; any failure shows the same message because the
                            // CloudResult is not read.
                            CloudUtils.prepareCloudClip(params.cameraId, startCalendar, endCalendar,
                                    new CloudResultCallback() {

                                        @Override
                                        public void onSuccess() {
                                            dismissLoading();
                                            ToastUtil.show(context,
                                                    R.string.delete_cloud_success);
                                        }

                                        @Override
                                        public void onFailure(CloudResult result) {
                                            dismissLoading();
                                            ToastUtil.show(context,
                                                    R.string.cloud_no_index_find);
                                        }
                                    });
                        }
                    });
                    dialog.show();
                }
            }
        });
    }

    /**
     * Called after every change to either calendar so both labels always match the current state.
     */
    private void refreshTimeTexts() {
        views.startTimeText.setText(DateFormatUtils.formatTime(startCalendar.getTimeInMillis()));
        views.endTimeText.setText(DateFormatUtils.formatTime(endCalendar.getTimeInMillis()));
    }

    @Override
    public void onTimePicked(int type, int timeInSec) {
        // type 0 is the start time picker, type 1 the end time picker
        if (type == 0) {
            // Truncating first makes a repeated pick replace the earlier time instead of adding to
            // it; timeInSec * 1000 stays within int for any time of day (86399 * 1000 =
            // 86,399,000).
            startCalendar = CalendarUtils.truncateToDay(startCalendar);
            CalendarUtils.addMillis(startCalendar, timeInSec * 1000);
        } else if (type == 1) {
            endCalendar = CalendarUtils.truncateToDay(endCalendar);
            // The extra 59 seconds put the end on the last second of the picked minute: timeInSec
            // 37800 (10:30) becomes 37859 s, so the end is 10:30:59.
            CalendarUtils.addMillis(endCalendar, (timeInSec + 59) * 1000);
        }
        refreshTimeTexts();
    }

    @Override
    public void onDatePicked(int type, Calendar c) {
        // A new date discards both picked times: start goes to midnight and end to 23:59:59 of
        // that day. The type argument is not read.
        startCalendar = CalendarUtils.truncateToDay(c);
        endCalendar = (Calendar) startCalendar.clone();
        CalendarUtils.setTimeOfDay(endCalendar, 23, 59, 59);
        views.dateText.setText(DateFormatUtils.formatSlashDate(startCalendar.getTimeInMillis()));
        refreshTimeTexts();
    }

    /**
     * Holds the widgets of activity_delete_cloud_alarm, each found by id and cast; a cast throws
     * ClassCastException if the layout's view at that id has another type.
     */
    public static class Views {
        public RelativeLayout titleLayout;
        public ImageButton backButton;
        public ImageView titleIcon;
        public AutoFitTextView titleText;
        public ImageButton moreButton;
        public LinearLayout dateLayout;
        public TextView dateText;
        public LinearLayout startTimeLayout;
        public TextView startTimeText;
        public LinearLayout endTimeLayout;
        public TextView endTimeText;
        public CommonButton deleteButton;

        public Views(View container) {
            titleLayout = (RelativeLayout) container.findViewById(R.id.vTitleAll);
            backButton = (ImageButton) container.findViewById(R.id.btn_bar_back);
            titleIcon = (ImageView) container.findViewById(R.id.iv_title_icon);
            titleText = (AutoFitTextView) container.findViewById(R.id.tv_bar_title);
            moreButton = (ImageButton) container.findViewById(R.id.vMore);
            dateLayout = (LinearLayout) container.findViewById(R.id.vSeleteDate);
            dateText = (TextView) container.findViewById(R.id.vDate);
            startTimeLayout = (LinearLayout) container.findViewById(R.id.vSelectStartTime);
            startTimeText = (TextView) container.findViewById(R.id.vStartTime);
            endTimeLayout = (LinearLayout) container.findViewById(R.id.vSelectEndTime);
            endTimeText = (TextView) container.findViewById(R.id.vEndTime);
            deleteButton = (CommonButton) container.findViewById(R.id.vDeleteDevice);
        }
    }
}
