/*
 * Collects the Wi-Fi name, prefilled from DeviceInfo.getSsid, and its password, then starts
 * AddDeviceUserTipClose for a result with them, the key type and "isaddiot" false. A blank name
 * stops at a toast. Any non-cancelled result coming back is copied as this screen's own result and
 * closes it, so outcomes pass up the chain of add screens.
 */
package com.pelrelio.activity.addDevice;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.pelrelio.R;
import com.pelrelio.activity.addDevice.addbywifi.AddDeviceUserTipClose;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.widget.editview.PasswordText;
import com.nordaren.utils.DeviceInfo;
import com.nordaren.utils.ToastUtil;

/**
 * Wi-Fi step of adding a camera: the network the camera is to join (the phone's by default) and
 * its password go on to AddDeviceUserTipClose. Any result from there is passed up and closes this
 * screen.
 */
public class AddDeviceSetNetworkActivity extends BaseActivity {
    private EditText ssidEdit;
    private PasswordText pswEdit;
    private DeviceInfo wifiInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device_set_network);
        if (AccountHolder.xmGetCurAccount() == null) {
            finish();
            return;
        }
        setBarTitle(R.string.network_configuration);
        findView(R.id.btn_bar_back);
        findView(R.id.btn_next);
        ssidEdit = (EditText) findViewById(R.id.et_ssid);
        pswEdit = (PasswordText) findViewById(R.id.et_psw);
        wifiInfo = new DeviceInfo(this);
        ssidEdit.setText(wifiInfo.getSsid());
    }

    @Override
    protected void onViewClick(int id) {
        switch (id) {
            case R.id.btn_bar_back:
                onBackPressed();
                break;
            case R.id.btn_next:
                String ssid = ssidEdit.getText().toString().trim();
                // The name is trimmed first, so one made only of spaces counts as empty; the
                // password is sent as typed, not trimmed.
                if (ssid.isEmpty()) {
                    ToastUtil.show(this, R.string.no_network_is_available_please_connect_to_wifi_first);
                    return;
                }
                Intent intent = new Intent(this, AddDeviceUserTipClose.class);
                intent.putExtra("ssid", ssid);
                intent.putExtra("psw", pswEdit.getText().toString());
                // keyType carries getDeviceSsid from the same DeviceInfo that filled in the name.
                intent.putExtra("keyType", wifiInfo.getDeviceSsid());
                // false keeps the next screen on the camera path rather than the IoT add screen.
                intent.putExtra("isaddiot", false);
                // Request code 200 is not checked on return; only the result code matters.
                startActivityForResult(intent, 200);
                animateForward();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_CANCELED leaves this screen open so the user can edit and retry; any other code
        // is passed on and closes it.
        if (resultCode != RESULT_CANCELED) {
            setResult(resultCode);
            finish();
        }
    }
}
