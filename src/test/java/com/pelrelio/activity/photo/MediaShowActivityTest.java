/*
 * Drives the album's media viewer and the day gallery with a door camera's snapshot and recording,
 * written into the capture and record folders. setUp logs in, writes ten JPEG frames as the video
 * and one JPEG as the photo, adds both to a CaptureMonitor and registers it under the media
 * monitor tag, which the screens under test read the day's items from. tearDown closes the last
 * opened viewer and removes the tag. Viewer tests open the day at a position and watch the file
 * play controller, while gallery tests go through Screens.open and the gallery's select, check-all
 * and delete buttons.
 */
package com.pelrelio.activity.photo;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nordaren.core.model.XmEncryption;
import com.nordaren.core.sys.XmSystemImpl;
import com.nordaren.core.sysInterface.IXmFilePlayCtrl;
import com.nordaren.standin.StandInCamera;
import com.nordaren.standin.StandInServer;
import com.pelrelio.R;
import com.pelrelio.activity.alarm.Screens;
import com.pelrelio.monitor.CaptureMonitor;
import com.pelrelio.monitor.MonitorManager;
import com.pelrelio.myutil.TimeUtils;
import com.pelrelio.myutil.path.CloudPathUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;

import static com.pelrelio.activity.play.V2DevicePlayActivityTest.hardDecoding;
import static com.pelrelio.activity.play.V2DevicePlayActivityTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MediaShowActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by open, and closed in tearDown. A second open overwrites it, so a test that opens twice
     * must close the first page itself, as the first test does before reopening.
     */
    private ActivityController<MediaShowActivity> controller;
    private CaptureMonitor album;
    private File photo, video;
    private String day;

    @Before
    public void setUp() throws Exception {
        Screens.login();
        hardDecoding();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // a snapshot and a recording of the door camera, in the album as the album tab builds it
        StandInCamera cam = StandInServer.camera(Screens.DOOR);
        // The video is a plain run of ten 640x360 JPEG frames; the first test expects it to play
        // as a 2 second clip.
        video = new File(CloudPathUtil.getRecordDir("alice@example.com"), "2024-05-01-08-00-00.mp4");
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        for (int i = 0; i < 10; i++) {
            frames.write(cam.jpeg(640, 360));
        }
        assertTrue(StandInCamera.write(video.getPath(), frames.toByteArray()));
        photo = new File(CloudPathUtil.getCaptureDir("alice@example.com"), "2024y5M1d8h1m0s.jpg");
        assertTrue(StandInCamera.write(photo.getPath(), cam.jpeg(640, 360)));
        // Both files are added to a fresh monitor, so each test starts with exactly these two
        // captures for the day.
        album = new CaptureMonitor(new HashMap<>(), app);
        album.addCapture(video.getPath());
        album.addCapture(photo.getPath());
        MonitorManager.put("TAG_Media_MONITOR", album);
        // The day key comes from the photo's modification time, not its file name, so the intent
        // names the day the file was really written on.
        day = TimeUtils.formatDate(photo.lastModified());
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        MonitorManager.remove("TAG_Media_MONITOR");
        Screens.logout();
    }

    /** The album's day opened at the item, as the day's photo list opens it. */
    private MediaShowActivity open(int position) {
        // setup takes the page through create, start, resume and visible before returning, so the
        // viewer has begun loading its item by the time tests look at it.
        controller = Robolectric.buildActivity(MediaShowActivity.class, new Intent(app, MediaShowActivity.class)
                .putExtra("media_day", day).putExtra("media_position", position)).setup();
        return controller.get();
    }

    /** The last child of the play area of the kind (the picture view, the play button). */
    private static <T extends View> T child(MediaShowActivity show, Class<T> kind) {
        // Scans the play area from its last child backwards and matches the exact class only, so a
        // subclass of the kind is not found. Returns null when no child matches.
        ViewGroup area = (ViewGroup) show.findViewById(R.id.play_container);
        for (int i = area.getChildCount() - 1; i >= 0; i--) {
            if (area.getChildAt(i).getClass() == kind) {
                return kind.cast(area.getChildAt(i));
            }
        }
        return null;
    }

    @Test
    public void photoAndVideoPlaySharedAndDeleted() throws Exception {
        IXmFilePlayCtrl player = XmSystemImpl.getInstance().xmGetFilePlayController();
        // Position 1 is the second of the day's two items, which is the video here: hence the 2/2
        // title and a play button.
        MediaShowActivity show = open(1);
        assertEquals("2/2", ((TextView) show.findViewById(R.id.tv_bar_title)).getText().toString());
        ImageButton play = child(show, ImageButton.class);
        // The play button only becomes visible once the video is ready, so clicking earlier would
        // not start playback.
        until("video ready", () -> play.getVisibility() == View.VISIBLE);
        play.performClick();
        assertTrue(player.isFileplaying());
        // ten frames at 5 a second: 2 s long, the position running
        TextView length = (TextView) show.findViewById(R.id.total_second);
        ProgressBar progress = (ProgressBar) show.findViewById(R.id.play_progress);
        // With two seconds in all, the length reading 1/2s and the bar at 50 or more mean the clip
        // is about halfway through.
        until("position shown", () -> "1/2s".contentEquals(length.getText()) && progress.getProgress() >= 50);
        // At the end of the clip the player stops and the play button comes back.
        until("video played to its end", () -> !player.isFileplaying() && play.getVisibility() == View.VISIBLE);
        // Closed here because open below replaces the controller, and tearDown only closes the
        // last one.
        controller.pause().stop().destroy();

        show = open(0);
        until("photo shown", player::isJpgPlaying);
        // The error label staying gone means the photo loaded without a decoding error.
        assertEquals(View.GONE, show.findViewById(R.id.tv_err).getVisibility());

        show.findViewById(R.id.imgbtn_share).performClick();
        // Share starts a chooser, and the real send intent travels inside it as EXTRA_INTENT.
        Intent chooser = shadowOf(show).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith(photo.getName()));

        show.findViewById(R.id.imgbtn_delete).performClick();
        Screens.confirm();
        // Copied into a final local because the lambda below cannot capture the reassigned show.
        MediaShowActivity shown = show;
        until("photo deleted", () -> !photo.exists() && shown.isFinishing());
        // Only the video is left for the day.
        assertEquals(1, album.getCapturesByDay(day).size());
    }

    @Test
    public void lockedPictureOpensWithItsPassword() throws Exception {
        // an alarm picture of the camera locked with its own password, kept in the album
        StandInCamera cam = StandInServer.camera(Screens.DOOR);
        XmEncryption custom = new XmEncryption();
        custom.setLevel(2);
        cam.setEncryption(custom, "", "Secret123");
        // Overwrites the album's photo file with the camera's alarm picture under the new
        // password. The test expects the call to return 1.
        assertEquals(1, cam.alarmPicture(photo.getPath(), cam.alarm(1)));
        IXmFilePlayCtrl player = XmSystemImpl.getInstance().xmGetFilePlayController();
        MediaShowActivity show = open(0);
        EditText password = (EditText) show.findViewById(R.id.ev_psw);
        // The viewer must ask for the password before it shows anything, so no JPEG is playing
        // yet.
        until("password asked", () -> show.findViewById(R.id.rev_encryption_psw).getVisibility() == View.VISIBLE);
        assertEquals(show.getString(R.string.device_encryption_enter_psw), password.getHint().toString());
        assertFalse(player.isJpgPlaying());

        password.setText("Secret123");
        // The same password as set on the camera at the start of the test. Confirming it lets the
        // locked picture decode and hides the password row.
        show.findViewById(R.id.encryption_down).performClick();
        until("picture shown", player::isJpgPlaying);
        assertEquals(View.GONE, show.findViewById(R.id.rev_encryption_psw).getVisibility());
    }

    @Test
    public void dayGalleryDeletesTheDaysLastItems() throws Exception {
        V2PhotoActivity gallery = Screens.open(V2PhotoActivity.class, new Intent(app, V2PhotoActivity.class).putExtra("media_day", day));
        assertEquals(2, ((GridView) gallery.findViewById(R.id.gridview_photo)).getAdapter().getCount());
        // Title-bar Select, then check all, selects both items before delete.
        gallery.findViewById(R.id.btn_common_title_next).performClick();
        gallery.findViewById(R.id.tv_photo_checkall).performClick();
        gallery.findViewById(R.id.tv_photo_delete).performClick();
        Screens.confirm();
        // the gallery deletes on its worker thread, from the grid's own list: no layout meanwhile
        for (int i = 0; !gallery.isFinishing(); i++) {
            // Plain sleeps of 20 ms, up to 500 times (about 10 s), with no main-looper turns in
            // between. The assertion fails once that budget runs out without the page finishing.
            assertTrue("not closed", i < 500);
            Thread.sleep(20);
        }
        until("day emptied", () -> !photo.exists() && !video.exists());
        // Runs work posted to the main thread so the album's removals land before the check. Null,
        // not an empty list, means the day itself is gone from the album.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(album.getCapturesByDay(day));
    }

    /** A day gallery with no captures left: Select does nothing. */
    @Test
    public void emptyDayGalleryIgnoresSelect() throws Exception {
        // Replaces setUp's monitor with an empty one; tearDown still removes whatever sits under
        // the tag.
        MonitorManager.put("TAG_Media_MONITOR", new CaptureMonitor(new HashMap<>(), app));
        V2PhotoActivity gallery = Screens.open(V2PhotoActivity.class, new Intent(app, V2PhotoActivity.class).putExtra("media_day", day));
        TextView select = (TextView) gallery.findViewById(R.id.btn_common_title_next);
        select.performClick();
        // The title button keeps its Select text, showing the gallery never entered select mode.
        assertEquals(gallery.getString(R.string.select), select.getText().toString());
    }

    /** In select mode the title counts the chosen items. */
    @Test
    public void dayGalleryCountsTheSelection() throws Exception {
        V2PhotoActivity gallery = Screens.open(V2PhotoActivity.class, new Intent(app, V2PhotoActivity.class).putExtra("media_day", day));
        gallery.findViewById(R.id.btn_common_title_next).performClick();
        ((GridView) gallery.findViewById(R.id.gridview_photo)).performItemClick(null, 0, 0);
        // One grid item tapped after entering select mode gives a count of 1 in the title.
        assertEquals("Selected: 1 items", ((TextView) gallery.findViewById(R.id.tv_bar_title)).getText().toString());
    }
}
