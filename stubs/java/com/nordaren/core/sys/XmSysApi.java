// Stand-in for the camera SDK's native part (libpwnativenetsdk): every native_* entry the SDK
// layer calls, in plain Java, answered by the in-memory server, cameras and IoT devices of
// com.nordaren.standin. State is shared by all instances.
package com.nordaren.core.sys;

import android.text.format.Time;

import com.nordaren.core.event.XmSysEventDistributor;
import com.nordaren.core.model.*;
import com.nordaren.core.play.XmFilePlayController;
import com.nordaren.core.play.XmPTZPlayController;
import com.nordaren.core.play.XmPlaybackController;
import com.nordaren.core.play.XmRealplayController;
import com.nordaren.core.view.decoderView.stream.DecodeCallback;
import com.nordaren.standin.StandInCamera;
import com.nordaren.standin.StandInIot;
import com.nordaren.standin.StandInPlay;
import com.nordaren.standin.StandInServer;

import static com.nordaren.standin.StandInServer.*;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XmSysApi {
    private static final XmSysApi instance = new XmSysApi();
    private static final Map<Class<?>, Object> controllers = new HashMap<Class<?>, Object>();
    private static final Map<String, String> indexFiles = new HashMap<String, String>();

    public static XmSysApi getInstance() { return instance; }
    private static StandInCamera cam(int errId, int id) { return dev(errId, id, true); }
    private static <T> T get(int id, String key) { StandInCamera c = cam(0, id); return c == null ? null : c.<T>get(key); }
    private static boolean set(int id, String key, Object v) { StandInCamera c = cam(0, id); return c != null && c.set(key, v); }

    private static synchronized <T> T controller(Class<T> c) {
        try {
            if (!controllers.containsKey(c)) {
                Constructor<T> k = c.getDeclaredConstructor();
                k.setAccessible(true);
                controllers.put(c, k.newInstance());
            }
            return c.cast(controllers.get(c));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // ---- lifecycle, errors, managing server ----

    public void native_registeEventDistributor(XmSysEventDistributor d) { StandInServer.distributor = d; }
    public XmErrInfo native_getErrData() { return lastErr(); }
    public void native_cacheErrData(int errId, int errCode, String describe) { fail(errId, errCode, describe); }
    public boolean native_xmInit(XmSysDataDef.XmInitInfo info) { return init(info.MgrIp); }
    public boolean native_xmPanoExInit(XmPanoEx[] pano) { return pano != null; }
    public boolean native_xmReConfigMgrIp(String ip) { return init(ip); }
    public boolean native_SetMgrConnect(XmMgrBaseConnect connect) { return mgrConnect(connect); }
    public boolean native_xmDisconnectMgr() { return true; }

    public XmAppVersion native_xmGetAppVersion(int appType) {
        if (appVersion.isEmpty()) return fail(144, E_STATE, "no version published");
        XmAppVersion v = new XmAppVersion();
        v.setVersion(appVersion);
        return v;
    }

    public void native_xmSetStreamCb(DecodeCallback cb) { StandInPlay.streamCallback = cb; }

    // ---- accounts ----

    public XmAccount native_xmLogin(XmSysDataDef.XmLoginInfo info) { return login(info, false); }
    public XmAccount native_xmLoginDemoAccount(int type) { return loginDemo(); }
    public boolean native_xmLogout() { return logout(false); }
    public Boolean native_xmCheckAccountExist(String user) { return exists(user); }
    public Integer native_xmCheckVerifyCode(String user, String code) { return checkCode(user, code); }
    public boolean native_xmGetVerifyCode(String user, String appTag, int appType) { return sendCode(user); }

    public boolean native_xmRegisterAccount(String user, String psw, String code, int type) {
        try {
            return register(user, psw, code);
        } catch (Exception e) {
            return no(120, E_PARAM, e.toString());
        }
    }

    public boolean native_xmResetPswByPsw(String user, String oldPsw, String newPsw) { return resetPsw(115, user, oldPsw, null, newPsw); }

    public boolean native_xmResetPswByVerifyCode(String user, String code, String newPsw) {
        return resetPsw(116, user, null, code, newPsw);
    }

    public xmCode native_VerifyAccount(xmVerifyAccountREQ req) { return captcha(req.getUser_name(), true, req.getPass()); }
    public xmCode native_getVerificationCode(xmVerifycodeREQ req) { return captcha(req.getUserName(), false, null); }

    public boolean native_addUser(xmAddUserREQ req) {
        try {
            return addUser(req);
        } catch (Exception e) {
            return no(0, E_PARAM, e.toString());
        }
    }

    public boolean native_deleteAccount(xmDeleteAccount req) { return deleteAccount(req); }

    // ---- devices of the account ----

    public List<XmDevice> native_xmGetDeviceListFromNet() { return devices(); }
    public List<XmDeviceBriefInfo> native_xmGetDeviceListFromNetBrief(String user) { return briefs(user, false); }
    /** An online camera answers the probe with its online event (1002) from the SDK's thread, as the server does. */
    public boolean native_xmGetOnlineState(int id) {
        StandInCamera c = cam(145, id);
        if (c != null) later(() -> post(1002, id), 0);
        return c != null;
    }
    public XmDeviceVersion native_xmGetDeviceVersion(int id) { return cam(145, id) == null ? null : new XmDeviceVersion(); }
    public boolean native_xmDeleteDevice(int id, String uuid) { return deleteDevice(id, uuid); }

    public Integer native_xmShareDevice(int id, String devName, String user, String psw, String target) {
        return share(id, user, psw, target);
    }

    public List<XmSharedUserInfo> native_xmGetDeviceSharedInfo(int id) { return sharedUsers(id); }
    public boolean native_xmDeleteShareDevice(int id, int userId) { return unshare(id, userId); }
    public boolean native_xmModifyDevName(int id, String name) { return rename(id, name); }
    public List<XmDevice> native_xmSearchLanDevice() { return searchLan(); }

    // ---- camera settings ----

    public XmAllConfigInfo native_xmGetAllConfigInfo(int id) { StandInCamera c = cam(0, id); return c == null ? null : c.allConfig(); }
    public XmWifi native_xmGetWifi(int id) { StandInCamera c = cam(129, id); return c == null ? null : c.wifi(); }
    public XmVolume native_xmGetVolume(int id) { StandInCamera c = cam(127, id); return c == null ? null : c.volume(false); }
    public XmVolume native_ipc_getVolumeWithExtra(int id) { StandInCamera c = cam(174, id); return c == null ? null : c.volume(true); }
    public boolean native_xmSetVolume(int id, XmVolume v) { StandInCamera c = cam(128, id); return c != null && c.setVolume(v); }
    public XmLedBright native_xmGetBrightness(int id) { StandInCamera c = cam(126, id); return c == null ? null : c.led(false); }
    public XmLedBright native_xmGetLmParam(int id) { StandInCamera c = cam(179, id); return c == null ? null : c.led(true); }
    public boolean native_xmSetLmParam(int id, XmLedBright l) { StandInCamera c = cam(179, id); return c != null && c.setLed(l); }

    public boolean native_xmCtrlBright(int id, int value, int mode) {
        StandInCamera c = cam(126, id);
        return c != null && c.ctrlBright(value, mode);
    }

    public List<XmTFCard> native_xmGetTFCardInfo(int id) { StandInCamera c = cam(130, id); return c == null ? null : c.tfCards(); }
    public boolean native_ipc_tfcardFormat(int id) { StandInCamera c = cam(171, id); return c != null && c.format(); }
    public boolean native_ipc_reboot(int id) { StandInCamera c = cam(164, id); return c != null && c.reboot(); }
    public boolean native_ipc_calibrate(int id, int side) { return cam(163, id) != null; }
    public XmTimezone native_xmGetZonetype(int id) { Integer z = get(id, "zone"); return z == null ? null : new XmTimezone(z); }
    public boolean native_xmSetZonetype(int id, int zone, long nowSec) { return set(id, "zone", zone); }
    public XmLanguage native_xmGetLangType(int id) { Integer l = get(id, "lang"); return l == null ? null : new XmLanguage(l); }
    public boolean native_xmSetLangType(int id, int lang) { return set(id, "lang", lang); }
    public Integer native_xmGetInstallState(int id) { return get(id, "install"); }
    public boolean native_xmSetInstallState(int id, int angle) { return set(id, "install", angle); }
    public XmAlarmInfo native_xmGetAlarmSwitch(int id) { return get(id, "alarmSwitch"); }
    public boolean native_xmSetAlarmSwitch(int id, XmAlarmInfo a) { StandInCamera c = cam(0, id); return c != null && c.setAlarm(a); }
    public XmAlarmInfo native_xmGetSwitchAlarm(int id) { return get(id, "alarmSwitch"); }
    public boolean native_xmSetSwitchAlarm(int id, XmAlarmInfo a) { return native_xmSetAlarmSwitch(id, a); }
    public XmMotionParam native_xmGetMotionParam(int id) { return get(id, "motion"); }
    public boolean native_xmSetMotionParam(int id, XmMotionParam m) { return set(id, "motion", m); }
    public XmRecordTime native_xmGetRecrrdTime(int id) { return get(id, "recordTime"); }
    public boolean native_xmSetRecrrdTime(int id, XmRecordTime t) { return set(id, "recordTime", t); }
    public XmRecordStorageLocation native_xmGetRecordStorageLocation(int id) { return get(id, "location"); }
    public boolean native_xmSetRecordStorageLocation(int id, XmRecordStorageLocation l) { return set(id, "location", l); }
    public XmEncryption native_ipc_getEncryption(int id) { StandInCamera c = cam(172, id); return c == null ? null : c.encryption(); }

    public boolean native_xmSetEncryption(int id, XmEncryption e, String oldPsw, String newPsw) {
        StandInCamera c = cam(168, id);
        return c != null && c.setEncryption(e, oldPsw, newPsw);
    }

    public boolean native_xmSetApPsw(int id, String psw) {
        StandInCamera c = cam(177, id);
        if (c != null) c.apPsw = psw;
        return c != null;
    }

    public XmIpcGuardInfo native_xmGetPtzGuardInfo(int id) { return get(id, "guard"); }
    public boolean native_xmSetPtzGuard(int id, XmSetIpcGurad g) { return set(id, "setGuard", g); }
    public XmTrackState native_xmGetTrackState(int id) { return get(id, "track"); }
    public boolean native_xmSetTrackState(int id, XmTrackState t) { return set(id, "track", t); }
    public XmFwParams native_xmGetFwParams(int id) { return get(id, "fw"); }
    public boolean native_xmSyncLanIpcTime(String time) { return syncLanTime(time); }

    public Integer native_xmDownloadAlarmPic(String path, XmAlarm alarm, int id) {
        StandInCamera c = cam(121, id);
        if (c == null) return null;
        final int r = c.alarmPicture(path, alarm);
        // 1 means the camera took the request; the picture's progress and end follow as events.
        later(() -> {
            if (r == 1) {
                post(1005, 100);
                post(1006, id);
            } else {
                post(1007, id);
            }
        }, 500);
        return r;
    }

    public boolean native_xmStartUpgrade(int id, String path) {
        StandInCamera c = cam(148, id);
        return c != null && c.startUpgrade(path);
    }

    public boolean native_xmStopUpgrade(int id) { StandInCamera c = dev(149, id, false); return c != null && c.stopUpgrade(); }

    // ---- talk ----

    public boolean native_xmCtrlTalk(int id, boolean open) {
        StandInCamera c = cam(123, id);
        if (c != null) c.talking = open;
        return c != null;
    }

    public boolean native_xmSendTalkData(int id, byte[] data, int len) {
        StandInCamera c = cam(123, id);
        if (c == null || !c.talking) return c != null && no(123, E_STATE, "talk not open");
        c.talkBytes += len;
        return true;
    }

    // ---- binding ----

    public boolean native_xmStartCycleBroadcast(XmSysDataDef.XmBroadcastInfo info) { return broadcast(info); }
    public boolean native_xmStopCycleBroadcast() { return true; }
    public boolean native_xmPauseCycleBroadcast(boolean pause) { return true; }
    public String native_xmGetUuidBySsid(byte[] key) { return uuidByKey(key); }
    public boolean native_xmRegisterIPCStatusCb(XmSysDataDef.XmIPCStatusCallback cb) { StandInServer.ipcCallback = cb; return true; }
    public boolean native_xmUnregisterIPCStatusCb() { StandInServer.ipcCallback = null; return true; }
    public Integer native_xmGetDevBindState(String uuid) { return bindState(uuid); }
    public XmDevice native_xmBindDevice(String uuid, String key) { return bind(uuid); }

    public XmLanBindInfo native_xmBindLanIpc(String head, String uuid, String ip, XmSysDataDef.XmBroadcastInfo info) {
        return bindLan(head, uuid, ip, info) == null ? null : new XmLanBindInfo();
    }

    public boolean native_xmStopBindLanIpc() { return true; }
    public boolean native_xmSendApBindInfo(XmBindInfo info) { return apBind(info); }

    /** AirKiss payload: lengths of the name and password, then their bytes. */
    public int[] native_genAirKissBindData(byte[] name, byte[] psw) {
        int[] d = new int[2 + name.length + psw.length];
        d[0] = name.length;
        d[1] = psw.length;
        for (int i = 0; i < name.length; i++) d[2 + i] = name[i] & 0xff;
        for (int i = 0; i < psw.length; i++) d[2 + name.length + i] = psw[i] & 0xff;
        return d;
    }

    // ---- TF card files ----

    public List<XmRemoteFile> native_xmGetRemoteFiles(int id, Time from, Time to, boolean alarmOnly) {
        StandInCamera c = cam(109, id);
        return c == null ? null : c.files(from.toMillis(false) / 1000, to.toMillis(false) / 1000);
    }

    /** Fetches the day's index from the camera into localPath, announced by event 1017. */
    public boolean native_xmSearchRemoteIndexFile(int id, XmShmTime day, String localPath) {
        StandInCamera c = cam(109, id);
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(day.getnYear(), day.getnMonth() - 1, day.getnDay());
        int dayTime = (int) (cal.getTimeInMillis() / 1000);
        if (c == null || !c.writeIndex(dayTime, localPath)) return false;
        synchronized (indexFiles) {
            indexFiles.put(id + "/" + dayTime, localPath);
        }
        XmNetTfIndexFileInfo i = new XmNetTfIndexFileInfo();
        i.setCurrentPacketNum(1);
        i.setTotalPacketNum(1);
        i.setDevice_id(id);
        i.setUser_id(sessionUser());
        i.setDayTime(dayTime);
        post(1017, i);
        return true;
    }

    public List<XmAlarmFile> native_xmParseAllNetTfIndexFile(XmAllNetTfIndexFile f) {
        String path = f.getFileIndexPath();
        if (path == null) {
            synchronized (indexFiles) {
                path = indexFiles.get(f.getDevice_id() + "/" + f.getDayTime());
            }
        }
        return path == null ? (List<XmAlarmFile>) fail(101, E_PARAM, "no index fetched") : StandInCamera.readIndex(path);
    }

    // ---- cloud: orders are unpaid, so no credentials and no cloud files, unless a test gives a camera an order ----

    public XmCloudeOrderInfo native_xmGetCloudOrderInfo(int id) {
        StandInCamera c = dev(191, id, false);
        return c == null ? null : c.cloudOrder(sessionUser());
    }

    public XmCloudeOrderInfo native_xmMakeSeverPublishOrderToIPC(int id) { return native_xmGetCloudOrderInfo(id); }
    public XmCloudeOrderInfo native_xmRemindCloudOrderToServer(int id) { return native_xmGetCloudOrderInfo(id); }

    public boolean native_xmSetCloudState(int id, boolean open) {
        StandInCamera c = cam(144, id);
        if (c != null) c.cloudOn = open;
        return c != null;
    }

    public XmCloudCredentialInfo native_xmGetCloudCredentialInfo(int id, int toSec) {
        StandInCamera c = dev(144, id, false);
        return c == null ? null : c.credential(sessionUser());
    }

    public int native_xmCloudDownload(int id, String host, String region, String server, String bucket, String src, String local, String keyId, String secret, String token) {
        StandInCamera c = dev(188, id, false);
        return c == null ? -1 : c.cloudDownload(src, local, keyId);
    }

    public int native_xmCloudFileUpload(int id, String host, String region, String server, String bucket, String src, String local, String keyId, String secret, String token) {
        StandInCamera c = dev(188, id, false);
        return c == null ? -1 : c.cloudUpload(src, local, keyId);
    }

    /** The recordings listed by the day index (the .index file in folder), as clips to fetch into folder. */
    public List<XmCloudInfo> native_xmParseCloudInfo(String folder, long begin, long end) {
        List<XmCloudInfo> l = new ArrayList<XmCloudInfo>();
        File[] index = new File(folder).listFiles((d, n) -> n.endsWith(".index"));
        List<XmAlarmFile> records = index == null || index.length == 0 ? null : StandInCamera.readIndex(index[0].getPath());
        for (int i = 0; records != null && i < records.size(); i++) {
            XmAlarmFile f = records.get(i);
            if (f.getStartTime() < end && f.getEndTime() > begin) {
                XmCloudInfo c = new XmCloudInfo(0, f.getStartTime(), f.getEndTime(), null);
                c.setCloudFilePath(new File(folder, StandInCamera.cloudName(f.getStartTime())).getPath());
                l.add(c);
            }
        }
        return l;
    }

    public boolean native_xmCloudFileModify(long start, long timestamp, String path, long duration) {
        return StandInCamera.cutIndex(start, timestamp, path);
    }

    // ---- IoT ----

    public boolean native_xmIotInit(String domain) { return domain != null && !domain.isEmpty() || no(100, E_PARAM, "no IoT server"); }
    public XmAccount native_xmIotLogin(XmSysDataDef.XmLoginInfo info) { return login(info, true); }
    public boolean native_xmIotLogout(int userId) { return logout(true); }
    public boolean native_xmIotMgrSignIn() { return iotDevices() != null; }
    public boolean native_xmIotMgrSignOut() { return true; }
    public boolean native_xmIotResetNetMgrIp(String ip) { return ip != null && !ip.isEmpty(); }
    public List<XmDevice> native_xmIotGetCameraList() { return iotDevices(); }
    public List<XmDeviceBriefInfo> native_xmIotGetBriefCameraList(String user) { return briefs(user, true); }

    public XmIotBindState native_xmIotGetBindState(String mac) {
        StandInIot d = iot(mac);
        if (d == null || d.waiting) return fail(0, E_NOT_ON_SERVER, "device not on the server");
        XmIotBindState s = new XmIotBindState();
        s.setBindState(iotBindState(d));
        return s;
    }

    public int native_xmIotGetCameraId(String mac) { StandInIot d = iot(mac); return d == null ? -1 : d.id; }
    /** An online IoT device answers the probe with its online event (1020) from the SDK's thread, as the IoT server does. */
    public boolean native_xmIotGetOnlineState(int id) {
        if (iotDev(id, true) == null) return false;
        later(() -> post(1020, id), 0);
        return true;
    }
    public String native_xmIotGetUuidByKey(String key) { return iotUuidByKey(key); }
    public XmIotDevice native_xmIotBindDevice(String apMac, String devMac) { return iotBind(devMac) == null ? null : new XmIotDevice(); }

    public boolean native_xmIotDeleteDevice(String mac) {
        StandInIot d = iot(mac);
        if (d == null || iotDev(d.id, false) == null) return no(0, E_NO_DEVICE, "device not exist");
        return iotUnbind(d);
    }

    public boolean native_xmIotModifyDeviceName(int id, String name) {
        StandInIot d = iotDev(id, false);
        if (d != null) d.name = name;
        return d != null;
    }

    private static XmIotControlModel iotState(XmIotControlModel m) {
        StandInIot d = iotDev(m.getCameraId(), true);
        return d == null ? null : d.state();
    }

    public XmIotControlModel native_xmIotGetAllConfig(XmIotControlModel m) { return iotState(m); }
    public XmIotControlModel native_xmIotGetOpenState(XmIotControlModel m) { return iotState(m); }
    public XmIotControlModel native_xmIotGetSocketState(XmIotControlModel m) { return iotState(m); }
    public XmIotControlModel native_xmIotGetColorTemperatureInKelvin(XmIotControlModel m) { return iotState(m); }
    public XmIotControlModel native_xmIotGetDeviceColor(XmIotControlModel m) { return iotState(m); }

    public boolean native_xmIotSetOpenState(XmIotControlModel m) {
        StandInIot d = iotDev(m.getCameraId(), true);
        return d != null && d.setOpen(m.getOpenState());
    }

    public boolean native_xmIotSetSocketState(XmIotControlModel m) { return native_xmIotSetOpenState(m); }

    public boolean native_xmIotSetColorRun(XmIotControlModel m) {
        StandInIot d = iotDev(m.getCameraId(), true);
        return d != null && d.setColor(m);
    }

    public boolean native_xmIotSetColorTemperatureBrightness(XmIotControlModel m) { return native_xmIotSetColorRun(m); }
    public boolean native_xmIotSetDeviceColor(XmIotControlModel m) { return native_xmIotSetColorRun(m); }

    public XmIotTimerScheduleList native_xmIotGetTimeSchedule(XmIotTimerSchedule t) {
        StandInIot d = iotDev(t.cameraId, true);
        return d == null ? null : d.timers();
    }

    public boolean native_xmIotSetTimeSchedule(XmIotTimerSchedule t) {
        StandInIot d = iotDev(t.cameraId, true);
        return d != null && d.setTimer(t);
    }

    public boolean native_xmIotDeleteTimeSchedule(XmIotTimerSchedule t) {
        StandInIot d = iotDev(t.cameraId, true);
        return d != null && d.deleteTimer(t.scheduleId);
    }

    public XmIotWakeupSchedule native_xmIotGetWakeupSchedule(XmIotWakeupSchedule w) {
        StandInIot d = iotDev(w.cameraId, true);
        return d == null ? null : d.wakeup();
    }

    public boolean native_xmIotSetWakeupSchedule(XmIotWakeupSchedule w) {
        StandInIot d = iotDev(w.cameraId, true);
        return d != null && d.setWakeup(w);
    }

    public xmDeviceSocketState native_GetIOTSocketAllState(int id) {
        StandInIot d = iotDev(id, true);
        return d == null ? null : d.socket();
    }

    public List<xmIotTimeSchedule> native_GetIOTSocketTimerSchedules(int id) {
        StandInIot d = iotDev(id, true);
        return d == null ? null : d.socketTimers();
    }

    public boolean native_SetIOTSocketOpenState(int id, int state) {
        StandInIot d = iotDev(id, true);
        return d != null && d.setOpen(state);
    }

    public boolean native_SetIOTSocketTimeSchedule(int id, xmIotTimeSchedule t) {
        StandInIot d = iotDev(id, true);
        return d != null && d.setSocketTimer(t);
    }

    public boolean native_DeleteIOTSocketTimerSchedule(int id, int scheduleId) {
        StandInIot d = iotDev(id, true);
        return d != null && d.deleteSocketTimer(scheduleId);
    }

    public boolean native_sendAirkissUDPMsgToIotDevice(String ip, String mac, long port, String info) { return airkissKey(info); }
    public boolean native_xmSendUDPMsgToIotDevice(String ip, long port, long len, String buffer) { return airkissPacket(len); }

    // ---- players (the controllers' own natives are shadowed under Robolectric) ----

    public XmRealplayController native_xmGetRealplayController() { return controller(XmRealplayController.class); }
    public XmPlaybackController native_xmGetPlaybackController() { return controller(XmPlaybackController.class); }
    public XmFilePlayController native_xmGetFileplayController() { return controller(XmFilePlayController.class); }
    public XmPTZPlayController native_xmGetPTZPlayController() { return controller(XmPTZPlayController.class); }
}
