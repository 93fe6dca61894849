/*
 * Keeps the IoT signalling connection alive between start and stop. It listens for connection
 * changes reported by the shared XmSystemImpl and for system Wi-Fi and connectivity broadcasts. A
 * drop reported by the manager starts sign-in attempts, and each failure schedules another one
 * second later. The attempts end when one succeeds, when error 1206 arrives, or when the link has
 * been down for 90 seconds. Network broadcasts only ever sign out and leave reconnection to the
 * drop listener; the registered flag ties pending retries to the start/stop lifecycle.
 */
package com.nordaren.core.sys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.sysInterface.OnXmMgrConnectStateChangeListener;
import com.nordaren.core.sysInterface.OnXmSimpleListener;
import com.nordaren.utils.DeviceInfo;
import com.nordaren.utils.handler.WeakHandler;
import com.nordaren.utils.log.LogUtil;

/**
 * Iot信令连接状态监听
 */
public class IotMgrMonitor {

    private Context context;
    private DeviceInfo netStateHelper;
    private XmSystemImpl xmManager;

    /**
     * True between start and stop; delayed retries check it, so no sign-in is attempted after
     * stop.
     */
    private boolean registered=false;

    private IotNetReceiver netReceiver;

    /**
     * Delayed retry runnables are posted here, on the main looper.
     */
    private WeakHandler<IotMgrMonitor> handler;

    public IotMgrMonitor(Context context){
        netReceiver=new IotNetReceiver();
        this.context=context;
        netStateHelper=new DeviceInfo(this.context);
        xmManager=(XmSystemImpl)XmSystemImpl.getInstance();
        handler=new WeakHandler<>(this, Looper.getMainLooper());
    }

    /**
     * Each reported drop records its time and, if an IoT account exists, starts reconnecting. A
     * restored link clears the timestamp, so the 90 s cut-off in connectIotMgr no longer applies.
     */
    private OnXmMgrConnectStateChangeListener connectStateListener=new OnXmMgrConnectStateChangeListener() {

        @Override
        public void onChange(boolean isNetWorkOk) {
            LogUtil.debug("123456","iot mgr onChange:"+isNetWorkOk);
            if(!isNetWorkOk){
                lastDisconnectTime=System.currentTimeMillis();
                if(xmManager.xmIotGetAccount()!=null){
                    connectIotMgr();
                }
            }else{
                lastDisconnectTime=0;
            }
        }
    };

    /**
     * Zero while connected or before any drop; otherwise the time of the latest reported drop,
     * checked against the 90 s give-up window.
     */
    private long lastDisconnectTime=0;
    /**
     * Time of the last sign-in attempt that got past the 1000 ms throttle.
     */
    private long lastConnectAttemptTime=0;

    /**
     * A call within 1000 ms of the last attempt is dropped, not deferred, so a drop reported just
     * after an attempt adds no extra sign-in.
     */
    private void connectIotMgr(){
        LogUtil.debug("123456","iot connectMgr");
        if(System.currentTimeMillis()-lastConnectAttemptTime<1000){
            LogUtil.debug("123456","iot connectMgr < 1000");
            return;
        }
        lastConnectAttemptTime=System.currentTimeMillis();
        // Gives up once the link has stayed down 90 s. For example, a drop at t=0 whose failures
        // retry every ~1 s reaches this check near t=90 s. Because it returns before signing in,
        // no further retry is scheduled and the loop ends until the next reported drop.
        if(lastDisconnectTime!=0
                &&!xmManager.isXmIotMgrConnected()
                &&System.currentTimeMillis()-lastDisconnectTime>=90*1000){
            //断开超过90s则不再重连
            return;
        }
        xmManager.xmIotMgrSignIn(new OnXmSimpleListener() {
            @Override
            public void onErr(XmErrInfo errInfo) {
                // Error code 1206 ends the retry loop without scheduling another attempt.
                if(errInfo.errCode==1206){
                    return;
                }
                //1s后重连IOT信令
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Skips the retry if stop ran in the meantime.
                        if(registered){
                            connectIotMgr();
                        }
                    }
                },1000);
            }

            @Override
            public void onSuc() {
                // Clearing the timestamp restarts the 90 s window for the next drop.
                lastDisconnectTime=0;
            }
        });
    }

    /**
     * Registers the manager listener and the broadcast receiver, then enables retries; pair with
     * stop.
     */
    public  void start(){
        xmManager.registerOnIotMgrConnectChangeListener(this.connectStateListener);
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction("android.net.wifi.STATE_CHANGE");
        myIntentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        myIntentFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        context.registerReceiver(netReceiver,myIntentFilter);
        registered=true;
    }

    public void stop(){
        // The guard keeps a repeated stop from unregistering a receiver that is no longer
        // registered.
        if(registered){
            xmManager.unregisterOnIotMgrConnectChangeListener(this.connectStateListener);
            context.unregisterReceiver(netReceiver);
        }
        registered=false;
    }

    /**
     * Last-seen states from broadcasts: 0 means not yet seen, 1 connected or enabled, 2
     * disconnected or disabled. Sign-outs fire on the transitions checked below.
     */
    private int wifiState=0;
    private int mobileState=0;
    private int wifiChangeState=0;
    private class IotNetReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent.getAction().equals("android.net.wifi.STATE_CHANGE")) {
                LogUtil.info("XmIotMgrMonitor","OnNetWorkChangeReciever:"+netStateHelper.isWifiConnected()+" "+ netStateHelper.isMobileConnected());

                if(netStateHelper.isWifiConnected()){
                    //wifi 之前是关的,现在是开的
                    if(wifiState==2&&mobileState==1){
                        xmManager.xmIotMgrSignOut();
                    }
                    wifiState=1;
                }else{
                    // Wi-Fi lost after having been connected.
                    if(wifiState==1){
                        xmManager.xmIotMgrSignOut();
                    }
                    wifiState=2;
                }

                if(netStateHelper.isMobileConnected()){
                    mobileState=1;
                }else{
                    // Mobile lost after having been connected; a first disconnected report only
                    // records 2.
                    if(mobileState==1){
                        xmManager.xmIotMgrSignOut();
                    }
                    mobileState=2;
                }

            }else if(intent.getAction().equals("android.net.wifi.WIFI_STATE_CHANGED")){
                LogUtil.info("XmIotMgrMonitor","==WIFI_STATE_CHANGED_ACTION=== "+netStateHelper.isWifiEnabled()+" "+ netStateHelper.getWifiState());
                if(netStateHelper.isWifiEnabled()){
                    wifiChangeState=1;
                }else{
                    // Signs out only when Wi-Fi is switched off after being seen enabled.
                    if(wifiChangeState==1){
                        xmManager.xmIotMgrSignOut();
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
                // Despite their names, isWifi and isMobile are true when that network's info is
                // null, DISCONNECTED or UNKNOWN.
                if (wi == null || (wi.getState() == NetworkInfo.State.DISCONNECTED || wi.getState() == NetworkInfo.State.UNKNOWN)) {
                    isWifi = true;
                }

                if (tm == null || (tm.getState() == NetworkInfo.State.DISCONNECTED || tm.getState() == NetworkInfo.State.UNKNOWN)) {
                    isMobile = true;
                }
                LogUtil.info("XmIotMgrMonitor","===xmMgrDisconnectOld isWifiDisconnected:" + isWifi + " isMobileDisconnected:" + isMobile);
                // Signs out when both networks are down, or whenever the current Wi-Fi SSID is
                // PWIOT.
                if ((isWifi && isMobile)||"PWIOT".equals(netStateHelper.getWifiSsid())) {
                    xmManager.xmIotMgrSignOut();
                }
            }

        }
    }

}
