/*
 * Runs a sign-up screen that collects an account, two password entries and a verification code.
 * The code is fetched per account through requestVerifyCode and drawn as a captcha image. onClick
 * dispatches every button and link, and the register branch checks the inputs in a fixed order. It
 * then sends the hashed password to XmSystemImpl.addUser and reports the outcome after a
 * one-second delay. The fields account and verifyCode are shared between the text watcher, the
 * async callback and onClick, so registration only matches once a code has been fetched and
 * stored.
 */
package com.pelrelio.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrelio.R;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.myutil.CaptchaGenerator;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.model.xmAddUserREQ;
import com.nordaren.core.model.xmCode;
import com.nordaren.core.model.xmVerifycodeREQ;
import com.nordaren.core.sys.XmSystemImpl;
import com.nordaren.core.sysInterface.OnXmListener;
import com.nordaren.core.util.StringUtil;
import com.nordaren.utils.FileNameUtils;
import com.nordaren.utils.HashUtil;
import com.nordaren.utils.ToastUtil;
import com.nordaren.utils.log.LogUtil;

public class CustomRegisterActivity extends BaseActivity {

    /**
     * Mirrors accountEdit after every edit through the TextWatcher set in initViews; the
     * verify-code buttons read this copy, while registration reads the EditText directly.
     */
    private String account = "";
    private String tempText = "";
    private String tempValue = "";
    /**
     * Holds the code returned by getVerificationCode; it is written only inside the posted
     * runnable in requestVerifyCode, and the register branch compares the typed code against it.
     */
    private String verifyCode = "";
    private EditText accountEdit;
    private EditText password1Edit;
    private EditText password2Edit;
    private Button registerButton;
    private EditText verifyCodeEdit;
    private ImageView verifyCodeImage;
    private Button getVerifyCodeButton;
    private CheckBox agreeCheckBox;
    /**
     * Track whether each password field is currently in its shown state; each click on the
     * matching eye view flips the flag together with the input type and drawable.
     */
    private boolean showPassword1 = false;
    private boolean showPassword2 = false;

    /**
     * Rejects short accounts, then asks the account manager whether the name exists, and only for
     * a free name requests a code; callers already check length, but this check repeats it so any
     * caller is covered.
     */
    private void requestVerifyCode(final String trim) {
        if (trim.length() < 6) {
            ToastUtil.show(this, R.string.username_length_short);
            return;
        }
        showLoading();
        // The listener is answered through onSuc or onErr; both paths end by calling hideLoading,
        // so the spinner shown above is always dismissed.
        XmSystemImpl.getInstance().xmGetAccountManager().xmCheckAccountExist(trim, new OnXmListener() {
            public void onCheckResult(Boolean bool) {
                if (bool) {
                    ToastUtil.show(CustomRegisterActivity.this.getActivityContext(), R.string.this_account_has_been_registered);
                } else {
                    final xmVerifycodeREQ xmverifycodereq = new xmVerifycodeREQ();
                    xmverifycodereq.setUserName(trim);
                    LogUtil.debug("AAAAAEEEEE", "========1");
                    // getVerificationCode is called directly inside the callback and its xmCode
                    // result is used at once, so a null result leaves the old image and verifyCode
                    // untouched.
                    final xmCode verificationCode = XmSystemImpl.getInstance().getVerificationCode(xmverifycodereq);
                    LogUtil.debug("AAAAAEEEEE", "========2");
                    if (verificationCode != null) {
                        // The view updates are posted to mainHandler rather than done in the
                        // callback, so they run on that handler's thread.
                        CustomRegisterActivity.this.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                CustomRegisterActivity.this.verifyCode = verificationCode.getCode();
                                // Stores the code first, then renders that same string as a
                                // bitmap, so the image always shows exactly what the register
                                // branch will compare against.
                                CustomRegisterActivity.this.verifyCodeImage.setImageBitmap(CaptchaGenerator.getInstance().generateCaptcha(CustomRegisterActivity.this.verifyCode));
                                // Once an image exists the text button is hidden; later refreshes
                                // go through tapping the image, which is routed to
                                // img_get_verifycode in onClick.
                                CustomRegisterActivity.this.getVerifyCodeButton.setVisibility(View.GONE);
                                LogUtil.debug("AAAAAEEEEE", "verify code shown");
                            }
                        });
                    }
                }
                CustomRegisterActivity.this.hideLoading();
            }

            @Override
            public void onSuc(Object obj) {
                // The check result arrives as an Object and is cast to Boolean, so onCheckResult
                // holds all the branching.
                onCheckResult((Boolean) obj);
            }

            @Override
            public void onErr(XmErrInfo xmErrInfo) {
                CustomRegisterActivity.this.hideLoading();
            }
        });
    }

    /**
     * Binds the views and installs the listeners; it must run after setContentView in onCreate, or
     * findViewById returns no views.
     */
    private void initViews() {
        setBarTitle(R.string.custom_register);
        this.accountEdit = (EditText) findViewById(R.id.et_account);
        this.password1Edit = (EditText) findViewById(R.id.et_password1);
        this.password2Edit = (EditText) findViewById(R.id.et_password2);
        this.verifyCodeEdit = (EditText) findViewById(R.id.et_verifycode);
        this.accountEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                CustomRegisterActivity.this.account = CustomRegisterActivity.this.accountEdit.getText().toString();
            }
        });
        this.getVerifyCodeButton = (Button) findViewWithClick(R.id.btn_get_verifycode);
        this.registerButton = (Button) findViewById(R.id.btn_custom_register);
        this.verifyCodeImage = (ImageView) findViewWithClick(R.id.img_get_verifycode);
        // Draws an initial captcha from an empty string so the image slot is filled before any
        // code is fetched; this image's text is unrelated to verifyCode.
        this.verifyCodeImage.setImageBitmap(CaptchaGenerator.getInstance().generateCaptcha(""));
        LogUtil.debug("AAAAAEEEEE", "CodeUtils.getInstance().getCode:" + CaptchaGenerator.getInstance().getText());
        this.registerButton.setOnClickListener(this);
        // The register button starts unclickable and greyed; only the agreement checkbox listener
        // below re-enables it.
        this.registerButton.setClickable(false);
        this.registerButton.setBackgroundColor(getResources().getColor(R.color.color_btn_disable));
        this.agreeCheckBox = (CheckBox) findViewById(R.id.cb_agree);
        this.agreeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Clickability and background colour follow the checkbox state: checked gives
                // color_secondary, unchecked returns to color_btn_disable.
                CustomRegisterActivity.this.registerButton.setClickable(b);
                if (b) {
                    CustomRegisterActivity.this.registerButton.setBackgroundColor(CustomRegisterActivity.this.getResources().getColor(R.color.color_secondary));
                } else {
                    CustomRegisterActivity.this.registerButton.setBackgroundColor(CustomRegisterActivity.this.getResources().getColor(R.color.color_btn_disable));
                }
            }
        });
        TextView agreementView = (TextView) findViewWithClick(R.id.agreement);
        TextView privacyView = (TextView) findViewWithClick(R.id.privacy);
        // 8 = Paint.UNDERLINE_TEXT_FLAG
        agreementView.getPaint().setFlags(agreementView.getPaint().getFlags() | 8);
        privacyView.getPaint().setFlags(privacyView.getPaint().getFlags() | 8);
        // Views fetched with findViewWithClick here are among the ids handled in onClick; the
        // return value is not needed, only the click wiring.
        findViewWithClick(R.id.btn_bar_back);
        findViewWithClick(R.id.cb_see_psw1);
        findViewWithClick(R.id.cb_see_psw2);
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()) {
            case R.id.btn_bar_back:
                onBackPressed();
                return;
            case R.id.cb_see_psw1:
                // Each eye toggle swaps the input type between the two values 129 and 145 together
                // with the unshowpsw and showpsw drawables, then flips its flag, so the icon and
                // the field stay in step.
                if (this.showPassword1) {
                    view.setBackground(getResources().getDrawable(R.drawable.unshowpsw));
                    this.password1Edit.setInputType(129);
                    this.showPassword1 = false;
                    return;
                } else if (!this.showPassword1) {
                    view.setBackground(getResources().getDrawable(R.drawable.showpsw));
                    this.password1Edit.setInputType(145);
                    this.showPassword1 = true;
                    return;
                } else {
                    return;
                }
            case R.id.cb_see_psw2:
                if (this.showPassword2) {
                    view.setBackground(getResources().getDrawable(R.drawable.unshowpsw));
                    this.password2Edit.setInputType(129);
                    this.showPassword2 = false;
                    return;
                } else if (!this.showPassword2) {
                    view.setBackground(getResources().getDrawable(R.drawable.showpsw));
                    this.password2Edit.setInputType(145);
                    this.showPassword2 = true;
                    return;
                } else {
                    return;
                }
            case R.id.btn_get_verifycode:
                // The text button warns on an empty or short account, unlike the image case below,
                // which silently ignores an empty account.
                if (this.account.equals("") || this.account.length() < 6) {
                    ToastUtil.show(this, R.string.username_length_short);
                    return;
                } else {
                    requestVerifyCode(this.account);
                    return;
                }
            case R.id.btn_custom_register:
                LogUtil.debug("AAAAAEEEEE", "==btn_custom_register===");
                // Checks run in order: account valid, both passwords valid, code valid and equal
                // to verifyCode, account at least 6 chars, then passwords equal; the first failure
                // shows its toast and returns.
                if (!FileNameUtils.isValid(this.accountEdit.getText().toString())) {
                    ToastUtil.show(this, R.string.username_length_short);
                    return;
                } else if (!FileNameUtils.isValid(this.password1Edit.getText().toString()) || !FileNameUtils.isValid(this.password2Edit.getText().toString())) {
                    ToastUtil.show(this, R.string.pwd_null);
                    return;
                } else if (!FileNameUtils.isValid(this.verifyCodeEdit.getText().toString()) || !this.verifyCodeEdit.getText().toString().equals(this.verifyCode)) {
                    ToastUtil.show(this, R.string.verifycode_null);
                    return;
                } else if (this.accountEdit.getText().toString().length() < 6) {
                    ToastUtil.show(this, R.string.username_length_short);
                    return;
                } else if (this.password1Edit.getText().toString().equals(this.password2Edit.getText().toString())) {
                    xmAddUserREQ addUserReq = new xmAddUserREQ();
                    addUserReq.setUserName(this.accountEdit.getText().toString());
                    LogUtil.debug("AAAAAEEEEE", "xmAddUserREQ.setUserName:" + StringUtil.format(this.accountEdit.getText().toString()));
                    // Code1 is the hash of the password alone. Code2 hashes that hash joined with
                    // the typed code; for password "p" and code "ab" it is hash(hash("p") + "ab").
                    String hashedPassword = HashUtil.hash(this.password1Edit.getText().toString());
                    String hashedWithCode = HashUtil.hash(hashedPassword + this.verifyCodeEdit.getText().toString());
                    addUserReq.setCode1(hashedPassword);
                    addUserReq.setCode2(hashedWithCode);
                    showLoading();
                    // addUser is called synchronously here, so its boolean is known before the
                    // delayed runnable reads it.
                    final boolean addUser = XmSystemImpl.getInstance().addUser(addUserReq);
                    // The result is shown only after 1000 ms; the loading indicator stays visible
                    // for that second even though addUser has already returned.
                    this.mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            CustomRegisterActivity.this.hideLoading();
                            if (addUser) {
                                ToastUtil.show(CustomRegisterActivity.this, R.string.successful_registration);
                                // Result code 101 is handed back to the starting activity before
                                // finish, so the caller can tell a successful sign-up from a back
                                // press.
                                CustomRegisterActivity.this.setResult(101);
                                CustomRegisterActivity.this.finish();
                                return;
                            }
                            ToastUtil.show(CustomRegisterActivity.this, R.string.register_fail);
                        }
                    }, 1000);
                    return;
                } else {
                    ToastUtil.show(this, R.string.pwd_is_not_same);
                    return;
                }
            case R.id.img_get_verifycode:
                // Tapping the captcha image re-requests a code for the current account; an empty
                // account does nothing and a short one shows the length toast.
                if (!this.account.equals("")) {
                    if (this.account.length() < 6) {
                        ToastUtil.show(this, R.string.username_length_short);
                        return;
                    } else {
                        requestVerifyCode(this.account);
                        return;
                    }
                } else {
                    return;
                }
            case R.id.agreement:
                intent = new Intent(this, AgreementTextActivity.class);
                // Both links open AgreementTextActivity, and the from_key extra ("from_agreement"
                // or "from_privacy") tells it which text to show.
                intent.putExtra("from_key", "from_agreement");
                startActivity(intent);
                playEnterAnimation();
                return;
            case R.id.privacy:
                intent = new Intent(this, AgreementTextActivity.class);
                intent.putExtra("from_key", "from_privacy");
                startActivity(intent);
                playEnterAnimation();
                return;
            default:
                return;
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The layout must be set before initViews, because every findViewById call in it looks up
        // ids from activity_custom_register.
        setContentView(R.layout.activity_custom_register);
        initViews();
    }
}
