/*
 * Network setup step for adding a device through its access point. On Next, the current Wi-Fi SSID
 * is checked against an expected AP name prefix. A match opens the wired tip screen in AP mode,
 * and any other network brings a dialog that leads to the system Wi-Fi settings. Result 101 from
 * the tip screen is passed up to the caller and closes this screen.
 */
package com.pelrelio.activity.addDevice;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import com.pelrelio.R;
import com.pelrelio.activity.addDevice.addbywired.AddDeviceByWiredTipActivity;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.widget.dialog.ConfirmListener;
import com.pelrelio.widget.dialog.MessageDialog;
import com.nordaren.utils.DeviceInfo;

public class AddLanDeviceSetApActivity extends BaseActivity {
    private MessageDialog changeApDialog;
    /**
     * Source of the current Wi-Fi SSID, built in onCreate; Next does nothing while it is null.
     */
    private DeviceInfo wifiInfo;

    private void initViews() {
        setBarTitle(R.string.network_configuration);
        findView(R.id.btn_bar_back);
        findView(R.id.btn_next);
    }

    private void startApWiredTip() {
        Intent intent = new Intent(this, AddDeviceByWiredTipActivity.class);
        intent.putExtra("add_by_ap", true);
        startActivityForResult(intent, 101);
        animateTransition();
    }

    private void onNextClicked() {
        if (wifiInfo != null) {
            // Only an SSID with this prefix lets the flow continue; any other network means the
            // phone has to switch networks first.
            if (wifiInfo.getSsid().startsWith("IPC365_AP-")) {
                startApWiredTip();
            } else {
                showChangeApDialog();
            }
        }
    }

    private void showChangeApDialog() {
        // Built once, not cancelable, and reused. After coming back from the settings the user
        // taps Next again to recheck the SSID.
        if (changeApDialog == null) {
            changeApDialog = new MessageDialog(this);
            changeApDialog.setCancelable(false);
            changeApDialog.setMessageText(R.string.change_ap);
            changeApDialog.setConfirmButton(R.string.go_to_settings, new ConfirmListener() {
                        @Override
                        public void onConfirm() {
                            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                            startActivity(intent);
                            animateTransition();
                        }
                    });
        }
        changeApDialog.show();
    }

    @Override
    protected void onViewClick(int id) {
        switch (id) {
            case R.id.btn_bar_back:
                onBackPressed();
                break;
            case R.id.btn_next:
                onNextClicked();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only result 101 for request 101 closes this screen, and it reports 101 upward first.
        if (requestCode == 101) {
            if (resultCode == 101) {
                setResult(101);
                onBackPressed();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_lan_device_set_ap);
        wifiInfo = new DeviceInfo(this);
        initViews();
    }
}
