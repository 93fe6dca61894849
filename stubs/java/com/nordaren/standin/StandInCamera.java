// Stand-in for one IP camera the native SDK would reach over the network: it keeps its own
// settings (a value set is read back by the next get), its TF card with recordings and alarm
// pictures, firmware, Wi-Fi, talk, a picture of its view (a JPEG of one colour) and, with an
// order only a test gives it, its cloud storage.
package com.nordaren.standin;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.nordaren.core.model.XmAlarm;
import com.nordaren.core.model.XmAlarmFile;
import com.nordaren.core.model.XmAlarmInfo;
import com.nordaren.core.model.XmAllConfigInfo;
import com.nordaren.core.model.XmCloudCredentialInfo;
import com.nordaren.core.model.XmCloudeOrderInfo;
import com.nordaren.core.model.XmDevice;
import com.nordaren.core.model.XmEncryption;
import com.nordaren.core.model.XmFwParams;
import com.nordaren.core.model.XmInviteUpgradeAck;
import com.nordaren.core.model.XmIpcGuardInfo;
import com.nordaren.core.model.XmLedBright;
import com.nordaren.core.model.XmMotionParam;
import com.nordaren.core.model.XmRecordStorageLocation;
import com.nordaren.core.model.XmRecordTime;
import com.nordaren.core.model.XmRemoteFile;
import com.nordaren.core.model.XmTFCard;
import com.nordaren.core.model.XmTrackState;
import com.nordaren.core.model.XmVolume;
import com.nordaren.core.model.XmWifi;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class StandInCamera {
    static final int BYTES_PER_SEC = 64 * 1024, MB = 1024 * 1024;

    public final int id;
    public final String uuid;
    public String name, devPara, version, ip, ssid = "", lanTime, apPsw;
    /** The managing server the camera is registered on; empty means the session's own. */
    public String serverCode = "";
    public boolean online = true, onLan, waiting, registered = true, talking, cloudOn, fisheye;
    public long talkBytes;
    int owner, tfMb;
    final int color;
    final List<Integer> shares = new ArrayList<Integer>();
    byte[] keyHead;
    String keyTail;
    /** TF recordings {start second, length in seconds}; alarm times in seconds. */
    final List<long[]> records = new ArrayList<long[]>();
    final List<Long> alarms = new ArrayList<Long>();
    final Map<String, Object> cfg = new HashMap<String, Object>();
    XmVolume volume = new XmVolume();
    XmLedBright led = new XmLedBright();
    XmEncryption enc = new XmEncryption();
    String encPsw = "";
    int pan, tilt;
    private ScheduledFuture<?> upgrade;
    private final Map<String, byte[]> pictures = new HashMap<String, byte[]>();
    /** A paid cloud order {start, end, days kept}; only test code gives one (PaidOrder), the server sells none. */
    long[] order;
    /** The camera's cloud storage: objects by path; a day index not uploaded lists that day's recordings. */
    final Map<String, byte[]> cloud = new HashMap<String, byte[]>();
    static int recordIds;

    StandInCamera(int id, JSONObject o) throws Exception {
        this.id = id;
        uuid = o.getString("uuid");
        name = o.optString("name", uuid);
        devPara = o.optString("devPara");
        version = o.optString("version");
        ip = o.optString("ip");
        online = o.optBoolean("online", true);
        fisheye = o.optBoolean("fisheye");
        tfMb = o.optInt("tf");
        color = Color.parseColor(o.optString("color", "#808080"));
        JSONArray a = o.optJSONArray("records");
        for (int i = 0; a != null && i < a.length(); i++) {
            records.add(new long[]{StandInServer.time(a.getJSONArray(i).getString(0)), a.getJSONArray(i).getLong(1)});
        }
        a = o.optJSONArray("alarms");
        for (int i = 0; a != null && i < a.length(); i++) alarms.add(StandInServer.time(a.getString(i)));
        volume.setValues((1 << 11) - 1);
        volume.setTipvolume(80);
        volume.setIntercomvolume(80);
        volume.setMicvolume(80);
        led.setMode(1);
        led.setValue(50);
        led.setValues(new int[]{50});
        enc.setSecurityVersion(1);
        XmMotionParam m = new XmMotionParam();
        m.setEndTime(24);
        m.setDetectionSense(2);
        m.setRegion(new int[]{0, 0, 1280, 720, 1280, 720}); // the whole main-stream picture
        m.setPanoranic(0, 0, 0, 0);
        XmRecordTime rt = new XmRecordTime();
        rt.setEnd_time(24 * 3600);
        // One alarm record serves both alarm interfaces: state for the old one; for the newer one
        // mode 0 normal, 1 human shape, 3 fire (0 off, 1 with sound, 2 silent) and reserve1[0]
        // the fire sensitivity.
        XmAlarmInfo alarm = new XmAlarmInfo(1);
        alarm.setMode(new int[16]);
        alarm.getMode()[0] = 1;
        alarm.setReserve1(new int[]{2, 0, 0, 0});
        cfg.put("alarmSwitch", alarm);
        cfg.put("motion", m);
        cfg.put("recordTime", rt);
        cfg.put("location", new XmRecordStorageLocation());
        cfg.put("track", new XmTrackState());
        cfg.put("guard", new XmIpcGuardInfo());
        cfg.put("fw", new XmFwParams());
        cfg.put("zone", 0);
        cfg.put("lang", 1);
        cfg.put("install", 0);
    }

    public boolean sees(int userId) { return owner == userId || shares.contains(userId); }

    public synchronized XmDevice device(int userId) {
        XmDevice d = new XmDevice(id, uuid, name, devPara, StandInServer.mgrIp, 0);
        d.setmOwnerType(owner == userId ? XmDevice.Owner : XmDevice.Share);
        d.setmServerCode(serverCode);
        d.setmIpcIp(ip);
        d.setmIpcGateWay(ip.replaceAll("\\.\\d+$", ".1"));
        d.setmIpcSubMask("255.255.255.0");
        d.setmIpcTcpPort(8000);
        return d;
    }

    /** The camera comes online or drops off, and the server tells the app (events 1002 / 1003). */
    public void setOnline(boolean on) {
        synchronized (this) {
            if (online == on) return;
            online = on;
        }
        StandInServer.post(on ? 1002 : 1003, id);
    }

    /**
     * Something moved in front of the camera: it stores an alarm picture (and a clip) and reports
     * it to the signed-in account, with its clock's local time in seconds.
     */
    public XmAlarm alarm(int type) {
        long now = System.currentTimeMillis() / 1000;
        synchronized (this) {
            alarms.add(now);
            if (tfMb > 0) records.add(new long[]{now, 10});
        }
        XmAlarm a = new XmAlarm();
        a.setmCameraId(id);
        a.setmDeviceId(id);
        a.setmClientId(StandInServer.sessionUser());
        a.setmRecordId(++recordIds);
        a.setmAlarmType(type);
        a.setmBeginTime((int) (now + local(now)));
        a.setmEndTime((int) (now + local(now)) + 10);
        a.setmTfState(tfMb > 0 ? 1 : 0);
        StandInServer.post(1004, a);
        return a;
    }

    // ---- settings ----

    public synchronized <T> T get(String key) { return StandInServer.copy((T) cfg.get(key)); }

    public synchronized boolean set(String key, Object v) {
        if (v == null) return StandInServer.no(0, StandInServer.E_PARAM, "no value");
        cfg.put(key, StandInServer.copy(v));
        return true;
    }

    /** The state is always taken; a missing mode, or one starting 100, keeps the stored one; so does a reserve1 starting -1. */
    public synchronized boolean setAlarm(XmAlarmInfo a) {
        if (a == null) return set("alarmSwitch", null);
        XmAlarmInfo old = (XmAlarmInfo) cfg.get("alarmSwitch"), n = StandInServer.copy(a);
        if (n.getMode() == null || n.getMode()[0] == 100) n.setMode(old.getMode());
        if (n.getReserve1() == null || n.getReserve1()[0] == -1) n.setReserve1(old.getReserve1());
        return set("alarmSwitch", n);
    }

    public synchronized XmVolume volume(boolean extra) {
        XmVolume v = StandInServer.copy(volume);
        if (!extra) v.setValues(v.getValues() & ~XmVolume.ExtraType.FollowAlarm.mType);
        return v;
    }

    /** options says which switches and levels the request carries; the others stay. */
    public synchronized boolean setVolume(XmVolume v) {
        int o = v.getOptions();
        volume.setValues(volume.getValues() & ~o | v.getValues() & o);
        if ((o & XmVolume.VolumeValueType.TipVolume.mType) != 0) volume.setTipvolume(v.getTipvolume());
        if ((o & XmVolume.VolumeValueType.IntercomVolume.mType) != 0) volume.setIntercomvolume(v.getIntercomvolume());
        if ((o & XmVolume.VolumeValueType.MicVolume.mType) != 0) volume.setMicvolume(v.getMicvolume());
        return true;
    }

    public synchronized XmLedBright led(boolean withValues) {
        XmLedBright l = StandInServer.copy(led);
        if (!withValues) l.setValues(null);
        return l;
    }

    public synchronized boolean setLed(XmLedBright l) {
        led = StandInServer.copy(l);
        if (l.getValues() != null && l.getValues().length > 0) led.setValue(l.getValues()[0]);
        return true;
    }

    public synchronized boolean ctrlBright(int value, int mode) {
        led.setValue(value);
        led.setMode(mode);
        if (led.getValues() != null && led.getValues().length > 0) led.getValues()[0] = value;
        return true;
    }

    public synchronized XmEncryption encryption() { return StandInServer.copy(enc); }

    /** A custom password (level 2) must be given as the old one to change it. */
    public synchronized boolean setEncryption(XmEncryption e, String old, String psw) {
        if (enc.getLevel() == 2 && encPsw.length() > 0 && !encPsw.equals(old)) return StandInServer.no(168, 100004, "custom password wrong");
        enc = StandInServer.copy(e);
        encPsw = e.getLevel() == 0 || psw == null ? "" : psw;
        return true;
    }

    public synchronized XmWifi wifi() {
        XmWifi w = new XmWifi();
        // "<firmware>_<model>(<build>)"; signal in bars 0..5; the IP packed low byte first
        w.setVersion(version + "_" + devPara + "(1)");
        w.setCurrentssid(ssid);
        w.setWifiDb(4);
        w.setLocalIp(Integer.reverseBytes((int) StandInServer.ip(ip)));
        w.setMac(uuid);
        return w;
    }

    public synchronized XmAllConfigInfo allConfig() {
        XmAllConfigInfo a = new XmAllConfigInfo();
        a.setWifi(wifi());
        a.setVersion(version);
        a.setVolume(volume(true));
        a.setBreathlightSwitch((volume.getValues() & XmVolume.TipVolumeType.BreathLightState.mType) != 0);
        a.setTfCard(tfCards());
        a.setLedMode(led.getMode());
        a.setBrightness(led.getValue());
        a.setEncryption(encryption());
        a.setAlarmSwitch(this.<XmAlarmInfo>get("alarmSwitch"));
        a.setSwitchAlarm(this.<XmAlarmInfo>get("alarmSwitch"));
        a.setMotionParam(this.<XmMotionParam>get("motion"));
        a.setLocation(this.<XmRecordStorageLocation>get("location"));
        a.setmTrackState(this.<XmTrackState>get("track"));
        a.setFwParams(this.<XmFwParams>get("fw"));
        a.setZoneType(this.<Integer>get("zone"));
        a.setLanguageType(this.<Integer>get("lang"));
        a.setInstallState(this.<Integer>get("install"));
        return a;
    }

    static long local(long sec) { return TimeZone.getDefault().getOffset(sec * 1000) / 1000; }

    public synchronized XmCloudeOrderInfo cloudOrder(int userId) {
        XmCloudeOrderInfo o = new XmCloudeOrderInfo();
        o.setUser_id(userId);
        o.setDevice_id(id);
        o.setCloud_enable_state(cloudOn);
        o.setStorage_mode(this.<XmRecordStorageLocation>get("location").getMode());
        o.setConfig("");
        if (order != null) {
            o.setCloud_provider_id(1);
            o.setOrder_start_time((int) order[0]);
            o.setOrder_end_time((int) order[1]);
            o.setConfig("1|" + order[2] + "|0");
        }
        return o;
    }

    // ---- cloud storage (only with an order) ----

    /** Test hook: a recording the camera made (and put in the cloud) from start, secs long. */
    public synchronized void record(long start, int secs) { records.add(new long[]{start, secs}); }

    /** Test hook: the cloud object whose path ends so, or null. */
    public synchronized byte[] cloudFile(String suffix) {
        for (Map.Entry<String, byte[]> e : cloud.entrySet()) if (e.getKey().endsWith(suffix)) return e.getValue();
        return null;
    }

    boolean paid() { return order != null && order[1] > System.currentTimeMillis() / 1000; }

    public synchronized XmCloudCredentialInfo credential(int userId) {
        if (!paid()) return StandInServer.fail(144, StandInServer.E_CREDENTIAL, "no cloud storage order");
        long now = System.currentTimeMillis() / 1000;
        XmCloudCredentialInfo c = new XmCloudCredentialInfo();
        c.setDevice_id(id);
        c.setUser_id(userId);
        c.setCloud_provider_id(1);
        c.setAws_file_path("standin-cloud/" + uuid);
        c.setAccess_key_id("key-" + uuid);
        c.setSecret_access_key("secret-" + uuid);
        c.setSession_token("token-" + now);
        c.setHost("cloud.standin");
        c.setRegion("local");
        c.setServer("standin");
        c.setEffective_video_start_time((int) (now - order[2] * 86400));
        c.setEffective_video_end_time((int) order[1]);
        c.setCredential_lose_time((int) now + 3600);
        return c;
    }

    /** 0 written to local, -2 credential refused, -3 no such object, -1 local write failed. */
    public synchronized int cloudDownload(String src, String local, String keyId) {
        if (!paid() || !("key-" + uuid).equals(keyId)) return cloudFail(-2, StandInServer.E_CREDENTIAL, "credential refused");
        byte[] b = cloud.get(src);
        java.util.regex.Matcher day = java.util.regex.Pattern.compile("(\\d{8})\\.index$").matcher(src);
        if (b == null && day.find()) {
            StringBuilder sb = new StringBuilder();
            try {
                long start = new SimpleDateFormat("yyyyMMdd").parse(day.group(1)).getTime() / 1000;
                for (long[] r : records) if (r[0] < start + 86400 && r[0] + r[1] > start) sb.append(r[0]).append(' ').append(r[0] + r[1]).append('\n');
            } catch (Exception e) {
                return cloudFail(-3, 60001, "no such object");
            }
            b = sb.toString().getBytes();
        }
        java.util.regex.Matcher clip = java.util.regex.Pattern.compile("_(\\d{8}_\\d{2}_\\d{2}_\\d{2})\\.mp4$").matcher(src);
        try {
            // a recording's clip, named by its start (cloudName): a few frames of the picture
            if (b == null && clip.find() && record(new SimpleDateFormat("yyyyMMdd_HH_mm_ss").parse(clip.group(1)).getTime() / 1000) != null) {
                ByteArrayOutputStream o = new ByteArrayOutputStream();
                for (int i = 0; i < 10; i++) o.write(jpeg(640, 360));
                b = o.toByteArray();
            }
        } catch (Exception e) {
            b = null;
        }
        if (b == null) return cloudFail(-3, 60001, "no such object");
        return write(local, b) ? 0 : cloudFail(-1, 600010, "cannot write " + local);
    }

    public synchronized int cloudUpload(String src, String local, String keyId) {
        if (!paid() || !("key-" + uuid).equals(keyId)) return cloudFail(-2, StandInServer.E_CREDENTIAL, "credential refused");
        try {
            cloud.put(src, java.nio.file.Files.readAllBytes(new File(local).toPath()));
            return 0;
        } catch (Exception e) {
            return cloudFail(-1, 600010, "cannot read " + local);
        }
    }

    static int cloudFail(int r, int code, String msg) {
        StandInServer.fail(188, code, msg);
        return r;
    }

    /** Cuts start..end (seconds) out of the recordings a day index lists. */
    public static boolean cutIndex(long start, long end, String path) {
        List<XmAlarmFile> l = readIndex(path);
        if (l == null) return false;
        StringBuilder sb = new StringBuilder();
        for (XmAlarmFile f : l) {
            if (f.getStartTime() < start) sb.append(f.getStartTime()).append(' ').append(Math.min(f.getEndTime(), start)).append('\n');
            if (f.getEndTime() > end) sb.append(Math.max(f.getStartTime(), end)).append(' ').append(f.getEndTime()).append('\n');
        }
        return write(path, sb.toString().getBytes());
    }

    // ---- TF card ----

    public synchronized List<XmTFCard> tfCards() {
        List<XmTFCard> l = new ArrayList<XmTFCard>();
        if (tfMb <= 0) return l;
        long used = 0;
        for (long[] r : records) used += r[1] * BYTES_PER_SEC;
        l.add(card(0, tfMb * 9 / 10, tfMb * 9 / 10 - (int) (used / MB)));
        l.add(card(1, tfMb / 10, tfMb / 10 - alarms.size() / 10));
        return l;
    }

    static XmTFCard card(int part, int total, int remain) {
        XmTFCard c = new XmTFCard();
        c.setPartNum(part);
        c.setTotalSpace(total);
        c.setRemainSpace(remain);
        return c;
    }

    public synchronized boolean format() {
        if (tfMb <= 0) return StandInServer.no(171, StandInServer.E_STATE, "no TF card");
        records.clear();
        alarms.clear();
        return true;
    }

    public synchronized List<XmRemoteFile> files(long from, long to) {
        List<XmRemoteFile> l = new ArrayList<XmRemoteFile>();
        for (long[] r : records) {
            if (r[0] < to && r[0] + r[1] > from) {
                XmRemoteFile f = new XmRemoteFile();
                String n = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(r[0] * 1000)) + ".mp4";
                f.setFileName(n);
                f.setFilePath("/tfcard/record/" + n);
                f.setStartTime(StandInPlay.time(r[0]));
                f.setEndTime(StandInPlay.time(r[0] + r[1]));
                f.setFileSize((int) (r[1] * BYTES_PER_SEC));
                l.add(f);
            }
        }
        return l;
    }

    public synchronized long[] record(long at) { for (long[] r : records) if (at >= r[0] && at < r[0] + r[1]) return r; return null; }

    /** Writes the day's recording index ("start end" seconds per line) where the app asked. */
    public synchronized boolean writeIndex(long dayStart, String path) {
        if (tfMb <= 0) return StandInServer.no(101, StandInServer.E_STATE, "no TF card");
        try {
            File f = new File(path);
            if (f.getParentFile() != null) f.getParentFile().mkdirs();
            FileWriter w = new FileWriter(f);
            for (long[] r : records) if (r[0] < dayStart + 86400 && r[0] + r[1] > dayStart) w.write(r[0] + " " + (r[0] + r[1]) + "\n");
            w.close();
            return true;
        } catch (Exception e) {
            return StandInServer.no(101, 600010, "cannot write " + path);
        }
    }

    /** The cloud name of the recording starting at start (seconds). */
    public static String cloudName(long start) {
        return "rec_" + new SimpleDateFormat("yyyyMMdd_HH_mm_ss").format(new Date(start * 1000)) + ".mp4";
    }

    public static List<XmAlarmFile> readIndex(String path) {
        List<XmAlarmFile> l = new ArrayList<XmAlarmFile>();
        try {
            BufferedReader r = new BufferedReader(new FileReader(path));
            for (String s; (s = r.readLine()) != null; ) {
                String[] p = s.trim().split(" ");
                if (p.length < 2) continue;
                XmAlarmFile a = new XmAlarmFile();
                a.setStartTime(Integer.parseInt(p[0]));
                a.setEndTime(Integer.parseInt(p[1]));
                l.add(a);
            }
            r.close();
        } catch (Exception e) {
            return StandInServer.fail(101, StandInServer.E_PARAM, "no index file " + path);
        }
        return l;
    }

    /** 1 written, 0 no such alarm picture, 2 no TF card. */
    public synchronized int alarmPicture(String path, XmAlarm a) {
        if (tfMb <= 0) return 2;
        if (!alarms.contains(a.getmBeginTime() - local(a.getmBeginTime()))) return 0;
        if (write(path, enc.getLevel() == 2 ? StandInPlay.lock(jpeg(640, 360), encPsw) : jpeg(640, 360))) return 1;
        StandInServer.fail(121, 600010, "cannot write " + path);
        return -1;
    }

    // ---- picture ----

    /** What the camera sees, as a JPEG of its colour. */
    public synchronized byte[] jpeg(int w, int h) {
        if (w <= 0 || h <= 0) {
            w = 640;
            h = 360;
        }
        String k = w + "x" + h;
        byte[] b = pictures.get(k);
        if (b == null) pictures.put(k, b = jpeg(color, w, h));
        return b;
    }

    static byte[] jpeg(int color, int w, int h) {
        int[] px = new int[w * h];
        Arrays.fill(px, color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    public static boolean write(String path, byte[] data) {
        try {
            File f = new File(path);
            if (f.getParentFile() != null) f.getParentFile().mkdirs();
            FileOutputStream o = new FileOutputStream(f);
            o.write(data);
            o.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** The tail the camera appends to its pictures: where it points. */
    public synchronized byte[] tail() { return ("PTZ:" + pan + "," + tilt).getBytes(); }

    /** Turns the pan-tilt head to a point, or by an offset. */
    public synchronized boolean move(int x, int y, boolean by) {
        pan = by ? pan + x : x;
        tilt = by ? tilt + y : y;
        return true;
    }

    // ---- maintenance ----

    public boolean reboot() {
        setOnline(false);
        StandInServer.later(() -> setOnline(true), 1000);
        return true;
    }

    /** Downloads and flashes the firmware, reporting progress through event 1009. */
    public synchronized boolean startUpgrade(String path) {
        if (upgrade != null) return StandInServer.no(148, 500001, "already upgrading");
        if (path == null || path.isEmpty()) return StandInServer.no(148, StandInServer.E_PARAM, "no firmware");
        final int[] pos = {0};
        upgrade = StandInServer.later.scheduleAtFixedRate(() -> {
            pos[0] += 20;
            if (pos[0] >= 100) {
                synchronized (StandInCamera.this) {
                    version = StandInServer.firmware;
                    upgrade.cancel(false);
                    upgrade = null;
                }
            }
            StandInServer.post(1009, ack(pos[0] < 100 ? 1000 : 1002, pos[0]));
        }, 200, 200, TimeUnit.MILLISECONDS);
        return true;
    }

    public synchronized boolean stopUpgrade() {
        if (upgrade == null) return StandInServer.no(149, StandInServer.E_STATE, "not upgrading");
        upgrade.cancel(false);
        upgrade = null;
        return true;
    }

    public XmInviteUpgradeAck ack(int cmd, int pos) {
        XmInviteUpgradeAck a = new XmInviteUpgradeAck();
        a.setmCmd(cmd);
        a.setmCameraId(id);
        a.setmDownpos(pos);
        return a;
    }
}
