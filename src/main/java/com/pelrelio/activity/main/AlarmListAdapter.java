package com.pelrelio.activity.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrelio.R;
import com.pelrelio.holder.AlarmHolder;
import com.pelrelio.db.DaoManager;
import com.pelrelio.db.dao.idao.INewAlarmDao;
import com.pelrelio.db.model.DbXmNewAlarm;
import com.pelrelio.myutil.image.ImageLoader;
import com.pelrelio.widget.img.RoundImgView;
import com.nordaren.core.model.XmDevice;
import com.nordaren.core.sysInterface.IXmSystem;
import com.nordaren.utils.FileNameUtils;
import com.nordaren.utils.TimeFormatUtil;

import java.io.File;
import java.util.List;

/**
 * Adapter for alarm rows. checkedList marks rows chosen in check mode, and the new-alarm table
 * marks unread rows.
 */
public class AlarmListAdapter extends BaseAdapter {
    private List<AlarmHolder> alarmList;
    private List<AlarmHolder> checkedList;
    private Activity activity;
    private IXmSystem xmSystem;
    private boolean checkMode = false;
    private int listType;
    private INewAlarmDao alarmDao;
    private long startTime;
    private long endTime;
    /**
     * Reassigned on every getView call, so it is only meaningful inside that call.
     */
    private AlarmViewHolder holder;

    class AlarmViewHolder {
        private TextView deviceNameView;        //设备名称
        private TextView beginTimeView;         //开始时间
        private TextView typeView;              //报警类型（手机:回拨告警;移动检测;火警告警）
        private RoundImgView thumbView;         //告警图片
        private ImageView lockIcon;             //锁定图标
        private ImageView checkedIcon;          //选中图标
        private ImageView checkBox;             //复选框
        private ImageView newAlarmIcon;//未读取的报警标志
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /**
     * checkedList is read without a null check in getView, so a non-null list must be passed.
     */
    public AlarmListAdapter(List<AlarmHolder> alarmList, List<AlarmHolder> checkedList, Activity
            activity, int listType) {
        this.alarmList = alarmList;
        this.checkedList = checkedList;
        this.activity = activity;
        this.listType = listType;
        alarmDao = DaoManager.getNewAlarmDao(activity);
    }

    public void setXmSystem(IXmSystem xmSystem) {
        this.xmSystem = xmSystem;
    }

    public void setAlarmList(List<AlarmHolder> alarmList) {
        this.alarmList = alarmList;
    }

    public void setCheckMode(boolean checkMode) {
        this.checkMode = checkMode;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return alarmList == null ? 0 : alarmList.size();
    }

    @Override
    public Object getItem(int position) {
        return alarmList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids shift when the list changes.
        return position;
    }

    @SuppressLint("NewApi")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row reuses the holder stored as its tag. Only a fresh inflate builds a new
        // one.
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_alarm_info_devices,
                    null);
            holder = new AlarmViewHolder();
            holder.checkedIcon = (ImageView) convertView.findViewById(R.id.iv_checked);
            holder.checkBox = (ImageView) convertView.findViewById(R.id.iv_check_box);
            holder.deviceNameView = (TextView) convertView.findViewById(R.id
                    .item_alarm_devicename);
            holder.beginTimeView = (TextView) convertView.findViewById(R.id.item_alarm_begintime);
            holder.typeView = (TextView) convertView.findViewById(R.id.item_alarm_type);
            holder.thumbView = (RoundImgView) convertView.findViewById(R.id.item_alarm_view);
            holder.lockIcon = (ImageView) convertView.findViewById(R.id.iv_locked);
            holder.newAlarmIcon = (ImageView) convertView.findViewById(R.id.iv_new_alarm);
            convertView.setTag(holder);
        } else {
            holder = (AlarmViewHolder) convertView.getTag();
        }
        if (alarmList == null)
            return convertView;

        // Check mode shows an empty box. Otherwise the row shows a next arrow and the checked icon
        // is hidden.
        if (checkMode) {
            holder.checkBox.setImageResource(R.drawable.nocheck);
        } else {
            holder.checkBox.setImageResource(R.drawable.alarm_next);
            holder.checkedIcon.setVisibility(View.GONE);
        }
        AlarmHolder alarmHolder = alarmList.get(position);
        if (alarmHolder != null) {
            //选中图标默认设置
            holder.checkedIcon.setVisibility(View.INVISIBLE);
            //选中图标显示与否
            if (checkedList.size() != 0) {
                // The checked box appears when this row's record id equals that of any entry in
                // checkedList.
                for (int i = 0; i < checkedList.size(); ++i) {
                    if (alarmHolder.getAlarmInfo().getRecordId() == checkedList.get(i).getAlarmInfo().getRecordId()) {
                        holder.checkBox.setImageResource(R.drawable.checked);
                    }
                }
            }
            // The time bounds are narrowed to int, so values outside the int range wrap before the
            // query. This query runs once for every row drawn.
            List<DbXmNewAlarm> lists = alarmDao.queryAllByTime(listType, (int) startTime, (int)
                    endTime);
            if (lists == null) {
                return null;
            }
            //未读取的报警图标默认设置
            holder.newAlarmIcon.setVisibility(View.INVISIBLE);
            //未读取的报警图标显示与否
            for (int i = 0; i < lists.size(); ++i) {
                if (alarmHolder.getAlarmInfo().getRecordId() == lists.get(i).getRecordId()) {
                    holder.newAlarmIcon.setVisibility(View.VISIBLE);
                }
            }
            //开始时间
            holder.beginTimeView.setText("" + TimeFormatUtil.format(alarmHolder.getAlarmInfo()
                    .getBeginTime()));
            //type
            switch (alarmHolder.getAlarmInfo().getAlarmType()) {
                case 3:
                    holder.typeView.setText(R.string.alarm_type_normal);
                    break;
                case 41:
                    holder.typeView.setText(R.string.alarm_type_pir);
                    break;
                case 40:
                    holder.typeView.setText(R.string.alarm_type_call);
                    break;
                case 42:
                    holder.typeView.setText(R.string.alarm_type_fire);
                    break;
            }
            String path = alarmHolder.getAlarmInfo().getPath();
            // A locked alarm whose file exists shows the lock icon and loads no thumbnail. An
            // unlocked one loads the file center-cropped over the offline placeholder. A missing
            // file shows the placeholder directly.
            if (FileNameUtils.fileExists(path)) {
                if (alarmHolder.isLocked()) {
                    holder.lockIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.lockIcon.setVisibility(View.GONE);
                    File file = new File(path);
                    ImageLoader.with(activity).load(file).centerCrop().placeholder(activity.getResources().getDrawable
                            (R.drawable
                            .camera_offline_default)).into(holder.thumbView);
                }
            } else {
                holder.lockIcon.setVisibility(View.GONE);
                holder.thumbView.setVisibility(View.VISIBLE);
                holder.thumbView.setImageDrawable(activity.getResources().getDrawable
                        (R.drawable
                        .camera_offline_default));
            }
            // The name is set only when xmSystem is present and the camera id resolves to a
            // device. Otherwise the text is left unchanged.
            if (xmSystem != null) {
                XmDevice device = xmSystem.xmFindDevice(alarmHolder.getAlarmInfo().getCameraId());
                if (device != null) {
                    holder.deviceNameView.setText(device.getmName());
                }
            }
        }
        return convertView;
    }
}
