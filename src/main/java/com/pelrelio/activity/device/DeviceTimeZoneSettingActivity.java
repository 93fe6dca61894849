/*
 * Lets the user pick the camera's timezone from CommonConstants.TIMEZONE_NAMES and saves it to the
 * device. onCreate prepares an empty selections list and loads the current timezone type. The load
 * fills selections with one flag per name and only then, through message 0, builds the list views.
 * Tapping a row keeps a single flag set, and the done button sends the chosen index to the camera.
 * On success, message 1 returns the index to the caller under RESULTCODE_TIMEZONE_VALUE with
 * result code 101.
 */
package com.pelrelio.activity.device;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pelrelio.R;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.base.CommonConstants;
import com.pelrelio.base.error.ErrorHandler;
import com.pelrelio.myview.AutoFitTextView;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.model.XmTimezone;
import com.nordaren.core.sysInterface.OnXmListener;
import com.nordaren.core.sysInterface.OnXmSimpleListener;
import com.nordaren.utils.ToastUtil;
import com.nordaren.utils.log.LogUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class DeviceTimeZoneSettingActivity extends BaseActivity implements ErrorHandler {

    private ListView timezoneList;
    private CheckableListAdapter adapter;

    /**
     * One flag per entry of timezoneNames, aligned with it by index and shared with the adapter;
     * true marks the selected timezone.
     */
    private ArrayList<Boolean> selections;
    private String[] timezoneNames;

    private int cameraId;

    private TimeZoneSettingHandler handler;

    private String cameraVersion = "";

    /**
     * On success, the flag at the device's zone type index is true and all others are false, e.g.
     * zone type 3 sets only index 3; a failed load shows an error toast unless handled and closes
     * the screen.
     */
    private void loadTimezone() {
        AccountHolder.xmGetInfoManager(cameraId).xmGetTimezoneType(new OnXmListener() {

            @Override
            public void onSuc(Object obj) {
                XmTimezone xmTimezone = (XmTimezone) obj;
                for (int i = 0; i < timezoneNames.length; i++) {
                    selections.add(i, i == xmTimezone.getZoneType() ? true : false);
                }
                // The views are built only after selections is filled, so the adapter never sees
                // an empty list.
                Message msg = handler.obtainMessage(0);
                handler.sendMessage(msg);
            }

            @Override
            public void onErr(XmErrInfo errInfo) {
                if (!onError(errInfo.errId, errInfo.errCode)) {
                    ToastUtil.showToast(DeviceTimeZoneSettingActivity.this, R.string.operate_err);
                }
                finish();
            }
        });
    }

    private void initViews() {
        setBarTitle(R.string.timezone);
        AutoFitTextView rightButton = (AutoFitTextView) findViewById(R.id.btn_common_title_next);
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setText(getResources().getString(R.string.done));
        rightButton.setOnClickListener(this);
        bindClick(R.id.btn_bar_back);
        timezoneList = (ListView) findViewById(R.id.lv_setting);
        adapter = new CheckableListAdapter(timezoneNames, selections, DeviceTimeZoneSettingActivity.this);
        timezoneList.setAdapter(adapter);
        timezoneList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clearing every other flag keeps the selection to one row before the adapter
                // redraws.
                for (int i = 0; i < selections.size(); i++) {
                    selections.set(i, position == i ? true : false);
                }
                adapter.notifyDataSetChanged();
            }
        });

    }

    private void saveTimezone() {

        // Takes the last true flag as the timezone index to send, or 0 when none is set.
        int finalPosition = 0;
        for(int i=0;i<selections.size();i++){
            if(selections.get(i)){
                finalPosition = i;
            }
        }
        LogUtil.debug("AAAAAfinalPosition","finalPosition:"+finalPosition);
        final int selectedPosition = finalPosition;
        AccountHolder.xmGetInfoManager(cameraId).xmSetTimezoneType(new OnXmSimpleListener() {

            @Override
            public void onErr(XmErrInfo errInfo) {
                // A failed save shows a toast unless handled and leaves the screen open for
                // another try.
                boolean handled = onError(errInfo.errId, errInfo.errCode);
                LogUtil.debug("AAAAAfinalPosition","info:"+errInfo.errCode);
                if (!handled) {
                    ToastUtil.showToast(DeviceTimeZoneSettingActivity.this, R.string.operate_err);
                }
            }

            @Override
            public void onSuc() {
                Message msg = handler.obtainMessage(1);
                msg.obj = selectedPosition;
                handler.sendMessage(msg);
            }
        }, new XmTimezone(finalPosition));
    }

    @Override
    public boolean onError(int errId, int errCode) {
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_bar_back:
                finish();
                playExitAnimation();
                break;
            case R.id.btn_common_title_next:
                saveTimezone();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the language setting layout; initViews expects its lv_setting list and title bar
        // button.
        setContentView(R.layout.activity_device_lan_setting);
        if (AccountHolder.xmGetCurAccount() == null) {
            finish();
            return;
        }
        cameraVersion = getIntent().getStringExtra("device_camera_version");

        cameraId = getIntent().getIntExtra("device_camera_id", 0);

        setErrorHandler(this);
        handler = new TimeZoneSettingHandler(this);
        // timezoneNames and selections must be set before loadTimezone, because its callback
        // iterates over the names and fills the flags.
        timezoneNames = CommonConstants.TIMEZONE_NAMES;
        selections = new ArrayList<>();
        loadTimezone();
    }

    /**
     * Runs load and save results on the thread that created it and ignores messages once the
     * activity has been collected.
     */
    private static class TimeZoneSettingHandler extends android.os.Handler {
        WeakReference<DeviceTimeZoneSettingActivity> activityRef;

        TimeZoneSettingHandler(DeviceTimeZoneSettingActivity activity) {
            this.activityRef = new WeakReference<DeviceTimeZoneSettingActivity>(activity);
        }

        @Override
        public void dispatchMessage(Message msg) {
            if (this.activityRef.get() == null) {
                return;
            }
            super.dispatchMessage(msg);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    activityRef.get().initViews();
                    break;
                case 1:
                    // The chosen index goes back with result code 101, which the timezone and
                    // language screen reads in onActivityResult.
                    Intent intent = new Intent(activityRef.get(), DeviceTimeZoneWithLnaguageActivity.class);
                    intent.putExtra("RESULTCODE_TIMEZONE_VALUE", (int) msg.obj);
                    activityRef.get().setResult(101, intent);
                    activityRef.get().finish();
                    activityRef.get().playExitAnimation();
                    break;
            }
        }
    }
}
