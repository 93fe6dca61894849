/*
 * Tests the alarm path from a camera's report to the screens that show it. StandInCamera door
 * raises the alarms and XmPersistentMsgDealService runs while they are stored in the alarm DAO.
 * The main screen's third tab, the per-device list and V2DownPicActivity then show, unlock, share,
 * play back and delete them. Tests that need alarms call start, which signs in, empties the
 * current user's stored alarms and creates the service; tearDown destroys that service and signs
 * out. Shared helpers such as open, next, until and confirm come from Screens. AppHost is used
 * where one started screen must lead to the next.
 */
package com.pelrelio.activity.alarm;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.nordaren.standin.StandInServer;
import com.nordaren.core.model.XmAlarm;
import com.nordaren.core.model.XmEncryption;
import com.nordaren.core.sys.XmSystemImpl;
import com.nordaren.standin.StandInCamera;
import com.nordaren.standin.StandInPlay;
import com.pelrelio.R;
import com.pelrelio.activity.main.V2MainActivity;
import com.pelrelio.activity.play.V2DevicePlayActivity;
import com.pelrelio.db.DaoManager;
import com.pelrelio.db.dao.idao.IAlarmDao;
import com.pelrelio.db.model.DbXmAlarm;
import com.pelrelio.host.AppHost;
import com.pelrelio.holder.AlarmHolder;
import com.pelrelio.myutil.TimeUtils;
import com.pelrelio.myutil.path.CloudPathUtil;
import com.pelrelio.service.XmPersistentMsgDealService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import static com.pelrelio.activity.alarm.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** An alarm is stored, counted and listed by day; its picture is fetched, unlocked, shared, played and deleted. */
@RunWith(RobolectricTestRunner.class)
public class AlarmFlowTest {
    /**
     * The camera the alarms come from; its id and alarm times are compared against the stored
     * rows.
     */
    private StandInCamera door;
    /**
     * Set only by start, so it stays null in tests that never call it; that is why tearDown checks
     * it.
     */
    private ServiceController<XmPersistentMsgDealService> service;
    /**
     * Read directly to wait for stored rows and to check updated times and deletes.
     */
    private IAlarmDao alarms;

    @Before
    public void setUp() {
        door = StandInServer.camera(DOOR);
        alarms = DaoManager.getAlarmDao(RuntimeEnvironment.getApplication());
        // Granted up front, for every test, before any picture page is opened.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        if (service != null) service.destroy();
        logout();
    }

    /**
     * Signed in, with no alarms stored yet (the database outlives a test) and the alarm store
     * running, as AppStartup starts it with the app.
     */
    private void start() throws Exception {
        login();
        int user = XmSystemImpl.getInstance().xmGetCurAccount().getmUserId();
        // Both stores are cleared for this user only. Without this, the badge's 1 and the day row
        // counts below would include alarms from earlier tests.
        alarms.remove(alarms.queryAllByUserId(user));
        DaoManager.getNewAlarmDao(RuntimeEnvironment.getApplication()).deleteAll(user);
        // Only create() is run on the service; the waits that follow depend on alarms being stored
        // with nothing more done.
        service = Robolectric.buildService(XmPersistentMsgDealService.class).create();
    }

    /** The camera reports an alarm, which is stored. */
    private XmAlarm alarm() throws Exception {
        start();
        final XmAlarm a = door.alarm(3);
        // Storage happens off the test thread, so the row is waited for by record id before the
        // alarm is returned.
        until("alarm stored", () -> alarms.queryByRecordId(a.getmRecordId()) != null);
        return a;
    }

    private String text(int res) {
        return RuntimeEnvironment.getApplication().getString(res);
    }

    @Test
    public void alarmIsStoredCountedAndListedByDay() throws Exception {
        start();
        final V2MainActivity main = open(V2MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), V2MainActivity.class));
        // Child tab 2, the third tab, is the one whose count badge and day list are read.
        final View tab = ((TabWidget) main.findViewById(android.R.id.tabs)).getChildTabViewAt(2);
        final View badge = tab.findViewById(R.id.tab_item_count);
        XmAlarm a = door.alarm(3);
        // The badge's text is read by reflection from its field named text and must be 1 after the
        // single alarm.
        until("unread badge", () -> badge.getVisibility() == View.VISIBLE && "1".equals(ReflectionHelpers.getField(badge, "text")));
        DbXmAlarm stored = alarms.queryByRecordId(a.getmRecordId());
        assertEquals(a.getmBeginTime(), stored.getBeginTime());
        assertEquals(door.id, stored.getCameraId());

        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(2);
        until("alarm days", () -> main.findViewById(R.id.lv_tab_list) != null && ((ListView) main.findViewById(R.id.lv_tab_list)).getCount() == 1);
        ListView days = (ListView) main.findViewById(R.id.lv_tab_list);
        // Element 0 of the recent date strings is used as today's label in the day row.
        String today = TimeUtils.getRecentDateStrings(main)[0];
        // The row uses the alarm_day_count format with today's label, the camera name and two
        // counts: here 1 in all and 1 new.
        assertEquals(main.getString(R.string.alarm_day_count, today, "Front door", 1, 1), days.getAdapter().getItem(0));
        days.performItemClick(null, 0, 0);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(V2AlarmDeviceListActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(door.id, open.getIntExtra("device_camera_id", 0));
        // The list is opened with the day's start bound from getTodayBounds, which is how today's
        // row selects today's alarms.
        assertEquals(TimeUtils.getTodayBounds()[0], open.getLongExtra("alarm_begin_time", 0));

        main.findViewById(R.id.btn_alarm_switch_set).performClick();
        assertEquals(AlarmAreaSetActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** One of the day's two alarms deleted from its picture: the list and, once left, the Alarm tab's row count what is left, none new. */
    @Test
    public void dayRowCountsWhatIsLeftAfterADelete() throws Exception {
        start();
        door.alarm(3);
        door.alarm(3);
        int user = XmSystemImpl.getInstance().xmGetCurAccount().getmUserId();
        until("alarms stored", () -> alarms.queryAllByUserId(user).size() == 2);
        // AppHost builds each activity as it is started, so host.next and host.current can follow
        // the clicks from screen to screen.
        AppHost host = new AppHost();
        V2MainActivity main = (V2MainActivity) host.start(new Intent(host.app, V2MainActivity.class));
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(2);
        String today = TimeUtils.getRecentDateStrings(main)[0];
        assertTrue(host.runUntil(5000, () -> main.findViewById(R.id.lv_tab_list) != null));
        ListView days = (ListView) main.findViewById(R.id.lv_tab_list);
        // Two alarms, neither one seen yet, give counts of 2 and 2.
        assertEquals(main.getString(R.string.alarm_day_count, today, "Front door", 2, 2), days.getAdapter().getItem(0));
        days.performItemClick(null, 0, 0);
        ListView list = (ListView) host.next(5000).findViewById(R.id.lv_alarm_info_device_list);
        list.performItemClick(null, 0, 0);
        Activity pic = host.next(5000);
        assertTrue(host.runUntil(10000, () -> pic.findViewById(R.id.ll_share_and_delete).getVisibility() == View.VISIBLE));
        pic.findViewById(R.id.imgbtn_delete).performClick();
        confirm();
        // The picture page goes away after the delete, so the test waits until it is no longer the
        // current activity.
        assertTrue(host.runUntil(5000, () -> host.current() != pic));
        // The device list drops the deleted row at once, leaving one of the two.
        assertEquals(1, list.getAdapter().getCount());
        host.current().findViewById(R.id.btn_bar_back).performClick();
        assertTrue(host.runUntil(5000, () -> host.current() == main));
        // The same adapter's row now reads 1 and 0, one left and no new one, rather than 1 and 1.
        assertEquals(main.getString(R.string.alarm_day_count, today, "Front door", 1, 0), days.getAdapter().getItem(0));
    }

    @Test
    public void alarmPictureIsFetchedUnlockedSharedPlayedAndDeleted() throws Exception {
        // Set before alarm() so the picture for this alarm is locked with the password typed later
        // on the page.
        XmEncryption enc = new XmEncryption();
        enc.setLevel(2);
        door.setEncryption(enc, "", "alarmPic2024");
        XmAlarm a = alarm();
        // The day bounds become the list's begin and end extras, matching the extras the main
        // screen's day row sends.
        long[] today = TimeUtils.getTodayBounds();
        Intent it = new Intent(RuntimeEnvironment.getApplication(), V2AlarmDeviceListActivity.class).putExtra("device_camera_id", door.id)
                .putExtra("alarm_begin_time", today[0]).putExtra("alarm_end_time", today[1]);
        final V2AlarmDeviceListActivity list = open(V2AlarmDeviceListActivity.class, it);
        ListView lv = (ListView) list.findViewById(R.id.lv_alarm_info_device_list);
        assertEquals(1, lv.getAdapter().getCount());
        lv.performItemClick(null, 0, 0);
        // peekNextStartedActivity leaves the started intent in place, so it can be kept for reuse
        // and still be consumed by next.
        until("picture page opened", () -> shadowOf(list).peekNextStartedActivity() != null);
        final Intent picIntent = shadowOf(list).peekNextStartedActivity();
        final V2DownPicActivity pic = next(list, V2DownPicActivity.class);

        // the camera locked the picture with its password
        final String path = CloudPathUtil.getAlarmPicDir() + File.separator + a.getmRecordId() + ".jpg";
        until("locked picture", () -> pic.findViewById(R.id.rev_encryption_psw).getVisibility() == View.VISIBLE);
        // Before the password is typed, the file at the path is not a JPEG, yet the stored row
        // already points to that path.
        assertFalse(StandInPlay.isJpeg(path));
        assertEquals(path, alarms.queryByRecordId(a.getmRecordId()).getPath());
        ((EditText) pic.findViewById(R.id.ev_psw)).setText("alarmPic2024");
        pic.findViewById(R.id.encryption_down).performClick();
        // After the password, the same path holds a JPEG and the password panel is gone.
        until("unlocked picture", () -> StandInPlay.isJpeg(path) && pic.findViewById(R.id.rev_encryption_psw).getVisibility() == View.GONE);
        assertFalse("lock message left under the picture", pic.findViewById(R.id.tv_err).isShown());

        pic.findViewById(R.id.imgbtn_share).performClick();
        Intent share = shadowOf(pic).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // Sharing goes through a chooser that wraps an ACTION_SEND intent.
        assertEquals(Intent.ACTION_SEND, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        // the recording around the alarm, on the camera's card
        pic.findViewById(R.id.btn_play).performClick();
        // The wait ends only on a showing dialog that has an OK button; its content text is then
        // checked.
        until("recording found", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok) != null);
        assertEquals("A recording was found for this alarm", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_content_id)).getText().toString());
        confirm();
        until("playback opened", () -> shadowOf(pic).peekNextStartedActivity() != null);
        Intent play = shadowOf(pic).getNextStartedActivity();
        assertEquals(V2DevicePlayActivity.class.getName(), play.getComponent().getClassName());
        assertTrue(play.getBooleanExtra("NeedPlayBack", false));
        // RemoteBeginTime is the alarm's begin time in seconds times 1000, minus the default time
        // zone's current offset. For example, a begin of 7200 s with an offset of 3600000 ms gives
        // 7200000 - 3600000 = 3600000.
        assertEquals(a.getmBeginTime() * 1000L - java.util.TimeZone.getDefault().getOffset(System.currentTimeMillis()), play.getLongExtra("RemoteBeginTime", 0));

        // deleted from the picture page: file and row gone, and the list closes when empty
        final V2DownPicActivity again = open(V2DownPicActivity.class, picIntent.putExtra("cur_alarm", holder(a)));
        until("picture shown", () -> again.findViewById(R.id.ll_share_and_delete).getVisibility() == View.VISIBLE);
        again.findViewById(R.id.imgbtn_delete).performClick();
        confirm();
        until("deleted", () -> again.isFinishing());
        // 101 is checked on the page and then fed to the list by hand, because the two activities
        // are not connected in this test.
        assertEquals(101, shadowOf(again).getResultCode());
        assertFalse(new File(path).exists());
        assertNull(alarms.queryByRecordId(a.getmRecordId()));
        shadowOf(list).receiveResult(picIntent, 101, null);
        assertTrue(list.isFinishing());
    }

    /**
     * Wraps the stored DbXmAlarm for the record, so the page receives the row with its saved path.
     */
    private AlarmHolder holder(XmAlarm a) {
        AlarmHolder h = new AlarmHolder();
        h.setAlarm(alarms.queryByRecordId(a.getmRecordId()));
        return h;
    }

    /** An alarm whose time has no picture on the camera's card. */
    private AlarmHolder missingPicture() throws Exception {
        DbXmAlarm gone = alarms.queryByRecordId(alarm().getmRecordId());
        // Begin times are in seconds, so subtracting 3600 moves the alarm one hour earlier; for
        // example, 50000 becomes 46400.
        gone.setBeginTime(gone.getBeginTime() - 3600); // no picture of that time on the card
        // Written back so the stored row and the holder carry the same shifted time.
        alarms.updateInfo(gone);
        AlarmHolder h = new AlarmHolder();
        h.setAlarm(gone);
        return h;
    }

    @Test
    public void missingPictureAndOfflineCameraAreReported() throws Exception {
        AlarmHolder h = missingPicture();
        final V2DownPicActivity pic = open(V2DownPicActivity.class, new Intent(RuntimeEnvironment.getApplication(), V2DownPicActivity.class)
                .putExtra("device_camera_id", door.id).putExtra("cur_alarm", h));
        final View refresh = pic.findViewById(R.id.btn_refresh);
        // The failure text is read from tv_result in the latest popup window; for the shifted
        // alarm it must be the alert_picture_downloading_failure_overficeday string.
        until("not found", () -> refresh.getVisibility() == View.VISIBLE && result().equals(text(R.string.alert_picture_downloading_failure_overficeday)));

        // With the camera offline, the same refresh must give the
        // alert_picture_downloading_failure string instead.
        door.setOnline(false);
        refresh.performClick();
        until("camera offline", () -> refresh.getVisibility() == View.VISIBLE && result().equals(text(R.string.alert_picture_downloading_failure)));
    }

    /** Back pressed while the picture is fetched shows the progress; the failure that follows stays shown. */
    @Test
    public void failureAfterBackDuringTheDownloadStaysShown() throws Exception {
        AlarmHolder h = missingPicture();
        // The page is opened and back is pressed while the lock on door is held; the failure is
        // awaited only after the block releases it.
        synchronized (door) { // the camera is still looking for the picture
            V2DownPicActivity pic = open(V2DownPicActivity.class, new Intent(RuntimeEnvironment.getApplication(), V2DownPicActivity.class)
                    .putExtra("device_camera_id", door.id).putExtra("cur_alarm", h));
            pic.findViewById(R.id.btn_bar_back).performClick();
            until("progress shown", () -> popupShown() && result().equals(text(R.string.download_progress)));
        }
        until("not found", () -> result().equals(text(R.string.alert_picture_downloading_failure_overficeday)));
        assertTrue(popupShown());
    }

    /**
     * Checks that the application's latest popup window exists and is showing; result() reads that
     * popup without checking for null.
     */
    private boolean popupShown() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null
                && shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing();
    }

    /**
     * Reads tv_result from the latest popup's content view; each caller uses it only where a popup
     * is expected.
     */
    private String result() {
        return ((TextView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tv_result)).getText().toString();
    }
}
