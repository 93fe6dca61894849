/*
 * Shows a camera's network and firmware details. initView requests the Wi-Fi record from the
 * camera's info manager. The callback packs the record into a message for WifiInfoHandler, which
 * fills the text views on the thread that created it. The handler holds the activity only weakly
 * and drops messages once the activity is gone. Request errors go to onError, which this class
 * registers as its own error handler.
 */
package com.pelrelio.activity.device;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.pelrelio.R;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.base.error.ErrorHandler;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.model.XmWifi;
import com.nordaren.core.sysInterface.OnXmListener;
import com.nordaren.utils.FileNameUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class DeviceInfoActivity extends BaseActivity implements ErrorHandler {

    private TextView wifiText;
    private TextView ipText;
    private TextView versionText;
    private TextView macText;
    private TextView intensityText;
    private TextView modelText;
    private int cameraId;
    /**
     * Signal icons for levels 1 to 5. Level n uses index n - 1, so level 3 selects wifi3; level 0
     * is shown as "_" instead.
     */
    private static final int[] wifiIcons = new int[]{
            R.drawable.wifi1, R.drawable.wifi2, R.drawable.wifi3, R.drawable.wifi4, R.drawable.wifi5,
    };
    private WifiInfoHandler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_info);
        if(AccountHolder.xmGetCurAccount() == null){
            finish();
            return;
        }
        // Created on the thread running onCreate, so handleMessage runs on that thread too.
        handler = new WifiInfoHandler(this);
        setErrorHandler(this);

        cameraId = getIntent().getIntExtra("device_camera_id", 0);
        initView();
    }

    private String intToIp(int i) {
        return (i & 0xFF) + "." +
                ((i >> 8) & 0xFF) + "." +
                ((i >> 16) & 0xFF) + "." +
                (i >> 24 & 0xFF);
    }

    private void initView() {
        setTitleText(R.string.camera_information);
        findClickableView(R.id.btn_bar_back);
        modelText = (TextView) findViewById(R.id.tv_dev_model);
        wifiText = (TextView) findViewById(R.id.tv_dev_connection_wifi);
        versionText = (TextView) findViewById(R.id.tv_system_version);
        ipText = (TextView) findViewById(R.id.tv_ip_address);
        macText = (TextView) findViewById(R.id.tv_mac_address);
        intensityText = (TextView) findViewById(R.id.tv_wifi_intension);

        AccountHolder.xmGetInfoManager(cameraId).xmGetWifi(new OnXmListener() {
            public void onWifiLoaded(XmWifi wifi) {
                // The record is not read here. It travels in the message so that the views are
                // touched only in handleMessage.
                Message message = handler.obtainMessage(0);
                message.obj = wifi;
                handler.sendMessage(message);
            }
            @Override public void onErr(XmErrInfo errInfo) {onError(errInfo.errId, errInfo.errCode);}
            @Override public void onSuc(Object o) {this.onWifiLoaded((XmWifi) o);}
        });
    }

    private static class WifiInfoHandler extends Handler{
        WeakReference<DeviceInfoActivity> activityRef;
        WifiInfoHandler(DeviceInfoActivity activity){
            activityRef = new WeakReference<>(activity);
        }
        @Override
        public void dispatchMessage(Message msg) {
            // Messages that arrive after the activity has been collected are dropped here, so
            // handleMessage reads activityRef without a null check.
            if(activityRef.get() == null){
                return;
            }
            super.dispatchMessage(msg);
        }
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 0:
                    List<String> versionList = new ArrayList<String>();
                    XmWifi wifi = (XmWifi) msg.obj;
                    // flag marks whether characters are being collected: '_' sets it and '('
                    // clears it. Each '(' that ends an active run stores the collected text. For
                    // example, "ab_XY(1)" collects "XY" and stores it when '(' arrives.
                    int flag = 0;
                    String info = "";
                    for (int i = 0; i< wifi.getVersion().length(); i++){
                        if(wifi.getVersion().charAt(i) == '('){
                            // info is not reset after it is stored, so a later run is appended to
                            // the earlier text; only the first entry is used below.
                            if (flag != 0)
                                versionList.add(info);
                            flag = 0;
                        }
                        // The flag is tested before the '_' check, so the '_' that starts a run is
                        // not collected. '(' clears the flag before this test, so it is never
                        // collected either.
                        if(flag != 0){
                            info += wifi.getVersion().charAt(i);
                        }
                        if(wifi.getVersion().charAt(i) == '_'){
                            flag = 1;
                        }
                    }
                    // A version with no '_' followed by '(' yields no entry, and the model shows
                    // "UnKown".
                    if(versionList.size() >= 1){
                        activityRef.get().modelText.setText(versionList.get(0));
                    }else{
                        activityRef.get().modelText.setText("UnKown");
                    }

                    if(FileNameUtils.isNotEmpty(wifi.getCurrentssid())){
                        activityRef.get().wifiText.setText(wifi.getCurrentssid());
                    }else{
                        activityRef.get().wifiText.setText("_");
                    }
                    activityRef.get().versionText.setText(wifi.getVersion());
                    activityRef.get().ipText.setText(activityRef.get().intToIp(wifi.getLocalIp()).toString());
                    activityRef.get().macText.setText(wifi.getMac());
                    // Level 0 is shown as "_". Otherwise the text is cleared and the matching icon
                    // becomes the background.
                    if(wifi.getWifiDb() == 0){
                        activityRef.get().intensityText.setText("_");
                    }else{
                        activityRef.get().intensityText.setText("");
                        activityRef.get().intensityText.setBackgroundResource(wifiIcons[wifi.getWifiDb()-1]);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_bar_back:
                finish();
                playExitAnimation();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onError(int _errID, int error_spc_info) {
        // Returns false, reporting every error as unhandled.
        return false;
    }
}
