/*
 * Checks that starting XmInitMsgService inits the SDK only once a country is stored, and that a
 * cached server code then beats the country's. Each test starts the service through Robolectric,
 * then polls initedWithin until XmSystemImpl reports it is inited.
 */
package com.pelrelio.service;

import android.content.SharedPreferences;
import android.os.Looper;

import com.nordaren.core.sys.SdkTestSupport;
import com.nordaren.core.sys.XmSystemImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class XmInitMsgServiceTest {
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        prefs = SdkTestSupport.configServer().getSharedPreferences("SHAREDPERENCES_NAME", 0);
    }

    /**
     * Checks every 50 ms: each pass runs the main looper 50 ms ahead and sleeps 50 ms of real
     * time, so both posted work and the SDK's threads progress; 1500 ms gives about 30 checks.
     */
    private boolean initedWithin(long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (XmSystemImpl.getInstance().isInited()) return true;
        }
        return false;
    }

    /** No country chosen: nothing inits; a device's cached server code wins over the country's own. */
    @Test
    public void initNeedsACountryAndPrefersTheCachedServerCode() throws Exception {
        Robolectric.buildService(XmInitMsgService.class).create().startCommand(0, 1);
        assertFalse(initedWithin(1500));

        prefs.edit().putString("keyCountryPolitical", "DE").putString("keyServerCodeDev", "sg").commit();
        Robolectric.buildService(XmInitMsgService.class).create().startCommand(0, 1);
        assertTrue(initedWithin(30000));
        assertEquals("sg", XmSystemImpl.getInstance().xmGetServerCode());
    }
}
