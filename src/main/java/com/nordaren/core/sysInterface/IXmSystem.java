package com.nordaren.core.sysInterface;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.format.Time;

import com.nordaren.core.exception.XmLoginBaseException;
import com.nordaren.core.exception.XmLoginNetException;
import com.nordaren.core.exception.XmLoginServerException;
import com.nordaren.core.log.LogWriter;
import com.nordaren.core.model.XmAccount;
import com.nordaren.core.model.XmAlarmFile;
import com.nordaren.core.model.XmAllNetTfIndexFile;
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
import com.nordaren.core.model.XmPermissonAction;
import com.nordaren.core.model.XmRemoteFile;
import com.nordaren.core.model.XmSharedUserInfo;
import com.nordaren.core.model.XmShmTime;
import com.nordaren.core.model.xmAddUserREQ;
import com.nordaren.core.model.xmCode;
import com.nordaren.core.model.xmDeleteAccount;
import com.nordaren.core.model.xmDeviceSocketState;
import com.nordaren.core.model.xmIotTimeSchedule;
import com.nordaren.core.model.xmVerifyAccountREQ;
import com.nordaren.core.model.xmVerifycodeREQ;

import java.util.List;

/**
 * 系统控制器接口
 */

public interface IXmSystem {

    /**
     * IOT通用接口.同步调用
     *
     * @return true:IOT已初始化;false:IOT未初始化
     */
    boolean xmIotIsEnable();

    /**
     * IOT通用接口.xm服务器登入.
     *
     * @param iotUserId   iotId
     * @param time
     * @param signName
     * @param mAppId
     * @param aXmListener
     * @return
     */
    boolean xmIotLogin(String iotUserId, String time, String signName, int mAppId, OnXmListener aXmListener);

    /**
     * IOT通用接口.xm服务器登出.
     *
     */
    void xmIotLogout();

    /**
     * IOT通用接口.初始化.
     *
     * @param context        context
     * @param iotServiceUrl
     * @param aOnXmSimpleListener
     * @return true:IotMgr初始化中;false:IotMgr初始化异常
     */
    boolean xmIotInit(Context context, String iotServiceUrl, OnXmSimpleListener aOnXmSimpleListener);

    /**
     * IOT通用接口.建立IotMgr连接.
     *
     * @param aOnXmSimpleListener
     */
    void xmIotMgrSignIn(OnXmSimpleListener aOnXmSimpleListener);

    /**
     * IOT通用接口.断开IotMgr连接.
     *
     * @return true:IotMgr断开;false:IotMgr处于未连接状态
     */
    boolean xmIotMgrSignOut();

    /**
     * Takes the same XmIotControlModel type that xmIotGetSocketState takes and returns.
     */
    boolean xmIotSetSocketState(XmIotControlModel info);

    /**
     * 获取当前连接的云类型
     *
     * @return 云类型
     */
    int getOSType();

    /**
     * 获取服务器编码
     *
     * @return 服务器编码
     */
    String xmGetServerCode();


    /**
     * 获取服务器编码配置方式
     *
     * @return 服务器编码配置方式
     */
    int xmGetServercodeConfigType();

    /**
     * 获取当前登录的管理用户平台id
     *
     * @return 平台id
     */
    String xmGetPlatformUIDForCurUsername();

    /**
     * 获取本地IOT云的连接状态.同步调用
     *
     * @return true:连接成功;false:未连接成功
     */
    boolean isXmIotMgrConnected();

    /**
     * 获取本地Mgr云的连接状态.同步调用
     *
     * @return true:连接成功;false:未连接成功
     */
    boolean isXmMgrConnected();

    /**
     * 生成AirKiss数据
     *
     * @param ssid
     * @param pwd
     * @return
     */
    int[] xmGenAirKissData(byte[] ssid, byte[] pwd);


    /**
     * 是否需要使用三网通播放视频流
     * @return true:使用;false:不使用
     */
    boolean isNeedPlayBySanWangTong();

    /**
     * Setter for the flag read by isNeedPlayBySanWangTong().
     */
    void setIsNeedPlayBySanWangTong(boolean value);

    /**
     * 指定连接管理服务器.
     *
     * @param xm_mgr_child_ip 服务器ip
     * @return
     */
    boolean xmIotResetNetMgrIp(String xm_mgr_child_ip);

    /**
     * 清除信息管理对象.
     *
     * @param camera_id 摄像机id
     */
    void reMoveInfoManager(int camera_id);

    /**
     * 清除IOT管理对象.
     *
     * @param camera_id 摄像机id
     */
    void reMoveIotManager(int camera_id);

    /**
     * 设置管理对象,管理与服务器的通讯.
     *
     * @param aXmMgrBaseConnect
     * @param aOnXmListener
     * @return
     */
    boolean xmSetMgrConnect(XmMgrBaseConnect aXmMgrBaseConnect, OnXmSimpleListener aOnXmListener);

    /**
     * 连接设备服务器.
     *
     * @param host 指定服务器
     * @param port 端口号
     * @return
     */
    boolean xmConnectToDevServer(String host, int port, OnXmSimpleListener aOnXmListener);

    /**
     * 获取在线状态
     *
     * @return
     */
    boolean xmGetOnlineState(int camera_id, OnXmSimpleListener aOnXmListener);

    /**
     * 分享设备
     *
     * @param camera_id            摄像机id
     * @param aSharedUserPlatFormId 下级用户登录账号
     * @param aPermList            分享权限
     * @param aOnXmListener
     * @return
     */
    boolean xmShareDevice(int camera_id, String aSharedUserPlatFormId, String aPermList, @NonNull OnXmListener<Integer> aOnXmListener);

    /**
     * 删除分享的设备
     *
     * @param aSharedUserPlatFormId
     * @param camera_id         摄像机id
     * @param aOnXmListener
     * @return
     */
    boolean xmDeleteShareDevice(int camera_id, int aSharedUserPlatFormId, @NonNull OnXmSimpleListener aOnXmListener);

    /**
     * 获取设备的分享用户列表
     *
     * @param camera_id     摄像机id
     * @param aOnXmListener
     * @return
     */
    boolean xmGetDeviceSharedUsers(int camera_id, @NonNull OnXmListener<List<XmSharedUserInfo>> aOnXmListener);

    /**
     * 判断该设备是不是通过通用SERVER连接
     *
     * @param camera_id 摄像机id
     * @return true:正在使用;false:未使用
     */
    boolean xmCheckDevIsCommonServer(int camera_id);


    /**
     * 获取信息管理对象 IXmInfoManager
     * @param CameraId 摄像机id
     * @return
     */
    IXmInfoManager xmGetInfoManager(int CameraId);

    /**
     * 注销IOTMgr连接状态改变回调.
     * @param aOnXmMgrConnectStateChangeListener
     */
    void unregisterOnIotMgrConnectChangeListener(@NonNull OnXmMgrConnectStateChangeListener aOnXmMgrConnectStateChangeListener);

    /**
     * 注册IOTMgr连接状态改变回调.
     * @param aOnXmMgrConnectStateChangeListener
     */
    void registerOnIotMgrConnectChangeListener(@NonNull OnXmMgrConnectStateChangeListener aOnXmMgrConnectStateChangeListener);

    /**
     * 注册xmMgr连接状态改变回调.
     * @param aOnXmMgrConnectStateChangeListener
     */
    void registerOnMgrConnectChangeListener(@NonNull OnXmMgrConnectStateChangeListener aOnXmMgrConnectStateChangeListener);

    /**
     * 注销xmMgr连接状态改变回调.
     * @param aOnXmMgrConnectStateChangeListener
     */
    void unregisterOnMgrConnectChangeListener(@NonNull OnXmMgrConnectStateChangeListener aOnXmMgrConnectStateChangeListener);

    /**
     * 发送AP绑定信息.
     *
     * @param aDecoderId
     */
    boolean sendApBindInfo(XmBindInfo aDecoderId);


    /**
     * IOT 设备通过IP查询设备绑定状态.
     *
     * @param ip
     * @return 绑定状态结果
     */
    XmIotBindState xmGetIotBindState(String ip);

    /**
     * IOT 设备通过IP查询设备UUid.
     *
     * @param ip
     * @return
     */
    String xmGetIotUuidBykey(String ip);

    /**
     * 向IOT设备发送Airkiss UDP消息.
     *
     * @param ip
     * @param uuid   iot设备id
     * @param seq    唯一串号
     * @param type
     * @return
     */
    boolean xmSendAirkissUDPMsgToIotDevice(String ip, String uuid, long seq, String type);

    /**
     * IOT设备通过IP向IOT设备发送UDP请求.
     *
     * @param ip
     * @param devClouuid iot设备id
     * @param seq        唯一串号
     * @param type
     * @return
     */
    boolean xmSendUDPMsgToIotDevice(String ip, long devClouuid, long seq, String type);

    /**
     * IOT设备通过IP绑定IOT设备.
     *
     * @param ip
     * @param pwdKey iot设备密码
     * @return 返回绑定设备对象
     */
    XmIotDevice xmBindIotDevice(String ip, String pwdKey);

    /**
     * 获取IOT设备对应的摄像机id
     *
     * @param uuid IOTDevice uuid
     * @return 摄像机id
     */
    int xmGetIotDeviceCameraId(String uuid);

    /**
     * 获取IOT设备在线状态
     *
     * @param camera_id 摄像机id
     * @return
     */
    boolean xmGetIotOnLineState(int camera_id);

    /**
     * 查询绑定成功的IOT设备.异步调用.
     *
     * @param aOnXmListener
     * @return true:IOT设备列表查询中;false:IOT设备列表查询查询异常
     */
    boolean xmIotGetDeviceList(@NonNull OnXmListener<List<XmDevice>> aOnXmListener);

    /**
     * 删除已绑定的IOTDevice
     *
     * @param uuid IOTDevice uuid
     * @return
     */
    boolean xmDeleteIotDevice(String uuid);

    /**
     * 修改已绑定的IOTDevice名字
     *
     * @param devIp
     * @param name  IOT设备名字
     * @return
     */
    boolean xmRenameIotDevice(int devIp, String name);

    /**
     * The IOT socket methods below all identify the device by an int devIp, the same key type
     * xmRenameIotDevice takes. This differs from getPurchaseDevType and getNetTypeByIp, which take
     * devIp as a String.
     */
    boolean xmSetIOTSocketTimeSchedule(int devIp, xmIotTimeSchedule aXmIotTimeSchedule);

    xmDeviceSocketState xmGetIOTSocketAllState(int devIp);

    boolean xmSetIOTSocketOpenState(int devIp, int aState);

    /**
     * Synchronous; returns the device's timer schedules as a List rather than through a listener.
     */
    List<xmIotTimeSchedule> xmGetIOTSocketTimerSchedules(int devIp);

    /**
     * xmIotTimeScheduleId selects a single schedule on the device given by devIp.
     */
    boolean xmDeleteIOTSocketTimerSchedule(int devIp, int xmIotTimeScheduleId);

    /**
     * 检查功能是否可用
     *
     * @param device_action
     * @param mDevId
     * @return
     */
    boolean xmCheckFeature(XmFeatureAction device_action, int mDevId);

    /**
     * Takes an int value alongside the action, whereas xmCheckAccountPermisstion takes the action
     * alone.
     */
    boolean xmCheckPermisson(XmPermissonAction ipcdev, int vaule);


    /**
     * 检查账号权限
     * @param ipcdev
     * @return
     */
    boolean xmCheckAccountPermisstion(XmPermissonAction ipcdev);

    /**
     * 获取灯光模组信息-iot
     * @param aXmIotControlModel
     * @return
     */
    XmIotControlModel xmIotGetAllConfig(XmIotControlModel aXmIotControlModel);
    /**
     * Like xmIotGetAllConfig, takes the request as an XmIotControlModel and returns the result
     * synchronously in the same type.
     */
    XmIotControlModel xmIotGetOpenState(XmIotControlModel xmIotControlModel);

    /**
     * iot账号信息
     *
     * @return iot账号
     */
    XmAccount xmIotGetAccount();

    /**
     * Declares the same three login exceptions as xmLogin. Callers must handle these in addition
     * to the result delivered through onXmLoginListener.
     */
    boolean xmAmazonLogin(String countryCode, String code, String userCusKey, int timeOutLong, @NonNull OnXmListener<XmAccount> onXmLoginListener) throws XmLoginBaseException, XmLoginNetException, XmLoginServerException;

    /**
     * Each IOT light getter below takes one XmIotControlModel and returns the same type
     * synchronously.
     */
    XmIotControlModel xmIotGetColorTemperatureInKelvin(XmIotControlModel xmIotControlModel);

    XmIotControlModel xmIotGetColorRun(XmIotControlModel xmIotControlModel);

    XmIotControlModel xmIotGetDeviceColor(XmIotControlModel xmIotControlModel);

    /**
     * Each IOT light setter takes one XmIotControlModel, the type the getters return, and reports
     * only a boolean.
     */
    boolean xmIotSetOpenState(XmIotControlModel xmIotControlModel);

    boolean xmIotSetColorRun(XmIotControlModel xmIotControlModel);

    boolean xmIotSetDeviceColor(XmIotControlModel xmIotControlModel);

    boolean xmIotSetColorTemperatureBrightness(XmIotControlModel xmIotControlModel);
    /**
     * 设置色温
     * @param xmIotControlModel
     * @return
     */
    boolean xmIotSetColorTemperatureInKelvin(XmIotControlModel xmIotControlModel);


    /**
     * 解析全网通TF卡录像文件索引.
     *
     * @param aAlltfAarmFile
     * @param aAlarmUrlLister
     * @return true 命令已发;false 命令未发
     */
    boolean xmParseAllNetTfIndexFile(XmAllNetTfIndexFile aAlltfAarmFile, OnXmListener<List<XmAlarmFile>> aAlarmUrlLister);

    /**
     * The getter takes one XmIotTimerSchedule and returns an XmIotTimerScheduleList; set and
     * delete each act on a single XmIotTimerSchedule.
     */
    XmIotTimerScheduleList xmIotGetTimeSchedule(XmIotTimerSchedule schedule);
    boolean xmIotSetTimeSchedule(XmIotTimerSchedule xmIotTimerSchedule);
    boolean xmIotDeleteTimeSchedule(XmIotTimerSchedule xmIotTimerSchedule);

    /**
     * Get and set both use the XmIotWakeupSchedule type; the setter reports only a boolean.
     */
    XmIotWakeupSchedule xmIotGetWakeupSchedule(XmIotWakeupSchedule aXmIotWakeupSchedule);
    boolean xmIotSetWakeupSchedule(XmIotWakeupSchedule aXmIotWakeupSchedule);

    /**
     * Read side of xmIotSetSocketState, using the same model type.
     */
    XmIotControlModel xmIotGetSocketState(XmIotControlModel xmIotControlModel);


    /**
     * 验证账号
     * @return
     */
    xmCode VerifyAccount(xmVerifyAccountREQ aRequest);

    /**
     * Returns a boolean, whereas VerifyAccount and getVerificationCode return an xmCode.
     */
    boolean addUser(xmAddUserREQ request);

    /**
     * The XmAppVersion result arrives only through listener.
     */
    boolean xmGetAppVersion(OnXmListener<XmAppVersion> listener);

    /**
     * Synchronous; the result is returned as an xmCode.
     */
    xmCode getVerificationCode(xmVerifycodeREQ aRequest);

    /**
     * Synchronous; reports only a boolean.
     */
    boolean xmDeleteAccount(xmDeleteAccount xmDeleteAccount);


    /**
     * 刷新设备列表。
     * @return
     */
    boolean xmRefreshDeviceList(@NonNull OnXmListener<List<XmDevice>> onXmListener);

    /**
     * 刷新设备简要信息列表.
     *
     * @param fork_between_quickly_fast
     * @param onXmListener
     * @return
     */
    boolean xmRefreshDeviceListBrief(String fork_between_quickly_fast, @NonNull OnXmListener<List<XmDeviceBriefInfo>> onXmListener);

    /**
     * credInfo is the XmCloudCredentialInfo type that IXmInfoManager.xmGetCloudCredentialInfo
     * delivers. The result arrives through aOnXmSimpleListener.
     */
    boolean  xmUploadCloudIndexFile(int deviceId , XmCloudCredentialInfo credInfo, String label ,String path , OnXmSimpleListener aOnXmSimpleListener);

    /**
     * Synchronous, with no listener, unlike the neighbouring cloud index calls.
     */
    boolean  xmModifyCloudIndexFile(long longtime,long time ,String path ,long dur);

    /**
     * The search result is reported through aOnXmSimpleListener.
     */
    boolean  xmSearchRemoteIndexFile(int deviceId , XmShmTime start ,String end ,OnXmSimpleListener aOnXmSimpleListener);

    /**
     * Takes the same credInfo type and label parameter as xmUploadCloudIndexFile; the file is
     * saved under loacalpath.
     */
    boolean  xmDowncloudFile(int deviceId ,XmCloudCredentialInfo credInfo ,String label, String loacalpath ,OnXmSimpleListener aOnXmSimpleListener);

    /**
     * 通过索引解析云文件
     *
     * @return 云文件信息列表
     */
    List<XmCloudInfo> parseCloudFileByIndex(String localPath, long start_time, long time_out);

    /**
     * Accessors for the SDK's controllers and managers; none of them takes a device id except
     * xmGetTalkManager.
     */
    IXmPTZPlayCtrl xmGetPTZPlayController();

    IXmExtraBinderManager xmGetExtraBinderManager();

    /**
     * Per-device accessor, keyed by devId.
     */
    IXmTalkManager xmGetTalkManager(int devId);

    LogWriter xmGetLoggerConfiger();

    /**
     * Returns the real-time stream controller, which combines capture, recording, stream
     * calculation and interception.
     */
    IXmRealplayCameraCtrl xmGetRealplayController();

    IXmPlaybackCameraCtrl xmGetPlaybackController();

    IXmFilePlayCtrl xmGetFilePlayController();

    /**
     * Numeric form of the SDK version; xmGetSDKVersion() returns the String form.
     */
    int xmGetSDKVersionCode();

    String xmGetSDKVersion();

    IXmBinderManager xmGetBinderManager();

    IXmAccountManager xmGetAccountManager();

    /**
     * Asynchronous; the XmNetTypeInfo result arrives only through onXmListener.
     */
    boolean xmGetLocalNetType(@NonNull OnXmListener<XmNetTypeInfo> onXmListener);

    IXmSysEventDistributor xmGetSysEventDistributor();

    /**
     * 获取设备列表.异步.
     *
     * @param aOnXmListener 回调结果.
     * @return
     */
    boolean xmGetDeviceList(@NonNull OnXmListener<List<XmDevice>> aOnXmListener);

    /**
     * 按类型获取设备.
     *
     * @param aCameraId
     * @param aType
     * @param aOnXmListener
     * @return
     */
    boolean xmGetDeviceByType(int aCameraId, int aType, OnXmListener<XmDevice> aOnXmListener);

    /**
     * 获取设备版本.
     *
     * @param aCameraId
     * @param aOnXmListener
     * @return
     */
    boolean xmGetDeviceVersion(int aCameraId, @NonNull OnXmListener<XmDeviceVersion> aOnXmListener);

    /**
     * 从网络获取远程录像文件列表.
     *
     * @param aCameraId
     * @param start     开始时间
     * @param end       结束时间
     * @param aOnXmListener
     * @return
     */
    boolean xmGetRemoteDeviceListFromNet(int aCameraId, Time start, Time end, @NonNull OnXmListener<List<XmRemoteFile>> aOnXmListener);

    /**
     * 删除设备.异步.
     *
     * @param aCameraId 摄像机id
     * @param aOnXmSimpleListener
     * @return
     */
    boolean xmDeleteDevice(int aCameraId, String aToken, @NonNull OnXmSimpleListener aOnXmSimpleListener);

    /**
     * 通过摄像机ID查找摄像机对象
     *
     * @param aCameraId 摄像机id
     * @return 摄像机对象,可能为NULL
     */
    XmDevice xmFindDevice(int aCameraId);

    /**
     * 获取错误信息
     *
     * @return 错误信息
     */
    XmErrInfo xmGetErrInfo();

    /**
     * SDK初始化.
     *
     * @param context
     * @param appSSID
     * @param initCallback 初始化回调函数
     */
    boolean xmInit(Context context, final String appSSID, OnXmSimpleListener initCallback);
    // ----------------------------------------------------

    /**
     * 是否已初始化.
     *
     * @return true:初始化成功.;false:未初始化成功
     */
    boolean isInited();

    // ----------------------------------------------------

    XmAccount xmGetCurAccount();

    /**
     * 通过服务器编码和国家码初始化SDK
     *
     * @param context
     * @param userSSID
     * @param serverCode
     * @param initCallback 初始化回调函数
     * @return
     */
    boolean xmInitWithServerCodeAndCountryCode(Context context, String userSSID, String serverCode, OnXmSimpleListener initCallback);


    /**
     * 账号登陆.
     *
     * @param phoneUsername 账号.
     * @param mpsw          密码.
     * @return true:调用成功;false调用异常
     */
    boolean xmLogin(String phoneUsername, String mpsw, @NonNull OnXmListener<XmAccount> onXmLoginListener) throws XmLoginBaseException, XmLoginNetException, XmLoginServerException;

    /**
     * 本地登陆.
     *
     * @return true:调用成功;false调用异常
     */
    boolean xmLocalLogin(OnXmListener<XmAccount> onXmLoginListener) throws XmLoginBaseException, XmLoginNetException, XmLoginServerException;

    /**
     * Declares only XmLoginBaseException and XmLoginNetException, not the XmLoginServerException
     * that xmLogin and xmLocalLogin also declare.
     */
    boolean xmLoginDemo(@NonNull OnXmListener<XmAccount> onXmLoginListener) throws XmLoginBaseException, XmLoginNetException;

    boolean xmLogout();

    /**
     * Synchronous connection state is also available from isXmMgrConnected() and the Mgr
     * connect-state listeners.
     */
    @Deprecated
    boolean xmMgrSignin(OnXmSimpleListener aOnXmSimpleListener);

    @Deprecated
    boolean xmMgrDisconnect();

    String xmGetMgrIp();

    /**
     * devIp is a String here, unlike the int devIp used by the IOT socket methods.
     */
    String getPurchaseDevType(String devIp);

    int getNetTypeByIp(String devIp);

    /**
     * The String result arrives through caller, not the return value.
     */
    boolean xmReLocateCountry(String country, OnXmListener<String> caller);

    /**
     * Resolves aAccountCountry to a server code, delivered as a String through aOnXmListener.
     * xmInitWithServerCodeAndCountryCode takes a server code as one of its inputs.
     */
    boolean xmParseCountryCodeToServerCode(Context aContext, String aAccountCountry, @NonNull OnXmListener<String> aOnXmListener);

    /**
     * Synchronous; returns the login country as a String.
     */
    String xmGetUserLoginCountry();
}
