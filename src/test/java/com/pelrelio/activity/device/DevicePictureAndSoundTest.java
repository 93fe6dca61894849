package com.pelrelio.activity.device;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.SeekBar;

import com.nordaren.core.model.XmLedBright;
import com.nordaren.core.model.XmVolume;
import com.nordaren.core.sys.XmSystemImpl;
import com.nordaren.standin.StandInCamera;
import com.nordaren.standin.StandInServer;
import com.pelrelio.R;
import com.pelrelio.monitor.MonitorManager;
import com.pelrelio.widget.switchbtn.PwSwitch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import static com.pelrelio.activity.device.DeviceSettingActivityTest.open;
import static com.pelrelio.activity.device.DeviceSettingActivityTest.tap;
import static com.pelrelio.activity.device.DeviceSettingActivityTest.text;
import static com.pelrelio.activity.device.DeviceSettingActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Mounting angle, night light and sounds (J32), opened from the settings hub. */
@RunWith(RobolectricTestRunner.class)
public class DevicePictureAndSoundTest {
    private StandInCamera door;
    private DeviceSettingActivity hub;

    @Before
    public void setUp() throws Exception {
        DeviceSettingActivityTest.login();
        door = StandInServer.camera(DeviceSettingActivityTest.DOOR);
    }

    @After
    public void tearDown() {
        MonitorManager.remove("TAG_DEV_MONITOR");
        XmSystemImpl.getInstance().xmLogout();
    }

    private void openHub(final int row) throws Exception {
        hub = open(DeviceSettingActivity.class, door.id);
        waitFor("row loaded", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !hub.getString(R.string.obtaining).equals(text(hub, row));
            }
        });
    }

    private <T extends Activity> T child(int row, Class<T> page) {
        hub.findViewById(row).performClick();
        Intent next = shadowOf(hub).getNextStartedActivity();
        return Robolectric.buildActivity(page, next).setup().get();
    }

    /** Waits until the page closes, then hands its result to the hub. */
    private void back(final Activity page) throws Exception {
        waitFor("page closed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return page.isFinishing();
            }
        });
        shadowOf(hub).receiveResult(page.getIntent(), shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitShown(final View v) throws Exception {
        waitFor("shown", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return v.getVisibility() == View.VISIBLE;
            }
        });
    }

    @Test
    public void mountingAngleAndTimedNightLight() throws Exception {
        door.version = "V3.3.0";
        openHub(R.id.frm_lay_view);
        assertEquals(hub.getString(R.string.wall), text(hub, R.id.frm_lay_view));
        DeviceViewSettingActivity view = child(R.id.lay_view, DeviceViewSettingActivity.class);
        waitShown(view.findViewById(R.id.iv_wall));
        view.findViewById(R.id.lay_top).performClick();
        view.findViewById(R.id.btn_common_title_next).performClick();
        back(view);
        assertEquals(90, (int) door.<Integer>get("install"));
        assertEquals(hub.getString(R.string.top), text(hub, R.id.frm_lay_view));

        DeviceBrightLightSettingActivity led = child(R.id.lay_led_model, DeviceBrightLightSettingActivity.class);
        waitShown(led.findViewById(R.id.iv_auto));
        led.findViewById(R.id.lay_timer).performClick();
        led.findViewById(R.id.btn_begin).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((NumberPicker) popup.findViewById(R.id.timepicker_start)).setValue(22);
        ((NumberPicker) popup.findViewById(R.id.timepicker_end)).setValue(30);
        popup.findViewById(R.id.time_set_sure).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        led.findViewById(R.id.btn_common_title_next).performClick();
        back(led);
        XmLedBright saved = door.led(true);
        assertEquals(3, saved.getMode());
        assertEquals(22 * 3600 + 30 * 60, saved.getValues()[2]);
        assertEquals(hub.getString(R.string.timer), text(hub, R.id.frm_lay_led_model));
    }

    @Test
    public void soundSwitchesAndVolumesAreSavedTogether() throws Exception {
        openHub(R.id.frm_lay_view);
        final DeviceSoundControlActivity sound = child(R.id.lay_remind_voice, DeviceSoundControlActivity.class);
        final SeekBar talk = (SeekBar) sound.findViewById(R.id.ctrl_talk_seekBar);
        waitFor("volumes", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return talk.getProgress() == 80;
            }
        });
        PwSwitch prompts = (PwSwitch) sound.findViewById(R.id.video_switch_btn);
        assertTrue(prompts.getState());
        tap(prompts);
        tap((PwSwitch) sound.findViewById(R.id.device_connect_net_volume_switch));
        talk.setProgress(30);
        ((SeekBar) sound.findViewById(R.id.ctrl_broadcast_seekBar)).setProgress(40);
        ((SeekBar) sound.findViewById(R.id.ctrl_mic_seekBar)).setProgress(50);
        sound.findViewById(R.id.btn_common_title_next).performClick();
        assertTrue(sound.isFinishing());
        waitFor("saved", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return door.volume(true).getIntercomvolume() == 30;
            }
        });
        XmVolume v = door.volume(true);
        assertEquals(40, v.getTipvolume());
        assertEquals(50, v.getMicvolume());
        assertEquals(0, v.getValues() & (XmVolume.TipVolumeType.StreamType.mType | XmVolume.TipVolumeType.NetConnect.mType));
        assertTrue((v.getValues() & XmVolume.TipVolumeType.Welcome.mType) != 0);
    }

    @Test
    public void anAngleThatCouldNotBeReadIsNotOverwritten() throws Exception {
        door.set("install", 90);
        door.setOnline(false);
        Intent it = new Intent(RuntimeEnvironment.getApplication(), DeviceViewSettingActivity.class)
                .putExtra("device_camera_id", door.id).putExtra("device_param", door.devPara);
        DeviceViewSettingActivity view = Robolectric.buildActivity(DeviceViewSettingActivity.class, it).setup().get();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        door.setOnline(true);
        view.findViewById(R.id.btn_common_title_next).performClick();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(view.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(view).getResultCode());
        assertEquals(90, (int) door.<Integer>get("install"));
        assertFalse(view.findViewById(R.id.iv_wall).getVisibility() == View.VISIBLE);
    }
}
