/*
 * Drives device binding by asking the shared binder for a device's bind state and routing each
 * outcome to a subclass handler, and runs one network-configuration worker at a time. startBind
 * only queries: the binder answers through a listener, and each answer except an error calls the
 * matching abstract handle* method, and the unbound and bound-by-other answers also record an
 * add-device action. Each begin* method first shuts down whatever worker is held, records the mode
 * code in workState, builds a worker of that mode from the shared binder, the system handle and
 * the logger, and starts it. continueWork, pauseWork and the exit* methods then act only on that
 * current worker and do nothing when none has been started.
 */
package com.nordaren.core.sys;

import android.content.Context;
import android.util.Log;

import com.xm.logger_lib.ActionTracker;
import com.xm.logger_lib.ActionType;
import com.xm.logger_lib.KeyValue;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.model.XmLinkType;
import com.nordaren.core.sysInterface.IXmBinderManager;

public abstract class BaseBinderManager extends SysBase implements BindCallback, IXmBinderManager{

    /**
     * Shared with every worker built below and used by startBind for the bind-state query.
     */
    BindBinder binder;
    private int workState = 0; // 0:初始 1：AP网络配置 2：SSID配置 3：局域网配置 4：博云配置 5：仅配置WiFi
    /**
     * Holds at most one worker; the begin* methods replace it and the control methods below
     * forward to it.
     */
    private BindWorker currentWork;

    public BaseBinderManager(BindBinder binder) {
        this.binder = binder;
    }

    @Override
    public void startBind(final String uuid) {
        // The state query runs inside the binder and the listener is invoked from there, so
        // startBind returns before any handler runs; both handler arguments receive the uuid.
        binder.getBindState(uuid, new BindBinder.BindStateListener() {
            @Override
            public void onBindBySelf() {
                logger.info("@startBind　onBindBySelf  uuid：{}-----", uuid);
                handleBindBySelf(uuid, uuid);
            }

            @Override
            public void onErr(XmErrInfo errInfo) {
                // An error is only logged; no handler is called and no action is recorded.
                logger.info("@startBind　xmGetBindState errcode:{} uuid：{}-----", errInfo.errCode, uuid);
            }

            @Override
            public void onBindByOther() {
                Log.d("XmBaseBinderM", "Bind:startBind:xmGetBindSate:onBindByOther: ");

                handleBindByOther(uuid, uuid);
                logger.info("@startBind　onBindByOther  uuid：{}-----", uuid);
                ActionTracker.updateAction(ActionType.AddDev, new KeyValue("otherbind", uuid));
            }

            @Override
            public void onUnBind() {
                logger.info("@onUnBind  uuid：{}-----", uuid);
                Log.d("XmBaseBinderM", "Bind:startBind:xmGetBindSate:onUnBind: ");
                handleUnbind(uuid, uuid);
                ActionTracker.updateAction(ActionType.AddDev, new KeyValue("canbind",  uuid));
            }
        });
    }

    protected abstract boolean handleBindBySelf(String prefix, String uuid);

    protected abstract boolean handleUnbind(String prefix, String uuid);

    protected abstract boolean handleBindByOther(String prefix, String uuid);

    @Override
    public void beginApWork(Context context, String prefix, String psw) {
        // The previous worker, of any mode, is stopped and released before currentWork is
        // replaced.
        exitAllWork();
        workState = 1;
        currentWork = new ApWork();
        currentWork.start();
    }

    @Override
    public void beginBoYunWork(Context context, String prefix, String psw) {
        exitAllWork();
        workState = 4;
        currentWork = new BoYunWork(prefix, psw, this, context, binder, xmSystem, logger);
        currentWork.start();
    }

    @Override
    public void beginJustConfigWifi(Context context, String prefix, String psw) {
        exitAllWork();
        workState = 5;
        currentWork = new SsidBindWorker(prefix, psw, XmLinkType.MixLink, this, context, binder, xmSystem, logger);
        ((SsidBindWorker)currentWork).setSkipUuidSearch(true);
        currentWork.start();
    }

    @Override
    public void beginLanWork(Context context, String prefix, String psw) {
        exitAllWork();
        workState = 3;
        currentWork = new LanBindWorker(prefix, psw, this, context, binder, xmSystem, logger);
        currentWork.start();
    }

    @Override
    public void beginWork(Context context, String prefix, String psw) {
        // Plain beginWork defaults to the mixed link type.
        beginWork(context, prefix, psw, XmLinkType.MixLink);
    }

    @Override
    public void beginWork(Context context, String prefix, String psw, XmLinkType linkType) {
        exitAllWork();
        workState = 2;
        currentWork = new SsidBindWorker(prefix, psw, linkType, this, context, binder, xmSystem, logger);
        currentWork.start();
    }

    @Override
    public void continueWork() {
        if (currentWork != null) {
            currentWork.enable();
        }
    }

    @Override
    public void exitAllWork() {
        if (currentWork != null) {
            // Stop comes before release here, unlike exitSearchWork and exitSendWork, which each
            // call only one of the two.
            currentWork.stop();
            currentWork.release();
        }
    }

    @Override
    public void exitSearchWork() {
        if (currentWork != null) {
            currentWork.release();
        }
    }

    @Override
    public void exitSendWork() {
        if (currentWork != null) {
            currentWork.stop();
        }
    }

    @Override
    public void pauseWork() {
        if (currentWork != null) {
            currentWork.disable();
        }
    }
}
