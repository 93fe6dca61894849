/*
 * Drives the device play screen under Robolectric against the camera objects that StandInServer
 * returns, checking sound, snapshots, recordings, hold-to-talk, camera controls, the password
 * prompt for an encrypted stream, and TF-card playback. Each test logs in during setUp and opens
 * the activity through open, which keeps the activity's controller so that tearDown can pause,
 * stop and destroy it before logging out. All waiting goes through until, which advances the main
 * looper and then sleeps in real time, so SDK work on other threads can move forward while work
 * posted to the looper also runs. The helpers read results from views, broadcasts and drawn
 * pixels.
 */
package com.pelrelio.activity.play;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.nordaren.core.model.XmEncryption;
import com.nordaren.core.model.XmSetIpcGurad;
import com.nordaren.core.sysInterface.IXmPlaybackCameraCtrl;
import com.nordaren.core.sysInterface.IXmRealplayCameraCtrl;
import com.nordaren.core.sysInterface.IXmSystem;
import com.nordaren.core.view.widget.talkview.XmTalkView;
import com.nordaren.core.view.widget.timeline.XmTimelineView;
import com.nordaren.standin.StandInCamera;
import com.nordaren.standin.StandInPlay;
import com.nordaren.standin.StandInServer;
import com.nordaren.utils.AppUtils;
import com.pelrelio.R;
import com.pelrelio.activity.alarm.Screens;
import com.pelrelio.activity.main.V2MainActivity;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The default screen is 360 by 760 dp; the password and TF tests override it with 320 by 470 dp.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp")
public class V2DevicePlayActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the controllers of every activity opened through open, in order, so that tearDown can
     * take each one down.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    private IXmSystem sys;
    private IXmRealplayCameraCtrl live;
    /**
     * The id of the Screens.DOOR camera, passed as the "ID" extra of every play intent.
     */
    private int door;

    @Before
    public void setUp() throws Exception {
        // the SDK's clock (Robolectric's) set to today, where the app's and the test's clocks are
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        door = StandInServer.camera(Screens.DOOR).id;
        sys = Screens.login();
        // The realplay controller is fetched once from the logged-in system, and its isPlaying,
        // isRecording and isPlayAudioOpen states are what the assertions read.
        live = sys.xmGetRealplayController();
        // These are granted up front, so the capture, record and talk paths find storage and audio
        // access already allowed.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        hardDecoding();
    }

    /**
     * The phone decodes H.264 in hardware, as phones do (Robolectric lists no codec, which would
     * leave decoding to the native player and no frame would reach the app's decoder).
     */
    public static void hardDecoding() throws Exception {
        // Registers one AVC decoder that takes 1280x720 video in the flexible YUV420 colour
        // format.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc.decoder").setCapabilities(
                CodecCapabilitiesBuilder.newBuilder().setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1280, 720))
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build()).build());
        // The static cached forceSoftDecode value is reset to null, so a value cached before this
        // codec was listed is not reused.
        Field cached = AppUtils.class.getDeclaredField("forceSoftDecode");
        cached.setAccessible(true);
        cached.set(null, null);
    }

    @After
    public void tearDown() {
        // Pause, stop and destroy run in lifecycle order for each opened activity, and the session
        // is logged out only after that.
        for (ActivityController<?> c : opened) {
            c.pause().stop().destroy();
        }
        Screens.logout();
    }

    private <T extends android.app.Activity> T open(Class<T> page, Intent it) {
        // setup() takes the activity through create, start and resume and makes it visible, so the
        // returned activity is already on screen.
        ActivityController<T> c = Robolectric.buildActivity(page, it).setup();
        opened.add(c);
        return c.get();
    }

    /** Runs the main looper, its clock going with the real one, until cond holds; fails after 10 s. */
    public static void until(String what, BooleanSupplier cond) throws InterruptedException {
        // Each turn advances looper time by 20 ms and then sleeps 20 ms, so looper time roughly
        // follows real time. The condition is checked before the count, so the test fails at i =
        // 500, after 500 sleeps of 20 ms, about 10 s.
        for (int i = 0; ; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (cond.getAsBoolean()) {
                return;
            }
            assertTrue("timed out: " + what, i < 500);
            Thread.sleep(20);
        }
    }

    /** The live view of the door camera, playing. */
    private V2DevicePlayActivity openLive(Intent it) throws Exception {
        final V2DevicePlayActivity play = open(V2DevicePlayActivity.class, it);
        until("live frames", () -> liveFrames(live, play));
        return play;
    }

    /** The live view plays and its stream rate shows frames coming. */
    static boolean liveFrames(IXmRealplayCameraCtrl live, V2DevicePlayActivity play) {
        // The regex takes an empty rate, "KB/S", " KB/S", "0KB/S" and "0 KB/S" as no frames yet;
        // any other text, such as "12KB/S", counts. The btn_stream check guards against controls
        // that are not inflated yet.
        return live.isPlaying() && play.findViewById(R.id.btn_stream) != null
                && !((TextView) play.findViewById(R.id.tv_main_streamrate)).getText().toString().matches("0? ?KB/S|");
    }

    private void click(V2DevicePlayActivity play, int id) {
        play.findViewById(id).performClick();
        // idle() runs only the tasks that are due now and does not move the clock, so delayed work
        // still needs until.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers "Keep playing" in the dialog on screen that asks. */
    static void keepPlaying(V2MainActivity main) throws Exception {
        // Checks every dialog shown so far, skips those already dismissed, and clicks the first
        // view whose text is the resume_play string; until repeats this until such a view appears.
        until("asked to keep playing", () -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                View button = d.isShowing() ? find(d.getWindow().getDecorView(), main.getString(R.string.resume_play)) : null;
                if (button != null) {
                    button.performClick();
                    return true;
                }
            }
            return false;
        });
    }

    private static View find(View v, String text) {
        // contentEquals compares the characters whether the text is a String or a Spanned, and the
        // search is depth-first in child order.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        // The instanceof test in the loop condition means a leaf view has no children to visit.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The first file of the kind that shows up in dir, once complete. */
    static File waitForFile(String dir, String ext) throws Exception {
        // A one-element array lets the lambda hand the file back, because locals captured by a
        // lambda must be effectively final.
        File[] found = new File[1];
        until("a " + ext + " in " + dir, () -> {
            File[] files = new File(dir).listFiles((d, n) -> n.endsWith(ext));
            // listFiles gives null while dir does not exist yet, which counts as empty. Of several
            // matches, whichever listFiles puts first is taken, and an empty file keeps the wait
            // going.
            found[0] = files == null || files.length == 0 ? null : files[0];
            return found[0] != null && found[0].length() > 0;
        });
        return found[0];
    }

    @Test
    public void soundSnapshotAndRecording() throws Exception {
        V2DevicePlayActivity play = openLive(new Intent(app, V2DevicePlayActivity.class).putExtra("ID", door));
        // The starting audio state is read rather than assumed: two clicks must flip it and then
        // restore it.
        boolean sound = live.isPlayAudioOpen();
        click(play, R.id.btn_sound);
        assertEquals(!sound, live.isPlayAudioOpen());
        click(play, R.id.btn_sound);
        assertEquals(sound, live.isPlayAudioOpen());

        // The snapshot must be at least 2048 bytes and must be announced by broadcast before the
        // recording part starts.
        click(play, R.id.btn_capture);
        File shot = waitForFile(CloudPathUtil.getCaptureDir("alice@example.com"), ".jpg");
        assertTrue(shot.length() >= 2048);
        until("capture announced", () -> newMedia(shot.getPath()));

        String recordDir = CloudPathUtil.getRecordDir("alice@example.com");
        click(play, R.id.btn_record);
        assertTrue(live.isRecording());
        // 600 ms of real time with live frames flowing lets the first clip be saved, unlike the
        // frozen clip further down.
        Thread.sleep(600);
        click(play, R.id.btn_record);
        File video = waitForFile(recordDir, ".mp4");
        until("video announced", () -> newMedia(video.getPath()));
        assertEquals(play.getString(R.string.save_video_success), Screens.toast());
        until("recording over", () -> !live.isRecording()); // the SDK clears it after its callback

        // no frame came while recording: too short, nothing kept
        video.delete();
        // The earlier mp4 is deleted so the directory can be checked for emptiness; freezing
        // StandInPlay stops frames, so the start and stop that follow get none.
        StandInPlay.frozen = true;
        click(play, R.id.btn_record);
        click(play, R.id.btn_record);
        until("too short", () -> play.getString(R.string.recording_time_is_too_short).equals(Screens.toast()));
        // list() must be empty: the clip rejected as too short leaves no file behind.
        assertEquals(0, new File(recordDir).list().length);
        assertFalse(live.isRecording());
    }

    @Test
    public void holdToTalk() throws Exception {
        // a voice: loud 16-bit samples
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Only the high byte of each little-endian 16-bit sample is set to 0x40, so every
                // sample is at least 0x4000, which is 16384, a loud level.
                for (int i = offset + 1; i < offset + size; i += 2) {
                    data[i] = 0x40;
                }
                // The source reports the whole request as read, so the recorder never gets a short
                // read.
                return size;
            }
        });
        V2DevicePlayActivity play = openLive(new Intent(app, V2DevicePlayActivity.class).putExtra("ID", door));
        StandInCamera cam = StandInServer.camera(door);
        View talk = play.findViewById(R.id.btn_intercom);
        TextView tip = (TextView) play.findViewById(R.id.intercom_state_tip);
        XmTalkView wave = (XmTalkView) play.findViewById(R.id.play_talkview);
        touch(talk, MotionEvent.ACTION_DOWN);
        // The finger stays down over 300 ms of looper time before the talk state is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Three things must hold together: the camera reports talking, it has received audio
        // bytes, and the newest entry of the talk view's history is above zero.
        until("talking", () -> cam.talking && cam.talkBytes > 0 && wave.historyValues[wave.historyValues.length - 1] > 0);
        assertEquals(View.VISIBLE, play.findViewById(R.id.play_volumcontainer).getVisibility());
        assertEquals(play.getString(R.string.release_intercom), tip.getText().toString());

        touch(talk, MotionEvent.ACTION_UP);
        until("talk over", () -> !cam.talking && play.findViewById(R.id.play_volumcontainer).getVisibility() == View.GONE);
        assertEquals(play.getString(R.string.press_intercom), tip.getText().toString());
    }

    @Test
    public void cameraControls() throws Exception {
        V2DevicePlayActivity play = openLive(new Intent(app, V2DevicePlayActivity.class).putExtra("ID", door));
        StandInCamera cam = StandInServer.camera(door);
        // a drag on the picture turns the camera
        View video = ((ViewGroup) play.findViewById(R.id.play_playcontainer)).getChildAt(0);
        // Down and up carry the same time, so the gesture is an instant swipe right by half the
        // video view's width.
        long t = SystemClock.uptimeMillis();
        video.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        video.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10 + video.getWidth() / 2, 10, 0));
        // The wait ends once the last bytes the camera received differ from "PTZ:0,0".
        until("camera turned", () -> !new String(cam.tail()).equals("PTZ:0,0"));

        click(play, R.id.ibtn_fixed_point);
        until("fixed point", () -> cam.get("setGuard") != null);
        assertEquals(XmSetIpcGurad.PTZ_OPERATION_GOTO_PRESET, cam.<XmSetIpcGurad>get("setGuard").getiCommand());

        // The LED value is read before the click, so the check holds whichever way the light
        // starts.
        int light = cam.led(false).getValue();
        click(play, R.id.btn_light);
        until("light switched", () -> cam.led(false).getValue() != light);

        click(play, R.id.btn_calibrate);
        until("calibrated", () -> play.getString(R.string.set_success).equals(Screens.toast()));
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void encryptedStreamAsksForItsPassword() throws Exception {
        XmEncryption custom = new XmEncryption();
        custom.setLevel(2);
        // The camera's stream gets level 2 encryption with the password Secret123, so the test
        // expects the password prompt.
        StandInServer.camera(door).setEncryption(custom, "", "Secret123");
        // This uses open rather than openLive, because the test expects no live frames before the
        // password is given.
        V2DevicePlayActivity play = open(V2DevicePlayActivity.class, new Intent(app, V2DevicePlayActivity.class).putExtra("ID", door));
        View prompt = play.findViewById(R.id.play_security_input_layout);
        EditText input = (EditText) play.findViewById(R.id.play_security_input);
        until("password asked", () -> prompt.getVisibility() == View.VISIBLE);
        assertEquals(play.getString(R.string.device_encryption_enter_psw), input.getHint().toString());
        // on the narrowest phone the prompt leaves Calibrate/Angle/Light in view and shows its hint whole
        View buttons = play.findViewById(R.id.ipc_calibrate_ly);
        until("laid out", () -> prompt.getHeight() > 0 && buttons.getHeight() > 0);
        // The prompt's top is at or below the buttons' bottom, so the two do not overlap
        // vertically.
        assertTrue(prompt.getTop() >= buttons.getBottom());
        // The hint's width in pixels must fit the text area, which is the view width minus the
        // total left and right padding, including any compound drawables.
        assertTrue(input.getPaint().measureText(input.getHint().toString()) <= input.getWidth() - input.getTotalPaddingLeft() - input.getTotalPaddingRight());

        input.setText("short");
        // "short" gets the format-error toast as soon as the click is handled, while "Wrong1234"
        // passes the format check and is refused later, which shows as the hint.
        click(play, R.id.security_psw_sure);
        assertEquals(play.getString(R.string.psw_format_error), Screens.toast());
        input.setText("Wrong1234");
        click(play, R.id.security_psw_sure);
        until("wrong password", () -> prompt.getVisibility() == View.VISIBLE
                && play.getString(R.string.incorrect_password).equals(input.getHint().toString()));

        input.setText("Secret123");
        click(play, R.id.security_psw_sure);
        // A fixed 600 ms of real time and one idle pass must be enough for the right password to
        // close the prompt.
        Thread.sleep(600);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, prompt.getVisibility());
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void tfRecordingsOfTheDayBefore() throws Exception {
        // two files on the TF card, yesterday
        StandInCamera cam = StandInServer.camera(door);
        // The time in seconds is taken back one day and then forward 600 s, that is, ten minutes
        // after this moment yesterday. The two 300 s files that follow join into one unbroken 600
        // s stretch.
        long first = System.currentTimeMillis() / 1000 - 86400 + 600;
        cam.record(first, 300);
        cam.record(first + 300, 300);
        V2DevicePlayActivity play = openLive(new Intent(app, V2DevicePlayActivity.class).putExtra("ID", door));
        XmTimelineView timeline = (XmTimelineView) play.findViewById(R.id.play_timeline);
        TextView day = (TextView) play.findViewById(R.id.tv_time);
        // Prev goes a day back
        today(timeline, day);
        click(play, R.id.left_btn);
        // The two files draw as a single span because they touch end to end.
        until("yesterday's recordings drawn", () -> spans(timeline).size() == 1);
        assertEquals(TimeUtils.formatDate(first * 1000), day.getText().toString());
        RectF span = spans(timeline).get(0);

        // dragged into the first file, it plays from there; the second file follows
        drag(timeline, Math.round(timeline.getWidth() / 2f - (span.left + span.width() / 4)));
        IXmPlaybackCameraCtrl tf = sys.xmGetPlaybackController();
        TextView title = (TextView) play.findViewById(R.id.tv_bar_title);
        // Reaching 90% and then dropping below 50% while TF playback continues shows that the
        // second file began after the first.
        until("first file near its end", () -> tf.isPlaying() && !live.isPlaying() && percent(title) >= 90);
        until("second file begun", () -> tf.isPlaying() && percent(title) < 50);

        // the next day is today: back to live
        click(play, R.id.right_btn);
        until("live again", () -> live.isPlaying() && !tf.isPlaying());
    }

    /** Draws the timeline (as the phone draws the screen) until its day label shows today. */
    private static void today(XmTimelineView timeline, TextView day) throws Exception {
        // Today has no recordings, so no span is drawn, and the day label must equal today's
        // formatted date.
        until("today shown", () -> spans(timeline).isEmpty() && TimeUtils.formatDate(System.currentTimeMillis()).contentEquals(day.getText()));
    }

    /** The playback position the title shows ("57%"), or -1. */
    static int percent(TextView title) {
        String t = title.getText().toString();
        // Only a whole number before "%" parses, so "57.5%" or an empty title gives -1.
        return t.matches("\\d+%") ? Integer.parseInt(t.substring(0, t.length() - 1)) : -1;
    }

    /** A finger dragged dx px across the view and lifted at rest (no fling). */
    private static void drag(View v, int dx) {
        long t = SystemClock.uptimeMillis();
        // The touch lands on the centre column, 80% of the way down the timeline.
        float x = v.getWidth() / 2f, y = v.getHeight() * 0.8f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The finger reaches its end point at 100 ms and holds the same point until 2000 ms, so at
        // UP the gesture has no speed left.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x + dx, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_MOVE, x + dx, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, x + dx, y, 0));
    }

    /** The recorded spans the timeline draws, as x ranges on its middle row. */
    static List<RectF> spans(XmTimelineView timeline) {
        List<RectF> spans = new ArrayList<>();
        // A timeline not laid out yet gives no spans, instead of a zero-size bitmap, which
        // createBitmap refuses.
        if (timeline.getWidth() == 0) {
            return spans;
        }
        Bitmap shot = Bitmap.createBitmap(timeline.getWidth(), timeline.getHeight(), Bitmap.Config.ARGB_8888);
        timeline.draw(new Canvas(shot));
        // Pixels are sampled along the row two thirds of the way down the timeline.
        int y = timeline.getHeight() * 2 / 3, from = -1;
        for (int x = 0; x <= shot.getWidth(); x++) {
            // the span colour (TF blue, cloud green) over the black strip
            int c = x < shot.getWidth() ? shot.getPixel(x, y) : 0;
            // A pixel is inside a span when green or blue exceeds red by more than 0x20. For
            // example, blue 0xC0 with red 0x20 gives 160, which is inside, while an even grey
            // gives 0, which is outside.
            boolean in = Math.max(Color.green(c), Color.blue(c)) - Color.red(c) > 0x20;
            if (in && from < 0) {
                from = x;
            } else if (!in && from >= 0) {
                // Only left and right are used; top and bottom stay 0.
                spans.add(new RectF(from, 0, x, 0));
                from = -1;
            }
        }
        return spans;
    }

    private static void touch(View v, int action) {
        long t = SystemClock.uptimeMillis();
        // The touch is at (1, 1), just inside the top-left corner, with its down time and event
        // time equal.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 1, 1, 0));
    }

    private boolean newMedia(String path) {
        // Checks every broadcast the app has sent so far; a match needs both the new-capture
        // action and the exact path in its extra.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("com.pelrelio.new_capture".equals(i.getAction()) && path.equals(i.getStringExtra("camera_capture_path"))) {
                return true;
            }
        }
        return false;
    }
}
