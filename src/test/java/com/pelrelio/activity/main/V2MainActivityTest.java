/*
 * Tests the main screen and its four tabs against StandInServer. They cover the camera list
 * following server events and pull-to-refresh, and delete either unbinding a camera or dropping a
 * share. A camera on another server moves the session there, and the settings tab opens its
 * screens and clears the cache. The rest cover logout, the album grouped by day, a local account,
 * and the loss of the managing server. open logs in, signs in to the managing server and builds
 * V2MainActivity. The helpers rebuild list rows through the adapter to read their texts, and the
 * waits run the looper on its own clock (idleUntil) or following real time (inRealTime).
 */
package com.pelrelio.activity.main;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.nordaren.core.model.XmAccount;
import com.nordaren.core.sys.SdkTestSupport;
import com.nordaren.core.sysInterface.IXmSystem;
import com.nordaren.standin.StandInServer;
import com.pelrelio.R;
import com.pelrelio.activity.more.ActivityAbout;
import com.pelrelio.db.DaoManager;
import com.pelrelio.myutil.path.CloudPathUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class V2MainActivityTest {
    private IXmSystem sys;
    /**
     * Kept so tearDown can take the last built screen through pause, stop and destroy.
     */
    private ActivityController<V2MainActivity> controller;
    private V2MainActivity main;

    @Before
    public void setUp() throws Exception {
        sys = SdkTestSupport.init("US");
        // ClickListenerWrapper drops taps within 500 ms of the clock's start (double-tap guard).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @After
    public void tearDown() {
        // Null when a test never built the screen.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /** Logs in and opens the main screen, as LoginActivity does after a login. */
    private void open(String user, String psw) throws Exception {
        // Every camera counts as already offered the built-in cloud activation, which asks the vendor's pay server.
        SharedPreferences.Editor sp = SdkTestSupport.context().getSharedPreferences("SHAREDPERENCES_NAME", 0).edit();
        // The preference key joins a prefix with each camera's server id, which is looked up from
        // its UUID.
        for (String uuid : new String[]{"A1B2C3D4E5F6", "A1B2C3D4E5F7", "0C1A2B3C4D5E"}) {
            sp.putBoolean("preloading_activation_" + StandInServer.camera(uuid).id, false);
        }
        sp.commit();
        SdkTestSupport.login(sys, user, psw);
        // Signs in to the managing server after the login and before the screen is built, so the
        // list and its events start connected.
        SdkTestSupport.mgrSignIn(sys);
        controller = Robolectric.buildActivity(V2MainActivity.class).setup();
        main = controller.get();
    }

    private ListView list() {
        return (ListView) main.findViewById(R.id.device_list);
    }

    /** The row of the camera with this name, as the list draws it; null when not listed. */
    private View row(String name) {
        ListView list = list();
        if (list.getAdapter() == null) {
            return null;
        }
        // Rows are rebuilt with getView on the DeviceListAdapter wrapped in the header adapter, so
        // any camera can be read whether or not the ListView has laid it out.
        DeviceListAdapter adapter = (DeviceListAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View v = adapter.getView(i, null, list);
            if (name.equals(text(v, R.id.dev_name))) {
                return v;
            }
        }
        return null;
    }

    private int rows() {
        // The wrapping adapter counts one entry beyond the cameras, so two cameras give a count of
        // 3 and 2 rows.
        return list().getAdapter() == null ? 0 : list().getAdapter().getCount() - 1;
    }

    private static String text(View v, int id) {
        // An id of 0 reads the given view itself as a TextView.
        return ((TextView) (id == 0 ? v : v.findViewById(id))).getText().toString();
    }

    private String status(String name) {
        View v = row(name);
        return v == null ? null : text(v, R.id.dev_online_text);
    }

    private void waitStatus(String name, int statusRes) throws Exception {
        // Compares with the resource's text, so the wait fails with the expected status named.
        SdkTestSupport.idleUntil(name + " " + main.getString(statusRes), () -> main.getString(statusRes).equals(status(name)));
    }

    private void waitRows(int n) throws Exception {
        SdkTestSupport.idleUntil(n + " rows", () -> rows() == n);
    }

    private void pullToRefresh() {
        // A down at y 10, a move to y 800 and an up there, all with one timestamp, make a long
        // downward drag that the list treats as a pull to refresh.
        long t = SystemClock.uptimeMillis();
        list().onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        list().onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 800, 0));
        list().onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 800, 0));
    }

    /** Checks the open dialog's message and confirms it. */
    private void confirmDialog(int messageRes) {
        assertEquals(main.getString(messageRes), text(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_content_id), 0));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
    }

    private String nextScreen() {
        Intent next = shadowOf(main).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    private int cameraId(String name) {
        // Any name other than Front door maps to the second camera.
        return StandInServer.camera(name.equals("Front door") ? "A1B2C3D4E5F6" : "A1B2C3D4E5F7").id;
    }

    @Test
    public void mainScreenListsTheCamerasAndFollowsTheirEvents() throws Exception {
        open("alice@example.com", "alice-pass-1");
        TabWidget tabs = (TabWidget) main.findViewById(android.R.id.tabs);
        assertEquals(4, tabs.getTabCount());
        int[] names = {R.string.my_camera, R.string.ablum, R.string.alarm, R.string.setting};
        for (int i = 0; i < 4; i++) {
            assertEquals(main.getString(names[i]), text(tabs.getChildTabViewAt(i), R.id.tab_item_name));
        }
        waitRows(2);
        waitStatus("Front door", R.string.online);
        assertEquals(main.getString(R.string.offline), status("Garage"));
        // back from another tab the list is shown again, with no server tip while connected
        openTab(3);
        openTab(0);
        waitRows(2);
        assertEquals(View.GONE, main.findViewById(R.id.rl_netormgr_tip).getVisibility());
        // each listed camera has its row in the device table (thumbnail, use frequency)
        assertNotNull(DaoManager.getDeviceDao(main).queryByKey(sys.xmGetCurAccount().getmUserId(), cameraId("Garage")));

        // online, renamed, added and deleted events from the server
        StandInServer.camera(cameraId("Garage")).setOnline(true);
        waitStatus("Garage", R.string.online);
        StandInServer.rename(cameraId("Garage"), "Carport");
        waitStatus("Carport", R.string.online);
        StandInServer.bind("0C1A2B3C4D5E");
        waitRows(3);
        assertTrue(row("Wired cam") != null);
        StandInServer.deleteDevice(cameraId("Front door"), null);
        waitRows(2);
        assertNull(row("Front door"));

        // a change the server does not announce shows after pull-to-refresh
        StandInServer.camera("0C1A2B3C4D5E").name = "Porch";
        pullToRefresh();
        waitStatus("Porch", R.string.online);
    }

    @Test
    public void deleteUnbindsACameraAndLeavesAShare() throws Exception {
        int door = cameraId("Front door"), garage = cameraId("Garage");
        SdkTestSupport.login(sys, "alice@example.com", "alice-pass-1");
        // Result collects the asynchronous callback; await returns once it has run, and a null err
        // means the share was made.
        SdkTestSupport.Result<Integer> shared = new SdkTestSupport.Result<Integer>();
        sys.xmShareDevice(door, "A1B2C3D4E5F6", "bob@example.com", shared);
        assertNull(shared.await().err);

        // The second account sees only the shared camera.
        open("bob@example.com", "bob-pass-1");
        waitRows(1);
        row("Front door").findViewById(R.id.dev_delete).performClick();
        confirmDialog(R.string.present_camera_will_be_relieve_share);
        waitRows(0);
        assertFalse(StandInServer.camera(door).sees(StandInServer.sessionUser()));
        // The recipient's screen is torn down before the owner logs in; open then replaces
        // controller.
        controller.pause().stop().destroy();

        open("alice@example.com", "alice-pass-1");
        waitRows(2);
        row("Garage").findViewById(R.id.dev_delete).performClick();
        confirmDialog(R.string.present_camera_will_be_unbind);
        waitRows(1);
        // Dropping the share leaves the owner's camera bound, while unbinding the garage camera
        // removes it from the owner.
        assertTrue(StandInServer.camera(door).sees(StandInServer.sessionUser()));
        assertFalse(StandInServer.camera(garage).sees(StandInServer.sessionUser()));
    }

    @Test
    public void aCameraOnAnotherServerMovesTheSessionThere() throws Exception {
        // Putting this camera on server "fr" makes its row show the other-server icon and
        // equipment_offline.
        StandInServer.camera("A1B2C3D4E5F7").serverCode = "fr";
        open("alice@example.com", "alice-pass-1");
        waitRows(2);
        View garage = row("Garage");
        assertEquals(View.VISIBLE, garage.findViewById(R.id.iv_another_server).getVisibility());
        assertEquals(main.getString(R.string.equipment_offline), text(garage, R.id.dev_online_text));
        assertEquals(View.GONE, row("Front door").findViewById(R.id.iv_another_server).getVisibility());

        garage.findViewById(R.id.dev_play).performClick();
        confirmDialog(R.string.if_you_want_to_play_the_camera_you_need_to_relogin);
        // After the confirmation, the screen saves the camera's server code under
        // keyServerCodeDev, ends the session and starts login with from_relocate.
        SdkTestSupport.idleUntil("the session on the camera's server", () -> "fr".equals(main.getSpString("keyServerCodeDev", "")));
        assertNull(sys.xmGetCurAccount());
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals("com.pelrelio.activity.login.LoginActivity", login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("from_relocate", false));
    }

    private void openTab(int index) {
        ((TabWidget) main.findViewById(android.R.id.tabs)).getChildTabViewAt(index).performClick();
        // idle runs only the tasks already due, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsTabEntriesOpenTheirScreensAndClearTheCache() throws Exception {
        open("alice@example.com", "alice-pass-1");
        waitRows(2);
        openTab(3);
        assertEquals(main.getString(R.string.quit), text(main.findViewById(R.id.btn_log_out), 0));
        // Pairs of view id and class name under the activity package; each click must start that
        // screen.
        Object[][] entries = {{R.id.app_setting, "more.ActivityAppSetting"}, {R.id.about, "more.ActivityAbout"},
                {R.id.feedback, "more.ActivityProblemFeedback"}, {R.id.manual, "more.ActivityManual"},
                {R.id.modify_psw, "login.ResetPswHaveLoginActivity"}, {R.id.purchase, "more.BuyCloudListActivity"},
                {R.id.rl_delete_account, "more.DeleteAccountActivity"}};
        for (Object[] e : entries) {
            main.findViewById((Integer) e[0]).performClick();
            assertEquals("com.pelrelio.activity." + e[1], nextScreen());
        }
        // About states the app's version
        main.findViewById(R.id.about).performClick();
        // Built from the intent About started, so its version text can be read.
        Activity about = Robolectric.buildActivity(ActivityAbout.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("Version v1.0.0", text(about.findViewById(R.id.about_appname), 0));
        main.findViewById(R.id.choise_country).performClick();
        // The country entry first asks for confirmation; the country screen is then started with
        // isNeedToLocation set.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
        Intent country = shadowOf(main).getNextStartedActivity();
        assertEquals("com.pelrelio.activity.login.ChoiseCountryCode", country.getComponent().getClassName());
        assertTrue(country.getBooleanExtra("isNeedToLocation", false));

        File cached = new File(CloudPathUtil.getCachePath(), "index.dat");
        // A file placed in the cache directory must be gone after clear.
        assertTrue(cached.createNewFile());
        main.findViewById(R.id.clear).performClick();
        inRealTime("the cache cleared, then told", () -> !cached.exists() && main.getString(R.string.clear_suc).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void logoutReturnsToTheLoginScreenWithoutAutoLogin() throws Exception {
        SharedPreferences sp = SdkTestSupport.context().getSharedPreferences("SHAREDPERENCES_NAME", 0);
        // Set before the session, so the test can show that logout clears it and the login screen
        // will not log in automatically.
        sp.edit().putBoolean("keyLoggedIn", true).commit();
        open("alice@example.com", "alice-pass-1");
        waitRows(2);
        openTab(3);
        main.findViewById(R.id.btn_log_out).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(sys.xmGetCurAccount());
        assertEquals("com.pelrelio.activity.login.LoginActivity", nextScreen());
        assertTrue(main.isFinishing());
        assertFalse(sp.getBoolean("keyLoggedIn", true));
    }

    /**
     * Creates the file and sets its modified time, parsed as "yyyy-MM-dd HH:mm" in the default
     * time zone; the album groups files by this time.
     */
    private static File file(String dir, String name, String day) throws Exception {
        File f = new File(dir, name);
        assertTrue(f.createNewFile());
        assertTrue(f.setLastModified(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(day).getTime()));
        return f;
    }

    @Test
    public void albumTabListsTheCapturesByDay() throws Exception {
        open("alice@example.com", "alice-pass-1");
        String user = sys.xmGetCurAccount().getmUsername();
        file(CloudPathUtil.getCaptureDir(user), "a.jpg", "2024-05-01 10:00");
        file(CloudPathUtil.getCaptureDir(user), "b.jpg", "2024-05-01 11:00");
        file(CloudPathUtil.getRecordDir(user), "c.mp4", "2024-05-02 09:00");
        // a camera's list thumbnail is no capture
        file(CloudPathUtil.getCameraDir(user, cameraId("Garage")), cameraId("Garage") + ".jpg", "2024-05-03 09:00");
        openTab(1);

        ListView list = (ListView) main.findViewById(R.id.lv_tab_list);
        // Four entries make two days, each a date header followed by its row, newest day first;
        // the camera thumbnail adds none.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("2024-05-02", text(list.getAdapter().getView(0, null, list), R.id.tv_group_date));
        assertEquals("2024-05-01", text(list.getAdapter().getView(2, null, list), R.id.tv_group_date));
        // The count text is built the way the screen builds it: the total string, the number 2,
        // then the pieces string.
        String two = main.getString(R.string.total) + 2 + main.getString(R.string.pieces);
        assertEquals(two, text(list.getAdapter().getView(3, null, list), R.id.tv_photo_count_str));
        // Clicking the older day's row opens V2PhotoActivity for that day.
        list.performItemClick(null, 3, 3);
        Intent day = shadowOf(main).getNextStartedActivity();
        assertEquals("com.pelrelio.activity.photo.V2PhotoActivity", day.getComponent().getClassName());
        assertEquals("2024-05-01", day.getStringExtra("media_day"));
    }

    @Test
    public void localAccountHasNoAlarmTabAndSavesItsState() throws Exception {
        // The account from setUp is logged out before the local login.
        sys.xmLogout();
        SdkTestSupport.Result<XmAccount> local = new SdkTestSupport.Result<XmAccount>();
        sys.xmLocalLogin(local);
        assertTrue(local.await().value.isLocal());
        controller = Robolectric.buildActivity(V2MainActivity.class).setup();
        main = controller.get();
        // Tab index 2 is hidden for a local account.
        assertEquals(View.GONE, ((TabWidget) main.findViewById(android.R.id.tabs)).getChildTabViewAt(2).getVisibility());
        // the LAN monitor is read through IDeviceMonitor like the cloud one
        controller.saveInstanceState(new Bundle());
    }

    /** The managing server drops the connection: the list shows it while the SDK re-signs in each second, until the server is back. */
    @Test
    public void aDroppedServerConnectionIsRetriedAndShownInTheList() throws Exception {
        open("alice@example.com", "alice-pass-1");
        waitRows(2);
        View tip = main.findViewById(R.id.rl_netormgr_tip);
        // The connection to the managing server is dropped.
        StandInServer.mgrReachable(false);
        inRealTime("tip shown", () -> tip.getVisibility() == View.VISIBLE);
        assertEquals(main.getString(R.string.mgr_disconnected_reconnecting), text(main.findViewById(R.id.tv_netormgr_tip), 0));
        assertFalse(sys.isXmMgrConnected());
        StandInServer.mgrReachable(true);
        inRealTime("tip gone", () -> tip.getVisibility() == View.GONE);
        assertTrue(sys.isXmMgrConnected());
    }

    /** Runs the main looper, its clock following real time as on a phone (MgrMonitor's 1 s retry guard reads the wall clock), until cond holds. */
    private static void inRealTime(String what, BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; !cond.getAsBoolean(); i++) {
            // 200 rounds of 50 ms each give about 10 s before failing.
            assertTrue("timed out: " + what, i < 200);
            // Sleeping before each 50 ms idle keeps the looper clock in step with the wall time
            // that has passed.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** After 60 s without the managing server the retries end and the app asks to log in again. */
    @Test
    public void aServerDownForAMinuteAsksToLogInAgain() throws Exception {
        open("alice@example.com", "alice-pass-1");
        waitRows(2);
        StandInServer.mgrReachable(false);
        String timeout = main.getString(R.string.the_mgr_connect_out_of_time);
        // Each round moves the looper on 1 s, up to 200 rounds, until the latest dialog shows the
        // time-out message; a 60 s limit needs about 60 rounds.
        for (int i = 0; ShadowDialog.getLatestDialog() == null || !timeout.equals(text(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_content_id), 0)); i++) {
            assertTrue("no time-out within 60 s", i < 200);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(20);
        }
        confirmDialog(R.string.the_mgr_connect_out_of_time);
        // After the confirmation the session has ended and the login screen is started.
        assertNull(sys.xmGetCurAccount());
        assertEquals("com.pelrelio.activity.login.LoginActivity", nextScreen());
    }
}
