package com.pelrelio.activity.device;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.nordaren.core.model.XmAlarmInfo;
import com.nordaren.core.model.XmDevice;
import com.nordaren.core.model.XmEncryption;
import com.nordaren.core.model.XmLedBright;
import com.nordaren.core.model.XmVolume;
import com.nordaren.core.sys.SdkTestSupport;
import com.nordaren.core.sys.XmSystemImpl;
import com.nordaren.core.sysInterface.IXmSystem;
import com.nordaren.standin.StandInCamera;
import com.nordaren.standin.StandInServer;
import com.pelrelio.R;
import com.pelrelio.db.DaoManager;
import com.pelrelio.monitor.MonitorManager;
import com.pelrelio.monitor.RemoteDeviceMonitor;
import com.pelrelio.widget.switchbtn.PwSwitch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The camera settings hub (J29), opened the way the device list opens it. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingActivityTest {
    static final String DOOR = "A1B2C3D4E5F6";
    private IXmSystem sys;
    private StandInCamera door;

    /** Logs alice in and builds the device monitor from her list, as V2MainActivity does. */
    static IXmSystem login() throws Exception {
        StandInServer.reset();
        XmSystemImpl.getInstance().xmLogout();
        IXmSystem sys = SdkTestSupport.init("US");
        SdkTestSupport.login(sys, "alice@example.com", "alice-pass-1");
        Context ctx = RuntimeEnvironment.getApplication();
        List<XmDevice> list = SdkTestSupport.devices(sys);
        MonitorManager.put("TAG_DEV_MONITOR", new RemoteDeviceMonitor(RemoteDeviceMonitor.buildCameraItems(ctx, list), ctx));
        return sys;
    }

    static <T extends Activity> T open(Class<T> page, int cameraId) {
        Intent it = new Intent(RuntimeEnvironment.getApplication(), page).putExtra("device_camera_id", cameraId);
        return Robolectric.buildActivity(page, it).setup().get();
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static String text(Activity a, int id) {
        View v = a.findViewById(id);
        return v instanceof TextView ? ((TextView) v).getText().toString() : ((TextView) ((ViewGroup) v).getChildAt(0)).getText().toString();
    }

    static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    @Before
    public void setUp() throws Exception {
        sys = login();
        door = StandInServer.camera(DOOR);
    }

    @After
    public void tearDown() {
        MonitorManager.remove("TAG_DEV_MONITOR");
        XmSystemImpl.getInstance().xmLogout();
    }

    @Test
    public void hubShowsTheCamerasValuesAndSavesItsSwitches() throws Exception {
        door.set("install", 90);
        door.set("alarmSwitch", new XmAlarmInfo(0));
        XmLedBright led = door.led(true);
        led.setMode(0);
        door.setLed(led);
        XmEncryption enc = new XmEncryption();
        enc.setLevel(2);
        door.setEncryption(enc, "", "custom1234");
        final DeviceSettingActivity a;
        // The camera answers slowly: the first version read is still running when the password
        // and storage rows ask for the version again.
        synchronized (door) {
            a = open(DeviceSettingActivity.class, door.id);
        }
        waitFor("rows", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return a.getString(R.string.custome_encryption).equals(text(a, R.id.frm_lay_set_psw))
                        && a.getString(R.string.manual).equals(text(a, R.id.frm_lay_led_model));
            }
        });
        assertEquals(View.VISIBLE, a.findViewById(R.id.lay_stream_psw).getVisibility());
        assertEquals(a.getString(R.string.top), text(a, R.id.frm_lay_view));
        assertEquals(a.getString(R.string.alarm_close), text(a, R.id.frm_lay_alarmswitch));
        ViewGroup breath = (ViewGroup) a.findViewById(R.id.frm_lay_breathlight);
        final PwSwitch breathSwitch = (PwSwitch) breath.getChildAt(0);
        assertTrue(breathSwitch.getState());
        tap(breathSwitch);
        waitFor("breath light off", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return (door.volume(true).getValues() & XmVolume.TipVolumeType.BreathLightState.mType) == 0;
            }
        });
        assertFalse(breathSwitch.getState());

        // the screen band lives in the local device table only
        PwSwitch band = (PwSwitch) ((ViewGroup) a.findViewById(R.id.frm_lay_screenbandswitch)).getChildAt(0);
        boolean was = band.getState();
        tap(band);
        assertEquals(!was, DaoManager.getDeviceDao(a).queryByKey(sys.xmGetCurAccount().getmUserId(), door.id).isScreenBand());

        // a switch the camera refuses goes back, and going back saves nothing again
        final PwSwitch track = (PwSwitch) ((ViewGroup) a.findViewById(R.id.frm_lay_shaek_trace_switch)).getChildAt(0);
        assertFalse(track.getState());
        door.setOnline(false);
        tap(track);
        waitFor("track switch back", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !track.getState();
            }
        });
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(track.getState());
        assertEquals(0, door.volume(true).getValues() & XmVolume.ExtraType.FollowAlarm.mType);
    }

    @Test
    public void renameUpgradeAndReboot() throws Exception {
        // The list refresh signs in to the server, which offers the newer firmware.
        ((RemoteDeviceMonitor) MonitorManager.get("TAG_DEV_MONITOR")).refreshDevices();
        final DeviceSettingActivity a = open(DeviceSettingActivity.class, door.id);
        final ViewGroup firmware = (ViewGroup) a.findViewById(R.id.lay_dev_version);
        waitFor("upgrade offer", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !(firmware.getChildAt(0) instanceof TextView);
            }
        });

        a.findViewById(R.id.lay_rename).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_content_id)).setText("Porch");
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
        waitFor("new name", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Porch".equals(text(a, R.id.tv_device_name));
            }
        });
        assertEquals("Porch", door.name);

        firmware.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.device_upgrading_tip1), text(a, R.id.lay_dev_version));
        waitFor("upgraded", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return a.getString(R.string.newest_firmware).equals(text(a, R.id.lay_dev_version));
            }
        });
        assertEquals("V3.3.0", door.version);
        assertEquals(a.getString(R.string.upgrade_success), ShadowToast.getTextOfLatestToast());

        a.findViewById(R.id.lay_reboot_dev).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
        waitFor("closed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return a.isFinishing();
            }
        });
        assertEquals(1001, shadowOf(a).getResultCode());
        assertFalse(door.online);
    }
}
