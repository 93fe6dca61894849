/*
 * Lets a logged-in user change their password by entering the old password, a new one and a repeat
 * of the new one. onCreate closes the screen at once if there is no current account or username;
 * otherwise it takes the account manager and wires the views. Three text watchers each keep one
 * length flag, and the modify button is enabled only while all three flags hold. A click runs
 * checkInput and then resetPassword. That call either logs the session out and closes the screen,
 * or routes the error through handleError, whose two known codes get their own toast.
 */
package com.pelrelio.activity.login;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.pelrelio.R;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.base.error.ErrorHandler;
import com.pelrelio.widget.editview.PasswordText;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.sys.XmSystemImpl;
import com.nordaren.core.sysInterface.IXmAccountManager;
import com.nordaren.core.sysInterface.OnXmSimpleListener;
import com.nordaren.utils.FileNameUtils;
import com.nordaren.utils.ToastUtil;

public class ResetPswHaveLoginActivity extends BaseActivity implements ErrorHandler {
    /**
     * Taken from AccountHolder in onCreate and used only by resetPassword.
     */
    private IXmAccountManager accountManager;
    private Button modifyButton;
    /**
     * Read once in onCreate; initViews is never reached while this is null.
     */
    private String username;

    private PasswordText oldPassword;
    private PasswordText rePassword;
    private PasswordText newPassword;

    /**
     * Each of the three flags is true while its field holds at least 6 characters and is written
     * only by that field's watcher; all start false, so the button starts disabled.
     */
    private boolean newPswValid;
    private boolean rePswValid;
    private boolean oldPswValid;

    /**
     * One visibility state shared by all three fields and flipped by the eye icon.
     */
    private boolean pswVisible = false;

    private ImageView seePswImage;

    private void initViews() {
        setBarTitle(R.string.modify_password);
        findClickableView(R.id.btn_bar_back);

        newPassword = (PasswordText) findViewById(R.id.et_reset_psw);
        rePassword = (PasswordText) findViewById(R.id.et_reset_psw_re);
        oldPassword = (PasswordText) findViewById(R.id.et_reset_input_old_psw);

        modifyButton = (Button) findClickableView(R.id.btn_reset_mod);
        // Kept unclickable because all three validity flags start false; the watchers below are
        // the only code that turns it back on.
        modifyButton.setClickable(false);

        newPassword.setPswVisible(false);
        rePassword.setPswVisible(false);
        oldPassword.setPswVisible(false);
        pswVisible = false;

        seePswImage = (ImageView) findViewById(R.id.cb_see_psw_img);
        seePswImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Showing hides the text again by clearing the tint and using the closed-eye
                // image; hiding shows the open-eye image tinted with the primary color.
                if (pswVisible) {
                    seePswImage.setColorFilter(null);
                    seePswImage.setImageResource(R.drawable.login_psw_invisible);
                    pswVisible = false;
                } else {
                    seePswImage.setImageResource(R.drawable.login_psw_visible);
                    seePswImage.setColorFilter(getResources().getColor(R.color.color_primary));
                    pswVisible = true;
                }
                // All three fields are driven from the one flag, so they never differ in
                // visibility.
                newPassword.setPswVisible(pswVisible);
                rePassword.setPswVisible(pswVisible);
                oldPassword.setPswVisible(pswVisible);
            }
        });


        newPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The threshold is 6 characters, so "abc12" (5 chars) sets the flag false and
                // "abc123" sets it true.
                if(s.length() >= 6) {
                    newPswValid = true;
                }
                else {
                    newPswValid = false;
                }

                // Each watcher updates only its own flag, so the combined check is repeated in
                // every watcher to keep the button in step with whichever field was edited last.
                if(newPswValid && rePswValid && oldPswValid) {
                    modifyButton.setClickable(true);
                    modifyButton.setBackground(getResources().getDrawable(R.drawable.sel_v2_button));
                } else{
                    modifyButton.setClickable(false);
                    modifyButton.setBackground(getResources().getDrawable(R.drawable.sel_v2_button_disable));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        oldPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(s.length() >= 6) {
                    oldPswValid = true;
                } else{
                    oldPswValid = false;
                }

                if(newPswValid && rePswValid && oldPswValid) {
                    modifyButton.setClickable(true);
                    modifyButton.setBackground(getResources().getDrawable(R.drawable.sel_v2_button));
                } else{
                    modifyButton.setClickable(false);
                    modifyButton.setBackground(getResources().getDrawable(R.drawable.sel_v2_button_disable));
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
                if(s.length() >= 6) {
                    rePswValid = true;
                }
                else{
                    rePswValid = false;
                }

                if(newPswValid && rePswValid && oldPswValid) {
                    modifyButton.setClickable(true);
                    modifyButton.setBackground(getResources().getDrawable(R.drawable.sel_v2_button));
                } else {
                    modifyButton.setClickable(false);
                    modifyButton.setBackground(getResources().getDrawable(R.drawable.sel_v2_button_disable));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    private void resetPassword() {
        showLoading();
        // Sends the field texts as they are at click time, with the username read in onCreate;
        // loading stays shown until a callback arrives.
        accountManager.xmResetPswByOldPsw(username, oldPassword.getText().toString(), newPassword.getText().toString(), new OnXmSimpleListener() {
            @Override
            public void onErr(XmErrInfo arg0) {
                hideLoading();
                // handleError shows its own toast for codes 102 and 104 and returns true; any
                // other code falls through to the generic operate_err toast.
                if(!handleError(arg0.errId, arg0.errCode))
                    ToastUtil.showToast(ResetPswHaveLoginActivity.this, R.string.operate_err);
            }

            @Override
            public void onSuc() {
                String newPsw = newPassword.getText().toString();
                ToastUtil.showToast(getActivityContext(), R.string.modify_psw_success);
                // After a successful change the session is ended in both XmSystemImpl and
                // AccountHolder before the screen closes, so the user must log in again with the
                // new password.
                XmSystemImpl.getInstance().xmLogout();
                AccountHolder.xmIotLogout();
                ResetPswHaveLoginActivity.this.finish();
                playExitAnimation();
            }
        });
    }

    /**
     * Length is already guaranteed by the button state, so only two rules are checked here: the
     * repeat must equal the new password, and the new one must differ from the old. For example
     * new "abc123", repeat "abc123" and old "abc123" passes the first check and fails the second,
     * showing a message and returning false.
     */
    private boolean checkInput() {
        String newPsw = newPassword.getText().toString();
        String rePsw = rePassword.getText().toString();
        String oldPsw = oldPassword.getText().toString();

        if(!FileNameUtils.isEqual(newPsw, rePsw)) {
            showMessage(getString(R.string.the_password_does_not_match));
            return false;
        }

        if(FileNameUtils.isEqual(newPsw, oldPsw)) {
            showMessage(getString(R.string.modify_psw_old_not_eq_new));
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
            case R.id.btn_reset_mod:
                // The network call is made only after checkInput passes; a failed check leaves the
                // user on the screen with a message.
                if(checkInput())
                    resetPassword();
                break;
        }
    }

    @Override
    public boolean handleError(int err_no, int errCode) {
        int res;
        switch (errCode) {
            case 102:
                res = R.string.the_account_is_not_exist;
                break;
            case 104:
                res = R.string.incorrect_password;
                break;
            default:
                return false;
        }
        ToastUtil.showToast(this, res);
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_psw_have_login);
        // Finishing and returning here skips initViews and setErrorHandler, so no listener ever
        // runs without an account.
        if(AccountHolder.xmGetCurAccount() == null) {
            finish();
            return;
        }
        username = AccountHolder.xmGetCurAccount().getmUsername();
        if(username == null) {
            finish();
            return;
        }
        accountManager = AccountHolder.xmGetAccountManager();
        initViews();
        setErrorHandler(this);
    }
}
