/*
 * On open, the camera's current level is loaded and shown, then the user picks level 1 or 2 and
 * submits through the camera's info manager. The single encryption object is shared by the level
 * rows, the loaded state and submit: selectLevel writes its level, and the check marks and
 * password fields follow it. The success callbacks post their UI changes to uiHandler.
 */
package com.pelrelio.activity.device;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.pelrelio.R;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.widget.editview.PasswordText;
import com.nordaren.core.model.XmDevice;
import com.nordaren.core.model.XmEncryption;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.sysInterface.IXmInfoManager;
import com.nordaren.core.sysInterface.OnXmListener;
import com.nordaren.core.sysInterface.OnXmSimpleListener;
import com.nordaren.utils.FileNameUtils;
import com.nordaren.utils.ToastUtil;

/**
 * Video password of a camera: default (level 1) or custom (level 2, typed twice). While the
 * camera has a custom password, the current one must be given to change it. Expects a serialized
 * XmDevice under "xmdevice"; a saved level goes back as result 2 with "SETRESULT".
 */
public class DeviceSettindPswActivity extends BaseActivity {
    private IXmInfoManager infoManager;
    /**
     * Holds the chosen level; it is passed whole to xmSetEncryptionInfo, and its level is returned
     * as SETRESULT.
     */
    private final XmEncryption encryption = new XmEncryption();
    private PasswordText oldPswEdit;
    private PasswordText pswEdit;
    private PasswordText repeatPswEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_set_psw);
        // Without the device there is no camera id for the info manager, so the screen closes at
        // once.
        XmDevice device = (XmDevice) getIntent().getSerializableExtra("xmdevice");
        if (device == null) {
            finish();
            return;
        }
        infoManager = xmAccountManager.xmGetInfoManager(device.getmCameraId());
        setBarTitle(R.string.select_encryption);
        findView(R.id.btn_bar_back);
        findView(R.id.btn_common_title_next);
        findView(R.id.rev_default_encryption);
        findView(R.id.rev_custome_encryption);
        oldPswEdit = (PasswordText) findViewById(R.id.ev_old_psw);
        pswEdit = (PasswordText) findViewById(R.id.ev_psw);
        repeatPswEdit = (PasswordText) findViewById(R.id.ev_repsw);
        // The default level shows until the camera answers; the answer below may switch it to 2.
        selectLevel(1);
        infoManager.xmGetEncryptionInfo(new OnXmListener<XmEncryption>() {
            @Override
            public void onSuc(final XmEncryption current) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The old-password field appears only when the camera already has a custom
                        // password; any level other than 2 is shown as 1.
                        oldPswEdit.setVisibility(current.getLevel() == 2 ? View.VISIBLE : View.GONE);
                        selectLevel(current.getLevel() == 2 ? 2 : 1);
                    }
                });
            }

            @Override
            public void onErr(XmErrInfo xmErrInfo) {
                handleError(xmErrInfo.errId, xmErrInfo.errCode);
            }
        });
    }

    /**
     * Keeps model and view in step: level 2 shows the custom check and the password fields, and
     * any other value shows the default check and hides the fields.
     */
    private void selectLevel(int level) {
        encryption.setLevel(level);
        findViewById(R.id.iv_default_encryption_check).setVisibility(level == 2 ? View.INVISIBLE : View.VISIBLE);
        findViewById(R.id.iv_custome_encryption_check).setVisibility(level == 2 ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.rv_setPsw).setVisibility(level == 2 ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onViewClick(int id) {
        switch (id) {
            case R.id.btn_bar_back:
                finish();
                playExitAnimation();
                break;
            case R.id.rev_default_encryption:
                selectLevel(1);
                break;
            case R.id.rev_custome_encryption:
                selectLevel(2);
                break;
            case R.id.btn_common_title_next:
                submit();
                break;
        }
    }

    /**
     * Level 1 sends no password (the SDK derives it from the account); level 2 needs two equal
     * entries that pass isValidPassword.
     */
    private void submit() {
        String psw = "";
        // Checks run only for level 2, format first and then the match; either failure stops
        // before any request is sent.
        if (encryption.getLevel() == 2) {
            psw = pswEdit.getText().toString();
            if (!FileNameUtils.isValidPassword(psw)) {
                ToastUtil.showShort(this, R.string.psw_format_error);
                return;
            }
            if (!psw.equals(repeatPswEdit.getText().toString())) {
                ToastUtil.showShort(this, R.string.the_password_does_not_match);
                return;
            }
        }
        showLoading();
        // The old password is read from its field whether or not that field is shown.
        infoManager.xmSetEncryptionInfo(encryption, oldPswEdit.getText().toString(), psw, new OnXmSimpleListener() {
            @Override
            public void onSuc() {
                hideLoading();
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Result 2 carries the level read from encryption, e.g. SETRESULT 2 after
                        // saving a custom password.
                        setResult(2, new Intent().putExtra("SETRESULT", encryption.getLevel()));
                        finish();
                        playExitAnimation();
                    }
                });
            }

            @Override
            public void onErr(XmErrInfo xmErrInfo) {
                // The screen stays open on failure, so the user can correct the entries and send
                // again.
                hideLoading();
                showError(xmErrInfo.errId, xmErrInfo.errCode);
            }
        });
    }
}
