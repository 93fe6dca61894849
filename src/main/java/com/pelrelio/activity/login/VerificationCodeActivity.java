/*
 * Final step of password retrieval or registration. It receives the account, the verification code
 * and a mode from intent extras, then collects a new password twice. Watchers enable the confirm
 * button once both fields reach 6 characters. On confirm the two entries must match; then loading
 * is shown, and mode 1 resets the password by code while any other mode registers. A successful
 * reset updates the stored password in the local account database and returns result 102; a
 * successful registration returns the account and password with result 101. Codes 801 and 802 map
 * to an incorrect-code toast.
 */
package com.pelrelio.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.pelrelio.R;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.base.error.ErrorHandler;
import com.pelrelio.db.DaoManager;
import com.pelrelio.db.model.DbXmAccount;
import com.pelrelio.widget.editview.PasswordText;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.sysInterface.IXmAccountManager;
import com.nordaren.core.sysInterface.OnXmSimpleListener;
import com.nordaren.utils.FileNameUtils;
import com.nordaren.utils.ToastUtil;

/**
  * @Description: 重置登录密码 / 注册
 */
public class VerificationCodeActivity extends BaseActivity implements ErrorHandler {
    private String account = "";//当前用户账号或邮箱
    private String verifyCode = "";//验证码
    private IXmAccountManager accountManager; //获取账号管理器
    private Button confirmButton;
    private PasswordText rePassword;
    private PasswordText password;
    private boolean passwordValid;
    private boolean rePasswordValid;
    private boolean pswVisible = false;
    private ImageView seePswImage;
    // 1: retrieve password, otherwise register
    private int mode = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verification_code);
        Intent intent = getIntent();
        // A missing "tag" extra falls back to 2, which takes the register path.
        mode = intent.getIntExtra("tag", 2);
        // getStringExtra returns null when an extra is absent, replacing the empty-string
        // defaults.
        account = intent.getStringExtra("account");
        verifyCode = intent.getStringExtra("verifycode");
        accountManager = AccountHolder.xmGetAccountManager();
        initViews();
        setErrorHandler(this);
    }

    private void initViews() {
        password = (PasswordText) findViewById(R.id.et_register_psw);
        rePassword = (PasswordText) findViewById(R.id.et_register_psw_re);

        // confirmButton is only assigned near the end of initViews, so these watchers rely on no
        // text change happening before that point.
        password.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same 6-character threshold as the repeat field: "abc12" is false and "abc123" is
                // true.
                if (s.length() >= 6) {
                    passwordValid = true;
                } else {
                    passwordValid = false;
                }
                // Each watcher updates only its own flag, so both watchers repeat the combined
                // check; this one also swaps the button text style.
                if (passwordValid && rePasswordValid) {
                    confirmButton.setClickable(true);
                    confirmButton.setBackground(getResources().getDrawable(R.drawable.sel_v2_button));
                    confirmButton.setTextAppearance(getApplicationContext(), R.style.style_v2_button);
                } else {
                    confirmButton.setClickable(false);
                    confirmButton.setBackground(getResources().getDrawable(R.drawable.sel_v2_button_disable));
                    confirmButton.setTextAppearance(getApplicationContext(), R.style.style_v2_button_disable);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        rePassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() >= 6) {
                    rePasswordValid = true;
                } else {
                    rePasswordValid = false;
                }
                if (passwordValid && rePasswordValid) {
                    confirmButton.setClickable(true);
                    confirmButton.setBackground(getResources().getDrawable(R.drawable.sel_v2_button));
                } else {
                    confirmButton.setClickable(false);
                    confirmButton.setBackground(getResources().getDrawable(R.drawable.sel_v2_button_disable));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Both fields start hidden, matching the initial false state of pswVisible.
        password.setPswVisible(false);
        rePassword.setPswVisible(false);
        pswVisible = false;
        seePswImage = (ImageView) findViewById(R.id.cb_see_psw_img);
        seePswImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Showing hides the text again with the untinted closed-eye image; hiding shows
                // the open-eye image tinted with the primary color.
                if (pswVisible) {
                    seePswImage.setColorFilter(null);
                    seePswImage.setImageResource(R.drawable.login_psw_invisible);
                    pswVisible = false;
                } else {
                    seePswImage.setImageResource(R.drawable.login_psw_visible);
                    seePswImage.setColorFilter(getResources().getColor(R.color.color_primary));
                    pswVisible = true;
                }
                password.setPswVisible(pswVisible);
                rePassword.setPswVisible(pswVisible);
            }
        });

        // The title follows the mode read in onCreate: 1 shows retrieve_password and anything else
        // shows register.
        setBarTitle(mode == 1 ? R.string.retrieve_password : R.string.register);
        confirmButton = (Button) findClickableView(R.id.btn_veri_comfirm);
        // Starts unclickable because both validity flags start false.
        confirmButton.setClickable(false);
        findClickableView(R.id.btn_bar_back);
    }

    private void resetPassword() {
        // Loading was already shown by onViewClicked, and each callback hides it.
        accountManager.xmResetPswByVerifycode(account, verifyCode, password.getText().toString(), new OnXmSimpleListener() {
            @Override
            public void onErr(XmErrInfo arg0) {
                hideLoading();
                if (!handleError(arg0.errId, arg0.errCode))
                    ToastUtil.showToast(VerificationCodeActivity.this, R.string.operate_err);
            }

            @Override
            public void onSuc() {
                hideLoading();
                String newPsw = password.getText().toString();
                // If the password or account is empty the method returns early, with no database
                // update, no toast and no result, and the activity stays open.
                if (TextUtils.isEmpty(newPsw) || TextUtils.isEmpty(account))
                    return;
                // Only an existing local record for this account name gets the new password; if
                // none is found, just the server-side change happens.
                DbXmAccount dbXmAccount = DaoManager.getAccountDao(VerificationCodeActivity.this).queryByName(account);
                if (dbXmAccount != null) {
                    dbXmAccount.setPassword(newPsw);
                    DaoManager.getAccountDao(VerificationCodeActivity.this).updateAccount(dbXmAccount);
                }
                ToastUtil.showToast(getActivityContext(), R.string.reset_psw_success);
                finishWithResult();
            }
        });
    }
    private void register(){
        // The argument order here is account, password, code, while the reset call takes account,
        // code, password.
        accountManager.xmRegisterAccount(account, password.getText().toString(), verifyCode, new OnXmSimpleListener() {
            @Override
            public void onErr(XmErrInfo arg0) {
                hideLoading();
                if(!handleError(arg0.errId, arg0.errCode))
                    ToastUtil.showToast(VerificationCodeActivity.this, R.string.operate_err);
            }

            @Override
            public void onSuc() {
                hideLoading();
                ToastUtil.showToast(getActivityContext(), R.string.successful_registration);
                finishWithRegisterResult();
            }
        });
    }

    /**
     * Reset success returns code 102 with no data, and registration returns 101 with data, so the
     * caller can tell the two flows apart by result code.
     */
    private void finishWithResult() {
        setResult(102);
        finish();
        playExitAnimation();
    }
    private void finishWithRegisterResult() {
        Intent data = new Intent();
        // The caller receives the registered account and password under these two keys.
        data.putExtra("INTENT_KEY_STRING",account);
        data.putExtra("INTENT_KEY_REGISTER_SUC_PASSWORD",password.getText().toString());
        setResult(101, data);
        finish();
        playExitAnimation();
    }

    /**
     * Lengths are already enforced by the button state, so only equality is checked; on a mismatch
     * a message is shown and nothing is sent.
     */
    private boolean checkPasswordsMatch() {
        String password1 = password.getText().toString();
        String password2 = rePassword.getText().toString();
        if (!FileNameUtils.isEqual(password1, password2)) {
            showMessage(getString(R.string.the_password_does_not_match));
            return false;
        }
        return true;
    }

    @Override
    protected void onViewClicked(int id) {
        switch (id) {
            case R.id.btn_bar_back:
                onBackPressed();
                break;
            case R.id.btn_veri_comfirm:
                // showLoading runs before either request, and both listeners hide it in onErr and
                // onSuc.
                if (checkPasswordsMatch()){
                    showLoading();
                    if(mode == 1)
                        resetPassword();
                    else
                        register();
                }

        }
    }

    @Override
    public boolean handleError(int err_no, int errCode) {
        int res = 0;
        switch (errCode) {
            case 802:
            case 801:
                res = R.string.incorrect_code;
                break;
            default:
                return false;
        }
        ToastUtil.showToast(this, res);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
