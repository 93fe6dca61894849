/*
 * Runs the SDK under Robolectric against the test server through SdkTestSupport. The tests cover
 * init by country, login and the device list, a camera setting read back after a new login,
 * refusal of a second call while one runs, verification-code limits, talk, and logout listeners.
 * Each test calls init and login itself on the shared XmSystemImpl instance. The helpers online,
 * onlineCamera and requestCode wrap callbacks in Result and wait on them.
 */
package com.nordaren.core.sys;

import android.os.Looper;

import com.nordaren.core.event.XmSysEvent;
import com.nordaren.core.model.XmAccount;
import com.nordaren.core.model.XmDevice;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.model.XmTimezone;
import com.nordaren.core.sysInterface.IXmAccountManager;
import com.nordaren.core.sysInterface.IXmInfoManager;
import com.nordaren.core.sysInterface.IXmSysEventDistributor;
import com.nordaren.core.sysInterface.IXmSystem;
import com.nordaren.core.sysInterface.IXmTalkManager;
import com.nordaren.core.sysInterface.OnXmSimpleListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static com.nordaren.core.sys.SdkTestSupport.Result;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class XmSystemImplTest {

    @Test
    public void initByCountryParsesTheServerCode() throws Exception {
        // The server code for a country comes through a callback; for DE the test server is
        // expected to answer fr.
        IXmSystem sys = SdkTestSupport.init("DE");
        Result<String> code = new Result<String>();
        sys.xmParseCountryCodeToServerCode(SdkTestSupport.context(), "DE", code);
        assertEquals("fr", code.await().value);
    }

    @Test
    public void loginLoadsTheAccountsCameras() throws Exception {
        IXmSystem sys = SdkTestSupport.init("US");
        XmAccount acc = SdkTestSupport.login(sys, "alice@example.com", "alice-pass-1");
        assertNotNull(acc);
        List<XmDevice> list = SdkTestSupport.devices(sys);
        assertEquals(2, list.size());
        // The list order isn't fixed, so the front door is picked by name and the garage is
        // whichever entry is left.
        XmDevice door = list.get(0).getmName().equals("Front door") ? list.get(0) : list.get(1);
        XmDevice garage = door == list.get(0) ? list.get(1) : list.get(0);
        assertEquals("Front door", door.getmName());
        assertEquals("Garage", garage.getmName());
        // Online means the online-state callback ended without an error; the door camera answers
        // and the garage one doesn't.
        assertTrue(online(sys, door.getmCameraId()));
        assertFalse(online(sys, garage.getmCameraId()));
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        IXmSystem sys = SdkTestSupport.init("US");
        // Logs out first, as SdkTestSupport.login does; a refused login calls onErr, leaving value
        // null and err set, here with code 104.
        sys.xmLogout();
        Result<XmAccount> r = new Result<XmAccount>();
        sys.xmLogin("alice@example.com", "not-her-password", r);
        assertNull(r.await().value);
        assertEquals(104, r.err.errCode);
    }

    @Test
    public void cameraSettingIsReadBack() throws Exception {
        IXmSystem sys = SdkTestSupport.init("US");
        SdkTestSupport.login(sys, "alice@example.com", "alice-pass-1");
        // The setting is written to a camera, so the first one that answers as online is used.
        int cam = onlineCamera(sys);
        IXmInfoManager info = sys.xmGetInfoManager(cam);
        XmTimezone zone = new XmTimezone();
        // Any zone type serves; 7 is what the read after the new login must return.
        zone.setZoneType(7);
        Result<Void> set = new Result<Void>();
        info.xmSetTimezoneType(set, zone);
        assertNull(set.await().err);
        // A fresh manager after logout/login reads the camera, not the cache.
        SdkTestSupport.login(sys, "alice@example.com", "alice-pass-1");
        Result<XmTimezone> get = new Result<XmTimezone>();
        sys.xmGetInfoManager(cam).xmGetTimezoneType(get);
        assertEquals(7, get.await().value.getZoneType());
    }

    @Test
    public void secondCallWhileOneRunsIsRefused() throws Exception {
        IXmSystem sys = SdkTestSupport.init("US");
        SdkTestSupport.login(sys, "alice@example.com", "alice-pass-1");
        IXmInfoManager info = sys.xmGetInfoManager(onlineCamera(sys));
        final CountDownLatch release = new CountDownLatch(1);
        final CountDownLatch firstDone = new CountDownLatch(1);
        XmTimezone zone = new XmTimezone();
        zone.setZoneType(3);
        // The first call's onSuc blocks on release, holding that call open while the second is
        // made; xmSetTimezoneType returns true when it accepts a call.
        assertTrue(info.xmSetTimezoneType(new OnXmSimpleListener() {
            @Override
            public void onSuc() {
                try {
                    release.await(20, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
                firstDone.countDown();
            }

            @Override
            public void onErr(XmErrInfo e) {
                firstDone.countDown();
            }
        }, zone));
        Result<Void> second = new Result<Void>();
        // The refused call returns false and still reports through onErr, with code 500001.
        assertFalse(info.xmSetTimezoneType(second, zone));
        assertEquals(500001, second.await().err.errCode);
        // Releases the first callback and waits for it, so its thread isn't left blocked after the
        // test.
        release.countDown();
        assertTrue(firstDone.await(20, TimeUnit.SECONDS));
    }

    @Test
    public void failedCodeRequestLeavesAnotherAccountsLimitCountingDown() throws Exception {
        IXmSystem sys = SdkTestSupport.init("US");
        IXmAccountManager acc = sys.xmGetAccountManager();
        // The first request for the other account must succeed, which starts its limit.
        assertNull(requestCode(acc, "dave@example.com").err);
        // the stand-in refuses an empty name
        assertNotNull(requestCode(acc, "").err);
        // dave's 90 s limit runs out, so he can ask again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(91));
        // Looper time has moved 91 s, past the 90 s limit, so the same account is accepted again.
        assertNull(requestCode(acc, "dave@example.com").err);
    }

    @Test
    public void talkBegunWithoutListenerOpens() throws Exception {
        IXmSystem sys = SdkTestSupport.init("US");
        SdkTestSupport.login(sys, "alice@example.com", "alice-pass-1");
        IXmTalkManager talk = sys.xmGetTalkManager(onlineCamera(sys));
        // A null listener is passed to both begin and end, and the volume callback does nothing;
        // the state changes on the main looper, hence idleUntil.
        assertTrue(talk.xmBeginTalk(null, volume -> { }));
        SdkTestSupport.idleUntil("talk opened", () -> talk.getCurState() == IXmTalkManager.TalkState.Opened);
        assertTrue(talk.xmEndTalk(null));
        SdkTestSupport.idleUntil("talk closed", () -> talk.getCurState() == IXmTalkManager.TalkState.NoOpen);
    }

    /** Asks for a code, again while the last request's task is still ending ("task already running"). */
    private static Result<Void> requestCode(IXmAccountManager acc, String user) throws Exception {
        // Retries only while the error is 500001, at most 50 times after the first try and 20 ms
        // apart; a success, another error or the 51st result is returned as it is.
        for (int i = 0; ; i++) {
            Result<Void> r = new Result<Void>();
            acc.xmGetVerifycode(user, r);
            if (r.await().err == null || r.err.errCode != 500001 || i == 50) return r;
            Thread.sleep(20);
        }
    }

    @Test
    public void aListenerLeavingOnLogoutDoesNotHideTheLogoutFromTheNext() throws Exception {
        IXmSystem sys = SdkTestSupport.init("US");
        SdkTestSupport.login(sys, "alice@example.com", "alice-pass-1");
        final IXmSysEventDistributor events = sys.xmGetSysEventDistributor();
        final String[] told = new String[1];
        // This listener unregisters itself while the logout is being dispatched; the second
        // listener must still be called.
        events.registerOnLogoutedListener(new XmSysEvent.LogoutedListener() {
            @Override
            public void onLogouted(String account, String raw) {
                events.unregisterOnLogoutedListener(this);
            }
        });
        events.registerOnLogoutedListener(new XmSysEvent.LogoutedListener() {
            @Override
            public void onLogouted(String account, String raw) {
                told[0] = account;
            }
        });
        // told is checked right after xmLogout returns, so the listeners are expected to run
        // within that call.
        sys.xmLogout();
        assertEquals("alice@example.com", told[0]);
    }

    /**
     * A camera is online when xmGetOnlineState's callback ends without an error.
     */
    private static boolean online(IXmSystem sys, int cam) throws Exception {
        Result<Void> r = new Result<Void>();
        sys.xmGetOnlineState(cam, r);
        return r.await().err == null;
    }

    /**
     * Returns the first device in the current list that answers as online; fails the test when
     * none does.
     */
    private static int onlineCamera(IXmSystem sys) throws Exception {
        for (XmDevice d : SdkTestSupport.devices(sys)) {
            if (online(sys, d.getmCameraId())) return d.getmCameraId();
        }
        throw new AssertionError("no online camera");
    }
}
