/*
 * Step that shows camera reset instructions for either the AP or the WIFI add path, chosen by the
 * "fromkey" extra. The next button opens AddLanDeviceSetApActivity or AddDeviceSetNetworkActivity
 * with request 200, and certain child results close this screen with result 101. A logout listener
 * registered in onCreate backs out of the screen and is unregistered in onDestroy.
 */
package com.pelrelio.activity.addDevice.addbywifi;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pelrelio.R;
import com.pelrelio.activity.addDevice.AddDeviceSetNetworkActivity;
import com.pelrelio.activity.addDevice.AddLanDeviceSetApActivity;
import com.pelrelio.base.BaseActivity;
import com.nordaren.core.event.XmSysEvent;
import com.nordaren.utils.FileNameUtils;

public class AddDeviceWithoutTipActivity extends BaseActivity implements View.OnClickListener {


    private Button nextButton;
    /**
     * Value of the "fromkey" extra; "AP" and "WIFI" are the only values that lead anywhere.
     */
    private String fromKey;

    private void initViews() {
        setTitleResource(R.string.add_camera);
        nextButton = (Button) findViewById(R.id.btn_next);
        // Without a fromkey the screen backs out before the button gets its listener.
        if (!FileNameUtils.isNotEmpty(fromKey)) {
            onBackPressed();
            return;
        }
        // The AP path hides the red-light hint and swaps in AP-specific reset text and a plain
        // "next" label.
        if (fromKey.equals("AP")) {
            ((TextView) findViewById(R.id.tv_redlight)).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.tv_reset)).setText(getResources().getString(R.string.poke_camera_reset_ap));
            nextButton.setText(getResources().getString(R.string.next));
        }
        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = null;

                // Any value other than "AP" or "WIFI" leaves the intent null, so the tap does
                // nothing.
                if (fromKey.equals("AP")) {
                    intent = new Intent(AddDeviceWithoutTipActivity.this, AddLanDeviceSetApActivity.class);
                } else if (fromKey.equals("WIFI")) {
                    intent = new Intent(AddDeviceWithoutTipActivity.this, AddDeviceSetNetworkActivity.class);
                }
                if (intent != null) {
                    startActivityForResult(intent, 200);
                    animateForward();
                }
            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The request code is not checked: results 1, 2, 5 or 101 from any child end this screen
        // with result 101, passing success up the chain, while other results keep it open.
        if (resultCode == 1 || resultCode == 2 || resultCode == 5 || resultCode == 101) {
            setResult(101);
            onBackPressed();
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_bar_back:
                onBackPressed();
                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device_without_tip);
        // The layout is set before the account check, so the screen finishes even after its
        // content view has been set.
        if (AccountHolder.xmGetCurAccount() == null) {
            finish();
            return;
        }
        // Registration here must be paired with the unregister call in onDestroy.
        AccountHolder.xmGetSysEventDistributor().registerOnLogoutedListener(logoutListener);

        fromKey = getIntent().getStringExtra("fromkey");

        initViews();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Any exception from unregistering is swallowed so that destruction always completes.
        try {
            AccountHolder.xmGetSysEventDistributor().unregisterOnLogoutedListener(logoutListener);
        } catch (Exception e) {

        }
    }

    /**
     * On logout the back navigation is posted through handler instead of being run inside the
     * listener callback.
     */
    private XmSysEvent.LogoutedListener logoutListener = new XmSysEvent.LogoutedListener() {
        @Override
        public void onLogouted(String who, String why) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onBackPressed();
                }
            });
        }
    };
}
