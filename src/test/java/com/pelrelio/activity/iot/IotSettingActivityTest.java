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
import com.pelrelio.activity.action.result.DeviceResultPacker;
import com.pelrelio.activity.action.result.ResultCode;
import com.pelrelio.widget.switchbtn.PwSwitch;
import com.nordaren.core.model.XmIotWakeupSchedule;
import com.nordaren.core.sys.SdkTestSupport;
import com.nordaren.core.sys.XmSystemImpl;
import com.nordaren.standin.StandInIot;
import com.nordaren.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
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
    StandInIot lamp;

    @Before
    public void login() throws Exception {
        StandInServer.reset();
        SdkTestSupport.iotLogin(SdkTestSupport.init("CN"), "alice@example.com", "alice-pass-1");
        lamp = StandInServer.iot("5C:CF:7F:00:00:01");
    }

    @After
    public void logout() {
        XmSystemImpl.getInstance().xmIotLogout();
        XmSystemImpl.getInstance().xmLogout();
    }

    IotSettingActivity open(StandInIot d, int iotType) throws InterruptedException {
        IotDeviceParams p = new IotDeviceParams(d.id, iotType, d.version, d.name, d.mac);
        IotSettingActivity a = Robolectric.buildActivity(IotSettingActivity.class, new Intent().putExtras(p.toBundle())).setup().get();
        settle();
        return a;
    }

    @Test
    public void renameAndSetTheWakeupLight() throws Exception {
        IotSettingActivity a = open(lamp, 3);
        PwSwitch wakeupSwitch = (PwSwitch) a.findViewById(R.id.vSwitch);
        assertFalse(wakeupSwitch.getState());

        a.findViewById(R.id.vRename).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.vDeviceName)).setText("Bed lamp");
        rename.findViewById(R.id.vOk).performClick();
        assertEquals("Bed lamp", lamp.name);
        assertEquals("Bed lamp", ((TextView) a.findViewById(R.id.vDeviceName)).getText().toString());

        a.findViewById(R.id.vWakeup).performClick();
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        IotWakeupActivity w = Robolectric.buildActivity(IotWakeupActivity.class, started.intent).setup().get();
        w.findViewById(R.id.vDuration).performClick();
        settle();
        AlertDialog minutes = (AlertDialog) dialog(w, "off");
        ((NumberPicker) findPicker(minutes.getWindow().getDecorView())).setValue(10);
        minutes.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pickTime(w, R.id.vOn, "on", 6, 45);
        assertEquals("10", ((TextView) w.findViewById(R.id.vDurationTime)).getText().toString());
        assertEquals("06:45", ((TextView) w.findViewById(R.id.vOnTime)).getText().toString());
        w.findViewById(R.id.vMore).performClick();
        idleUntil("saved", w::isFinishing);
        XmIotWakeupSchedule s = lamp.wakeup();
        assertEquals(600, s.wakeDuration);
        assertEquals(6 * 3600 + 45 * 60, s.timeAction);
        assertEquals(1, s.scheduleEnable);

        shadowOf(a).receiveResult(started.intent, shadowOf(w).getResultCode(), shadowOf(w).getResultIntent());
        assertTrue(wakeupSwitch.getState());
        a.findViewById(R.id.vEventSwitch).performClick();
        idleUntil("wake-up off", () -> lamp.wakeup().scheduleEnable == 0);
        settle();
        assertFalse(wakeupSwitch.getState());

        a.onBackPressed();
        assertEquals(ResultCode.RESULT_DEFAULT.ordinal(), shadowOf(a).getResultCode());
        DeviceResultPacker back = new DeviceResultPacker();
        back.unpack(shadowOf(a).getResultIntent().getExtras());
        assertEquals("Bed lamp", back.deviceName);
    }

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
    public void socketHasNoWakeupAndDeleteIsPassedUp() throws Exception {
        IotSettingActivity socket = open(StandInServer.iot("5C:CF:7F:00:00:02"), 1);
        assertEquals(View.GONE, socket.findViewById(R.id.vWakeup).getVisibility());
        // Without a schedule the switch row leads to the wake-up screen.
        IotSettingActivity a = open(lamp, 3);
        a.findViewById(R.id.vEventSwitch).performClick();
        assertEquals(IotWakeupActivity.class.getName(), shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // A delete chosen here closes the lamp screen too, with the same result for the device list.
        IotControlActivity control = IotControlActivityTest.open(lamp);
        idleUntil("loaded", () -> control.lampModel != null);
        control.findViewById(R.id.vMore).performClick();
        ShadowActivity.IntentForResult settings = shadowOf(control).getNextStartedActivityForResult();
        IotSettingActivity s = Robolectric.buildActivity(IotSettingActivity.class, settings.intent).setup().get();
        s.findViewById(R.id.vDeleteDevice).performClick();
        shadowOf(control).receiveResult(settings.intent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        assertTrue(control.isFinishing());
        assertEquals(ResultCode.RESULT_LAMP_DELETE.ordinal(), shadowOf(control).getResultCode());
    }
}
