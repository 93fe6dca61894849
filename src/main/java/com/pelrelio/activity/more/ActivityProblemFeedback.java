/*
 * Collects a problem report and mails it in the background with device and Wi-Fi details and the
 * log and database files attached. initViews binds the send and logger-settings buttons and the
 * two text fields. onClick opens LoggerSetActivity, or, when the description passes
 * FileNameUtils.isValidText, hands the mail task to PelrelioApplication and closes the screen at
 * once. The task reads both text fields when it runs and reports the send result in a toast.
 */
package com.pelrelio.activity.more;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.pelrelio.R;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.base.PelrelioApplication;
import com.pelrelio.myutil.mail.MailSender;
import com.pelrelio.myutil.path.CloudPathUtil;
import com.nordaren.utils.AppUtils;
import com.nordaren.utils.FileNameUtils;
import com.nordaren.utils.ToastUtil;
import com.nordaren.utils.log.LogUtil;

import java.io.File;

/**
 *问题反馈
 */
public class ActivityProblemFeedback extends BaseActivity {
    /**
     * The subject may be left empty; only the description is checked before sending.
     */
    private EditText subjectEdit, contentEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_problem_feedback);
        initViews();
    }

    private void initViews() {
        setBarTitle(R.string.feedback);//问题反馈
        bindClickView(R.id.problem_btn_send);
        bindClickView(R.id.logger_set);

        subjectEdit = (EditText)findViewById(R.id.problem_feed_back);
        contentEdit = (EditText)findViewById(R.id.problem_describ);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.logger_set) startActivity(new Intent(this, LoggerSetActivity.class));
        if(id == R.id.problem_btn_send){
            boolean enable = FileNameUtils.isValidText(contentEdit.getText().toString());
            if (enable){
                Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        // Built as e.g. " Platform:Android App:" then the package name, "
                        // Version:2.3.1", the username when an account is signed in, and "
                        // subject:" with the typed subject.
                        StringBuilder subject = new StringBuilder();
                        subject.append(" Platform:").append("Android");
                        subject.append(" App:").append(getActivityContext().getPackageName());
                        subject.append(" Version:").append(AppUtils.getVersionName(getActivityContext()));
                        if (xmSystem.xmGetCurAccount() != null) {
                            subject.append("  Username:").append(xmSystem.xmGetCurAccount().getmUsername());
                        }
                        subject.append(" subject:").append(subjectEdit.getText().toString());
                        WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                        WifiInfo info = wifiManager.getConnectionInfo();
                        StringBuilder content = new StringBuilder();
                        content.append(" phone_model:").append(Build.MODEL);
                        content.append(" phone_api:").append(Build.VERSION.SDK_INT);
                        content.append(" phone_wifi:").append(info.getSSID());
                        // getIpAddress returns an int, so the address is appended as a plain
                        // number, not in dotted form.
                        content.append(" phone_ip:").append(info.getIpAddress());
                        content.append(" phone_mac:").append(info.getMacAddress());
                        content.append(" phone_linkspeed:").append(info.getLinkSpeed());
                        content.append(" phone_rssi:").append(info.getRssi());
                        content.append(" content:").append(contentEdit.getText().toString());
                        String appLoggerFilename = CloudPathUtil.getLogDir() + File.separator + "applog.log";
                        String sdkLoggerFilename = CloudPathUtil.getLogDir() + File.separator + "nordaren.log";
                        String dbfilename = getDatabasePath("data.db").getAbsolutePath();
                        LogUtil.debug("AAAAAEEEEE", "appLoggerFilename:"+appLoggerFilename+", sdkLoggerFilename:"+sdkLoggerFilename+", dbfilename:"+dbfilename);
                        // Attaches the app log, the SDK log and the data.db database; the paths
                        // are passed whether or not the files exist.
                        String[] filenames = {appLoggerFilename, sdkLoggerFilename, dbfilename};
                        boolean success = MailSender.send(getActivityContext(), subject.toString(), content.toString(), "developer@mail.example", filenames);
                        ToastUtil.showToast(ActivityProblemFeedback.this, success ? R.string.thanks_for_your_proposal : R.string.failed_to_send_message);
                    }
                };
                // The screen closes right after queuing, so the user does not wait for the mail;
                // the task's toast reports success or failure later.
                PelrelioApplication.getInstance().runTask(task);
                finish();
                exitTransition();
            } else {
                ToastUtil.showToast(ActivityProblemFeedback.this, R.string.problem_or_proposal);
            }
        }
    }
}
