package com.pelrelio.activity.play;

import android.Manifest;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.nordaren.core.model.XmStreamMode;
import com.nordaren.core.sys.SdkTestSupport;
import com.nordaren.core.sys.XmSystemImpl;
import com.nordaren.core.sysInterface.IXmPlaybackCameraCtrl;
import com.nordaren.core.sysInterface.IXmRealplayCameraCtrl;
import com.nordaren.core.view.widget.timeline.XmTimelineView;
import com.nordaren.standin.StandInServer;
import com.pelrelio.R;
import com.pelrelio.activity.alarm.Screens;
import com.pelrelio.activity.main.V2MainActivity;
import com.pelrelio.db.DaoManager;
import com.pelrelio.host.AppHost;
import com.pelrelio.myutil.TimeUtils;
import com.pelrelio.myutil.path.CloudPathUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Calendar;

import static com.pelrelio.activity.iot.IotControlActivityTest.onlineRow;
import static com.pelrelio.activity.play.V2DevicePlayActivityTest.keepPlaying;
import static com.pelrelio.activity.play.V2DevicePlayActivityTest.liveFrames;
import static com.pelrelio.activity.play.V2DevicePlayActivityTest.percent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The live view as a user reaches it: login, the main screen's list, Play on a camera's row. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE) // drawn: Robolectric's legacy mode keeps windows hidden, and a hidden timeline does not scroll
public class PlayFromTheListTest {
    private final AppHost host = new AppHost();
    private final IXmRealplayCameraCtrl live = XmSystemImpl.getInstance().xmGetRealplayController();
    private V2MainActivity main;

    @Before
    public void setUp() throws Exception {
        // the SDK's clock (Robolectric's) set to today, where the app's and the test's clocks are
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        SdkTestSupport.configServer();
        shadowOf(host.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE); // allowed at an earlier start
        V2DevicePlayActivityTest.hardDecoding();
    }

    /** Play on the Front door row, each "Keep playing" answered: the live view, playing. */
    private V2DevicePlayActivity play() throws Exception {
        onlineRow(host, main, "Front door").findViewById(R.id.dev_play).performClick();
        keepPlaying(main); // on mobile data (Robolectric's network)
        keepPlaying(main); // the camera's firmware update notes
        V2DevicePlayActivity play = (V2DevicePlayActivity) host.next(5000);
        assertTrue("live frames", host.runUntil(10000, () -> liveFrames(live, play)));
        return play;
    }

    /** Alice logged in from the launcher (the cloud activation offer, the vendor's pay server, already made): the main screen. */
    private void login(int door) throws Exception {
        host.launchToLogin();
        host.app.getSharedPreferences("SHAREDPERENCES_NAME", 0).edit().putBoolean("preloading_activation_" + door, false).commit();
        host.login("alice@example.com", "alice-pass-1");
        main = (V2MainActivity) host.next(20000);
    }

    /** alice's Front door (firmware V3.2.1, V3.3.0 out) plays from its row after the firmware notes; SD chosen there is kept for the next play. */
    @Test
    public void cameraFromTheListPlaysLiveAndKeepsItsQuality() throws Exception {
        int door = StandInServer.camera(Screens.DOOR).id;
        login(door);
        V2DevicePlayActivity play = play();
        assertTrue("firmware notes", ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.findViewById(R.id.dialog_title) != null
                && "Camera firmware V3.3.0".contentEquals(((TextView) d.findViewById(R.id.dialog_title)).getText())));
        assertEquals(door, play.getIntent().getIntExtra("ID", 0));
        assertEquals("Front door", ((TextView) play.findViewById(R.id.tv_bar_title)).getText().toString());

        play.findViewById(R.id.btn_stream).performClick();
        StreamModeMenu menu = (StreamModeMenu) shadowOf(host.app).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.menu_item_fluency_priority).performClick();
        assertTrue("SD saved", host.runUntil(10000, () -> DaoManager.getDeviceDao(host.app)
                .queryByKey(XmSystemImpl.getInstance().xmGetCurAccount().getmUserId(), door).getPlayMode() == 1));
        assertEquals(XmStreamMode.ModeFluency, live.getStreamMode());
        play.findViewById(R.id.btn_bar_back).performClick();
        assertTrue("back on the list", host.runUntil(5000, () -> host.current() == main));
        assertFalse(live.isPlaying());

        // played again, the camera streams in SD: a snapshot is SD sized
        V2DevicePlayActivity again = play();
        assertTrue("SD restored", host.runUntil(10000, () -> live.getStreamMode() == XmStreamMode.ModeFluency));
        again.findViewById(R.id.btn_capture).performClick();
        File shot = V2DevicePlayActivityTest.waitForFile(CloudPathUtil.getCaptureDir("alice@example.com"), ".jpg");
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(shot.getPath(), size);
        assertEquals(640, size.outWidth);
    }

    /** The date popup set to a time on the day of the camera's recordings, far back, plays that day's recording. */
    @Test
    public void theRecordingDayChosenInTheDatePopupPlays() throws Exception {
        login(StandInServer.camera(Screens.DOOR).id);
        V2DevicePlayActivity play = play();

        // the day of the camera's recordings (2024-05-01 07:50-08:10 and 18:00-18:15), far back
        play.findViewById(R.id.tv_time).performClick();
        View popup = shadowOf(host.app).getLatestPopupWindow().getContentView();
        ((DatePicker) popup.findViewById(R.id.datePicker)).updateDate(2024, Calendar.MAY, 1);
        ((TimePicker) popup.findViewById(R.id.timePicker)).setHour(7);
        ((TimePicker) popup.findViewById(R.id.timePicker)).setMinute(45);
        popup.findViewById(R.id.time_set_sure).performClick();
        IXmPlaybackCameraCtrl tf = XmSystemImpl.getInstance().xmGetPlaybackController();
        XmTimelineView timeline = (XmTimelineView) play.findViewById(R.id.play_timeline);
        TextView title = (TextView) play.findViewById(R.id.tv_bar_title), day = (TextView) play.findViewById(R.id.tv_time);
        assertTrue("a recording of 2024-05-01 played", host.runUntil(15000, () -> tf.isPlaying() && !live.isPlaying() && percent(title) >= 0
                && "2024-05-01".equals(TimeUtils.formatDate(timeline.getCenterTime().toMillis(false))) && "2024-05-01".contentEquals(day.getText())));

        play.findViewById(R.id.btn_bar_back).performClick();
        assertTrue("playback ended with the screen", host.runUntil(5000, () -> host.current() == main && !tf.isPlaying()));
    }
}
