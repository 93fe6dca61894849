/*
 * Drives the manual binding screen through both of its tabs. The test opens the first tab's help
 * page and presses Next. A result of 9 from the quick-mode process then switches the screen to the
 * hotspot tab, where help and Next are used again. A result of 1 from that process closes the
 * screen with 1. Each help page's step count is read by building the detail activity from the
 * intent the screen started, so the test only inspects started intents and never runs a bind.
 */
package com.pelrelio.activity.addDevice.iot_bind;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.pelrelio.R;
import com.pelrelio.activity.action.request.BindTypeParams;
import com.pelrelio.activity.action.request.IotTypeParams;
import com.nordaren.core.sys.SdkTestSupport;
import com.nordaren.standin.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

@RunWith(RobolectricTestRunner.class)
public class BindManualActivityTest {

    @Before
    public void login() throws Exception {
        // Runs before every test, so each screen below is built with a signed-in session.
        SdkTestSupport.login(SdkTestSupport.init("CN"), "alice@example.com", "alice-pass-1");
    }

    /**
     * Builds the help detail activity from the intent the manual screen started and returns the
     * item count of its step list's adapter. In the test below, the quick tab gives 3 and the
     * hotspot tab gives 4.
     */
    static int steps(ShadowActivity.IntentForResult detail) {
        RecyclerView steps = (RecyclerView) Robolectric.buildActivity(BindManualDetailActivity.class, detail.intent)
                .setup().get().findViewById(R.id.vSteps);
        return steps.getAdapter().getItemCount();
    }

    @Test
    public void manualTabsHelpAndNextLeadToTheBindProcess() {
        IotTypeParams lamp = new IotTypeParams();
        lamp.iotType = 3;
        BindManualActivity a = Robolectric.buildActivity(BindManualActivity.class, new Intent().putExtras(lamp.toBundle())).setup().get();
        assertEquals(a.getString(R.string.iot_manual_smart_mode_title), ((TextView) a.findViewById(R.id.vManualText)).getText().toString());
        a.findViewById(R.id.vDetail).performClick();
        assertEquals(3, steps(shadowOf(a).getNextStartedActivityForResult()));

        // Quick mode gives up with 9: the hotspot tab is shown instead.
        a.findViewById(R.id.vNext).performClick();
        ShadowActivity.IntentForResult quick = shadowOf(a).getNextStartedActivityForResult();
        // The anonymous subclass reads the started intent's extras back into a BindTypeParams, so
        // the assertion checks the bind type the screen sent: 0 for the first tab.
        assertEquals(0, new BindTypeParams() {{ fromBundle(quick.intent.getExtras()); }}.bindType);
        shadowOf(a).receiveResult(quick.intent, 9, null);
        // Runs posted main-thread work so the tab switch caused by the result is applied before
        // the title is read.
        idleMainLooper();
        assertEquals(a.getString(R.string.iot_manual_ap_mode_title), ((TextView) a.findViewById(R.id.vManualText)).getText().toString());
        a.findViewById(R.id.vDetail).performClick();
        assertEquals(4, steps(shadowOf(a).getNextStartedActivityForResult()));

        a.findViewById(R.id.vNext).performClick();
        ShadowActivity.IntentForResult hotspot = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(BindProcessActivity.class.getName(), hotspot.intent.getComponent().getClassName());
        assertEquals(1, new BindTypeParams() {{ fromBundle(hotspot.intent.getExtras()); }}.bindType);
        // The process screen's result of 1 is passed on: the manual screen finishes with the same
        // code.
        shadowOf(a).receiveResult(hotspot.intent, 1, null);
        assertTrue(a.isFinishing());
        assertEquals(1, shadowOf(a).getResultCode());
    }
}
