/*
 * Lets the user pick how to add a camera: wired setup, Wi-Fi setup or AP setup, with the AP row
 * shown only for a local account. Each choice opens a setup activity with request code 200. The
 * Wi-Fi and AP paths share one activity and are told apart by the "fromkey" extra. A returned
 * result of 2 or 101 is reported upward as 101. A logout listener closes the screen.
 */
package com.pelrelio.activity.addDevice;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.pelrelio.R;
import com.pelrelio.activity.addDevice.addbywifi.AddDeviceWithoutTipActivity;
import com.pelrelio.activity.addDevice.addbywired.AddDeviceByWiredStepTipActivity;
import com.pelrelio.base.BaseActivity;
import com.nordaren.core.event.XmSysEvent;

public class AddDeviceChoiceWayActivity extends BaseActivity {

    private void initViews() {
        setBarTitle(R.string.add_device_type_select);
        findView(R.id.btn_bar_back);
        findView(R.id.rv_wired);
        findView(R.id.rv_wired_extra);
        RelativeLayout rv_ap = (RelativeLayout) findView(R.id.rv_ap);

        // Without a current account there is nothing to configure, and the isLocal call below
        // would dereference null.
        if (AccountHolder.xmGetCurAccount() == null) {
            finish();
            return;
        }

        // AP setup is offered only to local accounts; for any other account the row is removed
        // from the layout.
        if (!AccountHolder.xmGetCurAccount().isLocal()) {
            rv_ap.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onViewClick(int id) {
        switch (id) {
            case R.id.btn_bar_back:
                finish();
                animateBackTransition();
                break;
            case R.id.rv_wired:
                // 进入有线配置
                startActivityForResult(new Intent(this, AddDeviceByWiredStepTipActivity.class), 200);
                animateTransition();
                break;
            case R.id.rv_wired_extra:
                // 进入WIFI配置
                Intent intent = new Intent(this, AddDeviceWithoutTipActivity.class);
                intent.putExtra("fromkey", "WIFI");
                startActivityForResult(intent, 200);
                animateTransition();
                break;
            case R.id.rv_ap:
                // 进入AP配置
                Intent ap_intent = new Intent(this, AddDeviceWithoutTipActivity.class);
                ap_intent.putExtra("fromkey", "AP");
                startActivityForResult(ap_intent, 200);
                animateTransition();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 有线或者无线配置返回
        if (resultCode == 2 || resultCode == 101) {
            setResult(101);
            onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no account the flow cannot proceed, so the screen closes before inflating its
        // layout or registering the listener.
        if (AccountHolder.xmGetCurAccount() == null) {
            onBackPressed();
            return;
        }
        setContentView(R.layout.activity_add_device_choice_way);
        initViews();
        AccountHolder.xmGetSysEventDistributor().
                registerOnLogoutedListener(logoutListener);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A failure while unregistering is swallowed so that teardown still completes.
        try {
            AccountHolder.xmGetSysEventDistributor().
                    unregisterOnLogoutedListener(logoutListener);
        } catch (Exception e) {

        }
    }

    /**
     * Posts onBackPressed through handler rather than calling it inside onLogouted, so the screen
     * closes on handler's thread and not on the thread that delivered the logout.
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
}
