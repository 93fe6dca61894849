/*
 * Tests drive the account screens that use verification codes. RegResetPswActivity asks
 * StandInServer for a code and checks it, VerificationCodeActivity takes the new password, and
 * results flow back to the login screen. The helpers run in that order (requestCode, checkCode,
 * confirmPassword), and each waits on the main looper until its screen reaches the next state. The
 * "tag" extra is set per test, 1 for the reset and 2 for the others. Tests also cover phone
 * accounts with a country prefix, custom register with a captcha, the agreement page address and
 * changing the password while logged in.
 */
package com.pelrelio.activity.login;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.nordaren.core.sys.SdkTestSupport;
import com.nordaren.core.sysInterface.IXmSystem;
import com.nordaren.standin.StandInServer;
import com.pelrelio.R;
import com.pelrelio.myutil.CaptchaGenerator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static com.nordaren.core.sys.SdkTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Register, reset and change of password with codes, custom register and the agreement page. */
@RunWith(RobolectricTestRunner.class)
public class AccountCodeScreensTest {
    /**
     * Replaced by the CN test, which re-inits the SDK in the middle of the test.
     */
    private IXmSystem sys;

    @Before
    public void setUp() throws Exception {
        sys = SdkTestSupport.init("US");
        // Stores the same country as the SDK region, under the preference key the app reads it
        // from.
        SdkTestSupport.context().getSharedPreferences("SHAREDPERENCES_NAME", 0).edit().putString("keyCountryPolitical", "US").commit();
    }

    /**
     * Sets the text directly on the EditText, without key events.
     */
    static void type(android.app.Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static void toast(String text) throws InterruptedException {
        // Waits until the latest toast has exactly this text; earlier toasts with other text never
        // satisfy it.
        idleUntil("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Asks for a code on the register/reset screen; returns the code the stand-in sent. */
    static String requestCode(RegResetPswActivity reg, String account, String serverAccount) throws Exception {
        type(reg, R.id.et_account, account);
        Button get = reg.findViewById(R.id.btn_get_verifycode);
        get.performClick();
        // A label of digits followed by "s" (for example "59s") on a button that is no longer
        // clickable shows the countdown has started, meaning the request was accepted.
        idleUntil("countdown", () -> get.getText().toString().matches("\\d+s") && !get.isClickable());
        // serverAccount can differ from the typed account, as for phone numbers, which the server
        // stores with their prefix.
        return StandInServer.lastCode(serverAccount);
    }

    /** Checks the code; returns the VerificationCodeActivity the screen starts. */
    static Intent checkCode(RegResetPswActivity reg, String code) throws Exception {
        type(reg, R.id.et_verifycode, code);
        ((CheckBox) reg.findViewById(R.id.cb_agree)).setChecked(true);
        reg.findViewById(R.id.btn_check_verifycode).performClick();
        // A one-element array lets the lambda keep the intent; getNextStartedActivity removes it
        // from the queue, so the first non-null value must be saved.
        Intent[] next = new Intent[1];
        idleUntil("verification screen", () -> (next[0] = shadowOf(reg).getNextStartedActivity()) != null);
        assertEquals(VerificationCodeActivity.class.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    static VerificationCodeActivity confirmPassword(Intent intent, String psw) throws Exception {
        // Built from the intent the register screen started, which carries the account.
        VerificationCodeActivity ver = Robolectric.buildActivity(VerificationCodeActivity.class, intent).setup().get();
        type(ver, R.id.et_register_psw, psw);
        type(ver, R.id.et_register_psw_re, psw);
        ver.findViewById(R.id.btn_veri_comfirm).performClick();
        // Finishing marks that the password was accepted.
        idleUntil("verification done", ver::isFinishing);
        return ver;
    }

    @Test
    public void registerWithCodeThenLogin() throws Exception {
        LoginActivity login = LoginActivityTest.start();
        login.findViewById(R.id.btn_login_register).performClick();
        Intent regIntent = shadowOf(login).getNextStartedActivity();
        RegResetPswActivity reg = Robolectric.buildActivity(RegResetPswActivity.class, regIntent).setup().get();
        String code = requestCode(reg, "carol@example.com", "carol@example.com");
        assertNotNull(code);
        Intent verify = checkCode(reg, code);
        VerificationCodeActivity ver = confirmPassword(verify, "carol-pass-1");
        assertEquals(101, shadowOf(ver).getResultCode());
        // account and password go back through the register screen to login, which logs in
        shadowOf(reg).receiveResult(verify, 101, shadowOf(ver).getResultIntent());
        shadowOf(login).receiveResult(regIntent, shadowOf(reg).getResultCode(), shadowOf(reg).getResultIntent());
        LoginActivityTest.waitForMain(login);
        assertEquals("carol@example.com", sys.xmGetCurAccount().getmUsername());
    }

    @Test
    public void resetForgottenPasswordWithCode() throws Exception {
        RegResetPswActivity reg = Robolectric.buildActivity(RegResetPswActivity.class, new Intent().putExtra("tag", 1)).setup().get();
        String code = requestCode(reg, "alice@example.com", "alice@example.com");
        VerificationCodeActivity ver = confirmPassword(checkCode(reg, code), "alice-new-2");
        assertEquals(102, shadowOf(ver).getResultCode());
        // A login with the new password must succeed.
        assertNotNull(SdkTestSupport.login(sys, "alice@example.com", "alice-new-2"));
    }

    @Test
    public void codeScreenRefusesWrongInput() throws Exception {
        RegResetPswActivity reg = Robolectric.buildActivity(RegResetPswActivity.class, new Intent().putExtra("tag", 2)).setup().get();
        // an account that exists gets no register code
        type(reg, R.id.et_account, "bob@example.com");
        reg.findViewById(R.id.btn_get_verifycode).performClick();
        toast(reg.getString(R.string.this_account_has_been_registered));
        // No code is stored for the existing account.
        assertNull(StandInServer.lastCode("bob@example.com"));
        // a wrong code is refused and no verification screen opens
        String code = requestCode(reg, "erin@example.com", "erin@example.com");
        // Types a code that surely differs from the one sent: if the sent code is 123456 the test
        // types 654321, otherwise 123456.
        type(reg, R.id.et_verifycode, code.equals("123456") ? "654321" : "123456");
        reg.findViewById(R.id.btn_check_verifycode).performClick();
        toast(reg.getString(R.string.incorrect_code));
        assertNull(shadowOf(reg).getNextStartedActivity());
    }

    @Test
    public void phoneAccountIsCheckedAndRegisteredWithItsPrefix() throws Exception {
        // Uninit before init so the SDK is set up again for the CN region, matching the country
        // stored below.
        SdkTestSupport.uninit();
        sys = SdkTestSupport.init("CN");
        SdkTestSupport.context().getSharedPreferences("SHAREDPERENCES_NAME", 0).edit().putString("keyCountryPolitical", "CN").commit();
        RegResetPswActivity reg = Robolectric.buildActivity(RegResetPswActivity.class, new Intent().putExtra("tag", 2)).setup().get();
        // The typed phone number reaches the server with the country prefix and a space in front,
        // and the test reads the code under that form.
        String code = requestCode(reg, "13800000000", "86 13800000000");
        Intent verify = checkCode(reg, code);
        // The verification screen gets the prefixed account as well.
        assertEquals("86 13800000000", verify.getStringExtra("account"));
        confirmPassword(verify, "phone-pass-1");
        assertNotNull(SdkTestSupport.login(sys, "86 13800000000", "phone-pass-1"));
    }

    @Test
    public void customRegisterWithCaptcha() throws Exception {
        RegResetPswActivity reg = Robolectric.buildActivity(RegResetPswActivity.class, new Intent().putExtra("tag", 2)).setup().get();
        reg.findViewById(R.id.tv_custom_register).performClick();
        Intent intent = shadowOf(reg).getNextStartedActivity();
        CustomRegisterActivity custom = Robolectric.buildActivity(CustomRegisterActivity.class, intent).setup().get();
        type(custom, R.id.et_account, "frank01");
        custom.findViewById(R.id.btn_get_verifycode).performClick();
        // Once the captcha shows, the code button is hidden; the matching text is read from
        // CaptchaGenerator's shared instance.
        idleUntil("captcha", () -> custom.findViewById(R.id.btn_get_verifycode).getVisibility() == View.GONE);
        type(custom, R.id.et_password1, "frank-pass-1");
        type(custom, R.id.et_password2, "frank-pass-1");
        type(custom, R.id.et_verifycode, CaptchaGenerator.getInstance().getText());
        ((CheckBox) custom.findViewById(R.id.cb_agree)).setChecked(true);
        custom.findViewById(R.id.btn_custom_register).performClick();
        // Moves the main looper's clock on by a second so the register call can finish and the
        // result is set.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(101, shadowOf(custom).getResultCode());
        assertTrue(custom.isFinishing());
        assertNotNull(SdkTestSupport.login(sys, "frank01", "frank-pass-1"));
    }

    @Test
    public void agreementPageLoadsFromTheConfiguredWebHost() throws Exception {
        RegResetPswActivity reg = Robolectric.buildActivity(RegResetPswActivity.class, new Intent().putExtra("tag", 2)).setup().get();
        reg.findViewById(R.id.privacy).performClick();
        // Built from the intent the privacy link started.
        AgreementTextActivity page = Robolectric.buildActivity(AgreementTextActivity.class, shadowOf(reg).getNextStartedActivity()).setup().get();
        WebView web = page.findViewById(R.id.webview);
        // Waits until the WebView has been asked to load any URL.
        idleUntil("page", () -> shadowOf(web).getLastLoadedUrl() != null);
        // SdkTestSupport.context() configured the web hosts as 127.0.0.1:9
        assertEquals("https://127.0.0.1:9/Index/showFile?filetype=pravicy&nation=US&lan=en&appid=6", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void changePasswordWhileLoggedInLogsOut() throws Exception {
        SdkTestSupport.login(sys, "alice@example.com", "alice-pass-1");
        ResetPswHaveLoginActivity screen = Robolectric.buildActivity(ResetPswHaveLoginActivity.class).setup().get();
        // A wrong old password must bring up incorrect_password and keep the session.
        type(screen, R.id.et_reset_input_old_psw, "not-alice-1");
        type(screen, R.id.et_reset_psw, "alice-new-3");
        type(screen, R.id.et_reset_psw_re, "alice-new-3");
        screen.findViewById(R.id.btn_reset_mod).performClick();
        toast(screen.getString(R.string.incorrect_password));
        type(screen, R.id.et_reset_input_old_psw, "alice-pass-1");
        screen.findViewById(R.id.btn_reset_mod).performClick();
        // After a good change the screen finishes and the session ends; the new password then logs
        // in.
        idleUntil("logged out", () -> screen.isFinishing() && sys.xmGetCurAccount() == null);
        assertNotNull(SdkTestSupport.login(sys, "alice@example.com", "alice-new-3"));
    }
}
