/*
 * Final step of adding a device: the user picks default or custom encryption, then names the
 * device. onCreate builds an XmEncryption at level 1 and type 0 and reads the device from the
 * "xmdevice" extra; the two option rows switch the level between 1 and 2. The finish button sends
 * the level and a password through xmSetEncryptionInfo, and the rename dialog follows whether that
 * succeeds or fails. Cancelling, an invalid name and a finished rename all end in finishAddFlow,
 * which opens GotoUnionActivity for device type 2 and closes this screen.
 */
package com.pelrelio.activity.addDevice;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelrelio.R;
import com.pelrelio.activity.photo.GotoUnionActivity;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.widget.dialog.CancelCallback;
import com.pelrelio.widget.dialog.ConfirmListener;
import com.pelrelio.widget.dialog.MessageDialog;
import com.pelrelio.widget.editview.PasswordText;
import com.nordaren.core.model.XmDevice;
import com.nordaren.core.model.XmEncryption;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.sysInterface.IXmInfoManager;
import com.nordaren.core.sysInterface.OnXmSimpleListener;
import com.nordaren.utils.FileNameUtils;
import com.nordaren.utils.ToastUtil;

public class AddDeviceSetPswActivity extends BaseActivity {
    private LinearLayout layoutPswSetting;
    private PasswordText pswEdit;
    private PasswordText repeatPswEdit;
    /**
     * Shared by both password fields; showPswButton toggles it, and it starts false to match
     * initViews masking both fields.
     */
    private boolean pswVisible;
    private ImageView showPswButton;
    private ImageView defaultEncryptionCheck;
    private ImageView customEncryptionCheck;
    /**
     * Level 1 is default encryption, with the account user name as password; level 2 is custom,
     * with a password typed twice. Set in onCreate, changed by the option rows, read by
     * submitEncryption.
     */
    private XmEncryption encryption;
    /**
     * Manager for the device's camera id, obtained in onCreate; submitEncryption does nothing
     * while it is null.
     */
    private IXmInfoManager infoManager;
    private XmDevice device;
    /**
     * Built on first use and shown again on later calls, so its input settings and listeners are
     * set up only once.
     */
    private MessageDialog renameDialog;

    private void initViews() {
        setBarTitle(R.string.select_encryption);
        findView(R.id.btn_finish);
        ((ImageButton) findViewById(R.id.btn_bar_back)).setVisibility(View.GONE);
        findView(R.id.rev_default_encryption);
        findView(R.id.rev_custome_encryption);
        defaultEncryptionCheck = (ImageView) findViewById(R.id.iv_default_encryption_check);
        customEncryptionCheck = (ImageView) findViewById(R.id.iv_custome_encryption_check);
        layoutPswSetting = (LinearLayout) findViewById(R.id.rv_setPsw);
        pswEdit = (PasswordText) findViewById(R.id.ev_psw);
        repeatPswEdit = (PasswordText) findViewById(R.id.ev_repsw);
        showPswButton = (ImageView) findViewById(R.id.cb_see_psw_img);
        // This starting state matches the level 1 set in onCreate: both passwords masked, custom
        // password area hidden, default option checked.
        pswEdit.setPswVisible(false);
        repeatPswEdit.setPswVisible(false);
        layoutPswSetting.setVisibility(View.GONE);
        defaultEncryptionCheck.setVisibility(View.VISIBLE);
        customEncryptionCheck.setVisibility(View.GONE);
        // Flips pswVisible and its icon, then applies the same visibility to both fields so that
        // they stay in step.
        showPswButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pswVisible) {
                    showPswButton.setImageResource(R.drawable.unshowpsw);
                    pswVisible = false;
                } else {
                    if (pswVisible) {
                        return;
                    }
                    showPswButton.setImageResource(R.drawable.showpsw);
                    pswVisible = true;
                }
                pswEdit.setPswVisible(pswVisible);
                repeatPswEdit.setPswVisible(pswVisible);
            }
        });
    }

    @Override
    protected void onViewClick(int id) {
        switch (id) {
            case R.id.btn_finish:
                submitEncryption();
                break;
            // Default hides the password area and sets level 1; custom shows it and sets level 2.
            // submitEncryption decides what to send from this level.
            case R.id.rev_default_encryption:
                layoutPswSetting.setVisibility(View.GONE);
                defaultEncryptionCheck.setVisibility(View.VISIBLE);
                customEncryptionCheck.setVisibility(View.INVISIBLE);
                encryption.setLevel(1);
                break;
            case R.id.rev_custome_encryption:
                layoutPswSetting.setVisibility(View.VISIBLE);
                defaultEncryptionCheck.setVisibility(View.INVISIBLE);
                customEncryptionCheck.setVisibility(View.VISIBLE);
                encryption.setLevel(2);
                break;
        }
    }

    private void submitEncryption() {
        // Returns silently if onCreate did not set up the encryption or the manager.
        if (encryption != null && infoManager != null) {
            String psw;
            // Custom level: both entries must pass isValidPassword and then be equal; each failure
            // shows a toast and returns without sending anything.
            if (encryption.getLevel() == 2) {
                if (!FileNameUtils.isValidPassword(pswEdit.getText().toString()) || !FileNameUtils.isValidPassword(repeatPswEdit.getText().toString())) {
                    ToastUtil.showShort(this, R.string.psw_format_error);
                    return;
                }
                if (!pswEdit.getText().toString().equals(repeatPswEdit.getText().toString())) {
                    ToastUtil.showShort(this, R.string.the_password_does_not_match);
                    return;
                }
                psw = pswEdit.getEditableText().toString();
            } else {
                // 默认加密使用当前账号名
                psw = encryption.getLevel() == 1 ? AccountHolder.xmGetCurAccount().getmUsername() : "";
            }
            showLoading();
            // The second argument is an empty string. Both callbacks hide the loading indicator
            // and post showRenameDialog to handler, so naming goes ahead even when setting
            // encryption failed; onErr first reports the error through handleError.
            infoManager.xmSetEncryptionInfo(encryption, "", psw, new OnXmSimpleListener() {
                @Override
                public void onErr(XmErrInfo xmErrInfo) {
                    handleError(xmErrInfo.errId, xmErrInfo.errCode);
                    hideLoading();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showRenameDialog();
                        }
                    });
                }

                @Override
                public void onSuc() {
                    hideLoading();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showRenameDialog();
                        }
                    });
                }
            });
        }
    }

    private void showRenameDialog() {
        if (renameDialog == null) {
            renameDialog = new MessageDialog(this);
            renameDialog.setTitleText(R.string.name_your_camera);
            renameDialog.setCanceledOnTouchOutside(false);
            // Input is limited to 24 characters, with the special-character hint and a
            // character-class pattern as the last argument; touching outside does not dismiss the
            // dialog.
            renameDialog.showInput(true,
                    getResources().getString(R.string.Do_not_support_the_special_characters),
                    24, null, "[~`!@#$%\\^&*\\(\\)_+=-\\?<>,.;:'\"\n" +
                            "\t\\|\\\\/\\[\\]\\{\\}]")
                    .setMessageText(R.string.present_camera_will_be_unbind)
                    .setCancelButton(R.string.cancel, new CancelCallback() {
                        @Override
                        public void onCancel() {
                            finishAddFlow();
                        }
                    })
                    .setConfirmButton(null, new ConfirmListener() {
                        @Override
                        public void onConfirm() {
                            // An invalid name does not prompt again: the flow ends with no rename
                            // call, so the device keeps its current name.
                            if (!FileNameUtils.isValidName(renameDialog.getInputText())) {
                                finishAddFlow();
                                return;
                            }
                            modifyDeviceName();
                        }
                    });
        }
        // Any exception from show() is only printed, which leaves the flow without a dialog and
        // this screen open.
        try {
            renameDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void modifyDeviceName() {
        showLoading();
        // Looks up a manager by the device's camera id again rather than using the infoManager
        // field, and sends the dialog's current text as the new name.
        AccountHolder.xmGetInfoManager(device.getmCameraId())
                .xmModifyDeviceName(renameDialog.getInputText(), new OnXmSimpleListener() {
                    @Override
                    public void onErr(XmErrInfo xmErrInfo) {
                        hideLoading();
                        // The generic rename-failure toast appears only when handleError returns
                        // false.
                        if (!handleError(xmErrInfo.errId, xmErrInfo.errCode)) {
                            ToastUtil.showLong(getContextRef(), R.string.rename_dev_fail);
                        }

                        // On both failure and success the add flow ends, with finishAddFlow posted
                        // to handler rather than run inside the callback.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                finishAddFlow();
                            }
                        });
                    }

                    @Override
                    public void onSuc() {
                        hideLoading();

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                finishAddFlow();
                            }
                        });
                    }
                });
    }

    private void finishAddFlow() {
        // With no device nothing happens, not even finish(), so the screen stays open.
        if (device != null) {
            // Only device type 2 goes on to GotoUnionActivity, flagged as coming from the end of
            // adding and given the camera id; every other type just closes this screen.
            if (device.getmDevType() == 2) {
                Intent intent = new Intent(this, GotoUnionActivity.class);
                intent.putExtra("isFromAddFinish", true);
                intent.putExtra("device_camera_id", device.getmCameraId());
                startActivity(intent);
            }
            animateTransition();
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device_set_psw);
        // Without a current account, the default branch of submitEncryption could not read a user
        // name, so the screen closes first.
        if (AccountHolder.xmGetCurAccount() == null) {
            finish();
            return;
        }
        // Level 1 and type 0 match the default option that initViews shows as checked.
        encryption = new XmEncryption();
        encryption.setLevel(1);
        encryption.setType(0);
        initViews();
        Intent intent = getIntent();
        // The launching intent must carry the device under "xmdevice"; getmCameraId on the next
        // line needs it to be non-null.
        device = (XmDevice) intent.getSerializableExtra("xmdevice");
        infoManager = AccountHolder.xmGetInfoManager(device.getmCameraId());
    }
}
