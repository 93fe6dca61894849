/*
 * Shows the camera's current language and timezone and opens the screens that change them.
 * initData builds languageNames from languageResIds, then requests both values from the camera.
 * Each success sets its loaded flag and sends the display text to TimeZoneLanguageHandler, as
 * message 0 for the timezone and message 1 for the language. The loaded flags stop each child
 * screen from opening before its value has arrived. Child screens report back through
 * onActivityResult with result code 100 or 101 and a position, which is turned into text and shown
 * the same way.
 */
package com.pelrelio.activity.device;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.pelrelio.R;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.base.CommonConstants;
import com.pelrelio.base.error.ErrorHandler;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.model.XmLanguage;
import com.nordaren.core.model.XmTimezone;
import com.nordaren.core.sysInterface.OnXmListener;
import com.nordaren.utils.ToastUtil;

import java.lang.ref.WeakReference;

public class DeviceTimeZoneWithLnaguageActivity extends BaseActivity implements ErrorHandler {

    /**
     * Display names in this order; position i must match XmLanguage.SupportLangType[i] and the
     * positions the language screen returns.
     */
    private int[] languageResIds = new int[]{R.string.english, R.string.chinese, R.string.japanese, R.string.portuguese};

    private TextView languageText;
    private TextView timezoneText;

    private String[] timezoneNames;
    private String[] languageNames;

    private int cameraId;

    private TimeZoneLanguageHandler handler;

    private String cameraVersion = "";

    /**
     * Each flag is set only when its query succeeds; after a failed query, taps on that row do
     * nothing.
     */
    private boolean languageLoaded = false;
    private boolean timezoneLoaded = false;


    protected void initData() {
        bindClick(R.id.btn_bar_back);
        bindClick(R.id.lay_language);
        bindClick(R.id.lay_timez_zone);
        setBarTitleText(getResources().getString(R.string.langage_timezone));

        timezoneNames = CommonConstants.TIMEZONE_NAMES;

        languageNames = new String[languageResIds.length];
        for (int i = 0; i < languageResIds.length; i++) {
            languageNames[i] = getString(languageResIds[i]);
        }

        languageText = (TextView) findViewById(R.id.tv_dev_language);
        timezoneText = (TextView) findViewById(R.id.tv_dev_time_zone);
        AccountHolder.xmGetInfoManager(cameraId).xmGetTimezoneType(new OnXmListener() {

            @Override
            public void onSuc(Object obj) {
                timezoneLoaded = true;
                XmTimezone xmTimezone = (XmTimezone) obj;
                Message msg = handler.obtainMessage(0);
                // The zone type is used directly as an index into TIMEZONE_NAMES, e.g. type 5
                // shows the sixth name.
                msg.obj = timezoneNames[xmTimezone.getZoneType()];
                handler.sendMessage(msg);
            }

            @Override
            public void onErr(XmErrInfo errInfo) {
                if (!onError(errInfo.errId, errInfo.errCode)) {
                    ToastUtil.showToast(DeviceTimeZoneWithLnaguageActivity.this, R.string.operate_err);
                }
            }
        });


        AccountHolder.xmGetInfoManager(cameraId).xmGetLanguage(new OnXmListener() {
            @Override
            public void onSuc(Object obj) {
                languageLoaded = true;
                XmLanguage xmLanguage = (XmLanguage) obj;
                Message msg = handler.obtainMessage(1);
                // Starts with the first name and switches to the name at the index where
                // SupportLangType equals the device's language type; with no match the first name
                // stays.
                msg.obj = languageNames[0];
                for(int i=0;i<XmLanguage.SupportLangType.length;i++){
                    if(XmLanguage.SupportLangType[i] == xmLanguage.getLangType()){
                        msg.obj = languageNames[i];
                    }
                }
                handler.sendMessage(msg);
            }

            @Override
            public void onErr(XmErrInfo errInfo) {
                if (!onError(errInfo.errId, errInfo.errCode)) {
                    ToastUtil.showToast(DeviceTimeZoneWithLnaguageActivity.this, R.string.operate_err);
                }
            }
        });
    }

    @Override
    public boolean onError(int errId, int errCode) {
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Dispatches on the result code rather than the request code, since both child screens are
        // started with request code 0; 100 comes from the language screen and 101 from the
        // timezone screen.
        switch (resultCode) {
            case 100:
                // The checks skip the update when no data came back or when the name arrays were
                // never built because initData did not run.
                if (data != null && languageNames != null) {
                    int position = data.getIntExtra("RESULTCODE_LAN_VALUE_POSITION", 0);
                    Message msg = handler.obtainMessage(1);
                    msg.obj = languageNames[position];
                    handler.sendMessage(msg);
                }
                break;
            case 101:
                if (data != null && timezoneNames != null) {

                    // The position is a timezone index, and a missing extra falls back to 0.
                    int position = data.getIntExtra("RESULTCODE_TIMEZONE_VALUE", 0);
                    Message msg = handler.obtainMessage(0);
                    msg.obj = timezoneNames[position];
                    handler.sendMessage(msg);
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.btn_bar_back:
                finish();
                playExitAnimation();
                break;
            case R.id.lay_language:
                if(!languageLoaded){
                    break;
                }
                intent = new Intent(DeviceTimeZoneWithLnaguageActivity.this, DeviceLanSettingActivity.class);
                intent.putExtra("device_camera_id", cameraId);
                startActivityForResult(intent, 0);
                playEnterAnimation();
                break;
            case R.id.lay_timez_zone:
                if(!timezoneLoaded){
                    break;
                }
                intent = new Intent(DeviceTimeZoneWithLnaguageActivity.this, DeviceTimeZoneSettingActivity.class);
                intent.putExtra("device_camera_id", cameraId);
                // Passes on the camera version read from this screen's own intent to the timezone
                // screen.
                intent.putExtra("device_camera_version", cameraVersion);
                startActivityForResult(intent, 0);
                playEnterAnimation();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_time_zone_with_lnaguage);
        if (AccountHolder.xmGetCurAccount() == null) {
            finish();
            return;
        }

        // The handler must exist before initData, whose callbacks send their results through it.
        handler = new TimeZoneLanguageHandler(this);
        cameraId = getIntent().getIntExtra("device_camera_id", 0);
        cameraVersion = getIntent().getStringExtra("device_camera_version");
        initData();

    }

    /**
     * The weak reference and the null check in dispatchMessage drop results that arrive after the
     * activity has been collected.
     */
    private static class TimeZoneLanguageHandler extends android.os.Handler {
        WeakReference<DeviceTimeZoneWithLnaguageActivity> activityRef;

        TimeZoneLanguageHandler(DeviceTimeZoneWithLnaguageActivity activity) {
            this.activityRef = new WeakReference<DeviceTimeZoneWithLnaguageActivity>(activity);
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
            // Message 0 updates the timezone text and message 1 the language text, each using
            // msg.obj as the label.
            TextView view;
            switch (msg.what) {
                case 0:
                    view = activityRef.get().timezoneText;
                    view.setText(msg.obj.toString());
                    break;
                case 1:
                    view = activityRef.get().languageText;
                    view.setText(msg.obj.toString());
                    break;
            }
        }
    }
}
