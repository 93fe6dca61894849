package com.pelrelio.host;

import android.support.v4.content.FileProvider;

import com.nordaren.core.netconfig.NetConfigManager;
import com.nordaren.core.sys.XmSysApi;
import com.nordaren.core.sys.XmSystemImpl;
import com.nordaren.core.util.CacheStore;
import com.nordaren.standin.StandInPlay;
import com.nordaren.standin.StandInServer;
import com.nordaren.utils.toast.ToastFactory;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.db.DatabaseHelper;
import com.pelrelio.linkconfig.CachedLinkConfig;
import com.pelrelio.monitor.MonitorFactory;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Map;

/**
 * Robolectric runs this before every test, before it creates the Application (it is listed in
 * META-INF/services): what the app, the SDK and the stand-ins keep in statics goes back to what a
 * new app process meets, so no test sees what an earlier one left: the SDK (and its binder, its
 * config store and country) and the DAO's database helper and the link config are made anew, the toast kind is chosen
 * anew, the monitors and the file
 * provider's roots are forgotten (the SDK of the test before is signed out first, as its threads
 * live on), and the stand-in server, its cameras and IoT devices are back to
 * their seed data. SharedPreferences and files are new for every test already (Robolectric).
 */
public class NewProcess implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        try {
            XmSystemImpl old = (XmSystemImpl) get(XmSystemImpl.class, "instance");
            if (old != null) { // its threads outlive the test: they stop talking to the stand-in
                StandInServer.distributor = null; // its events reach no one
                old.xmIotLogout();
                old.xmLogout();
            }
            set(XmSystemImpl.class, "instance", null);
            Constructor<NetConfigManager> config = NetConfigManager.class.getDeclaredConstructor();
            config.setAccessible(true);
            set(NetConfigManager.class, "instance", config.newInstance());
            set(CacheStore.class, "prefs", null);
            set(ToastFactory.class, "compatState", -1);
            set(DatabaseHelper.class, "instance", null);
            set(BaseActivity.class, "startedCount", 0);
            set(CachedLinkConfig.class, "instance", null);
            ((Map<?, ?>) get(MonitorFactory.class, "monitors")).clear();
            ((Map<?, ?>) get(FileProvider.class, "sCache")).clear();
            ((Map<?, ?>) get(XmSysApi.class, "controllers")).clear();
            StandInServer.reset();
            StandInPlay.frozen = false;
            StandInPlay.glModel = null;
            StandInPlay.glRegion = null;
        } catch (Exception e) {
            throw new IllegalStateException("new process state", e);
        }
    }

    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static Object get(Class<?> c, String name) throws Exception {
        return field(c, name).get(null);
    }

    private static void set(Class<?> c, String name, Object value) throws Exception {
        field(c, name).set(null, value);
    }
}
