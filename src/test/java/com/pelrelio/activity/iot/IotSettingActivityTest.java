/*
 * Robolectric tests drive the IoT settings screen against StandInServer, after setUp logs in to an
 * SDK session for the CN region. One test follows a lamp from its device row through the settings
 * page: the rename dialog, then the wake-up screen with a minutes picker and a time picker, then
 * the delete confirmation. Each step is checked both on screen and in the lamp record that
 * StandInServer holds. The other test checks that a socket hides the wake-up row, and that the
 * event switch either opens the wake-up screen or turns off an existing schedule. The helpers
 * dialog, pickTime and settle are shared with IotSchedulersActivityTest.
 */
package com.pelrelio.activity.iot;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.pelrelio.R;
import com.pelrelio.activity.action.request.IotDeviceParams;
import com.pelrelio.host.AppHost;
import com.pelrelio.widget.switchbtn.PwSwitch;
import com.nordaren.core.model.XmIotWakeupSchedule;
import com.nordaren.core.sys.SdkTestSupport;
import com.nordaren.standin.StandInIot;
import com.nordaren.standin.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static com.nordaren.core.sys.SdkTestSupport.idleUntil;
import static com.pelrelio.activity.iot.IotSchedulersActivityTest.dialog;
import static com.pelrelio.activity.iot.IotSchedulersActivityTest.pickTime;
import static com.pelrelio.activity.iot.IotSchedulersActivityTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IotSettingActivityTest {
    /**
     * Fetched again before each test; the tests read its name, wake-up schedule and bind state
     * after each UI action.
     */
    StandInIot lamp;

    @Before
    public void login() throws Exception {
        SdkTestSupport.iotLogin(SdkTestSupport.init("CN"), "alice@example.com", "alice-pass-1");
        lamp = StandInServer.iot("5C:CF:7F:00:00:01");
    }

    /**
     * The IotDeviceParams are packed into the start intent's extras, and iotType sets the device
     * kind the screen renders for (the tests pass 1 for the socket and 3 for the lamp). settle
     * lets the screen's loading finish before the caller reads any view.
     */
    IotSettingActivity open(StandInIot d, int iotType) throws InterruptedException {
        IotDeviceParams p = new IotDeviceParams(d.id, iotType, d.version, d.name, d.mac);
        IotSettingActivity a = Robolectric.buildActivity(IotSettingActivity.class, new Intent().putExtras(p.toBundle())).setup().get();
        settle();
        return a;
    }

    /** Lamp row, lamp page, More: rename, set the wake-up light, delete; the device list unbinds the lamp. */
    @Test
    public void lampIsRenamedGetsAWakeupLightAndIsDeleted() throws Exception {
        AppHost phone = new AppHost();
        IotControlActivity control = IotControlActivityTest.fromRow(phone, "Desk lamp", IotControlActivity.class);
        // A non-null lampModel marks the control page as loaded, so More is clicked only once
        // there is a lamp to open settings for.
        assertTrue(phone.runUntil(5000, () -> control.lampModel != null));
        control.findViewById(R.id.vMore).performClick();
        // phone.next waits up to 5000 ms for the next activity the host starts, here the settings
        // page opened by More.
        IotSettingActivity a = (IotSettingActivity) phone.next(5000);
        PwSwitch wakeupSwitch = (PwSwitch) a.findViewById(R.id.vSwitch);
        // With no schedule saved yet, the wake-up switch starts off.
        assertFalse(wakeupSwitch.getState());

        a.findViewById(R.id.vRename).performClick();
        // Kept in a variable so the delete step can tell a new dialog apart from this one.
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.vDeviceName)).setText("Bed lamp");
        rename.findViewById(R.id.vOk).performClick();
        idleUntil("renamed", () -> "Bed lamp".equals(((TextView) a.findViewById(R.id.vDeviceName)).getText().toString())); // the rename runs off the main thread
        assertEquals("Bed lamp", lamp.name);
        assertEquals("Bed lamp", ((TextView) a.findViewById(R.id.vDeviceName)).getText().toString());

        a.findViewById(R.id.vWakeup).performClick();
        IotWakeupActivity w = (IotWakeupActivity) phone.next(5000);
        w.findViewById(R.id.vDuration).performClick();
        settle();
        AlertDialog minutes = (AlertDialog) dialog(w, "off");
        ((NumberPicker) findPicker(minutes.getWindow().getDecorView())).setValue(10);
        minutes.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Sets the on time to 6:45, which the lamp stores as 6 × 3600 + 45 × 60 = 24300 seconds.
        pickTime(w, R.id.vOn, "on", 6, 45);
        assertEquals("10", ((TextView) w.findViewById(R.id.vDurationTime)).getText().toString());
        // More on the wake-up screen saves the schedule; the settings page's switch is then polled
        // until it turns on.
        w.findViewById(R.id.vMore).performClick();
        assertTrue("wake-up on", phone.runUntil(5000, wakeupSwitch::getState));
        XmIotWakeupSchedule s = lamp.wakeup();
        assertEquals(600, s.wakeDuration);
        assertEquals(6 * 3600 + 45 * 60, s.timeAction);
        assertEquals(1, s.scheduleEnable);

        a.findViewById(R.id.vDeleteDevice).performClick();
        // Comparing with rename is needed because getLatestDialog keeps returning the rename
        // dialog until the delete confirmation shows.
        assertTrue("asked", phone.runUntil(5000, () -> ShadowDialog.getLatestDialog() != rename && ShadowDialog.getLatestDialog().isShowing()));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
        // Passes only once StandInServer reports bind state 0 for the lamp after the confirmation.
        assertTrue("unbound", phone.runUntil(5000, () -> StandInServer.iotBindState(lamp) == 0));
    }

    /**
     * Depth-first search that returns the first NumberPicker met in child order, or null when the
     * tree has none.
     */
    static View findPicker(View v) {
        if (v instanceof NumberPicker) return v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View f = findPicker(((android.view.ViewGroup) v).getChildAt(i));
                if (f != null) return f;
            }
        }
        return null;
    }

    @Test
    public void socketHasNoWakeupAndTheSwitchAddsOrTurnsOffTheSchedule() throws Exception {
        // A socket opened with type 1 gets no wake-up row.
        IotSettingActivity socket = open(StandInServer.iot("5C:CF:7F:00:00:02"), 1);
        assertEquals(View.GONE, socket.findViewById(R.id.vWakeup).getVisibility());
        // Without a schedule the switch row leads to the wake-up screen.
        IotSettingActivity a = open(lamp, 3);
        // getNextStartedActivityForResult reads the intent the click started without running the
        // started screen.
        a.findViewById(R.id.vEventSwitch).performClick();
        assertEquals(IotWakeupActivity.class.getName(), shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // With one, the switch turns it off on the lamp.
        XmIotWakeupSchedule w = lamp.wakeup();
        // The schedule is enabled for every day and saved on the lamp before the screen is
        // reopened, so the screen loads it with the switch on.
        w.scheduleEnable = 1;
        w.weekDayOpts = 127; // every day
        lamp.setWakeup(w);
        // Reopened so the screen reads the updated schedule; a stays bound to this new instance
        // for the clicks below.
        PwSwitch wakeupSwitch = (PwSwitch) (a = open(lamp, 3)).findViewById(R.id.vSwitch);
        assertTrue(wakeupSwitch.getState());
        a.findViewById(R.id.vEventSwitch).performClick();
        // idleUntil waits for the lamp to record the disabled schedule, and settle then lets the
        // screen update its switch.
        idleUntil("wake-up off", () -> lamp.wakeup().scheduleEnable == 0);
        settle();
        assertFalse(wakeupSwitch.getState());
    }
}
