package com.pelrelio.service;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.nordaren.core.sys.SdkTestSupport;
import com.nordaren.core.sysInterface.IXmSystem;
import com.nordaren.standin.StandInServer;
import com.pelrelio.R;
import com.pelrelio.host.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push messages as the push service hands them to the app, started from its launcher. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {
    private AppHost host;
    private IXmSystem sys;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.configServer();
        host = new AppHost();
        host.app.getSharedPreferences("SHAREDPERENCES_NAME", 0).edit().putBoolean("SP_KEY_FIRSTLOGIN", false).commit();
        host.launch();
        host.next(20000);
        sys = SdkTestSupport.init("CN");
        SdkTestSupport.login(sys, "alice@example.com", "alice-pass-1");
        assertTrue("push registered", host.runUntil(5000, () -> host.app.getSharedPreferences("SHAREDPERENCES_NAME", 0).getBoolean("sp_key_alarm_logout", false)));
    }

    /** Hands the service a message of this type (null: none given) and returns the notification shown, if any. */
    private Notification push(String type) {
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();
        RemoteMessage m = new RemoteMessage("push", type == null ? Collections.singletonMap("title", "Front door") : Collections.singletonMap("messageType", type), null);
        Robolectric.buildService(PwFirebaseMessagingService.class).create().get().onMessageReceived(m);
        return shadowOf(nm).getNotification(0);
    }

    private Dialog callDialog() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView v = d.findViewById(R.id.dialog_content_id);
            if (d.isShowing() && v != null && v.getText().toString().equals(host.app.getString(R.string.call_request))) return d;
        }
        return null;
    }

    /** A camera calls while the app is in the background: the push gives a notification, its tap opens the app on the call. */
    @Test
    public void aCallPushNotifiesAndItsTapShowsTheCall() throws Exception {
        host.home();
        StandInServer.camera("A1B2C3D4E5F6").alarm(40);
        Notification n = push("1");
        assertTrue(n.sound.toString().endsWith("/" + R.raw.call));
        n.contentIntent.send();
        assertTrue("call dialog", host.runUntil(20000, () -> callDialog() != null));
        assertEquals(host.app.getString(R.string.device_name, "Front door"), ((TextView) callDialog().findViewById(R.id.dialog_title)).getText().toString());
    }

    /** An alarm push shows nothing while the app is in front or after logout; else its tap opens the alarm tab. */
    @Test
    public void anAlarmPushNotifiesInTheBackgroundWhileLoggedInAndOpensTheAlarmTab() throws Exception {
        assertNull("app in front", push("0"));
        host.home();
        Notification n = push(null);
        assertEquals("Front door", shadowOf(n).getContentTitle());
        n.contentIntent.send();
        assertTrue(host.runUntil(20000, () -> host.current().findViewById(android.R.id.tabhost) != null
                && ((TabHost) host.current().findViewById(android.R.id.tabhost)).getCurrentTab() == 2));
        host.home();
        sys.xmLogout();
        assertNull("logged out", push(null));
    }
}
