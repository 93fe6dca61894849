package com.pelrelio.activity.device;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.nordaren.core.model.XmEncryption;
import com.nordaren.core.sys.XmSystemImpl;
import com.nordaren.standin.StandInCamera;
import com.nordaren.standin.StandInServer;
import com.pelrelio.R;
import com.pelrelio.monitor.MonitorManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.concurrent.Callable;

import static com.pelrelio.activity.device.DeviceSettingActivityTest.open;
import static com.pelrelio.activity.device.DeviceSettingActivityTest.text;
import static com.pelrelio.activity.device.DeviceSettingActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The camera's hotspot password and video password (J31), opened from the settings hub. */
@RunWith(RobolectricTestRunner.class)
public class DevicePasswordTest {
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

    private void openHub() throws Exception {
        hub = open(DeviceSettingActivity.class, door.id);
        waitFor("password row", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !hub.getString(R.string.obtaining).equals(text(hub, R.id.frm_lay_set_psw));
            }
        });
    }

    private <T extends Activity> T child(int row, Class<T> page) {
        hub.findViewById(row).performClick();
        Intent next = shadowOf(hub).getNextStartedActivity();
        assertEquals(page.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(page, next).setup().get();
    }

    private static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    private static void waitClosed(final Activity a) throws Exception {
        waitFor("page closed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return a.isFinishing();
            }
        });
    }

    @Test
    public void hotspotAndVideoPasswordsReachTheCamera() throws Exception {
        // The hotspot row shows while the phone is on the camera's own Wi-Fi and the firmware has it.
        door.version = "V3.3.0";
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("IPC365_AP-A1B2");
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        openHub();
        assertEquals(View.VISIBLE, hub.findViewById(R.id.lay_device_setApPsw).getVisibility());
        DeviceApSettingActivity ap = child(R.id.lay_device_setApPsw, DeviceApSettingActivity.class);
        type(ap, R.id.et_reset_psw, "hotspot123");
        type(ap, R.id.et_reset_psw_re, "hotspot123");
        ap.findViewById(R.id.btn_makesure).performClick();
        waitClosed(ap);
        assertEquals("hotspot123", door.apPsw);

        DeviceSettindPswActivity psw = child(R.id.lay_stream_psw, DeviceSettindPswActivity.class);
        psw.findViewById(R.id.rev_custome_encryption).performClick();
        type(psw, R.id.ev_psw, "video1234");
        type(psw, R.id.ev_repsw, "video1234");
        psw.findViewById(R.id.btn_common_title_next).performClick();
        waitClosed(psw);
        assertEquals(2, door.encryption().getLevel());
        assertEquals(2, shadowOf(psw).getResultCode());
        shadowOf(hub).receiveResult(psw.getIntent(), 2, shadowOf(psw).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(hub.getString(R.string.custome_encryption), text(hub, R.id.frm_lay_set_psw));
    }

    @Test
    public void leavingACustomVideoPasswordNeedsTheCurrentOne() throws Exception {
        XmEncryption enc = new XmEncryption();
        enc.setLevel(2);
        door.setEncryption(enc, "", "video1234");
        openHub();
        final DeviceSettindPswActivity psw = child(R.id.lay_stream_psw, DeviceSettindPswActivity.class);
        waitFor("current password field", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return psw.findViewById(R.id.ev_old_psw).getVisibility() == View.VISIBLE;
            }
        });
        // a custom password must be 8 to 18 letters or digits; nothing is sent otherwise
        type(psw, R.id.ev_psw, "short");
        type(psw, R.id.ev_repsw, "short");
        psw.findViewById(R.id.btn_common_title_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(psw.getString(R.string.psw_format_error), ShadowToast.getTextOfLatestToast());

        psw.findViewById(R.id.rev_default_encryption).performClick();
        type(psw, R.id.ev_old_psw, "wrong1234");
        psw.findViewById(R.id.btn_common_title_next).performClick();
        waitFor("refused", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return psw.getString(R.string.operate_err).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertFalse(psw.isFinishing());
        assertEquals(2, door.encryption().getLevel());

        type(psw, R.id.ev_old_psw, "video1234");
        psw.findViewById(R.id.btn_common_title_next).performClick();
        waitClosed(psw);
        assertEquals(1, door.encryption().getLevel());
        assertEquals(1, shadowOf(psw).getResultIntent().getIntExtra("SETRESULT", 0));
    }
}
