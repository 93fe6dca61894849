package com.pelrelio.host;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;
import android.widget.EditText;

import com.nordaren.core.sys.SdkTestSupport;
import com.nordaren.core.sys.XmSystemImpl;
import com.pelrelio.R;
import com.pelrelio.base.CommonConstants;
import com.pelrelio.service.XmPersistentMsgDealService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The README's start: the app from its launcher through the real Application. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.configServer();
    }

    private static String screen(Activity a) {
        return a == null ? null : a.getClass().getSimpleName();
    }

    /** First start splash -> guide -> (swipe the pictures) login; a later start (country chosen before) splash -> login, SDK init, login -> main screen drawn. */
    @Test
    public void startsThroughTheGuideOnceThenStraightToLogin() throws Exception {
        AppHost host = new AppHost();
        assertEquals("V2SpalshActivity", screen(host.launch()));
        Activity guide = host.next(20000);
        assertEquals("guide on first start", "V2GuideActivity", screen(guide));
        ViewPager pages = guide.findViewById(R.id.guide_viewpage);
        for (int i = 1; i < pages.getAdapter().getCount(); i++) {
            pages.setCurrentItem(i);
        }
        assertEquals("LoginActivity", screen(host.next(20000)));
        assertTrue(host.services.contains(XmPersistentMsgDealService.class.getName()));

        host.app.getSharedPreferences("SHAREDPERENCES_NAME", 0).edit().putString("keyCountryPolitical", "CN").commit();
        AppHost later = new AppHost();
        later.launch();
        Activity login = later.next(20000);
        assertEquals("no guide on a later start", "LoginActivity", screen(login));
        assertTrue("SDK init at start", later.runUntil(30000, () -> XmSystemImpl.getInstance().isInited()));

        // a login opens the main screen, which the host draws
        ((EditText) login.findViewById(R.id.et_login_account)).setText("alice@example.com");
        ((EditText) login.findViewById(R.id.et_login_password)).setText("alice-pass-1");
        login.findViewById(R.id.btn_login_login).performClick();
        assertEquals("V2MainActivity", screen(later.next(20000)));
    }

    /** The start registers the account and push listeners (login state kept in prefs, push registered); an autorun start while logged in opens nothing. */
    @Test
    public void startKeepsLoginStateAndAutorunLeavesALoggedInAppAlone() throws Exception {
        AppHost host = new AppHost();
        host.launch();
        host.next(20000);
        SdkTestSupport.login(SdkTestSupport.init("CN"), "alice@example.com", "alice-pass-1");
        SharedPreferences prefs = host.app.getSharedPreferences("SHAREDPERENCES_NAME", 0);
        // push is registered for the account that logged in
        assertTrue(host.runUntil(5000, () -> "alice@example.com".equals(prefs.getString("xg_push_account", ""))));
        assertTrue(prefs.getBoolean("sp_key_alarm_logout", false));
        assertTrue(prefs.getBoolean(CommonConstants.keyLoggedIn, false));
        assertEquals("alice@example.com", prefs.getString(CommonConstants.keyLastAccount, ""));
        assertTrue(host.start(new Intent("com.pelrelio.autorun").setClassName(host.app, "com.pelrelio.activity.login.V2SpalshActivity")).isFinishing());
        assertNull(host.next(2500));
    }
}
