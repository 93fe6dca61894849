/*
 * Lets the user choose which kind of device to add: an IP camera, a smart lamp or a smart socket.
 * The camera opens AddDeviceChoiceWayActivity with request code 101. The lamp and the socket pass
 * IoT type 3 or 1 through a chain of location permission, then GPS, then startAddDevice.
 * startAddDevice wraps the type in IotTypeParams for ActionLauncher and closes this screen on
 * result 1. Result 101 is passed up to the caller. A logout listener closes the screen.
 */
package com.pelrelio.activity.addDevice;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.pelrelio.R;
import com.pelrelio.activity.action.ActionLauncher;
import com.pelrelio.activity.action.SettingsLauncher;
import com.pelrelio.activity.action.request.IotTypeParams;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.myutil.BuildUtils;
import com.pelrelio.myutil.gps.GpsUtils;
import com.pelrelio.myutil.permission.PermissionCallback;
import com.pelrelio.myutil.permission.PermissionHelper;
import com.pelrelio.widget.dialog.CancelCallback;
import com.pelrelio.widget.dialog.ConfirmListener;
import com.pelrelio.widget.dialog.MessageDialog;
import com.nordaren.core.event.XmSysEvent;

public class AddDevice_ChoiceTypeActivity extends BaseActivity {
    private LinearLayout ipcLayout;
    private LinearLayout smartLampLayout;
    private LinearLayout smartSocketLayout;
    /**
     * Type held while the permission request is pending: -1 until checkLocationThenOpen stores
     * one, read by permissionCallback after a grant. It is not reset afterwards.
     */
    private int pendingType = -1;

    private void initViews() {
        setBarTitle(R.string.device_type);
        ipcLayout = (LinearLayout) findView(R.id.vIpc);
        smartLampLayout = (LinearLayout) findView(R.id.vSmartLamp);
        smartSocketLayout = (LinearLayout) findView(R.id.vSmartSocket);
        findView(R.id.btn_bar_back);
    }

    /**
     * When isPreAndroid81 is true, no location check is made and the flow starts at once.
     * Otherwise a missing Location permission stores the type, registers permissionCallback and
     * requests Location_wifi with code 103; if the permission is already held, the GPS check comes
     * next.
     */
    public void checkLocationThenOpen(int type) {
        // 需要定位权限时先申请权限
        if (!BuildUtils.isPreAndroid81()) {
            if (!PermissionHelper.hasPermission(AddDevice_ChoiceTypeActivity.this, PermissionHelper.PermissionType.Location)) {
                pendingType = type;
                setPermissionCallback(permissionCallback);
                requestPermission(AddDevice_ChoiceTypeActivity.this, PermissionHelper.PermissionType.Location_wifi, 103);
            } else {
                checkGpsThenOpen(type);
            }
        } else {
            startAddDevice(type);
        }
    }

    /**
     * With GPS off, a dialog offers to open the location settings and the flow is not started;
     * nothing here resumes it, so the user must tap the device type again.
     */
    public void checkGpsThenOpen(int type) {
        boolean gpsOpen = GpsUtils.isGpsOpen(this);
        if (!gpsOpen) {
            showConfirmDialog(R.string.dialog_title,
                    R.string.open_gps_tips,
                    getResources().getString(R.string.go_to_settings),
                    getResources().getString(R.string.cancel),
                    new ConfirmListener() {
                        @Override
                        public void onConfirm() {
                            //跳转到系统设置界面打开定位开关
                            SettingsLauncher.openLocationSettings((Context) AddDevice_ChoiceTypeActivity.this);
                        }
                    },
                    new CancelCallback() {
                        @Override
                        public void onCancel() {

                        }
                    }
            ).show();
        } else {
            startAddDevice(type);
        }
    }

    /**
     * The callback closes this screen only on result code 1; any other result leaves it open for
     * another choice.
     */
    public void startAddDevice(int type) {
        IotTypeParams actionParams = new IotTypeParams();
        actionParams.iotType = type;
        ActionLauncher.launch(contextRef, actionParams, new ActivityResultCallback() {
            @Override
            public void onResult(int requestCode, int resultCode, Intent data) {
                if (resultCode == 1) {
                    AddDevice_ChoiceTypeActivity.this.finish();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 101) {
            setResult(101);
            finish();
            animateBackTransition();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_bar_back:
                onBackPressed();
                break;
            case R.id.vIpc:
                startActivityForResult(new Intent(this, AddDeviceChoiceWayActivity.class), 101);
                animateTransition();
                break;
            case R.id.vSmartLamp:
                checkLocationThenOpen(3);
                break;
            case R.id.vSmartSocket:
                checkLocationThenOpen(1);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device__choice_type);
        initViews();
        AccountHolder.xmGetSysEventDistributor().
                registerOnLogoutedListener(logoutListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A failure while unregistering is swallowed so that onDestroy still completes.
        try {
            AccountHolder.xmGetSysEventDistributor().
                    unregisterOnLogoutedListener(logoutListener);
        } catch (Exception e) {

        }
    }

    /**
     * Posts onBackPressed through handler instead of calling it inside onLogouted, so the screen
     * closes on handler's thread.
     */
    private XmSysEvent.LogoutedListener logoutListener = new XmSysEvent.LogoutedListener() {
        @Override
        public void onLogouted(String xmAccount, String xmOrigin) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onBackPressed();
                }
            });
        }
    };

    /**
     * Runs after the request made in checkLocationThenOpen. It removes itself first, so later
     * permission results do not reach it, and acts only on request code 103.
     */
    PermissionCallback permissionCallback = new PermissionCallback() {

        @Override
        public void onPermissionResult(boolean result, int type) {
            AddDevice_ChoiceTypeActivity activity = AddDevice_ChoiceTypeActivity.this;
            activity.removePermissionCallback(activity.permissionCallback);
            if (type == 103) {
                // Granted: continue with the GPS check for the stored pendingType. Denied: show a
                // dialog that says the location permission is needed; its confirm action is empty
                // and it does not retry.
                if (result) {
                    checkGpsThenOpen(pendingType);
                } else {
                    //用户拒绝后，需让其重新赋予定位权限
                    MessageDialog dialog = new MessageDialog(AddDevice_ChoiceTypeActivity.this);
                    dialog.setTitleText(R.string.dialog_title)
                            .setMessageText(R.string.permission_location_wifi)
                            .setConfirmButton(AddDevice_ChoiceTypeActivity.this.getResources().getString(R.string.confirm), new ConfirmListener() {
                                @Override
                                public void onConfirm() {
                                }
                            });
                    dialog.setPersistent(false);
                    dialog.show();
                }
            }
        }
    };
}
