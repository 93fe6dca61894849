/*
 * Checks the alarm settings screens against the door StandInCamera by reading back what each save
 * leaves in its alarmSwitch and motion values. typePage sets current firmware and a fire-capable
 * model before login, then waits for the type page to load. Other tests keep the seeded old
 * firmware, and so reach DeviceAlarmTypeSettingActivity or a type page without the fire group.
 * alarmAreaIsShownWhereItWasSaved starts from the launcher through AppHost, while the other tests
 * open screens directly with the Screens helpers. Every test signs out in tearDown.
 */
package com.pelrelio.activity.alarm;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.nordaren.standin.StandInServer;
import com.nordaren.core.model.XmAlarmInfo;
import com.nordaren.core.model.XmMotionParam;
import com.nordaren.standin.StandInCamera;
import com.pelrelio.R;
import com.pelrelio.activity.device.DeviceAlarmTypeSettingActivity;
import com.pelrelio.activity.device.DeviceAlarmTypeSettingActivity2;
import com.pelrelio.activity.iot.IotControlActivityTest;
import com.pelrelio.host.AppHost;
import com.pelrelio.model.AlarmDeviceItem;
import com.pelrelio.monitor.MonitorManager;
import com.pelrelio.monitor.RemoteDeviceMonitor;
import com.pelrelio.widget.checkBox.CheckGroup;
import com.pelrelio.widget.switchbtn.PwSwitch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import static com.pelrelio.activity.alarm.Screens.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Alarm type, schedule and sensitivity, detection region, per-camera alarm switches. */
@RunWith(RobolectricTestRunner.class)
public class AlarmSettingsTest {
    /**
     * Fetched again in setUp; tests change its version, model string and alarm values before
     * login.
     */
    private StandInCamera door;

    @Before
    public void setUp() {
        door = StandInServer.camera(DOOR);
    }

    @After
    public void tearDown() {
        logout();
    }

    /**
     * The mode array of the camera's stored alarmSwitch; tests check its slots 0, 1 and 3 after
     * each save.
     */
    private int[] modes() {
        return door.<XmAlarmInfo>get("alarmSwitch").getMode();
    }

    /** A camera with human-shape and fire detection on current firmware. */
    private DeviceAlarmTypeSettingActivity2 typePage() throws Exception {
        // Set before login so that the page opened afterwards sees the current version and the
        // fire-capable model.
        door.version = "V3.3.0";
        door.devPara = "XM1201-WRF";
        login();
        final DeviceAlarmTypeSettingActivity2 a = open(DeviceAlarmTypeSettingActivity2.class, door.id);
        // The normal alarm switch turning on is taken as the sign that the camera's state has
        // loaded.
        until("alarm type loaded", () -> ((PwSwitch) a.findViewById(R.id.normal_alarm_switch)).getState());
        return a;
    }

    @Test
    public void alarmTypeChangesAreSavedAtOnce() throws Exception {
        final DeviceAlarmTypeSettingActivity2 a = typePage();
        assertEquals(View.VISIBLE, a.findViewById(R.id.group_pir_alarm).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.group_fire_alarm).getVisibility());

        tap(a.findViewById(R.id.pir_alarm_switch));
        // Turning the human-shape switch on sets mode slot 1 to 2 and slot 0 to 0, and the normal
        // switch turns off with it.
        until("human shape alarm saved", () -> modes()[1] == 2 && modes()[0] == 0);
        assertFalse(((PwSwitch) a.findViewById(R.id.normal_alarm_switch)).getState());
        // Result code 3 with alarmtype 2 is set as soon as the change saves, while the page stays
        // open.
        until("result", () -> shadowOf(a).getResultCode() == 3 && shadowOf(a).getResultIntent().getIntExtra("alarmtype", 0) == 2);

        tap(a.findViewById(R.id.fire_alarm_switch));
        until("fire alarm saved", () -> modes()[3] == 2);
        CheckGroup fireSound = (CheckGroup) a.findViewById(R.id.fire_alarm_sound_checkbox);
        fireSound.performItemClick(null, 0, 0);
        // Clicking item 0 of the fire sound group moves slot 3 from 2 to 1, and the reported
        // alarmtype becomes 12.
        until("fire alarm sound saved", () -> modes()[3] == 1 && shadowOf(a).getResultIntent().getIntExtra("alarmtype", 0) == 12);
        // the -1 sensitivities the page sends leave the camera's fire sensitivity as it was
        assertArrayEquals(new int[]{2, 0, 0, 0}, door.<XmAlarmInfo>get("alarmSwitch").getReserve1());
    }

    @Test
    public void scheduleAndSensitivityAreSaved() throws Exception {
        DeviceAlarmTypeSettingActivity2 type = typePage();
        type.findViewById(R.id.ll_alarm_more).performClick();
        until("schedule page opened", () -> shadowOf(type).peekNextStartedActivity() != null);
        // The schedule page is handed the camera's fire sensitivity, which is 2, the value held in
        // reserve1 slot 0.
        assertEquals(2, shadowOf(type).peekNextStartedActivity().getIntExtra("FireSensitivity", 0));
        final AlarmAreaSetDetailActivity detail = next(type, AlarmAreaSetDetailActivity.class);

        // The night button saves begin 18 and end 8, a range that wraps past midnight. The fire
        // level tap raises reserve1 slot 0 from 2 to 3.
        detail.findViewById(R.id.btn_night).performClick();
        tap(detail.findViewById(R.id.mLevel_pick_fire));
        detail.findViewById(R.id.btn_common_title_next).performClick();
        until("schedule saved", () -> detail.isFinishing());
        XmMotionParam m = door.get("motion");
        assertEquals(18, m.getBeginTime());
        assertEquals(8, m.getEndTime());
        assertEquals(3, door.<XmAlarmInfo>get("alarmSwitch").getReserve1()[0]);
        // Saving the schedule also leaves mode slot 0 at 1.
        assertEquals(1, modes()[0]);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.area_set_success), toast());
    }

    /** The alarm area page from the device list: Front door -> Settings -> Alarm -> More -> area. */
    private AlarmAreaSetShowActivity areaPage(AppHost host, Activity type) throws Exception {
        // The More row shows only after the type page has loaded, so its visibility is waited for
        // before clicking it.
        assertTrue("alarm type loaded", host.runUntil(10000, () -> type.findViewById(R.id.ll_alarm_more).isShown()));
        type.findViewById(R.id.ll_alarm_more).performClick();
        // More opens a page whose btn_alarm_set leads to the area show page; area_set_next then
        // brings up the dragView frame.
        host.next(10000).findViewById(R.id.btn_alarm_set).performClick();
        AlarmAreaSetShowActivity show = (AlarmAreaSetShowActivity) host.next(5000);
        show.findViewById(R.id.area_set_next).performClick();
        return show;
    }

    /** From the launcher: the frame dragged and saved stands where it was saved when the page is opened again. */
    @Test
    public void alarmAreaIsShownWhereItWasSaved() throws Exception {
        AppHost host = new AppHost();
        host.launchToLogin();
        host.login("alice@example.com", "alice-pass-1");
        Activity main = host.next(20000);
        IotControlActivityTest.onlineRow(host, main, "Front door").findViewById(R.id.dev_setting).performClick();
        host.next(5000).findViewById(R.id.lay_alarm_switch).performClick();
        Activity type = host.next(10000);

        AlarmAreaSetShowActivity show = areaPage(host, type);
        View frame = show.findViewById(R.id.dragView);
        // the camera's stored area, the whole picture, is drawn 10 px inside the screen's edges
        assertTrue("frame placed", host.runUntil(5000, () -> frame.getLeft() == 10 && frame.getTop() == 10));
        long t = SystemClock.uptimeMillis(); // the top left corner dragged in
        // A down event at (5,5) followed by a move to (105,65) drags the corner 100 px right and
        // 60 px down. The frame's bounds after the move are recorded as the ones expected on
        // reopening.
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 105, 65, 0));
        int[] saved = {frame.getLeft(), frame.getTop(), frame.getRight(), frame.getBottom()};
        show.findViewById(R.id.btn_area_set_done).performClick();
        assertTrue("region saved", host.runUntil(5000, () -> host.current() == type));
        int[] region = door.<XmMotionParam>get("motion").getRegion();
        // After the save, region[4] must equal 1280; the whole array is printed if it does not.
        assertEquals(Arrays.toString(region), 1280, region[4]);

        View again = areaPage(host, type).findViewById(R.id.dragView);
        // On reopening, the frame is placed from the stored region rather than kept from the drag,
        // so each edge may differ from the saved bounds by at most 1 px.
        assertTrue(Arrays.toString(saved) + " " + again.getLeft() + "," + again.getTop(), host.runUntil(5000, () -> Math.abs(again.getLeft() - saved[0]) <= 1
                && Math.abs(again.getTop() - saved[1]) <= 1 && Math.abs(again.getRight() - saved[2]) <= 1 && Math.abs(again.getBottom() - saved[3]) <= 1));
    }

    @Test
    public void switchListTurnsAlarmsOffAndOpensTheTypePage() throws Exception {
        login(); // the seeded front door runs old firmware with a TF card
        final AlarmAreaSetActivity list = open(AlarmAreaSetActivity.class, new Intent(RuntimeEnvironment.getApplication(), AlarmAreaSetActivity.class));
        final ListView lv = (ListView) list.findViewById(R.id.lv_device_alarmset);
        // The list must have two rows, and the first must read alarm on before its switch is
        // tapped.
        until("alarm states", () -> lv.getAdapter() != null && lv.getAdapter().getCount() == 2 && ((AlarmDeviceItem) lv.getAdapter().getItem(0)).isAlarmOn());
        // A row view is built straight from the adapter and tapped, rather than found among the
        // ListView's children.
        View row = lv.getAdapter().getView(0, null, lv);
        tap(row.findViewById(R.id.alarm_switch_btn));
        until("alarm turned off", () -> door.<XmAlarmInfo>get("alarmSwitch").getState() == 0 && !((AlarmDeviceItem) lv.getAdapter().getItem(0)).isAlarmOn());
        // The change is also broadcast, with the action com.xm.alarmswitchchange.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().anyMatch(i -> "com.xm.alarmswitchchange".equals(i.getAction())));

        // old firmware gets the old alarm page: on, human shape, Done
        row.performClick();
        until("type page opened", () -> shadowOf(list).peekNextStartedActivity() != null);
        final DeviceAlarmTypeSettingActivity old = next(list, DeviceAlarmTypeSettingActivity.class);
        final CheckGroup onOff = (CheckGroup) old.findViewById(R.id.alarm_switch);
        // While the alarm is off, the human-shape row is not clickable; the on/off group must also
        // hold its two items.
        until("state loaded", () -> !old.findViewById(R.id.lay_pir_alarm).isClickable() && onOff.getAdapter().getCount() == 2);
        onOff.performItemClick(null, 0, 0);
        until("alarm on", () -> old.findViewById(R.id.lay_pir_alarm).isClickable());
        old.findViewById(R.id.lay_pir_alarm).performClick();
        old.findViewById(R.id.btn_common_title_next).performClick();
        // Done saves state 2 and closes the page with result 3 and alarmtype 2.
        until("saved", () -> door.<XmAlarmInfo>get("alarmSwitch").getState() == 2 && old.isFinishing());
        assertEquals(3, shadowOf(old).getResultCode());
        assertEquals(2, shadowOf(old).getResultIntent().getIntExtra("alarmtype", 0));
    }

    /** On old firmware an alarm turned on and then off again is reported off to the settings page. */
    @Test
    public void alarmTurnedOnAndOffAgainIsReportedOff() throws Exception {
        door.set("alarmSwitch", new XmAlarmInfo(2)); // human shape on
        login(); // the seeded front door runs old firmware
        final DeviceAlarmTypeSettingActivity2 a = open(DeviceAlarmTypeSettingActivity2.class, door.id);
        final PwSwitch normal = (PwSwitch) a.findViewById(R.id.normal_alarm_switch);
        until("alarm type loaded", () -> ((PwSwitch) a.findViewById(R.id.pir_alarm_switch)).getState());
        tap(normal);
        until("alarm on", () -> door.<XmAlarmInfo>get("alarmSwitch").getState() == 1 && shadowOf(a).getResultCode() == 3);
        // The first tap sets state 1 and result 3; after the second tap, the reported alarmtype
        // must follow the state down to 0.
        tap(normal);
        until("alarm off", () -> door.<XmAlarmInfo>get("alarmSwitch").getState() == 0);
        until("reported off", () -> shadowOf(a).getResultIntent().getIntExtra("alarmtype", -1) == 0);
    }

    /** A fire-capable camera on old firmware has only the on/off alarm, which has no fire: no fire switch is offered. */
    @Test
    public void oldFirmwareOffersNoFireSwitch() throws Exception {
        door.devPara = "XM1201-WRF";
        login(); // the seeded front door runs old firmware
        final DeviceAlarmTypeSettingActivity2 a = open(DeviceAlarmTypeSettingActivity2.class, door.id);
        until("alarm type loaded", () -> ((PwSwitch) a.findViewById(R.id.normal_alarm_switch)).getState());
        // Only the model is changed here, unlike typePage; the version stays as seeded.
        assertEquals(View.GONE, a.findViewById(R.id.group_fire_alarm).getVisibility());
    }

    /** A camera on current firmware that reports no alarm modes still lets the list's spinner close. */
    @Test
    public void switchListLoadsWhenACameraSendsNoModes() throws Exception {
        login();
        StandInCamera garage = StandInServer.camera(GARAGE);
        // The garage is given XmAlarmInfo(0) and put online, and the list is opened only after the
        // device monitor reports it online.
        garage.set("alarmSwitch", new XmAlarmInfo(0));
        garage.setOnline(true);
        // The monitor is looked up under the TAG_DEV_MONITOR key and cast to RemoteDeviceMonitor
        // so the garage can be queried by camera id.
        RemoteDeviceMonitor list = (RemoteDeviceMonitor) MonitorManager.get("TAG_DEV_MONITOR");
        until("garage online", () -> list.getDeviceByCameraId(garage.id).isOnline());
        open(AlarmAreaSetActivity.class, new Intent(RuntimeEnvironment.getApplication(), AlarmAreaSetActivity.class));
        // Passes once the latest dialog, the list's loading spinner, is no longer showing.
        until("spinner closed", () -> !ShadowDialog.getLatestDialog().isShowing());
    }
}
