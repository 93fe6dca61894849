/*
 * Tests the smart socket control screen against StandInServer. The power switch sends on and off
 * commands to the socket. When the socket is offline, the switch reverts and a failure toast
 * shows. More opens settings with the device's params and passes the settings result on. Screens
 * are opened either from a device row through IotControlActivityTest.fromRow or directly with
 * CameraInfoParams extras, and loaded then waits until the socket state has been fetched.
 */
package com.pelrelio.activity.iot;

import android.content.Intent;
import android.view.MotionEvent;

import com.pelrelio.R;
import com.pelrelio.activity.action.request.CameraInfoParams;
import com.pelrelio.activity.action.request.IotDeviceParams;
import com.pelrelio.activity.action.result.DeviceResultPacker;
import com.pelrelio.activity.action.result.ResultCode;
import com.pelrelio.host.AppHost;
import com.pelrelio.widget.switchbtn.PwSwitch;
import com.nordaren.core.sys.SdkTestSupport;
import com.nordaren.standin.StandInIot;
import com.nordaren.standin.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static com.nordaren.core.sys.SdkTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IotSmartSocketControlTest {
    /**
     * Looked up again before each test; tests toggle its online flag and read its open state.
     */
    StandInIot socket;

    @Before
    public void login() throws Exception {
        SdkTestSupport.iotLogin(SdkTestSupport.init("CN"), "alice@example.com", "alice-pass-1");
        socket = StandInServer.iot("5C:CF:7F:00:00:02");
    }

    /**
     * Only the id, name and mac are filled in; loaded waits until the screen has fetched the state
     * for that id.
     */
    IotSmartSocketControl open() throws Exception {
        CameraInfoParams p = new CameraInfoParams();
        p.cameraId = socket.id;
        p.cameraName = socket.name;
        p.mac = socket.mac;
        return loaded(Robolectric.buildActivity(IotSmartSocketControl.class, new Intent().putExtras(p.toBundle())).setup().get());
    }

    /**
     * isFinishing counts as done because a failed state fetch closes the screen, as the last test
     * shows; without it the wait would time out.
     */
    static IotSmartSocketControl loaded(IotSmartSocketControl a) throws InterruptedException {
        idleUntil("state loaded", () -> a.socketState != null || a.isFinishing());
        return a;
    }

    /**
     * The switch is driven by a single raw ACTION_UP touch event dispatched to it, not by
     * performClick.
     */
    static void tap(PwSwitch sw) {
        sw.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    @Test
    public void switchTurnsTheSocketOnAndOff() throws Exception {
        IotSmartSocketControl a = loaded(IotControlActivityTest.fromRow(new AppHost(), "Heater socket", IotSmartSocketControl.class));
        PwSwitch sw = (PwSwitch) a.findViewById(R.id.btn_switch);
        assertFalse(sw.getState());
        tap(sw);
        // The command is sent off the main thread, so the test polls the socket's own state.
        idleUntil("socket on", () -> socket.socket().isOpen()); // the command runs off the main thread
        // A second, newly opened screen reads the state back from the socket and shows the switch
        // on.
        assertTrue(((PwSwitch) open().findViewById(R.id.btn_switch)).getState());
        tap(sw);
        idleUntil("socket off", () -> !socket.socket().isOpen());
    }

    @Test
    public void switchGoesBackWhenTheSocketDoesNotAnswer() throws Exception {
        IotSmartSocketControl a = open();
        PwSwitch sw = (PwSwitch) a.findViewById(R.id.btn_switch);
        // Taking the socket offline before the tap makes the command fail.
        socket.online = false;
        tap(sw);
        idleUntil("the failure", () -> ShadowToast.getLatestToast() != null);
        assertEquals(a.getString(R.string.iot_set_fail), ShadowToast.getTextOfLatestToast());
        // After the failure the switch is back off.
        assertFalse(sw.getState());
    }

    @Test
    public void moreOpensSettingsAndPassesRenameAndDeleteOn() throws Exception {
        IotSmartSocketControl a = open();
        a.findViewById(R.id.vMore).performClick();
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(IotSettingActivity.class.getName(), started.intent.getComponent().getClassName());
        IotDeviceParams sent = new IotDeviceParams(started.intent.getExtras());
        // Settings receives iotType 1 and the firmware version StandInServer reports for this
        // socket.
        assertEquals(1, sent.iotType);
        assertEquals("1.0.2", sent.firmwareVersion);

        DeviceResultPacker renamed = new DeviceResultPacker();
        renamed.deviceName = "Kettle";
        // A RESULT_LAMP_DELETE result carrying a new name makes the screen apply the name to its
        // title and finish with the same result code, passing the delete on to its caller.
        shadowOf(a).receiveResult(started.intent, ResultCode.RESULT_LAMP_DELETE.ordinal(), new Intent().putExtras(renamed.pack()));
        assertEquals("Kettle", ((android.widget.TextView) a.findViewById(R.id.tv_bar_title)).getText().toString());
        assertTrue(a.isFinishing());
        assertEquals(ResultCode.RESULT_LAMP_DELETE.ordinal(), shadowOf(a).getResultCode());

        // With the socket offline, a freshly opened screen fails to fetch its state and finishes
        // with the iot_get_fail toast.
        socket.online = false;
        assertTrue(open().isFinishing());
        assertEquals(a.getString(R.string.iot_get_fail), ShadowToast.getTextOfLatestToast());
    }
}
