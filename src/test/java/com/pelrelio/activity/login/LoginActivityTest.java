/*
 * Tests the login screen against StandInServer. They cover password login and its saved password,
 * auto-login on the next start, and the wrong-password error, also with notifications blocked.
 * They also cover the saved-account dropdown, demo login and the hidden LAN login panel. setUp
 * inits the SDK for US, stores the same country and registers AccountEventListener for this
 * application. waitFor and waitForMain, which AccountCodeScreensTest also uses, run the main
 * looper until a condition holds or the main screen has been started.
 */
package com.pelrelio.activity.login;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;

import com.nordaren.core.sys.SdkTestSupport;
import com.nordaren.core.sysInterface.IXmSystem;
import com.pelrelio.R;
import com.pelrelio.activity.main.V2MainActivity;
import com.pelrelio.base.AccountEventListener;
import com.pelrelio.db.DaoManager;
import com.pelrelio.db.dao.idao.IAccountDao;
import com.pelrelio.db.model.DbXmAccount;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static com.pelrelio.activity.login.AccountCodeScreensTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Login with password, saved accounts, auto-login, demo and LAN login. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private IXmSystem sys;

    @Before
    public void setUp() throws Exception {
        sys = SdkTestSupport.init("US");
        Context ctx = RuntimeEnvironment.getApplication();
        ctx.getSharedPreferences("SHAREDPERENCES_NAME", 0).edit().putString("keyCountryPolitical", "US").commit();
        // what AppStartup.prepare does once per process, for this test's application
        new AccountEventListener(ctx).registerListeners();
    }

    /** Runs the main looper (with its clock) until cond holds. */
    static void waitFor(String what, BooleanSupplier cond) throws InterruptedException {
        // Each round moves the looper on 50 ms and sleeps 20 ms so background threads can
        // progress; 400 rounds allow 20 s of looper time and at least 8 s of wall time before
        // failing.
        for (int i = 0; !cond.getAsBoolean(); i++) {
            assertTrue("timed out: " + what, i < 400);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    static void waitForMain(LoginActivity login) throws InterruptedException {
        Intent[] next = new Intent[1];
        // The intent is kept inside the condition because getNextStartedActivity removes it from
        // the queue.
        waitFor("main screen", () -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
        assertEquals(V2MainActivity.class.getName(), next[0].getComponent().getClassName());
    }

    static LoginActivity start() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @Test
    public void loginOpensMainAndTheNextStartLogsInAgain() throws Exception {
        LoginActivity login = start();
        // Typed in mixed case; the saved account is found below under the lower-case name.
        type(login, R.id.et_login_account, "Alice@Example.com");
        type(login, R.id.et_login_password, "alice-pass-1");
        login.findViewById(R.id.btn_login_login).performClick();
        waitForMain(login);
        assertEquals("alice-pass-1", DaoManager.getAccountDao(login).queryByName("alice@example.com").getPassword());
        // the process ends while logged in: the SDK forgets the session, the app's flag stays
        AccountEventListener.setEnabled(false);
        sys.xmLogout();
        // Re-enabled before the next start, so the new screen runs with the listeners active and
        // logs in by itself.
        AccountEventListener.setEnabled(true);
        LoginActivity next = start();
        waitForMain(next);
        assertEquals("alice@example.com", sys.xmGetCurAccount().getmUsername());
    }

    @Test
    public void wrongPasswordShowsItsError() throws Exception {
        LoginActivity login = start();
        type(login, R.id.et_login_account, "alice@example.com");
        type(login, R.id.et_login_password, "not-alice-1");
        login.findViewById(R.id.btn_login_login).performClick();
        waitFor("error", () -> login.getString(R.string.incorrect_password).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(sys.xmGetCurAccount());
        // The progress dialog must be dismissed after the error, so the screen can be used again.
        assertFalse("login screen left blocked", ShadowDialog.getLatestDialog().isShowing());
    }

    /** With the app's notifications turned off the error still shows. */
    @Test
    public void wrongPasswordShowsItsErrorWithNotificationsOff() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Blocks posting notifications for this app's uid and package through AppOpsManager.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OP_POST_NOTIFICATION, app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_IGNORED);
        LoginActivity login = start();
        type(login, R.id.et_login_account, "alice@example.com");
        type(login, R.id.et_login_password, "not-alice-1");
        login.findViewById(R.id.btn_login_login).performClick();
        waitFor("error", () -> login.getString(R.string.incorrect_password).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void savedAccountsAreListedFilledAndDeleted() throws Exception {
        IAccountDao dao = DaoManager.getAccountDao(RuntimeEnvironment.getApplication());
        // Both accounts are saved before the screen starts, so it lists them from the database.
        dao.insertAccount(new DbXmAccount("alice@example.com", "alice-pass-1", 1, 101));
        dao.insertAccount(new DbXmAccount("bob@example.com", "bob-pass-1", 1, 102));
        LoginActivity login = start();
        AutoCompleteTextView account = login.findViewById(R.id.et_login_account);
        waitFor("saved accounts", () -> account.getAdapter() != null);
        login.findViewById(R.id.account_spinner).performClick();
        ListAdapter list = account.getAdapter();
        assertEquals(2, list.getCount());
        View bob = list.getView(1, null, null);
        // Choosing row 1 through the item listener fills both the account and its password.
        account.getOnItemClickListener().onItemClick(null, bob, 1, 1);
        assertEquals("bob@example.com", account.getText().toString());
        assertEquals("bob-pass-1", ((android.widget.EditText) login.findViewById(R.id.et_login_password)).getText().toString());
        // The row's delete icon removes the account from the database and the adapter, and empties
        // the account field.
        bob.findViewById(R.id.iv_delete).performClick();
        assertNull(dao.queryByName("bob@example.com"));
        assertEquals(1, account.getAdapter().getCount());
        assertEquals("", account.getText().toString());
    }

    @Test
    public void demoLoginOpensMain() throws Exception {
        LoginActivity login = start();
        login.findViewById(R.id.btn_login_experience).performClick();
        waitForMain(login);
        assertTrue(sys.xmGetCurAccount().isDemo());
    }

    @Test
    public void lanLoginFromTheHiddenPanel() throws Exception {
        LoginActivity login = start();
        View panel = login.findViewById(R.id.local_login);
        assertEquals(View.GONE, panel.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Five taps on the tap view reveal the hidden LAN panel.
        for (int i = 0; i < 5; i++) {
            login.findViewById(R.id.tap).performClick();
        }
        assertEquals(View.VISIBLE, panel.getVisibility());
        login.findViewById(R.id.btn_local_login).performClick();
        waitForMain(login);
        assertTrue(sys.xmGetCurAccount().isLocal());
    }
}
