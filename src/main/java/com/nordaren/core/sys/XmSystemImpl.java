/*
 * Central singleton of the SDK: it implements the public system, file and decoder-view interfaces
 * and forwards almost every call to native code through one XmSysApi instance. Callers first run
 * initSystem (through xmInit or xmInitWithServerCodeAndCountryCode). It resolves a server code and
 * manager IP through the shared ConfigStore, runs native init on a worker and sets inited. Login
 * methods wait on initSemaphore, then require inited. A successful login fetches the device list
 * into the deviceList cache before reporting success. Almost every asynchronous method keeps a
 * TaskFuture field and refuses a second call with a "task already running" error while the first
 * is unfinished. Manager and IoT connection changes are pushed to listener lists that are guarded
 * by their own lock objects.
 */
package com.nordaren.core.sys;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;

import com.xm.logger_lib.ActionTracker;
import com.xm.logger_lib.ActionType;
import com.xm.logger_lib.KeyValue;
import com.nordaren.core.util.CacheStore;
import com.nordaren.core.common.NetTypeDetector;
import com.nordaren.core.util.StringUtil;
import com.nordaren.core.log.TraceLogger;
import com.nordaren.core.config.AppConfig;
import com.nordaren.core.host.DomainResolver;
import com.nordaren.core.event.XmSysEvent;
import com.nordaren.core.event.XmSysEventDistributor;
import com.nordaren.core.exception.XmLoginBaseException;
import com.nordaren.core.exception.XmLoginNetException;
import com.nordaren.core.exception.XmLoginServerException;
import com.nordaren.core.feature.FeatureChecker;
import com.nordaren.core.logger.LoggerFactory;
import com.nordaren.core.logger.XmLogger;
import com.nordaren.core.logger.XmLoggerConfiger;
import com.nordaren.core.model.XmAccount;
import com.nordaren.core.model.XmAlarmFile;
import com.nordaren.core.model.XmAllNetTfIndexFile;
import com.nordaren.core.model.XmAppType;
import com.nordaren.core.model.XmAppVersion;
import com.nordaren.core.model.XmBindInfo;
import com.nordaren.core.model.XmCloudCredentialInfo;
import com.nordaren.core.model.XmCloudInfo;
import com.nordaren.core.model.XmDevice;
import com.nordaren.core.model.XmDeviceBriefInfo;
import com.nordaren.core.model.XmDeviceVersion;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.model.XmFeatureAction;
import com.nordaren.core.model.XmIotBindState;
import com.nordaren.core.model.XmIotControlModel;
import com.nordaren.core.model.XmIotDevice;
import com.nordaren.core.model.XmIotTimerSchedule;
import com.nordaren.core.model.XmIotTimerScheduleList;
import com.nordaren.core.model.XmIotWakeupSchedule;
import com.nordaren.core.model.XmMgrBaseConnect;
import com.nordaren.core.model.XmNetTypeInfo;
import com.nordaren.core.model.XmPanoEx;
import com.nordaren.core.model.XmPermissonAction;
import com.nordaren.core.model.XmRemoteFile;
import com.nordaren.core.model.XmRenameDev;
import com.nordaren.core.model.XmSharedUserInfo;
import com.nordaren.core.model.XmShmTime;
import com.nordaren.core.model.XmSysDataDef;
import com.nordaren.core.model.xmAddUserREQ;
import com.nordaren.core.model.xmCode;
import com.nordaren.core.model.xmDeleteAccount;
import com.nordaren.core.model.xmDeviceSocketState;
import com.nordaren.core.model.xmIotTimeSchedule;
import com.nordaren.core.model.xmVerifyAccountREQ;
import com.nordaren.core.model.xmVerifycodeREQ;
import com.nordaren.core.netconfig.ConfigStore;
import com.nordaren.core.netconfig.NetConfigManager;
import com.nordaren.core.permission.DefaultPermissionChecker;
import com.nordaren.core.permission.PermissionChecker;
import com.nordaren.core.permission.PermissionRequest;
import com.nordaren.core.permission.PermissionRule;
import com.nordaren.core.play.CustomPswStore;
import com.nordaren.core.play.XmPTZPlayController;
import com.nordaren.core.sysInterface.IXmAccountManager;
import com.nordaren.core.sysInterface.IXmBinderManager;
import com.nordaren.core.sysInterface.IXmExtraBinderManager;
import com.nordaren.core.sysInterface.IXmFilePlayCtrl;
import com.nordaren.core.sysInterface.IXmInfoManager;
import com.nordaren.core.sysInterface.IXmIotDevManager;
import com.nordaren.core.sysInterface.IXmOnLanSearchDevListener;
import com.nordaren.core.sysInterface.IXmPTZPlayCtrl;
import com.nordaren.core.sysInterface.IXmPlaybackCameraCtrl;
import com.nordaren.core.sysInterface.IXmRealplayCameraCtrl;
import com.nordaren.core.sysInterface.IXmSysEventDistributor;
import com.nordaren.core.sysInterface.IXmSystem;
import com.nordaren.core.sysInterface.IXmTalkManager;
import com.nordaren.core.sysInterface.OnXmListener;
import com.nordaren.core.sysInterface.OnXmMgrConnectStateChangeListener;
import com.nordaren.core.sysInterface.OnXmSimpleListener;
import com.nordaren.core.view.decoderView.DecoderViewClient;
import com.nordaren.core.view.decoderView.stream.DecodeCallback;
import com.nordaren.utils.AppUtils;
import com.nordaren.utils.FileNameUtils;
import com.nordaren.utils.ThreadLog;
import com.nordaren.utils.log.LogUtil;
import com.nordaren.utils.task.TaskExecutor;
import com.nordaren.utils.task.TaskExecutor.TaskFuture;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * getInstance, getFileInstance and xmGetDecoderViewClient each return this one object, cast to the
 * interface the caller needs; the class must therefore keep implementing all four interfaces.
 */
public class XmSystemImpl
        implements XmSystemCore, XmSystemHooks, IXmSystem, DecoderViewClient {
    /**
     * Created lazily inside the double-checked block of getInstance; the first call builds the
     * object and therefore loads the native libraries.
     */
    private static XmSystemImpl instance = null;
    /**
     * Read by loadLibraryIfNeeded but never written in this class: a library is loaded when its
     * entry is missing or true, and skipped only when an entry maps to false.
     */
    public static HashMap<String, Boolean> loadedLibraries = new HashMap<String, Boolean>();
    /**
     * Guards the lazy panoExs cache in getPanoExs and its reset in release, so one thread loads
     * the list and passes it to native code.
     */
    public static final Object initLock = new Object();
    /**
     * Held by xmGetRemoteDeviceListFromNet around its busy check and submit, so two callers cannot
     * both see the task as idle.
     */
    public static final Object loginLock = new Object();
    /**
     * Guards onlineStateTask in xmGetOnlineState, where a new query is either chained onto the
     * running task or submitted fresh.
     */
    public static final Object iotLock = new Object();
    private Handler mainHandler;
    private Context appContext;
    /**
     * Set to true only by the init worker after native init succeeds. Most methods read it
     * directly. isInited and waitForInit first wait on initSemaphore so that they see the outcome
     * of a running init.
     */
    private volatile boolean inited = false;
    private volatile boolean inlineInited = false;
    /**
     * Single permit taken by initSystem on the caller thread before the worker is submitted and
     * released by the worker on every exit path; waitForInit and isInited take and give it back
     * only to wait for that worker.
     */
    private Semaphore initSemaphore = new Semaphore(1);
    /**
     * Single permit that serialises session changes: xmAmazonLogin, xmLoginDemo, xmReLocateCountry
     * and xmConnectToDevServer each take it. A login keeps it until loadDevicesAfterLogin has the
     * device list, so a relocation waits for the whole login.
     */
    private Semaphore reLocateSemaphore = new Semaphore(1);
    private String countryCode = null;
    private String mgrIp = null;
    private String serverCode = null;
    /**
     * Records which path last set serverCode: 0 before any, 1 from initSystem, 2 from
     * xmConnectToDevServer, 3 from xmReLocateCountry; returned by xmGetServercodeConfigType.
     */
    private int serverCodeConfigType = 0;
    private int reserved = 0;
    /**
     * The NetConfigManager singleton; init(context, countryCode) must run before getServerDomain,
     * getServerIp or getCameraTypes are called, and each such init replaces the country for every
     * later lookup.
     */
    private ConfigStore countryCodeParser = null;
    /**
     * True only after native IoT init succeeded in the xmIotInit worker; xmIotLogin polls it.
     */
    public volatile boolean iotInited = false;
    /**
     * Single permit held from xmIotInit until its worker ends; waitForIotInit takes and returns it
     * to wait for that worker.
     */
    public Semaphore iotSemaphore = new Semaphore(1);
    /**
     * Set from whether a non-empty IoT domain was found (xmIotInit, xmIotResetNetMgrIp). When
     * false, IoT login and sign-in report success without doing anything, and device list fetches
     * skip the IoT camera list.
     */
    public volatile boolean iotEnabled = false;

    private XmKeyNotifier.KeyListener keyListener = new XmKeyNotifier.KeyListener() {
    };

    private TaskFuture initFuture;
    private TaskFuture reLocateFuture;
    private XmPanoEx[] panoExs = null;
    private TaskFuture remoteFileTask = null;
    private TaskFuture indexFileTask = null;
    private TaskFuture alarmFileTask = null;
    private TaskFuture connectDevFuture;
    /**
     * Devices found by LAN search; getCachedDevice falls back to this list, so permission and
     * feature checks can find a device that the server list does not contain. Every access
     * synchronises on the list itself.
     */
    private List<XmDevice> lanDevices = new ArrayList<XmDevice>();
    /**
     * Registered at the end of the init worker. A device whose uuid is already listed is updated
     * in place (type, port, gateway, IP, camera id, owner type), so holders of that object see the
     * new address. An unknown uuid is appended.
     */
    private IXmOnLanSearchDevListener lanSearchListener
            = new IXmOnLanSearchDevListener() {
        @Override
        public void onSearchedLanDev(XmDevice device) {
            synchronized (lanDevices) {
                for (XmDevice ldev : lanDevices) {
                    if (ldev.getmUuid().equals(device.getmUuid())) {
                        ldev.setmDevType(device.getmDevType());
                        ldev.setmIpcTcpPort(device.getmIpcTcpPort());
                        ldev.setmIpcGateWay(device.getmIpcGateWay());
                        ldev.setmIpcIp(device.getmIpcIp());
                        ldev.setmCameraId(device.getmCameraId());
                        ldev.setmOwnerType(device.getmOwnerType());
                        return;
                    }
                }
                LogUtil.error("onSearchedLanDev", "lan add XmDevice ip:" + device.getmIpcIp()+" uuid "+device.getmUuid()+" cameraid:"+device.getmCameraId());
                lanDevices.add(device);
            }

        }
    };
    private TaskFuture refreshDevicesTask = null;
    private TaskFuture refreshBriefTask = null;

    /**
     * Created by the init worker whether or not native init succeeded; started after the device
     * list loads on login and stopped by xmLogout.
     */
    private MgrMonitor mgrMonitor;
    /**
     * Created with mgrMonitor; started after a successful IoT manager sign-in and stopped by
     * xmIotLogout.
     */
    private IotMgrMonitor iotMonitor;

    private TaskFuture deviceListTask = null;
    //account
    private AccountManager accountManager;
    /**
     * The session account. xmAmazonLogin and xmLoginDemo set it from native login, xmLocalLogin
     * sets a local account, and xmLogout clears it. Permission checks and xmShareDevice read its
     * name and password. xmGetCurAccount hands out clones only.
     */
    private XmAccount loginAccount;
    private TaskFuture loginTask = null;
    private TaskFuture loginDemoTaskHolder = null;

    //mgrconnect
    private boolean mgrConnected = false;
    /**
     * Listeners for manager connection changes; every add, remove and notification happens under
     * mgrListenerLock, and each change notifies all of them in turn.
     */
    private List<OnXmMgrConnectStateChangeListener> mgrListeners = new ArrayList<OnXmMgrConnectStateChangeListener>();
    public final Object mgrListenerLock = new Object();
    private TaskFuture mgrConnectTask = null;
    private TaskFuture mgrSigninTask = null;

    //share revoke
    private TaskFuture shareTask = null;
    private TaskFuture deleteShareTask = null;
    private TaskFuture sharedUsersTask = null;
    private TaskFuture deleteDeviceTask = null;
    private DeviceBinder deviceBinder;
    private BinderManager binderManager;
    /**
     * Holds the hard-player callback weakly, so keeping the singleton does not keep the callback
     * alive; native code gets the callback directly.
     */
    private WeakReference<DecodeCallback> decodeCallbackRef;


    /**
     * Cached merged device list: null until the first successful fetch, replaced by each refresh,
     * cleared by xmLogout, and edited in place by DeviceEventHandler. Callers only ever get copies
     * made by copyDevices or deepClone.
     */
    private List<XmDevice> deviceList;
    private TaskFuture deviceVersionTask = null;
    private TaskFuture appVersionTask = null;

    //talk
    private HashMap<Integer, IXmTalkManager> talkManagers
            = new HashMap<Integer, IXmTalkManager>();
    private HashMap<Integer, IXmInfoManager> infoManagers
            = new HashMap<Integer, IXmInfoManager>();
    private HashMap<Integer, IXmIotDevManager> iotManagers = new HashMap<Integer, IXmIotDevManager>();

    //FILE
    private TaskFuture downcloudTask = null;
    private TaskFuture uploadCloudTask = null;

    private TaskFuture spareTask = null;
    private TaskFuture backupTask = null;

    private TaskFuture localNetTypeTask = null;
    private IXmExtraBinderManager extraBinderManager = null;

    /**
     * Defaults to true; only stored by setIsNeedPlayBySanWangTong and returned by
     * isNeedPlayBySanWangTong.
     */
    private boolean needPlayBySanWangTong = true;

    private XmLogger loggerDistributor;
    private XmLoggerConfiger loggerConfiger;

    private XmSysEventDistributor eventDistributor;
    private XmSysApi sysApi;
    private PermissionChecker permissionChecker;
    private FeatureChecker featureChecker;

    /**
     * Order matters: the logger is created first because loadLibraryIfNeeded logs through it. The
     * native libraries must be loaded before XmSysApi registers the event distributor with native
     * code.
     */
    private XmSystemImpl() {

        LoggerFactory.LoggerPair logConfig = LoggerFactory.create();
        loggerDistributor = logConfig.logger;
        loggerConfiger = logConfig.configer;

        loadLibraryIfNeeded("pwnativenetsdk");
        loadLibraryIfNeeded("voiceRecog");
        loadLibraryIfNeeded("ijkffmpeg");

        eventDistributor = new XmSysEventDistributor(loggerDistributor);
        sysApi = new XmSysApi();
        sysApi.native_registeEventDistributor(eventDistributor);

        permissionChecker = new DefaultPermissionChecker();

        permissionChecker.addRule(new PermissionRule());

        featureChecker = new FeatureChecker();

        countryCodeParser = NetConfigManager.getInstance();
        countryCodeParser.setListener(loggerDistributor);


        // Routes exceptions caught inside TaskExecutor tasks into the SDK logger instead of losing
        // them.
        TaskExecutor.setExceptionListener(new TaskExecutor.ExceptionListener() {
            @Override
            public void onException(String ex) {
                if (loggerDistributor != null) loggerDistributor.log(ex);
            }
        });

    }

    /**
     * Linear scan of the LAN-search list by camera id; returns the live object, or null when no
     * searched device has that id.
     */
    private XmDevice findDeviceById(int id) {
        synchronized (lanDevices) {
            for (XmDevice ldev : lanDevices) {
                if (ldev.getmCameraId() == id) return ldev;
            }
        }
        return null;
    }

    /**
     * Deep copy by Java serialization, so callers can change the returned devices without touching
     * the cache. The list and XmDevice must be serializable. Any failure is printed and yields
     * null, which callers pass to onSuc unchanged.
     */
    private List<XmDevice> copyDevices(List<XmDevice> devs) {
        List<XmDevice> devs_new = null;
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            ObjectOutputStream oo = new ObjectOutputStream(bo);
            oo.writeObject(devs);
            ByteArrayInputStream bi = new ByteArrayInputStream(bo.toByteArray());
            devs_new = (List<XmDevice>) (new ObjectInputStream(bi)).readObject();
        } catch (Exception e) {
            e.printStackTrace();
            devs_new = null;
        }
        return devs_new;
    }

    /**
     * Returns null only when both inputs are null; otherwise camera devices come first, then IoT
     * devices. Both input lists are changed in place (device type, IoT flag, type and channel
     * count) before their elements are added.
     */
    private List<XmDevice> mergeDevices(List<XmDevice> devs, List<XmDevice> devs_iot) {

        List<XmDevice> devices = null;


        //设备
        if (devs != null) {
            LogUtil.debug("AAAAAEEEEE", "mergeDevice devs.size():" + devs.size());
            devices = new ArrayList<XmDevice>();

            for (int i = 0; i < devs.size(); i++) {
                // Camera devices get their type by matching their parameter against the parser's
                // camera-type table; the table is fetched again for each device.
                StringIntPair[] sipArray = countryCodeParser.getCameraTypes();
                int series = NetConfigManager.matchSeries(sipArray, devs.get(i).getmDevPara());
                devs.get(i).setmDevType(series);
            }
            devices.addAll(devs);
        }


        //物联网设备
        if (devs_iot != null) {
            LogUtil.debug("AAAAAEEEEE", "mergeDevice devs_iot.size():" + devs_iot.size());
            if (devices == null) devices = new ArrayList<XmDevice>();
            for (int i = 0; i < devs_iot.size(); i++) {
                LogUtil.debug("AAAAAEEEEE", "mac:" + devs_iot.get(i).getmName() + ", mDevPara:" + devs_iot.get(i).getmDevPara());
                // Every entry from the IoT list is flagged as IoT, even when its parameter cannot
                // be parsed.
                devs_iot.get(i).setIsIotDevice(true);
                String devPara = devs_iot.get(i).getmDevPara().toUpperCase();
                if (FileNameUtils.isValid(devPara)) {
                    try {
                        // Reads two single characters after the first "PT": the type at offset 4
                        // and the channel digit at offset 5. For "ABPTxxB3", "PT" is at 2, the
                        // type is "B" (IoT type 2) and the digit is "3".
                        if (devPara.contains("PT")) {
                            int index = devPara.indexOf("PT");
                            String iotType = devPara.substring(index + 4, devPara.indexOf("PT") + 5);
                            String numStr = devPara.substring(devPara.indexOf("PT") + 5, devPara.indexOf("PT") + 6);
                            // Only "A", "B" and "C" set a type (1, 2, 3); any other character
                            // leaves the device's IoT type as it was.
                            if(iotType.equals("A")){
                                devs_iot.get(i).setmIotType(1);
                            }
                            if(iotType.equals("B")){
                                devs_iot.get(i).setmIotType(2);
                            }
                            if(iotType.equals("C")){
                                devs_iot.get(i).setmIotType(3);
                            }
                            // A non-digit makes Integer.valueOf throw, which the catch below
                            // swallows after any type was set. Counts up to 5 are kept; larger
                            // ones become 4, so "3" gives 3 and "7" gives 4.
                            int count = Integer.valueOf(numStr);
                            int num = 4;
                            if (count <= 5) num = count;
                            devs_iot.get(i).setmIotChannelCount(num);
                            LogUtil.debug("AAAAAEEEEE", "===iotType=== " + iotType + ", channelCount:" + count);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
            devices.addAll(devs_iot);
            for (XmDevice dev : devices) {
                LogUtil.debug("AAAAAEEEEE", "device.isIotDevice:" + dev.isIotDevice());
            }
        }
        return devices;
    }

    /**
     * Second half of every server login. It is called by the login worker while reLocateSemaphore
     * is held, and each outcome releases the permit. Because xmGetDeviceList also calls onErr when
     * its own task is busy, the permit is released on that path too.
     */
    private void loadDevicesAfterLogin(final OnXmListener<XmAccount> listener, final XmAccount localAccount) {
        loggerDistributor.log("@xmLogin begin getdevice");
        xmGetDeviceList(new OnXmListener() {
            @Override
            public void onSuc(Object o) {
                handleDevices((List<XmDevice>) o);
            }

            public void handleDevices(List<XmDevice> devs) {
                loggerDistributor.log("@xmLogin login getDeviceAfterLoginSucceed suc");
                for (XmDevice xmdev : devs) {
                    XmSystemImpl.this.loggerDistributor.log("获取到的设备 cameraId" + xmdev.getmCameraId() + " mac " + xmdev.getmUuid() + " name " + xmdev.getmName());
                }
                // Success order: log the fetched devices, start the manager monitor, report the
                // account, then free the permit for relocations.
                ActionTracker.updateAction(ActionType.Login, new KeyValue("log", "#xmGetDeviceList suc"));

                if (mgrMonitor != null) mgrMonitor.start();
                try {
                    listener.onSuc(localAccount);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                reLocateSemaphore.release();
            }

            @Override
            public void onErr(XmErrInfo xmErrInfo) {
                // A failed device fetch undoes the login: native logout and a null account, so the
                // caller can retry xmLogin from a clean state.
                if (loginAccount != null) {
                    sysApi.native_xmLogout();
                    loginAccount = null;
                }


                // The reported error is read from native code as its last error; the xmErrInfo
                // argument is not used.
                XmErrInfo errInfo = xmGetErrInfo();

                ActionTracker.updateAction(ActionType.Login
                        , new KeyValue("log", "#xmGetDeviceList err errcode:" + errInfo.errCode)
                        , new KeyValue("errcode", errInfo.errCode + ""));

                try {
                    listener.onErr(errInfo);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                reLocateSemaphore.release();
                loggerDistributor.logFormat("@xmLogin login error getDevice id:{} code:{} describe:{}", errInfo.errId, errInfo.errCode, errInfo.discribe);
            }
        });
    }

    /**
     * A load failure is only logged, so construction goes on. A missing library then shows up as
     * an UnsatisfiedLinkError when its first native method is called.
     */
    private void loadLibraryIfNeeded(String lib) {
        if (loadedLibraries.get(lib) == null
                || loadedLibraries.get(lib).booleanValue()) {
            try {
                System.loadLibrary(lib);
                loggerDistributor.log("@loadlibrary loadLibraryIfNeed:" + lib);

            } catch (Throwable e) {
                loggerDistributor.log("@loadlibrary exception lib:" + lib + " msg:" + e.getMessage());
            }
        }
    }

    /**
     * Returns the live cached object (not a copy) for a camera id. It searches the server list
     * first and then LAN-search results, and returns null when neither has the id.
     */
    private XmDevice getCachedDevice(int cameraid) {
        if (deviceList == null) return findDeviceById(cameraid);
        synchronized (deviceList) {
            for (XmDevice item : deviceList) {
                if (item.getmCameraId() == cameraid) {
                    return item;
                }
            }
        }
        return findDeviceById(cameraid);
    }

    /**
     * Takes and immediately returns the init permit, purely to wait up to t ms for a running init.
     * Example: with t = 1000 and init still running after a second, it throws XmLoginNetException;
     * an interrupt counts as a timeout too.
     */
    private boolean waitForInit(long t) throws XmLoginNetException {
        boolean acquired = false;
        try {
            acquired = initSemaphore.tryAcquire(t, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (acquired) initSemaphore.release();
        }
        if (!acquired) {
            throw new XmLoginNetException("XmSysApi init out of wait time:" + t + "ms");
        }
        return true;
    }


    public static DecoderViewClient xmGetDecoderViewClient() {
        return (DecoderViewClient) getInstance();
    }

    public static XmSystemCore getFileInstance() {
        return (XmSystemCore) getInstance();
    }

    /**
     * Double-checked creation under the class lock. The first caller pays for loading the native
     * libraries and setting up permissions, features and network config.
     */
    public static IXmSystem getInstance() {
        if (instance == null) {
            synchronized (XmSystemImpl.class) {
                if (instance == null) {
                    instance = new XmSystemImpl();
                }
            }
        }
        return instance;
    }

    /**
     * Callers run this after waitForInit, so it reports the final result of any init that was
     * running.
     */
    private boolean checkInited() throws XmLoginBaseException {
        if (!inited) {
            throw new XmLoginBaseException("system not init!!!");
        } else {
            return true;
        }
    }


    /**
     * The user name is encoded into the caller's request object in place before the native call,
     * so the same request object should not be passed twice.
     */
    @Override
    public xmCode VerifyAccount(xmVerifyAccountREQ req) {
        req.setUser_name(StringUtil.encode(req.getUser_name()));
        return sysApi.native_VerifyAccount(req);
    }


    @Override
    public XmLogger getMgrClient() {
        return loggerDistributor;
    }

    /**
     * The callback is kept weakly here, while the native layer receives it directly.
     */
    @Override
    public void setStreamCallback(DecodeCallback mHardPlayerCallback) {
        decodeCallbackRef = new WeakReference<DecodeCallback>(mHardPlayerCallback);
        sysApi.native_xmSetStreamCb(mHardPlayerCallback);
    }

    /**
     * The IoT counterpart of waitForInit: it waits up to t ms for a running xmIotInit worker and
     * throws XmLoginNetException on timeout or interrupt.
     */
    public boolean waitForIotInit(long t) throws XmLoginNetException {
        boolean acquired = false;
        try {
            acquired = iotSemaphore.tryAcquire(t, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (acquired) iotSemaphore.release();
        }
        if (!acquired) {
            throw new XmLoginNetException("XmSysApi init out of wait time:" + t + "ms");
        }
        return true;
    }

    /**
     * Returns true once the init task is submitted, not when init succeeds; the result arrives
     * through the listener. A second call while init runs fails fast, and a call after success
     * reports success at once. Native init always runs on a TaskExecutor worker.
     */
    public boolean initSystem(final Context context, final String countryCode,
                              final String serverCode, final boolean toGetServerCode,
                              final OnXmSimpleListener listener) {
        LogUtil.debug("AAAAAAAAAA", "=====xmInit=====");

        if (inited) {
            LogUtil.debug("AAAAAAAAAA", "=====xmInit=====");
            if (listener != null) {
                listener.onSuc();
            }
            return true;
        }
        LogUtil.debug("AAAAAAAAAA", "=====xmInit=====");
        if (initFuture != null && !initFuture.isDone()) {
            LogUtil.debug("AAAAAAAAAA", "=====xmInit=====");
            if (listener != null) {
                listener.onErr(new XmErrInfo(100L, 500001L,
                        "task already running"));
            }
            return false;
        }
        LogUtil.debug("AAAAAAAAAA", "=====xmInit=====");
        appContext = context.getApplicationContext();

        // App type id and prefix come from manifest meta-data; without valid values the SDK
        // refuses to init and reports the error through the listener, logcat and the SDK log.
        AppConfig.load(appContext);
        if (!AppConfig.isValid(appContext)) {
            if (listener != null)
                listener.onErr(new XmErrInfo(100L, 500005L,
                        "Please give correct  meta-data[ XM_OS_TYPE_ID_KEY,XM_OS_TYPE_PREFIX_KEY etc. ] in AndroidMenifest.xml at application node!!!"));
            Log.e("XmSDKWarn", "Please give correct  meta-data[ XM_OS_TYPE_ID_KEY,XM_OS_TYPE_PREFIX_KEY etc. ] in AndroidMenifest.xml at application node!!!");
            loggerDistributor.log("Please give correct  meta-data[ XM_OS_TYPE_ID_KEY,XM_OS_TYPE_PREFIX_KEY etc. ] in AndroidMenifest.xml at application node!!!");
            return false;
        }
        loggerDistributor.log("@xmInit AppTypePrefixKey:PW_CONFIG_SDK_IDENTIFIER_STRING AppTypeId:" + AppConfig.appTypeId);
        if (mainHandler != null) {
            mainHandler = new Handler(appContext.getMainLooper());
        }

        // Runs on every init attempt that gets this far, including retries after a failed init;
        // it is one listener object, so the distributor holds it once.
        eventDistributor.registerOnMgrDisconnectListener(mgrDisconnectListener);
        try {
            // The permit is taken before the worker is submitted, so a waitForInit that starts
            // after this point cannot slip through before init finishes.
            initSemaphore.acquire();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Re-checked after the permit is taken: an init that finished while this caller waited
        // makes this call report success without starting another.
        if (inited) {
            initSemaphore.release();
            if (listener != null) {
                listener.onSuc();
            }
            return true;
        }

        initFuture = TaskExecutor.submit(new Runnable() {
            @Override
            public void run() {
                ThreadLog.log("xmInit thread");
                boolean permitReleased = false;
                try {
                    loggerDistributor.logFormat("@xmInit,begin appversion:{} appname:{} pkgname:{} processname:{}　countrycode:{} servercode:{}"
                            , AppUtils.getVersionName(context), AppUtils.getAppName(context), AppUtils.getPackageName(context), AppUtils.getProcessName(context), countryCode, serverCode);
                    // Loads the network configuration for the given country code; every later
                    // lookup in this worker depends on it.
                    countryCodeParser.init(context, countryCode);


                    StringIntPair[] ws = null;
                    try {
                        ws = countryCodeParser.getCameraTypes();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (ws == null) loggerDistributor.log("@xmInit,get device type map error----");
                    loggerDistributor.logFormat("@xmInit,getDevTypeMap over bCountryCode:{}", toGetServerCode);

                    String server_code = "";
                    String domain_ip = "";

                    // With toGetServerCode false the caller's server code is used as given;
                    // otherwise it is parsed from the country configuration, and a parse failure
                    // leaves it empty.
                    if (!toGetServerCode) {
                        server_code = serverCode;
                        domain_ip = "";
                        XmSystemImpl.this.countryCode = countryCode;
                        loggerDistributor.logFormat("@xmInit,login with servercode:{}", countryCode);
                    } else {
                        try {
                            server_code = countryCodeParser.getServerDomain();
                        } catch (Exception e) {
                            e.printStackTrace();
                            server_code = "";
                        }

                        if (!TextUtils.isEmpty(server_code)) {
                            XmSystemImpl.this.countryCode = countryCode;
                        }
                        loggerDistributor.logFormat("@xmInit,the parsed servercode is:{},contrycode is:{}　", server_code, countryCode);
                    }


                    // The manager IP is looked up only for a non-empty server code; an empty code
                    // forces a null IP and so the error below.
                    if (!TextUtils.isEmpty(server_code)) {
                        try {
                            domain_ip = countryCodeParser.getServerIp(server_code);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        domain_ip = null;
                    }


                    // The system fields change only when an IP was found, so a failed init leaves
                    // any earlier server code and manager IP in place.
                    if (!TextUtils.isEmpty(domain_ip)) {
                        XmSystemImpl.this.serverCode = server_code;
                        XmSystemImpl.this.serverCodeConfigType = 1;
                        XmSystemImpl.this.mgrIp = domain_ip;
                    }

                    // Missing IP or server code ends init with the "parse login ip err" error; the
                    // permit is released first so that waiters do not time out.
                    if (TextUtils.isEmpty(domain_ip) || TextUtils.isEmpty(server_code)) {
                        if (listener != null) {
                            listener.onErr(new XmErrInfo(100L, 30001L, "parse login ip err"));
                        }
                        initSemaphore.release();
                        return;
                    }
                    XmSysDataDef.XmInitInfo systemInfo = new XmSysDataDef.XmInitInfo();

                    systemInfo.DevModels = countryCodeParser.getModelPairs();
                    LogUtil.error("INit", "----DevModels--- " + systemInfo.DevModels[0] + "");

                    ActionTracker.updateAction(ActionType.Init, new KeyValue("servercode", XmSystemImpl.this.serverCode), new KeyValue("mgrip", domain_ip));
                    systemInfo.MgrIp = domain_ip;
                    systemInfo.mAppContext = context;
                    systemInfo.ppi = appContext.getResources().getDisplayMetrics().densityDpi;
                    // Piece mode is enabled only for the two app type ids compared here; IPv6 is
                    // always off.
                    systemInfo.isPieces = (AppConfig.appTypeId == XmAppType.PELRELIO.value) || (AppConfig.appTypeId == XmAppType.PELRELIO_COMPAT.value);
                    systemInfo.useIpv6 = false;


                    // Native init runs on its own thread, which the worker joins at once. The
                    // AtomicBoolean carries the result back because the anonymous thread cannot
                    // assign a local variable.
                    final AtomicBoolean atomBool = new AtomicBoolean(false);
                    Thread initThread = new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            atomBool.set(sysApi.native_xmInit(systemInfo));

                        }
                    };
                    initThread.start();
                    try {
                        initThread.join();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // On failure the native error goes to the listener, but the worker continues:
                    // monitors are created, the permit is released and the later setup steps still
                    // run.
                    if (atomBool.get()) {
                        loggerDistributor.logFormat("@xmInit,suc mgrip:{} sdkversion:{} sdkversioncode:{} apptypeid:{} appprefix:{}"
                                , systemInfo.MgrIp, xmGetSDKVersion(), xmGetSDKVersionCode(), AppConfig.appTypeId, AppConfig.appTypePrefix);
                        inited = true;
                    } else {
                        if (listener != null)
                            listener.onErr(xmGetErrInfo());
                        inited = false;
                    }
                    if (mgrMonitor == null) mgrMonitor = new MgrMonitor(appContext);
                    if (iotMonitor == null) iotMonitor = new IotMgrMonitor(appContext);
                    // Marks the permit as released so the catch block below neither releases it a
                    // second time nor reports an error after success was reported.
                    permitReleased = true;
                    initSemaphore.release();
                    initFuture = null;
                    // Success is reported after the permit is released, so a listener that calls
                    // xmLogin at once does not block in waitForInit.
                    if (inited && listener != null) {
                        listener.onSuc();
                    }
                    loggerDistributor.log("@xmInit,end");

                    //getPanoEx
                    getPanoExs();
                    eventDistributor.registerOnDevAddListener(deviceEventHandler);
                    eventDistributor.registerOnDevRenameListener(deviceEventHandler);
                    eventDistributor.registerOnDevDeleteListener(deviceEventHandler);
                    xmGetExtraBinderManager().xmAddLanSearchListener(lanSearchListener);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (!permitReleased) initSemaphore.release();
                    loggerDistributor.log("@xmInit,Exception " + e.toString());
                    if (listener != null && !permitReleased) {
                        listener.onErr(xmGetErrInfo());
                    }
                    initFuture = null;
                }

            }
        });
        // Runs on the caller thread, right after the worker is submitted and before init
        // completes.
        CacheStore.init(appContext);
        return true;
    }

    /**
     * Connects to the manager with a default XmMgrBaseConnect on the serial executor. Already
     * connected returns true without calling the listener. A concurrent sign-in is refused, and
     * the result arrives through the listener.
     */
    boolean signInMgr(final OnXmSimpleListener listener) {
        if (mgrConnected) return true;
        if (mgrSigninTask != null && !mgrSigninTask.isDone()) {
            if (listener != null)
                listener.onErr(new XmErrInfo(105L,
                        500001L, "task already running"));
            return false;
        }
        mgrSigninTask = TaskExecutor.submitSerial(new Runnable() {
            @Override
            public void run() {
                ThreadLog.log("xmMgrSignin thread");
                boolean bres = sysApi.native_SetMgrConnect(new XmMgrBaseConnect());
                loggerDistributor.log("@xmMgrSignin==bres:" + bres);
                if (listener == null)
                    return;
                if (!bres) {
                    listener.onErr(xmGetErrInfo());
                } else {
                    // The flag is set and all registered listeners are told before the caller's
                    // listener, so the state is consistent when the caller reacts.
                    mgrConnected = true;
                    synchronized (mgrListenerLock) {
                        Iterator iterator = mgrListeners.iterator();

                        while (iterator.hasNext()) {
                            OnXmMgrConnectStateChangeListener mgrListener = (OnXmMgrConnectStateChangeListener) iterator.next();
                            mgrListener.onChange(mgrConnected);


                        }
                    }
                    listener.onSuc();

                }
                mgrSigninTask = null;
            }
        });
        return true;
    }


    @Override
    public boolean addUser(xmAddUserREQ addUserREQ) {

        addUserREQ.setUserName(StringUtil.encode(addUserREQ.getUserName()));

        return sysApi.native_addUser(addUserREQ);
    }


    /**
     * Lazily loads pano parameters from the network config and hands them once to native code. A
     * failed load leaves the cache null, so the next call tries again; release clears it.
     */
    @Override
    public XmPanoEx[] getPanoExs() {

        synchronized (initLock) {


            if (panoExs != null) {
                return panoExs;
            }

            panoExs = countryCodeParser.getPanoExList();

            if (panoExs != null) {
                loggerDistributor.log("---------PanoEx get SUC----------");
                sysApi.native_xmPanoExInit(panoExs);
                LogUtil.debug("AAAAAEEEEE", "");
            } else {
                loggerDistributor.log("---------PanoEx get FAI----------");

            }
        }

        return panoExs;
    }

    /** Drops the cached pano params; the next getPanoExs loads them again. */
    @Override
    public void release() {
        synchronized (initLock) {
            panoExs = null;
        }
    }


    /**
     * Only a successful native disconnect clears mgrConnected and notifies listeners with false;
     * on failure the state is left unchanged.
     */
    boolean disconnectMgr() {
        LogUtil.error("MgrDisconn", "===xmMgrDisconnect1==");
        boolean bres = sysApi.native_xmDisconnectMgr();
        loggerDistributor.log("@xmMgrDisconnect==bres:" + bres);
        LogUtil.error("MgrDisconn", "===native_xmDisconnectMgr after== " + bres);
        if (bres) {
            mgrConnected = false;
            synchronized (mgrListenerLock) {
                Iterator iterator = mgrListeners.iterator();
                LogUtil.error("MgrDisconn", "===lischange.onChange before==");
                while (iterator.hasNext()) {
                    OnXmMgrConnectStateChangeListener lischange = (OnXmMgrConnectStateChangeListener) iterator.next();
                    LogUtil.error("MgrDisconn", "===xmMgrDisconnect3==" + lischange);
                    lischange.onChange(false);
                }
            }
            LogUtil.error("MgrDisconn", "===lischange.onChange after==");
        }

        return bres;
    }

    @Override
    public int getNetTypeByIp(String ip) {
        return NetTypeDetector.getNetType(ip);
    }

    @Override
    public int getOSType() {
        return AppConfig.appTypeId;
    }


    /**
     * Looks up a model name by matching the prefix against the configured camera types.
     */
    @Override
    public String getPurchaseDevType(String prefix) {
        return NetConfigManager.matchModel(NetConfigManager.getInstance().getCameraTypes(), prefix);
    }

    @Override
    public xmCode getVerificationCode(xmVerifycodeREQ xmVerifycodeREQ) {
        xmVerifycodeREQ.setUserName(StringUtil.encode(xmVerifycodeREQ.getUserName()));
        return sysApi.native_getVerificationCode(xmVerifycodeREQ);
    }

    /**
     * Blocks with no timeout while an init worker holds the permit, then returns the flag, so the
     * answer reflects a finished init.
     */
    @Override
    public boolean isInited() {
        try {
            initSemaphore.acquire();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            initSemaphore.release();
        }
        return inited;
    }

    @Override
    public boolean isNeedPlayBySanWangTong() {
        return needPlayBySanWangTong;
    }

    /**
     * Reads the connected flag kept in iotState, which sign-in, sign-out, IoT logout and the IoT
     * disconnect listener update.
     */
    @Override
    public boolean isXmIotMgrConnected() {
        if (iotState == null)
            return false;
        else
            return iotState.connected;
    }

    @Override
    public boolean isXmMgrConnected() {
        return mgrConnected;
    }

    @Override
    public List<XmCloudInfo> parseCloudFileByIndex(String path, long beginTime, long endTime) {
        return sysApi.native_xmParseCloudInfo(path, beginTime, endTime);
    }


    /**
     * Both objects are built lazily and only once. DeviceBinder gets appContext, which is null
     * until initSystem or xmIotInit has run.
     */
    @Override
    public IXmBinderManager xmGetBinderManager() {
        if (deviceBinder == null) {
            deviceBinder = new DeviceBinder(appContext);
        }
        if (binderManager == null) {
            binderManager = new BinderManager(deviceBinder);
        }
        return binderManager;
    }


    /**
     * Returns a clone, so callers cannot change the session account; null when nobody is logged
     * in.
     */
    @Override
    public XmAccount xmGetCurAccount() {
        if (loginAccount == null)
            return null;

        return (XmAccount) loginAccount.clone();
    }

    /**
     * Returns false without calling the listener.
     */
    @Override
    public boolean xmGetDeviceByType(int mDevPara, int mCamType, final OnXmListener<XmDevice> listwnewer) {
        return false;
    }

    /**
     * A cached list is returned at once as a copy, on the caller thread. Otherwise one network
     * fetch runs at a time: it fetches cameras, adds IoT cameras when IoT is enabled, merges them,
     * caches the result and hands out a copy. The listener must not be null when no list is
     * cached.
     */
    @Override
    public boolean xmGetDeviceList(@NonNull final OnXmListener<List<XmDevice>> listener) {
        if (deviceList != null && listener != null) {
            listener.onSuc(copyDevices(deviceList));
            return true;
        }
        if (deviceListTask != null && !deviceListTask.isDone()) {
            listener.onErr(new XmErrInfo(102L,
                    500001L, "task already running"));
            return false;
        }
        deviceListTask = TaskExecutor.submit(new Runnable() {
            @Override
            public void run() {
                ThreadLog.log("xmGetDeviceList thread");
                List<XmDevice> devs = sysApi.native_xmGetDeviceListFromNet();
                List<XmDevice> devs_iot = null;
                if (iotEnabled) {
                    devs_iot = sysApi.native_xmIotGetCameraList();
                }
                devs = mergeDevices(devs, devs_iot);
                // mergeDevices yields null only when both native lists failed; one failing source
                // still gives a partial list.
                if (devs == null) {
                    loggerDistributor.log("@xmGetDeviceList native_xmGetDeviceListFromNet devs == null errcode:" + xmGetErrInfo().errCode);
                    listener.onErr(xmGetErrInfo());
                } else {
                    loggerDistributor.log("@xmGetDeviceList native_xmGetDeviceListFromNet size:" + devs.size());
                    deviceList = devs;
                    listener.onSuc(copyDevices(devs));
                }
                deviceListTask = null;
            }
        });
        return true;
    }

    /**
     * Needs a logged-in account and a cached or LAN-searched device, because xmCheckPermisson
     * fails without either. Server-side user names are decoded before they reach the listener.
     */
    @Override
    public boolean xmGetDeviceSharedUsers(
            final int cameraid, @NonNull final OnXmListener<List<XmSharedUserInfo>> listwnewer) {
        if (!xmCheckPermisson(XmPermissonAction.Ctrl_Share, cameraid)) {
            listwnewer.onErr(new XmErrInfo(152L,
                    40002L, ""));
            return false;
        }
        if (sharedUsersTask != null && !sharedUsersTask.isDone()) {
            listwnewer.onErr(new XmErrInfo(152L,
                    500001L, "task already running"));
            return false;
        }
        sharedUsersTask = TaskExecutor.submit(new Runnable() {
            @Override
            public void run() {
                ThreadLog.log("xmGetDeviceSharedUsers thread");
                if (listwnewer == null) return;
                List<XmSharedUserInfo> users = sysApi.native_xmGetDeviceSharedInfo(cameraid);
                if (users == null) {
                    listwnewer.onErr(xmGetErrInfo());
                } else {
                    for (XmSharedUserInfo smusers : users) {
                        LogUtil.debug("AAAAA", smusers.getUsername() + "," + smusers.getUserid());
                        smusers.setUsername(StringUtil.decode(smusers.getUsername()));

                    }
                    listwnewer.onSuc(users);
                }
                sharedUsersTask = null;
            }
        });
        return true;
    }


    /**
     * One version query at a time; a null native result is reported as the native last error.
     */
    @Override
    public boolean xmGetDeviceVersion(
            final int mDevPara, @NonNull final OnXmListener<XmDeviceVersion> listwnewer) {
        if (deviceVersionTask != null && !deviceVersionTask.isDone()) {
            listwnewer.onErr(new XmErrInfo(145L,
                    500001L, "task already running"));
            return false;
        }
        deviceVersionTask = TaskExecutor.submit(new Runnable() {
            @Override
            public void run() {
                ThreadLog.log("xmGetDeviceVersion thread");
                XmDeviceVersion devVer = sysApi.native_xmGetDeviceVersion(mDevPara);
                if (devVer == null) {
                    listwnewer.onErr(xmGetErrInfo());
                } else {
                    listwnewer.onSuc(devVer);
                }
                deviceVersionTask = null;
            }
        });
        return true;
    }


    @Override
    public XmErrInfo xmGetErrInfo() {
        return sysApi.native_getErrData();
    }

    @Override
    public IXmExtraBinderManager xmGetExtraBinderManager() {
        if (null == extraBinderManager) {
            extraBinderManager = new ExtraBinderManager();
        }
        return extraBinderManager;
    }

    @Override
    public IXmFilePlayCtrl xmGetFilePlayController() {
        return sysApi.native_xmGetFileplayController();
    }

    @Override
    public xmDeviceSocketState xmGetIOTSocketAllState(int cameraid) {
        return sysApi.native_GetIOTSocketAllState(cameraid);
    }

    @Override
    public List<xmIotTimeSchedule> xmGetIOTSocketTimerSchedules(int cameraid) {
        return sysApi.native_GetIOTSocketTimerSchedules(cameraid);
    }

    /**
     * Creates one CameraInfoManager per int key and keeps it until reMoveInfoManager,
     * xmDeleteDevice or xmLogout drops it. The map is not synchronised.
     */
    @Override
    public IXmInfoManager xmGetInfoManager(int mDevPara) {
        if (infoManagers.get(mDevPara) == null) {
            CameraInfoManager imi = new CameraInfoManager(mDevPara);
            infoManagers.put(mDevPara, imi);
        }
        return infoManagers.get(mDevPara);


    }

    /**
     * Queries are chained rather than refused: a new one is appended to the running task. When
     * append yields null, the query is submitted on its own instead. Always returns true.
     */
    @Override
    public boolean xmGetOnlineState(int cameraid, OnXmSimpleListener listener) {
        synchronized (iotLock) {
            OnlineStateTask task = new OnlineStateTask(listener, cameraid);
            if (onlineStateTask == null || onlineStateTask.isDone()) {
                onlineStateTask = TaskExecutor.submit(task);
            } else {
                onlineStateTask = onlineStateTask.append(task);
                if (onlineStateTask == null) {
                    onlineStateTask = TaskExecutor.submit(task);
                }
            }
        }
        return true;
    }

    @Override
    public XmIotBindState xmGetIotBindState(String mac) {
        return sysApi.native_xmIotGetBindState(mac);
    }

    @Override
    public int xmGetIotDeviceCameraId(String mac) {
        return sysApi.native_xmIotGetCameraId(mac);
    }

    @Override
    public boolean xmGetIotOnLineState(int camId) {
        return sysApi.native_xmIotGetOnlineState(camId);
    }

    @Override
    public String xmGetIotUuidBykey(String iotKey) {
        return sysApi.native_xmIotGetUuidByKey(iotKey);
    }

    /**
     * Resolves a fixed host name and classifies the returned address with NetTypeDetector. A DNS
     * failure is reported with its message and the busy slot is freed.
     */
    @Override
    public boolean xmGetLocalNetType(final OnXmListener<XmNetTypeInfo> listener) {
        if (localNetTypeTask != null && !localNetTypeTask.isDone()) {
            listener.onErr(new XmErrInfo(184L,
                    500001L, "task already running"));
            return false;
        }

        localNetTypeTask = TaskExecutor.submit(new Runnable() {
            @Override
            public void run() {
                ThreadLog.log("xmGetLocalNetType thread");

                String ip = "";
                try {
                    ip = InetAddress.getByName("isp-test.vendor.example").getHostAddress();
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                    listener.onErr(new XmErrInfo(184L,
                            900001L, e.getLocalizedMessage()));
                    localNetTypeTask = null;
                    return;
                }
                int level = NetTypeDetector.getNetType(ip);
                listener.onSuc(new XmNetTypeInfo(level));
                localNetTypeTask = null;
            }
        });
        return true;
    }

    @Override
    public XmLoggerConfiger xmGetLoggerConfiger() {
        return loggerConfiger;
    }


    @Override
    public String xmGetMgrIp() {
        return mgrIp;
    }

    /**
     * The controller is handed this object as its pano source, so it can pull the parameters
     * loaded by getPanoExs.
     */
    @Override
    public IXmPTZPlayCtrl xmGetPTZPlayController() {
        XmPTZPlayController controller = sysApi.native_xmGetPTZPlayController();

        controller.setPanoSource(this);

        return controller;
    }

    /**
     * Requires a logged-in account: with none, xmGetCurAccount returns null and this throws
     * NullPointerException.
     */
    @Override
    public String xmGetPlatformUIDForCurUsername() {
        return StringUtil.encode(xmGetCurAccount().getmUsername());
    }

    @Override
    public IXmPlaybackCameraCtrl xmGetPlaybackController() {
        return sysApi.native_xmGetPlaybackController();
    }

    @Override
    public IXmRealplayCameraCtrl xmGetRealplayController() {
        return sysApi.native_xmGetRealplayController();
    }

    /**
     * Requires the search-remote-file permission on a known device. The camera version is fetched
     * first, and the remote file list is then fetched in either callback, so a version failure
     * does not stop the search.
     */
    @Override
    public boolean xmGetRemoteDeviceListFromNet(
            final int cameraid, final Time pbTimeFrom, final Time pbTimeTo, @NonNull final OnXmListener<List<XmRemoteFile>> listener) {
        synchronized (loginLock) {
            if (remoteFileTask != null && !remoteFileTask.isDone()) {

                listener.onErr(new XmErrInfo(101L,
                        500001L, "task already running"));
                return false;

            }
            if (!xmCheckPermisson(XmPermissonAction.Ctrl_SearchRemoteFile, cameraid)) {
                listener.onErr(new XmErrInfo(109L, 40002L, ""));
                return false;
            }
            remoteFileTask = TaskExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    ThreadLog.log("xmGetRemoteDeviceListFromNet thread");
                    xmGetInfoManager(cameraid).xmGetCameraVersion(new OnXmListener() {
                        @Override
                        public void onSuc(Object o) {
                            Log.d("XmTimeLineFragment ", "xmGetWifi onSuc: cameraId" + ":" + cameraid + ":" + "startTime" + ":" + pbTimeFrom + ":" + "endTime" + ":" + pbTimeTo);
                            List<XmRemoteFile> sdFiles = sysApi.native_xmGetRemoteFiles(cameraid, pbTimeFrom, pbTimeTo, false);

                            Log.d("XmTimeLineFragment ", "xmGetWifi onSuc:=========2XmRemoteFile: " + sdFiles);
                            if (listener == null) return;
                            if (sdFiles == null) {
                                listener.onErr(xmGetErrInfo());
                            } else {
                                listener.onSuc(sdFiles);
                            }
                        }

                        @Override
                        public void onErr(XmErrInfo xmErrInfo) {
                            List<XmRemoteFile> sdFiles = sysApi.native_xmGetRemoteFiles(cameraid, pbTimeFrom, pbTimeTo, false);
                            if (listener == null) return;
                            if (sdFiles == null) {
                                listener.onErr(xmGetErrInfo());
                            } else {
                                listener.onSuc(sdFiles);
                            }
                        }
                    });

                    remoteFileTask = null;
                }
            });
            return true;
        }
    }

    /**
     * Fixed values, logged at init alongside the manager IP.
     */
    @Override
    public String xmGetSDKVersion() {
        return "1.10.2";
    }

    @Override
    public int xmGetSDKVersionCode() {
        return 10;
    }

    @Override
    public String xmGetServerCode() {
        return serverCode;
    }


    @Override
    public int xmGetServercodeConfigType() {
        return serverCodeConfigType;
    }

    @Override
    public IXmSysEventDistributor xmGetSysEventDistributor() {
        return eventDistributor;
    }


    @Override
    public IXmTalkManager xmGetTalkManager(int mDevPara) {
        if (talkManagers.get(mDevPara) == null) {
            TalkManager tkm = new TalkManager(mDevPara);
            talkManagers.put(mDevPara, tkm);
        }
        return talkManagers.get(mDevPara);
    }


    @Override
    public String xmGetUserLoginCountry() {
        return countryCode;
    }

    /**
     * The single string is passed in the country-code position with toGetServerCode true, so the
     * server code is derived from that country's configuration.
     */
    @Override
    public boolean xmInit(Context context, String serverCode, OnXmSimpleListener listener) {
        return initSystem(context, serverCode, "", true, listener);
    }

    /**
     * Uses the caller's server code directly; the country code is only stored and used for
     * configuration lookups.
     */
    @Override
    public boolean xmInitWithServerCodeAndCountryCode(Context context,
                                                      String serverCode,
                                                      String countryCode,
                                                      OnXmSimpleListener listener) {
        return initSystem(context, countryCode, serverCode, false, listener);
    }

    @Override
    public boolean xmIotDeleteTimeSchedule(XmIotTimerSchedule xmIotTimerSchedule) {
        return sysApi.native_xmIotDeleteTimeSchedule(xmIotTimerSchedule);
    }

    /**
     * State of the IoT session: account, busy guards, cached IoT devices and connect-state
     * listeners. It exists from construction, so IoT methods may use it before xmIotInit.
     */
    private static class IotState {

        private XmAccount account;
        private TaskFuture initTask = null;
        //account
        private TaskFuture loginTask = null;
        private TaskFuture signInTask = null;
        private TaskFuture deviceListTask = null;
        public List<XmDevice> iotDevices;
        public List<OnXmMgrConnectStateChangeListener> listeners = new ArrayList<OnXmMgrConnectStateChangeListener>();
        public final Object listenerLock = new Object();
        private boolean connected = false;
    }

    IotState iotState = new IotState();

    @Override
    public XmAccount xmIotGetAccount() {
        return iotState.account;
    }

    @Override
    public XmIotControlModel xmIotGetAllConfig(XmIotControlModel xmIotControlModel) {
        return sysApi.native_xmIotGetAllConfig(xmIotControlModel);
    }

    @Override
    public XmIotControlModel xmIotGetColorRun(XmIotControlModel xmIotControlModel) {
        return sysApi.native_xmIotGetAllConfig(xmIotControlModel);
    }

    @Override
    public XmIotControlModel xmIotGetColorTemperatureInKelvin(XmIotControlModel xmIotControlModel) {
        return sysApi.native_xmIotGetColorTemperatureInKelvin(xmIotControlModel);
    }

    @Override
    public XmIotControlModel xmIotGetDeviceColor(XmIotControlModel xmIotControlModel) {
        return sysApi.native_xmIotGetDeviceColor(xmIotControlModel);
    }

    /**
     * Fetches only the IoT camera list, caches it in iotState separately from deviceList, and
     * flags every entry as IoT before handing out a copy.
     */
    @Override
    @Deprecated
    public boolean xmIotGetDeviceList(@NonNull final OnXmListener<List<XmDevice>> listener) {
        if (iotState.iotDevices != null && listener != null) {
            listener.onSuc(copyDevices(iotState.iotDevices));
            return true;
        }
        if (iotState.deviceListTask != null && !iotState.deviceListTask.isDone()) {
            listener.onErr(new XmErrInfo(102L,
                    500001L, "task already running"));
            return false;
        }
        iotState.deviceListTask = TaskExecutor.submit(new Runnable() {
            @Override
            public void run() {
                ThreadLog.log("xmGetDeviceList thread");
                List<XmDevice> devs = sysApi.native_xmIotGetCameraList();
                if (devs == null) {
                    listener.onErr(xmGetErrInfo());
                } else {
                    iotState.iotDevices = devs;
                    for (int i = 0; i < devs.size(); i++) {
                        devs.get(i).setIsIotDevice(true);
                    }
                    listener.onSuc(copyDevices(devs));
                }
                iotState.deviceListTask = null;
            }
        });
        return true;
    }

    @Override
    public XmIotControlModel xmIotGetOpenState(XmIotControlModel xmIotControlModel) {
        return sysApi.native_xmIotGetOpenState(xmIotControlModel);
    }

    @Override
    public XmIotControlModel xmIotGetSocketState(XmIotControlModel xmIotControlModel) {
        return sysApi.native_xmIotGetSocketState(xmIotControlModel);
    }

    @Override
    public XmIotTimerScheduleList xmIotGetTimeSchedule(XmIotTimerSchedule xmIotTimerSchedule) {
        return sysApi.native_xmIotGetTimeSchedule(xmIotTimerSchedule);
    }

    @Override
    public XmIotWakeupSchedule xmIotGetWakeupSchedule(XmIotWakeupSchedule xmIotWakeupSchedule) {
        return sysApi.native_xmIotGetWakeupSchedule(xmIotWakeupSchedule);
    }

    /**
     * The domain is resolved from the stored serverCode and countryCode, so initSystem must have
     * run; the serverCode argument is not used. An empty domain disables IoT and returns false
     * without calling the listener. Otherwise the flow matches initSystem: busy check, permit,
     * then native IoT init on a joined thread.
     */
    @Override
    public boolean xmIotInit(Context context, String serverCode, OnXmSimpleListener listener) {
        final String domain = DomainResolver.resolveDomain(context, this.serverCode, this.countryCode);
        TraceLogger.log("iot init get ip:" + domain);
        if (domain == null || domain.isEmpty()) {
            iotEnabled = false;
            return false;
        } else {
            iotEnabled = true;
        }

        if (iotState == null) iotState = new IotState();
        if (iotInited) {
            if (listener != null) listener.onSuc();
            return true;
        }

        if (iotState.initTask != null && !iotState.initTask.isDone()) {
            if (listener != null)
                listener.onErr(new XmErrInfo(100L, 500001L, "task already running"));
            return false;
        }

        this.appContext = context.getApplicationContext();

        // The IoT disconnect listener is registered before the permit is taken, on every attempt
        // that gets this far.
        eventDistributor.registerOnIotMgrDisconnectListener(iotDisconnectListener);
        try {
            iotSemaphore.acquire();
        } catch (Exception e) {
            e.printStackTrace();
        }

        iotState.initTask = TaskExecutor.submit(new Runnable() {
            @Override
            public void run() {
                ThreadLog.log("xmIotInit thread");
                try {

                    if (TextUtils.isEmpty(domain)) {
                        if (listener != null) {
                            listener.onErr(new XmErrInfo(100L, 30001L, "parse login ip err"));
                        }
                        iotSemaphore.release();
                        return;
                    }

                    final AtomicBoolean atomBool = new AtomicBoolean(false);
                    Thread initThread = new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            atomBool.set(sysApi.native_xmIotInit(domain));
                        }
                    };
                    initThread.start();
                    try {
                        initThread.join();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (atomBool.get()) {
                        iotInited = true;
                    } else {
                        if (listener != null)
                            listener.onErr(xmGetErrInfo());
                        iotInited = false;
                    }
                    iotSemaphore.release();
                    iotState.initTask = null;
                    if (iotInited) {
                        if (listener != null) listener.onSuc();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    iotSemaphore.release();
                    if (listener != null) {
                        listener.onErr(xmGetErrInfo());
                    }
                    iotState.initTask = null;
                }

            }
        });

        return true;
    }

    @Override
    public boolean xmIotIsEnable() {
        return iotEnabled;
    }

    /**
     * Blocks the calling thread: it polls iotInited every 200 ms, and the counter starting at 40
     * allows 42 sleeps, about 8.4 s, before "iot not init". It then waits up to 1 s more on the
     * IoT permit. With IoT disabled it reports success with a null account.
     */
    @Override
    public boolean xmIotLogin(final String username, final String psw, final String token, final int tokenType, final OnXmListener listener) {
        if (!iotEnabled) {
            if (listener != null) listener.onSuc(null);
            return true;
        }
        int delay = 40;

        while (!iotInited) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (delay-- < 0) {
                if (listener != null) {
                    listener.onErr(new XmErrInfo(100, 500002, "iot not init"));
                }
                return false;
            }
        }

        try {
            waitForIotInit(1000);
        } catch (Exception e) {
            if (listener != null) {
                listener.onErr(new XmErrInfo(100, XmErrInfo.ERR_NO_TASK_ALREADY_RUNNING, "task already running"));
            }
            return false;
        }

        // An existing IoT session for the same user name is reused; a different name returns false
        // and the listener is not called.
        if (iotState.account != null) {
            if (iotState.account.getmUsername().equals(username)) {
                listener.onSuc(iotState.account);
                return true;
            } else {
                return false;
            }
        }

        if (!iotInited) return true;

        if (iotState.loginTask != null && !iotState.loginTask.isDone()) {
            if (listener != null) {
                listener.onErr(new XmErrInfo(100, XmErrInfo.ERR_NO_TASK_ALREADY_RUNNING, "task already running"));
            }
            return false;
        }
        iotState.loginTask = TaskExecutor.submit(new Runnable() {
            @Override
            public void run() {
                ThreadLog.log("xmIotLogin thread");
                try {
                    XmSysDataDef.XmLoginInfo sysInfo = new XmSysDataDef.XmLoginInfo();
                    sysInfo.username = StringUtil.encode(username);
                    sysInfo.psw = psw;
                    sysInfo.localeLang = StringUtil.getLocaleLang(appContext);
                    sysInfo.platformType = AppConfig.appTypeId;
                    sysInfo.usertype = 1;
                    sysInfo.mTokenType = tokenType;
                    sysInfo.token = token;
                    iotState.account = sysApi.native_xmIotLogin(sysInfo);
                    if (iotState.account != null) {
                        iotState.account.setmUsername(StringUtil.decode(iotState.account.getmUsername()));
                        if (deviceList != null) { // cached at login, before the IoT devices could be listed
                            List<XmDevice> cameras = new ArrayList<XmDevice>();
                            for (XmDevice dev : deviceList) {
                                if (!dev.isIotDevice()) cameras.add(dev);
                            }
                            deviceList = mergeDevices(cameras, sysApi.native_xmIotGetCameraList());
                        }
                        listener.onSuc(iotState.account);
                    } else {
                        XmErrInfo errInfo = xmGetErrInfo();
                        if (errInfo.errCode == 15000) {
                            ActionTracker.updateAction(ActionType.Login
                                    , new KeyValue("errcode", errInfo.errCode + ""));
                        }
                        listener.onErr(errInfo);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.onErr(xmGetErrInfo());
                }
                iotState.loginTask = null;
            }
        });
        return true;
    }

    /**
     * Stops the IoT monitor, logs out natively with the session's user id, clears the account and
     * tells IoT listeners they are disconnected. Nothing happens when IoT is disabled or no IoT
     * account is set.
     */
    @Override
    public void xmIotLogout() {
        if (!iotEnabled) return;
        if (iotMonitor != null) iotMonitor.stop();
        if (iotState == null) return;
        if (iotState.account == null) return;
        int iotId = iotState.account.getmUserId();

        sysApi.native_xmIotLogout(iotId);
        iotState.account = null;
        iotState.connected = false;
        synchronized (iotState.listenerLock) {
            for (OnXmMgrConnectStateChangeListener lc : iotState.listeners) {
                lc.onChange(iotState.connected);
            }
        }
    }

    /**
     * An existing connection is signed out first, so listeners see false before the new result.
     * The sign-in runs on the serial executor, and only success sets the flag, notifies listeners
     * and starts the IoT monitor.
     */
    @Override
    public void xmIotMgrSignIn(final OnXmSimpleListener listener) {
        if (!iotEnabled) {
            listener.onSuc();
            return;
        }
        if (iotState.connected) {
            xmIotMgrSignOut();
        }
        if (iotState.signInTask != null && !iotState.signInTask.isDone()) {
            if (listener != null) {
                listener.onErr(new XmErrInfo(105L, 500001L, "task already running"));
            }
            return;
        }
        iotState.signInTask = TaskExecutor.submitSerial(new Runnable() {
            @Override
            public void run() {
                ThreadLog.log("xmIotMgrSignIn thread");
                boolean bres = sysApi.native_xmIotMgrSignIn();
                if (listener == null) return;
                if (bres) {
                    iotState.connected = true;
                    synchronized (iotState.listenerLock) {
                        for (OnXmMgrConnectStateChangeListener lc : iotState.listeners) {
                            lc.onChange(iotState.connected);
                        }
                    }
                    if (iotMonitor != null) iotMonitor.start();
                    listener.onSuc();
                } else {
                    listener.onErr(xmGetErrInfo());
                }
                iotState.signInTask = null;
            }
        });
    }

    /**
     * Listeners are told false whatever the native result; the return value is only the native
     * outcome.
     */
    @Override
    public boolean xmIotMgrSignOut() {
        if (!iotEnabled) return false;
        boolean bres = sysApi.native_xmIotMgrSignOut();
        iotState.connected = false;
        synchronized (iotState.listenerLock) {
            for (OnXmMgrConnectStateChangeListener mgrListener : iotState.listeners) {
                mgrListener.onChange(false);
            }
        }
        return bres;
    }

    /**
     * An empty IP disables IoT; otherwise IoT is enabled before native code is given the new
     * address. Relocation passes the freshly resolved IoT domain here.
     */
    @Override
    public boolean xmIotResetNetMgrIp(String mgrIp) {
        if (TextUtils.isEmpty(mgrIp)) {
            iotEnabled = false;
            return false;
        }
        iotEnabled = true;
        return sysApi.native_xmIotResetNetMgrIp(mgrIp);
    }

    @Override
    public boolean xmIotSetColorRun(XmIotControlModel xmIotControlModel) {
        return sysApi.native_xmIotSetColorRun(xmIotControlModel);
    }

    @Override
    public boolean xmIotSetColorTemperatureBrightness(XmIotControlModel xmIotControlModel) {
        return sysApi.native_xmIotSetColorTemperatureBrightness(xmIotControlModel);
    }

    @Override
    public boolean xmIotSetColorTemperatureInKelvin(XmIotControlModel xmIotControlModel) {
        return sysApi.native_xmIotSetDeviceColor(xmIotControlModel);
    }

    @Override
    public boolean xmIotSetDeviceColor(XmIotControlModel xmIotControlModel) {
        return sysApi.native_xmIotSetDeviceColor(xmIotControlModel);
    }

    @Override
    public boolean xmIotSetOpenState(XmIotControlModel xmIotControlModel) {
        return sysApi.native_xmIotSetOpenState(xmIotControlModel);
    }

    @Override
    public boolean xmIotSetSocketState(XmIotControlModel xmIotControlModel) {
        return sysApi.native_xmIotSetSocketState(xmIotControlModel);
    }

    @Override
    public boolean xmIotSetTimeSchedule(XmIotTimerSchedule xmIotTimerSchedule) {
        return sysApi.native_xmIotSetTimeSchedule(xmIotTimerSchedule);
    }

    @Override
    public boolean xmIotSetWakeupSchedule(XmIotWakeupSchedule xmIotWakeupSchedule) {
        return sysApi.native_xmIotSetWakeupSchedule(xmIotWakeupSchedule);
    }


    /**
     * A local session needs no network. A server session must be logged out first, and an existing
     * local session is returned as is. The new local account is reported and an event with id
     * 20017 and its user name is posted; xmLogout posts 20018 for local sessions.
     */
    @Override
    public boolean xmLocalLogin(OnXmListener<XmAccount> listener) throws XmLoginBaseException,
            XmLoginNetException, XmLoginServerException {
        synchronized (this) {
            if (this.loginAccount != null) {
                if (!loginAccount.isLocal()) {
                    throw new XmLoginServerException("xmLocalLogin please logout curAccount!");
                } else {
                    listener.onSuc(this.loginAccount);
                    return true;
                }
            }
        }

        // Throws if init is still running after one second or ended without success.
        waitForInit(1000);
        boolean hasTM = false;

        hasTM = inited;
        checkInited();

        XmAccount account = new XmAccount("_local_"
                , "<local>", 3, 0, 0);

        account.setDemo(false);
        account.setLocal(true);

        loginAccount = account;
        listener.onSuc(loginAccount);
        XmSysEventDistributor distributor = (XmSysEventDistributor) xmGetSysEventDistributor();
        XmSysEventDistributor.EventInfo ei = new XmSysEventDistributor.EventInfo();
        ei.eventId = 20017;
        ei.eventData = account.getmUsername();
        distributor.postEvent(ei);
        return true;
    }


    /**
     * Password login is the token login with a fixed placeholder token and token type 1.
     */
    @Override
    public boolean xmLogin(final String username, final String psw, @NonNull final OnXmListener<XmAccount> listener)
            throws XmLoginBaseException, XmLoginNetException, XmLoginServerException {
        return xmAmazonLogin(username, psw, "nouseamozon", 1, listener);

    }

    /**
     * A session for the same user name is returned at once and a different one throws, so callers
     * must log out first. Then init must have succeeded and no login may be running. The worker
     * takes reLocateSemaphore; success hands it to loadDevicesAfterLogin, and each failure path
     * releases it here.
     */
    @Override
    public boolean xmAmazonLogin(final String username, final String psw, final String token, final int tokenType, @NonNull final OnXmListener<XmAccount> listener)
            throws XmLoginBaseException, XmLoginNetException, XmLoginServerException {

        XmAccount localAccount = this.loginAccount;
        if (localAccount != null) {
            if (!localAccount.getmUsername().equals(username)) {
                throw new XmLoginServerException("xmAmazonLogin please logout curAccount!");
            } else {
                listener.onSuc(loginAccount);
                return true;
            }
        }

        waitForInit(1000);
        boolean hasTM = false;

        hasTM = inited;
        checkInited();

        if (loginTask != null && !loginTask.isDone()) {
            listener.onErr(new XmErrInfo(103L,
                    500001L, "task already running"));
            return false;
        }

        loginTask = TaskExecutor.submit(new Runnable() {
            @Override
            public void run() {

                ThreadLog.log("xmLogin thread");
                loggerDistributor.log("@xmLogin begin login exec");
                try {
                    reLocateSemaphore.acquire();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                loggerDistributor.log("@xmLogin mRelocateSem.acquired");
                try {
                    loggerDistributor.log("@xmLogin begin login");
                    XmSysDataDef.XmLoginInfo sysInfo = new XmSysDataDef.XmLoginInfo();
                    sysInfo.username = StringUtil.encode(username);
                    LogUtil.error("ToPlatform", "=========username " + sysInfo.username);
                    sysInfo.psw = psw;
                    sysInfo.localeLang = StringUtil.getLocaleLang(appContext);
                    sysInfo.platformType = AppConfig.appTypeId;
                    sysInfo.usertype = 1;
                    sysInfo.mTokenType = tokenType;
                    sysInfo.token = token;
                    loggerDistributor.log("@xmLogin tokentype:" + tokenType);
                    // loginAccount is assigned straight from native code, so it may be null for a
                    // moment; the user name is decoded in place before the device fetch.
                    loginAccount = sysApi.native_xmLogin(sysInfo);
                    ActionTracker.updateAction(ActionType.Login
                            , new KeyValue("log", "#native_xmLogin suc!")
                            , new KeyValue("countrycode", countryCode)
                            , new KeyValue("servercode", serverCode));
                    if (loginAccount != null) {
                        loginAccount.setmUsername(StringUtil.decode(loginAccount.getmUsername()));
                        loadDevicesAfterLogin(listener, loginAccount);
                        loggerDistributor.log("@xmLogin login suc:" + sysInfo.username);
                    } else {
                        XmErrInfo errInfo = xmGetErrInfo();
                        if (errInfo.errCode == 15000)
                            ActionTracker.updateAction(ActionType.Login
                                    , new KeyValue("errcode", errInfo.errCode + ""));
                        listener.onErr(errInfo);
                        reLocateSemaphore.release();
                        loggerDistributor.logFormat("@xmLogin login err username:{} id:{} code:{} describe:{}", sysInfo.username, errInfo.errId, errInfo.errCode, errInfo.discribe);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    loggerDistributor.log("@xmLogin exception " + e.getMessage());
                    ActionTracker.updateAction(ActionType.Login
                            , new KeyValue("log", "#native_xmLogin Exception:" + e.getMessage())
                            , new KeyValue("errcode", "-1"));
                    reLocateSemaphore.release();
                    listener.onErr(xmGetErrInfo());
                }
                loginTask = null;
            }
        });


        return true;
    }

    /**
     * Same shape as xmAmazonLogin, but the relocation permit is taken on the caller thread before
     * submitting. The busy check comes first, so a refused call never holds the permit. The demo
     * account's user name is not decoded.
     */
    @Override
    public boolean xmLoginDemo(final OnXmListener<XmAccount> listener) throws XmLoginBaseException, XmLoginNetException {
        waitForInit(1000);
        if (checkInited()) {
            if (loginDemoTaskHolder != null && !loginDemoTaskHolder.isDone()) {
                listener.onErr(new XmErrInfo(146L, 500001L, "task already running"));
                return false;
            }
            try {
                reLocateSemaphore.acquire();
            } catch (Exception e) {
                e.printStackTrace();
            }
            loginDemoTaskHolder = TaskExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    ThreadLog.log("xmLoginDemo thread");
                    try {
                        loggerDistributor.log("@xmLoginDemo begin login");
                        loginAccount = sysApi.native_xmLoginDemoAccount(1);
                        if (loginAccount != null) {
                            loadDevicesAfterLogin(listener, loginAccount);
                        } else {
                            XmErrInfo errInfo = xmGetErrInfo();
                            listener.onErr(errInfo);
                            reLocateSemaphore.release();
                            loggerDistributor.logFormat("@xmLoginDemo xmLoginDemo err id:{} code:{} describe:{}"
                                    , errInfo.errId, errInfo.errCode, errInfo.discribe);
                        }
                    } catch (Exception e) {
                        loggerDistributor.log("@xmLoginDemo exception");
                        reLocateSemaphore.release();
                        listener.onErr(xmGetErrInfo());
                    }
                    loginDemoTaskHolder = null;
                }
            });
        }
        return true;
    }

    /**
     * Tears down only the camera session; the IoT session is left alone. Per-device managers,
     * security passwords held by all four controllers and CustomPswStore are cleared, the device
     * cache and account are reset, and manager listeners are told false.
     */
    @Override
    public boolean xmLogout() {
        loggerDistributor.log("@xmLogout  begin");
        MgrMonitor monitor = mgrMonitor;
        if (monitor != null) monitor.stop();
        XmAccount account = loginAccount;
        // A local session has no native session, so it posts the logout event instead of calling
        // native logout.
        if (account != null && account.isLocal()) {
            loggerDistributor.log("@xmLogout mLoginedAccount.isLocal==");
            XmSysEventDistributor distributor = (XmSysEventDistributor) xmGetSysEventDistributor();
            XmSysEventDistributor.EventInfo ei = new XmSysEventDistributor.EventInfo();
            ei.eventId = 20018;
            ei.eventData = loginAccount.getmUsername();
            distributor.postEvent(ei);
        } else {
            sysApi.native_xmLogout();
        }
        talkManagers.clear();
        infoManagers.clear();
        xmGetFilePlayController().clearSecurityPsw();
        xmGetPlaybackController().clearSecurityPsw();
        xmGetRealplayController().clearSecurityPsw();
        xmGetPTZPlayController().clearSecurityPsw();
        CustomPswStore.clear();
        deviceList = null;
        loginAccount = null;
        mgrConnected = false;
        synchronized (mgrListenerLock) {
            for (OnXmMgrConnectStateChangeListener mgrListener : mgrListeners) {
                mgrListener.onChange(mgrConnected);
            }
        }
        loggerDistributor.log("@xmLogout logout over");
        return true;
    }

    /**
     * No-op kept for the interface; xmReLocateCountry and xmConnectToDevServer call it, so the
     * manager connection is not dropped there. disconnectMgr does the native disconnect.
     */
    @Override
    @Deprecated
    public boolean xmMgrDisconnect() {
        return true;
    }

    /**
     * Reports success at once without connecting; signInMgr and xmSetMgrConnect do the actual
     * connect.
     */
    @Override
    @Deprecated
    public boolean xmMgrSignin(OnXmSimpleListener listener) {
        listener.onSuc();
        return true;
    }


    @Override
    public XmIotDevice xmBindIotDevice(String apMac, String deviceMac) {
        return sysApi.native_xmIotBindDevice(apMac, deviceMac);
    }

    /**
     * Checks an action against the logged-in account only; false when nobody is logged in.
     */
    @Override
    public boolean xmCheckAccountPermisstion(XmPermissonAction action) {
        XmAccount account = loginAccount;
        if (account == null) {
            return false;
        }
        return permissionChecker.check(new PermissionRequest(action, account));
    }

    /**
     * Local sessions accept every device. Otherwise a device is on the current server when its
     * server code is empty or equals serverCode; an unknown camera id gives false.
     */
    @Override
    public boolean xmCheckDevIsCommonServer(int cameraId) {

        XmAccount account = xmGetCurAccount();
        if (account != null && account.isLocal()) {
            return true;
        }

        XmDevice dev = getCachedDevice(cameraId);
        if (dev == null) return false;
        if (dev.getmCameraId() == cameraId) {
            if (TextUtils.isEmpty(dev.getmServerCode())) {
                return true;
            } else {
                return dev.getmServerCode().equals(serverCode);
            }
        }
        return false;
    }

    /**
     * The device may be null when the id is unknown; FeatureChecker receives it as is.
     */
    @Override
    public boolean xmCheckFeature(XmFeatureAction action, int cameraId) {
        XmDevice dev = getCachedDevice(cameraId);
        return featureChecker.check(dev, action);
    }

    /**
     * False without a logged-in account or a cached or LAN-searched device. Share, delete and
     * remote-file calls therefore fail with the permission error until the device list has loaded.
     */
    @Override
    public boolean xmCheckPermisson(XmPermissonAction action, int cameraId) {
        XmDevice dev = getCachedDevice(cameraId);
        XmAccount account = loginAccount;
        if (account == null) {
            return false;
        }
        if (dev == null) {
            return false;
        }
        return permissionChecker.check(new PermissionRequest(action, account, dev));
    }

    /**
     * Moves the session to the server that holds the given device. It needs a loaded device list
     * and a known device; a device already on the current server succeeds at once. Otherwise the
     * relocation permit is taken on the caller thread, and the worker resolves the device's
     * manager IP before switching.
     */
    @Override
    public boolean xmConnectToDevServer(final String newCountryCode, final int cameraId, final OnXmSimpleListener listener) {
        if (deviceList == null) {
            listener.onErr(new XmErrInfo(-100L, 500004L, ""));
            return false;
        }
        LogUtil.debug("qiehuanfuwuqi", "===xmConnectToDevServer===1");
        final XmDevice device = xmFindDevice(cameraId);
        if (device == null) {
            listener.onErr(new XmErrInfo(-100L, 500004L, ""));
            return false;
        }

        LogUtil.debug("qiehuanfuwuqi", "===xmConnectToDevServer===2");
        if (device.getmServerCode().equals(serverCode)) {
            listener.onSuc();
            return true;
        }

        LogUtil.debug("qiehuanfuwuqi", "===xmConnectToDevServer===3");
        if (connectDevFuture != null && !connectDevFuture.isDone()) {
            if (listener != null) {
                listener.onErr(new XmErrInfo(-100L,
                        500001L, "task already running"));
            }
            return false;
        }
        LogUtil.debug("qiehuanfuwuqi", "===xmConnectToDevServer===4");
        LogUtil.error("RelocateSem", "==xmConnectToDevServer1==");
        try {
            reLocateSemaphore.acquire();
        } catch (Exception e) {
            e.printStackTrace();
        }


        LogUtil.debug("qiehuanfuwuqi", "===xmConnectToDevServer===5");
        LogUtil.error("RelocateSem", "==xmConnectToDevServer2==");


        connectDevFuture = TaskExecutor.submit(new Runnable() {
            @Override
            public void run() {
                LogUtil.debug("qiehuanfuwuqi", "===xmConnectToDevServer===6");
                ThreadLog.log("xmConnectToDevServer thread");
                try {
                    String domain_ip = countryCodeParser.getServerIp( device.getmServerCode());
                    LogUtil.debug("qiehuanfuwuqi", "===xmConnectToDevServer===7"+domain_ip);
                    if (domain_ip == null) {
                        if (listener != null) {
                            listener.onErr(new XmErrInfo(100L, 30001L, "xmConnectToDevServer parse login ip err"));
                        }
                        LogUtil.error("RelocateSem", "==xmConnectToDevServer3==");
                        reLocateSemaphore.release();
                        return;
                    }

                    LogUtil.debug("qiehuanfuwuqi", "===xmConnectToDevServer===8");
                    // System fields are switched before logout and reconfiguration, so a later
                    // login goes to the device's server; config type 2 marks this path.
                    serverCode = device.getmServerCode();
                    serverCodeConfigType = 2;
                    mgrIp = domain_ip;
                    countryCode = newCountryCode;
                    loggerDistributor.logFormat("@xmConnectToDevServer devName:{} devId:{} toservercode:{} curServerCode:{} tomgrip:{} mCountryCode:{]"
                            , device.getmName(), device.getmCameraId(), device.getmServerCode(), serverCode, domain_ip, countryCode);

                    LogUtil.debug("qiehuanfuwuqi", "===xmConnectToDevServer===9 mServerCode:" + serverCode + ",mServerCodeConfigType:" + serverCodeConfigType + ",mCountryCode:" + countryCode);


                    // Logging out drops the device cache and account. The caller must log in again
                    // after onSuc, against the new manager IP.
                    if (loginAccount != null) {
                        LogUtil.debug("qiehuanfuwuqi", "===xmConnectToDevServer===10");
                        xmLogout();
                    }

                    xmMgrDisconnect();

                    // IoT follows the switch: its session is ended and its manager address is
                    // reset to the domain for the new server and country.
                    xmIotLogout();
                    xmIotResetNetMgrIp(DomainResolver.resolveDomain(appContext, serverCode, countryCode));


                    LogUtil.debug("qiehuanfuwuqi", "===xmConnectToDevServer===11");
                    LogUtil.error("Server", "--xmConnectToDevServer native_xmReConfigMgrIp---");
                    boolean state = sysApi.native_xmReConfigMgrIp(domain_ip);
                    LogUtil.error("Server", "--xmConnectToDevServer native_xmReConfigMgrIp after---" + state);

                    LogUtil.debug("qiehuanfuwuqi", "===xmConnectToDevServer===11" + state);


                    if (!state) {
                        listener.onErr(xmGetErrInfo());
                    } else {
                        listener.onSuc();
                    }


                    LogUtil.error("RelocateSem", "==xmConnectToDevServer4==");
                    reLocateSemaphore.release();
                } catch (Exception e) {
                    loggerDistributor.log("@xmConnectToDevServer Exception " + e.toString());
                    reLocateSemaphore.release();
                    listener.onErr(xmGetErrInfo());
                }
                connectDevFuture = null;
            }
        });

        return true;
    }

    /**
     * The user name is encoded into the caller's object in place before the native call.
     */
    @Override
    public boolean xmDeleteAccount(xmDeleteAccount deleteAccount) {

        deleteAccount.setUserName(StringUtil.encode(deleteAccount.getUserName()));
        return sysApi.native_deleteAccount(deleteAccount);
    }

    /**
     * On success the cached info and talk managers for the camera are dropped. The cached device
     * list is not changed by this method.
     */
    @Override
    public boolean xmDeleteDevice(
            final int cameraId, final String uuid, @NonNull final OnXmSimpleListener listener) {
        if (!xmCheckPermisson(XmPermissonAction.Ctrl_DeleteDevice, cameraId)) {
            listener.onErr(new XmErrInfo(143L,
                    40002L, ""));
            return false;
        }
        if (deleteDeviceTask != null && !deleteDeviceTask.isDone()) {
            listener.onErr(new XmErrInfo(143L,
                    500001L, "task already running"));
            return false;
        }

        deleteDeviceTask = TaskExecutor.submit(new Runnable() {
            @Override
            public void run() {
                ThreadLog.log("xmDeleteDevice thread");
                LogUtil.debug("AAAAAEEEEE", "xmDeleteDevice thread" + "   mCameraid:" + cameraId + ",uuid:" + uuid);
                boolean bres = sysApi.native_xmDeleteDevice(cameraId, uuid);
                LogUtil.debug("AAAAAEEEEE", "xmDeleteDevice thread" + "" + "  done ");
                if (!bres) {
                    listener.onErr(xmGetErrInfo());
                } else {
                    listener.onSuc();
                    infoManagers.remove(cameraId);
                    talkManagers.remove(cameraId);
                }
                deleteDeviceTask = null;
            }
        });
        return true;
    }


    @Override
    public boolean xmDeleteIOTSocketTimerSchedule(int cameraid, int xmId) {
        return sysApi.native_DeleteIOTSocketTimerSchedule(cameraid, xmId);
    }

    @Override
    public boolean xmDeleteIotDevice(String mac) {
        return sysApi.native_xmIotDeleteDevice(mac);
    }

    /**
     * Removes one user's share of a device, checked with the delete-device permission.
     */
    @Override
    public boolean xmDeleteShareDevice(
            final int cameraId, final int userId, @NonNull final OnXmSimpleListener listener) {
        if (!xmCheckPermisson(XmPermissonAction.Ctrl_DeleteDevice, cameraId)) {
            listener.onErr(new XmErrInfo(142L,
                    40002L, ""));
            return false;
        }

        if (deleteShareTask != null && !deleteShareTask.isDone()) {
            listener.onErr(new XmErrInfo(142L,
                    500001L, "task already running"));
            return false;
        }

        deleteShareTask = TaskExecutor.submit(new Runnable() {
            @Override
            public void run() {
                ThreadLog.log("xmDeleteShareDevice thread");
                boolean bres = sysApi.native_xmDeleteShareDevice(cameraId, userId);
                if (!bres) {
                    listener.onErr(xmGetErrInfo());
                } else {
                    loggerDistributor.log("@xmDeleteShareDevice suc cameraid:" + cameraId);
                    listener.onSuc();
                }
                deleteShareTask = null;
            }
        });
        return true;
    }

    /**
     * The object key is the credential's file name, a slash, then the cloud path: "cam1" and
     * "index.dat" give "cam1/index.dat". Native result 0 is success, -2 maps to "credential err!",
     * -3 to "index file is not exist!", and anything else to the native last error.
     */
    @Override
    public boolean xmDowncloudFile(final int cameraId, final XmCloudCredentialInfo credentialInfo, String cloudFilePath, final String localPath, final OnXmSimpleListener listener) {
        if (downcloudTask != null && !downcloudTask.isDone()) {
            listener.onErr(new XmErrInfo(144L,
                    500001L, "task already running"));
            return false;
        }
        final String host = credentialInfo.getHost();
        final String region = credentialInfo.getRegion();
        final String server = credentialInfo.getServer();
        final String bucket = credentialInfo.getFileBucketName();
        final String sourceFile = credentialInfo.getFileName() + "/" + cloudFilePath;


        LogUtil.error("AAAAAEEEEExm_cloudfiledownload", "bucketname:" + bucket + "===sourcefailename:" + sourceFile + "===savePath:" + localPath);

        downcloudTask = TaskExecutor.submit(new Runnable() {
            @Override
            public void run() {
                int rst = sysApi.native_xmCloudDownload(cameraId, host, region, server, bucket, sourceFile, localPath, credentialInfo.getAccess_key_id(), credentialInfo.getSecret_access_key(), credentialInfo.getSession_token());
                if (rst == 0) {
                    loggerDistributor.log("===xmDowncloudFile=== success");
                    if (listener != null) {
                        listener.onSuc();
                    }
                } else if (rst == -2) {
                    loggerDistributor.log("===xmDowncloudFile=== errer:400");
                    LogUtil.debug("AAAAAEEEEE", "===xmDowncloudFile=== errer:400");
                    if (listener != null) {
                        listener.onErr(new XmErrInfo(188L, 60002L, "credential err!"));
                    }
                } else if (rst == -3) {
                    loggerDistributor.log("===xmDowncloudFile=== errer:403,404");
                    LogUtil.debug("AAAAAEEEEE", "===xmDowncloudFile=== errer:403,404");
                    if (listener != null) {
                        listener.onErr(new XmErrInfo(188L, 60001L, "index file is not exist!"));
                    }
                } else {
                    loggerDistributor.log("===xmDowncloudFile=== errer:-1");
                    LogUtil.debug("AAAAAEEEEE", "===xmDowncloudFile=== errer:-1");
                    if (listener != null) {
                        listener.onErr(xmGetErrInfo());
                    }
                }

                downcloudTask = null;
            }
        });

        return true;
    }

    /**
     * Returns a deep clone of the cached device, so callers cannot change the cache; null for an
     * unknown id.
     */
    @Override
    public XmDevice xmFindDevice(int cameraId) {
        XmDevice device = getCachedDevice(cameraId);
        if (device == null) return null;
        return device.deepClone();
    }

    @Override
    public int[] xmGenAirKissData(byte[] name, byte[] psw) {
        return sysApi.native_genAirKissBindData(name, psw);
    }

    @Override
    public IXmAccountManager xmGetAccountManager() {
        if (accountManager == null) {
            accountManager = new AccountManager();
        }
        return accountManager;
    }

    /**
     * The type id sent to native code is AppConfig.appTypeId on every branch. One query at a time;
     * a null version is reported as the native last error.
     */
    @Override
    public boolean xmGetAppVersion(@NonNull final OnXmListener<XmAppVersion> listener) {
        if (appVersionTask != null && !appVersionTask.isDone()) {
            listener.onErr(new XmErrInfo(144L,
                    500001L, "task already running"));
            return false;
        }

        appVersionTask = TaskExecutor.submit(new Runnable() {
            @Override
            public void run() {
                ThreadLog.log("xmGetAppVersion thread");
                int tp = AppConfig.appTypeId;
                if (AppConfig.appTypeId == XmAppType.PELRELIO.value) {
                    tp = XmAppType.PELRELIO.value;
                } else if (AppConfig.appTypeId == XmAppType.IPC360.value) {
                    tp = XmAppType.IPC360.value;
                }

                XmAppVersion version = sysApi.native_xmGetAppVersion(tp);
                if (version == null) {
                    loggerDistributor.log("xmGetAppVersion typeid: " + tp + " err ");
                    listener.onErr(xmGetErrInfo());

                } else {
                    loggerDistributor.log("xmGetAppVersion typeid: " + tp + " version " + version.getVersion());
                    listener.onSuc(version);
                }
                appVersionTask = null;
            }
        });


        return true;
    }




    @Override
    public void reMoveInfoManager(int camId) {
        if (infoManagers.get(camId) != null) infoManagers.remove(camId);
    }

    @Override
    public void reMoveIotManager(int camId) {
        if (iotManagers.get(camId) != null) iotManagers.remove(camId);
    }

    /**
     * The new listener is told the current IoT state right away, outside the lock, so it never has
     * to poll for the first value.
     */
    @Override
    public void registerOnIotMgrConnectChangeListener(@NonNull OnXmMgrConnectStateChangeListener listener) {
        if (listener == null) return;
        if (iotState == null) return;


        synchronized (iotState.listenerLock) {
            iotState.listeners.add(listener);
        }

        listener.onChange(iotState.connected);
    }

    /**
     * As with the IoT variant, the listener is added under mgrListenerLock and then immediately
     * told the current manager state.
     */
    @Override
    public void registerOnMgrConnectChangeListener(@NonNull OnXmMgrConnectStateChangeListener listener) {
        if (listener != null) {
            synchronized (mgrListenerLock) {
                mgrListeners.add(listener);
            }
            listener.onChange(mgrConnected);
        }
    }


    @Override
    public boolean sendApBindInfo(XmBindInfo bindInfo) {
        return sysApi.native_xmSendApBindInfo(bindInfo);
    }

    @Override
    public void setIsNeedPlayBySanWangTong(boolean isNeed) {
        needPlayBySanWangTong = isNeed;

    }

    @Override
    public void unregisterOnIotMgrConnectChangeListener(@NonNull OnXmMgrConnectStateChangeListener listener) {
        if (iotState == null) return;
        try {
            synchronized (iotState.listenerLock) {
                iotState.listeners.remove(listener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void unregisterOnMgrConnectChangeListener(@NonNull OnXmMgrConnectStateChangeListener listener) {
        try {
            synchronized (mgrListenerLock) {
                mgrListeners.remove(listener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public boolean xmModifyCloudIndexFile(long startTime, long timestamps, String path, long duration) {
        return sysApi.native_xmCloudFileModify(startTime, timestamps, path, duration);
    }

    /**
     * One parse at a time; a null native result is reported as the native last error.
     */
    @Override
    public boolean xmParseAllNetTfIndexFile(
            final XmAllNetTfIndexFile indexFile, final OnXmListener<List<XmAlarmFile>> listener) {
        if (alarmFileTask != null && !alarmFileTask.isDone()) {
            listener.onErr(new XmErrInfo(101L,
                    500001L, "task already running"));
            return false;
        }
        alarmFileTask = TaskExecutor.submit(new Runnable() {
            @Override
            public void run() {
                ThreadLog.log("xmParseAllNetTfIndexFile thread");
                List<XmAlarmFile> files = sysApi.native_xmParseAllNetTfIndexFile(indexFile);
                if (files != null) {
                    listener.onSuc(files);
                } else {
                    listener.onErr(xmGetErrInfo());
                }
                alarmFileTask = null;
            }
        });
        return true;
    }


    /**
     * Re-initialises the shared network config for the given country, so every later lookup uses
     * that country too. There is no busy guard; an empty country or empty result gives an empty
     * XmErrInfo.
     */
    @Override
    public boolean xmParseCountryCodeToServerCode(final Context context, final String countryCode, final OnXmListener<String> listener) {
        if (TextUtils.isEmpty(countryCode)) {
            listener.onErr(new XmErrInfo());
            return false;
        }
        TaskExecutor.submit(new Runnable() {
            @Override
            public void run() {
                ThreadLog.log("xmParseCountryCodeToServerCode thread");
                countryCodeParser.init(context, countryCode);
                String serverDomain = countryCodeParser.getServerDomain();
                loggerDistributor.logFormat("@xmParseCountryCodeToServerCode,countrycode:{} parse servercode:{}----"
                        , countryCode, serverDomain);
                if (TextUtils.isEmpty(serverDomain)) {
                    listener.onErr(new XmErrInfo());
                } else {
                    listener.onSuc(serverDomain);
                }
            }
        });

        return true;
    }

    /**
     * Moves the session to another country's server. It refuses while a relocation runs or before
     * init. It takes the relocation permit on the caller thread, so it waits for a running login
     * to finish its device fetch. The worker resolves server code and IP, records them with config
     * type 3, logs out, points native code at the new IP and resets IoT.
     */
    @Override
    public boolean xmReLocateCountry(final String countryCode
            , final OnXmListener<String> listener) {

        if (reLocateFuture != null && !reLocateFuture.isDone()) {
            if (listener != null) {
                listener.onErr(new XmErrInfo(-100L,
                        500001L, "task already running"));
            }
            return false;
        }

        if (!inited) {
            if (listener != null) {
                listener.onErr(new XmErrInfo(-100L,
                        500002L, "SYS NOT INIT"));
            }
            return false;
        }

        try {
            reLocateSemaphore.acquire();
        } catch (Exception e) {
            e.printStackTrace();
        }

        loggerDistributor.log("@xmReLocateCountry begin ReLocate countryCode:" + countryCode);

        reLocateFuture = TaskExecutor.submit(new Runnable() {
            @Override
            public void run() {
                ThreadLog.log("xmReLocateCountry thread");
                try {
                    countryCodeParser.init(appContext, countryCode);
                    String domain_ip = null;
                    String serverDomain = countryCodeParser.getServerDomain();
                    if (!TextUtils.isEmpty(serverDomain)) {
                        domain_ip = countryCodeParser.getServerIp(serverDomain);
                        LogUtil.debug("xmsystem","xmReLocateCountry mgrIp"+domain_ip);

                    }
                    // Failure to resolve leaves serverCode, mgrIp and countryCode unchanged; the
                    // parser itself already holds the new country.
                    if (TextUtils.isEmpty(serverDomain)
                            || TextUtils.isEmpty(domain_ip)) {
                        if (listener != null) {
                            listener.onErr(new XmErrInfo(
                                    -100L,
                                    30001L, "xmReLocateCountry parse login ip err"));
                        }
                        reLocateSemaphore.release();
                        loggerDistributor.log("@xmReLocateCountry parse login ip err");
                        return;
                    } else {

                        loggerDistributor.logFormat("@xmReLocateCountry,the parsed servercode is:{},contrycode is:{},mgrip is:{},first login servercode is:{}"
                                , serverDomain, countryCode, domain_ip, serverCode);

                        serverCode = serverDomain;
                        serverCodeConfigType = 3;
                        mgrIp = domain_ip;
                        XmSystemImpl.this.countryCode = countryCode;

                        LogUtil.error("MgrDisconn", "===native_xmReConfigMgrIp------==");
                        xmMgrDisconnect();
                        loggerDistributor.log("@xmReLocateCountry xmMgrDisconnect over");
                        if (loginAccount != null)
                            xmLogout();
                        loggerDistributor.log("@xmReLocateCountry xmLogout over");
                        // Native reconfiguration happens after logout, so no session stays tied to
                        // the old manager; the caller must log in again.
                        boolean bres = sysApi.native_xmReConfigMgrIp(domain_ip);
                        xmIotLogout();
                        xmIotResetNetMgrIp(DomainResolver.resolveDomain(appContext, serverCode, XmSystemImpl.this.countryCode));

                        loggerDistributor.logFormat("@xmReLocateCountry native_xmReConfigMgrIp over bres:{}", bres);
                        if (!bres) {
                            listener.onErr(xmGetErrInfo());
                        } else {
                            listener.onSuc(serverCode);
                        }
                        reLocateSemaphore.release();
                        loggerDistributor.log("@xmReLocateCountry over");
                    }

                } catch (Exception e) {
                    loggerDistributor.log("@xmReLocateCountry Exception " + e.toString());
                    reLocateSemaphore.release();
                    listener.onErr(xmGetErrInfo());
                }
                reLocateFuture = null;
            }
        });


        return true;
    }


    /**
     * Unlike xmGetDeviceList it ignores the cache and always fetches. When the manager is down,
     * sign-in is started but not awaited, so the fetch runs at once. A sign-in error with code
     * 1203 sends a fixed broadcast intent.
     */
    @Override
    public boolean xmRefreshDeviceList(@NonNull final OnXmListener<List<XmDevice>> listener) {
        if (refreshDevicesTask != null && !refreshDevicesTask.isDone()) {
            listener.onErr(new XmErrInfo(102L,
                    500001L, "task already running"));
            return false;
        }

        if (!isXmMgrConnected())
            signInMgr(new OnXmSimpleListener() {
                @Override
                public void onErr(XmErrInfo err) {
                    if (err.errCode == 1203L) {
                        appContext.sendBroadcast(new Intent("com.pelrelio.mgr.connect.outtime"));
                    }
                }

                @Override
                public void onSuc() {
                    mgrConnected = true;
                    // After a manager reconnect the IoT sign-in is repeated only when IoT was
                    // already marked connected.
                    if (iotState.connected) {
                        xmIotMgrSignIn(new OnXmSimpleListener() {
                            @Override
                            public void onErr(XmErrInfo err) {
                                if (err.errCode == 1206L) {
                                }
                            }

                            @Override
                            public void onSuc() {
                                iotState.connected = true;
                            }
                        });
                    }

                }
            });

        refreshDevicesTask = TaskExecutor.submit(new Runnable() {
            @Override
            public void run() {
                ThreadLog.log("xmRefreshDeviceList thread");
                List<XmDevice> devs = sysApi.native_xmGetDeviceListFromNet();
                List<XmDevice> devs_iot = null;
                if (iotEnabled) {
                    devs_iot = sysApi.native_xmIotGetCameraList();
                }
                devs = mergeDevices(devs, devs_iot);

                if (devs == null) {
                    loggerDistributor.log("@xmRefreshDeviceList native_xmGetDeviceListFromNet devs == null errcode:" + xmGetErrInfo().errCode);
                    loggerDistributor.log("===AAAAA=== xmRefreshDeviceList ONERR!");
                    listener.onErr(xmGetErrInfo());
                } else {
                    loggerDistributor.log("@xmRefreshDeviceList native_xmGetDeviceListFromNet size:" + devs.size());
                    // A successful refresh replaces the cache, so cached devices and the events
                    // that edit them start from this list.
                    deviceList = devs;
                    listener.onSuc(copyDevices(devs));
                }
                refreshDevicesTask = null;
            }
        });
        return true;
    }

    /**
     * Brief info for the given uuid list, from cameras and, when IoT is enabled, IoT devices. The
     * result is null only when both sources failed, and it is not cached.
     */
    @Override
    public boolean xmRefreshDeviceListBrief(final String uuidList, @NonNull final OnXmListener<List<XmDeviceBriefInfo>> listener) {
        if (refreshBriefTask != null && !refreshBriefTask.isDone()) {
            listener.onErr(new XmErrInfo(102L,
                    500001L, "task already running"));
            return false;
        }

        if (!isXmMgrConnected())
            signInMgr(new OnXmSimpleListener() {
                @Override
                public void onErr(XmErrInfo err) {
                    if (err.errCode == 1203L) {
                        appContext.sendBroadcast(new Intent("com.pelrelio.mgr.connect.outtime"));
                    }

                }

                @Override
                public void onSuc() {
                    mgrConnected = true;
                    if (iotState.connected) {
                        xmIotMgrSignIn(new OnXmSimpleListener() {
                            @Override
                            public void onErr(XmErrInfo err) {
                                if (err.errCode == 1206L) {
                                }
                            }

                            @Override
                            public void onSuc() {
                                iotState.connected = true;
                            }
                        });
                    }
                }
            });

        refreshBriefTask = TaskExecutor.submit(new Runnable() {
            @Override
            public void run() {
                ThreadLog.log("xmRefreshDeviceListBrief thread");
                List<XmDeviceBriefInfo> devs = sysApi.native_xmGetDeviceListFromNetBrief(uuidList);
                List<XmDeviceBriefInfo> iot_devs = null;
                if (iotEnabled) {
                    iot_devs = sysApi.native_xmIotGetBriefCameraList(uuidList);
                }
                List<XmDeviceBriefInfo> briefs = null;
                if (devs != null) {
                    briefs = new ArrayList<XmDeviceBriefInfo>();
                    briefs.addAll(devs);
                }
                if (iot_devs != null) {
                    if (briefs == null) briefs = new ArrayList<XmDeviceBriefInfo>();
                    briefs.addAll(iot_devs);
                }
                if (briefs != null) {
                    listener.onSuc(briefs);
                } else {
                    listener.onErr(xmGetErrInfo());
                }
                refreshBriefTask = null;
            }
        });
        return true;
    }

    @Override
    public boolean xmRenameIotDevice(int cameraId, String newName) {
        return sysApi.native_xmIotModifyDeviceName(cameraId, newName);
    }

    /**
     * Busy check comes before the permission check here; the index file is written to
     * localFilePath by native code.
     */
    @Override
    public boolean xmSearchRemoteIndexFile(final int cameraid
            , final XmShmTime shmTime
            , final String localFilePath
            , final OnXmSimpleListener listener) {
        if (indexFileTask != null && !indexFileTask.isDone()) {
            listener.onErr(new XmErrInfo(101L,
                    500001L, "task already running"));
            return false;
        }

        if (!xmCheckPermisson(XmPermissonAction.Ctrl_SearchRemoteFile, cameraid)) {
            listener.onErr(new XmErrInfo(109L, 40002L, ""));
            return false;
        }

        indexFileTask = TaskExecutor.submit(new Runnable() {
            @Override
            public void run() {
                ThreadLog.log("xmSearchRemoteIndexFile thread");
                LogUtil.debug("AAAAAEEEEE", "indexPath:" + localFilePath);
                boolean bResult = sysApi.native_xmSearchRemoteIndexFile(cameraid, shmTime, localFilePath);
                if (bResult) {
                    listener.onSuc();
                } else {
                    listener.onErr(xmGetErrInfo());
                }
                indexFileTask = null;
            }
        });
        return true;
    }

    @Override
    public boolean xmSendAirkissUDPMsgToIotDevice(String ipString, String macString, long port, String airkissInfo) {
        return sysApi.native_sendAirkissUDPMsgToIotDevice(ipString, macString, port, airkissInfo);
    }

    @Override
    public boolean xmSendUDPMsgToIotDevice(String ipString, long port, long datalen, String buffer) {
        return sysApi.native_xmSendUDPMsgToIotDevice(ipString, port, datalen, buffer);
    }

    @Override
    public boolean xmSetIOTSocketOpenState(int camerid, int state) {
        return sysApi.native_SetIOTSocketOpenState(camerid, state);
    }


    @Override
    public boolean xmSetIOTSocketTimeSchedule(int camerid, xmIotTimeSchedule xmTimeSchedule) {
        return sysApi.native_SetIOTSocketTimeSchedule(camerid, xmTimeSchedule);
    }

    /**
     * Connects with caller-supplied settings on the same serial executor as signInMgr, so the two
     * run in order. There is no busy check, and a failure gives a fixed error instead of the
     * native one.
     */
    @Override
    public boolean xmSetMgrConnect(final XmMgrBaseConnect connectInfo, final OnXmSimpleListener listener) {
        mgrConnectTask = TaskExecutor.submitSerial(new Runnable() {

            @Override
            public void run() {
                loggerDistributor.log("@xmSetMgrConnect  begin");
                LogUtil.error("XmMgrBaseConnect", "conn ip:" + connectInfo.getIp() + " port:" + connectInfo.getPort() + " type:" + connectInfo.getType());
                boolean bres = sysApi.native_SetMgrConnect(connectInfo);
                LogUtil.error("XmMgrBaseConnect", "==native_SetMgrConnect after==");
                if (bres) {
                    mgrConnected = true;
                    synchronized (mgrListenerLock) {
                        Iterator iterator = mgrListeners.iterator();

                        while (iterator.hasNext()) {
                            OnXmMgrConnectStateChangeListener mgrListener = (OnXmMgrConnectStateChangeListener) iterator.next();
                            mgrListener.onChange(mgrConnected);


                        }
                    }
                    listener.onSuc();
                } else {
                    listener.onErr(new XmErrInfo(0L, 1L, "native_SetMgrConnect ERROR!"));
                }
            }
        });


        return true;
    }

    /**
     * Needs the share permission and a logged-in account: the owner's encoded name and stored
     * password go to native code, and a null user id is reported as the native last error.
     */
    @Override
    public boolean xmShareDevice(
            final int cameraId
            , final String devname
            , final String revorkName
            , @NonNull final OnXmListener<Integer> listener) {
        if (!xmCheckPermisson(XmPermissonAction.Ctrl_Share, cameraId)) {
            listener.onErr(new XmErrInfo(141L,
                    40002L, ""));
            return false;
        }


        if (shareTask != null && !shareTask.isDone()) {
            listener.onErr(new XmErrInfo(141L,
                    500001L, "task already running"));
            return false;
        }

        LogUtil.debug("AAAAAAAAAA", "xmShareDevice" + "   cameraId:" + cameraId + ",uuid:" + devname);
        shareTask = TaskExecutor.submit(new Runnable() {
            @Override
            public void run() {
                ThreadLog.log("xmShareDevice thread");
                LogUtil.debug("AAAAAAAAAA", "=====xmShareDevice=====1");
                loggerDistributor.log("@xmShareDevice uuid:" + devname + " to:"
                        + StringUtil.encode(revorkName) + " from: " + StringUtil.encode(xmGetCurAccount().getmUsername()));
                LogUtil.debug("AAAAAAAAAA", "=====xmShareDevice=====2" + ":" + cameraId + "," + devname + "," + StringUtil.encode(xmGetCurAccount().getmUsername() + ","
                        + StringUtil.encode(revorkName)));
                Integer userId = sysApi.native_xmShareDevice(cameraId, devname
                        , StringUtil.encode(xmGetCurAccount().getmUsername())
                        , xmGetCurAccount().getmPsw()
                        , StringUtil.encode(revorkName));
                LogUtil.debug("AAAAAAAAAA", "=====xmShareDevice=====3");
                if (userId == null) {
                    LogUtil.debug("AAAAAAAAAA", "=====xmShareDevice=====OnErr");
                    listener.onErr(xmGetErrInfo());
                } else {
                    LogUtil.debug("AAAAAAAAAA", "=====xmShareDevice=====OnSuc");
                    listener.onSuc(userId);
                }
                shareTask = null;
            }
        });
        return true;
    }

    /**
     * Same key building and result mapping as xmDowncloudFile, with native upload instead of
     * download.
     */
    @Override
    public boolean xmUploadCloudIndexFile(final int cameraId, final XmCloudCredentialInfo credentialInfo, String cloudFilePath, final String localPath, final OnXmSimpleListener listener) {
        if (uploadCloudTask != null && !uploadCloudTask.isDone()) {
            listener.onErr(new XmErrInfo(144L,
                    500001L, "task already running"));
            return false;
        }
        final String host = credentialInfo.getHost();
        final String region = credentialInfo.getRegion();
        final String server = credentialInfo.getServer();
        final String bucket = credentialInfo.getFileBucketName();
        final String sourceFile = credentialInfo.getFileName() + "/" + cloudFilePath;

        uploadCloudTask = TaskExecutor.submit(new Runnable() {
            @Override
            public void run() {
                int rst = sysApi.native_xmCloudFileUpload(cameraId, host, region, server, bucket, sourceFile, localPath, credentialInfo.getAccess_key_id(), credentialInfo.getSecret_access_key(), credentialInfo.getSession_token());
                if (rst == 0) {
                    loggerDistributor.log("===xmUpcloudFile=== success");
                    if (listener != null) {
                        listener.onSuc();
                    }
                } else if (rst == -2) {
                    loggerDistributor.log("===xmUpcloudFile=== errer:400");
                    LogUtil.debug("AAAAAEEEEE", "===xmDowncloudFile=== errer:400");
                    if (listener != null) {
                        listener.onErr(new XmErrInfo(188L, 60002L, "credential err!"));
                    }
                } else if (rst == -3) {
                    loggerDistributor.log("===xmUpcloudFile=== errer:403,404");
                    LogUtil.debug("AAAAAEEEEE", "===xmDowncloudFile=== errer:403,404");
                    if (listener != null) {
                        listener.onErr(new XmErrInfo(188L, 60001L, "index file is not exist!"));
                    }
                } else {
                    loggerDistributor.log("===xmUpcloudFile=== errer:-1");
                    LogUtil.debug("AAAAAEEEEE", "===xmDowncloudFile=== errer:-1");
                    if (listener != null) {
                        listener.onErr(xmGetErrInfo());
                    }
                }

                uploadCloudTask = null;
            }
        });

        return true;
    }

    /**
     * Field initializers run before the constructor body, so these handlers exist before any init
     * registers them.
     */
    private DeviceEventHandler deviceEventHandler = new DeviceEventHandler();
    private MgrDisconnectListener mgrDisconnectListener = new MgrDisconnectListener();
    private IotDisconnectListener iotDisconnectListener = new IotDisconnectListener();

    /**
     * Keeps deviceList in step with native device events between fetches; it works on the live
     * cached objects, not copies.
     */
    private class DeviceEventHandler implements XmSysEvent.OnDevDeleteListener,
            XmSysEvent.OnDevAddListener,
            XmSysEvent.OnDevRenameListener {

        @Override
        public void onDevDelete(int camId) {
            XmDevice dev = getCachedDevice(camId);
            if (dev != null && deviceList != null) deviceList.remove(dev);
        }

        @Override
        public void onDevRename(XmRenameDev dev) {
            XmDevice cd = getCachedDevice(dev.getCameraId());
            if (cd != null) {
                cd.setmName(dev.getNewName());
            }
        }

        @Override
        public void onDevAdd(XmDevice dev) {
            // The new device is stamped with the current server code before the cache check, so
            // xmCheckDevIsCommonServer treats it as local to this server.
            dev.setmServerCode(serverCode);
            // Events before the first fetch are ignored; the next fetch brings the device anyway.
            if (deviceList == null) return;
            synchronized (deviceList) {

                // Duplicates by camera id are skipped; the info manager's cached states are reset
                // either way.
                if (xmFindDevice(dev.getmCameraId()) == null) {
                    deviceList.add(dev);
                }
                xmGetInfoManager(dev.getmCameraId()).xmResetCacheStates();

            }
        }
    }

    /**
     * Native manager drops only clear the flag and notify listeners. Reconnection happens through
     * signInMgr in the refresh calls.
     */
    private class MgrDisconnectListener implements XmSysEvent.MgrDisconnectListener {
        @Override
        public void onMgrDisconnect() {
            loggerDistributor.log("@onMgrDisConnect==");
            LogUtil.debug("123456", "XmOnMgrDisConnectListener");
            mgrConnected = false;
            synchronized (mgrListenerLock) {
                Iterator iterator = mgrListeners.iterator();

                while (iterator.hasNext()) {
                    OnXmMgrConnectStateChangeListener listener = (OnXmMgrConnectStateChangeListener) iterator.next();
                    listener.onChange(mgrConnected);
                }
            }
        }
    }

    /**
     * Clears the IoT connected flag and notifies under the listener lock, matching
     * xmIotMgrSignOut.
     */
    private class IotDisconnectListener implements XmSysEvent.IotMgrDisconnectListener {
        @Override
        public void onIotMgrDisconnect() {
            LogUtil.debug("123456", "XmOnIotMgrDisConnectListener");
            synchronized (iotState.listenerLock) {
                iotState.connected = false;
                for (OnXmMgrConnectStateChangeListener listener : iotState.listeners) {
                    listener.onChange(iotState.connected);
                }
            }
        }
    }

    /**
     * The task that queries run on or are appended to; read and replaced only under iotLock.
     */
    private TaskFuture onlineStateTask = null;

    /**
     * One online-state query for one camera. The listener is dropped after reporting, so a
     * finished task chained to others no longer holds it.
     */
    private class OnlineStateTask implements Runnable {
        OnXmSimpleListener listener;
        int cid;

        OnlineStateTask(OnXmSimpleListener l, int id) {
            listener = l;
            cid = id;
        }

        @Override
        public void run() {
            ThreadLog.log("xmGetOnlineState thread");
            if (!sysApi.native_xmGetOnlineState(cid)) {
                if (null != listener)
                    listener.onErr(xmGetErrInfo());
            } else {
                if (null != listener)
                    listener.onSuc();
            }
            listener = null;
        }
    }
}
