package com.nordaren.core.sysInterface;

import android.support.annotation.NonNull;
import android.text.format.Time;

import com.nordaren.core.model.XmAlarm;
import com.nordaren.core.model.XmAlarmInfo;
import com.nordaren.core.model.XmCloudCredentialInfo;
import com.nordaren.core.model.XmCloudeOrderInfo;
import com.nordaren.core.model.XmDevice;
import com.nordaren.core.model.XmEncryption;
import com.nordaren.core.model.XmFwParams;
import com.nordaren.core.model.XmInfoCacheState;
import com.nordaren.core.model.XmInstallState;
import com.nordaren.core.model.XmIpcGuardInfo;
import com.nordaren.core.model.XmLanguage;
import com.nordaren.core.model.XmLedBright;
import com.nordaren.core.model.XmMotionParam;
import com.nordaren.core.model.XmRecordStorageLocation;
import com.nordaren.core.model.XmRecordTime;
import com.nordaren.core.model.XmSetIpcGurad;
import com.nordaren.core.model.XmTFCard;
import com.nordaren.core.model.XmTimezone;
import com.nordaren.core.model.XmTrackState;
import com.nordaren.core.model.XmVersionFeature;
import com.nordaren.core.model.XmVolume;
import com.nordaren.core.model.XmWifi;

import java.util.HashMap;
import java.util.List;

/**
 * Per-camera settings and control interface; getCameraId() returns the camera it serves, and
 * IXmSystem.xmGetInfoManager(int) returns one by camera id. Where a method's docs read "true
 * 命令已发;false 命令未发", true means only that the request was issued. The actual outcome arrives later
 * through the callback, so a true return must not be treated as success. Methods documented as
 * synchronous (xmGetLocalCameraVersion, updateCloudInfoBackGround, xmCheckIsBuyCloudToday,
 * xmIsFirstTimeBuyCloud) return their result directly and take no listener.
 */
public interface IXmInfoManager {

    /**
     * 判断版本是否支持某项功能.
     *
     * @param feature  待检测对象
     * @param callback
     * @return
     */
    boolean xmCheckIsValidFeatureVersion(XmVersionFeature feature, OnXmListener<Boolean> callback);

    /**
     * 判断版本是否支持某项功能.
     * 与{@link IXmInfoManager#xmCheckIsValidFeatureVersion(XmVersionFeature, OnXmListener)}对应
     *
     * @param feature 待检测对象
     * @param version 版本号
     * @return
     */
    boolean xmIsValidVersionFeature(XmVersionFeature feature, String version);

    /**
     * 获取摄像机版本
     *
     * @param callback
     * @return true 命令已发;false 命令未发.
     *
     */
    boolean xmGetCameraVersion(@NonNull OnXmListener<String> callback);

    /**
     * 获取本地缓存的摄像机版本.同步调用
     *
     * @return 本地缓存的摄像机版本
     */
    String xmGetLocalCameraVersion();

    /**
     * 使开始升级
     *
     * @param path
     * @param callback 执行结果
     * @return true 命令已发;false 命令未发
     */
    boolean xmStartUpgrade(@NonNull String path, @NonNull OnXmSimpleListener callback);

    /**
     * 停止升级
     *
     * @param callback 停止升级结果
     * @return true 命令已发;false 命令未发
     */
    boolean xmStopUpgrade(@NonNull OnXmSimpleListener callback);


    /**
     * Ipc校准
     *
     * @param callback 校准结果
     * @return true 命令已发;false 命令未发
     */
    boolean xmIpcCalibrate(@NonNull OnXmSimpleListener callback);

    /**
     * Ipc重启
     *
     * @param callback 重启结果
     * @return true 命令已发;false 命令未发
     */
    boolean xmIpcReboot(@NonNull OnXmSimpleListener callback);

    /**
     * 获取Wifi信息
     *
     * @param callback 回调方法
     * @return true:操作成功;flase:操作异常
     */
    boolean xmGetWifi(@NonNull OnXmListener<XmWifi> callback);


    /**
     * 获取音量调节状态.
     *
     * @param callback
     * @return true:操作成功;flase:操作异常
     */
    boolean xmGetVolumeState(@NonNull OnXmVolumeSwitchListener callback);

    /**
     * 设置提示音开关.
     *
     * @param callback 回调方法
     * @param type     类型
     * @param result   开关结果,false:关闭;true:打开
     * @return true:操作成功;flase:操作异常
     */
    boolean xmSetVolumeSwitch(@NonNull OnXmSimpleListener callback, @NonNull XmVolume.TipVolumeType type, boolean result);

    /**
     * 批量设置提示音开关.
     *
     * @param callback 回调方法
     * @param map      提示音开关信息集合
     * @return true:操作成功;flase:操作异常
     */
    boolean xmSetVolumeSwitch(@NonNull OnXmSimpleListener callback, @NonNull HashMap<XmVolume.TipVolumeType, Boolean> map);

    /**
     * 设置音量大小.
     *
     * @param callback
     * @param type     类型
     * @param value    音量大小
     * @return true:操作成功;flase:操作异常
     */
    boolean xmSetVolumeValue(@NonNull OnXmSimpleListener callback, @NonNull XmVolume.VolumeValueType type, int value);

    /**
     * 批量设置音量大小
     *
     * @param callback 回调方法
     * @param map      音量信息集合
     * @return true:操作成功;flase:操作异常
     */
    boolean xmSetVolumeValues(@NonNull OnXmSimpleListener callback, @NonNull HashMap<XmVolume.VolumeValueType, Integer> map);

    /**
     * 批量设置提示音开关和音量.
     *
     * @param callback
     * @param volumeValues  音量集合
     * @param volumeSwitchs 提示音开关集合
     * @return true:操作成功;flase:操作异常
     */
    boolean xmSetVolumeSwitchAndValues(@NonNull OnXmSimpleListener callback,
                                       @NonNull HashMap<XmVolume.VolumeValueType, Integer> volumeValues,
                                       @NonNull HashMap<XmVolume.TipVolumeType, Boolean> volumeSwitchs);

    /**
     * 设置亮度模式
     *
     * @param model    亮度模式
     * @param callback 回调方法
     * @return
     */
    boolean xmSetBrightnessMode(int model, @NonNull OnXmSimpleListener callback);

    /**
     * 获取当前亮度.
     *
     * @param callback
     * @return
     */
    boolean xmGetBrightness(@NonNull OnXmListener<XmLedBright> callback);


    /**
     * 设置led亮度信息
     *
     * @param info
     * @param callback
     * @return true 命令已发;false 命令未发
     */
    boolean xmSetLmParam(XmLedBright info, @NonNull OnXmSimpleListener callback);

    /**
     * 获取led亮度信息
     *
     * @param callback
     * @return true 命令已发;false 命令未发
     */
    boolean xmGetLmParam(@NonNull OnXmListener<XmLedBright> callback);

    /**
     * 设置亮度.
     *
     * @param mode
     * @param callback
     * @return
     */
    boolean xmSetBrightness(int mode, @NonNull OnXmSimpleListener callback);

    /**
     * 获取呼吸灯状态.
     *
     * @param callback
     * @return
     */
    boolean xmGetBreathLightState(@NonNull OnXmListener<Boolean> callback);

    /**
     * 设置呼吸灯指示灯
     *
     * @param callback
     * @param is_Allow
     * @return
     */
    boolean xmSetBreathLightState(@NonNull OnXmSimpleListener callback, boolean is_Allow);

    /**
     * 获取固件参数
     *
     * @param callback
     * @return
     */
    boolean xmGetFwParams(@NonNull OnXmListener<XmFwParams> callback);

    /**
     * 获取云台跟踪开关状态
     *
     * @param callback
     * @return true 命令已发;false 命令未发
     */
    boolean xmGetPTZTrackSwitchState(@NonNull OnXmListener<Boolean> callback);

    /**
     * 设置云台跟踪开关状态
     *
     * @param allow
     * @param callback
     * @return true 命令已发;false 命令未发
     */
    boolean xmSetPTZTrackSSwitchState(boolean allow, @NonNull OnXmSimpleListener callback);


    /**
     * 设置Ap密码
     *
     * @param pwd
     * @param callback
     * @return true 命令已发;false 命令未发
     */
    boolean xmSetApPsw(String pwd, @NonNull OnXmSimpleListener callback);

    /**
     * 获取摄像机告警开关信息
     *
     * @param callback
     * @return true 命令已发;false 命令未发
     */
    boolean xmGetAlarmSwitchState(@NonNull OnXmListener<XmAlarmInfo> callback);

    /**
     * 设置摄像机告警开关状态
     *
     * @return true 命令已发;false 命令未发
     */
    boolean xmSetAlarmSwitchState(XmAlarmInfo switchState, @NonNull OnXmSimpleListener callback);

    /**
     * 获取摄像机告警开关状态
     *
     * @return true 命令已发;false 命令未发
     */
    boolean xmGetSwitchAlarmState(@NonNull OnXmListener<XmAlarmInfo> callback);

    /**
     * 设置摄像机告警开关状态
     *
     * @return true 命令已发;false 命令未发
     */
    boolean xmSetSwitchAlarmState(XmAlarmInfo switchState, @NonNull OnXmSimpleListener callback);

    /**
     * 设置旋转守护
     *
     * @param guard    命令参数
     * @param callback
     * @return true 命令已发;false 命令未发
     */
    boolean xmSetPtzGuard(XmSetIpcGurad guard, @NonNull OnXmSimpleListener callback);

    /**
     * 获取旋转守护
     *
     * @param callback
     * @return
     */
    boolean xmGetPtzGuard(@NonNull OnXmListener<XmIpcGuardInfo> callback);

    /**
     * 获取移动侦测参数
     *
     * @param callback
     * @return
     */
    boolean xmGetMotionParams(@NonNull OnXmListener<XmMotionParam> callback);

    /**
     * 设置移动侦测参数
     *
     * @param callback
     * @return
     */
    boolean xmSetMotionParams(@NonNull OnXmSimpleListener callback, @NonNull XmMotionParam aXmMotionParam);

    /**
     * 获取安装状态
     *
     * @param callback
     * @return
     */
    boolean xmGetInstallState(@NonNull OnXmListener<XmInstallState> callback);

    /**
     * 设置安装状态
     *
     * @param callback
     * @param state
     * @return
     */
    boolean xmSetInstallState(@NonNull OnXmSimpleListener callback, @NonNull XmInstallState state);


    /**
     * 获取语言设置
     *
     * @param callback
     * @return
     */
    boolean xmGetLanguage(@NonNull OnXmListener<XmLanguage> callback);


    /**
     * 设置语言
     *
     * @param callback
     * @param lan      语言设置
     * @return
     */
    boolean xmSetLanguageType(@NonNull OnXmSimpleListener callback, @NonNull XmLanguage lan);

    /**
     * 获取时区设置
     *
     * @param callback
     * @return
     */
    boolean xmGetTimezoneType(@NonNull OnXmListener<XmTimezone> callback);


    /**
     * 设置时区
     *
     * @param callback
     * @param zone     时区设置信息
     * @return
     */
    boolean xmSetTimezoneType(@NonNull OnXmSimpleListener callback, @NonNull XmTimezone zone);

    /**
     * 获取存储卡信息
     *
     * @param callback
     * @return
     */
    boolean xmGetTFCard(@NonNull OnXmListener<List<XmTFCard>> callback);


    /**
     * 格式化存储卡
     *
     * @param callback
     * @return
     */
    boolean xmFormatTfCard(@NonNull OnXmSimpleListener callback);

    /**
     * 获取录像存储地址
     *
     * @param callback
     * @return
     */
    boolean xmGetRecordStorageLocation(@NonNull OnXmListener<XmRecordStorageLocation> callback);

    /**
     * 设置录像存地址
     *
     * @param info
     * @param callback
     * @return
     */
    boolean xmSetRecordStorageLocation(XmRecordStorageLocation info, OnXmSimpleListener callback);

    /**
     * 获取录像存储模式.
     *
     * @param callback
     * @return
     */
    boolean xmGetRecordStorageLocationMode(@NonNull OnXmListener<Integer> callback);

    /**
     * 获取录像时间
     *
     * @param callback
     * @return
     */
    boolean xmGetRecordTime(@NonNull OnXmListener<XmRecordTime> callback);

    /**
     * 设置录像时间
     *
     * @param recordTime
     * @param callback
     * @return
     */
    boolean xmSetRecordTime(XmRecordTime recordTime, @NonNull OnXmSimpleListener callback);

    /**
     * 获取摄像机id
     *
     * @return 摄像机id
     */
    int getCameraId();

    /**
     * Returns the cloud order as a String directly, with no listener. xmGetCloudOrderIndo,
     * xmMakeSeverPublishOrderToIPC and xmUpdateCloudInfoFromServer instead deliver an
     * XmCloudeOrderInfo asynchronously, so callers needing the parsed type must use those.
     */
    String xmGetCloudOrderFromSp();

    /**
     * 请求IPC云空间.
     *
     * @param callback
     * @return
     */
    boolean xmGetCloudCredentialInfo(OnXmListener<XmCloudCredentialInfo> callback, Time time);

    /**
     * Same request as the two-argument overload, plus the cloudRecord flag; keep both overloads'
     * contracts in step when changing either one. The XmCloudCredentialInfo delivered here is the
     * type IXmSystem's cloud index upload and download methods take as credInfo.
     */
    boolean xmGetCloudCredentialInfo(OnXmListener<XmCloudCredentialInfo> callback, Time time, boolean cloudRecord);

    /**
     * 更新云空间数据.同步方法
     *
     * @param data 云空间数据
     * @return
     */
    boolean updateCloudInfoBackGround(XmDevice data);

    /**
     * 停止检查是否有云空间
     *
     * @return void 无返回值
     */
    void stopCheckIsBuyCloudToday();

    /**
     * 检查是否有云空间.同步方法
     *
     * @param randomTime 随机时间
     * @return true:有云空间数据;false:无云空间数据
     */
    boolean xmCheckIsBuyCloudToday(int randomTime);

    /**
     * 是否首次购买云空间
     *
     * @return true:首次购买;false:非首次购买
     */
    boolean xmIsFirstTimeBuyCloud();

    /**
     * 获取alarm对应图片
     *
     * @param ApigUrl    apig地址
     * @param aSavePath  保存路径
     * @param aXmAlarm   alarm对象
     * @param aXmListner 回调方法
     * @return 只检查是否请求.
     */
    boolean xmDownloadAlarmPic(@NonNull String ApigUrl, @NonNull String aSavePath, @NonNull XmAlarm aXmAlarm,
                               @NonNull OnXmAlarmDownloadListener aXmListner);


    /**
     * 获取全部配置信息
     *
     * @param callback
     * @return
     */
    boolean xmGetAllConfigInfo(@NonNull OnXmSimpleListener callback);

    /**
     * 清除数据
     *
     * @return void 无返回值
     */
    void xmClearMem();

    /**
     * 记录数据
     *
     * @return void 无返回值
     */
    void xmMemSates();


    /**
     * 恢复数据.
     *
     * @return true:成功;false:失败
     */
    boolean xmRecoverMemStates();

    /**
     * 恢复一个缓存状态.
     *
     * @param aInfoCacheState
     * @return true:成功;false:失败
     */
    boolean xmRecoverMemState(XmInfoCacheState aInfoCacheState);

    /**
     * 重置缓存状态
     *
     * @return void 无返回值
     */
    void xmResetCacheStates();

    /**
     * 重置一个缓存状态.
     *
     * @param aInfoCacheState
     * @return void 无返回值
     */
    void xmResetCacheState(XmInfoCacheState aInfoCacheState);


    /**
     * 注册一个缓存状态变化监听对象.
     *
     * @param aInfoCacheState
     * @param aOnCacheStateChangedListener
     * @return void 无返回值
     */
    void xmRegisterCacheStateChangeListener(XmInfoCacheState aInfoCacheState, OnCacheStateChangedListener aOnCacheStateChangedListener);


    /**
     * 注销一个缓存状态变化监听对象.
     *
     * @param aInfoCacheState
     * @param aOnCacheStateChangedListener
     * @return void 无返回值
     */
    void xmUnregisterCacheStateChangeListener(XmInfoCacheState aInfoCacheState, OnCacheStateChangedListener aOnCacheStateChangedListener);

    /**
     * 修改设备名字.
     *
     * @param DevName
     * @param aOnXmSimpleListener
     * @return
     */
    boolean xmModifyDeviceName(@NonNull String DevName, @NonNull OnXmSimpleListener aOnXmSimpleListener);

    /**
     * 获取加密信息.
     *
     * @param callback
     * @return
     */
    boolean xmGetEncryptionInfo(@NonNull OnXmListener<XmEncryption> callback);

    /**
     * 设置加密信息.
     *
     * @param aOnXmListener
     * @return
     */
    boolean xmSetEncryptionInfo(XmEncryption enc, String newPwd, String oldPwd, @NonNull OnXmSimpleListener aOnXmListener);

    /**
     * 请求云订单信息.
     *
     * @param callback
     * @return
     */
    boolean xmGetCloudOrderIndo(OnXmListener<XmCloudeOrderInfo> callback);

    /**
     * Ipc同步时间.
     *
     * @param time
     * @param callback
     * @return
     */
    boolean xmSyncLanIPCTime(String time, OnXmSimpleListener callback);

    /**
     * 设置云空间,开启与关闭
     *
     * @param callback
     * @param isOpen
     * @return
     */
    boolean xmSetCloudState(OnXmSimpleListener callback, boolean isOpen);

    /**
     * 获取跟踪状态
     *
     * @param callback
     * @return
     */
    boolean xmGetTrackState(OnXmListener<XmTrackState> callback);

    /**
     * 设置跟踪状态
     *
     * @param callback
     * @param info
     * @return
     */
    boolean xmSetTrackState(OnXmSimpleListener callback, XmTrackState info);

    /**
     * Delivers XmCloudeOrderInfo through the same listener type as xmGetCloudOrderIndo, so one
     * listener implementation can serve both calls.
     */
    boolean xmMakeSeverPublishOrderToIPC(OnXmListener<XmCloudeOrderInfo> callback);

    /**
     * Uses the same XmCloudeOrderInfo listener type as xmGetCloudOrderIndo and
     * xmMakeSeverPublishOrderToIPC. The boolean return is separate from the order data, which
     * arrives only through the callback.
     */
    boolean xmUpdateCloudInfoFromServer(OnXmListener<XmCloudeOrderInfo> callback);

}
