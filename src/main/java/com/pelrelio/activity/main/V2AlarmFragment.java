package com.pelrelio.activity.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrelio.R;
import com.pelrelio.activity.alarm.AlarmAreaSetActivity;
import com.pelrelio.activity.alarm.V2AlarmDeviceListActivity;
import com.pelrelio.base.BaseFragment;
import com.pelrelio.db.DaoManager;
import com.pelrelio.db.model.DbXmAlarm;
import com.pelrelio.myutil.TimeUtils;
import com.nordaren.core.model.XmAccount;
import com.nordaren.core.model.XmDevice;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Alarm tab: for each day of the alarm range (today, the six days before, then the week before
 * that; TimeUtils.getWeeklyRanges) every camera with alarms, with their count and how many are
 * new; tapping a row opens that camera's alarms of that day. The title bar's button opens the
 * per-camera alarm switches. The main screen calls onNewAlarm when an alarm arrives or the tab is
 * opened from a push.
 */
public class V2AlarmFragment extends BaseFragment implements BooleanCallback, AdapterView.OnItemClickListener {
    private ArrayAdapter<String> adapter;
    /** Per row: camera id, day begin, day end (seconds). */
    private final List<long[]> rows = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_v2_alarm, container, false);
        ((TextView) view.findViewById(R.id.v2_tv_title)).setText(R.string.alarm);
        view.findViewById(R.id.btn_alarm_switch_set).setOnClickListener(this);
        adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
        ListView listView = (ListView) view.findViewById(R.id.lv_tab_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        onNewAlarm(false);
    }

    @Override
    public void onNewAlarm(boolean result) {
        XmAccount account = xmSystem.xmGetCurAccount();
        if (account == null || adapter == null) {
            return;
        }
        long[][] ranges;
        try {
            ranges = TimeUtils.getWeeklyRanges();
        } catch (ParseException e) {
            return;
        }
        String[] days = TimeUtils.getRecentDateStrings(getActivity());
        int userId = account.getmUserId();
        // Newest first, so each day lists the camera with the latest alarm first.
        List<DbXmAlarm> stored = DaoManager.getAlarmDao(getActivity()).queryByTime(userId, ranges[0][7], ranges[1][0]);
        rows.clear();
        adapter.clear();
        for (int d = 0; d < days.length && stored != null; d++) {
            Map<Integer, Integer> counts = new LinkedHashMap<>();
            for (DbXmAlarm alarm : stored) {
                if (alarm.getBeginTime() >= ranges[0][d] && alarm.getEndTime() <= ranges[1][d]) {
                    Integer n = counts.get(alarm.getCameraId());
                    counts.put(alarm.getCameraId(), n == null ? 1 : n + 1);
                }
            }
            for (Map.Entry<Integer, Integer> e : counts.entrySet()) {
                XmDevice device = xmSystem.xmFindDevice(e.getKey());
                int unread = DaoManager.getNewAlarmDao(getActivity()).queryAllCountByCameraIdAndTime(userId, e.getKey(), (int) ranges[0][d], (int) ranges[1][d]);
                rows.add(new long[]{e.getKey(), ranges[0][d], ranges[1][d]});
                adapter.add(getString(R.string.alarm_day_count, days[d], device == null ? "" + e.getKey() : device.getmName(), e.getValue(), unread));
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        startActivity(new Intent(getActivity(), AlarmAreaSetActivity.class));
        activity.playEnterAnimation();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(getActivity(), V2AlarmDeviceListActivity.class);
        intent.putExtra("device_camera_id", (int) rows.get(position)[0]);
        intent.putExtra("alarm_begin_time", rows.get(position)[1]);
        intent.putExtra("alarm_end_time", rows.get(position)[2]);
        startActivity(intent);
        activity.playEnterAnimation();
    }
}
