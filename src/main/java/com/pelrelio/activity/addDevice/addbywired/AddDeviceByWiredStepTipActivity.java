/*
 * Intro step of wired network setup. Its next button opens the LAN search screen and waits for a
 * result. When that screen answers request 200 with result 101, this screen passes 101 to its own
 * caller and goes back, so the whole flow closes together.
 */
package com.pelrelio.activity.addDevice.addbywired;

import android.content.Intent;
import android.os.Bundle;

import com.pelrelio.R;
import com.pelrelio.base.BaseActivity;

/**
 * 
 * 类描述： 有线连接页面
 */
public class AddDeviceByWiredStepTipActivity extends BaseActivity {
	private void initViews() {
        setBarTitle(R.string.network_configuration);
		registerClick(R.id.btn_bar_back);
		registerClick(R.id.btn_next);
	}

    @Override
    protected void onViewClick(int id) {
        if (id == R.id.btn_bar_back) {
            onBackPressed();
        } else if (id == R.id.btn_next) {
            Intent intent = new Intent(this, AddDeviceByWiredTipActivity.class);
            // 200 is the request code that onActivityResult below checks.
            startActivityForResult(intent,200);
            enterAnimation();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 200&&resultCode == 101){
            setResult(101);
            onBackPressed();
        }

    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_device_by_wired_step_tip);
		initViews();

	}

}
