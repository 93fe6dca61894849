package com.pelrelio.activity.device;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.nordaren.core.model.XmDevice;
import com.nordaren.core.sys.SdkTestSupport;
import com.nordaren.core.sysInterface.IXmSystem;
import com.nordaren.standin.StandInCamera;
import com.nordaren.standin.StandInServer;
import com.pelrelio.R;
import com.pelrelio.monitor.MonitorManager;
import com.pelrelio.monitor.RemoteDeviceMonitor;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Alice logged in with her device monitor built as V2MainActivity builds it; the pages are opened from the settings hub. */
abstract class DevicePageTest {
    IXmSystem sys;
    /** Alice's online camera "Front door" (firmware V3.2.1, TF card). */
    StandInCamera door;

    @Before
    public void logIn() throws Exception {
        sys = SdkTestSupport.init("US");
        SdkTestSupport.login(sys, "alice@example.com", "alice-pass-1");
        Context ctx = RuntimeEnvironment.getApplication();
        List<XmDevice> list = SdkTestSupport.devices(sys);
        MonitorManager.put("TAG_DEV_MONITOR", new RemoteDeviceMonitor(RemoteDeviceMonitor.buildCameraItems(ctx, list), ctx));
        door = StandInServer.camera("A1B2C3D4E5F6");
    }

    static <T extends Activity> T open(Class<T> page, int cameraId) {
        Intent it = new Intent(RuntimeEnvironment.getApplication(), page).putExtra("device_camera_id", cameraId);
        return Robolectric.buildActivity(page, it).setup().get();
    }

    /** Opens the hub and waits until its view-angle row has loaded. */
    static DeviceSettingActivity openHub(int cameraId) throws Exception {
        DeviceSettingActivity hub = open(DeviceSettingActivity.class, cameraId);
        waitFor("hub loaded", () -> !hub.getString(R.string.obtaining).equals(text(hub, R.id.frm_lay_view)));
        return hub;
    }

    /** Taps a row of the parent and opens the page it starts (some rows read the camera first). */
    static <T extends Activity> T child(Activity parent, int row, Class<T> page) throws Exception {
        parent.findViewById(row).performClick();
        Intent[] next = new Intent[1];
        waitFor("page started", () -> (next[0] = shadowOf(parent).getNextStartedActivity()) != null);
        assertEquals(page.getName(), next[0].getComponent().getClassName());
        return Robolectric.buildActivity(page, next[0]).setup().get();
    }

    /** Waits until the page closes and hands its result to the parent. */
    static void back(Activity parent, Activity page) throws Exception {
        waitFor("page closed", page::isFinishing);
        shadowOf(parent).receiveResult(page.getIntent(), shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The text of a TextView, or of the first child of a row frame. */
    static String text(Activity a, int id) {
        View v = a.findViewById(id);
        return ((TextView) (v instanceof TextView ? v : ((ViewGroup) v).getChildAt(0))).getText().toString();
    }

    static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    /** Fills the latest dialog's input (when given) and taps its OK. */
    static void confirmDialog(String input) {
        Dialog d = ShadowDialog.getLatestDialog();
        if (input != null) ((EditText) d.findViewById(R.id.dialog_content_id)).setText(input);
        d.findViewById(R.id.dialog_ok).performClick();
    }

    /** A finger lifted on a switch. */
    static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
    }
}
