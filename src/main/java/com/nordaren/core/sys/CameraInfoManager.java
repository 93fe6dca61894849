/*
 * Keeps a per-camera cache of device settings and runs device queries and changes as background
 * tasks on TaskExecutor. Results reach the caller through listeners: at once from the cache or
 * from a guard check, or later on the worker thread. Most getters first go through
 * xmGetAllConfigInfo, which loads the whole configuration once and fills allConfig and the volume
 * and LED maps. After that load, each getter falls back to a single-item native query when its
 * item is still missing. Most operations keep their own TaskFuture field as a busy flag and clear
 * it when their task ends, and successful setters write the new value into the cache and call
 * notifyCacheState. xmMemSates and the recover methods save and restore the cache fields through a
 * CacheSnapshot, while the cloud-order methods add a purchase polling loop and a retrying
 * comparison of server and camera orders.
 */
package com.nordaren.core.sys;

import android.support.annotation.NonNull;
import android.text.format.Time;
import android.util.Log;

import com.nordaren.core.model.XmAccount;
import com.nordaren.core.model.XmAlarm;
import com.nordaren.core.model.XmAlarmInfo;
import com.nordaren.core.model.XmAllConfigInfo;
import com.nordaren.core.model.XmCloudCredentialInfo;
import com.nordaren.core.model.XmCloudeOrderInfo;
import com.nordaren.core.model.XmDevice;
import com.nordaren.core.model.XmEncryption;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.model.XmFeatureAction;
import com.nordaren.core.model.XmFwParams;
import com.nordaren.core.model.XmInfoCacheState;
import com.nordaren.core.model.XmInstallState;
import com.nordaren.core.model.XmIpcGuardInfo;
import com.nordaren.core.model.XmLanguage;
import com.nordaren.core.model.XmLedBright;
import com.nordaren.core.model.XmMotionParam;
import com.nordaren.core.model.XmPermissonAction;
import com.nordaren.core.model.XmRecordStorageLocation;
import com.nordaren.core.model.XmRecordTime;
import com.nordaren.core.model.XmSetIpcGurad;
import com.nordaren.core.model.XmTFCard;
import com.nordaren.core.model.XmTimezone;
import com.nordaren.core.model.XmTrackState;
import com.nordaren.core.model.XmVersionFeature;
import com.nordaren.core.model.XmVolume;
import com.nordaren.core.model.XmWifi;
import com.nordaren.core.sysInterface.IXmInfoManager;
import com.nordaren.core.sysInterface.OnCacheStateChangedListener;
import com.nordaren.core.sysInterface.OnXmAlarmDownloadListener;
import com.nordaren.core.sysInterface.OnXmListener;
import com.nordaren.core.sysInterface.OnXmSimpleListener;
import com.nordaren.core.sysInterface.OnXmVolumeSwitchListener;
import com.nordaren.core.util.CacheStore;
import com.nordaren.core.security.SecurityPswGenerator;
import com.nordaren.core.util.SecurityVersionUtil;
import com.nordaren.core.log.TraceLogger;
import com.nordaren.utils.FileUtils;
import com.nordaren.utils.ThreadLog;
import com.nordaren.utils.log.LogUtil;
import com.nordaren.utils.task.TaskExecutor;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

public class CameraInfoManager extends SysWithType implements IXmInfoManager {
    /**
     * Guards allConfig, allConfigLoaded and the derived volume and LED maps while
     * xmGetAllConfigInfo checks or publishes a loaded configuration. Being static, it is one lock
     * shared by all CameraInfoManager instances, not one per camera.
     */
    private final static Object configLock = new Object();
    /**
     * Guards configLoading and configListeners so that only one bulk configuration load is in
     * flight and late callers join its waiting list. Also static, so it is shared by every manager
     * instance.
     */
    private final static Object loadLock = new Object();
    /**
     * Order read back after asking the server to publish to the camera; isCloudOrderValid compares
     * it with serverCloudOrder.
     */
    XmCloudeOrderInfo ipcCloudOrder;
    /**
     * Order fetched through xmGetCloudOrderIndo during the background check; only
     * isCloudOrderValid reads it.
     */
    XmCloudeOrderInfo serverCloudOrder;
    /**
     * References saved by xmMemSates. It is null until the first save and again after xmClearMem,
     * and while it is null both recover methods return false and change nothing.
     */
    private CacheSnapshot cacheSnapshot;
    /**
     * Serializes native_xmGetWifi between getWifiAsync and xmGetCameraVersion, the two tasks that
     * call it, so the two Wi-Fi queries of one manager never overlap.
     */
    private Object wifiSyncLock = new Object();
    /**
     * Id given at construction. The cloud-order native calls in the purchase poll, the publish
     * request and the server reminder use it directly, while most device calls use the inherited
     * type.
     */
    private int cameraId;

    //缓存不同状态变化的监听器
    private HashMap<XmInfoCacheState, ArrayList<OnCacheStateChangedListener>> cacheListeners;
    /**
     * Tip的提示音开关
     */
    private HashMap<XmVolume.TipVolumeType, Boolean> tipVolumeSwitches = null;
    /**
     * 额外开关(如FollowAlarm)
     */
    private HashMap<XmVolume.ExtraType, Boolean> extraVolumeSwitches = null;
    /**
     * 提示音、对讲、麦克风音量
     */
    private HashMap<XmVolume.VolumeValueType, Integer> volumeValues = null;
    /**
     * Led亮度
     */
    private XmLedBright ledBright = null;
    /**
     * IPC AllConfig
     */
    private XmAllConfigInfo allConfig = new XmAllConfigInfo();
    /**
     * 全局Config是否加载完毕
     */
    private boolean allConfigLoaded = false;
    /**
     * 全局Config加载失败,调用失败回调次数累计,第三次不再允许重试
     */
    private int allConfigFailures = 0;
    /**
     * 缓存的云订单
     */
    private XmCloudeOrderInfo cloudOrder = null;
    /**
     * 缓存的云凭证
     */
    private XmCloudCredentialInfo cloudCredential = null;
    /**
     * 加载AllConfig的任务
     */
    private TaskExecutor.TaskFuture allConfigTask = null;
    /**
     * 等待AllConfig加载结果的监听器
     */
    private List<OnXmSimpleListener> configListeners = new ArrayList<>();
    /**
     * AllConfig是否正在加载
     */
    private boolean configLoading = false;

    /**
     * One future per operation: a non-null future that is not yet done marks that operation as
     * busy. Most tasks set their own field back to null as their last step so that a later call
     * can start again; those that do not rely on isDone alone.
     */
    private TaskExecutor.TaskFuture getVolumeTask = null;
    private TaskExecutor.TaskFuture setVolumeSwitchTask = null;
    private TaskExecutor.TaskFuture syncLanTimeTask = null;
    private TaskExecutor.TaskFuture rebootTask = null;
    private TaskExecutor.TaskFuture calibrateTask = null;
    private TaskExecutor.TaskFuture volumeValueTask = null;
    private TaskExecutor.TaskFuture wifiTask = null;
    private TaskExecutor.TaskFuture formatTask = null;
    private TaskExecutor.TaskFuture tfCardTask = null;
    private TaskExecutor.TaskFuture timezoneTask = null;
    private TaskExecutor.TaskFuture setTimezoneTask = null;
    private TaskExecutor.TaskFuture languageTask = null;
    private TaskExecutor.TaskFuture setLanguageTask = null;
    private TaskExecutor.TaskFuture installStateTask = null;
    private TaskExecutor.TaskFuture setInstallStateTask = null;
    private TaskExecutor.TaskFuture motionParamTask = null;
    private TaskExecutor.TaskFuture setMotionParamTask = null;
    private TaskExecutor.TaskFuture modifyNameTask = null;
    private TaskExecutor.TaskFuture ledTask = null;
    private TaskExecutor.TaskFuture setBrightnessTask = null;
    private TaskExecutor.TaskFuture setBrightnessModeTask = null;
    private TaskExecutor.TaskFuture lmParamTask = null;
    private TaskExecutor.TaskFuture setLmParamTask = null;
    private TaskExecutor.TaskFuture recordTimeTask = null;
    private TaskExecutor.TaskFuture setRecordTimeTask = null;
    private TaskExecutor.TaskFuture upgradeTask = null;
    private TaskExecutor.TaskFuture stopUpgradeTask = null;
    private TaskExecutor.TaskFuture downloadPicTask = null;
    private TaskExecutor.TaskFuture alarmSwitchTask = null;
    private TaskExecutor.TaskFuture setAlarmSwitchTask = null;
    private TaskExecutor.TaskFuture switchAlarmTask = null;
    private TaskExecutor.TaskFuture setSwitchAlarmTask = null;
    private TaskExecutor.TaskFuture followAlarmTask = null;
    private TaskExecutor.TaskFuture encryptionTask = null;
    private TaskExecutor.TaskFuture setEncryptionTask = null;
    private TaskExecutor.TaskFuture apPswTask = null;
    private TaskExecutor.TaskFuture ptzGuardTask = null;
    private TaskExecutor.TaskFuture setPtzGuardTask = null;
    private TaskExecutor.TaskFuture cameraVersionTask = null;
    private TaskExecutor.TaskFuture fwParamsTask = null;
    private TaskExecutor.TaskFuture credentialTask = null;
    private TaskExecutor.TaskFuture cloudOrderTask = null;
    private TaskExecutor.TaskFuture setCloudStateTask = null;
    private TaskExecutor.TaskFuture backgroundUpdateTask = null;
    private TaskExecutor.TaskFuture makeOrderTask = null;
    private TaskExecutor.TaskFuture setStorageTask = null;
    private TaskExecutor.TaskFuture storageTask = null;
    private TaskExecutor.TaskFuture storageModeTask = null;
    private TaskExecutor.TaskFuture trackTask = null;
    private TaskExecutor.TaskFuture setTrackTask = null;
    /**
     * 检查购买结果次数统计
     */
    private volatile int buyCheckCount = 0;
    /**
     * 最大检查次数
     */
    private volatile int buyCheckTarget = 0;
    /**
     * The running purchase poll started by xmCheckIsBuyCloudToday; stopCheckIsBuyCloudToday
     * cancels it and clears the field.
     */
    private TaskExecutor.TaskFuture buyCheckTask = null;
    /**
     * Busy flag for xmUpdateCloudInfoFromServer; its task does not reset it, so the busy check
     * depends on isDone.
     */
    private TaskExecutor.TaskFuture serverUpdateTask = null;
    /**
     * Counts updateCloudInfo rounds. It is only ever incremented in this class, so at most nine
     * rounds run per instance in total, across all calls.
     */
    int repeatCount = 0;
    /**
     * Set to true once isCloudOrderValid sees matching orders; from then on updateCloudInfo
     * schedules no further rounds, since nothing here clears it.
     */
    boolean cloudOrderMatched = false;
    /**
     * A single permit that keeps the publish step and the read-back step of the background cloud
     * check from overlapping; each of their callbacks releases it.
     */
    Semaphore ipcSemaphore = new Semaphore(1);

    /**
     * Passes the id to the base class. The members type, sysApi, xmSystem and logger used
     * throughout are inherited, and the listener registry starts empty.
     */
    public CameraInfoManager(int cameraId) {
        super(cameraId);
        this.cameraId = cameraId;
        this.cacheListeners = new HashMap<>();
    }

    @Override
    public int getCameraId() {
        return cameraId;
    }

    @Override
    public void xmResetCacheState(XmInfoCacheState xmInfoCacheState) {
        // Clears one cached item so that its getter queries the device again. allConfigLoaded
        // stays true, so after resetting Timezone, for instance, xmGetTimezoneType passes the
        // bulk-load step at once, and getTimezoneAsync then finds zoneType null and runs
        // native_xmGetZonetype. States without a case here change nothing.
        switch (xmInfoCacheState) {
            case VolumSwitchs:
                tipVolumeSwitches = null;
                break;
            case VolumValues:
                volumeValues = null;
                break;
            case ExtraSwitchs:
                extraVolumeSwitches = null;
                break;
            case LedBright:
                ledBright = null;
                break;
            case InstallState:
                allConfig.setInstallState(null);
                break;
            case WifiInfo:
                allConfig.setWifi(null);
                break;
            case Language:
                allConfig.setLanguageType(null);
                break;
            case Timezone:
                allConfig.setZoneType(null);
                break;
            case TfCardInfo:
                allConfig.setTfCard(null);
                break;
            case AlarmSwitch:
                allConfig.setAlarmSwitch(null);
                break;
            case MotionParam:
                allConfig.setMotionParam(null);
                break;
            case Encryption:
                allConfig.setEncryption(null);
                break;
            // ALL delegates to the full reset, which also clears allConfigLoaded and the failure
            // count, so the next getter triggers a fresh bulk load.
            case ALL:
                xmResetCacheStates();
                break;
            // Dropping the cached order makes the next xmGetCloudOrderIndo fetch from the device
            // instead of reusing an unexpired order.
            case CloudOrder:
                cloudOrder = null;
                break;
        }

    }

    @Override
    public void xmResetCacheStates() {
        // A new empty XmAllConfigInfo replaces the old one rather than setting the field to null,
        // because every read of allConfig in this class dereferences it without a null check.
        allConfig = new XmAllConfigInfo();
        allConfigLoaded = false;
        // Resetting the failure count lets xmGetAllConfigInfo try the bulk load again after it had
        // stopped at three failures.
        allConfigFailures = 0;
        tipVolumeSwitches = null;
        extraVolumeSwitches = null;
        volumeValues = null;
        ledBright = null;
        cloudOrder = null;
        cloudCredential = null;
    }

    @Override
    public boolean xmRecoverMemState(XmInfoCacheState xmInfoCacheState) {
        // Returns true whenever a snapshot exists. That includes states such as CloudOrder, which
        // have no branch below and so leave the cache as it is.
        if (cacheSnapshot != null) {
            switch (xmInfoCacheState) {
                case VolumSwitchs:
                    tipVolumeSwitches = cacheSnapshot.tipSwitches;
                    break;
                case VolumValues:
                    volumeValues = cacheSnapshot.volumeValues;
                    break;
                case ExtraSwitchs:
                    extraVolumeSwitches = cacheSnapshot.extraSwitches;
                    break;
                case LedBright:
                    ledBright = cacheSnapshot.ledBright;
                    break;
                case InstallState:
                case WifiInfo:
                case Language:
                case Timezone:
                case TfCardInfo:
                case AlarmSwitch:
                case MotionParam:
                case Encryption:
                    // These items all live inside the configuration object, so restoring any one
                    // of them swaps back the whole saved object. Every item held there returns to
                    // the snapshot's object, not just the one requested.
                    allConfig = cacheSnapshot.config;
                    break;
                case ALL:
                    xmRecoverMemStates();
                    break;
            }
            return true;
        }
        return false;
    }


    @Override
    public boolean xmRecoverMemStates() {
        // The loaded flag is restored together with the data, so getters do not start a reload
        // over the restored values. The failure count, the cloud order and the credential are left
        // as they are.
        if (cacheSnapshot != null) {
            allConfig = cacheSnapshot.config;
            allConfigLoaded = cacheSnapshot.configLoaded;
            tipVolumeSwitches = cacheSnapshot.tipSwitches;
            extraVolumeSwitches = cacheSnapshot.extraSwitches;
            volumeValues = cacheSnapshot.volumeValues;
            ledBright = cacheSnapshot.ledBright;
            return true;
        }
        return false;
    }

    /**
     * 保存当前缓存快照
     */
    @Override
    public void xmMemSates() {
        // The snapshot object is reused across saves, and its fields receive the current
        // references, not copies. When a getter later assigns a newly built map to a live field,
        // the snapshot stays on the older object. In-place puts into the same map, as the volume
        // setters do, show up in both.
        if (cacheSnapshot == null) {
            cacheSnapshot = new CacheSnapshot();
        }
        cacheSnapshot.config = allConfig;
        cacheSnapshot.configLoaded = allConfigLoaded;
        cacheSnapshot.configFailures = allConfigFailures;
        cacheSnapshot.tipSwitches = tipVolumeSwitches;
        cacheSnapshot.extraSwitches = extraVolumeSwitches;
        cacheSnapshot.volumeValues = volumeValues;
        cacheSnapshot.ledBright = ledBright;
    }

    @Override
    public void xmClearMem() {
        // With the snapshot gone, both recover methods return false until xmMemSates runs again.
        cacheSnapshot = null;
    }

    @Override
    public boolean xmCheckIsValidFeatureVersion(XmVersionFeature xmVersionFeature, final OnXmListener<Boolean> xmListener) {
        // Resolves the version through xmGetCameraVersion (cache, then stored value, then device)
        // and checks it with SecurityVersionUtil against the feature's value. The boolean returned
        // is that of the version request, which is false only when that request was refused as
        // busy.
        return xmGetCameraVersion(new OnXmListener<String>() {
            @Override
            public void onSuc(String version) {
                Boolean isValid = SecurityVersionUtil.isSupported(xmVersionFeature.value, version);
                xmListener.onSuc(isValid);
            }
            @Override
            public void onErr(XmErrInfo err) {
                xmListener.onErr(err);
            }
        });
    }

    @Override
    public boolean xmIsValidVersionFeature(XmVersionFeature feature, String version) {
        // Synchronous check for a version string the caller already has; no device call is made.
        return SecurityVersionUtil.isSupported(feature.value, version);
    }

    @Override
    public boolean xmSetApPsw(final String psw, @NonNull final OnXmSimpleListener listener) {
        // Busy check: the listener gets the already-running error synchronously and nothing is
        // submitted.
        if (this.apPswTask != null && !this.apPswTask.isDone()) {
            listener.onErr(new XmErrInfo(177L, 500001L, "task already running"));
            return false;
        }
        this.apPswTask = TaskExecutor.submit(new Runnable() {
            @Override
            public void run() {
                // Runs on the executor thread, so both callbacks arrive off the caller's thread.
                // On failure the error details are read from xmSystem right after the native call.
                boolean isOK = sysApi.native_xmSetApPsw(type, psw);
                if (isOK) {
                    listener.onSuc();
                    logger.log("@native_xmSetApPsw error success");
                } else {
                    XmErrInfo err = xmSystem.xmGetErrInfo();
                    listener.onErr(err);
                    logger.logf("@native_xmSetApPsw error errinfo:{}", err.errCode);
                }
                // The field is cleared only after the listener returns. A listener that calls
                // xmSetApPsw again from inside onSuc still finds the future unfinished and is
                // refused as busy.
                apPswTask = null;
            }
        });
        return true;
    }

    @Override
    public boolean xmSyncLanIPCTime(final String timeText, final OnXmSimpleListener listener) {
        // The caller's time text is sent unchanged. Unlike most calls here, the native method
        // receives no camera type.
        if (syncLanTimeTask != null && !syncLanTimeTask.isDone()) {
            listener.onErr(new XmErrInfo(0L, 500001L, "task already running"));
            return false;
        }
        syncLanTimeTask = TaskExecutor.submit(new Runnable() {
            @Override
            public void run() {
                ThreadLog.log("xmIpcReboot thread");
                boolean retFlag = sysApi.native_xmSyncLanIpcTime(timeText);
                if (!retFlag) {
                    XmErrInfo errInfo = xmSystem.xmGetErrInfo();
                    listener.onErr(errInfo);
                } else {
                    listener.onSuc();
                }
                syncLanTimeTask = null;
            }
        });
        return true;
    }

    @Override
    public boolean xmStartUpgrade(final String path, @NonNull final OnXmSimpleListener listener) {
        XmErrInfo err;
        boolean taskReturn;
        // Permission is checked before the busy flag, so a caller without upgrade rights gets the
        // permission error even while an upgrade task is running.
        if (!xmSystem.xmCheckPermisson(XmPermissonAction.Ctrl_Upgrade, type)) {
            err = new XmErrInfo(148L, 40002L, "");
            taskReturn = false;
        } else if (upgradeTask == null || upgradeTask.isDone()) {
            upgradeTask = TaskExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    ThreadLog.log("xmStartUpgrade thread");
                    boolean retFlag = sysApi.native_xmStartUpgrade(type, path);
                    if (!retFlag) {
                        XmErrInfo errInfo = xmSystem.xmGetErrInfo();
                        listener.onErr(errInfo);
                    } else {
                        listener.onSuc();
                    }
                    upgradeTask = null;
                }
            });
            // Returns directly so that the shared onErr at the end runs only on the two refusal
            // paths.
            return true;
        } else {
            err = new XmErrInfo(148L, 500001L, "task already running");
            taskReturn = false;
        }
        // Both refusals end here: the listener is told synchronously on the caller's thread and
        // false is returned.
        listener.onErr(err);
        return taskReturn;
    }

    @Override
    public boolean xmStopUpgrade(@NonNull final OnXmSimpleListener listener) {
        XmErrInfo err;
        boolean taskReturn;
        // Uses the same permission action as starting an upgrade. Because stopping has its own
        // busy flag, a stop can be submitted while the start task is still running.
        if (!xmSystem.xmCheckPermisson(XmPermissonAction.Ctrl_Upgrade, type)) {
            err = new XmErrInfo(149L, 40002L, "");
            taskReturn = false;
        } else if (stopUpgradeTask == null || stopUpgradeTask.isDone()) {
            stopUpgradeTask = TaskExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    ThreadLog.log("xmStopUpgrade thread");
                    boolean retFlag = sysApi.native_xmStopUpgrade(type);
                    if (!retFlag) {
                        XmErrInfo errInfo = xmSystem.xmGetErrInfo();
                        listener.onErr(errInfo);
                    } else {
                        listener.onSuc();
                    }
                    stopUpgradeTask = null;
                }
            });
            return true;
        } else {
            err = new XmErrInfo(149L, 500001L, "task already running");
            taskReturn = false;
        }
        listener.onErr(err);
        return taskReturn;
    }

    /**
     * Decodes the device's packed switch word. Each listed tip switch, and the FollowAlarm extra
     * switch, is true when its mType bits overlap getValues(). For instance, a mask of 4 against
     * values 6 gives 4 & 6 = 4, which is true, while a mask of 1 gives 0, which is false. The
     * three levels are copied from their own getters, and each listed key is present in the maps
     * afterwards.
     */
    private void formatVolumesToMap(HashMap<XmVolume.TipVolumeType, Boolean> tipVolumeSwitches, HashMap<XmVolume.VolumeValueType, Integer> volumeValues, HashMap<XmVolume.ExtraType, Boolean> extraVolumeSwitches, XmVolume xmVolume) {
        LogUtil.error("VolumCache", "===formatVolumesToMap===");
        tipVolumeSwitches.put(XmVolume.TipVolumeType.StreamType, (XmVolume.TipVolumeType.StreamType.mType & xmVolume.getValues()) > 0);
        tipVolumeSwitches.put(XmVolume.TipVolumeType.Welcome, (XmVolume.TipVolumeType.Welcome.mType & xmVolume.getValues()) > 0);
        tipVolumeSwitches.put(XmVolume.TipVolumeType.NetConnect, (XmVolume.TipVolumeType.NetConnect.mType & xmVolume.getValues()) > 0);
        tipVolumeSwitches.put(XmVolume.TipVolumeType.DingDong, (XmVolume.TipVolumeType.DingDong.mType & xmVolume.getValues()) > 0);
        tipVolumeSwitches.put(XmVolume.TipVolumeType.SsidInput, (XmVolume.TipVolumeType.SsidInput.mType & xmVolume.getValues()) > 0);
        tipVolumeSwitches.put(XmVolume.TipVolumeType.PswErr, (XmVolume.TipVolumeType.PswErr.mType & xmVolume.getValues()) > 0);
        tipVolumeSwitches.put(XmVolume.TipVolumeType.UpgradeStart, (XmVolume.TipVolumeType.UpgradeStart.mType & xmVolume.getValues()) > 0);
        tipVolumeSwitches.put(XmVolume.TipVolumeType.NetConnectErr, (XmVolume.TipVolumeType.NetConnectErr.mType & xmVolume.getValues()) > 0);
        tipVolumeSwitches.put(XmVolume.TipVolumeType.UpgradeSuc, (XmVolume.TipVolumeType.UpgradeSuc.mType & xmVolume.getValues()) > 0);
        tipVolumeSwitches.put(XmVolume.TipVolumeType.DhcpErr, (XmVolume.TipVolumeType.DhcpErr.mType & xmVolume.getValues()) > 0);
        tipVolumeSwitches.put(XmVolume.TipVolumeType.BreathLightState, (XmVolume.TipVolumeType.BreathLightState.mType & xmVolume.getValues()) > 0);
        extraVolumeSwitches.put(XmVolume.ExtraType.FollowAlarm, (XmVolume.ExtraType.FollowAlarm.mType & xmVolume.getValues()) > 0);
        volumeValues.put(XmVolume.VolumeValueType.TipVolume, xmVolume.getTipvolume());
        volumeValues.put(XmVolume.VolumeValueType.IntercomVolume, xmVolume.getIntercomvolume());
        volumeValues.put(XmVolume.VolumeValueType.MicVolume, xmVolume.getMicvolume());
    }

    public boolean getVolumeAsync(@NonNull final OnXmVolumeSwitchListener listener) {
        // The busy check comes before the cache check, so while a fetch is running, even a cached
        // answer is refused with the already-running error.
        if (getVolumeTask != null && !getVolumeTask.isDone()) {
            listener.onErr(new XmErrInfo(127L, 500001L, "task already running"));
            return false;
        }
        final ArrayList<Object> tips = new ArrayList<>();
        //如果缓存存在
        if (tipVolumeSwitches != null) {

            // Only tipVolumeSwitches decides the cache hit; volumeValues is handed over as it is
            // currently held.
            listener.onSuc(tipVolumeSwitches, volumeValues);
            return true;
        }

        getVolumeTask = TaskExecutor.submit(new Runnable() {
            @Override
            public void run() {
                ThreadLog.log("xmGetVolumeState thread");
                XmVolume xmVolume = sysApi.native_xmGetVolume(type);
                if (xmVolume == null) {
                    XmErrInfo e = xmSystem.xmGetErrInfo();
                    listener.onErr(e);
                } else {
                    // New maps are built and assigned before decoding instead of editing the old
                    // ones, so a saved snapshot keeps its earlier maps. The raw XmVolume is also
                    // stored in allConfig.
                    tipVolumeSwitches = new HashMap<>();
                    volumeValues = new HashMap<>();
                    extraVolumeSwitches = new HashMap<>();
                    formatVolumesToMap(tipVolumeSwitches, volumeValues, extraVolumeSwitches, xmVolume);
                    allConfig.setVolume(xmVolume);
                    listener.onSuc(tipVolumeSwitches, volumeValues);
                }
                getVolumeTask = null;
            }
        });
        return true;
    }

    /**
     * Answers from ledBright, which xmGetAllConfigInfo builds from the bulk config's mode and
     * brightness. Otherwise it queries the device and mirrors the mode and value back into
     * allConfig.
     */
    private boolean getBrightnessAsync(@NonNull final OnXmListener<XmLedBright> listener) {

        if (ledTask != null && !ledTask.isDone()) {
            listener.onErr(new XmErrInfo(126L, 500001L, "task already running"));
            return false;
        }
        if (ledBright != null) {
            listener.onSuc(ledBright);
            return true;
        }
        ledTask = TaskExecutor.submit(new Runnable() {
            @Override
            public void run() {
                ThreadLog.log("xmGetBrightness thread");
                XmLedBright bright = sysApi.native_xmGetBrightness(type);
                if (bright == null) {
                    XmErrInfo e = xmSystem.xmGetErrInfo();
                    listener.onErr(e);
                } else {
                    ledBright = bright;
                    allConfig.setLedMode(ledBright.getMode());
                    allConfig.setBrightness(ledBright.getValue());
                    listener.onSuc(bright);
                }
                ledTask = null;
            }
        });
        return true;
    }

    private boolean getLmParamAsync(final OnXmListener<XmLedBright> listener) {
        if (lmParamTask != null && !lmParamTask.isDone()) {
            listener.onErr(new XmErrInfo(179L, 500001L, "task already running"));
            return false;
        }
        // A cache hit here needs ledBright to carry a values array. A cached ledBright without
        // one, as the other LED paths may leave it, leads to a fresh native_xmGetLmParam query.
        if (ledBright != null && ledBright.getValues() != null) {
            listener.onSuc(ledBright);
            return true;
        }

        lmParamTask = TaskExecutor.submit(new Runnable() {
            @Override
            public void run() {
                ThreadLog.log("xmGetLmParam thread");
                XmLedBright bright = sysApi.native_xmGetLmParam(type);
                if (bright == null) {
                    XmErrInfo e = xmSystem.xmGetErrInfo();
                    listener.onErr(e);
                } else {
                    ledBright = bright;
                    allConfig.setLedMode(ledBright.getMode());
                    if (ledBright.getValues() != null) {
                        // Only the first element of the values array is mirrored into allConfig's
                        // single brightness field.
                        allConfig.setBrightness(ledBright.getValues()[0]);

                    }
                    listener.onSuc(bright);
                }
                lmParamTask = null;
            }
        });
        return true;
    }

    @Override
    public boolean xmGetWifi(@NonNull OnXmListener<XmWifi> listener) {
        // Skips the bulk configuration step and goes straight to the Wi-Fi cache or the device.
        return getWifiAsync(listener);
    }

    public boolean getWifiAsync(@NonNull final OnXmListener<XmWifi> listener) {

        // The cache is checked before the busy flag, so cached Wi-Fi info is returned even while a
        // refresh runs.
        if (allConfig.getWifi() != null) {
            LogUtil.debug("AAAAA", "===xmGetWifi=== from cache");
            listener.onSuc(allConfig.getWifi());
            return true;
        }
        if (wifiTask != null && !wifiTask.isDone()) {
            listener.onErr(new XmErrInfo(129L, 500001L, "task already running"));
            return false;
        }
        wifiTask = TaskExecutor.submit(new Runnable() {
            @Override
            public void run() {
                ThreadLog.log("xmGetWifi thread");
                XmWifi wifiInfo;
                long useTime;
                useTime = System.currentTimeMillis();
                // The timer starts before entering the lock, so the logged duration includes any
                // time spent waiting behind a version query.
                synchronized (wifiSyncLock) {
                    wifiInfo = sysApi.native_xmGetWifi(type);
                }
                if (wifiInfo == null) {
                    XmErrInfo e = xmSystem.xmGetErrInfo();
                    logger.logf("@native_xmGetWifi error usertime:{} errinfo:{}", System.currentTimeMillis() - useTime, e.errCode);
                    listener.onErr(e);

                } else {
                    logger.logf("@native_xmGetWifi success usertime:{}", System.currentTimeMillis() - useTime);
                    allConfig.setWifi(wifiInfo);
                    // The firmware version from the Wi-Fi reply is persisted under camera_version_
                    // plus type, the key that xmGetLocalCameraVersion and the fallback in
                    // xmGetCameraVersion read.
                    CacheStore.putString("camera_version_" + type, wifiInfo.getVersion());
                    listener.onSuc(wifiInfo);

                }
                wifiTask = null;
            }
        });
        return true;
    }

    public boolean getTfCardAsync(@NonNull final OnXmListener<List<XmTFCard>> listener) {

        // A null list from the device signals failure. An empty list is a valid answer and is
        // cached like any other, so it serves later calls until a format or a reset clears it.
        if (allConfig.getTfCard() != null) {
            listener.onSuc(allConfig.getTfCard());
            return true;
        }
        if (tfCardTask != null && !tfCardTask.isDone()) {
            listener.onErr(new XmErrInfo(130L, 500001L, "task already running"));
            return false;
        }
        tfCardTask = TaskExecutor.submit(new Runnable() {
            @Override
            public void run() {
                ThreadLog.log("xmGetTFCard thread");
                List<XmTFCard> tfCardInfo = sysApi.native_xmGetTFCardInfo(type);
                if (tfCardInfo == null) {
                    XmErrInfo e = xmSystem.xmGetErrInfo();
                    listener.onErr(e);
                } else {
                    allConfig.setTfCard(tfCardInfo);
                    listener.onSuc(tfCardInfo);
                }
                tfCardTask = null;
            }
        });
        return true;
    }

    @Override
    public boolean xmIpcReboot(@NonNull final OnXmSimpleListener listener) {

        XmErrInfo err;
        boolean taskReturn;
        // Checks Ctrl_Reboot rights before the busy flag. The reboot leaves every cached value in
        // place.
        if (!xmSystem.xmCheckPermisson(XmPermissonAction.Ctrl_Reboot, type)) {
            err = new XmErrInfo(164L, 40002L, "");
            taskReturn = false;
        } else if (rebootTask == null || rebootTask.isDone()) {
            rebootTask = TaskExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    ThreadLog.log("xmIpcReboot thread");
                    boolean retFlag = sysApi.native_ipc_reboot(type);
                    if (!retFlag) {
                        XmErrInfo errInfo = xmSystem.xmGetErrInfo();
                        listener.onErr(errInfo);
                    } else {
                        listener.onSuc();
                    }
                    rebootTask = null;
                }
            });
            return true;
        } else {
            err = new XmErrInfo(164L, 500001L, "task already running");
            taskReturn = false;
        }
        listener.onErr(err);
        return taskReturn;
    }

    @Override
    public boolean xmIpcCalibrate(@NonNull final OnXmSimpleListener listener) {
        XmErrInfo err;
        boolean taskReturn;
        // Calibration is always requested with a second argument of 0; callers cannot pass another
        // value.
        if (!xmSystem.xmCheckPermisson(XmPermissonAction.Ctrl_calibrate, type)) {
            err = new XmErrInfo(163L, 40002L, "");
            taskReturn = false;
        } else if (calibrateTask == null || calibrateTask.isDone()) {
            calibrateTask = TaskExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    ThreadLog.log("xmIpcCalibrate thread");
                    boolean retFlag = sysApi.native_ipc_calibrate(type, 0);
                    if (!retFlag) {
                        XmErrInfo errInfo = xmSystem.xmGetErrInfo();
                        listener.onErr(errInfo);
                    } else {
                        listener.onSuc();
                    }
                    calibrateTask = null;
                }
            });
            return true;
        } else {
            err = new XmErrInfo(163L, 500001L, "task already running");
            taskReturn = false;
        }
        listener.onErr(err);
        return taskReturn;
    }

    /**
     * 从缓存获取摄像机版本
     *
     * @return
     */
    @Override
    public String xmGetLocalCameraVersion() {
        // Synchronous lookup that makes no device call: first the version held in allConfig, then
        // the value persisted under camera_version_ plus type. An empty result from both means no
        // version is known.
        if (allConfig.getVersion() != null && !allConfig.getVersion().equals("")) {
            return allConfig.getVersion();
        }
        String versionInCache = CacheStore.getString("camera_version_" + type);
        if (!versionInCache.equals("")) {
            return versionInCache;
        }
        return "";
    }

    @Override
    public boolean xmGetCameraVersion(@NonNull OnXmListener<String> listener) {
        // Three-level lookup: cached Wi-Fi info, then allConfig's version field, then a background
        // Wi-Fi query. Both cache levels answer before the busy check, so they are served even
        // while a query runs.
        if (allConfig.getWifi() != null) {
            LogUtil.debug("AAAAA", "===xmGetCameraVersion=== from cache");
            TraceLogger.log("AAAAA  xmGetCameraVersion from cache1 version:" + allConfig.getWifi().getVersion() + ", uuid:" + xmSystem.xmFindDevice(type));
            listener.onSuc(allConfig.getWifi().getVersion());
            return true;
        } else if (allConfig.getVersion() != null && !allConfig.getVersion().equals("")) {
            TraceLogger.log("AAAAA  xmGetCameraVersion from cache2 version:" + allConfig.getVersion() + ", uuid:" + xmSystem.xmFindDevice(type));
            listener.onSuc(allConfig.getVersion());
            return true;
        }


        if (this.cameraVersionTask != null && !this.cameraVersionTask.isDone()) {
            LogUtil.debug("AAAAA", "mGetVersionTask task already running");
            listener.onErr(new XmErrInfo(182L, 500001L, "task already running"));
            return false;
        }

        this.cameraVersionTask = TaskExecutor.submit(new Runnable() {
            @Override
            public void run() {
                ThreadLog.log("xmGetCameraVersion thread");
                XmWifi wifiInfo;
                long useTime;
                useTime = System.currentTimeMillis();
                synchronized (wifiSyncLock) {
                    wifiInfo = sysApi.native_xmGetWifi(type);
                }
                // When the device query fails, the last persisted version is delivered as a
                // success. The device error reaches the listener only when nothing is stored.
                if (wifiInfo == null) {
                    String version = CacheStore.getString("camera_version_" + type);
                    if (version.equals("")) {
                        LogUtil.debug("AAAAA", "=====getCameraVersionFromSP=====ERR:" + type);
                        XmErrInfo e = xmSystem.xmGetErrInfo();
                        listener.onErr(e);
                    } else {
                        LogUtil.debug("AAAAA", "=====getCameraVersionFromSP=====:" + version);
                        TraceLogger.log("AAAAA  xmGetCameraVersion from SP version:" + version + ", uuid:" + xmSystem.xmFindDevice(type));
                        listener.onSuc(version);
                    }
                } else {
                    LogUtil.debug("AAAAA", "=====getCameraVersionFromIPC=====:" + wifiInfo.getVersion());
                    // The Wi-Fi object and the version field are both cached, so the next call
                    // stops at the first cache level.
                    allConfig.setWifi(wifiInfo);
                    allConfig.setVersion(wifiInfo.getVersion());
                    CacheStore.putString("camera_version_" + type, wifiInfo.getVersion());
                    TraceLogger.log("AAAAA  xmGetCameraVersion from IPC version:" + wifiInfo.getVersion() + ", uuid:" + xmSystem.xmFindDevice(type));
                    listener.onSuc(wifiInfo.getVersion());
                }
                cameraVersionTask = null;
            }
        });
        return true;
    }

    @Override
    public boolean xmGetVolumeState(@NonNull final OnXmVolumeSwitchListener listener) {
        // Waits for the bulk configuration load, then reads the volumes whether the load succeeded
        // or failed; after a failure, getVolumeAsync falls back to native_xmGetVolume. The boolean
        // returned comes from the bulk load, not from getVolumeAsync.
        return xmGetAllConfigInfo(new OnXmSimpleListener() {
            @Override
            public void onSuc() {
                getVolumeAsync(listener);
            }

            @Override
            public void onErr(XmErrInfo err) {
                getVolumeAsync(listener);
            }
        });
    }


    @Override
    public boolean xmGetTimezoneType(@NonNull final OnXmListener<XmTimezone> listener) {
        // Same bulk-then-item pattern. After a successful load the zone type comes from allConfig
        // without a device call, unless the loaded config left it null.
        return xmGetAllConfigInfo(new OnXmSimpleListener() {
            @Override
            public void onSuc() {
                getTimezoneAsync(listener);
            }

            @Override
            public void onErr(XmErrInfo err) {
                getTimezoneAsync(listener);
            }
        });
    }

    @Override
    public boolean xmGetRecordTime(@NonNull final OnXmListener<XmRecordTime> listener) {
        // Record time is not cached in this class, so after the bulk load it is always fetched
        // from the device, however the load ended.
        return xmGetAllConfigInfo(new OnXmSimpleListener() {
            @Override
            public void onSuc() {
                getRecordTimeAsync(listener);
            }

            @Override
            public void onErr(XmErrInfo err) {
                getRecordTimeAsync(listener);
            }
        });
    }

    @Override
    public boolean xmGetTrackState(OnXmListener<XmTrackState> listener) {
        // Always queries the device; the track state is neither cached here nor written back by
        // xmSetTrackState.
        if (this.trackTask != null && !this.trackTask.isDone()) {
            listener.onErr(new XmErrInfo(189L, 500001L, "task already running"));
            return false;
        }

        this.trackTask = TaskExecutor.submit(new Runnable() {
            @Override
            public void run() {
                XmTrackState state = sysApi.native_xmGetTrackState(type);
                if (state != null) {
                    listener.onSuc(state);
                } else {
                    XmErrInfo err = xmSystem.xmGetErrInfo();
                    listener.onErr(err);
                }
                trackTask = null;
            }
        });
        return true;
    }

    @Override
    public boolean xmGetCloudOrderIndo(OnXmListener<XmCloudeOrderInfo> listener) {
        LogUtil.debug("xminfoManager", "bendibeng xmGetCloudOrderIndo" + LogUtil.getCallerInfo() + "  cameraId:" + type);
        // The busy check precedes the cache check, so an unexpired cached order is refused while a
        // fetch is in flight. The task never clears this field, so only isDone ends the busy
        // state.
        if (this.cloudOrderTask != null && !this.cloudOrderTask.isDone()) {
            listener.onErr(new XmErrInfo(191L, 500001L, "task already running"));
            return false;
        }
        if (cloudOrder != null) {
            // Order times are compared in whole seconds since the epoch, and a cached order is
            // reused only while its end time is later than now. For example, end 1200 against now
            // 1100 hits the cache, while end 1100 against now 1200 fetches again.
            int nowTime = (int) (System.currentTimeMillis() / 1000);
            if (cloudOrder.getOrder_end_time() > nowTime) {
                if (listener != null) {
                    listener.onSuc(cloudOrder);
                }
                return true;
            }
        }
        this.cloudOrderTask = TaskExecutor.submit(new Runnable() {
            @Override
            public void run() {
                XmCloudeOrderInfo info = sysApi.native_xmGetCloudOrderInfo(type);
                if (info == null) {
                    if (listener != null) {
                        listener.onErr(xmSystem.xmGetErrInfo());
                    }
                } else {
                    // With a null listener the fetched order is discarded and cloudOrder is not
                    // updated.
                    if (listener != null) {
                        cloudOrder = info;
                        int nowTime = (int) (System.currentTimeMillis() / 1000);
                        // Expired orders are kept but zeroed. Because cloudOrder and info are the
                        // same object, the provider check just below then sees 0, and nothing is
                        // persisted for an expired order.
                        if (cloudOrder.getOrder_end_time() < nowTime) {
                            cloudOrder.setCloud_provider_id(0);
                            cloudOrder.setOrder_start_time(0);
                            cloudOrder.setOrder_end_time(0);
                        }
                        if (info.getCloud_provider_id() != 0) {
                            // Persisted as the order's toString text, keyed by type and the
                            // current account's user id; xmGetCloudOrderFromSp reads the same key.
                            CacheStore.putString("cloud_order_in_sp_" + type + "-" + XmSystemImpl.getInstance().xmGetCurAccount().getmUserId(), info.toString());
                        }
                        listener.onSuc(cloudOrder);
                    }
                }
            }
        });
        return true;
    }

    @Override
    public String xmGetCloudOrderFromSp() {
        // Returns the raw stored text under the same type-and-user key that the order fetch,
        // publish and server-reminder methods write.
        return CacheStore.getString("cloud_order_in_sp_" + type + "-" + XmSystemImpl.getInstance().xmGetCurAccount().getmUserId());
    }

    public boolean getTimezoneAsync(@NonNull final OnXmListener<XmTimezone> listener) {

        // Only the zone type value is cached, so a hit wraps it in a new XmTimezone rather than
        // returning the object the device sent.
        if (allConfig.getZoneType() != null) {
            listener.onSuc(new XmTimezone(allConfig.getZoneType()));
            return true;
        }
        if (timezoneTask != null && !timezoneTask.isDone()) {
            listener.onErr(new XmErrInfo(131L, 500001L, "task already running"));
            return false;
        }
        timezoneTask = TaskExecutor.submit(new Runnable() {
            @Override
            public void run() {
                ThreadLog.log("xmGetTimezoneType thread");
                XmTimezone zoneInfo = sysApi.native_xmGetZonetype(type);
                if (zoneInfo == null) {
                    XmErrInfo e = xmSystem.xmGetErrInfo();
                    listener.onErr(e);
                } else {
                    allConfig.setZoneType(zoneInfo.getZoneType());
                    listener.onSuc(zoneInfo);
                }
                timezoneTask = null;
            }
        });
        return true;
    }

    private boolean getRecordTimeAsync(OnXmListener<XmRecordTime> listener) {

        if (recordTimeTask != null && !recordTimeTask.isDone()) {
            listener.onErr(new XmErrInfo(181L, 500001L, "task already running"));
            return false;
        }
        recordTimeTask = TaskExecutor.submit(new Runnable() {
            @Override
            public void run() {
                ThreadLog.log("xmGetRecordTime thread");
                XmRecordTime info = sysApi.native_xmGetRecrrdTime(type);
                if (info == null) {
                    XmErrInfo e = xmSystem.xmGetErrInfo();
                    listener.onErr(e);
                } else {
                    listener.onSuc(info);
                }
                recordTimeTask = null;
            }
        });
        return true;
    }

    @Override
    public boolean xmGetLanguage(@NonNull final OnXmListener<XmLanguage> listener) {
        return xmGetAllConfigInfo(new OnXmSimpleListener() {
            @Override
            public void onSuc() {
                getLanguageAsync(listener);
            }

            @Override
            public void onErr(XmErrInfo err) {
                getLanguageAsync(listener);
            }
        });
    }

    public boolean getLanguageAsync(@NonNull final OnXmListener<XmLanguage> listener) {

        // The language is cached as its type value and rebuilt into a new XmLanguage on each hit.
        // The fetch path stores only that type.
        if (allConfig.getLanguageType() != null) {
            listener.onSuc(new XmLanguage(allConfig.getLanguageType()));
            return true;
        }
        if (languageTask != null && !languageTask.isDone()) {
            listener.onErr(new XmErrInfo(133L, 500001L, "task already running"));
            return false;
        }
        languageTask = TaskExecutor.submit(new Runnable() {
            @Override
            public void run() {
                ThreadLog.log("xmGetLanguage thread");
                XmLanguage langInfo = sysApi.native_xmGetLangType(type);
                if (langInfo == null) {
                    XmErrInfo e = xmSystem.xmGetErrInfo();
                    listener.onErr(e);
                } else {
                    allConfig.setLanguageType(langInfo.getLangType());
                    listener.onSuc(langInfo);
                }
                languageTask = null;
            }
        });
        return true;
    }

    @Override
    public boolean xmGetInstallState(@NonNull final OnXmListener<XmInstallState> listener) {
        return xmGetAllConfigInfo(new OnXmSimpleListener() {
            @Override
            public void onSuc() {
                getInstallStateAsync(listener);
            }

            @Override
            public void onErr(XmErrInfo err) {
                getInstallStateAsync(listener);
            }
        });
    }

    public boolean getInstallStateAsync(@NonNull final OnXmListener<XmInstallState> listener) {

        // The install state is cached as a bare Integer angle, and only null means missing, so any
        // stored angle, 0 included, is a cache hit.
        if (allConfig.getInstallState() != null) {
            listener.onSuc(new XmInstallState(allConfig.getInstallState()));
            return true;
        }
        if (installStateTask != null && !installStateTask.isDone()) {
            listener.onErr(new XmErrInfo(151L, 500001L, "task already running"));
            return false;
        }
        installStateTask = TaskExecutor.submit(new Runnable() {
            @Override
            public void run() {
                ThreadLog.log("xmGetInstallState thread");
                Integer angle = sysApi.native_xmGetInstallState(type);
                if (angle == null) {
                    XmErrInfo e = xmSystem.xmGetErrInfo();
                    listener.onErr(e);
                } else {
                    LogUtil.error("InstallState", "---XmInstallState " + angle);
                    allConfig.setInstallState(angle);
                    listener.onSuc(new XmInstallState(angle));
                }
                installStateTask = null;
            }
        });
        return true;
    }

    @Override
    public boolean xmGetBrightness(@NonNull final OnXmListener<XmLedBright> listener) {
        return xmGetAllConfigInfo(new OnXmSimpleListener() {
            @Override
            public void onSuc() {
                getBrightnessAsync(listener);
            }

            @Override
            public void onErr(XmErrInfo err) {
                getBrightnessAsync(listener);
            }
        });
    }

    @Override
    public boolean xmGetLmParam(@NonNull final OnXmListener<XmLedBright> listener) {
        return xmGetAllConfigInfo(new OnXmSimpleListener() {
            @Override
            public void onSuc() {
                getLmParamAsync(listener);
            }

            @Override
            public void onErr(XmErrInfo err) {
                getLmParamAsync(listener);
            }
        });
    }

    @Override
    public boolean xmGetBreathLightState(OnXmListener<Boolean> listener) {
        return xmGetAllConfigInfo(new OnXmSimpleListener() {
            @Override
            public void onSuc() {
                getBreathLightAsync(listener);
            }

            @Override
            public void onErr(XmErrInfo err) {
                getBreathLightAsync(listener);
            }
        });
    }

    /**
     * The breath light is one of the tip switch bits. It is served from tipVolumeSwitches, or,
     * when that map is absent, through getVolumeAsync, picking the single entry out of the result.
     * A map without that key yields null.
     */
    public boolean getBreathLightAsync(OnXmListener<Boolean> listener) {
        if (tipVolumeSwitches != null) {
            listener.onSuc(tipVolumeSwitches.get(XmVolume.TipVolumeType.BreathLightState));
            return true;
        }
        return getVolumeAsync(new OnXmVolumeSwitchListener() {
            @Override
            public void onErr(XmErrInfo err) {
                listener.onErr(err);
            }

            @Override
            public void onSuc(HashMap<XmVolume.TipVolumeType, Boolean> volumeSwitches, HashMap<XmVolume.VolumeValueType, Integer> volumeValues) {
                listener.onSuc(volumeSwitches.get(XmVolume.TipVolumeType.BreathLightState));
            }
        });
    }

    @Override
    public boolean xmGetPTZTrackSwitchState(@NonNull final OnXmListener<Boolean> listener) {
        // Unlike most wrappers, a failed bulk load goes straight to the listener, so FollowAlarm
        // is read only after a successful load.
        return xmGetAllConfigInfo(new OnXmSimpleListener() {
            @Override
            public void onSuc() {
                getFollowAlarmAsync(listener);
            }

            @Override
            public void onErr(XmErrInfo err) {
                listener.onErr(err);
            }
        });
    }

    @Override
    public boolean xmGetSwitchAlarmState(@NonNull final OnXmListener<XmAlarmInfo> listener) {
        // Bulk-then-item pattern that falls back to getSwitchAlarmAsync on either outcome of the
        // load.
        return xmGetAllConfigInfo(new OnXmSimpleListener() {
            @Override
            public void onSuc() {
                getSwitchAlarmAsync(listener);
            }

            @Override
            public void onErr(XmErrInfo err) {
                getSwitchAlarmAsync(listener);
            }
        });
    }

    private boolean getSwitchAlarmAsync(final OnXmListener<XmAlarmInfo> listener) {

        // Shares the alarmSwitch slot with getAlarmSwitchAsync, so whichever path loaded it first
        // answers both. Only this read path also notifies AlarmSwitch listeners when it fetches.
        if (allConfig.getAlarmSwitch() != null) {
            listener.onSuc(allConfig.getAlarmSwitch());
            return true;
        }

        if (switchAlarmTask != null && !switchAlarmTask.isDone()) {
            listener.onErr(new XmErrInfo(135L, 500001L, "task already running"));
            return false;
        }


        switchAlarmTask = TaskExecutor.submit(new Runnable() {
            @Override
            public void run() {
                ThreadLog.log("xmGetSwitchAlarmState thread");
                XmAlarmInfo alarm = sysApi.native_xmGetSwitchAlarm(type);
                if (alarm == null) {
                    XmErrInfo e = xmSystem.xmGetErrInfo();
                    listener.onErr(e);
                } else {
                    allConfig.setAlarmSwitch(alarm);
                    notifyCacheState(XmInfoCacheState.AlarmSwitch);
                    listener.onSuc(alarm);
                }
                switchAlarmTask = null;
            }
        });
        return true;
    }

    @Override
    public boolean xmGetFwParams(@NonNull final OnXmListener<XmFwParams> listener) {
        // Not tied to the bulk load. The fetched params are cached after the listener returns, so
        // a listener that reads allConfig inside onSuc still sees the previous value.
        if (allConfig.getFwParams() != null) {
            listener.onSuc(allConfig.getFwParams());
            return true;
        }
        if (this.fwParamsTask != null && !this.fwParamsTask.isDone()) {
            LogUtil.debug("AAAAA", "mGetVersionTask task already running");
            listener.onErr(new XmErrInfo(183L, 500001L, "task already running"));
            return false;
        }

        this.fwParamsTask = TaskExecutor.submit(new Runnable() {
            @Override
            public void run() {
                ThreadLog.log("xmGetFwParams thread");
                XmFwParams fwParams = sysApi.native_xmGetFwParams(type);
                if (fwParams == null) {
                    XmErrInfo e = xmSystem.xmGetErrInfo();
                    listener.onErr(e);
                } else {
                    listener.onSuc(fwParams);
                    allConfig.setFwParams(fwParams);
                }
                fwParamsTask = null;
            }
        });
        return true;
    }

    @Override
    public boolean xmIsFirstTimeBuyCloud() {
        // Reads the per-user, per-camera flag that the purchase poll in xmCheckIsBuyCloudToday
        // stores after the device accepted the storage change.
        return CacheStore.getBoolean("is_buy_first_" + XmSystemImpl.getInstance().xmGetCurAccount().getmUserId() + "_" + cameraId);
    }

    @Override
    public void stopCheckIsBuyCloudToday() {
        // cancel(true) asks for the poll thread to be interrupted. The field is cleared at once so
        // that a new poll can start.
        if (this.buyCheckTask != null) {
            this.buyCheckTask.cancel(true);
            this.buyCheckTask = null;
        }
    }

    @Override
    public boolean xmCheckIsBuyCloudToday(int i) {
        LogUtil.debug("AAAAAEEEEE", "=====xmCheckIsBuyCloudToday=====");
        // A second call while polling does not start another loop. It restarts the shared count
        // and sets the new limit, so the running loop continues for up to i more attempts.
        if (this.buyCheckTask != null && !this.buyCheckTask.isDone()) {
            buyCheckCount = 0;
            buyCheckTarget = i;
            return false;
        }
        buyCheckTarget = i;
        // Devices whose owner type is 3 are not polled; the method returns false without
        // contacting the device.
        if (XmSystemImpl.getInstance().xmFindDevice(type).getmOwnerType() == 3) {
            return false;
        }
        buyCheckTask = TaskExecutor.submit(new Runnable() {
            @Override
            public void run() {
                XmCloudeOrderInfo info;
                LogUtil.debug("AAAAAEEEEE", "=====xmCheckIsBuyCloudToday=====" + buyCheckCount + "," + buyCheckTarget);
                // The count is reset inside the task too, so each new loop starts from zero.
                buyCheckCount = 0;
                while (buyCheckCount < buyCheckTarget) {
                    buyCheckCount++;
                    // A cached unexpired order is reused on each pass without a device call, so
                    // the loop queries native_xmGetCloudOrderInfo only while no unexpired order is
                    // cached.
                    if (cloudOrder != null) {
                        int currentTime = (int) (System.currentTimeMillis() / 1000);
                        if (cloudOrder.getOrder_end_time() > currentTime) {
                            info = cloudOrder;
                        } else {
                            info = sysApi.native_xmGetCloudOrderInfo(cameraId);
                        }
                    } else {
                        info = sysApi.native_xmGetCloudOrderInfo(cameraId);
                    }
                    if (info != null) {
                        cloudOrder = info;
                        // A non-zero provider id ends the loop on this pass, except when the
                        // storage write fails, which retries immediately and uses up an attempt. A
                        // zero id or a missing order falls through to the 5-second wait.
                        if (info.getCloud_provider_id() != 0) {
                            LogUtil.debug("AAAAAEEEEE", "=====xmCheckIsBuyCloudToday====3=");
                            int nowTime = (int) (System.currentTimeMillis() / 1000);
                            int startTime = info.getOrder_start_time();
                            // Counts as bought today when now lies strictly inside the 86400
                            // seconds (24 × 60 × 60) after the start time. With start 1000, a now
                            // of 50000 qualifies, while 90000 is past 87400 and does not.
                            if (nowTime > startTime && nowTime < (startTime + 24 * 60 * 60)) {
                                LogUtil.debug("AAAAAEEEEE", "===nowTime>startTime&&nowTime<(startTime+24*60*60)===");
                                XmRecordStorageLocation xmRecordStorageLocation = new XmRecordStorageLocation();
                                // The log below labels mode 1 as MODE_CLOUD. The location reaches
                                // allConfig only after the device accepts it.
                                xmRecordStorageLocation.setMode(1);

                                logger.log("xmCheckIsBuyCloudToday set xmRecordStorageLocation MODE_CLOUD cameraId " + type);
                                if (sysApi.native_xmSetRecordStorageLocation(type, xmRecordStorageLocation)) {
                                    CacheStore.putBoolean("is_buy_first_" + XmSystemImpl.getInstance().xmGetCurAccount().getmUserId() + "_" + type, true);
                                    allConfig.setLocation(xmRecordStorageLocation);
                                    break;
                                }
                                //设置失败时不等待,直接重试
                                continue;
                            }
                            break;
                        }
                    }
                    // Sleep between attempts. With a limit of 3 and no order found, the loop makes
                    // 3 queries and waits 5 s after each, about 15 s in all.
                    try {
                        Thread.sleep(5000L);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Cleared at the end so that a later call can start a new poll instead of only
                // extending this one.
                buyCheckTask = null;
            }
        });
        return true;
    }

    @Override
    public boolean updateCloudInfoBackGround(final XmDevice xmDevice) {
        TraceLogger.log("AAAAA ===updateCloudInfoBackGround===");
        if (this.backgroundUpdateTask != null && !this.backgroundUpdateTask.isDone()) {
            XmErrInfo erInfo = new XmErrInfo(144L, 500001L, "task already running");
            return false;
        }

        // Runs the whole retrying check of updateCloudInfo on one executor thread, which stays
        // occupied through its sleeps.
        this.backgroundUpdateTask = TaskExecutor.submit(new Runnable() {
            @Override
            public void run() {
                updateCloudInfo(xmDevice);
            }
        });
        return false;
    }

    /**
     * Retries by recursion on the same thread. Each round bumps repeatCount, publishes and reads
     * back the order, and, if no match has been recorded yet, sleeps 2 s and recurses. Counts 1 to
     * 9 run a round and the tenth increment stops, so nine rounds at most per instance.
     */
    private void updateCloudInfo(XmDevice xmDevice) {
        Log.d("ConfigSearchActivity", "updateCloudInfo:begin " + LogUtil.getCallerInfo());
        repeatCount++;
        if (repeatCount < 10) {
            Log.d("ConfigSearchActivity", "updateCloudInfo:repeatCount " + repeatCount);
            updateCloudInfoFromIpc(xmDevice);
            Log.d("ConfigSearchActivity", "updateCloudInfo:after updateCloudInfoToIpc ");
            // The flag is set by callbacks running on other executor threads, not by this call
            // itself.
            if (!cloudOrderMatched) {
                try {
                    Thread.sleep(2000L);
                    updateCloudInfo(xmDevice);
                } catch (Exception e) {
                }
            }
        }

    }

    /**
     * 让服务器向IPC下发订单,并记录返回的IPC订单
     *
     * @param nordaRenInfo
     */
    private void updateCloudInfoFromIpc(XmDevice nordaRenInfo) {
        // Takes the single permit before asking the server to publish. When the permit is held, it
        // waits 1 s and tries again by recursion.
        if (!ipcSemaphore.tryAcquire()) {
            try {
                //此处未获取到锁，等待获取锁
                Thread.sleep(1000L);
                updateCloudInfoFromIpc(nordaRenInfo);
            } catch (Exception e) {

            }
        }
        xmMakeSeverPublishOrderToIPC(new OnXmListener<XmCloudeOrderInfo>() {
            @Override
            public void onSuc(XmCloudeOrderInfo info) {
                // Expired read-backs are zeroed as elsewhere, so they can never match in
                // isCloudOrderValid, which rejects a provider id of 0.
                int currentTime = (int) (System.currentTimeMillis() / 1000);
                if (info.getOrder_end_time() < currentTime) {
                    info.setCloud_provider_id(0);
                    info.setOrder_start_time(0);
                    info.setOrder_end_time(0);
                }
                Log.d("ConfigSearchActivity", "xmUpdateCloudInfoFromIpc:onSuc: " + info);
                ipcCloudOrder = info;
                // The permit is released before the next step because updateCloudOrderFromIpc
                // tries to take it again.
                ipcSemaphore.release();
                updateCloudOrderFromIpc(nordaRenInfo);
                Log.d("ConfigSearchActivity", "updateCloudInfo:after updateCloudInfoFromIpc ");
            }

            @Override
            public void onErr(XmErrInfo err) {
                Log.d("ConfigSearchActivity", "xmUpdateCloudInfoFromIpc: onErr:" + err);
                ipcSemaphore.release();
            }
        });
    }

    /**
     * 获取云订单并与IPC订单比对
     */
    private void updateCloudOrderFromIpc(XmDevice nordaRenInfo) {
        // Second half of the check: the order is fetched through xmGetCloudOrderIndo, which may
        // answer from the cached order without a device call.
        if (!ipcSemaphore.tryAcquire()) {
            try {
                //此处未获取到锁，等待获取锁
                Thread.sleep(1000L);
                updateCloudOrderFromIpc(nordaRenInfo);
            } catch (Exception e) {

            }
        }
        xmGetCloudOrderIndo(new OnXmListener<XmCloudeOrderInfo>() {
            @Override
            public void onSuc(XmCloudeOrderInfo info) {
                int currentTime = (int) (System.currentTimeMillis() / 1000);
                if (info.getOrder_end_time() < currentTime) {
                    info.setCloud_provider_id(0);
                    info.setOrder_start_time(0);
                    info.setOrder_end_time(0);
                }
                Log.d("ConfigSearchActivity", "xmMakeSeverPublishOrderToIPC:onSuc: " + info);
                serverCloudOrder = info;
                ipcSemaphore.release();
                // A match is recorded only here. A mismatch leaves the flag false, so
                // updateCloudInfo schedules another round if its count allows.
                if (isCloudOrderValid(nordaRenInfo)) {
                    cloudOrderMatched = true;
                }
            }

            @Override
            public void onErr(XmErrInfo err) {
                ipcSemaphore.release();
                Log.d("ConfigSearchActivity", "xmMakeSeverPublishOrderToIPC:onErr: " + err);
            }
        });
    }

    /**
     * 检测APP服务器订单和Ipc订单是否一致
     *
     * @return orderState
     */
    private boolean isCloudOrderValid(XmDevice xmDevice) {
        // A match needs both orders present, both provider ids non-zero, equal ids and equal end
        // times. For example, ids 2 and 2 with end times 5000 and 5000 match, while ids 2 and 2
        // with ends 5000 and 6000 do not.
        if (ipcCloudOrder != null && serverCloudOrder != null) {
            Log.d("ConfigSearchActivity", "checkOrderInfo:not null: ");
            if (ipcCloudOrder.getCloud_provider_id() == 0 || serverCloudOrder.getCloud_provider_id() == 0) {
                return false;
            }
            Log.d("ConfigSearchActivity", "checkOrderInfo:validate: ");
            if (ipcCloudOrder.getCloud_provider_id() == serverCloudOrder.getCloud_provider_id() && ipcCloudOrder.getOrder_end_time() == serverCloudOrder.getOrder_end_time()) {
                Log.d("ConfigSearchActivity", "checkOrderInfo:true: ");
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean xmMakeSeverPublishOrderToIPC(final OnXmListener<XmCloudeOrderInfo> listener) {
        LogUtil.debug("AAAAAEEEEE", "====xmMakeSeverPublishOrderToIPC====");
        TraceLogger.log("AAAAA ===xmMakeSeverPublishOrderToIPC===");
        // When busy it returns false and calls no listener.
        if (this.makeOrderTask != null && !this.makeOrderTask.isDone()) {
            XmErrInfo erInfo = new XmErrInfo(187L, 500001L, "task already running");
            return false;
        }
        this.makeOrderTask = TaskExecutor.submit(new Runnable() {
            @Override
            public void run() {
                // Uses cameraId rather than type to name the camera for this native call.
                XmCloudeOrderInfo info = sysApi.native_xmMakeSeverPublishOrderToIPC(cameraId);
                if (info == null) {
                    TraceLogger.log("AAAAA ===xmMakeSeverPublishOrderToIPC=== info==null");
                    if (listener != null) {
                        listener.onErr(xmSystem.xmGetErrInfo());
                    }
                } else {
                    TraceLogger.log("AAAAA ===xmMakeSeverPublishOrderToIPC=== info=" + info.toString());
                    if (listener != null) {
                        int currentTime = (int) (System.currentTimeMillis() / 1000);
                        // Expired orders are zeroed before delivery, and only orders with a
                        // non-zero provider are persisted under the shared order key. With a null
                        // listener nothing is delivered or stored.
                        if (info.getOrder_end_time() < currentTime) {
                            info.setCloud_provider_id(0);
                            info.setOrder_start_time(0);
                            info.setOrder_end_time(0);
                        }
                        if (info.getCloud_provider_id() != 0) {
                            CacheStore.putString("cloud_order_in_sp_" + type + "-" + XmSystemImpl.getInstance().xmGetCurAccount().getmUserId(), info.toString());
                        }
                        listener.onSuc(info);
                    }
                }
            }
        });
        return true;
    }

    @Override
    public boolean xmUpdateCloudInfoFromServer(final OnXmListener<XmCloudeOrderInfo> listener) {
        if (this.serverUpdateTask != null && !this.serverUpdateTask.isDone()) {
            listener.onErr(new XmErrInfo(144L, 500001L, "task already running"));
            return false;
        }
        this.serverUpdateTask = TaskExecutor.submit(new Runnable() {
            @Override
            public void run() {
                XmCloudeOrderInfo info = sysApi.native_xmRemindCloudOrderToServer(cameraId);
                if (info == null) {
                    if (listener != null) {
                        listener.onErr(xmSystem.xmGetErrInfo());
                    }
                } else {
                    if (listener != null) {
                        int currentTime = (int) (System.currentTimeMillis() / 1000);
                        // Expired orders here get start and end times of -1, unlike the 0 used by
                        // the other cloud-order methods. The provider id is still zeroed, so
                        // nothing is persisted for them.
                        if (info.getOrder_end_time() < currentTime) {
                            info.setCloud_provider_id(0);
                            info.setOrder_start_time(-1);
                            info.setOrder_end_time(-1);
                        }
                        if (info.getCloud_provider_id() != 0) {
                            CacheStore.putString("cloud_order_in_sp_" + type + "-" + XmSystemImpl.getInstance().xmGetCurAccount().getmUserId(), info.toString());
                        }
                        listener.onSuc(info);
                    }
                }
            }
        });
        return true;
    }

    @Override
    public boolean xmSetCloudState(final OnXmSimpleListener listener, final boolean isOpen) {
        if (this.setCloudStateTask != null && !this.setCloudStateTask.isDone()) {
            listener.onErr(new XmErrInfo(144L, 500001L, "task already running"));
            return false;
        }
        this.setCloudStateTask = TaskExecutor.submit(new Runnable() {
            @Override
            public void run() {
                // The new state is not cached. The task field is never cleared, so the busy check
                // depends on the future's isDone.
                if (sysApi.native_xmSetCloudState(type, isOpen)) {
                    if (listener != null) {
                        listener.onSuc();
                    }
                } else {
                    if (listener != null) {
                        listener.onErr(xmSystem.xmGetErrInfo());
                    }
                }
            }
        });
        return true;
    }

    @Override
    public boolean xmGetEncryptionInfo(@NonNull final OnXmListener<XmEncryption> listener) {
        // A failed bulk load is reported and logged rather than falling back, so
        // getEncryptionAsync runs only after a successful load.
        return xmGetAllConfigInfo(new OnXmSimpleListener() {
            @Override
            public void onSuc() {

                getEncryptionAsync(listener);
            }

            @Override
            public void onErr(XmErrInfo err) {
                listener.onErr(err);
                LogUtil.error("AllConfig", "==xmGetAllConfigInfo:" + err.errCode);
            }
        });
    }

    @Override
    public boolean xmGetRecordStorageLocationMode(@NonNull final OnXmListener<Integer> listener) {
        // Busy is checked before the cache, and a cache hit returns only the mode of the cached
        // location.
        if (storageModeTask != null && !storageModeTask.isDone()) {
            listener.onErr(new XmErrInfo(186L, 500001L, "task already running"));
            return false;
        }
        if (allConfig.getLocation() != null) {
            listener.onSuc(allConfig.getLocation().getMode());
            return true;
        }
        storageModeTask = TaskExecutor.submit(new Runnable() {
            @Override
            public void run() {
                XmRecordStorageLocation info = sysApi.native_xmGetRecordStorageLocation(type);
                // On a device failure, the mode persisted by the other location calls is parsed as
                // an int and delivered as a success; with nothing stored, the device error is
                // reported. This path caches a fetched location in allConfig but does not persist
                // its mode.
                if (info == null) {
                    String mode = CacheStore.getString("storage_location_mode_" + type);
                    if (!mode.equals("")) {
                        int value = Integer.valueOf(mode);
                        listener.onSuc(value);
                    } else {
                        XmErrInfo err = xmSystem.xmGetErrInfo();
                        listener.onErr(err);
                        logger.logf("@native_xmGetRecordStorageLocation error errinfo:{}", err.errCode);
                    }
                } else {
                    allConfig.setLocation(info);
                    listener.onSuc(info.getMode());
                    logger.log("@native_xmGetRecordStorageLocation success");
                }
                storageModeTask = null;
            }
        });
        return true;
    }

    @Override
    public boolean xmGetRecordStorageLocation(@NonNull final OnXmListener<XmRecordStorageLocation> listener) {
        if (storageTask != null && !storageTask.isDone()) {
            listener.onErr(new XmErrInfo(186L, 500001L, "task already running"));
            return false;
        }
        if (allConfig.getLocation() != null) {
            listener.onSuc(allConfig.getLocation());
            return true;
        }
        storageTask = TaskExecutor.submit(new Runnable() {
            @Override
            public void run() {
                XmRecordStorageLocation info = sysApi.native_xmGetRecordStorageLocation(type);
                if (info == null) {
                    XmErrInfo err = xmSystem.xmGetErrInfo();
                    listener.onErr(err);
                    logger.logf("@native_xmGetRecordStorageLocation error errinfo:{}", err.errCode);
                } else {
                    allConfig.setLocation(info);
                    listener.onSuc(info);
                    // The mode is persisted as decimal text under storage_location_mode_ plus
                    // type, the key the mode getter falls back to.
                    CacheStore.putString("storage_location_mode_" + type, "" + info.getMode());
                    logger.log("@native_xmGetRecordStorageLocation success");
                }
                storageTask = null;
            }
        });
        return true;
    }

    @Override
    public boolean xmGetAlarmSwitchState(@NonNull final OnXmListener<XmAlarmInfo> listener) {
        return xmGetAllConfigInfo(new OnXmSimpleListener() {
            @Override
            public void onSuc() {
                getAlarmSwitchAsync(listener);
            }

            @Override
            public void onErr(XmErrInfo err) {
                getAlarmSwitchAsync(listener);
            }
        });
    }

    public boolean getAlarmSwitchAsync(@NonNull final OnXmListener<XmAlarmInfo> listener) {
        // Cache before busy check, so a cached alarm switch is returned even while a fetch runs.
        // It shares the slot that getSwitchAlarmAsync and both alarm setters write.
        if (allConfig.getAlarmSwitch() != null) {
            listener.onSuc(allConfig.getAlarmSwitch());
            return true;
        }


        if (alarmSwitchTask != null && !alarmSwitchTask.isDone()) {
            listener.onErr(new XmErrInfo(135L, 500001L, "task already running"));
            return false;
        }
        alarmSwitchTask = TaskExecutor.submit(new Runnable() {
            @Override
            public void run() {

                ThreadLog.log("xmGetAlarmSwitchState thread");
                XmAlarmInfo alarm = sysApi.native_xmGetAlarmSwitch(type);
                if (alarm == null) {
                    XmErrInfo e = xmSystem.xmGetErrInfo();
                    listener.onErr(e);
                } else {
                    allConfig.setAlarmSwitch(alarm);
                    listener.onSuc(alarm);
                }
                alarmSwitchTask = null;
            }
        });
        return true;
    }

    public boolean getFollowAlarmAsync(@NonNull final OnXmListener<Boolean> listener) {
        // A cache hit needs the extra map to exist and to hold a FollowAlarm entry. Otherwise the
        // full volume word is read with native_ipc_getVolumeWithExtra and all three volume maps
        // are rebuilt from it.
        if (extraVolumeSwitches != null) {
            Boolean isFollow = extraVolumeSwitches.get(XmVolume.ExtraType.FollowAlarm);
            if (isFollow != null) {
                listener.onSuc(isFollow);
                return true;
            }
        }
        if (followAlarmTask != null && !followAlarmTask.isDone()) {
            listener.onErr(new XmErrInfo(174L, 500001L, "task already running"));
            return false;
        }

        followAlarmTask = TaskExecutor.submit(new Runnable() {
            @Override
            public void run() {
                XmVolume xmVolume = sysApi.native_ipc_getVolumeWithExtra(type);
                if (xmVolume == null) {
                    XmErrInfo e = xmSystem.xmGetErrInfo();
                    listener.onErr(e);
                } else {
                    tipVolumeSwitches = new HashMap<>();
                    volumeValues = new HashMap<>();
                    extraVolumeSwitches = new HashMap<>();
                    formatVolumesToMap(tipVolumeSwitches, volumeValues, extraVolumeSwitches, xmVolume);
                    allConfig.setVolume(xmVolume);
                    // The rebuilt extra map has a FollowAlarm entry because formatVolumesToMap
                    // puts one in.
                    listener.onSuc(extraVolumeSwitches.get(XmVolume.ExtraType.FollowAlarm));
                }
                followAlarmTask = null;
            }
        });
        return true;
    }

    public boolean getEncryptionAsync(@NonNull final OnXmListener<XmEncryption> listener) {
        // Cache before busy check. The fetched object is cached as returned, and
        // xmSetEncryptionInfo replaces it after a successful change.
        if (allConfig.getEncryption() != null) {
            logger.logf("@native_ipc_getEncryption 1 XmEncryption:{}", allConfig.getEncryption());
            listener.onSuc(allConfig.getEncryption());
            return true;
        }
        if (encryptionTask != null && !encryptionTask.isDone()) {
            listener.onErr(new XmErrInfo(172L, 500001L, "task already running"));
            return false;
        }
        encryptionTask = TaskExecutor.submit(new Runnable() {
            @Override
            public void run() {
                XmEncryption encry = sysApi.native_ipc_getEncryption(type);
                logger.logf("@native_ipc_getEncryption XmEncryption:{}", encry);
                if (encry == null) {
                    listener.onErr(xmSystem.xmGetErrInfo());
                } else {
                    allConfig.setEncryption(encry);
                    listener.onSuc(encry);
                }
                encryptionTask = null;
            }
        });
        return true;
    }

    @Override
    public boolean xmSetEncryptionInfo(final XmEncryption encryption, final String oldPsw, final String newPsw, @NonNull final OnXmSimpleListener listener) {
        XmErrInfo err;
        // Refusals come in order: permission, then busy, then a missing account or device. Each
        // ends at the shared onErr with false.
        if (!xmSystem.xmCheckPermisson(XmPermissonAction.Set_Encryption, type)) {
            err = new XmErrInfo(168L, 40002L, "");
        } else if (setEncryptionTask != null && !setEncryptionTask.isDone()) {
            err = new XmErrInfo(168L, 500001L, "task already running");
        } else {
            final XmAccount account = xmSystem.xmGetCurAccount();
            final XmDevice device = xmSystem.xmFindDevice(type);
            if (account != null && device != null) {
                setEncryptionTask = TaskExecutor.submit(new Runnable() {
                    @Override
                    public void run() {
                        String psw = newPsw;
                        // Level 1 ignores newPsw and derives the password from the account user
                        // name and the device through SecurityPswGenerator; other levels send
                        // newPsw unchanged.
                        if (encryption.getLevel() == 1) {
                            psw = SecurityPswGenerator.generate(account.getmUsername(), device);
                        }
                        long useTime = System.currentTimeMillis();
                        // The caller's encryption object is set to security version 1 before
                        // sending, and that same object is what gets cached on success.
                        encryption.setSecurityVersion(1);
                        boolean retFlag = sysApi.native_xmSetEncryption(type, encryption, oldPsw, psw);
                        logger.logf("@native_xmSetEncryption LEVEL:{}", encryption.getLevel());
                        if (!retFlag) {
                            XmErrInfo errInfo = xmSystem.xmGetErrInfo();
                            logger.logf("@native_xmSetEncryption error usertime:{} errinfo:{}", System.currentTimeMillis() - useTime, errInfo.errCode);
                            listener.onErr(errInfo);
                        } else {
                            logger.logf("@native_xmSetEncryption success usertime:{}", System.currentTimeMillis() - useTime);
                            allConfig.setEncryption(encryption);
                            listener.onSuc();
                        }
                        setEncryptionTask = null;
                    }
                });
                return true;
            }
            // Reached only when the account or device lookup returned null.
            err = new XmErrInfo(168L, 14000L, "illegal param");
        }
        listener.onErr(err);
        return false;
    }

    @Override
    public boolean xmGetPtzGuard(@NonNull final OnXmListener<XmIpcGuardInfo> listener) {
        XmErrInfo err;
        // Here the busy flag is checked before permission and feature support. A device without
        // the PTZ guard feature gets its own error code, and guard info is never cached.
        if (ptzGuardTask != null && !ptzGuardTask.isDone()) {
            err = new XmErrInfo(168L, 500001L, "task already running");
        } else if (!xmSystem.xmCheckPermisson(XmPermissonAction.Ctrl_ptzguard, type)) {
            err = new XmErrInfo(168L, 40002L, "");
        } else if (xmSystem.xmCheckFeature(XmFeatureAction.Feature_PTZGuard, type)) {
            ptzGuardTask = TaskExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    XmIpcGuardInfo guardInfo = sysApi.native_xmGetPtzGuardInfo(type);
                    if (guardInfo != null) {
                        logger.log("@native_xmSetPtzGuard success ");
                        listener.onSuc(guardInfo);
                    } else {
                        XmErrInfo errInfo = xmSystem.xmGetErrInfo();
                        logger.logf("@native_xmSetPtzGuard error errinfo:{}", errInfo.errCode);
                        listener.onErr(errInfo);
                    }
                    ptzGuardTask = null;
                }
            });
            return true;
        } else {
            err = new XmErrInfo(175L, 40003L, "");
        }
        listener.onErr(err);
        return false;
    }

    @Override
    public boolean xmSetPtzGuard(final XmSetIpcGurad guard, @NonNull final OnXmSimpleListener listener) {
        XmErrInfo err;
        // Same three checks as the getter, in the same order. Success is not cached, since the
        // getter always asks the device.
        if (setPtzGuardTask != null && !setPtzGuardTask.isDone()) {
            err = new XmErrInfo(168L, 500001L, "task already running");
        } else if (!xmSystem.xmCheckPermisson(XmPermissonAction.Ctrl_ptzguard, type)) {
            err = new XmErrInfo(168L, 40002L, "");
        } else if (xmSystem.xmCheckFeature(XmFeatureAction.Feature_PTZGuard, type)) {
            setPtzGuardTask = TaskExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    if (!sysApi.native_xmSetPtzGuard(type, guard)) {
                        XmErrInfo errInfo = xmSystem.xmGetErrInfo();
                        logger.logf("@native_xmSetPtzGuard error errinfo:{}", errInfo.errCode);
                        listener.onErr(errInfo);
                    } else {
                        logger.log("@native_xmSetPtzGuard success ");
                        listener.onSuc();
                    }
                    setPtzGuardTask = null;
                }
            });
            return true;
        } else {
            err = new XmErrInfo(176L, 40003L, "");
        }
        listener.onErr(err);
        return false;
    }

    @Override
    public boolean xmGetMotionParams(@NonNull final OnXmListener<XmMotionParam> listener) {
        return xmGetAllConfigInfo(new OnXmSimpleListener() {
            @Override
            public void onSuc() {
                getMotionParamAsync(listener);
            }

            @Override
            public void onErr(XmErrInfo err) {
                getMotionParamAsync(listener);
            }
        });
    }

    public boolean getMotionParamAsync(@NonNull final OnXmListener<XmMotionParam> listener) {

        // Busy is checked before the cache here, unlike most item getters, so a cached value is
        // refused while a fetch runs.
        if (motionParamTask != null && !motionParamTask.isDone()) {
            listener.onErr(new XmErrInfo(155L, 500001L, "task already running"));
            return false;
        }
        if (allConfig.getMotionParam() != null) {
            listener.onSuc(allConfig.getMotionParam());
            return true;
        }
        motionParamTask = TaskExecutor.submit(new Runnable() {
            @Override
            public void run() {
                ThreadLog.log("xmGetMotionParams thread");
                XmMotionParam motionInfo = sysApi.native_xmGetMotionParam(type);
                if (motionInfo == null) {
                    XmErrInfo e = xmSystem.xmGetErrInfo();
                    listener.onErr(e);
                } else {
                    allConfig.setMotionParam(motionInfo);
                    listener.onSuc(motionInfo);
                }
                motionParamTask = null;
            }
        });
        return true;
    }

    @Override
    public boolean xmModifyDeviceName(@NonNull final String name, @NonNull final OnXmSimpleListener listener) {

        XmErrInfo err;
        boolean taskReturn;
        // The new name is only sent to the device; nothing in this class caches the device name.
        if (!xmSystem.xmCheckPermisson(XmPermissonAction.Set_ModifyDeviceName, type)) {
            err = new XmErrInfo(137L, 40002L, "");
            taskReturn = false;
        } else if (modifyNameTask == null || modifyNameTask.isDone()) {
            modifyNameTask = TaskExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    ThreadLog.log("xmModifyDeviceName thread");
                    boolean retFlag = sysApi.native_xmModifyDevName(type, name);
                    if (!retFlag) {
                        XmErrInfo errInfo = xmSystem.xmGetErrInfo();
                        listener.onErr(errInfo);
                    } else {
                        listener.onSuc();
                    }
                    modifyNameTask = null;
                }
            });
            return true;
        } else {
            err = new XmErrInfo(137L, 500001L, "task already running");
            taskReturn = false;
        }
        listener.onErr(err);
        return taskReturn;
    }

    @Override
    public boolean xmGetAllConfigInfo(@NonNull final OnXmSimpleListener listener) {
        // Fast path under configLock. A loaded configuration answers at once, and after three
        // failed loads every later call gets a fixed error instead of a retry. Only a full reset
        // clears that count.
        synchronized (configLock) {
            if (allConfigLoaded) {
                listener.onSuc();
                return true;
            }
            if (allConfigFailures >= 3) {
                listener.onErr(new XmErrInfo(0L, 11509L, "not support xmGetAllConfigInfo!"));
                // True is returned on this refusal too, so the outcome reaches the caller only
                // through the listener.
                return true;
            }
        }
        synchronized (loadLock) {
            // A load is already in flight: the listener joins the waiting list and is called when
            // that load ends.
            if (configLoading) {
                configListeners.add(listener);
                return true;
            }
            // Checked again under both locks because a load may have finished between the fast
            // path and here; without this second check the caller would start a redundant load.
            synchronized (configLock) {
                if (allConfigLoaded) {
                    listener.onSuc();
                    return true;
                }
                configListeners.add(listener);
            }
            // Marked as loading before loadLock is released, so a concurrent caller sees the flag
            // and waits instead of submitting its own task.
            configLoading = true;
        }

        allConfigTask = TaskExecutor.submit(new Runnable() {
            @Override
            public void run() {

                LogUtil.error("AllConfig", "==native_xmGetAllConfigInfo begin ");
                // One native call returns the whole configuration, and a null result means
                // failure.
                XmAllConfigInfo ipcConfig = sysApi.native_xmGetAllConfigInfo(type);
                LogUtil.error("AllConfig", "==xmGetAllConfigInfo config: " + ipcConfig);
                if (ipcConfig != null) {
                    synchronized (configLock) {
                        // The loaded object replaces allConfig outright, so items that were
                        // fetched one by one earlier give way to the device's bulk view.
                        allConfig = ipcConfig;
                        allConfigLoaded = true;

                        tipVolumeSwitches = new HashMap<>();
                        extraVolumeSwitches = new HashMap<>();
                        volumeValues = new HashMap<>();
                        // The volume and LED caches are derived from the bulk config so that item
                        // getters can answer without further device calls. ledBright gets only the
                        // mode and the single brightness value.
                        formatVolumesToMap(tipVolumeSwitches, volumeValues, extraVolumeSwitches, allConfig.getVolume());
                        ledBright = new XmLedBright();
                        ledBright.setMode(allConfig.getLedMode());
                        ledBright.setValue(allConfig.getBrightness());
                    }
                    synchronized (loadLock) {
                        // Waiting listeners are called while loadLock is held, each with onSuc on
                        // this worker thread; then the list is emptied and loading ends.
                        for (OnXmSimpleListener xmSimpleListener : configListeners) {
                            xmSimpleListener.onSuc();
                        }
                        configListeners.clear();
                        configLoading = false;
                    }
                } else {
                    LogUtil.error("AllConfig", "==xmGetAllConfigInfo 7");
                    synchronized (loadLock) {
                        // Each failure counts toward the limit of three. Every waiting listener is
                        // told, each with the error info read at that moment.
                        allConfigFailures++;
                        for (OnXmSimpleListener xmSimpleListener : configListeners) {
                            XmErrInfo err = xmSystem.xmGetErrInfo();
                            xmSimpleListener.onErr(err);
                        }
                        configListeners.clear();
                        configLoading = false;
                    }
                }
                allConfigTask = null;
            }
        });
        return true;
    }

    @Override
    public boolean xmGetCloudCredentialInfo(OnXmListener<XmCloudCredentialInfo> listener, Time toTime) {
        // Convenience overload that lets the cached credential be used.
        return xmGetCloudCredentialInfo(listener, toTime, false);
    }

    /**
     * Gets cloud credential info.
     */
    @Override
    public boolean xmGetCloudCredentialInfo(OnXmListener<XmCloudCredentialInfo> listener, Time toTime, boolean forceNative) {
        LogUtil.debug("AAAAAEEEEE", "toTime.time:" + toTime.toMillis(false));

        if (this.credentialTask != null && !this.credentialTask.isDone()) {
            listener.onErr(new XmErrInfo(144L, 500001L, "task already running"));
            return false;
        }

        // The cache is used only when not forced and when all of these hold, in seconds: the
        // credential has not yet lost validity, it loses validity before the video window ends,
        // and toTime lies strictly inside the window. For example, lose time 500, now 400, window
        // 100 to 1000 and toTime 600 serve the cache, while toTime 1200 or now 600 fetch again. A
        // null listener also leads to a fetch.
        if (cloudCredential != null && !forceNative
                && cloudCredential.getCredential_lose_time() > (System.currentTimeMillis() / 1000)//缓存未失效
                && cloudCredential.getCredential_lose_time() < cloudCredential.getEffective_video_end_time()
                && (toTime.toMillis(false) / 1000) > cloudCredential.getEffective_video_start_time()
                && (toTime.toMillis(false) / 1000) < cloudCredential.getEffective_video_end_time()//给定时间在有效范围内
                && listener != null) {
            TraceLogger.log("AAAAA get CloudCredentialInfo from cache!");
            LogUtil.debug("AAAAAEEEEE", "get CloudCredentialInfo from cache!");
            listener.onSuc(cloudCredential);
            return true;
        }

        this.credentialTask = TaskExecutor.submit(new Runnable() {
            @Override
            public void run() {
                TraceLogger.log("AAAAA begin download CloudCredentialInfo!");
                LogUtil.debug("AAAAAEEEEE", "begin download CloudCredentialInfo!");
                // The request time is toTime converted to whole seconds and cast to int.
                XmCloudCredentialInfo info = sysApi.native_xmGetCloudCredentialInfo(type, (int) (toTime.toMillis(false) / 1000));
                if (info == null) {
                    if (listener != null) {
                        listener.onErr(xmSystem.xmGetErrInfo());
                    }
                } else {
                    if (listener != null) {
                        listener.onSuc(info);
                        // The credential is cached only when a listener exists, and only after
                        // that listener has returned.
                        cloudCredential = info;
                    }
                }
            }
        });

        return true;
    }

    @Override
    public boolean xmGetTFCard(@NonNull final OnXmListener<List<XmTFCard>> listener) {
        // Bulk-then-item pattern: the card list comes from allConfig when the load filled it,
        // otherwise from native_xmGetTFCardInfo.
        return xmGetAllConfigInfo(new OnXmSimpleListener() {
            @Override
            public void onSuc() {
                getTfCardAsync(listener);
            }

            @Override
            public void onErr(XmErrInfo err) {
                getTfCardAsync(listener);
            }
        });
    }

    @Override
    public boolean xmFormatTfCard(@NonNull final OnXmSimpleListener listener) {
        if (formatTask != null && !formatTask.isDone()) {
            listener.onErr(new XmErrInfo(171L, 500001L, "task already running"));
            return false;
        }

        formatTask = TaskExecutor.submit(new Runnable() {
            @Override
            public void run() {
                ThreadLog.log("xmFormatTfCard thread");
                boolean isOK = sysApi.native_ipc_tfcardFormat(type);
                if (!isOK) {
                    XmErrInfo e = xmSystem.xmGetErrInfo();
                    listener.onErr(e);
                } else {
                    // A successful format drops the cached card list, so the next xmGetTFCard asks
                    // the device and sees the post-format state.
                    allConfig.setTfCard(null);
                    listener.onSuc();
                }
                formatTask = null;
            }
        });

        return true;
    }

    @Override
    public boolean xmSetVolumeSwitch(final OnXmSimpleListener listener, final XmVolume.TipVolumeType openType, final boolean isOpen) {
        // Wraps one switch in a map and goes through the batch path, which also performs the
        // permission and busy checks.
        HashMap<XmVolume.TipVolumeType, Boolean> tipVolumeTypeBooleanHashMap = new HashMap<XmVolume.TipVolumeType, Boolean>();
        tipVolumeTypeBooleanHashMap.put(openType, isOpen);
        return xmSetVolumeSwitch(listener, tipVolumeTypeBooleanHashMap);
    }

    @Override
    public boolean xmSetVolumeSwitch(@NonNull final OnXmSimpleListener listener, @NonNull final HashMap<XmVolume.TipVolumeType, Boolean> openTypes) {
        // Switches only: the value map is null, so no level masks are added to options.
        return xmSetVolumeSwitchAndValues(listener, null, openTypes);
    }

    @Override
    public boolean xmSetVolumeSwitchAndValues(@NonNull final OnXmSimpleListener listener, final HashMap<XmVolume.VolumeValueType, Integer> valueTypes, HashMap<XmVolume.TipVolumeType, Boolean> openTypes) {
        // Extra switches such as FollowAlarm are not set from here; xmSetPTZTrackSSwitchState
        // reaches the private method for that.
        return setVolumeSwitchesAndValues(listener, valueTypes, openTypes, null);
    }

    /**
     * Builds one XmVolume write from any mix of tip switches, extra switches and levels. Options
     * carries the mask of every entry supplied, values carries the masks of the switches turned
     * on, and only the levels named in valueTypes are set in their fields.
     */
    private boolean setVolumeSwitchesAndValues(@NonNull final OnXmSimpleListener listener, final HashMap<XmVolume.VolumeValueType, Integer> valueTypes, HashMap<XmVolume.TipVolumeType, Boolean> openTypes, HashMap<XmVolume.ExtraType, Boolean> extraTypes) {
        XmErrInfo err;
        boolean taskReturn;
        if (!xmSystem.xmCheckPermisson(XmPermissonAction.Set_VolumeSwitch, type)) {
            err = new XmErrInfo(128L, 40002L, "");
            taskReturn = false;
        } else if (setVolumeSwitchTask == null || setVolumeSwitchTask.isDone()) {
            final HashMap<XmVolume.TipVolumeType, Boolean> finalOpenTypes = openTypes;
            final HashMap<XmVolume.ExtraType, Boolean> finalExtraTypes = extraTypes;
            // Nothing is sent when all three maps are null, or when all three are present and
            // empty; the listener then gets onSuc without a device call. A mix such as one null
            // map and two empty ones still goes to the device, with options 0.
            if ((valueTypes == null && openTypes == null && extraTypes == null) || (valueTypes != null && valueTypes.size() == 0 && openTypes != null && openTypes.size() == 0 && extraTypes != null && extraTypes.size() == 0)) {
                listener.onSuc();
                return true;
            }
            setVolumeSwitchTask = TaskExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    ThreadLog.log("xmSetVolumeSwitch thread");
                    XmVolume volume = new XmVolume();
                    // Every field starts at zero, so fields not named in the maps are sent as zero
                    // and stay out of the options mask.
                    volume.setControl(0);
                    volume.setIntercomvolume(0);
                    volume.setMicvolume(0);
                    volume.setTipvolume(0);
                    volume.setOptions(0);
                    volume.setValues(0);
                    int options = 0;
                    int values = 0;
                    if (finalOpenTypes != null) {
                        for (Map.Entry<XmVolume.TipVolumeType, Boolean> entry : finalOpenTypes.entrySet()) {
                            // Example: Welcome set to true and DingDong set to false give options
                            // = Welcome|DingDong and values = Welcome. Clearing a bit in values
                            // that started at 0 leaves it 0.
                            options |= entry.getKey().mType;
                            if (entry.getValue()) {
                                values |= entry.getKey().mType;
                            } else {
                                values &= (~entry.getKey().mType);
                            }
                        }
                    }

                    if (finalExtraTypes != null) {
                        for (Map.Entry<XmVolume.ExtraType, Boolean> entry : finalExtraTypes.entrySet()) {
                            options |= entry.getKey().mType;
                            if (entry.getValue()) {
                                values |= entry.getKey().mType;
                            } else {
                                values &= (~entry.getKey().mType);
                            }
                        }
                    }


                    if (valueTypes != null) {

                        for (Map.Entry<XmVolume.VolumeValueType, Integer> type : valueTypes.entrySet()) {
                            // Each supplied level adds its own mask to options and sets its
                            // matching field.
                            options |= type.getKey().mType;
                            if (type.getKey() == XmVolume.VolumeValueType.TipVolume) {
                                volume.setTipvolume(type.getValue());
                            } else if (type.getKey() == XmVolume.VolumeValueType.IntercomVolume) {
                                volume.setIntercomvolume(type.getValue());
                            } else if (type.getKey() == XmVolume.VolumeValueType.MicVolume) {
                                volume.setMicvolume(type.getValue());
                            }
                        }
                    }
                    volume.setOptions(options);
                    volume.setValues(values);
                    boolean isOK = sysApi.native_xmSetVolume(type, volume);
                    if (!isOK) {
                        XmErrInfo e = xmSystem.xmGetErrInfo();
                        listener.onErr(e);
                    } else {

                        // On success the cache is updated in place, but only for maps that already
                        // exist. When the volume maps were never loaded, nothing is cached and the
                        // next read fetches from the device.
                        if (tipVolumeSwitches != null && finalOpenTypes != null) {
                            for (Map.Entry<XmVolume.TipVolumeType, Boolean> entry : finalOpenTypes.entrySet()) {
                                tipVolumeSwitches.put(entry.getKey(), finalOpenTypes.get(entry.getKey()));
                            }
                        }
                        if (extraVolumeSwitches != null && finalExtraTypes != null) {
                            for (Map.Entry<XmVolume.ExtraType, Boolean> entry : finalExtraTypes.entrySet()) {
                                extraVolumeSwitches.put(entry.getKey(), finalExtraTypes.get(entry.getKey()));
                            }
                        }
                        if (volumeValues != null && valueTypes != null) {
                            for (Map.Entry<XmVolume.VolumeValueType, Integer> entry : valueTypes.entrySet()) {
                                volumeValues.put(entry.getKey(), valueTypes.get(entry.getKey()));
                            }
                        }
                        // Only VolumSwitchs listeners are notified, whichever of the maps changed.
                        notifyCacheState(XmInfoCacheState.VolumSwitchs);
                        listener.onSuc();
                    }
                    setVolumeSwitchTask = null;
                }
            });
            return true;
        } else {
            err = new XmErrInfo(128L, 500001L, "task already running");
            taskReturn = false;
        }
        listener.onErr(err);
        return taskReturn;
    }

    @Override
    public boolean xmSetVolumeValues(@NonNull final OnXmSimpleListener listener, final HashMap<XmVolume.VolumeValueType, Integer> setValues) {
        // Levels only, through the same batch path and its Set_VolumeSwitch check.
        return this.xmSetVolumeSwitchAndValues(listener, setValues, null);
    }

    @Override
    public boolean xmSetVolumeValue(@NonNull final OnXmSimpleListener listener, @NonNull final XmVolume.VolumeValueType valueType, final int value) {
        // Checks Set_VolumeValue rights, whereas the batch path checks Set_VolumeSwitch. This
        // method never refuses a call for being busy.
        if (!xmSystem.xmCheckPermisson(XmPermissonAction.Set_VolumeValue, type)) {
            listener.onErr(new XmErrInfo(128L, 40002L, ""));
            return false;
        }
        VolumeValueTask task = new VolumeValueTask(listener, valueType, value);
        //有任务在执行时追加到其后,追加失败则重新提交
        if (volumeValueTask != null && !volumeValueTask.isDone()) {
            // The field ends up holding the latest future, whether the task was chained or newly
            // submitted.
            volumeValueTask = volumeValueTask.enqueue(task);
            if (volumeValueTask != null) {
                return true;
            }
        }
        volumeValueTask = TaskExecutor.submit(task);
        return true;
    }

    @Override
    public boolean xmSetRecordTime(final XmRecordTime recordTime, @NonNull final OnXmSimpleListener listener) {
        // Record time is only sent to the device; no cache is kept, which matches
        // getRecordTimeAsync always reading the device.
        if (setRecordTimeTask != null && !setRecordTimeTask.isDone()) {
            listener.onErr(new XmErrInfo(180L, 500001L, "task already running"));
            return false;
        }

        setRecordTimeTask = TaskExecutor.submit(new Runnable() {
            @Override
            public void run() {
                ThreadLog.log("xmSetRecordTime thread");
                boolean isOK = sysApi.native_xmSetRecrrdTime(type, recordTime);
                if (!isOK) {
                    XmErrInfo e = xmSystem.xmGetErrInfo();
                    listener.onErr(e);
                } else {
                    listener.onSuc();
                }
                setRecordTimeTask = null;
            }
        });

        return true;
    }

    @Override
    public boolean xmSetTrackState(final OnXmSimpleListener listener, final XmTrackState trackState) {
        // Busy-guarded write with no cache update; the next xmGetTrackState reads the device
        // again.
        if (this.setTrackTask != null && !this.setTrackTask.isDone()) {
            listener.onErr(new XmErrInfo(190L, 500001L, "task already running"));
            return false;
        }

        this.setTrackTask = TaskExecutor.submit(new Runnable() {
            @Override
            public void run() {

                boolean isOK = sysApi.native_xmSetTrackState(type, trackState);
                if (isOK) {
                    listener.onSuc();
                } else {
                    XmErrInfo err = xmSystem.xmGetErrInfo();
                    listener.onErr(err);
                }

                setTrackTask = null;
            }
        });
        return true;
    }

    @Override
    public boolean xmSetLanguageType(@NonNull final OnXmSimpleListener listener, @NonNull final XmLanguage langInfo) {
        XmErrInfo err;
        boolean taskReturn;
        // On success the cached language type is updated and Language listeners are notified
        // before the caller's onSuc.
        if (!xmSystem.xmCheckPermisson(XmPermissonAction.Set_LanguageType, type)) {
            err = new XmErrInfo(134L, 40002L, "");
            taskReturn = false;
        } else if (setLanguageTask == null || setLanguageTask.isDone()) {
            setLanguageTask = TaskExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    ThreadLog.log("xmSetLanguageType thread");
                    boolean retFlag = sysApi.native_xmSetLangType(type, langInfo.getLangType());
                    if (!retFlag) {
                        XmErrInfo errInfo = xmSystem.xmGetErrInfo();
                        listener.onErr(errInfo);
                    } else {
                        allConfig.setLanguageType(langInfo.getLangType());
                        notifyCacheState(XmInfoCacheState.Language);
                        listener.onSuc();
                    }
                    setLanguageTask = null;
                }
            });
            return true;
        } else {
            err = new XmErrInfo(134L, 500001L, "task already running");
            taskReturn = false;
        }
        listener.onErr(err);
        return taskReturn;
    }


    @Override
    public boolean xmSetTimezoneType(@NonNull final OnXmSimpleListener listener, @NonNull final XmTimezone timeZoneInfo) {
        XmErrInfo err;
        boolean taskReturn;
        if (!xmSystem.xmCheckPermisson(XmPermissonAction.Set_TimezoneType, type)) {
            err = new XmErrInfo(132L, 40002L, "");
            taskReturn = false;
        } else if (setTimezoneTask == null || setTimezoneTask.isDone()) {
            setTimezoneTask = TaskExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    ThreadLog.log("xmSetTimezoneType thread");
                    // The zone is sent together with the phone's current time in seconds, taken
                    // from Time.toMillis(true).
                    Time time = new Time();
                    time.setToNow();
                    boolean retFlag = sysApi.native_xmSetZonetype(type, timeZoneInfo.getZoneType(), time.toMillis(true) / 1000);
                    if (!retFlag) {
                        XmErrInfo errInfo = xmSystem.xmGetErrInfo();
                        listener.onErr(errInfo);
                    } else {
                        allConfig.setZoneType(timeZoneInfo.getZoneType());
                        notifyCacheState(XmInfoCacheState.Timezone);
                        listener.onSuc();
                    }
                    setTimezoneTask = null;
                }
            });
            return true;
        } else {
            err = new XmErrInfo(132L, 500001L, "task already running");
            taskReturn = false;
        }
        listener.onErr(err);
        return taskReturn;
    }

    @Override
    public boolean xmSetRecordStorageLocation(final XmRecordStorageLocation xmRecordStorageLocation, final OnXmSimpleListener listener) {
        // On success the location is cached and its mode persisted, so both the getter and the
        // mode fallback see the new value.
        if (setStorageTask != null && !setStorageTask.isDone()) {
            listener.onErr(new XmErrInfo(185L, 500001L, "task already running"));
            return false;
        }

        setStorageTask = TaskExecutor.submit(new Runnable() {
            @Override
            public void run() {
                boolean op = sysApi.native_xmSetRecordStorageLocation(type, xmRecordStorageLocation);
                if (op) {
                    allConfig.setLocation(xmRecordStorageLocation);
                    listener.onSuc();
                    CacheStore.putString("storage_location_mode_" + type, "" + xmRecordStorageLocation.getMode());
                    logger.log("@native_xmSetRecordStorageLocation success");
                } else {
                    XmErrInfo err = xmSystem.xmGetErrInfo();
                    listener.onErr(err);
                    logger.logf("@native_xmSetRecordStorageLocation error errinfo:{}", err.errCode);
                }
                setStorageTask = null;
            }
        });
        return true;
    }


    @Override
    public boolean xmSetLmParam(final XmLedBright ledBright, @NonNull final OnXmSimpleListener listener) {
        XmErrInfo err;
        boolean taskReturn;
        TraceLogger.log("AAAAA xmSetLmParam -----1");
        if (!xmSystem.xmCheckPermisson(XmPermissonAction.Set_Brightness, type)) {
            err = new XmErrInfo(178L, 40002L, "");
            taskReturn = false;
        } else if (setLmParamTask == null || setLmParamTask.isDone()) {
            TraceLogger.log("AAAAA xmSetLmParam -----2");
            setLmParamTask = TaskExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    ThreadLog.log("xmSetLmParam thread");
                    TraceLogger.log("AAAAA xmSetLmParam -----3 ");
                    boolean retFlag = sysApi.native_xmSetLmParam(type, ledBright);
                    TraceLogger.log("AAAAA xmSetLmParam -----4 ");
                    if (!retFlag) {
                        TraceLogger.log("AAAAA xmSetLmParam -----5");
                        XmErrInfo errInfo = xmSystem.xmGetErrInfo();
                        listener.onErr(errInfo);
                    } else {

                        TraceLogger.log("AAAAA xmSetLmParam -----6");
                        // The parameter ledBright shadows the field, so
                        // CameraInfoManager.this.ledBright refers to the cache. Nothing is cached
                        // when no LED state was loaded before.
                        if (CameraInfoManager.this.ledBright != null) {
                            if (CameraInfoManager.this.ledBright.getValues() != null) {
                                // When the cached entry carries a values array, its single value
                                // is taken from the first element of the argument's values array.
                                CameraInfoManager.this.ledBright.setValue(ledBright.getValues()[0]);
                            }
                            TraceLogger.log("AAAAA xmSetLmParam -----6.1");
                            // A mode of 100 leaves allConfig's LED mode unchanged, and any other
                            // mode is stored there; the cached ledBright keeps its old mode either
                            // way.
                            if (ledBright.getMode() != 100) {
                                allConfig.setLedMode(ledBright.getMode());
                            }
                        }
                        TraceLogger.log("AAAAA xmSetLmParam -----7");
                        notifyCacheState(XmInfoCacheState.LedBright);
                        TraceLogger.log("AAAAA xmSetLmParam -----8");
                        listener.onSuc();
                    }
                    setLmParamTask = null;
                }
            });
            return true;
        } else {
            err = new XmErrInfo(178L, 500001L, "task already running");
            taskReturn = false;
        }
        listener.onErr(err);
        return taskReturn;
    }


    @Override
    public boolean xmSetInstallState(@NonNull final OnXmSimpleListener listener, @NonNull final XmInstallState xmInstallState) {

        XmErrInfo err;
        boolean taskReturn;
        if (!xmSystem.xmCheckPermisson(XmPermissonAction.Set_LanguageType, type)) {
            err = new XmErrInfo(150L, 40002L, "");
            taskReturn = false;
        } else if (setInstallStateTask == null || setInstallStateTask.isDone()) {
            setInstallStateTask = TaskExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    ThreadLog.log("xmSetInstallState thread");
                    boolean retFlag = sysApi.native_xmSetInstallState(type, xmInstallState.getmAngle());
                    if (!retFlag) {
                        XmErrInfo errInfo = xmSystem.xmGetErrInfo();
                        listener.onErr(errInfo);
                    } else {
                        allConfig.setInstallState(xmInstallState.getmAngle());
                        notifyCacheState(XmInfoCacheState.InstallState);
                        listener.onSuc();
                    }
                    setInstallStateTask = null;
                }
            });
            return true;
        } else {
            err = new XmErrInfo(150L, 500001L, "task already running");
            taskReturn = false;
        }
        listener.onErr(err);
        return taskReturn;

    }


    @Override
    public boolean xmSetBrightness(final int brightness, @NonNull final OnXmSimpleListener listener) {
        XmErrInfo err;
        boolean taskReturn;
        if (!xmSystem.xmCheckPermisson(XmPermissonAction.Set_Brightness, type)) {
            err = new XmErrInfo(126L, 40002L, "");
            taskReturn = false;
        } else if (setBrightnessTask == null || setBrightnessTask.isDone()) {
            setBrightnessTask = TaskExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    ThreadLog.log("xmSetBrightness thread");
                    // Clamped to 0..100: -5 is sent as 0, 150 as 100, and 60 unchanged.
                    int b = brightness;
                    if (brightness < 0) {
                        b = 0;
                    }
                    if (brightness > 100) {
                        b = 100;
                    }
                    // Brightness and mode go to the device together. Without cached LED state, the
                    // mode sent is 1.
                    boolean retFlag = sysApi.native_xmCtrlBright(type, b, ledBright == null ? 1 : ledBright.getMode());
                    if (!retFlag) {
                        XmErrInfo errInfo = xmSystem.xmGetErrInfo();
                        listener.onErr(errInfo);
                    } else {
                        // Only ledBright's value changes in the cache; allConfig receives the
                        // mode, not the new brightness.
                        if (ledBright != null) {
                            ledBright.setValue(b);
                            allConfig.setLedMode(ledBright.getMode());
                        }
                        notifyCacheState(XmInfoCacheState.LedBright);
                        listener.onSuc();
                    }
                    setBrightnessTask = null;
                }
            });
            return true;
        } else {
            err = new XmErrInfo(126L, 500001L, "task already running");
            taskReturn = false;
        }
        listener.onErr(err);
        return taskReturn;
    }

    @Override
    public boolean xmSetBreathLightState(OnXmSimpleListener listener, boolean isOpen) {
        // The breath light is a tip switch bit, so it goes through the ordinary switch setter and
        // its permission check.
        HashMap<XmVolume.TipVolumeType, Boolean> tipVolumeTypeBooleanHashMap = new HashMap<>();
        tipVolumeTypeBooleanHashMap.put(XmVolume.TipVolumeType.BreathLightState, Boolean.valueOf(isOpen));
        return this.xmSetVolumeSwitch(listener, tipVolumeTypeBooleanHashMap);
    }

    @Override
    public boolean xmSetBrightnessMode(final int brightnessMode, @NonNull final OnXmSimpleListener listener) {
        XmErrInfo err;
        boolean taskReturn;
        if (!xmSystem.xmCheckPermisson(XmPermissonAction.Set_Brightness, type)) {
            err = new XmErrInfo(126L, 40002L, "");
            taskReturn = false;
        } else if (setBrightnessModeTask == null || setBrightnessModeTask.isDone()) {
            setBrightnessModeTask = TaskExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    ThreadLog.log("xmSetBrightnessMode thread");
                    int b = brightnessMode;
                    //只允许模式0或1,其它值按1处理
                    if (b != 1 && b != 0) {
                        b = 1;
                    }
                    // The cached brightness is resent with the new mode, or 0 when nothing is
                    // cached; a requested mode of 5, for example, is sent as 1.
                    boolean retFlag = sysApi.native_xmCtrlBright(type, ledBright == null ? 0 : ledBright.getValue(), b);
                    if (!retFlag) {
                        XmErrInfo errInfo = xmSystem.xmGetErrInfo();
                        listener.onErr(errInfo);
                    } else {
                        // Cache listeners are notified before ledBright takes the new mode, so a
                        // listener that reads it inside the callback still sees the old one.
                        notifyCacheState(XmInfoCacheState.LedBright);
                        listener.onSuc();
                        if (ledBright != null) {
                            ledBright.setMode(b);
                            allConfig.setLedMode(ledBright.getMode());
                        }
                    }
                    setBrightnessModeTask = null;
                }
            });
            return true;
        } else {
            err = new XmErrInfo(126L, 500001L, "task already running");
            taskReturn = false;
        }
        listener.onErr(err);
        return taskReturn;
    }

    @Override
    public boolean xmSetMotionParams(@NonNull final OnXmSimpleListener listener, @NonNull final XmMotionParam xmMotionParam) {
        XmErrInfo err;
        boolean taskReturn;
        // Checks Set_AlarmConfig rights. On success the given object itself becomes the cached
        // motion param.
        if (!xmSystem.xmCheckPermisson(XmPermissonAction.Set_AlarmConfig, type)) {
            err = new XmErrInfo(155L, 40002L, "");
            taskReturn = false;
        } else if (setMotionParamTask == null || setMotionParamTask.isDone()) {
            LogUtil.error("TestXmMotionParam", "--xmSetMotionParams begin ");
            setMotionParamTask = TaskExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    XmErrInfo err;
                    ThreadLog.log("xmSetMotionParams thread");
                    LogUtil.error("TestXmMotionParam", "--xmSetMotionParams run begin ");
                    boolean retFlag = sysApi.native_xmSetMotionParam(type, xmMotionParam);
                    LogUtil.error("TestXmMotionParam", "--xmSetMotionParams run after ");
                    if (!retFlag) {
                        err = xmSystem.xmGetErrInfo();
                        listener.onErr(err);
                    } else {
                        allConfig.setMotionParam(xmMotionParam);
                        notifyCacheState(XmInfoCacheState.MotionParam);
                        listener.onSuc();
                    }
                    setMotionParamTask = null;
                }
            });
            return true;
        } else {
            err = new XmErrInfo(155L, 500001L, "task already running");
            taskReturn = false;
        }
        listener.onErr(err);
        return taskReturn;
    }


    @Override
    public boolean xmSetPTZTrackSSwitchState(boolean enabled, @NonNull final OnXmSimpleListener listener) {
        // FollowAlarm travels as an extra bit in the volume write, so this switch reuses the
        // volume setter and its Set_VolumeSwitch check.
        HashMap<XmVolume.ExtraType, Boolean> extraTypeBooleanHashMap = new HashMap<>();
        extraTypeBooleanHashMap.put(XmVolume.ExtraType.FollowAlarm, enabled);
        return setVolumeSwitchesAndValues(listener, null, null, extraTypeBooleanHashMap);
    }


    @Override
    public boolean xmSetSwitchAlarmState(final XmAlarmInfo xmAlarmInfo, @NonNull final OnXmSimpleListener listener) {
        XmErrInfo err;
        boolean taskReturn;
        // Writes the same alarmSwitch slot in allConfig as xmSetAlarmSwitchState and notifies
        // AlarmSwitch listeners; the two setters differ in native call, busy flag and the shared
        // error code's context.
        if (!xmSystem.xmCheckPermisson(XmPermissonAction.Set_AlarmConfig, type)) {
            err = new XmErrInfo(136L, 40002L, "");
            taskReturn = false;
        } else if (setSwitchAlarmTask == null || setSwitchAlarmTask.isDone()) {
            setSwitchAlarmTask = TaskExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    ThreadLog.log("xmSetSwitchAlarmState thread");
                    boolean retFlag = sysApi.native_xmSetSwitchAlarm(type, xmAlarmInfo);
                    if (!retFlag) {
                        XmErrInfo errInfo = xmSystem.xmGetErrInfo();
                        listener.onErr(errInfo);
                    } else {
                        allConfig.setAlarmSwitch(xmAlarmInfo);
                        notifyCacheState(XmInfoCacheState.AlarmSwitch);
                        listener.onSuc();
                    }
                    setSwitchAlarmTask = null;
                }
            });
            return true;
        } else {
            err = new XmErrInfo(136L, 500001L, "task already running");
            taskReturn = false;
        }
        listener.onErr(err);
        return taskReturn;
    }

    @Override
    public boolean xmSetAlarmSwitchState(final XmAlarmInfo xmAlarmInfo, @NonNull final OnXmSimpleListener listener) {
        XmErrInfo err;
        boolean taskReturn;
        // Mirrors xmSetSwitchAlarmState except for the native call and its own busy flag, so
        // either setter overwrites what the other cached.
        if (!xmSystem.xmCheckPermisson(XmPermissonAction.Set_AlarmConfig, type)) {
            err = new XmErrInfo(136L, 40002L, "");
            taskReturn = false;
        } else if (setAlarmSwitchTask == null || setAlarmSwitchTask.isDone()) {
            setAlarmSwitchTask = TaskExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    ThreadLog.log("xmSetAlarmSwitchState thread");
                    boolean retFlag = sysApi.native_xmSetAlarmSwitch(type, xmAlarmInfo);
                    if (!retFlag) {
                        XmErrInfo errInfo = xmSystem.xmGetErrInfo();
                        listener.onErr(errInfo);
                    } else {
                        allConfig.setAlarmSwitch(xmAlarmInfo);
                        notifyCacheState(XmInfoCacheState.AlarmSwitch);
                        listener.onSuc();
                    }
                    setAlarmSwitchTask = null;
                }
            });
            return true;
        } else {
            err = new XmErrInfo(136L, 500001L, "task already running");
            taskReturn = false;
        }
        listener.onErr(err);
        return taskReturn;
    }

    @Override
    public boolean xmDownloadAlarmPic(@NonNull final String savePath, @NonNull final String picName, @NonNull final XmAlarm alarm, @NonNull final OnXmAlarmDownloadListener listener) {
        XmErrInfo err;
        boolean taskReturn = false;
        // Busy is checked first. Then the save path must have enough space and be valid; otherwise
        // an error is cached through native_cacheErrData and read back with xmGetErrInfo, so the
        // listener gets it in the usual form.
        if (downloadPicTask == null || downloadPicTask.isDone()) {
            if (FileUtils.hasEnoughSpace(savePath, 1) && FileUtils.isValidPath(savePath, false)) {
                downloadPicTask = TaskExecutor.submit(new Runnable() {
                    @Override
                    public void run() {
                        ThreadLog.log("xmDownloadAlarmPic thread");
                        File file = new File(savePath);
                        // Creates the folder chain when it is missing.
                        if (!file.exists()) {
                            file.mkdirs();
                        }
                        String formatPicName = picName;
                        // The .jpg suffix is added unless already present: alarm01 becomes
                        // alarm01.jpg, while alarm01.jpg stays as it is.
                        if (!picName.endsWith(".jpg")) {
                            formatPicName = picName + ".jpg";
                        }

                        Integer isDownLoadSuccess = sysApi.native_xmDownloadAlarmPic(savePath + File.separator + formatPicName, alarm, type);
                        logger.log("==native_xmDownloadAlarmPic,res:" + isDownLoadSuccess);
                        if (isDownLoadSuccess == null) {
                            listener.onErr(xmSystem.xmGetErrInfo());
                        } else {
                            // The native result selects the callback: 0 means the picture is
                            // missing, 1 saved, 2 no TF card, and null or any other value an
                            // error.
                            if (isDownLoadSuccess == 0) {
                                listener.onPicNotExist();
                            } else if (isDownLoadSuccess == 1) {
                                listener.onSuccess();
                            } else if (isDownLoadSuccess == 2) {
                                listener.onTfCardNotExist();
                            } else {
                                listener.onErr(xmSystem.xmGetErrInfo());
                                logger.logf("--xmDownloadAlarmPic not expect value--{}", isDownLoadSuccess);
                            }
                        }
                        downloadPicTask = null;
                    }
                });
                return true;
            } else {
                sysApi.native_cacheErrData(0, XmErrInfo.ERR_NO_HAVE_NO_MEMERY, "have no enough memory in your phone or error path!!");
                err = xmSystem.xmGetErrInfo();
            }
        } else {
            err = new XmErrInfo(121L, 500001L, "task already running");
        }
        listener.onErr(err);
        return taskReturn;
    }

    @Override
    public void xmRegisterCacheStateChangeListener(XmInfoCacheState stateType, OnCacheStateChangedListener changedListener) {
        // Listeners are kept per state in registration order; the same listener registered twice
        // is called twice.
        ArrayList<OnCacheStateChangedListener> listeners = cacheListeners.get(stateType);
        if (listeners == null) {
            listeners = new ArrayList<OnCacheStateChangedListener>();
            listeners.add(changedListener);
            cacheListeners.put(stateType, listeners);
        } else {
            listeners.add(changedListener);
        }

    }

    @Override
    public void xmUnregisterCacheStateChangeListener(XmInfoCacheState stateType, OnCacheStateChangedListener changedListener) {
        ArrayList<OnCacheStateChangedListener> listeners = cacheListeners.get(stateType);
        if (listeners != null) {
            // Removes one occurrence; an unknown listener or state is ignored.
            listeners.remove(changedListener);
        }
    }

    /**
     * Runs on whichever thread calls it, which for the setters is the executor thread, and passes
     * type rather than the changed state to each listener.
     */
    private void notifyCacheState(XmInfoCacheState stateType) {
        ArrayList<OnCacheStateChangedListener> listeners = cacheListeners.get(stateType);
        if (listeners != null) {
            for (OnCacheStateChangedListener listener : listeners) {
                listener.onCacheStateChanged(type);
            }
        }
    }

    /**
     * Single-level volume write used by xmSetVolumeValue. Each queued task carries its own
     * listener, level type and value.
     */
    private class VolumeValueTask implements Runnable {
        OnXmSimpleListener listener;
        XmVolume.VolumeValueType valueType;
        int value;

        VolumeValueTask(OnXmSimpleListener listener, XmVolume.VolumeValueType valueType, int value) {
            this.listener = listener;
            this.valueType = valueType;
            this.value = value;
        }

        @Override
        public void run() {
            ThreadLog.log("MySetVolumeValueTask thread");
            XmVolume volume = new XmVolume();
            // Options hold only this level's mask, so the other fields, sent as zero, stay outside
            // the mask.
            volume.setOptions(valueType.mType);
            volume.setControl(0);
            volume.setTipvolume(0);
            volume.setMicvolume(0);
            volume.setIntercomvolume(0);
            volume.setValues(0);
            if (valueType == XmVolume.VolumeValueType.IntercomVolume) {
                volume.setIntercomvolume(value);
            } else if (valueType == XmVolume.VolumeValueType.TipVolume) {
                volume.setTipvolume(value);
            } else if (valueType == XmVolume.VolumeValueType.MicVolume) {
                volume.setMicvolume(value);

            }
            boolean isOK = sysApi.native_xmSetVolume(type, volume);
            if (!isOK) {
                XmErrInfo e = xmSystem.xmGetErrInfo();
                listener.onErr(e);
            } else {
                // The cached level map is updated in place when it is loaded, and VolumValues
                // listeners are told even when nothing was cached.
                if (volumeValues != null) {
                    volumeValues.put(valueType, value);
                }
                notifyCacheState(XmInfoCacheState.VolumValues);
                listener.onSuc();
            }
            // Cleared so that a finished task no longer refers to the caller's listener.
            listener = null;
        }
    }

    /**
     * Plain holder for xmMemSates whose defaults match a freshly reset cache. configFailures is
     * saved here, but neither recover method restores it.
     */
    private class CacheSnapshot {
        private HashMap<XmVolume.TipVolumeType, Boolean> tipSwitches = null;
        private HashMap<XmVolume.ExtraType, Boolean> extraSwitches = null;
        private HashMap<XmVolume.VolumeValueType, Integer> volumeValues = null;
        private XmLedBright ledBright = null;
        private XmAllConfigInfo config = new XmAllConfigInfo();
        private boolean configLoaded = false;
        private int configFailures = 0;
    }
}
