/*
 * Keeps the Mgr signalling connection alive for a non-local current account between start and
 * stop. It reacts to drops reported by the shared XmSystemImpl and to Wi-Fi and connectivity
 * broadcasts. A reported drop starts sign-in attempts spaced at least one second apart, and each
 * failure triggers a retry. Once the link has been down 60 s, or sign-in fails with error 1203, it
 * sends the timeout broadcast instead and stops retrying. Network broadcasts only disconnect,
 * leaving reconnection to the drop listener; the registered flag ends pending retries after stop.
 */
package com.nordaren.core.sys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.nordaren.core.log.TraceLogger;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.sysInterface.OnXmMgrConnectStateChangeListener;
import com.nordaren.core.sysInterface.OnXmSimpleListener;
import com.nordaren.utils.DeviceInfo;
import com.nordaren.utils.handler.WeakHandler;
import com.nordaren.utils.log.LogUtil;

/**
 * Mgr信令连接状态监听
 */
public class MgrMonitor {

    private Context context;
    private DeviceInfo netStateHelper;
    private XmSystemImpl xmManager;
    /**
     * True between start and stop; every delayed retry checks it before calling connectMgr.
     */
    private boolean registered=false;

    private MgrNetReceiver netReceiver;

    private WeakHandler<MgrMonitor> handler;

    public MgrMonitor(Context context){
        netReceiver=new MgrNetReceiver();
        this.context=context;
        netStateHelper=new DeviceInfo(this.context);
        xmManager=(XmSystemImpl)XmSystemImpl.getInstance();
        handler=new WeakHandler<>(this, Looper.getMainLooper());
    }

    /**
     * A drop records its time and reconnects only when a current account exists and is not local;
     * a restored link clears the timestamp.
     */
    private OnXmMgrConnectStateChangeListener connectStateListener=new OnXmMgrConnectStateChangeListener() {
        @Override
        public void onChange(boolean isNetWorkOk) {
            TraceLogger.log("AAAAA XmMgrMonitor->OnXmMgrConnectStateChangeListener-> "+ isNetWorkOk);
            LogUtil.debug("123456","mgr onChange:"+isNetWorkOk);
            if(!isNetWorkOk){
                lastDisconnectTime=System.currentTimeMillis();
                if(xmManager.xmGetCurAccount()!=null&&!xmManager.xmGetCurAccount().isLocal())
                    connectMgr();
            }else{
                lastDisconnectTime=0;
            }
        }
    };

    /**
     * Zero while connected; otherwise the time of the latest reported drop, measured against the
     * 60 s limit.
     */
    private long lastDisconnectTime=0;
    /**
     * Time of the last attempt that passed the 1000 ms spacing check.
     */
    private long lastConnectAttemptTime=0;
    /**
     * Set while a deferred attempt is queued, so repeated early calls share one posted retry.
     * Calls at elapsed 300 ms and 600 ms post a single retry 700 ms out, and the second call is
     * dropped.
     */
    private boolean retryPending=false;

    private void connectMgr(){
        // Attempts within 1000 ms of the previous one are deferred until 1000 ms have passed. The
        // 1000 ms retry below never lands closer than that to its own attempt.
        long elapsed=System.currentTimeMillis()-lastConnectAttemptTime;
        if(elapsed<1000){
            if(!retryPending){
                retryPending=true;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared before retrying, so a later early call can queue its own
                        // deferral.
                        retryPending=false;
                        // Nothing is attempted once stop has run.
                        if(registered){
                            connectMgr();
                        }
                    }
                },1000-elapsed);
            }
            return;
        }
        lastConnectAttemptTime=System.currentTimeMillis();
        // After 60 s down the attempt becomes a timeout report. For example, with a drop at t=0
        // and failures retried every ~1 s, the attempt near t=60 s broadcasts and returns without
        // signing in, so the retry chain ends.
        if(lastDisconnectTime!=0
                &&!xmManager.isXmMgrConnected()
                &&System.currentTimeMillis()-lastDisconnectTime>=60*1000){
            //断开超过60s则发送超时广播
            context.sendBroadcast(new Intent("com.pelrelio.mgr.connect.outtime"));
            return;
        }
        LogUtil.debug("123456","mgr connectMgr");
        xmManager.signInMgr(new OnXmSimpleListener() {
            @Override
            public void onErr(XmErrInfo errInfo) {
                TraceLogger.log("AAAAA XmMgrMonitor->connectMgr->xmMgrSigninOld->onErr");
                // Error 1203 is handled like the 60 s timeout: broadcast and no retry.
                if(errInfo.errCode==1203){
                    context.sendBroadcast(new Intent("com.pelrelio.mgr.connect.outtime"));
                    return;
                }
                //1s后重连
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(registered){
                            connectMgr();
                        }
                    }
                },1000);
            }

            @Override
            public void onSuc() {
                TraceLogger.log("AAAAA XmMgrMonitor->connectMgr->xmMgrSigninOld->onSuc");
                // Clearing the timestamp restarts the 60 s window for the next drop.
                lastDisconnectTime=0;
            }
        });
    }

    /**
     * Registers the manager listener and the broadcast receiver, then enables retries; pair with
     * stop.
     */
    public  void start(){
        xmManager.registerOnMgrConnectChangeListener(this.connectStateListener);
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction("android.net.wifi.STATE_CHANGE");
        myIntentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        myIntentFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        context.registerReceiver(netReceiver,myIntentFilter);
        registered=true;
    }

    /**
     * Repeated stop calls skip the unregister calls.
     */
    public void stop(){
        if(registered){
            xmManager.unregisterOnMgrConnectChangeListener(this.connectStateListener);
            context.unregisterReceiver(netReceiver);
        }
        registered=false;
    }

    /**
     * Last-seen states from broadcasts: 0 not yet seen, 1 connected or enabled, 2 disconnected or
     * disabled.
     */
    private int wifiState=0;
    private int mobileState=0;
    private int wifiChangeState=0;
    private class MgrNetReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent.getAction().equals("android.net.wifi.STATE_CHANGE")) {
                LogUtil.error("NetWorkChange","==CHANGED_ACTION=== "+netStateHelper.isWifiConnected()+" "+ netStateHelper.isMobileConnected());

                if(netStateHelper.isWifiConnected()){
                    //wifi 之前是关的,现在是开的
                    if(wifiState==2&&mobileState==1){
                        xmManager.disconnectMgr();
                    }
                    wifiState=1;
                }else{
                    // Wi-Fi lost after having been connected.
                    if(wifiState==1){
                        xmManager.disconnectMgr();
                    }
                    wifiState=2;
                }

                if(netStateHelper.isMobileConnected()){
                    mobileState=1;
                }else{
                    // Mobile lost after having been connected.
                    if(mobileState==1){
                        xmManager.disconnectMgr();
                    }
                    mobileState=2;
                }

            }else if(intent.getAction().equals("android.net.wifi.WIFI_STATE_CHANGED")){
                LogUtil.error("NetWorkChange","==WIFI_STATE_CHANGED_ACTION=== "+netStateHelper.isWifiEnabled()+" "+ netStateHelper.getWifiState());
                if(netStateHelper.isWifiEnabled()){
                    wifiChangeState=1;
                }else{
                    if(wifiChangeState==1){
                        xmManager.disconnectMgr();
                    }
                    wifiChangeState=2;
                }
            }else if(intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                boolean isMobile = false;
                boolean isWifi = false;
                //获取mobile连接网络信息
                NetworkInfo tm = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                //获取wifi连接网络信息
                NetworkInfo wi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                // isWifi and isMobile mean disconnected: each is true when its network info is
                // null, DISCONNECTED or UNKNOWN.
                if (wi == null || (wi.getState() == NetworkInfo.State.DISCONNECTED || wi.getState() == NetworkInfo.State.UNKNOWN)) {
                    isWifi = true;
                }

                if (tm == null || (tm.getState() == NetworkInfo.State.DISCONNECTED || tm.getState() == NetworkInfo.State.UNKNOWN)) {
                    isMobile = true;
                }
                LogUtil.error("NetWorkChange","===xmMgrDisconnectOld isWifiDisconnected:" + isWifi + " isMobileDisconnected:" + isMobile);
                // Disconnects only when neither network is up.
                if (isWifi && isMobile) {
                    xmManager.disconnectMgr();
                }
            }

        }
    }

}
