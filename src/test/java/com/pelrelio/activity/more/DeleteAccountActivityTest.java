/*
 * Tests account deletion end to end through an AppHost. It logs in, switches to the settings tab,
 * and opens the delete screen. A wrong password first gets no verification code; the right
 * password, the captcha text and the confirm dialog then lead to the login screen. Afterwards the
 * same credentials are rejected as a missing account, and a fresh AppHost launch stays on the
 * login screen. setUp configures the server before each test.
 */
package com.pelrelio.activity.more;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TabHost;

import com.nordaren.core.sys.SdkTestSupport;
import com.pelrelio.R;
import com.pelrelio.activity.login.LoginActivity;
import com.pelrelio.base.CommonConstants;
import com.pelrelio.host.AppHost;
import com.pelrelio.myutil.CaptchaGenerator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DeleteAccountActivityTest {

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.configServer();
    }

    /** Settings tab -> Delete account (a wrong password gets no code) -> login screen; the account is gone and the next start logs nobody in. */
    @Test
    public void deletedAccountEndsOnTheLoginScreen() throws Exception {
        AppHost host = new AppHost();
        host.launchToLogin();
        host.login("bob@example.com", "bob-pass-1");
        // next waits up to 20 s for the screen that follows the login.
        Activity main = host.next(20000);
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(3);
        // The row may not exist right after the tab switch, so the test polls for it for up to 5
        // s.
        assertTrue(host.runUntil(5000, () -> main.findViewById(R.id.rl_delete_account) != null));
        main.findViewById(R.id.rl_delete_account).performClick();
        Activity screen = host.next(5000);
        assertEquals(DeleteAccountActivity.class, screen.getClass());
        EditText psw = screen.findViewById(R.id.et_password);
        psw.setText("not-bob-1");
        screen.findViewById(R.id.btn_get_verifycode).performClick();
        // A wrong password must produce the incorrect_password toast instead of sending a code.
        assertTrue(host.runUntil(5000, () -> screen.getString(R.string.incorrect_password).equals(ShadowToast.getTextOfLatestToast())));
        psw.setText("bob-pass-1");
        screen.findViewById(R.id.btn_get_verifycode).performClick();
        // The condition is never true, so this just runs the host for 500 ms to let the code
        // request finish before the field is filled.
        host.runUntil(500, () -> false);
        ((EditText) screen.findViewById(R.id.et_verifycode)).setText(CaptchaGenerator.getInstance().getText());
        screen.findViewById(R.id.btn_delete_account).performClick();
        // Deletion waits on a confirm dialog; its OK button is tapped on the latest dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
        SharedPreferences prefs = host.app.getSharedPreferences("SHAREDPERENCES_NAME", 0);
        // Both a live (not finishing) LoginActivity and a false keyLoggedIn are required. The
        // default of true means a missing key does not count as logged out.
        assertTrue("login screen", host.runUntil(20000, () -> host.current() instanceof LoginActivity && !host.current().isFinishing()
                && !prefs.getBoolean(CommonConstants.keyLoggedIn, true)));
        assertEquals(screen.getString(R.string.delete_account_suc), ShadowToast.getTextOfLatestToast());
        host.login("bob@example.com", "bob-pass-1");
        // Logging in again with the same credentials must yield the the_account_is_not_exist
        // toast.
        assertTrue(host.runUntil(20000, () -> screen.getString(R.string.the_account_is_not_exist).equals(ShadowToast.getTextOfLatestToast())));

        AppHost later = new AppHost();
        assertTrue(later.launchToLogin() instanceof LoginActivity);
        // A null from next(3000) means no further screen started within 3 s, so the new launch did
        // not log anyone in.
        assertEquals(null, later.next(3000));
        assertFalse(prefs.getBoolean(CommonConstants.keyLoggedIn, true));
    }
}
