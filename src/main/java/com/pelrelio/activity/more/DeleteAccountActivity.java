/*
 * Lets the signed-in user delete their account in two steps. The account name comes from the
 * current session and is shown read-only. Entering the password and tapping the code button or
 * image sends a hashed password to VerifyAccount, and the returned code is drawn as a captcha
 * bitmap. Deleting then needs the typed code to match that stored code, a confirmation in a
 * dialog, and a server call whose code is a hash built from the user name, the password hash and
 * the verify code. On success the activity sets result 1001 and closes after two seconds.
 */
package com.pelrelio.activity.more;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.pelrelio.R;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.myutil.CaptchaGenerator;
import com.pelrelio.widget.dialog.CancelCallback;
import com.pelrelio.widget.dialog.ConfirmListener;
import com.pelrelio.widget.dialog.MessageDialog;
import com.nordaren.core.util.StringUtil;
import com.nordaren.core.model.xmCode;
import com.nordaren.core.model.xmDeleteAccount;
import com.nordaren.core.model.xmVerifyAccountREQ;
import com.nordaren.core.sys.XmSystemImpl;
import com.nordaren.utils.FileNameUtils;
import com.nordaren.utils.HashUtil;
import com.nordaren.utils.ToastUtil;

public class DeleteAccountActivity extends BaseActivity {

    private EditText accountInput;
    private EditText passwordInput;
    private EditText verifyCodeInput;
    private Button getVerifyCodeButton;
    private Button deleteButton;
    private ImageView verifyCodeImage;

    /**
     * Holds the code from the last successful VerifyAccount and stays null until then;
     * equals(null) is false, so showConfirmDialog rejects every entry before a code is fetched.
     */
    private String verifyCode;
    private String userName;
    private MessageDialog confirmDialog;

    /**
     * Mirrors the input type currently applied to the password field; onClick flips it on each tap
     * of the eye control.
     */
    private boolean passwordVisible = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delete_account);
        userName = XmSystemImpl.getInstance().xmGetCurAccount().getmUsername();
        // finish() does not return from onCreate, so the views below are still set up before the
        // activity closes.
        if (!FileNameUtils.isValid(userName)) {
            this.finish();
        }
        initViews();
    }

    private void initViews() {
        setBarTitleRes(R.string.account_delete);
        accountInput = (EditText) findViewById(R.id.et_account);
        accountInput.setText(userName);
        accountInput.setEnabled(false);
        passwordInput = (EditText) findViewById(R.id.et_password);
        verifyCodeInput = (EditText) findViewById(R.id.et_verifycode);
        // findViewWithClick routes these controls to onClick below.
        getVerifyCodeButton = (Button) findViewWithClick(R.id.btn_get_verifycode);
        deleteButton = (Button) findViewWithClick(R.id.btn_delete_account);
        verifyCodeImage = (ImageView) findViewWithClick(R.id.img_get_verifycode);
        // The image starts from generateCaptcha with no code; requestVerifyCode redraws it from
        // the server's code.
        verifyCodeImage.setImageBitmap(CaptchaGenerator.getInstance().generateCaptcha(""));
        findViewWithClick(R.id.btn_bar_back);
        findViewWithClick(R.id.cb_see_psw);
    }

    /**
     * Runs on the thread that handled the click and waits for VerifyAccount's result. An empty
     * password stops with a toast, and the password is hashed before it is sent. A null code is
     * reported as a wrong password.
     */
    private void requestVerifyCode() {
        if (passwordInput.getText().toString().equals("")) {
            ToastUtil.showToast(this, R.string.pwd_null);
            return;
        }
        String passWord = passwordInput.getText().toString();
        xmVerifyAccountREQ verifyAccountREQ = new xmVerifyAccountREQ();
        verifyAccountREQ.setUser_name(userName);
        verifyAccountREQ.setPass(HashUtil.hash(passWord));
        final xmCode code = XmSystemImpl.getInstance().VerifyAccount(verifyAccountREQ);
        if (code != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    verifyCode = code.getCode();
                    verifyCodeImage.setImageBitmap(CaptchaGenerator.getInstance().generateCaptcha(verifyCode));
                    // Hiding the button leaves the captcha image as the only way to request a
                    // fresh code.
                    getVerifyCodeButton.setVisibility(View.GONE);
                }
            });

        } else {
            ToastUtil.showToast(this, R.string.incorrect_password);
        }
    }

    private void showConfirmDialog() {
        if (passwordInput.getText().toString().equals("")) {
            ToastUtil.showToast(this, R.string.pwd_null);
            return;
        }

        // The match is exact and case-sensitive; an empty code, a wrong code and no fetched code
        // all give the same toast.
        if (verifyCodeInput.getText().toString().equals("") || !verifyCodeInput.getText().toString().equals(verifyCode)) {
            ToastUtil.showToast(this, R.string.verifycode_null);
            return;
        }
        // The dialog is built once and reused; its confirm listener reads the fields when tapped,
        // so later edits are picked up.
        if (confirmDialog == null) {
            confirmDialog = new MessageDialog(this);
            confirmDialog.setTitle(R.string.reminder);
            confirmDialog.setMessage(R.string.delete_account_content);
            confirmDialog.setConfirmButton(R.string.confirm, new ConfirmListener() {
                @Override
                public void onConfirm() {
                    showLoading();
                    final String varifyCode = verifyCodeInput.getText().toString();
                    xmDeleteAccount deleteAccount = new xmDeleteAccount();
                    deleteAccount.setUserName(userName);
                    // code = hash(encoded user name + hashed password + verify code)
                    deleteAccount.setCode(HashUtil.hash(StringUtil.encode(userName) +
                            HashUtil.hash(passwordInput.getText().toString()) + varifyCode));
                    // On success the loading indicator stays up for 2000 ms before the toast, the
                    // result and finish; on failure it is hidden at once.
                    if (XmSystemImpl.getInstance().xmDeleteAccount(deleteAccount)) {
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                hideLoading();
                                ToastUtil.showToast(DeleteAccountActivity.this, R.string.delete_account_suc);
                                // 1001 is the result code the starting activity receives when
                                // deletion succeeded.
                                setResult(1001);
                                finish();
                            }
                        }, 2000);

                    } else {
                        hideLoading();
                        ToastUtil.showToast(DeleteAccountActivity.this, R.string.delete_account_fail);
                    }
                }
            });
            confirmDialog.setCancelButton(R.string.cancel, new CancelCallback() {
                @Override
                public void onCancel() {
                    // Cancel only dismisses; the typed fields and the fetched code are kept for
                    // the next attempt.
                    confirmDialog.dismiss();
                }
            });
        }
        confirmDialog.show();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_delete_account:
                showConfirmDialog();
                break;
            case R.id.btn_get_verifycode:
            // Both the button and the captcha image request a code, so tapping the image after the
            // button is hidden fetches a new one.
            case R.id.img_get_verifycode:
                requestVerifyCode();
                break;
            case R.id.btn_bar_back:
                onBackPressed();
                break;

            case R.id.cb_see_psw:
                // Each tap swaps the eye icon, switches between the two input types and flips
                // passwordVisible.
                if (passwordVisible) {
                    v.setBackground(getResources().getDrawable(R.drawable.unshowpsw));
                    // Hidden mode needs the text class plus the password variation. Visible mode
                    // uses the text class plus the visible-password variation.
                    passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    passwordVisible = false;
                } else if (!passwordVisible) {
                    v.setBackground(getResources().getDrawable(R.drawable.showpsw));
                    passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    passwordVisible = true;
                }
                break;
        }
    }
}
