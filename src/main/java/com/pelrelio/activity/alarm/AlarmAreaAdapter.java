package com.pelrelio.activity.alarm;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.pelrelio.R;
import com.pelrelio.model.AlarmDeviceItem;
import com.pelrelio.widget.adapter.CommonAdapter;
import com.pelrelio.widget.adapter.ViewHolder;
import com.pelrelio.widget.switchbtn.PwSwitch;

import java.util.List;

/**
 * Rows of the alarm switch list: camera name and its alarm switch. Switching off goes to
 * toggleAlarm; switching on needs an alarm type, so it opens the type setting.
 */
public class AlarmAreaAdapter extends CommonAdapter<AlarmDeviceItem> {

    public interface AdapterActionListener {
        void toggleAlarm(View view, int cameraId);

        void openAlarmTypeSetting(View view, int cameraId);

        void onItemClick(View view, int cameraId);
    }

    private AdapterActionListener listener;

    public AlarmAreaAdapter(Context context, List<AlarmDeviceItem> items, AdapterActionListener listener) {
        super(context, items, R.layout.item_alarm_area_set);
        this.listener = listener;
    }

    @Override
    public void convert(ViewHolder holder, final AlarmDeviceItem item, int position) {
        final int cameraId = item.getDevice().getmCameraId();
        holder.<TextView>findView(R.id.tv_device_name).setText(item.getDevice().getmName());
        final PwSwitch alarmSwitch = holder.findView(R.id.alarm_switch_btn);
        alarmSwitch.setState(item.isAlarmOn());
        alarmSwitch.setEnabled(item.isOnline());
        alarmSwitch.setOnStateChangeListener(new PwSwitch.OnStateChangeListener() {
            @Override
            public void onStateChanged(boolean state) {
                // The switch shows the camera's state until the camera has confirmed a change.
                alarmSwitch.setState(item.isAlarmOn());
                if (state) {
                    listener.openAlarmTypeSetting(alarmSwitch, cameraId);
                } else {
                    listener.toggleAlarm(alarmSwitch, cameraId);
                }
            }
        });
        holder.getRootView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(v, cameraId);
            }
        });
    }
}
