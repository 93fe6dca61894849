/*
 * Initializes the SDK behind IXmSystem once per process. The country and server code come from
 * values cached in shared preferences and, when useLocationInit is set, from a freshly located
 * country. Init attempts run through an InitTimer that calls the SDK and retries after each error
 * until cancelled, so a replaced timer must be cancelled. A located country is stored over the
 * cached one. If no country is known after location, a broadcast asks for a country choice; a new
 * country on an already initialized SDK with a signed-in account produces a location-change
 * broadcast. onDestroy cancels the timer and drops every pending handler post.
 */
package com.pelrelio.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.pelrelio.base.BaseService;
import com.pelrelio.myutil.location.CountryLocator;
import com.pelrelio.myutil.log.AppLog;
import com.xm.logger_lib.ActionTracker;
import com.xm.logger_lib.ActionType;
import com.xm.logger_lib.KeyValue;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.sys.XmSystemImpl;
import com.nordaren.core.sysInterface.IXmSystem;
import com.nordaren.core.sysInterface.OnXmListener;
import com.nordaren.core.sysInterface.OnXmSimpleListener;
import com.nordaren.utils.AppUtils;
import com.nordaren.utils.handler.WeakHandler;
import com.nordaren.utils.log.LogUtil;
import com.nordaren.utils.timer.RepeatTimer;

public class XmInitMsgService extends BaseService {

    /**
     * Shared SDK singleton. Its isInited result gates both onStartCommand and beginNewInitTask.
     */
    private IXmSystem xmSystem;
    /**
     * The active init attempt. A replaced timer must be cancelled first, otherwise its error
     * callbacks keep restarting it.
     */
    private InitTimer initTimer;
    private Handler handler;
    private SharedPreferences prefs;
    private LocationListener2 locationListener;
    /**
     * Set after the first init dispatch, so later start commands do not start a second init.
     */
    private boolean started = false;
    /**
     * Time at which location began; used only for elapsed-time log lines.
     */
    long locationStartTime = 0;
    /**
     * Read by the relocation retry so that no new retry is posted once the service is destroyed.
     */
    private boolean destroyed = false;
    /**
     * Chooses the start path: true runs beginXmSysInit with location, false runs only
     * initFromCache. Nothing in this class assigns it.
     */
    public static boolean useLocationInit = false;
    /**
     * Set once an SDK init in this process has succeeded.
     */
    public static boolean isInited = false;

    @Override
    public void onCreate() {
        super.onCreate();
        xmSystem = XmSystemImpl.getInstance();
        handler = new WeakHandler<>(this);
        prefs = getSharedPreferences("SHAREDPERENCES_NAME", Context.MODE_PRIVATE);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        Log.e("OnLog", "----XmInitMsgService----onStart----------");
        AppLog.log("===XmInitMsgService started====");

    }

    /**
     * Initializes nothing itself. With neither a cached country nor a cached server code it posts
     * the country-choice broadcast after 10 ms; otherwise it only logs.
     */
    private void checkCountryAndInit()
    {
        String countryCode = prefs.getString("keyCountryPolitical", "");
        String devServerCode = prefs.getString("keyServerCodeDev", "");
        LogUtil.debug("AAAAAEEEEE", "lastLocationCountryCode:"+ countryCode+",  lastLocationServerCode:"+ devServerCode);
        if (TextUtils.isEmpty(countryCode) && TextUtils.isEmpty(devServerCode))
        {
            AppLog.log("==XmInitMsgService beginDefaultInitTask init");
            sendChoiseCountryBroadcast();
        }else{
            AppLog.log("==XmInitMsgService beginDefaultInitTask already inited");
        }
    }

    private void beginNewInitTask(final String countryCode) {

        AppLog.logArg("==XmInitMsgService beginNewInitTask countryCode:{}",countryCode);
        if (TextUtils.isEmpty(countryCode)) {
            return;
        }

        // Both values are read before the write below, so lastCountryCode still holds the previous
        // country for the comparison further down.
        String lastCountryCode = prefs.getString("keyCountryPolitical", "");
        String devServerCodeCached = prefs.getString("keyServerCodeDev", "");

        prefs.edit().putString("keyCountryPolitical", countryCode).commit();

        // Resolves this country's server code asynchronously and caches it under a per-country
        // key. An error leaves that cache unchanged. This runs whatever the branch below decides.
        xmSystem.xmParseCountryCodeToServerCode(this, countryCode, new OnXmListener<String>() {

            @Override
            public void onSuc(String serverCode) {
                prefs.edit().putString("keycountry2servecode" + countryCode, serverCode).commit();
            }

            @Override
            public void onErr(XmErrInfo xmErrInfo) {

            }
        });

        // The located country drives init only when no dev server code is cached; with one cached,
        // only the stored country changes. Example: cached server code empty, previous "US",
        // located "DE". The codes differ, so the old timer is cancelled. If the SDK is not yet
        // initialized, a new InitTimer("DE", "") then calls xmInit.
        if(TextUtils.isEmpty(devServerCodeCached)) {
            //需要重新定位

            if(lastCountryCode.equals(countryCode)){
                AppLog.logArg("==XmInitMsgService beginNewInitTask lastLocationCountryCode.equals(countryCode) countryCode:{}",countryCode);
                return;
            }

            //开始一个新的定位结果
            if(initTimer != null) {
                // Cancelling before stop keeps a late onErr from the old attempt from rescheduling
                // it.
                initTimer.setCancelled(true);
                initTimer.stop();
            }

            // An already initialized SDK is relocated to the new country instead of being
            // initialized again.
            if(xmSystem.isInited()){
                AppLog.logArg("==XmInitMsgService beginNewInitTask beginRelocate countryCode:{}",countryCode);
                relocateCountry(countryCode);
            }else{

                AppLog.logArg("==XmInitMsgService beginNewInitTask start init countryCode:{}",countryCode);
                initTimer = new InitTimer(countryCode, "");
                initTimer.start();
            }
        }

    }

    /**
     * 根据旧的数据做基本的初始化
     */
    private void beginXmSysInit()
    {
        // Starts an init from the cache, preferring the cached server code, and then always starts
        // location. With neither value cached, no timer starts and init waits for the location
        // result.
        LogUtil.debug("AAAAAEEEEE", "===beginXmSysInit===1");
        String lastCountryCode = prefs.getString("keyCountryPolitical", "");
        String devServerCodeCached = prefs.getString("keyServerCodeDev", "");

        LogUtil.debug("AAAAAEEEEE", "countrypolitial:"+ lastCountryCode+", servercodeCached:"+ devServerCodeCached);
        AppLog.logArgs("==XmInitMsgService beginXmSysInit lastCountry:{} devServercode:{}",new Object[]{lastCountryCode,devServerCodeCached});

        if (!TextUtils.isEmpty(devServerCodeCached)) {
            LogUtil.debug("AAAAAEEEEE", "===beginXmSysInit===2");
            AppLog.log("==XmInitMsgService begin initTimer1");
            ActionTracker.updateAction(ActionType.Init, new KeyValue("lastlocation",lastCountryCode));
            initTimer = new InitTimer(lastCountryCode, devServerCodeCached);
            initTimer.start();
        } else {
            LogUtil.debug("AAAAAEEEEE", "===beginXmSysInit===3");
            if (!TextUtils.isEmpty(lastCountryCode)) {
                AppLog.log("==XmInitMsgService begin initTimer2");
                ActionTracker.updateAction(ActionType.Init, new KeyValue("lastlocation",lastCountryCode));
                initTimer = new InitTimer(lastCountryCode, "");
                initTimer.start();
            }
        }

        // A SecurityException, such as one from missing location permission, is printed and
        // location is skipped. Any init started from cached values keeps running.
        try {
            locationStartTime = System.currentTimeMillis();
            AppLog.log("==XmInitMsgService beginLocation");
            beginLocation();
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }


    /**
     * 用缓存的数据进行初始化
     */
    private void initFromCache()
    {
        // Works like beginXmSysInit without location, but also refreshes the cached server code
        // for the stored country.
        final String countryCode = prefs.getString("keyCountryPolitical", "");
        String devServerCode = prefs.getString("keyServerCodeDev", "");
        LogUtil.debug("AAAAAAAAAA", "countrypolitial:"+ countryCode+", servercodeCached:"+ devServerCode);
        AppLog.logArgs("==XmInitMsgService beginXmSysInit lastCountry:{} devServercode:{}",new Object[]{countryCode,devServerCode});
        if(!TextUtils.isEmpty(countryCode)){
            xmSystem.xmParseCountryCodeToServerCode(this, countryCode, new OnXmListener<String>() {
                @Override
                public void onErr(XmErrInfo xmErrInfo) {

                }

                @Override
                public void onSuc(String serverCode) {
                    prefs.edit().putString("keycountry2servecode" + countryCode, serverCode).commit();
                }
            });
        }
        if (!TextUtils.isEmpty(devServerCode)) {
            LogUtil.debug("AAAAAAAAAA", "===beginXmSysInit===2");
            AppLog.log("==XmInitMsgService begin initTimer1");
            ActionTracker.updateAction(ActionType.Init, new KeyValue("lastlocation",countryCode));
            initTimer = new InitTimer(countryCode, devServerCode);
        } else {
            LogUtil.debug("AAAAAAAAAA", "===beginXmSysInit===3");
            // With neither value cached, it returns without starting init or asking for a country.
            if (TextUtils.isEmpty(countryCode)) {
                return;
            }
            AppLog.log("==XmInitMsgService begin initTimer2");
            ActionTracker.updateAction(ActionType.Init, new KeyValue("lastlocation",countryCode));
            initTimer = new InitTimer(countryCode, "");
        }
        // Reached only after one of the branches above assigned a fresh timer.
        initTimer.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.debug("AAAAAAAAAA", "===XmInitMsgService===1");
        AppLog.log("==XmInitMsgService----onStartCommand----------"+AppUtils.isInProcess(this, getPackageName())+" "+ getPackageName()+" "+ started);
        // Init runs only in the process named after the package, so other processes of the app
        // skip it.
        if (AppUtils.isInProcess(this, getPackageName())) {
            LogUtil.debug("AAAAAAAAAA", "===XmInitMsgService===2");
            AppLog.log("==XmInitMsgService isInProcess");
            // Skipped when init was already started here or when the SDK reports itself
            // initialized.
            if (!started && !xmSystem.isInited()) {
                LogUtil.debug("AAAAAAAAAA", "===XmInitMsgService===3");
                ActionTracker.startAction(ActionType.Init);
                if(useLocationInit) {
                    beginXmSysInit();
                }else{
                    initFromCache();
                }
                started = true;
            }
        }
        LogUtil.debug("AAAAAAAAAA", "===XmInitMsgService===4");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Set first, so a relocation error arriving during teardown posts no retry.
        destroyed = true;
        if(initTimer != null) {
            initTimer.setCancelled(true);
            initTimer.stop();
        }
        // A null token removes every pending Runnable and message, including delayed broadcasts
        // and relocation retries.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * One init attempt for a fixed country and server code. It is its own SDK listener, so each
     * error reschedules onTimer until setCancelled(true) is called.
     */
    private class InitTimer extends RepeatTimer implements OnXmSimpleListener {

        private String countryCode;
        private String serverCode;
        InitTimer(String countryCode, String serverCode){
            super(false);
            this.countryCode = countryCode;
            this.serverCode = serverCode;
        }

        private boolean cancelled = false;

        @Override
       public void onTimer(){
            LogUtil.debug("AAAAAAAAAA", "=====InitTimer=====  doInTask1"  );
            // Without a country code the timer does nothing. Since no listener then fires, it
            // never retries.
            if(TextUtils.isEmpty(countryCode))return;
            LogUtil.debug("AAAAAAAAAA", "=====InitTimer=====  doInTask2"  );
            AppLog.log("==XmInitMsgService beginInit==");
            // An empty server code uses the country-only init; otherwise both codes go to the SDK.
            if(TextUtils.isEmpty(serverCode)){
                //执行简单初始化
                LogUtil.debug("AAAAAAAAAA", "=====InitTimer=====  doInTask3"  );

                xmSystem.xmInit(getApplicationContext(), countryCode, this);
            }else{
                LogUtil.debug("AAAAAAAAAA", "=====InitTimer=====  doInTask4"  );
                xmSystem.xmInitWithServerCodeAndCountryCode(getApplicationContext(), serverCode, countryCode, this);
            }
            AppLog.log("==XmInitMsgService endInit==");
        }

        void setCancelled(boolean cancelled) {
            this.cancelled = cancelled;
        }

        /**
         * The first attempt runs after a delay of 100; retries wait 500.
         */
        void start(){
           restartAfter(100);
        }

        @Override
        public void onErr(XmErrInfo xmErrInfo) {
            ActionTracker.updateAction(ActionType.Init,new KeyValue("errcode",""+xmErrInfo.errCode));
            // Retries have no limit; only cancellation stops them.
            if(!cancelled) {
                restartAfter(500);
            }
        }

        @Override
        public void onSuc() {
            ActionTracker.finishAction(ActionType.Init, true, new KeyValue[]{new KeyValue("initend", "")});
            // Set before the IoT init below completes, so it reflects only the base init's
            // success.
            isInited = true;
           XmSystemImpl.getInstance().xmIotInit(getApplicationContext(), "", new OnXmSimpleListener() {
                @Override
                public void onErr(XmErrInfo xmErrInfo) {
                    // An IoT init error reruns the whole timer, repeating the base init too,
                    // unless the timer is cancelled.
                    if(!cancelled){
                        restartAfter(500);
                    }
                    XmSystemImpl.getFileInstance().getWriter().write("iot init onErr");
                }

                @Override
                public void onSuc() {
                    LogUtil.debug("12345","iot init");
                }
            });
        }
    }

    /**
     * Posts the location-change broadcast after 2000 ms.
     */
    private void sendLocationChangeBroadcast(){
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                intent.setAction("LOCATION_CHANGE_ACTION");
                sendBroadcast(intent);
            }
        },2000);
    }

    private void sendChoiseCountryBroadcast(){
        LogUtil.debug("AAAAAEEEEE", "sendChoiseCountryBroadcast");
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                intent.setAction("GOTO_CHOISE_COUNTRY_ACTION");
                sendBroadcast(intent);
            }
        }, 10);
    }


    /**
     * With an account present, only the location-change broadcast is sent and no relocation is
     * requested.
     */
    private void relocateCountry(final String countryCode){
        if(xmSystem.xmGetCurAccount()!= null){
            sendLocationChangeBroadcast();
        }else{
            // On error, retries every 500 ms with no limit until it succeeds, an account
            // appears or the service is destroyed.
            xmSystem.xmReLocateCountry(countryCode, new OnXmListener<String>() {
                @Override
                public void onErr(XmErrInfo xmErrInfo) {
                    if(destroyed){
                        return;
                    }
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            relocateCountry(countryCode);
                        }
                    },500);
                }

                // The relocation result is ignored.
                @Override
                public void onSuc(String s) {
                }
            });
        }
    }

    private void beginLocation()
    {
        LogUtil.debug("AAAAAEEEEE", "===beginLocation===");
        // A new listener per call. Its callbacks lead either to beginNewInitTask or to the
        // country-choice fallback.
        locationListener = new LocationListener2();
        ActionTracker.updateAction(ActionType.Init,new KeyValue("locationbegin",""));
        CountryLocator.locateCountry(this, locationListener);
    }

    private class LocationListener2 implements CountryLocator.CountryListener{

        /**
         * A location error closes the Init action and falls back to asking for a country when
         * nothing is cached.
         */
        @Override
        public void onError(int errCode) {
            LogUtil.error("Location", "-Location--onErr---"+errCode);
            ActionTracker.finishAction(ActionType.Init,true,
                    new KeyValue[]{new KeyValue("locationend",""),new KeyValue("log","#location error:"+errCode)});
            checkCountryAndInit();
            AppLog.log("------location fai use time:"+(System.currentTimeMillis()-locationStartTime));
        }

        @Override
        public void onCountry(String countryCode) {
            LogUtil.debug("AAAAAEEEEE", "=====onGetCountry=====  country:" + countryCode + ",  " + LogUtil.getCallerInfo());
            LogUtil.error("Location", "-Location--onGetCountry---"+countryCode);
            ActionTracker.updateAction(ActionType.Init,new KeyValue("curlocation",countryCode),new KeyValue("log","#location success:"+countryCode));
            ActionTracker.finishAction(ActionType.Init,false,new KeyValue[]{new KeyValue("locationend","")});
            // An empty country is handled like a location error.
            if(TextUtils.isEmpty(countryCode)){
                checkCountryAndInit();
            }else {
                beginNewInitTask(countryCode);
                AppLog.log("------location suc use time:"+(System.currentTimeMillis()-locationStartTime));
            }
        }
    }

}
