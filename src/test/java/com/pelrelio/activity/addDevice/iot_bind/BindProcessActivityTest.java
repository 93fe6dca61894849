/*
 * Runs the bind process screen against StandInServer in two ways. Quick mode is reached through
 * the add-device and manual screens, with the phone's own Wi-Fi name prefilled. Hotspot mode is
 * started directly, with the phone joined to the device's network. Both paths end in
 * nameItAndFinish. It waits for the rename dialog, checks that the server holds the StandInIot as
 * bound, names it, and expects the screen to finish with result 1. The StandInIot is created fresh
 * in setup, and its state after the flow is what each test checks.
 */
package com.pelrelio.activity.addDevice.iot_bind;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.EditText;
import android.widget.TextView;

import com.pelrelio.R;
import com.pelrelio.activity.action.request.BindTypeParams;
import com.pelrelio.activity.addDevice.AddDevice_ChoiceTypeActivity;
import com.pelrelio.widget.dialog.RenameDeviceDialog;
import com.nordaren.core.sys.SdkTestSupport;
import com.nordaren.standin.StandInIot;
import com.nordaren.standin.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import static com.nordaren.core.sys.SdkTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BindProcessActivityTest {
    /**
     * The device created before each test; the flow's outcome is checked on its bind state and its
     * name.
     */
    StandInIot waiting;

    @Before
    public void login() throws Exception {
        // Signs in with iotLogin, not the plain login used by the manual test, and then creates
        // the device the flow should bind.
        SdkTestSupport.iotLogin(SdkTestSupport.init("CN"), "alice@example.com", "alice-pass-1");
        waiting = StandInServer.iot("5C:CF:7F:00:00:10");
    }

    /**
     * Opens the process screen with the given bind type, fills the network name and password by
     * hand and presses OK, skipping the screens before it. The hotspot test uses it with type 1.
     */
    static BindProcessActivity start(int bindType) {
        BindTypeParams p = new BindTypeParams();
        p.bindType = bindType;
        BindProcessActivity a = Robolectric.buildActivity(BindProcessActivity.class, new Intent().putExtras(p.toBundle())).setup().get();
        ((TextView) a.findViewById(R.id.vWifiName)).setText("HomeNet");
        ((EditText) a.findViewById(R.id.vPassword)).setText("home-pass-1");
        a.findViewById(R.id.vOk).performClick();
        return a;
    }

    /** The device is bound; the name entered in the rename dialog is given to it and the flow ends with 1. */
    void nameItAndFinish(BindProcessActivity a) throws InterruptedException {
        // The dialog comes after background work, so it is polled for. The bind state is checked
        // only once the dialog shows.
        idleUntil("bound", () -> ShadowDialog.getLatestDialog() instanceof RenameDeviceDialog);
        assertEquals(1, StandInServer.iotBindState(waiting));
        RenameDeviceDialog rename = (RenameDeviceDialog) ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.vDeviceName)).setText("Hall lamp");
        rename.findViewById(R.id.vOk).performClick();
        idleUntil("renamed", a::isFinishing); // the rename runs off the main thread
        assertEquals("Hall lamp", waiting.name);
        assertTrue(a.isFinishing());
        assertEquals(1, shadowOf(a).getResultCode());
    }

    /** Add -> Smart lamp -> next -> the phone's Wi-Fi and its password: the waiting lamp joins, is bound and named. */
    @Test
    public void smartLampIsAddedInQuickMode() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Location permission is granted, GPS is enabled and the Wi-Fi manager reports HomeNet as
        // the connection. With that set up, the process screen is expected to prefill that name,
        // as asserted further down.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        WifiInfo home = ShadowWifiInfo.newInstance();
        shadowOf(home).setSSID("HomeNet");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(home);
        AddDevice_ChoiceTypeActivity add = Robolectric.buildActivity(AddDevice_ChoiceTypeActivity.class).setup().get();
        add.findViewById(R.id.vSmartLamp).performClick();
        // Each screen is built from the intent its predecessor started, so the extras passed
        // between the add, manual and process screens are the ones the app itself sends.
        BindManualActivity manual = Robolectric.buildActivity(BindManualActivity.class, shadowOf(add).getNextStartedActivity()).setup().get();
        manual.findViewById(R.id.vNext).performClick();
        BindProcessActivity a = Robolectric.buildActivity(BindProcessActivity.class, shadowOf(manual).getNextStartedActivity()).setup().get();
        assertEquals("HomeNet", ((TextView) a.findViewById(R.id.vWifiName)).getText().toString());
        ((EditText) a.findViewById(R.id.vPassword)).setText("home-pass-1");
        a.findViewById(R.id.vOk).performClick();
        nameItAndFinish(a);
    }

    @Test
    public void hotspotModeBindsTheWaitingLamp() throws Exception {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo hotspot = ShadowWifiInfo.newInstance();
        // The phone is shown as connected to the device's hotspot network. An empty DhcpInfo is
        // set so the Wi-Fi manager returns a DhcpInfo object rather than none.
        shadowOf(hotspot).setSSID("PWIOT_5C10");
        shadowOf(wifi).setConnectionInfo(hotspot);
        shadowOf(wifi).setDhcpInfo(new DhcpInfo());
        BindProcessActivity a = start(1);
        // The select button belongs to a later step, so it is waited for; clicking it starts an
        // activity for result.
        idleUntil("hotspot page", () -> a.findViewById(R.id.vSelect) != null);
        a.findViewById(R.id.vSelect).performClick();
        ShadowActivity.IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
        // The settings activity is answered with code 0, after which the test waits for
        // BindApStartFragment to fill the fragment container.
        shadowOf(a).receiveResult(settings.intent, 0, null);
        idleUntil("waiting page", () -> a.getSupportFragmentManager().findFragmentById(R.id.vFragContainer) instanceof BindApStartFragment);
        nameItAndFinish(a);
    }
}
