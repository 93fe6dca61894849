package com.pelrelio.activity.play;

import android.os.SystemClock;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.nordaren.core.sys.XmSystemImpl;
import com.nordaren.core.sysInterface.IXmPlaybackCameraCtrl;
import com.nordaren.core.sysInterface.IXmRealplayCameraCtrl;
import com.nordaren.core.view.widget.timeline.XmTimelineView;
import com.pelrelio.R;
import com.pelrelio.activity.main.V2MainActivity;
import com.pelrelio.host.AppHost;
import com.pelrelio.myutil.TimeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Calendar;

import static com.pelrelio.activity.play.V2DevicePlayActivityTest.doorRow;
import static com.pelrelio.activity.play.V2DevicePlayActivityTest.keepPlaying;
import static com.pelrelio.activity.play.V2DevicePlayActivityTest.liveFrames;
import static com.pelrelio.activity.play.V2DevicePlayActivityTest.percent;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The play screen as a user reaches it: the login, the main screen's row and its dialogs. Windows
 * are drawn (NATIVE): Robolectric's legacy mode keeps them hidden, and a hidden timeline does not scroll.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayFromLoginTest {

    @Test
    public void theRecordingDayChosenInTheDatePopupPlays() throws Exception {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis()); // the phone's clock (Robolectric's) set to today
        V2DevicePlayActivityTest.hardDecoding();
        AppHost phone = new AppHost();
        phone.launchToLogin();
        phone.login("alice@example.com", "alice-pass-1");
        V2MainActivity main = (V2MainActivity) phone.next(20000);
        assertTrue("door camera online", phone.runUntil(20000, () -> doorRow(main) != null));
        doorRow(main).findViewById(R.id.dev_play).performClick();
        keepPlaying(main); // on mobile data
        keepPlaying(main); // the firmware update's notes
        V2DevicePlayActivity play = (V2DevicePlayActivity) phone.next(5000);
        IXmRealplayCameraCtrl live = XmSystemImpl.getInstance().xmGetRealplayController();
        assertTrue("live frames", phone.runUntil(10000, () -> liveFrames(live, play)));

        // the day of the camera's recordings (2024-05-01 07:50-08:10 and 18:00-18:15), far back
        play.findViewById(R.id.tv_time).performClick();
        View popup = shadowOf(phone.app).getLatestPopupWindow().getContentView();
        ((DatePicker) popup.findViewById(R.id.datePicker)).updateDate(2024, Calendar.MAY, 1);
        ((TimePicker) popup.findViewById(R.id.timePicker)).setHour(7);
        ((TimePicker) popup.findViewById(R.id.timePicker)).setMinute(45);
        popup.findViewById(R.id.time_set_sure).performClick();
        IXmPlaybackCameraCtrl tf = XmSystemImpl.getInstance().xmGetPlaybackController();
        XmTimelineView timeline = (XmTimelineView) play.findViewById(R.id.play_timeline);
        TextView title = (TextView) play.findViewById(R.id.tv_bar_title), day = (TextView) play.findViewById(R.id.tv_time);
        assertTrue("a recording of 2024-05-01 played", phone.runUntil(15000, () -> tf.isPlaying() && !live.isPlaying() && percent(title) >= 0
                && "2024-05-01".equals(TimeUtils.formatDate(timeline.getCenterTime().toMillis(false))) && "2024-05-01".contentEquals(day.getText())));

        play.findViewById(R.id.btn_bar_back).performClick();
        assertTrue("playback ended with the screen", phone.runUntil(5000, () -> phone.current() == main && !tf.isPlaying()));
    }
}
