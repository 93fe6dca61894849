/*
 * One end-to-end test runs the app through AppHost from launch. The first-login flag is cleared
 * and no country is stored, so tapping login raises a dialog that leads to the country list. There
 * the filter narrows the list and picking a country stores its code. The next login then inits the
 * SDK against the server code that the config server returns for that country. The class runs in
 * native graphics mode, and setUp takes the SDK's context from SdkTestSupport.configServer.
 */
package com.pelrelio.activity.login;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.ListView;

import com.nordaren.core.sys.SdkTestSupport;
import com.nordaren.core.sys.XmSystemImpl;
import com.pelrelio.R;
import com.pelrelio.entity.CountryInfo;
import com.pelrelio.host.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChoiseCountryCodeTest {
    private Context sdkContext;

    @Before
    public void setUp() throws Exception {
        // The context whose preference files both the app and the SDK write to here.
        sdkContext = SdkTestSupport.configServer();
    }

    /** No country yet -> login asks to pick one -> Germany -> the SDK inits on Germany's server, with the config server's config. */
    @Test
    public void choosingTheCountryInitsTheSdkForIt() throws Exception {
        final SharedPreferences prefs = sdkContext.getSharedPreferences("SHAREDPERENCES_NAME", 0);
        // Marks the first login as done before the app starts.
        prefs.edit().putBoolean("SP_KEY_FIRSTLOGIN", false).commit();
        AppHost host = new AppHost();
        host.launch();
        Activity login = host.next(20000);
        login.findViewById(R.id.btn_login_login).performClick();
        // runUntil with a condition that never holds just runs the host for 200 ms, so the dialog
        // can appear.
        host.runUntil(200, () -> false);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
        Activity choice = host.next(20000);
        assertTrue(choice instanceof ChoiseCountryCode);
        ListView list = choice.findViewById(R.id.country_lvcountry);
        // The list puts the country of the phone's locale first.
        assertEquals("the phone's country first", "United States", ((CountryInfo) list.getAdapter().getItem(0)).getDisplayName());
        ((EditText) choice.findViewById(R.id.filter_edit)).setText("germ");
        // Filtering by "germ" leaves exactly one entry, which the click below picks.
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        host.runUntil(200, () -> false);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
        assertTrue(host.runUntil(20000, () -> host.current() == login));
        // The picked country's code is saved, and the host is back on the same login activity.
        assertEquals("DE", prefs.getString("keyCountryPolitical", ""));

        login.findViewById(R.id.btn_login_login).performClick();
        // The wait needs both an inited SDK and the app's country-to-server map holding "fr" for
        // DE.
        assertTrue("SDK init", host.runUntil(30000, () -> XmSystemImpl.getInstance().isInited()
                && "fr".equals(prefs.getString("keycountry2servecode" + "DE", ""))));
        assertEquals("fr", XmSystemImpl.getInstance().xmGetServerCode());
        final SharedPreferences sdk = sdkContext.getSharedPreferences("__XM_SDK_SPPELRELIO", 0);
        // The SDK's own preference file records the config version and a server code per country.
        assertTrue("config saved", host.runUntil(20000, () -> "2.1.0.3".equals(sdk.getString("__XM_SDK_VERSION_SP", ""))));
        assertEquals("fr", sdk.getString("__XM_SDK_SERVER_SP__DE", ""));
    }
}
