/*
 * Screen shown when Wi-Fi configuration of a camera failed. It offers retrying from
 * AddDeviceSetNetworkActivity, opening the manual at the wireless-mode section, or leaving. It
 * closes itself at once when there is no current account. A back key release sets result 1, which
 * callers can tell apart from other exits.
 */
package com.pelrelio.activity.addDevice.addbywifi;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextPaint;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pelrelio.R;
import com.pelrelio.activity.addDevice.AddDeviceSetNetworkActivity;
import com.pelrelio.activity.more.ActivityManual;
import com.pelrelio.base.BaseActivity;

/**
 *    绑定wifi失败
 */
public class AddDeviceConfigFailuredActivity extends BaseActivity implements View.OnClickListener {
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_bar_back:
                finish();
                animateBackward();
                finish();
                animateBackward();
                break;
            // Retry replaces this screen with the network setup screen instead of stacking on top
            // of it.
            case R.id.add_device_config_err_tryagain:
                startActivity(new Intent(this, AddDeviceSetNetworkActivity.class));
                finish();
                finish();
                animateBackward();
                break;
            case R.id.tv_more:
                Intent intent = new Intent(this,ActivityManual.class);
                // The "index" extra selects which section of the manual opens.
                intent.putExtra("index","Wireless_mode");
                startActivity(intent);
                animateForward();
                break;
            default:
                finish();
                animateBackward();
                break;
        }


    }

    private void initViews(){
        setContentView(R.layout.activity_add_device_config_failured);
        setTitleResource(R.string.configure_camera);
        Button btn = (Button) findViewById(R.id.add_device_config_err_tryagain);
        btn.setOnClickListener(this);
        TextView tv_more = (TextView) bindClickView(R.id.tv_more);
        // OR-ing in the underline flag keeps the view's existing paint flags while making the text
        // look like a link.
        tv_more.setPaintFlags(tv_more.getPaintFlags() | TextPaint.UNDERLINE_TEXT_FLAG);
        tv_more.setTextColor(getResources().getColor(R.color.color_btn_ios));
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AccountHolder.xmGetCurAccount()==null){
            finish();
            return;
        }
        initViews();
    }

    /**
     * Every key release is consumed because this always returns true; only the back key triggers
     * an action, finishing with result 1.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode){
            case KeyEvent.KEYCODE_BACK:
                setResult(1);
                finish();
                animateBackward();
                break;
        }
        return true;
    }
}
