package com.nordaren.core.sys;

import android.content.Context;
import android.os.Looper;

import com.nordaren.core.model.XmAccount;
import com.nordaren.core.netconfig.NetConfigManager;
import com.nordaren.core.netconfig.SharedPrefConfigStore;
import com.nordaren.core.model.XmDevice;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.sysInterface.IXmSystem;
import com.nordaren.core.sysInterface.OnXmListener;
import com.nordaren.core.sysInterface.OnXmSimpleListener;
import com.nordaren.standin.ConfigServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

/** Drives the SDK the way the app does: the config server setting on this machine, init, login. */
public final class SdkTestSupport {
    private SdkTestSupport() {
    }

    /** Points the SDK's config server setting at this machine, as the app's host does. */
    public static Context context() {
        Context ctx = RuntimeEnvironment.getApplication();
        if (!ctx.getSharedPreferences("__XM_SDK_SPPELRELIO", 0).contains("__XM_SDK_IP_SP")) // else configServer() set it
            ctx.getSharedPreferences("__XM_SDK_SPPELRELIO", 0).edit()
                    .putString("__XM_SDK_IP_SP", "{\"webcn\":\"127.0.0.1:9\",\"weben\":\"127.0.0.1:9\"}").commit();
        // the app's own link config (announcements, upgrade notes) likewise
        if (!ctx.getSharedPreferences("__NotifyNetConfigSp__PELRELIO", 0).contains("__notify_link_ip__"))
            ctx.getSharedPreferences("__NotifyNetConfigSp__PELRELIO", 0).edit()
                .putString("__notify_link_ip__", "{\"webcn\":\"127.0.0.1:9\",\"weben\":\"127.0.0.1:9\"}").commit();
        return ctx;
    }

    /** Starts the stand-in config server (trusted by this JVM) and points the SDK's and the app's link setting at it. */
    public static Context configServer() throws Exception {
        String ip = "{\"webcn\":\"" + ConfigServer.start() + "\",\"weben\":\"" + ConfigServer.start() + "\"}";
        ConfigServer.trust();
        RuntimeEnvironment.getApplication().getSharedPreferences("__XM_SDK_SPPELRELIO", 0).edit().putString("__XM_SDK_IP_SP", ip).commit();
        RuntimeEnvironment.getApplication().getSharedPreferences("__NotifyNetConfigSp__PELRELIO", 0).edit().putString("__notify_link_ip__", ip).commit();
        return context();
    }

    /** The SDK as at a new process start: not initialised, no country's config fetched yet. */
    public static void uninit() throws Exception {
        Field inited = XmSystemImpl.class.getDeclaredField("inited");
        inited.setAccessible(true);
        inited.set(XmSystemImpl.getInstance(), false);
        Field store = NetConfigManager.class.getDeclaredField("store"), country = SharedPrefConfigStore.class.getDeclaredField("country");
        store.setAccessible(true);
        country.setAccessible(true);
        country.set(store.get(NetConfigManager.getInstance()), null);
    }

    /** Collects one callback's outcome. */
    public static class Result<T> implements OnXmListener<T>, OnXmSimpleListener {
        public final CountDownLatch done = new CountDownLatch(1);
        public volatile T value;
        public volatile XmErrInfo err;

        @Override
        public void onSuc(T t) {
            value = t;
            done.countDown();
        }

        @Override
        public void onSuc() {
            done.countDown();
        }

        @Override
        public void onErr(XmErrInfo e) {
            err = e;
            done.countDown();
        }

        public Result<T> await() throws InterruptedException {
            assertTrue("no callback", done.await(20, TimeUnit.SECONDS));
            return this;
        }
    }

    public static IXmSystem init(String country) throws Exception {
        IXmSystem sys = XmSystemImpl.getInstance();
        Result<Void> r = new Result<Void>();
        sys.xmInit(context(), country, r);
        assertTrue("init failed: " + r.await().err, r.err == null && sys.isInited());
        return sys;
    }

    /** A login right after another can find the SDK still ending the last one's device fetch ("task already running"): it is tried again. */
    public static XmAccount login(IXmSystem sys, String user, String psw) throws Exception {
        for (int i = 0; ; i++) {
            sys.xmLogout();
            Result<XmAccount> r = new Result<XmAccount>();
            sys.xmLogin(user, psw, r);
            if (r.await().value != null || i == 50) return r.value;
            Thread.sleep(20);
        }
    }

    /** Logs in to the camera server and, as the app's login does next, to the IoT server (lamps, sockets). */
    public static XmAccount iotLogin(IXmSystem sys, String user, String psw) throws Exception {
        login(sys, user, psw);
        sys.xmIotLogout();
        Result<Void> init = new Result<Void>();
        assertTrue("no IoT server", sys.xmIotInit(context(), "", init));
        assertTrue("IoT init failed: " + init.await().err, init.err == null);
        Result<XmAccount> r = new Result<XmAccount>();
        sys.xmIotLogin(user, psw, null, 0, r);
        return r.await().value;
    }

    /** Runs the main looper until cond holds (SDK tasks and AsyncTasks work on real threads); fails after 10 s. */
    public static void idleUntil(String what, BooleanSupplier cond) throws InterruptedException {
        // counted, not timed: Robolectric's clock stands still in PAUSED mode
        for (int i = 0; ; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            assertTrue("timed out: " + what, i < 500);
            Thread.sleep(20);
        }
    }

    /**
     * Signs in to the managing server as the SDK's MgrMonitor does after a login; its 1 s retry
     * guard reads the looper clock, which Robolectric restarts for every test.
     */
    public static void mgrSignIn(IXmSystem sys) throws Exception {
        Result<Void> r = new Result<Void>();
        // The SDK's own sign-in may run at the same time: then this one is refused as running, or
        // answers nothing when that one connected in between.
        if (!sys.isXmMgrConnected()) ((XmSystemImpl) sys).signInMgr(r);
        for (int i = 0; !sys.isXmMgrConnected(); i++) {
            assertTrue("mgr sign-in failed: " + r.err, r.err == null || r.err.errCode == 500001);
            assertTrue("mgr sign-in: no connection", i < 1000);
            Thread.sleep(20);
        }
    }

    public static List<XmDevice> devices(IXmSystem sys) throws Exception {
        Result<List<XmDevice>> r = new Result<List<XmDevice>>();
        sys.xmGetDeviceList(r);
        return r.await().value;
    }
}
