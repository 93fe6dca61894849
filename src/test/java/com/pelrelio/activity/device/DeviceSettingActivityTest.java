/*
 * Robolectric tests of the camera settings hub, whose rows show the camera's stored values, whose
 * switches write to the camera or to the local device table, and whose actions rename, upgrade,
 * reboot and delete the camera. The first test seeds door's angle, alarm, LED and encryption
 * values, opens the hub and reads them back from the row texts. The rename, reboot and delete
 * actions go through dialogs answered with confirmDialog, and the tests wait on door or on the
 * activity finishing. The last test runs DatabaseHelper.onUpgrade on a hand-built version 13 table
 * to check that a column value survives the move to 15.
 */
package com.pelrelio.activity.device;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.j256.ormlite.android.AndroidConnectionSource;
import com.nordaren.core.model.XmAlarmInfo;
import com.nordaren.core.model.XmEncryption;
import com.nordaren.core.model.XmLedBright;
import com.nordaren.core.model.XmVolume;
import com.pelrelio.R;
import com.pelrelio.db.DaoManager;
import com.pelrelio.db.DatabaseHelper;
import com.pelrelio.monitor.MonitorManager;
import com.pelrelio.monitor.RemoteDeviceMonitor;
import com.pelrelio.widget.switchbtn.PwSwitch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The camera settings hub. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingActivityTest extends DevicePageTest {

    @Test
    public void hubShowsTheCamerasValuesAndSavesItsSwitches() throws Exception {
        door.set("install", 90);
        door.set("alarmSwitch", new XmAlarmInfo(0));
        XmLedBright led = door.led(true);
        // Mode 0 is what the hub labels manual.
        led.setMode(0);
        door.setLed(led);
        XmEncryption enc = new XmEncryption();
        enc.setLevel(2);
        // Level 2 with a custom password is what the hub labels custom encryption.
        door.setEncryption(enc, "", "custom1234");
        DeviceSettingActivity a;
        // The camera answers slowly: its first version read still runs when the password and
        // storage rows need the version too.
        synchronized (door) {
            a = open(DeviceSettingActivity.class, door.id);
        }
        // Both rows are filled when the camera's answers arrive, so the test waits for both before
        // reading the others.
        waitFor("rows", () -> a.getString(R.string.custome_encryption).equals(text(a, R.id.frm_lay_set_psw))
                && a.getString(R.string.manual).equals(text(a, R.id.frm_lay_led_model)));
        assertEquals(a.getString(R.string.top), text(a, R.id.frm_lay_view));
        // An XmAlarmInfo built with 0 shows as alarm off.
        assertEquals(a.getString(R.string.alarm_close), text(a, R.id.frm_lay_alarmswitch));

        // Each switch row holds its PwSwitch as its first child.
        PwSwitch breath = (PwSwitch) ((ViewGroup) a.findViewById(R.id.frm_lay_breathlight)).getChildAt(0);
        assertTrue(breath.getState());
        tap(breath);
        // The breath light is one bit of the volume values mask; turning the switch off must clear
        // BreathLightState on the camera.
        waitFor("breath light off", () -> (door.volume(true).getValues() & XmVolume.TipVolumeType.BreathLightState.mType) == 0);

        // the screen band lives in the local device table only
        PwSwitch band = (PwSwitch) ((ViewGroup) a.findViewById(R.id.frm_lay_screenbandswitch)).getChildAt(0);
        boolean was = band.getState();
        tap(band);
        // The row is keyed by the signed-in account's user id and the camera id, and it is checked
        // straight after the tap, with no wait.
        assertEquals(!was, DaoManager.getDeviceDao(a).queryByKey(sys.xmGetCurAccount().getmUserId(), door.id).isScreenBand());

        // a switch the camera refuses goes back, and going back saves nothing again
        PwSwitch track = (PwSwitch) ((ViewGroup) a.findViewById(R.id.frm_lay_shaek_trace_switch)).getChildAt(0);
        assertFalse(track.getState());
        door.setOnline(false);
        tap(track);
        // Offline, the camera refuses the write and the switch flips back to off.
        waitFor("track switch back", () -> !track.getState());
        // Extra time and an idle let any late callback run before the final checks.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(track.getState());
        // The FollowAlarm bit never reached the camera.
        assertEquals(0, door.volume(true).getValues() & XmVolume.ExtraType.FollowAlarm.mType);
    }

    @Test
    public void renameUpgradeAndReboot() throws Exception {
        // The list refresh signs in to the server, which offers the newer firmware.
        ((RemoteDeviceMonitor) MonitorManager.get("TAG_DEV_MONITOR")).refreshDevices();
        DeviceSettingActivity a = open(DeviceSettingActivity.class, door.id);
        ViewGroup firmware = (ViewGroup) a.findViewById(R.id.lay_dev_version);
        // An upgrade offer shows as an ImageView in the firmware row's first slot.
        waitFor("upgrade offer", () -> firmware.getChildAt(0) instanceof ImageView);

        // typed over the old name, the characters a name may not hold are dropped
        a.findViewById(R.id.lay_rename).performClick();
        confirmDialog("Bad/Name*?");
        // With "Bad/Name*?" typed, the slash, star and question mark are dropped, leaving
        // "BadName" on the page and on the camera.
        waitFor("new name", () -> "BadName".equals(text(a, R.id.tv_device_name)));
        assertEquals("BadName", door.name);

        firmware.getChildAt(0).performClick();
        // Right after the tap the row shows the upgrading tip; it changes to newest firmware once
        // the camera reports the new version.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.device_upgrading_tip1), text(a, R.id.lay_dev_version));
        waitFor("upgraded", () -> a.getString(R.string.newest_firmware).equals(text(a, R.id.lay_dev_version)));
        assertEquals("V3.3.0", door.version);
        assertEquals(a.getString(R.string.upgrade_success), ShadowToast.getTextOfLatestToast());

        a.findViewById(R.id.lay_reboot_dev).performClick();
        confirmDialog(null);
        waitFor("closed", a::isFinishing);
        // Reboot closes the hub with result code 1001.
        assertEquals(1001, shadowOf(a).getResultCode());
        // The camera goes offline to restart and is waited on until it is back online.
        waitFor("camera restarted", () -> door.online);
    }

    @Test
    public void deletingTheCameraLeavesThePage() throws Exception {
        DeviceSettingActivity a = openHub(door.id);
        a.findViewById(R.id.lay_delete_dev).performClick();
        confirmDialog(null);
        waitFor("closed", a::isFinishing);
        // Once deleted, the camera is no longer visible to the signed-in account's user id.
        assertFalse(door.sees(sys.xmGetCurAccount().getmUserId()));
    }

    /** A device row kept by an older app (database version 13) keeps its screen band switch. */
    @Test
    public void screenBandKeptWhenTheDatabaseIsUpgraded() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        SQLiteDatabase old = ctx.openOrCreateDatabase("old.db", Context.MODE_PRIVATE, null);
        // Builds tb_device with the columns the version 13 schema had, then adds one row whose
        // isScreenBand is 1; SQLite keeps booleans as integers.
        old.execSQL("CREATE TABLE tb_device (id INTEGER PRIMARY KEY AUTOINCREMENT, userId INTEGER, cameraId INTEGER,"
                + " tinyImgFilePath VARCHAR, useFreq BIGINT, deviceVersion VARCHAR, isScreenBand BOOLEAN)");
        old.execSQL("INSERT INTO tb_device (userId, cameraId, isScreenBand) VALUES (?, ?, ?)", new Object[] {1, door.id, 1});
        // The helper upgrades the open database from 13 to 15 through a connection source over
        // that same database.
        new DatabaseHelper(ctx).onUpgrade(old, new AndroidConnectionSource(old), 13, 15);
        Cursor row = old.rawQuery("SELECT isScreenBand FROM tb_device", null);
        assertTrue(row.moveToFirst());
        assertEquals(1, row.getInt(0));
        row.close();
        old.close();
    }
}
