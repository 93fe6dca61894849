/*
 * Covers a fisheye camera's display models in the live view and the 360 panorama flow, on a
 * 360x760 dp screen with native graphics. Each test logs in, either with the ROOM camera's own
 * account or with the default account in the refusal case, and tearDown logs out. The panorama
 * test walks from the play screen to the union page, the shake page and the picture page through
 * Screens.next, each step taking the activity the previous page started.
 */
package com.pelrelio.activity.photo;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nordaren.core.sys.XmSystemImpl;
import com.nordaren.standin.StandInServer;
import com.pelrelio.R;
import com.pelrelio.activity.alarm.Screens;
import com.pelrelio.activity.play.V2DevicePlayActivity;
import com.pelrelio.myutil.path.CloudPathUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import standin.shadows.ShadowXmGLNative;

import static com.pelrelio.activity.play.V2DevicePlayActivityTest.hardDecoding;
import static com.pelrelio.activity.play.V2DevicePlayActivityTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Dora's fisheye shake camera: display models in the live view, the 360 panorama from there. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE) // Android's BitmapFactory.decodeResource, which gives null for a colour
public class PanoramaTest {
    private static final String ROOM = "C0A1B2C3D4E5";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Looked up once for each test instance. The id goes into intents and into the panorama file
     * name.
     */
    private final int room = StandInServer.camera(ROOM).id;

    @Before
    public void setUp() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        hardDecoding();
    }

    @After
    public void tearDown() {
        Screens.logout();
    }

    private V2DevicePlayActivity live() throws Exception {
        // This account and camera differ from the default login, so the tests here that use live
        // rely on this call, not on a login in setUp.
        Screens.login("dora@example.com", "dora-pass-1", ROOM);
        V2DevicePlayActivity play = Screens.open(V2DevicePlayActivity.class, new Intent(app, V2DevicePlayActivity.class).putExtra("ID", room));
        // Waits for the SDK's real-play controller, so the video view and its renderer exist
        // before the tests reach into them.
        until("live", () -> XmSystemImpl.getInstance().xmGetRealplayController().isPlaying());
        return play;
    }

    @Test
    public void displayModelSwitch() throws Exception {
        V2DevicePlayActivity play = live();
        until("display models offered", () -> play.findViewById(R.id.play_model_ly).getVisibility() == View.VISIBLE);
        Object video = ((ViewGroup) play.findViewById(R.id.play_playcontainer)).getChildAt(0);
        // Reaches through the first child's renderer field to its nativeRenderer by reflection and
        // takes that object's shadow, whose displayModel holds the last model the app set.
        ShadowXmGLNative gl = Shadow.extract(ReflectionHelpers.getField(ReflectionHelpers.getField(video, "renderer"), "nativeRenderer"));
        play.findViewById(R.id.btn_play_model_switch).performClick();
        // Each click on the switch moves to the next model: 1 after the first click, 2 after the
        // second.
        assertEquals(1, gl.displayModel);
        play.findViewById(R.id.btn_play_model_switch).performClick();
        assertEquals(2, gl.displayModel);
    }

    @Test
    public void panoramaFromThePlayScreen() throws Exception {
        V2DevicePlayActivity play = live();
        play.findViewById(R.id.btn_union360).performClick();
        GotoUnionActivity union = Screens.next(play, GotoUnionActivity.class);
        union.findViewById(R.id.btn_finish).performClick();
        V2ShakeMashineActivity shake = Screens.next(union, V2ShakeMashineActivity.class);
        // Stitching ends when the shake page starts the next activity, so the test polls for a
        // started intent rather than a view.
        until("stitched", () -> shadowOf(shake).peekNextStartedActivity() != null);
        ShowUnionPicActivity pic = Screens.next(shake, ShowUnionPicActivity.class);
        BitmapDrawable shown = (BitmapDrawable) ((ImageView) pic.findViewById(R.id.problem_pic)).getDrawable();
        // the 15 sub pictures (the main stream's 1280 wide) side by side, kept with the captures
        assertEquals(15 * 1280, shown.getBitmap().getWidth());
        // Saved in the capture folder as the camera id followed by ptz.jpg.
        assertTrue(new File(CloudPathUtil.getCaptureDir("dora@example.com"), room + "ptz.jpg").exists());
    }

    @Test
    public void aCameraWithoutTheFeatureIsRefused() throws Exception {
        Screens.login();
        int door = StandInServer.camera(Screens.DOOR).id;
        // Opened directly with the door camera's id and the union type extra, skipping the play
        // screen.
        V2ShakeMashineActivity shake = Screens.open(V2ShakeMashineActivity.class, new Intent(app, V2ShakeMashineActivity.class)
                .putExtra("device_camera_id", door).putExtra("shakemashine_union_type", 101));
        // the SDK's refusal is told, not an error left from before (the garage's "offline")
        assertTrue(shake.isFinishing());
        // The expected toast is the generic operate_err text.
        assertEquals(shake.getString(R.string.operate_err), Screens.toast());
    }
}
