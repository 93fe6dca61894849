/*
 * Guide screen shown when a wired search finds no camera. It closes at once when no account is
 * logged in; otherwise its back button returns to the previous screen with the exit animation.
 */
package com.pelrelio.activity.addDevice.addbywired;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.pelrelio.R;
import com.pelrelio.base.BaseActivity;

/**
 * 
 * 类描述： 有线连接找不到设备，引导页
 */
public class AddDeviceByWiredCannotSearchActivity extends BaseActivity {
	private ImageButton btnBack;

    private void initViews() {
        btnBack = (ImageButton) findViewById(R.id.btn_bar_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
                exitAnimation();
			}
		});
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_device_by_wired_can_not_search);
        // Returning here skips initViews, so a page closed this way never wires its back button.
        if (xmSystem.xmGetCurAccount() == null) {
            finish();
            return;
        }
		initViews();

	}
}
