/*
 * Robolectric tests of the lamp control screen, which shows one of its fragments by tag (switch,
 * white light, single colour, colour run) and writes each change to the lamp, whose state the
 * tests read back through lamp.state(). Before each test, alice signs in to the CN region and the
 * lamp is looked up by its MAC. A page is opened either straight from a CameraInfoParams bundle
 * with open, or the way a user reaches it, by tapping the device's row on the main screen with
 * fromRow, which uses onlineRow and row to find that row. Sliders are driven through their change
 * listener and colour pads through a single ACTION_UP at a chosen point, and idleUntil then waits
 * for the lamp to report the value.
 */
package com.pelrelio.activity.iot;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelrelio.R;
import com.pelrelio.activity.action.request.CameraInfoParams;
import com.pelrelio.activity.main.V2MainActivity;
import com.pelrelio.host.AppHost;
import com.nordaren.core.sys.SdkTestSupport;
import com.nordaren.core.sys.XmSystemImpl;
import com.nordaren.core.sysInterface.IXmSystem;
import com.nordaren.standin.StandInIot;
import com.nordaren.standin.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static com.nordaren.core.sys.SdkTestSupport.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IotControlActivityTest {
    /**
     * Set in login; switchPageRulesAndErrors uses it to sign in to the IoT manager.
     */
    IXmSystem sys;
    StandInIot lamp;

    @Before
    public void login() throws Exception {
        sys = SdkTestSupport.init("CN");
        SdkTestSupport.iotLogin(sys, "alice@example.com", "alice-pass-1");
        lamp = StandInServer.iot("5C:CF:7F:00:00:01");
    }

    static IotControlActivity open(StandInIot d) {
        // The page takes the id, name and MAC from one CameraInfoParams bundle; setup takes the
        // activity through create, start and resume.
        CameraInfoParams p = new CameraInfoParams();
        p.cameraId = d.id;
        p.cameraName = d.name;
        p.mac = d.mac;
        return Robolectric.buildActivity(IotControlActivity.class, new Intent().putExtras(p.toBundle())).setup().get();
    }

    /** Alice's device list as the main screen shows it after her login; taps the device's row and opens the page it starts. */
    static <T extends Activity> T fromRow(AppHost phone, String name, Class<T> page) throws Exception {
        SdkTestSupport.mgrSignIn(XmSystemImpl.getInstance());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // rows drop taps in the clock's first 500 ms
        Activity main;
        synchronized (StandInServer.class) { // the screen is up before a server far away could list the devices
            main = phone.start(new Intent(phone.app, V2MainActivity.class));
        }
        // The play button on the device's row starts the device's page.
        onlineRow(phone, main, name).findViewById(R.id.dev_play).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick(); // on mobile data: go on
        // cast throws ClassCastException if the page started is not the type asked for.
        return page.cast(phone.next(5000));
    }

    /** The named device's row of the main screen's list, once it shows the device online (within 20 s). */
    public static View onlineRow(AppHost phone, Activity main, String name) throws Exception {
        ListView list = (ListView) main.findViewById(R.id.device_list);
        // A one-element array lets the lambda hand the found row out, since a lambda may only
        // capture effectively final locals.
        View[] row = new View[1];
        // Each check looks the row up again, and both the matching name and the online label must
        // hold before the wait ends.
        assertTrue(name + " online", phone.runUntil(20000, () -> (row[0] = row(list, name)) != null
                && main.getString(R.string.online).equals(((TextView) row[0].findViewById(R.id.dev_online_text)).getText().toString())));
        return row[0];
    }

    static View row(ListView list, String name) {
        // The list carries header views, so its adapter is a HeaderViewListAdapter; unwrapping it
        // makes index 0 the first device rather than a header.
        ListAdapter rows = list.getAdapter() == null ? null : ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        for (int i = 0; rows != null && i < rows.getCount(); i++) {
            // Asking the adapter for a view with no convertView builds the row afresh, so this
            // works even when the list has not been laid out.
            View v = rows.getView(i, null, list);
            if (name.equals(((TextView) v.findViewById(R.id.dev_name)).getText().toString())) return v;
        }
        // Null when the list has no adapter yet or no row has the name.
        return null;
    }

    static void release(View v, float x, float y) {
        // Only the release is sent, built with downTime and eventTime 0 and no meta state; the
        // pads below take the touch point from it.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    static boolean shown(IotControlActivity a, String tag) {
        Fragment f = a.getSupportFragmentManager().findFragmentByTag(tag);
        // A fragment found by tag may still be hidden or have no view, so all three conditions are
        // needed.
        return f != null && f.isVisible() && f.getView() != null;
    }

    @Test
    public void lampGoesOnAndEachPageSetsTheLamp() throws Exception {
        final IotControlActivity a = fromRow(new AppHost(), "Desk lamp", IotControlActivity.class);
        idleUntil("switch page", () -> shown(a, "IotLampSwitchFragment"));
        a.findViewById(R.id.vLampSwitch).performClick();
        // Switching on leaves the switch page for the white light page, and the lamp must report
        // itself open.
        idleUntil("white light page", () -> shown(a, "IotLampBrightFragment") && lamp.state().isOpen());

        SeekBar seek = (SeekBar) a.findViewById(R.id.vSeekBright);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seek).getOnSeekBarChangeListener();
        // Called as a drag would: a user change to 30, then the end of the touch; only after these
        // does the lamp get 30.
        drag.onProgressChanged(seek, 30, true);
        drag.onStopTrackingTouch(seek);
        idleUntil("brightness 30", () -> lamp.state().getTempBrightness() == 30);
        // Brightness changes leave the lamp in mode 0 at 5000 K.
        assertEquals(0, lamp.state().getMode());
        assertEquals(5000, lamp.state().getColorTempKelvin());

        a.findViewById(R.id.vItemColorLight).performClick();
        idleUntil("single colour", () -> lamp.state().getMode() == 1);
        View page = a.getSupportFragmentManager().findFragmentByTag("IotLampColorControlFragment").getView();
        View track = page.findViewById(R.id.ivBrightnessImage); // value slider, drawn inverted
        // Releasing a quarter of the way across the inverted track gives value 1 - 0.25 = 0.75.
        release(page.findViewById(R.id.vBrightnessContainer), track.getLeft() + track.getWidth() / 4f, 0);
        idleUntil("colour value 0.75", () -> lamp.state().getSingleHsvColor()[2] == 0.75f);

        a.findViewById(R.id.vItemColorRun).performClick();
        idleUntil("colour run", () -> lamp.state().getMode() == 2);
        page = a.getSupportFragmentManager().findFragmentByTag("IotLampColorAutoChangeFragment").getView();
        // The second colour button selects slot 1 of the lamp's colour list, checked below.
        page.findViewById(R.id.ivColor1).performClick();
        View pad = page.findViewById(R.id.ivPalette);
        release(page.findViewById(R.id.vPaletteContainer), pad.getLeft(), pad.getTop() + pad.getHeight() / 2f); // left edge: hue 180
        // Rounded because the hue comes from a float touch position.
        idleUntil("second colour cyan", () -> Math.round(lamp.state().getMuiltColors()[1][0]) == 180);

        // Read back: the lamp opens on the page it is in.
        final IotControlActivity again = open(lamp);
        // The colour run mode the lamp was left in picks the page it opens on.
        idleUntil("colour run page", () -> shown(again, "IotLampColorAutoChangeFragment"));
        again.findViewById(R.id.vItemSwitch).performClick();
        // The switch item turns the lamp off and brings back the switch page.
        idleUntil("off", () -> !lamp.state().isOpen() && shown(again, "IotLampSwitchFragment"));
    }

    @Test
    public void switchPageRulesAndErrors() throws Exception {
        // Off in single-colour mode: switching on sends the colour, so the lamp comes back in it.
        StandInServer.iot(lamp.id).setColor(colour(120, 0.5f, 1));
        // Off, with the single colour already stored.
        lamp.setOpen(0);
        final IotControlActivity a = open(lamp);
        idleUntil("switch page", () -> shown(a, "IotLampSwitchFragment"));
        // Until the IoT manager signs in, the page shows its disconnected tip.
        assertEquals(View.VISIBLE, a.findViewById(R.id.tv_mgr_disconnected).getVisibility());
        // The Result only serves as a callback; the test waits on the tip instead.
        sys.xmIotMgrSignIn(new SdkTestSupport.Result<Void>());
        idleUntil("connected tip hidden", () -> a.findViewById(R.id.tv_mgr_disconnected).getVisibility() == View.GONE);

        a.findViewById(R.id.vLampSwitch).performClick();
        idleUntil("colour page", () -> shown(a, "IotLampColorControlFragment") && lamp.state().isOpen());
        assertEquals(1, lamp.state().getMode());
        // Compared with a delta of 0, so each of hue, saturation and value must come back exactly.
        assertArrayEquals(new float[]{120, 0.5f, 1}, lamp.state().getSingleHsvColor(), 0);

        // An unreadable lamp closes the screen with a message.
        lamp.online = false;
        final IotControlActivity off = open(lamp);
        idleUntil("closed", off::isFinishing);
        // The message is checked through a's resources; it is the same string on every page.
        assertEquals(a.getString(R.string.iot_get_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rejectedBrightnessGoesBackToTheLampsValue() throws Exception {
        com.nordaren.core.model.XmIotControlModel white = new com.nordaren.core.model.XmIotControlModel();
        white.setColorTempKelvin(5000);
        white.setTempBrightness(40);
        lamp.setColor(white);
        final IotControlActivity a = open(lamp);
        SeekBar seek = (SeekBar) a.findViewById(R.id.vSeekBright);
        // The page opens on white light with the slider at the lamp's 40.
        idleUntil("white light page at 40", () -> shown(a, "IotLampBrightFragment") && seek.getProgress() == 40);

        lamp.online = false; // the lamp refuses the new value
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seek).getOnSeekBarChangeListener();
        drag.onProgressChanged(seek, 30, true);
        drag.onStopTrackingTouch(seek);
        idleUntil("refused", () -> a.getString(R.string.iot_set_fail).equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal the slider shows the lamp's 40 again, not the 30 dragged to.
        assertEquals(40, seek.getProgress());
    }

    @Test
    public void colourRunOfFiveColoursOpens() throws Exception {
        com.nordaren.core.model.XmIotControlModel run = new com.nordaren.core.model.XmIotControlModel();
        // Five colours in the run, each at full saturation and value.
        run.setMuiltColors(new float[][]{{288, 1, 1}, {180, 1, 1}, {90, 1, 1}, {10, 1, 1}, {45, 1, 1}});
        lamp.setColor(run);
        final IotControlActivity a = open(lamp);
        idleUntil("colour run page", () -> shown(a, "IotLampColorAutoChangeFragment"));
        // A further second of looper time gives any later work a chance to replace the page before
        // it is checked again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shown(a, "IotLampColorAutoChangeFragment"));
    }

    /**
     * Builds a model holding only a single HSV colour, for seeding the lamp.
     */
    static com.nordaren.core.model.XmIotControlModel colour(float h, float s, float v) {
        com.nordaren.core.model.XmIotControlModel m = new com.nordaren.core.model.XmIotControlModel();
        m.setSingleHsvColor(new float[]{h, s, v});
        return m;
    }
}
