/*
 * Tests cloud playback of a door camera as reached from its cloud page, with and without a paid
 * order. setUp aligns Robolectric's clock with the wall clock, gives the camera two 300 s
 * recordings that meet at last, logs in and turns on hard decoding. Every page opens through open,
 * which records its controller so tearDown can destroy it, and a test that ends a page early
 * removes it from that list first. openCloudPlayback and lastRecordingPlays are the shared steps:
 * reach the playback page through the cloud page's button, then wait for one drawn span and a
 * downloaded cloud file that is playing.
 */
package com.pelrelio.activity.play;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.widget.TextView;

import com.nordaren.core.sys.SdkTestSupport;
import com.nordaren.standin.PaidOrder;
import com.nordaren.standin.StandInServer;
import com.nordaren.core.sys.XmSystemImpl;
import com.nordaren.core.sysInterface.IXmFilePlayCtrl;
import com.nordaren.core.view.widget.timeline.XmTimelineView;
import com.nordaren.standin.StandInCamera;
import com.pelrelio.R;
import com.pelrelio.activity.alarm.Screens;
import com.pelrelio.activity.device.DevCloudActivity;
import com.pelrelio.myutil.path.CloudPathUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CloudPlayBackActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controllers of every page still to be torn down, in the order they were opened.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    private StandInCamera door;
    /**
     * Epoch seconds, 3300 s (55 min) before the test starts. The recordings and the expected clip
     * name are built from it.
     */
    private final long last = System.currentTimeMillis() / 1000 - 3300;

    @Before
    public void setUp() throws Exception {
        // Sets Robolectric's clock, which the SDK reads, to the real time that last and the order
        // dates are based on.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        door = StandInServer.camera(Screens.DOOR);
        // The first recording ends where the second begins, and the timeline is expected to draw
        // the two as a single span.
        door.record(last - 300, 300);
        door.record(last, 300);
        Screens.login();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        V2DevicePlayActivityTest.hardDecoding();
    }

    @After
    public void tearDown() {
        for (ActivityController<?> c : opened) {
            c.pause().stop().destroy();
        }
        Screens.logout();
    }

    private <T extends Activity> T open(Class<T> page, Intent it) {
        // setup takes the page through create, start, resume and visible, and the controller is
        // kept so tearDown can destroy it.
        ActivityController<T> c = Robolectric.buildActivity(page, it).setup();
        opened.add(c);
        return c.get();
    }

    /** Cloud playback as the camera's cloud page opens it, once the page has its order. */
    private CloudPlayBackActivity openCloudPlayback() throws Exception {
        DevCloudActivity cloud = open(DevCloudActivity.class, new Intent(app, DevCloudActivity.class).putExtra("device_camera_id", door.id));
        TextView state = (TextView) cloud.findViewById(R.id.cloud_zone_state);
        // The state label stays empty until the order check returns, and the playback button is
        // only used after that.
        V2DevicePlayActivityTest.until("order checked", () -> state.getText().length() > 0);
        cloud.findViewById(R.id.rev_gotoPlayback).performClick();
        Intent it = shadowOf(cloud).getNextStartedActivity();
        assertEquals(CloudPlayBackActivity.class.getName(), it.getComponent().getClassName());
        // The playback page is built from the very intent the cloud page started, extras included.
        return open(CloudPlayBackActivity.class, it);
    }

    /** The day's recordings are drawn, and the last one is fetched from the cloud and played. */
    private void lastRecordingPlays(XmTimelineView timeline) throws Exception {
        IXmFilePlayCtrl files = XmSystemImpl.getInstance().xmGetFilePlayController();
        V2DevicePlayActivityTest.until("recordings drawn", () -> V2DevicePlayActivityTest.spans(timeline).size() == 1);
        // The clip is expected under the day folder of last, formatted yyyyMMdd in the default
        // time zone, named by StandInCamera.cloudName(last).
        File clip = new File(CloudPathUtil.getCloudIndexDir("alice@example.com", door.id,
                new SimpleDateFormat("yyyyMMdd").format(new Date(last * 1000))), StandInCamera.cloudName(last));
        V2DevicePlayActivityTest.until("cloud file played", () -> files.isCloudFileplaying() && clip.isFile());
    }

    @Test
    public void cloudRecordingsPlayOnlyWithAnOrder() throws Exception {
        IXmFilePlayCtrl files = XmSystemImpl.getInstance().xmGetFilePlayController();
        CloudPlayBackActivity play = openCloudPlayback();
        XmTimelineView timeline = (XmTimelineView) play.findViewById(R.id.play_timeline);
        // no order: the cloud gives no credential, nothing is drawn nor played
        long end = System.currentTimeMillis() + 4000;
        // For 4 seconds, each pass calls until with a condition that already holds and then checks
        // the timeline. A span drawn at any point in that window fails the test.
        while (System.currentTimeMillis() < end) {
            V2DevicePlayActivityTest.until("", () -> true);
            assertTrue(V2DevicePlayActivityTest.spans(timeline).isEmpty());
        }
        assertFalse(files.isCloudFileplaying());
        // Destroyed and dropped from the list here so tearDown does not destroy it twice, and so
        // the next page opens after the order is given.
        opened.remove(opened.size() - 1).pause().stop().destroy();

        // a paid order (test only): the day's recordings are drawn and the last one plays
        long now = System.currentTimeMillis() / 1000;
        // The order runs from one day before now to 30 days after now.
        PaidOrder.give(door, now - 86400, now + 30 * 86400, 7);
        CloudPlayBackActivity paid = openCloudPlayback();
        XmTimelineView paidTimeline = (XmTimelineView) paid.findViewById(R.id.play_timeline);
        lastRecordingPlays(paidTimeline);
    }

    /** Cloud playback left and opened again before Android has destroyed the page left: the new page's recording plays. */
    @Test
    public void earlierPageDestroyedLateLeavesCloudPlayback() throws Exception {
        openCloudPlayback();
        // Paused and stopped but not destroyed, and removed from the list so tearDown leaves it
        // alone.
        ActivityController<?> left = opened.remove(opened.size() - 1).pause().stop();
        long now = System.currentTimeMillis() / 1000;
        PaidOrder.give(door, now - 86400, now + 30 * 86400, 7);
        XmTimelineView timeline = (XmTimelineView) openCloudPlayback().findViewById(R.id.play_timeline);
        // Destroyed only after the new page is open, which is the late destruction this test is
        // about.
        left.destroy();
        lastRecordingPlays(timeline);
    }

    /** Another camera of the account renamed while the page starts: the page keeps its camera's name. */
    @Test
    public void anotherCamerasRenameLeavesTheTitle() throws Exception {
        IXmFilePlayCtrl files = XmSystemImpl.getInstance().xmGetFilePlayController();
        long now = System.currentTimeMillis() / 1000;
        PaidOrder.give(door, now - 86400, now + 30 * 86400, 7);
        CloudPlayBackActivity play = openCloudPlayback();
        int garage = StandInServer.camera(Screens.GARAGE).id;
        // The rename goes through the SDK for the garage camera, not the one on screen.
        XmSystemImpl.getInstance().xmGetInfoManager(garage).xmModifyDeviceName("Shed", new SdkTestSupport.Result<Void>());
        // Waits until the SDK's device record carries the new name, so the rename has reached the
        // app before the title is checked.
        V2DevicePlayActivityTest.until("rename heard", () -> "Shed".equals(XmSystemImpl.getInstance().xmFindDevice(garage).getmName()));
        XmTimelineView timeline = (XmTimelineView) play.findViewById(R.id.play_timeline);
        V2DevicePlayActivityTest.until("recordings drawn", () -> V2DevicePlayActivityTest.spans(timeline).size() == 1);
        V2DevicePlayActivityTest.until("cloud file played", files::isCloudFileplaying);
        // A short sleep and one more pass let any late title update land before the title check.
        Thread.sleep(300);
        V2DevicePlayActivityTest.until("", () -> true);
        assertEquals("Front door", ((TextView) play.findViewById(R.id.tv_bar_title)).getText().toString());
    }
}
