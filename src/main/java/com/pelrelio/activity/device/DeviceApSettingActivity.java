/*
 * Changes the password of a camera's access point. The confirm button checks that both fields
 * match and that FileNameUtils accepts the new password. It then sends the password through the
 * info manager and closes the screen on success, or keeps it open on failure. The eye button
 * switches both fields together between masked and visible input, tracked by passwordVisible.
 */
package com.pelrelio.activity.device;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;

import com.pelrelio.R;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.widget.editview.PasswordText;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.sysInterface.IXmInfoManager;
import com.nordaren.core.sysInterface.OnXmSimpleListener;
import com.nordaren.utils.FileNameUtils;
import com.nordaren.utils.ToastUtil;

public class DeviceApSettingActivity extends BaseActivity {

    private PasswordText newPasswordText;
    private PasswordText confirmPasswordText;
    private Button confirmButton;
    private View seePasswordButton;
    /**
     * False at start, matching the masked icon set in initView; only the eye button flips it.
     */
    private boolean passwordVisible;
    private boolean initialPasswordHidden = false;
    private IXmInfoManager infoManager;
    private int cameraId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_ap_setting);
        // Defaults to 0 when the caller passes no camera id.
        cameraId = getIntent().getIntExtra("device_camera_id", 0);
        infoManager = AccountHolder.xmGetInfoManager(cameraId);
        initView();
    }

    private void initView() {
        setTitleText(R.string.device_ap_psw);
        seePasswordButton = findClickableView(R.id.btn_see_psw1);
        seePasswordButton.setBackground(getResources().getDrawable(R.drawable.unshowpsw));
        newPasswordText = (PasswordText) findViewById(R.id.et_reset_psw);
        confirmPasswordText = (PasswordText) findViewById(R.id.et_reset_psw_re);
        confirmButton = (Button) findViewById(R.id.btn_makesure);
        newPasswordText.setHint(getResources().getString(R.string.consists_of_8_18_characters_or_numbers));
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The match check runs before the format check, so a mismatch shows its own toast
                // even if the entries are also malformed.
                if (!newPasswordText.getText().toString().equals(confirmPasswordText.getText().toString())) {
                    ToastUtil.showToastNow(DeviceApSettingActivity.this, R.string.the_password_does_not_match);
                    return;
                }
                if(!FileNameUtils.isValidPassword(newPasswordText.getText().toString())){
                    ToastUtil.showToastNow(DeviceApSettingActivity.this, R.string.psw_format_error);
                    return;
                }
                // Both checks passed; the text is read again from the field rather than from a
                // cached copy.
                infoManager.xmSetApPsw(newPasswordText.getText().toString(), new OnXmSimpleListener() {
                    @Override
                    public void onSuc() {
                        // finish comes first, then the exit animation plays for the closing
                        // activity.
                        finish();
                        playExitAnimation();
                    }
                    @Override
                    public void onErr(XmErrInfo errInfo) {
                        // Shown only when onError does not handle the error; the screen stays open
                        // so the user can retry.
                        if(!onError(errInfo.errId, errInfo.errCode)){
                            ToastUtil.showToast(DeviceApSettingActivity.this, R.string.operate_err);
                        }
                    }
                });
            }
        });
        findClickableView(R.id.btn_bar_back);
    }


    @Override
    public void onClick(View v) {
        // super.onClick runs first, so BaseActivity sees every click before this switch handles
        // it.
        super.onClick(v);
        switch (v.getId()){
            case R.id.btn_bar_back:
                finish();
                playExitAnimation();
                break;
            case R.id.btn_see_psw1:
                // Going from visible to masked: the icon and both fields return to the password
                // input type.
                if(passwordVisible){
                    v.setBackground(getResources().getDrawable(R.drawable.unshowpsw));
                    newPasswordText.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    confirmPasswordText.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    passwordVisible = false;
                }else{
                    if(passwordVisible){
                        return;
                    }
                    // Going from masked to visible: both fields switch to the visible-password
                    // variation at once, so their characters show.
                    v.setBackground(getResources().getDrawable(R.drawable.showpsw));
                    newPasswordText.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    confirmPasswordText.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    passwordVisible = true;
                }
                break;
        }
    }
}
