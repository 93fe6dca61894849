package com.nordaren.core.sys;

import android.content.Context;

import com.nordaren.core.model.XmDevice;
import com.nordaren.core.sysInterface.IXmExtraBinderManager;
import com.nordaren.core.sysInterface.IXmOnLanSearchDevListener;
import com.nordaren.core.sysInterface.OnXmSimpleListener;
import com.nordaren.utils.ThreadLog;
import com.nordaren.utils.task.TaskExecutor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * LAN camera search. While searching, the LAN is probed once a second and every camera that
 * answers is passed to each listener, so one camera is reported many times. Begin and end report
 * to their listener on the caller's thread; hits arrive on the search thread. A search goes on
 * until each caller that began it has ended it; callers are told apart by the top-level class
 * their listener is declared in (each call passes a new listener).
 */
public class ExtraBinderManager extends SysBase implements IXmExtraBinderManager {

    private final List<IXmOnLanSearchDevListener> listeners = new ArrayList<IXmOnLanSearchDevListener>();
    private volatile boolean searching = false;
    private final Set<String> callers = new HashSet<String>();
    private TaskExecutor.TaskFuture searchTask = null;

    @Override
    public synchronized boolean xmBeginSearchDevInLan(Context context, OnXmSimpleListener listener) {
        // A search already running, or one ended but not yet left its loop, is kept going.
        callers.add(caller(listener));
        searching = true;
        if (searchTask == null || searchTask.isDone()) {
            searchTask = TaskExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    ThreadLog.log("xmBeginSearchDevInLan thread");
                    while (searching) {
                        List<XmDevice> devs = sysApi.native_xmSearchLanDevice();
                        if (devs != null) {
                            for (XmDevice dev : devs) {
                                notifyListeners(dev);
                            }
                        }
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
        if (listener != null) listener.onSuc();
        return true;
    }

    @Override
    public synchronized boolean xmEndSearchDev(OnXmSimpleListener listener) {
        callers.remove(caller(listener));
        searching = !callers.isEmpty();
        if (listener != null) listener.onSuc();
        return true;
    }

    private static String caller(OnXmSimpleListener listener) {
        return listener == null ? "" : listener.getClass().getName().replaceAll("\\$.*", "");
    }

    @Override
    public void xmAddLanSearchListener(IXmOnLanSearchDevListener listener) {
        synchronized (listeners) {
            if (listener != null && !listeners.contains(listener)) listeners.add(listener);
        }
    }

    @Override
    public void xmRemoveLanSearchListener(IXmOnLanSearchDevListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    @Override
    public boolean xmIsLanSearching() {
        return searching;
    }

    private void notifyListeners(XmDevice dev) {
        List<IXmOnLanSearchDevListener> copy;
        synchronized (listeners) {
            copy = new ArrayList<IXmOnLanSearchDevListener>(listeners);
        }
        for (IXmOnLanSearchDevListener l : copy) {
            l.onSearchedLanDev(dev);
        }
    }
}
