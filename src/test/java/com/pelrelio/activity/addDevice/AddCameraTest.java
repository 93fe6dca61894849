/*
 * Walks the add-device screens under Robolectric against the test server and checks what reaches
 * the server and the device list. Each screen is built from the very intent the previous one
 * started (next), and results go back down the chain through result(). Message dialogs are
 * answered by confirm, and waitFor pumps the main looper until work on other threads shows. Each
 * test except the last calls alice() first to set up the SDK session, the stored region and the
 * device monitor that later assertions read; the last test starts from the login screen through
 * AppHost.
 */
package com.pelrelio.activity.addDevice;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.nordaren.core.model.XmDevice;
import com.nordaren.core.sys.SdkTestSupport;
import com.nordaren.core.sysInterface.IXmSystem;
import com.nordaren.standin.StandInCamera;
import com.nordaren.standin.StandInServer;
import com.pelrelio.R;
import com.pelrelio.activity.addDevice.addbywifi.AddDeviceConfigFailuredActivity;
import com.pelrelio.activity.addDevice.addbywifi.AddDeviceUserTipClose;
import com.pelrelio.activity.addDevice.addbywifi.AddDeviceWithoutTipActivity;
import com.pelrelio.activity.addDevice.addbywired.AddDeviceByWiredConnectActivity;
import com.pelrelio.activity.addDevice.addbywired.AddDeviceByWiredStepTipActivity;
import com.pelrelio.activity.addDevice.addbywired.AddDeviceByWiredTipActivity;
import com.pelrelio.activity.addDevice.iot_bind.BindManualActivity;
import com.pelrelio.host.AppHost;
import com.pelrelio.monitor.DeviceMonitorListener;
import com.pelrelio.monitor.MonitorManager;
import com.pelrelio.monitor.RemoteDeviceMonitor;
import com.pelrelio.widget.dialog.MessageDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Adding cameras: the add-way choice, Wi-Fi, wired LAN and AP paths on the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AddCameraTest {
    /**
     * WAITING is the camera that joins through Wi-Fi setup and the bind; LAN is the camera that
     * the wired and AP searches find.
     */
    static final String WAITING = "0C1A2B3C4D60", LAN = "0C1A2B3C4D5E";
    private final Context app = RuntimeEnvironment.getApplication();
    private IXmSystem sys;

    /** Alice's session and device list, as the main screen builds them; her region is known. */
    private DeviceMonitorListener alice() throws Exception {
        sys = SdkTestSupport.init("US");
        SdkTestSupport.login(sys, "alice@example.com", "alice-pass-1");
        // Stores the country and its server code so the region counts as known on the add screens.
        app.getSharedPreferences("SHAREDPERENCES_NAME", 0).edit().putString("keyCountryPolitical", "US")
                .putString("keycountry2servecodeUS", sys.xmGetServerCode()).commit();
        // The monitor is built from the device list returned after login and registered under
        // TAG_DEV_MONITOR, where the tests read it back.
        MonitorManager.put("TAG_DEV_MONITOR", new RemoteDeviceMonitor(RemoteDeviceMonitor.buildCameraItems(app, SdkTestSupport.devices(sys)), app));
        return MonitorManager.get("TAG_DEV_MONITOR");
    }

    /**
     * Runs the main-looper tasks already due; the looper clock is not moved.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Checks first, then sleeps 20 ms and idles each round so results posted from real threads
     * run; the 10 s deadline is wall-clock because idle() does not advance the looper clock.
     */
    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            Thread.sleep(20);
            idle();
        }
    }

    /**
     * Idles after the click so any handler posts it caused run before the next assertion.
     */
    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    private static <T extends Activity> T open(Class<T> page, Intent intent) {
        // setup() takes the activity through create, start and resume, so its views are ready to
        // click.
        return Robolectric.buildActivity(page, intent).setup().get();
    }

    /** The screen that a started, checked and opened with the same intent. */
    private static <T extends Activity> T next(Activity a, Class<T> page) {
        // getNextStartedActivity removes the intent from the queue, so tests that must hand a
        // result back later peek the intent first.
        Intent it = shadowOf(a).getNextStartedActivity();
        assertEquals(page.getName(), it.getComponent().getClassName());
        return open(page, it);
    }

    /** Hands child's result to parent the way the system does, as the answer to intent. */
    private static void result(Activity child, Activity parent, Intent intent) {
        // The child must already have called finish; its result code and data go to the parent as
        // the answer to the intent that started the child.
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }

    /** Answers the message dialog that shows up, typing input first when given. */
    private static void confirm(String input) throws Exception {
        // Waits for a MessageDialog to show, since dialogs may come from posted work; any input
        // goes into dialog_content_id before OK is clicked.
        waitFor("a dialog", () -> ShadowDialog.getLatestDialog() instanceof MessageDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog d = ShadowDialog.getLatestDialog();
        if (input != null) ((EditText) d.findViewById(R.id.dialog_content_id)).setText(input);
        d.findViewById(R.id.dialog_ok).performClick();
        idle();
    }

    private XmDevice onServer(String uuid) throws Exception {
        // Null when the server's list for the account has no device with that uuid.
        for (XmDevice d : SdkTestSupport.devices(sys)) if (d.getmUuid().equals(uuid)) return d;
        return null;
    }

    /** The phone joins the Wi-Fi network ssid and tells the apps, as a phone does. */
    private void phoneOn(String ssid) {
        // Sets both the Wi-Fi SSID and a connected Wi-Fi network, then broadcasts
        // CONNECTIVITY_ACTION so registered receivers read them again.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Test
    public void cameraTypeLeadsToTheAddWaysAndTheResetGuideToo() throws Exception {
        alice();
        AddDevice_ChoiceTypeActivity type = open(AddDevice_ChoiceTypeActivity.class, new Intent());
        click(type, R.id.vIpc);
        // Peeked before next() takes it, because this intent is needed to return the result to
        // type.
        Intent wayIntent = shadowOf(type).peekNextStartedActivity();
        AddDeviceChoiceWayActivity way = next(type, AddDeviceChoiceWayActivity.class);
        assertEquals("AP setup is for local accounts only", View.GONE, way.findViewById(R.id.rv_ap).getVisibility());
        click(way, R.id.rv_wired);
        // The plain wired row starts the wired step tip; the wired_extra row starts the Wi-Fi
        // path, marked by fromkey WIFI.
        assertEquals(AddDeviceByWiredStepTipActivity.class.getName(), shadowOf(way).getNextStartedActivity().getComponent().getClassName());
        click(way, R.id.rv_wired_extra);
        Intent wifi = shadowOf(way).getNextStartedActivity();
        assertEquals("WIFI", wifi.getStringExtra("fromkey"));
        // A finished add closes both choice screens and tells the list.
        shadowOf(way).receiveResult(wifi, 101, null);
        result(way, type, wayIntent);
        assertTrue(type.isFinishing());
        assertEquals(101, shadowOf(type).getResultCode());

        // The reset guide's Next opens the add-way choice and closes the guide itself.
        ResetDeviceActivity reset = open(ResetDeviceActivity.class, new Intent());
        click(reset, R.id.btn_next);
        next(reset, AddDeviceChoiceWayActivity.class);
        assertTrue(reset.isFinishing());
    }

    @Test
    public void lampAsksForLocationThenOpensTheLampManual() throws Exception {
        alice();
        // GPS is enabled so the location check passes; picking the lamp then starts no screen
        // until the dialog is confirmed.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        AddDevice_ChoiceTypeActivity type = open(AddDevice_ChoiceTypeActivity.class, new Intent());
        click(type, R.id.vSmartLamp);
        assertNull(shadowOf(type).getNextStartedActivity());
        confirm(null);
        // Grants whatever was asked and reports two grants for request code 103, after which type
        // opens the lamp manual with iotType 3.
        String[] asked = shadowOf(type).getLastRequestedPermission().requestedPermissions;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        type.onRequestPermissionsResult(103, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        idle();
        Intent manual = shadowOf(type).getNextStartedActivity();
        assertEquals(BindManualActivity.class.getName(), manual.getComponent().getClassName());
        assertEquals(3, manual.getIntExtra("iotType", -1));
    }

    @Test
    public void wifiAddBindsTheWaitingCameraWhichJoinsTheList() throws Exception {
        final DeviceMonitorListener list = alice();
        AddDeviceWithoutTipActivity tip = open(AddDeviceWithoutTipActivity.class, new Intent().putExtra("fromkey", "WIFI"));
        click(tip, R.id.btn_next);
        // Each intent is peeked before next() so the results can later be handed back down the
        // same chain.
        Intent netIntent = shadowOf(tip).peekNextStartedActivity();
        AddDeviceSetNetworkActivity net = next(tip, AddDeviceSetNetworkActivity.class);
        ((EditText) net.findViewById(R.id.et_ssid)).setText("HomeNet");
        ((EditText) net.findViewById(R.id.et_psw)).setText("home-pass-1");
        click(net, R.id.btn_next);
        Intent closeIntent = shadowOf(net).peekNextStartedActivity();
        AddDeviceUserTipClose close = next(net, AddDeviceUserTipClose.class);
        click(close, R.id.btn_set_net_next);
        Intent searchIntent = shadowOf(close).peekNextStartedActivity();
        // The password typed on the network screen is carried in the extras as far as the search
        // screen.
        assertEquals("home-pass-1", searchIntent.getStringExtra("psw"));
        final AddDeviceConfigSearchActivity search = next(close, AddDeviceConfigSearchActivity.class);
        // The search screen finishes by itself once the camera is bound, with result code 1; the
        // add then reaches the monitor as an event.
        waitFor("the bind", () -> search.isFinishing());
        assertEquals(1, shadowOf(search).getResultCode());
        waitFor("the add event", () -> list.findDevice(WAITING) != null);

        // The search screen has started the password screen; finishing there asks for a name, and
        // the rename reaches the server.
        final AddDeviceSetPswActivity psw = next(search, AddDeviceSetPswActivity.class);
        click(psw, R.id.btn_finish);
        confirm("Porch");
        waitFor("the rename", () -> psw.isFinishing());
        assertEquals("Porch", onServer(WAITING).getmName());
        // Success closes every add screen and tells the caller.
        result(search, close, searchIntent);
        result(close, net, closeIntent);
        result(net, tip, netIntent);
        // Each finishing screen hands 101 to the one below it, ending at the tip screen.
        assertEquals(101, shadowOf(tip).getResultCode());
    }

    @Test
    public void wrongWifiPasswordTimesOutOnTheFailurePage() throws Exception {
        alice();
        AddDeviceUserTipClose close = open(AddDeviceUserTipClose.class, new Intent().putExtra("ssid", "HomeNet").putExtra("psw", "wrong"));
        click(close, R.id.btn_set_net_next);
        Intent searchIntent = shadowOf(close).peekNextStartedActivity();
        AddDeviceConfigSearchActivity search = next(close, AddDeviceConfigSearchActivity.class);
        // With the wrong password no camera answers: the search is still open after 119 s and
        // gives up by 120 s, opening the failure page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(119));
        assertFalse(search.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AddDeviceConfigFailuredActivity failed = next(search, AddDeviceConfigFailuredActivity.class);
        // The waiting camera was never bound.
        assertNull(onServer(WAITING));
        // The add screens close under the failure page, which can start over.
        result(search, close, searchIntent);
        // The close screen gets code 2 from the failed search; "try again" on the failure page
        // opens network setup anew.
        assertEquals(2, shadowOf(close).getResultCode());
        click(failed, R.id.add_device_config_err_tryagain);
        next(failed, AddDeviceSetNetworkActivity.class);
    }

    @Test
    public void wifiSetupOfAResetCameraOfTheAccountNeedsNoBind() throws Exception {
        alice();
        // Only the garage camera, already on the account, waits for setup, so the search finds it
        // instead of WAITING.
        StandInServer.camera(WAITING).waiting = false;
        StandInCamera garage = StandInServer.camera("A1B2C3D4E5F7");
        garage.waiting = true;
        AddDeviceUserTipClose close = open(AddDeviceUserTipClose.class, new Intent().putExtra("ssid", "HomeNet").putExtra("psw", "home-pass-1"));
        click(close, R.id.btn_set_net_next);
        final AddDeviceConfigSearchActivity search = next(close, AddDeviceConfigSearchActivity.class);
        waitFor("the camera", () -> search.isFinishing());
        // The camera is back online, the search ends with code 1, and no password screen follows;
        // a toast says the camera was already added.
        assertTrue(garage.online);
        assertEquals(1, shadowOf(search).getResultCode());
        assertNull("no encryption step for a camera already added", shadowOf(search).getNextStartedActivity());
        assertEquals(app.getString(R.string.ap_add_dev_added), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void losingWifiEndsTheLanSearch() throws Exception {
        alice();
        AddDeviceByWiredTipActivity tip = open(AddDeviceByWiredTipActivity.class, new Intent());
        // A broadcast reporting Wi-Fi disconnected makes the tip screen show a dialog; confirming
        // it closes the screen with code 50.
        NetworkInfo lost = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, lost));
        confirm(null);
        assertTrue(tip.isFinishing());
        assertEquals(50, shadowOf(tip).getResultCode());
    }

    @Test
    public void wiredSearchFindsTheLanCameraAndConnectBindsIt() throws Exception {
        final DeviceMonitorListener list = alice();
        final AddDeviceByWiredTipActivity tip = open(AddDeviceByWiredTipActivity.class, new Intent());
        final ListView found = (ListView) tip.findViewById(R.id.list_devices);
        // The list fills from a LAN search on other threads, so waitFor pumps until one camera
        // shows.
        waitFor("the LAN search", () -> found.getAdapter().getCount() == 1);
        found.performItemClick(null, 0, 0);
        final AddDeviceByWiredConnectActivity connect = next(tip, AddDeviceByWiredConnectActivity.class);
        click(connect, R.id.btn_connect);
        // Connect asks for a name; after setup the screen closes with 101, the server shows the
        // camera bound, and the monitor gets the new name.
        confirm("Hall");
        waitFor("the setup", () -> connect.isFinishing());
        assertEquals(101, shadowOf(connect).getResultCode());
        assertEquals("bound to alice", Integer.valueOf(1), StandInServer.bindState(LAN));
        waitFor("the renamed camera in the list", () -> list.findDevice(LAN) != null && "Hall".equals(list.findDevice(LAN).getDevice().getmName()));
    }

    /**
     * From the login screen: local login (five taps on the logo), then at once Add -> camera
     * hotspot -> reset tip -> Next (on the home Wi-Fi it sends the user to the Wi-Fi settings; on
     * the camera's hotspot to the search). The main screen searches the LAN for 5 s after it opens
     * and again when the phone joins another network; the camera, just reset, answers only after
     * that search has ended, and the search screen's own search still finds it. The named camera
     * shows in the main list.
     */
    @Test
    public void apModeAddsTheCameraToTheLocalList() throws Exception {
        // Points the SDK and the app at a local config server before the app starts.
        SdkTestSupport.configServer();
        StandInCamera camera = StandInServer.camera(LAN);
        // The camera stays silent so the main screen's early LAN searches miss it.
        camera.online = false;
        AppHost host = new AppHost();
        Activity login = host.launchToLogin();
        // Five taps on the logo, then local login, which leads to the main screen.
        for (int i = 0; i < 5; i++) login.findViewById(R.id.tap).performClick();
        login.findViewById(R.id.btn_local_login).performClick();
        Activity main = host.next(20000);
        main.findViewById(R.id.v2_tv_addlayout).performClick();
        host.next(5000).findViewById(R.id.rv_ap).performClick();
        host.next(5000).findViewById(R.id.btn_next).performClick();
        Activity ap = host.next(5000);
        // On the home network, Next shows a dialog whose OK opens the system Wi-Fi settings
        // outside the app, leaving the AP screen in front.
        phoneOn("HomeNet");
        ap.findViewById(R.id.btn_next).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
        assertTrue("Wi-Fi settings", host.runUntil(1000, () -> !host.outside.isEmpty()));
        assertEquals(Settings.ACTION_WIFI_SETTINGS, host.outside.get(0).getAction());
        assertEquals("not on the camera's hotspot yet", ap, host.current());
        // Once the phone is on the camera's hotspot, Next goes straight to the search screen.
        phoneOn("IPC365_AP-4D5E");
        ap.findViewById(R.id.btn_next).performClick();
        ListView found = (ListView) host.next(5000).findViewById(R.id.list_devices);
        // Runs the looper 5.5 s with a condition that never holds, outlasting the 5 s search that
        // the network change started, before the camera answers.
        host.runUntil(5500, () -> false);
        camera.online = true;
        // The search screen's own search must still find the camera after the main screen's search
        // has ended.
        assertTrue("the camera found", host.runUntil(20000, () -> found.getAdapter().getCount() == 1));
        found.performItemClick(null, 0, 0);
        host.next(5000).findViewById(R.id.btn_connect).performClick();
        assertTrue("the name dialog", host.runUntil(10000, () -> ShadowDialog.getLatestDialog().findViewById(R.id.dialog_content_id) != null));
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_content_id)).setText("Porch");
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
        ArrayList<View> rows = new ArrayList<View>();
        // rows is cleared each round; the check needs the main screen in front with exactly one
        // view showing Porch.
        assertTrue("the named camera in the main list", host.runUntil(20000, () -> {
            rows.clear();
            main.getWindow().getDecorView().findViewsWithText(rows, "Porch", View.FIND_VIEWS_WITH_TEXT);
            return host.current() == main && rows.size() == 1;
        }));
        // The monitor registered under TAG_DEV_MONITOR holds the camera by uuid with its new name.
        assertEquals("Porch", ((DeviceMonitorListener) MonitorManager.get("TAG_DEV_MONITOR")).findDevice(LAN).getDevice().getmName());
    }
}
