package com.nordaren.core.sys;

import android.content.Context;

import com.nordaren.core.model.XmAccount;
import com.nordaren.core.model.XmDevice;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.sysInterface.IXmSystem;
import com.nordaren.core.sysInterface.OnXmListener;
import com.nordaren.core.sysInterface.OnXmSimpleListener;

import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertTrue;

/** Drives the SDK the way the app does: the config server setting on this machine, init, login. */
public final class SdkTestSupport {
    private SdkTestSupport() {
    }

    /** Points the SDK's config server setting at this machine, as the app's host does. */
    public static Context context() {
        Context ctx = RuntimeEnvironment.getApplication();
        ctx.getSharedPreferences("__XM_SDK_SPPELRELIO", 0).edit()
                .putString("__XM_SDK_IP_SP", "{\"webcn\":\"127.0.0.1:9\",\"weben\":\"127.0.0.1:9\"}").commit();
        return ctx;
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

    public static XmAccount login(IXmSystem sys, String user, String psw) throws Exception {
        sys.xmLogout();
        Result<XmAccount> r = new Result<XmAccount>();
        sys.xmLogin(user, psw, r);
        return r.await().value;
    }

    public static List<XmDevice> devices(IXmSystem sys) throws Exception {
        Result<List<XmDevice>> r = new Result<List<XmDevice>>();
        sys.xmGetDeviceList(r);
        return r.await().value;
    }
}
