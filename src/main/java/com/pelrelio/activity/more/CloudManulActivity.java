/*
 * Shows the cloud-service introduction text from CloudConfig.loadCloudConfig in a TextView, under
 * a title and a back button. onClick handles only the back button and ignores clicks from other
 * views.
 */
package com.pelrelio.activity.more;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pelrelio.R;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.base.CloudConfig;

public class CloudManulActivity extends BaseActivity {
    private TextView cloudManu;

    private void initViews() {
        setBackButton(R.id.btn_bar_back);
        setTitleText(getResources().getString(R.string.cloud_introduction));
        this.cloudManu = (TextView) findViewById(R.id.cloud_manul_text);
        this.cloudManu.setText(CloudConfig.loadCloudConfig(this));
    }

    /**
     * Any view id other than the back button is ignored.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_bar_back:
                onBackPressed();
                return;
            default:
                return;
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_manul);
        initViews();
    }
}
