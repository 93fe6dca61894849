package com.pelrelio.activity.alarm;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelrelio.R;
import com.pelrelio.model.AlarmDeviceItem;
import com.pelrelio.widget.switchbtn.PwSwitch;

import java.util.List;

/**
 * Rows of the alarm switch list: camera name and its alarm switch. Switching off goes to
 * toggleAlarm; switching on needs an alarm type, so it opens the type setting.
 */
public class AlarmAreaAdapter extends BaseAdapter {

    public interface AdapterActionListener {
        void toggleAlarm(View view, int cameraId);

        void openAlarmTypeSetting(View view, int cameraId);

        void onItemClick(View view, int cameraId);
    }

    private Context context;
    private List<AlarmDeviceItem> items;
    private AdapterActionListener listener;

    public AlarmAreaAdapter(Context context, List<AlarmDeviceItem> items, AdapterActionListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_alarm_area_set, parent, false);
        }
        final AlarmDeviceItem item = items.get(position);
        final int cameraId = item.getDevice().getmCameraId();
        ((TextView) convertView.findViewById(R.id.tv_device_name)).setText(item.getDevice().getmName());
        final PwSwitch alarmSwitch = (PwSwitch) convertView.findViewById(R.id.alarm_switch_btn);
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
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(v, cameraId);
            }
        });
        return convertView;
    }
}
