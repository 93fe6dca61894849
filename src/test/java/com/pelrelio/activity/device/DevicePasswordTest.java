/*
 * Checks the pages that set the door camera's hotspot password and video password, reached from
 * its settings hub. openHubWithPassword opens the hub and also waits for its video password row to
 * load. The first test sets both passwords and reads them back from the camera. The second starts
 * from a custom password: a short new password and a wrong current one are each refused, and the
 * right current one switches the camera to default.
 */
package com.pelrelio.activity.device;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;

import com.nordaren.core.model.XmEncryption;
import com.pelrelio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The camera's hotspot password and video password. */
@RunWith(RobolectricTestRunner.class)
public class DevicePasswordTest extends DevicePageTest {

    /**
     * Besides the view angle row that openHub waits for, waits until the video password row has
     * left its loading text.
     */
    private DeviceSettingActivity openHubWithPassword() throws Exception {
        DeviceSettingActivity hub = openHub(door.id);
        waitFor("password row", () -> !hub.getString(R.string.obtaining).equals(text(hub, R.id.frm_lay_set_psw)));
        return hub;
    }

    @Test
    public void hotspotAndVideoPasswordsReachTheCamera() throws Exception {
        // The hotspot row shows while the phone is on the camera's own Wi-Fi and the firmware has it.
        door.version = "V3.3.0";
        // A Wi-Fi connection with this SSID is set on the application's Wi-Fi service before the
        // hub opens, so the hub sees the phone on the camera's own network.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("IPC365_AP-A1B2");
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        DeviceSettingActivity hub = openHubWithPassword();
        DeviceApSettingActivity ap = child(hub, R.id.lay_device_setApPsw, DeviceApSettingActivity.class);
        type(ap, R.id.et_reset_psw, "hotspot123");
        type(ap, R.id.et_reset_psw_re, "hotspot123");
        // Both fields match, so the page sends the password and closes.
        ap.findViewById(R.id.btn_makesure).performClick();
        waitFor("hotspot page closed", ap::isFinishing);
        assertEquals("hotspot123", door.apPsw);

        DeviceSettindPswActivity psw = child(hub, R.id.lay_stream_psw, DeviceSettindPswActivity.class);
        // Choosing custom encryption before typing makes the camera store level 2 once the new
        // password is sent.
        psw.findViewById(R.id.rev_custome_encryption).performClick();
        type(psw, R.id.ev_psw, "video1234");
        type(psw, R.id.ev_repsw, "video1234");
        psw.findViewById(R.id.btn_common_title_next).performClick();
        back(hub, psw);
        assertEquals(2, door.encryption().getLevel());
        assertEquals(hub.getString(R.string.custome_encryption), text(hub, R.id.frm_lay_set_psw));
    }

    @Test
    public void leavingACustomVideoPasswordNeedsTheCurrentOne() throws Exception {
        XmEncryption enc = new XmEncryption();
        enc.setLevel(2);
        // The camera starts at level 2 with video1234 as its current password.
        door.setEncryption(enc, "", "video1234");
        DeviceSettindPswActivity psw = child(openHubWithPassword(), R.id.lay_stream_psw, DeviceSettindPswActivity.class);
        waitFor("current password field", () -> psw.findViewById(R.id.ev_old_psw).getVisibility() == View.VISIBLE);
        // a custom password is 8 to 18 letters or digits; nothing is sent otherwise
        type(psw, R.id.ev_psw, "short");
        type(psw, R.id.ev_repsw, "short");
        psw.findViewById(R.id.btn_common_title_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // One idle is enough because the format check and toast happen on the page itself, and the
        // camera still holds level 2.
        assertEquals(psw.getString(R.string.psw_format_error), ShadowToast.getTextOfLatestToast());

        psw.findViewById(R.id.rev_default_encryption).performClick();
        type(psw, R.id.ev_old_psw, "wrong1234");
        psw.findViewById(R.id.btn_common_title_next).performClick();
        // The wrong current password is refused: the page stays open and the camera stays at level
        // 2.
        waitFor("refused", () -> psw.getString(R.string.operate_err).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(psw.isFinishing());
        assertEquals(2, door.encryption().getLevel());

        // Only the current password field is retyped; the default choice made above still holds.
        type(psw, R.id.ev_old_psw, "video1234");
        psw.findViewById(R.id.btn_common_title_next).performClick();
        waitFor("page closed", psw::isFinishing);
        assertEquals(1, door.encryption().getLevel());
        // On success the page closes with result code 2 and SETRESULT 1 for the hub.
        assertEquals(2, shadowOf(psw).getResultCode());
        assertEquals(1, shadowOf(psw).getResultIntent().getIntExtra("SETRESULT", 0));
    }
}
