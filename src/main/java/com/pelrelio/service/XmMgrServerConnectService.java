/*
 * Keeps trying to sign back in to the mgr server after the connection drops, as a started service
 * with no binding. It registers itself as a connect-state listener in onCreate and unregisters in
 * onDestroy. A disconnect records the time and starts signIn, which retries once a second on each
 * failed attempt. When a disconnect has lasted 60 seconds without reconnecting, it sends a timeout
 * broadcast instead of signing in.
 */
package com.pelrelio.service;

import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.pelrelio.base.BaseService;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.sys.XmSystemImpl;
import com.nordaren.core.sysInterface.IXmSystem;
import com.nordaren.core.sysInterface.OnXmMgrConnectStateChangeListener;
import com.nordaren.core.sysInterface.OnXmSimpleListener;
import com.nordaren.utils.handler.WeakHandler;

/**
 * 当连接mgr server失败时，保持尝试连接的服务
 */
public class XmMgrServerConnectService extends BaseService implements OnXmMgrConnectStateChangeListener {
    /**
     * Retries are posted through this handler so they run one second after a failed sign-in.
     */
    private WeakHandler<XmMgrServerConnectService> handler = new WeakHandler<>(this);
    private IXmSystem system;
    /**
     * Time of the most recent disconnect in milliseconds, or 0 while connected or after a
     * successful sign-in; 0 disables the timeout check in signIn.
     */
    private long                                   disconnectTime     = 0;
    /**
     * Time of the last sign-in attempt, used to drop calls that arrive less than a second after
     * it.
     */
    private long                                   lastAttemptTime    = 0;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onChange(boolean isConnected) {
        if (!isConnected) {
            /**
             * 当监测到 mgr 断开的时候 记录断开时间，60 秒后仍未连接成功则发出超时广播
             */
            disconnectTime = System.currentTimeMillis();
            // Only an account that exists and is not local is signed in again; otherwise only the
            // disconnect time is recorded.
            if (system.xmGetCurAccount() != null && !system.xmGetCurAccount().isLocal()){
                signIn();
            }
        } else {
            disconnectTime = 0;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        system = XmSystemImpl.getInstance();
        system.registerOnMgrConnectChangeListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        system.unregisterOnMgrConnectChangeListener(this);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    private void signIn() {
        /**
         * 当在 1秒内重复执行登录命令 则忽略执行
         */
        if (System.currentTimeMillis() - lastAttemptTime < 1000) {
            return;
        }
        // Set before the timeout check so that a call ending in the broadcast also counts as an
        // attempt.
        lastAttemptTime = System.currentTimeMillis();
        /*断开连接超过 60 秒仍没能连接成功则发送超时广播*/
        if (disconnectTime != 0 && !system.isXmMgrConnected() && System.currentTimeMillis() - disconnectTime >= 60000) {
            sendBroadcast(new Intent("com.pelrelio.mgr.connect.outtime"));
            // No retry is scheduled here, so the broadcast ends the retry chain. For example,
            // after a disconnect at T, failed attempts repeat about every second until an attempt
            // at or after T+60s finds the link still down.
            return;
        }
        /* 进行重新登录 */
        system.xmMgrSignin(new OnXmSimpleListener() {
            @Override
            public void onErr(XmErrInfo errInfo) {
                // Each failure schedules exactly one new attempt, so there is one retry chain per
                // failing sign-in.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        signIn();
                    }
                }, 1000);
            }

            @Override
            public void onSuc() {
                disconnectTime = 0;
            }
        });
    }
}
