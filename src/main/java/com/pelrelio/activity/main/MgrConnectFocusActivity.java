/*
 * Starts the reconnect service on create. Only between onResume and onPause does it listen for the
 * "com.pelrelio.mgr.connect.outtime" broadcast. A time-out shows one dialog whose only button logs
 * out of both the camera and IoT systems and returns to the login screen. Subclasses may override
 * onMgrConnectTimeout.
 */
package com.pelrelio.activity.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.pelrelio.R;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.myutil.BuildUtils;
import com.pelrelio.service.XmMgrServerConnectService;
import com.pelrelio.widget.dialog.ConfirmListener;
import com.pelrelio.widget.dialog.MessageDialog;

/**
 * Keeps the managing-server connection while the logged-in screens live: starts the reconnect
 * service, and while in front answers its 60 s time-out by asking the user to log in again.
 */
public class MgrConnectFocusActivity extends BaseActivity {
    private MessageDialog timeoutDialog;

    private BroadcastReceiver timeoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onMgrConnectTimeout();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called once per instance; startService on a running service delivers another start
        // rather than creating a second service.
        startService(new Intent(this, XmMgrServerConnectService.class));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while in front, so a time-out in the background shows nothing until a
        // later broadcast.
        BuildUtils.registerLocalReceiver(this, timeoutReceiver, new IntentFilter("com.pelrelio.mgr.connect.outtime"));
    }

    @Override
    protected void onPause() {
        unregisterReceiver(timeoutReceiver);
        super.onPause();
    }

    /**
     * The dialog is built once and reused; a repeat time-out while it is showing does not open a
     * second one.
     */
    protected void onMgrConnectTimeout() {
        if (timeoutDialog == null) {
            timeoutDialog = new MessageDialog(this);
            timeoutDialog.setMessageText(R.string.the_mgr_connect_out_of_time);
            timeoutDialog.hideCancel();
            timeoutDialog.setConfirmButton(R.string.login_again, new ConfirmListener() {
                @Override
                public void onConfirm() {
                    // Both sessions end before backToLogin, so the login screen starts logged out.
                    xmSystem.xmLogout();
                    xmSystem.xmIotLogout();
                    backToLogin();
                }
            });
            // Back cannot dismiss it, so logging in again is the only way out.
            timeoutDialog.setCancelable(false);
        }
        if (!timeoutDialog.isShowing()) {
            timeoutDialog.show();
        }
    }
}
