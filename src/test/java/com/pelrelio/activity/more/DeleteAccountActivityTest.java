package com.pelrelio.activity.more;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.nordaren.core.sys.SdkTestSupport;
import com.nordaren.core.sysInterface.IXmSystem;
import com.pelrelio.R;
import com.pelrelio.app.AppStartup;
import com.pelrelio.base.CommonConstants;
import com.pelrelio.myutil.CaptchaGenerator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeleteAccountActivityTest {
    private IXmSystem sys;

    @Before
    public void setUp() throws Exception {
        sys = SdkTestSupport.init("US");
    }

    @Test
    public void deleteAccountWithPasswordAndCaptcha() throws Exception {
        // the app's start registers its account listeners, which keep the login state
        AppStartup.prepare(RuntimeEnvironment.getApplication());
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("SHAREDPERENCES_NAME", 0);
        assertNotNull(SdkTestSupport.login(sys, "bob@example.com", "bob-pass-1"));
        SdkTestSupport.idleUntil("logged in", () -> prefs.getBoolean(CommonConstants.keyLoggedIn, false));
        DeleteAccountActivity screen = Robolectric.buildActivity(DeleteAccountActivity.class).setup().get();
        EditText psw = screen.findViewById(R.id.et_password);
        // a wrong password gets no code
        psw.setText("not-bob-1");
        screen.findViewById(R.id.btn_get_verifycode).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen.getString(R.string.incorrect_password), ShadowToast.getTextOfLatestToast());
        psw.setText("bob-pass-1");
        screen.findViewById(R.id.btn_get_verifycode).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, screen.findViewById(R.id.btn_get_verifycode).getVisibility());
        ((EditText) screen.findViewById(R.id.et_verifycode)).setText(CaptchaGenerator.getInstance().getText());
        screen.findViewById(R.id.btn_delete_account).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.dialog_ok).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1001, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
        // the server ended the session: no auto-login into the deleted account at the next start
        assertFalse(prefs.getBoolean(CommonConstants.keyLoggedIn, true));
        assertNull(SdkTestSupport.login(sys, "bob@example.com", "bob-pass-1"));
    }
}
