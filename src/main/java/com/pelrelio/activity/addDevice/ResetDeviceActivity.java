/*
 * Add-device step that asks the user to reset the camera; the next button opens
 * AddDeviceChoiceWayActivity and closes this screen, and the bar's back button behaves like the
 * system back key.
 */
package com.pelrelio.activity.addDevice;

import android.content.Intent;
import android.os.Bundle;

import com.pelrelio.R;
import com.pelrelio.base.BaseActivity;

//添加设备：复位设备
public class ResetDeviceActivity extends BaseActivity {

    private void initViews() {
        setTitleResource(R.string.reset_camera);
        bindClickView(R.id.btn_bar_back);
        bindClickView(R.id.btn_next);
    }

    @Override
    protected void onViewClick(int viewId) {
        switch (viewId) {
            case R.id.btn_next:
                // This screen is finished right after starting the next one, so going back from
                // the choice screen skips the reset step.
                startActivity(new Intent(this, AddDeviceChoiceWayActivity.class));
                finish();
                animateForward();
                break;
            case R.id.btn_bar_back:
                onBackPressed();
                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_device);
        initViews();
    }

}
