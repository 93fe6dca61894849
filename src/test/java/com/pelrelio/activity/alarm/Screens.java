package com.pelrelio.activity.alarm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.nordaren.core.model.XmMgrBaseConnect;
import com.nordaren.core.sys.SdkTestSupport;
import com.nordaren.core.sysInterface.IXmSystem;
import com.nordaren.standin.StandInServer;
import com.pelrelio.R;
import com.pelrelio.monitor.MonitorManager;
import com.pelrelio.monitor.RemoteDeviceMonitor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Steps shared by the alarm and cloud screen tests: alice signed in with her device monitor, screens opened and driven. */
public final class Screens {
    public static final String DOOR = "A1B2C3D4E5F6", GARAGE = "A1B2C3D4E5F7";
    private static final List<ActivityController<?>> opened = new ArrayList<>();

    private Screens() {
    }

    /** Alice signed in, her device monitor built and the managing server connected, as the main screen does after login. */
    public static IXmSystem login() throws Exception {
        IXmSystem sys = SdkTestSupport.init("US");
        SdkTestSupport.login(sys, "alice@example.com", "alice-pass-1");
        Context ctx = RuntimeEnvironment.getApplication();
        final RemoteDeviceMonitor monitor = new RemoteDeviceMonitor(RemoteDeviceMonitor.buildCameraItems(ctx, SdkTestSupport.devices(sys)), ctx);
        MonitorManager.put("TAG_DEV_MONITOR", monitor);
        sys.xmSetMgrConnect(new XmMgrBaseConnect(), new SdkTestSupport.Result<Void>());
        final int door = StandInServer.camera(DOOR).id;
        until("cameras online", () -> monitor.getDeviceByCameraId(door).isOnline());
        return sys;
    }

    /** Closes the screens opened: a live view must not outlast its test. */
    public static void logout() {
        for (ActivityController<?> c : opened) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException e) {
                // already gone
            }
        }
        opened.clear();
    }

    public static <T extends Activity> T open(Class<T> page, Intent it) {
        ActivityController<T> c = Robolectric.buildActivity(page, it).setup();
        opened.add(c);
        return c.get();
    }

    public static <T extends Activity> T open(Class<T> page, int cameraId) {
        return open(page, new Intent(RuntimeEnvironment.getApplication(), page).putExtra("device_camera_id", cameraId));
    }

    /** Opens the screen `from` started last, which must be `page`. */
    public static <T extends Activity> T next(Activity from, Class<T> page) {
        Intent it = shadowOf(from).getNextStartedActivity();
        assertEquals(page.getName(), it.getComponent().getClassName());
        return open(page, it);
    }

    /** A finger lifted on the view (switches and level pickers act on it). */
    public static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, v.getWidth() - 1, 1, 0));
    }

    public static void until(String what, BooleanSupplier cond) throws InterruptedException {
        SdkTestSupport.idleUntil(what, cond);
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    public static void confirm() {
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
    }
}
