/*
 * Checks device settings pages reached from the settings hub of alice's door camera, with login
 * and monitor set up by DevicePageTest. Each test opens a child page with child and acts on it. It
 * returns the page's result with back, then reads both the camera's stored values and the text the
 * hub or overview shows. Waits poll with waitFor, which idles the main looper between tries,
 * because the pages fill in some time after they open. The TF card test also checks how the device
 * list treats a camera right after a format.
 */
package com.pelrelio.activity.device;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.nordaren.core.model.XmRecordStorageLocation;
import com.nordaren.core.model.XmRecordTime;
import com.nordaren.core.model.XmTimezone;
import com.nordaren.standin.PaidOrder;
import com.pelrelio.R;
import com.pelrelio.monitor.MonitorManager;
import com.pelrelio.monitor.RemoteDeviceMonitor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Language and time zone, camera and TF card information, recording. */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoAndStorageTest extends DevicePageTest {

    /**
     * Polls until the TextView with that id, or the first child of that row frame, reads exactly
     * s, and fails after waitFor's ten seconds.
     */
    private static void waitText(Activity a, int id, String s) throws Exception {
        waitFor(s, () -> s.equals(text(a, id)));
    }

    /** Picks a row of the page's list and taps Done. */
    private static void pick(Activity page, int position) throws Exception {
        // The list gets its adapter some time after the page opens; clicking earlier would find no
        // row.
        waitFor("list", () -> ((ListView) page.findViewById(R.id.lv_setting)).getAdapter() != null);
        shadowOf((ListView) page.findViewById(R.id.lv_setting)).performItemClick(position);
        page.findViewById(R.id.btn_common_title_next).performClick();
    }

    @Test
    public void languageAndTimeZone() throws Exception {
        // The overview first shows the camera's current values: English and the first entry of
        // XmTimezone.TimeZoneArrays.
        DeviceTimeZoneWithLnaguageActivity overview = child(openHub(door.id), R.id.lay_language_timezone, DeviceTimeZoneWithLnaguageActivity.class);
        waitText(overview, R.id.tv_dev_language, overview.getString(R.string.english));
        waitText(overview, R.id.tv_dev_time_zone, XmTimezone.TimeZoneArrays[0]);

        DeviceLanSettingActivity lan = child(overview, R.id.lay_language, DeviceLanSettingActivity.class);
        // Row 2 is stored on the camera as lang 2 and shows as Japanese on the overview once back
        // hands over the result.
        pick(lan, 2);
        back(overview, lan);
        assertEquals(2, (int) door.<Integer>get("lang"));
        assertEquals(overview.getString(R.string.japanese), text(overview, R.id.tv_dev_language));

        DeviceTimeZoneSettingActivity zone = child(overview, R.id.lay_timez_zone, DeviceTimeZoneSettingActivity.class);
        // Row 27 becomes zone 27 on the camera and reads as GMT+08:00 on the overview.
        pick(zone, 27);
        back(overview, zone);
        assertEquals(27, (int) door.<Integer>get("zone"));
        assertEquals("GMT+08:00", text(overview, R.id.tv_dev_time_zone));
    }

    @Test
    public void cameraInfoAndTfCardFormat() throws Exception {
        // Set before the hub opens, so the info page shows this network name.
        door.ssid = "HomeNet";
        DeviceSettingActivity hub = openHub(door.id);
        DeviceInfoActivity info = child(hub, R.id.lay_camera_info, DeviceInfoActivity.class);
        waitText(info, R.id.tv_ip_address, "192.168.1.21");
        assertEquals("XM1201-W", text(info, R.id.tv_dev_model));
        assertEquals("HomeNet", text(info, R.id.tv_dev_connection_wifi));
        assertEquals(door.uuid, text(info, R.id.tv_mac_address));

        DeviceTfInfoActivity tf = child(hub, R.id.lay_tf_info, DeviceTfInfoActivity.class);
        waitText(tf, R.id.tv_video_state, tf.getString(R.string.normal));
        assertEquals("14745M", text(tf, R.id.tv_video_all_zone));
        assertTrue(Integer.parseInt(text(tf, R.id.tv_video_left_zone).replace("M", "")) < 14745);
        tf.findViewById(R.id.tf_formate).performClick();
        confirmDialog(null);
        back(hub, tf);
        // After the format the whole 14745M is free again.
        assertEquals(14745, door.tfCards().get(0).getRemainSpace());
        // Once back hands it the card page's result, the hub sets result code 1002 and finishes.
        assertEquals(1002, shadowOf(hub).getResultCode());
        assertTrue(hub.isFinishing());

        // the list holds a formatted camera offline for two minutes, whatever it reports meanwhile;
        // the first report after that brings it back
        RemoteDeviceMonitor list = (RemoteDeviceMonitor) MonitorManager.get("TAG_DEV_MONITOR");
        // An off-and-on report right after the format does not bring the camera back.
        door.setOnline(false);
        door.setOnline(true);
        // The sleep and idle let the reports reach the list before it is checked.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(list.getDeviceByCameraId(door.id).isOnline());
        // Marking the camera as last used 121000 ms ago, just over two minutes, ends the hold, so
        // the next report brings it online.
        list.updateUseFreq(door.id, System.currentTimeMillis() - 121000);
        door.setOnline(false);
        door.setOnline(true);
        waitFor("back online", () -> list.getDeviceByCameraId(door.id).isOnline());
    }

    /** A model code of a series block and two characters: the card page still opens. */
    @Test
    public void tfCardPageOpensForAShortModelCode() throws Exception {
        door.devPara = "01111W1";
        ((RemoteDeviceMonitor) MonitorManager.get("TAG_DEV_MONITOR")).refreshDevices();
        waitFor("model code", () -> "01111W1".equals(sys.xmFindDevice(door.id).getmDevPara()));
        // Opened directly by camera id, not through the hub.
        DeviceTfInfoActivity tf = open(DeviceTfInfoActivity.class, door.id);
        waitText(tf, R.id.tv_video_state, tf.getString(R.string.normal));
    }

    @Test
    public void recordingScheduleAndStorageLocation() throws Exception {
        door.version = "V3.3.0";
        DeviceSettingActivity hub = openHub(door.id);
        waitText(hub, R.id.frm_lay_set_record_storage_location, hub.getString(R.string.dev_record_storagelocation_tf));
        DeviceRecordTimeSettingActivity record = child(hub, R.id.lay_record_time, DeviceRecordTimeSettingActivity.class);
        // The night preset runs from 18:00 to 08:00 the next day, stored as 64800 and 28800
        // seconds.
        record.findViewById(R.id.btn_night).performClick();
        record.findViewById(R.id.btn_common_title_next).performClick();
        back(hub, record);
        XmRecordTime t = door.get("recordTime");
        assertEquals(18 * 3600, t.getBegin_time());
        assertEquals(8 * 3600, t.getEnd_time());

        // Cloud recording needs a paid order; the server sells none.
        DeviceStorageLocationSettingActivity storage = child(hub, R.id.lay_record_storagelocation, DeviceStorageLocationSettingActivity.class);
        // Gives the storage page time to read the camera before the cloud row is tapped.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        storage.findViewById(R.id.lay_cloud).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(storage.getString(R.string.dev_not_buy_cloud), ShadowToast.getTextOfLatestToast());
        // The refused choice leaves the TF card checked.
        assertEquals(View.VISIBLE, storage.findViewById(R.id.iv_tf).getVisibility());

        long now = System.currentTimeMillis() / 1000;
        PaidOrder.give(door, now - 3600, now + 30 * 86400, 7);
        // A fresh page is opened so that it reads the order just given.
        DeviceStorageLocationSettingActivity paid = child(hub, R.id.lay_record_storagelocation, DeviceStorageLocationSettingActivity.class);
        // The tap is repeated inside the wait because the first taps may come before the page has
        // the order; the cloud mark shows once a tap is accepted.
        waitFor("cloud selectable", () -> {
            paid.findViewById(R.id.lay_cloud).performClick();
            return paid.findViewById(R.id.iv_cloud).getVisibility() == View.VISIBLE;
        });
        paid.findViewById(R.id.btn_common_title_next).performClick();
        back(hub, paid);
        // Mode 1 is the value the camera stores for cloud, matching the text on the hub's row.
        assertEquals(1, door.<XmRecordStorageLocation>get("location").getMode());
        assertEquals(hub.getString(R.string.dev_record_storagelocation_cloud), text(hub, R.id.frm_lay_set_record_storage_location));
    }
}
