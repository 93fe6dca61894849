/*
 * Robolectric tests that drive the camera's mounting-angle, LED and sound pages through their
 * views and then check what the camera record door holds afterwards. Each test first sets door's
 * version, model string, stored values or online state. It then opens a page either through the
 * settings hub (openHub, then child on a row) or directly with open, clicks through it, and uses
 * waitFor for reads and writes that finish later. After back returns to the hub, the hub's row
 * text is checked along with the stored value. Two tests take the camera offline to show that a
 * page that could not read its values does not save over them.
 */
package com.pelrelio.activity.device;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.SeekBar;

import com.nordaren.core.model.XmLedBright;
import com.nordaren.core.model.XmVolume;
import com.pelrelio.R;
import com.pelrelio.monitor.MonitorManager;
import com.pelrelio.monitor.RemoteDeviceMonitor;
import com.pelrelio.widget.switchbtn.PwSwitch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Mounting angle, night light and sounds. */
@RunWith(RobolectricTestRunner.class)
public class DevicePictureAndSoundTest extends DevicePageTest {

    @Test
    public void mountingAngleAndTimedNightLight() throws Exception {
        // Set before the hub opens, so every page opened below sees this version.
        door.version = "V3.3.0";
        DeviceSettingActivity hub = openHub(door.id);
        // With nothing stored, the hub's angle row reads wall.
        assertEquals(hub.getString(R.string.wall), text(hub, R.id.frm_lay_view));
        DeviceViewSettingActivity view = child(hub, R.id.lay_view, DeviceViewSettingActivity.class);
        // The check marks appear only once the page's read of the camera returns, hence the wait;
        // for this camera the reverse card row stays hidden.
        waitFor("wall checked", () -> view.findViewById(R.id.iv_wall).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, view.findViewById(R.id.lay_card_reverse).getVisibility());
        // Choosing top and pressing Done saves the angle; back then returns to the hub so its row
        // can be checked again.
        view.findViewById(R.id.lay_top).performClick();
        view.findViewById(R.id.btn_common_title_next).performClick();
        back(hub, view);
        // Top is stored as 90 under the install key.
        assertEquals(90, (int) door.<Integer>get("install"));
        assertEquals(hub.getString(R.string.top), text(hub, R.id.frm_lay_view));

        DeviceBrightLightSettingActivity led = child(hub, R.id.lay_led_model, DeviceBrightLightSettingActivity.class);
        // The page starts on auto, shown by its check mark once the LED mode has been read.
        waitFor("auto checked", () -> led.findViewById(R.id.iv_auto).getVisibility() == View.VISIBLE);
        led.findViewById(R.id.lay_timer).performClick();
        // Timer mode's begin button opens a popup window of number pickers; idling the main looper
        // lets it show before getLatestPopupWindow fetches it.
        led.findViewById(R.id.btn_begin).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((NumberPicker) popup.findViewById(R.id.timepicker_start)).setValue(22);
        ((NumberPicker) popup.findViewById(R.id.timepicker_end)).setValue(30);
        // Confirming the picks, then idling again so the page holds the chosen time before Done
        // sends it.
        popup.findViewById(R.id.time_set_sure).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        led.findViewById(R.id.btn_common_title_next).performClick();
        back(hub, led);
        XmLedBright saved = door.led(true);
        // Mode 3 is the one the hub labels timer, checked below.
        assertEquals(3, saved.getMode());
        // The third value holds the two picks combined as seconds: 22 * 3600 + 30 * 60 = 79200 +
        // 1800 = 81000.
        assertEquals(22 * 3600 + 30 * 60, saved.getValues()[2]);
        assertEquals(hub.getString(R.string.timer), text(hub, R.id.frm_lay_led_model));
    }

    @Test
    public void anXdCardCameraOffersOneRowLabelledWall() throws Exception {
        // This model string makes the list refresh report device type 1, which the wait below
        // checks before the hub opens.
        door.devPara = "XD351019";
        ((RemoteDeviceMonitor) MonitorManager.get("TAG_DEV_MONITOR")).refreshDevices();
        waitFor("card camera", () -> sys.xmFindDevice(door.id).getmDevType() == 1);
        DeviceSettingActivity hub = openHub(door.id);
        assertEquals(hub.getString(R.string.wall), text(hub, R.id.frm_lay_view));
        DeviceViewSettingActivity view = child(hub, R.id.lay_view, DeviceViewSettingActivity.class);
        // For a type 1 camera the wall choice is the straight card row, and only that row is
        // offered: the reverse row stays hidden.
        waitFor("wall checked", () -> view.findViewById(R.id.iv_wall_straight).getVisibility() == View.VISIBLE);
        assertEquals(hub.getString(R.string.wall), text(view, R.id.lay_card_straight));
        assertEquals(View.GONE, view.findViewById(R.id.lay_card_reverse).getVisibility());
    }

    /** A type 3 camera mounted on top shows top checked, and Done keeps that angle. */
    @Test
    public void aTopMountedType3CameraKeepsItsAngle() throws Exception {
        door.version = "V3.3.0";
        door.devPara = "CP362012A";
        // A stored 90 is the top angle, as the first test shows.
        door.set("install", 90);
        ((RemoteDeviceMonitor) MonitorManager.get("TAG_DEV_MONITOR")).refreshDevices();
        waitFor("type 3 camera", () -> sys.xmFindDevice(door.id).getmDevType() == 3);
        DeviceViewSettingActivity view = open(DeviceViewSettingActivity.class, door.id);
        // Either check mark ends the wait; what matters is that Done then leaves 90 stored rather
        // than a different angle.
        waitFor("angle checked", () -> view.findViewById(R.id.iv_top).getVisibility() == View.VISIBLE
                || view.findViewById(R.id.iv_wall_straight).getVisibility() == View.VISIBLE);
        view.findViewById(R.id.btn_common_title_next).performClick();
        waitFor("closed", view::isFinishing);
        assertEquals(90, (int) door.<Integer>get("install"));
    }

    @Test
    public void soundSwitchesAndVolumesAreSavedTogether() throws Exception {
        DeviceSoundControlActivity sound = child(openHub(door.id), R.id.lay_remind_voice, DeviceSoundControlActivity.class);
        SeekBar talk = (SeekBar) sound.findViewById(R.id.ctrl_talk_seekBar);
        // 80 is the talk volume the camera starts with; reaching it shows the page has read the
        // camera's values.
        waitFor("volumes", () -> talk.getProgress() == 80);
        PwSwitch prompts = (PwSwitch) sound.findViewById(R.id.video_switch_btn);
        assertTrue(prompts.getState());
        // These two taps clear the StreamType and NetConnect bits checked at the end; the Welcome
        // bit is left set.
        tap(prompts);
        tap(sound.findViewById(R.id.device_connect_net_volume_switch));
        talk.setProgress(30);
        ((SeekBar) sound.findViewById(R.id.ctrl_broadcast_seekBar)).setProgress(40);
        ((SeekBar) sound.findViewById(R.id.ctrl_mic_seekBar)).setProgress(50);
        // Done closes the page at once while the save to the camera finishes later, so the stored
        // intercom volume is waited for.
        sound.findViewById(R.id.btn_common_title_next).performClick();
        assertTrue(sound.isFinishing());
        waitFor("saved", () -> door.volume(true).getIntercomvolume() == 30);
        XmVolume v = door.volume(true);
        // The broadcast slider maps to the tip volume and the mic slider to the mic volume.
        assertEquals(40, v.getTipvolume());
        assertEquals(50, v.getMicvolume());
        assertEquals(0, v.getValues() & (XmVolume.TipVolumeType.StreamType.mType | XmVolume.TipVolumeType.NetConnect.mType));
        assertTrue((v.getValues() & XmVolume.TipVolumeType.Welcome.mType) != 0);
    }

    /** Sounds that could not be read close the page, so Done cannot overwrite them with defaults. */
    @Test
    public void soundsThatCouldNotBeReadCloseTheScreen() throws Exception {
        // Offline, the page's first read fails and the page closes itself.
        door.setOnline(false);
        DeviceSoundControlActivity sound = open(DeviceSoundControlActivity.class, door.id);
        waitFor("closed", sound::isFinishing);
    }

    @Test
    public void anAngleThatCouldNotBeReadIsNotOverwritten() throws Exception {
        // The angle the camera holds before the page opens; it must survive Done.
        door.set("install", 90);
        door.setOnline(false);
        DeviceViewSettingActivity view = open(DeviceViewSettingActivity.class, door.id);
        // Half a second of real time and then idling lets the failed read report back on the main
        // thread.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // Back online, so a save from Done at this point would reach the camera; none may happen.
        door.setOnline(true);
        view.findViewById(R.id.btn_common_title_next).performClick();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(view.isFinishing());
        // The page closes with RESULT_CANCELED, and the stored angle is still 90.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(view).getResultCode());
        assertEquals(90, (int) door.<Integer>get("install"));
    }
}
