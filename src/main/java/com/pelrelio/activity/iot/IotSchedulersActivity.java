/*
 * Shows the timer schedules the device returns for one camera and IoT type, and lets the user add,
 * edit, enable or disable, and delete them. LoadSchedulesTask fetches the schedules and replaces
 * the contents of the schedules list. sortSchedules then orders the list and refreshes
 * ScheduleAdapter, which holds the same list object, so that list must be cleared and refilled,
 * never reassigned. Adding or editing opens IotOneSchedulerActivity, and the whole list is
 * reloaded when it returns. Enabling and deleting call the device from AsyncTasks and change local
 * state according to the device result. A failed load closes the screen.
 */
package com.pelrelio.activity.iot;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrelio.R;
import com.pelrelio.activity.action.ActionLauncher;
import com.pelrelio.activity.action.request.CameraIotParams;
import com.pelrelio.activity.action.request.IotTimerParams;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.myview.AutoFitTextView;
import com.pelrelio.myutil.date.DateFormatUtils;
import com.pelrelio.myutil.date.DateRangeUtils;
import com.pelrelio.widget.common.button.CommonButton;
import com.pelrelio.widget.common.recycleview.CommonRecycleView;
import com.pelrelio.widget.common.recycleview.CommonRecycleViewItem;
import com.pelrelio.widget.common.recycleview.DividerItemDecoration;
import com.pelrelio.widget.dialog.CancelCallback;
import com.pelrelio.widget.dialog.ConfirmListener;
import com.pelrelio.widget.dialog.MessageDialog;
import com.pelrelio.widget.switchbtn.PwSwitch;
import com.nordaren.core.model.XmIotTimerSchedule;
import com.nordaren.core.model.XmIotTimerScheduleList;
import com.nordaren.core.sys.XmSystemImpl;
import com.nordaren.core.sysInterface.IXmSystem;
import com.nordaren.utils.ToastUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * schedulers for iot
 */
public class IotSchedulersActivity extends BaseActivity {

    /**
     * Views are found once from the decor view; each cast must match the widget type of that id in
     * iot_schedulers.
     */
    private static class SchedulersViews {
        private RelativeLayout titleLayout;
        private ImageButton backButton;
        private ImageView titleIcon;
        private AutoFitTextView titleText;
        private ImageButton moreButton;

        private CommonRecycleView recyclerView;
        private LinearLayout emptyView;
        private CommonButton addButton;

        public SchedulersViews(View root) {
            titleLayout = (RelativeLayout) root.findViewById(R.id.vTitleAll);
            backButton = (ImageButton) root.findViewById(R.id.btn_bar_back);
            titleIcon = (ImageView) root.findViewById(R.id.iv_title_icon);
            titleText = (AutoFitTextView) root.findViewById(R.id.tv_bar_title);
            moreButton = (ImageButton) root.findViewById(R.id.vMore);

            recyclerView = (CommonRecycleView) root.findViewById(R.id.vRecyclerView);
            emptyView = (LinearLayout) root.findViewById(R.id.vEmptyView);
            addButton = (CommonButton) root.findViewById(R.id.tvAdd);
        }
    }

    /**
     * schedules is created in onCreate and handed to the adapter in setupListeners, so onCreate
     * must come first; system is used by the row switch task.
     */
    SchedulersViews views;
    CameraIotParams args;
    List<XmIotTimerSchedule> schedules;
    ScheduleAdapter adapter;
    IXmSystem system;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.iot_schedulers);
        views = new SchedulersViews(getWindow().getDecorView());
        views.titleText.setText(R.string.iot_schedule);
        views.moreButton.setVisibility(View.INVISIBLE);
        system = XmSystemImpl.getInstance();
        args = new CameraIotParams(getIntent().getExtras());
        schedules = new ArrayList<XmIotTimerSchedule>();
    }

    @Override
    protected void setupListeners() {
        views.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        views.addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The screen allows 8 schedules, with ids 0 to 7; at that count a toast replaces
                // the editor.
                if(schedules != null && schedules.size() >= 8){
                    ToastUtil.show(activity, R.string.iot_prompt_schedules_max);
                    return;
                }
                // Builds the free ids by starting from 0 to 7 and dropping each id already in use.
                // With schedules using ids 0 and 2, the array holds 1, 3, 4, 5, 6 and 7 in HashMap
                // key order, and the editor takes the first entry as the new scheduleId.
                Map<Integer,Integer> useNums = new HashMap<>();
                for(int k=0;k<8;k++){
                    useNums.put(k,k);
                }
                if(schedules != null && schedules.size() > 0){
                    for(XmIotTimerSchedule schedule : schedules){
                        // A duplicate id or an id outside 0 to 7 matches no remaining key, so
                        // removing it changes nothing.
                        useNums.remove(schedule.scheduleId);
                    }
                }
                int[] useNumArr = new int[useNums.size()];
                int kk = 0;
                for(Integer k : useNums.keySet()){
                    useNumArr[kk] = k;
                    kk++;
                }
                // isNew true with a null schedule makes the editor build a fresh schedule from
                // cameraId, iotType and these free ids.
                IotTimerParams arg = new IotTimerParams(args.cameraId, args.iotType, true, null, useNumArr);
                ActionLauncher.startIotOneScheduler(activity, arg, new ActivityResultCallback() {
                    @Override
                    public void onResult(int requestCode, int resultCode, Intent data) {
                        XmIotTimerSchedule schedule = new XmIotTimerSchedule();
                        schedule.cameraId = args.cameraId;
                        schedule.iotType = args.iotType;
                        new LoadSchedulesTask().execute(schedule);
                    }
                });
            }
        });
        // The adapter receives the same list object that LoadSchedulesTask later clears and
        // refills.
        views.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ScheduleAdapter(activity, schedules);
        views.recyclerView.setAdapter(adapter);
        views.recyclerView.setEmptyView(views.emptyView);
        views.recyclerView.setItemAnimator(new DefaultItemAnimator());
        views.recyclerView.addItemDecoration(new DividerItemDecoration(this,1));
        // Starts the first load, with a query schedule that only identifies the camera and IoT
        // type.
        XmIotTimerSchedule schedule = new XmIotTimerSchedule();
        schedule.cameraId = args.cameraId;
        schedule.iotType = args.iotType;
        new LoadSchedulesTask().execute(schedule);
    }

    /**
     * Sorts the shared list and always notifies the adapter, even with zero or one item, so a
     * reload or deletion that leaves a short list still redraws.
     */
    private void sortSchedules(){
        if(schedules.size() > 1){
            Collections.sort(schedules, new Comparator(){
                @Override
                public int compare(Object lhs, Object rhs) {
                    return compareSchedules((XmIotTimerSchedule)lhs, (XmIotTimerSchedule)rhs);
                }
                // Schedules with an open time come first, ascending by openTimeInterval. After
                // them, pairs where both have a close time are ordered by closeTimeInterval, and
                // any other pair counts as equal. For example, open 3600 against open 600 gives
                // 3000, so the 600 entry sorts first; an open-only entry against a close-only one
                // gives -1.
                private int compareSchedules(XmIotTimerSchedule l,XmIotTimerSchedule r){
                    if(l == null || r == null) return 0;
                    if(l.openEnable){
                        if(r.openEnable){
                            return l.openTimeInterval - r.openTimeInterval;
                        }else{
                            return -1;
                        }
                    }else if(r.openEnable){
                        return 1;
                    }else if(l.closeEnable && r.closeEnable){
                        return l.closeTimeInterval - r.closeTimeInterval;
                    }else{
                        return 0;
                    }
                }
            });
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Fetches the schedules in the background and applies them on the UI thread. It returns true
     * only when the device gives back a valid list with a non-null array; a missing query
     * argument, a null reply or an invalid reply all reach the failure branch.
     */
    public class LoadSchedulesTask extends AsyncTask<XmIotTimerSchedule,Void,Boolean>{
        /**
         * Written in doInBackground and read only in onPostExecute after a true result.
         */
        private XmIotTimerSchedule[] loaded;

        @Override
        protected void onPreExecute() {
            showLoading();
        }

        @Override
        protected Boolean doInBackground(XmIotTimerSchedule... schedules) {
            if(schedules == null || schedules.length <= 0) return null;
            XmIotTimerSchedule schedule = schedules[0];
            XmIotTimerScheduleList scheduleList = XmSystemImpl.getInstance().xmIotGetTimeSchedule(schedule);
            if(scheduleList == null) return false;
            if(scheduleList.isValid()){
                // A valid reply with a null array counts as failure. The shared list is refilled
                // on the UI thread in onPostExecute.
                XmIotTimerSchedule[] scheduleArray = scheduleList.schedules;
                if(scheduleArray == null) return false;
                loaded = scheduleArray;
                return true;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean ret) {
            hideLoading();
            // Boolean.TRUE.equals also counts the null returned for a missing argument as failure.
            // On failure the screen closes and shows a toast, even when this load was a refresh
            // after editing.
            if(Boolean.TRUE.equals(ret)){
                // clear and addAll keep the very list object that the adapter reads.
                IotSchedulersActivity.this.schedules.clear();
                IotSchedulersActivity.this.schedules.addAll(Arrays.asList(loaded));
                sortSchedules();
            }else{
                finish();
                ToastUtil.show(activity, R.string.iot_get_fail);
            }
        }
    }

    /**
     * Caches the row views of iot_scheduler_item, so bindItem does no lookups.
     */
    private static class ScheduleItemHolder extends RecyclerView.ViewHolder {
        private CommonRecycleViewItem swipeItem;
        private LinearLayout itemLayout;
        private TextView timePromptText;
        private TextView timeText;
        private TextView repeatTypeText;
        private LinearLayout eventSwitchLayout;
        private PwSwitch enableSwitch;
        private LinearLayout deleteLayout;

        public ScheduleItemHolder(View root) {
            super(root);
            swipeItem = (CommonRecycleViewItem) root.findViewById(R.id.vSwipeItem);
            itemLayout = (LinearLayout) root.findViewById(R.id.vItemAll);
            timePromptText = (TextView) root.findViewById(R.id.vTimePrompt);
            timeText = (TextView) root.findViewById(R.id.vTime);
            repeatTypeText = (TextView) root.findViewById(R.id.vRepeatType);
            eventSwitchLayout = (LinearLayout) root.findViewById(R.id.vEventSwitch);
            enableSwitch = (PwSwitch) root.findViewById(R.id.vSwitch);
            deleteLayout = (LinearLayout) root.findViewById(R.id.vDel);
        }
    }

    /**
     * Binds the shared schedules list to rows and wires each row's switch, edit and delete
     * actions. A null list is replaced by a new empty one, which the activity's later updates do
     * not reach.
     */
    class ScheduleAdapter extends RecyclerView.Adapter<ScheduleItemHolder>{
        BaseActivity activity;
        List<XmIotTimerSchedule> schedules;
        public ScheduleAdapter(BaseActivity activity,List<XmIotTimerSchedule> schedules) {
            super();
            this.activity = activity;
            this.schedules = schedules;
            if(this.schedules == null){
                this.schedules = new ArrayList<>();
            }
        }

        @Override
        public int getItemCount() {
            return schedules.size();
        }

        public ScheduleItemHolder onCreateItemHolder(ViewGroup parent, int viewType) {
            return new ScheduleItemHolder(LayoutInflater.from(activity).inflate(R.layout.iot_scheduler_item,parent, false));
        }

        @Override
        public void onBindViewHolder(final ScheduleItemHolder holder, int position) {
            bindItem(holder, position);
        }

        /**
         * Runs for every bind, so each listener is set again and captures the schedule object at
         * that position.
         */
        public void bindItem(final ScheduleItemHolder holder, int position) {
            //item full
            DisplayMetrics dm = getResources().getDisplayMetrics();
            int devicewidth = dm.widthPixels;// 屏幕宽度
            holder.itemLayout.setLayoutParams(new LinearLayout.LayoutParams(devicewidth, LinearLayout.LayoutParams.WRAP_CONTENT));// 设置宽度

            //根据位置计算在列表中显示的开关类型与文字
            holder.swipeItem.close();
            // close runs on every bind, so the notifyDataSetChanged calls in the click handlers
            // also rerun it on each visible row.
            final XmIotTimerSchedule schedule = schedules.get(position);
            // The label depends on which times are enabled. Both gives the open-period prompt with
            // the two times joined by "-", one gives that time alone, and neither clears both
            // texts so a reused row shows no old time.
            if(schedule.openEnable && schedule.closeEnable){
                holder.timePromptText.setText(R.string.iot_open_period);
                String openTimeStr = DateFormatUtils.formatTime(DateRangeUtils.getMillisAfterToday(schedule.openTimeInterval));
                String closeTimeStr = DateFormatUtils.formatTime(DateRangeUtils.getMillisAfterToday(schedule.closeTimeInterval));
                final String allTimeStr = openTimeStr + "-" + closeTimeStr;
                holder.timeText.setText( allTimeStr);
            }else if(schedule.openEnable){
                holder.timePromptText.setText(R.string.iot_open_time);
                String timeStr = DateFormatUtils.formatTime(DateRangeUtils.getMillisAfterToday(schedule.openTimeInterval));
                holder.timeText.setText( timeStr);
            }else if(schedule.closeEnable){
                holder.timePromptText.setText(R.string.iot_close_time);
                String timeStr = DateFormatUtils.formatTime(DateRangeUtils.getMillisAfterToday(schedule.closeTimeInterval));
                holder.timeText.setText(timeStr);
            }else{
                holder.timePromptText.setText("");
                holder.timeText.setText("");
            }

            holder.repeatTypeText.setText(RepeatTypeUtil.describeRepeat(IotSchedulersActivity.this.activity, schedule.weekDayOpts));
            // Direct touches on the switch are turned off; its state changes through changeState,
            // which the eventSwitchLayout click calls.
            holder.enableSwitch.setTouchEnable(false);
            holder.enableSwitch.setState(schedule.scheduleEnable == 1);
            // The listener ignores newState: it flips the schedule itself and sends it. If the
            // send fails, switchEnable is applied again to undo the flip. onPostExecute then
            // redraws the switch from scheduleEnable, so either way the row shows the value last
            // stored.
            holder.enableSwitch.setOnStateChangeListener(new PwSwitch.OnStateChangeListener() {
                @Override
                public void onStateChange(boolean newState) {
                    new AsyncTask<Void, Void, Void>(){
                        @Override
                        protected void onPreExecute() {
                            showLoading();
                        }

                        @Override
                        protected Void doInBackground(Void ... voids) {
                            schedule.switchEnable();
                            if(!system.xmIotSetTimeSchedule(schedule)){
                                schedule.switchEnable();
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            holder.enableSwitch.setState(schedule.scheduleEnable == 1);
                            hideLoading();
                        }
                    }.execute();
                }
            });
            //内容区域可点击，显示
            holder.eventSwitchLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When the swipe item is scrolled, the click only rebinds the list instead of
                    // toggling the switch.
                    if(holder.swipeItem.getScrollX() != 0 ){
                        ScheduleAdapter.this.notifyDataSetChanged();
                        return;
                    }
                    ScheduleAdapter.this.notifyDataSetChanged();
                    holder.enableSwitch.changeState(!holder.enableSwitch.getState());
                }
            });
            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The same scroll check as the switch area, so a tap on a scrolled row rebinds
                    // instead of opening the editor.
                    if(holder.swipeItem.getScrollX() != 0 ){
                        ScheduleAdapter.this.notifyDataSetChanged();
                        return;
                    }
                    ScheduleAdapter.this.notifyDataSetChanged();
                    // isNew false passes this row's schedule object itself to the editor; no free
                    // ids are needed because its existing scheduleId is kept.
                    IotTimerParams arg = new IotTimerParams(args.cameraId, args.iotType, false, schedule, null);
                    ActionLauncher.startIotOneScheduler(activity, arg, new ActivityResultCallback() {
                        @Override
                        public void onResult(int requestCode, int resultCode, Intent data) {
                            XmIotTimerSchedule schedule = new XmIotTimerSchedule();
                            schedule.cameraId = args.cameraId;
                            schedule.iotType = args.iotType;
                            new LoadSchedulesTask().execute(schedule);
                        }
                    });
                }
            });
            //删除
            holder.deleteLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Deletion only starts after the user confirms; the cancel callback does
                    // nothing.
                    MessageDialog deleteDialog = new MessageDialog(IotSchedulersActivity.this.activity);
                    deleteDialog.setMessageText(R.string.iot_confirm_delete_schedule)
                                .setConfirmButton(R.string.confirm, new ConfirmListener() {
                                    @Override
                                    public void onConfirm() {
                                        new AsyncTask<Void, Void, Boolean>(){
                                            @Override
                                            protected void onPreExecute() {
                                                showLoading();
                                            }

                                            @Override
                                            protected Boolean doInBackground(Void ... voids) {
                                                boolean success = xmSystem.xmIotDeleteTimeSchedule(schedule);
                                                // The schedule is removed locally in onPostExecute
                                                // only after the device confirms. sortSchedules then
                                                // refreshes the list.
                                                return success;
                                            }

                                            @Override
                                            protected void onPostExecute(Boolean success) {
                                                // remove finds the row's schedule in the shared list
                                                // through equals.
                                                if(success){
                                                    IotSchedulersActivity.this.schedules.remove(schedule);
                                                    sortSchedules();
                                                }else{
                                                    ToastUtil.show(getContext(), R.string.iot_set_fail);
                                                }
                                                hideLoading();
                                            }
                                        }.execute();
                                    }
                                })
                                .setCancelButton(R.string.cancel, new CancelCallback() {
                                    @Override
                                    public void onCancel() {

                                    }
                                });
                    deleteDialog.show();
                }
            });
        }

        @Override
        public ScheduleItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return onCreateItemHolder(parent,viewType);
        }

    }
}
