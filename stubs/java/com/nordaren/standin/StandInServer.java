// Stand-in for what the camera SDK's native part talks to and is not here: the cloud managing
// server (accounts, verification codes, cameras bound to accounts, shares, cloud orders that are
// never paid) and the phone's LAN. In memory, seeded from standin/seed.json on the classpath.
package com.nordaren.standin;

import com.nordaren.core.event.XmSysEventDistributor;
import com.nordaren.core.model.XmAccount;
import com.nordaren.core.model.XmBindInfo;
import com.nordaren.core.model.XmDevice;
import com.nordaren.core.model.XmDeviceBriefInfo;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.model.XmInvite;
import com.nordaren.core.model.XmMgrBaseConnect;
import com.nordaren.core.model.XmRenameDev;
import com.nordaren.core.model.XmSharedUserInfo;
import com.nordaren.core.model.XmSysDataDef;
import com.nordaren.core.model.xmAddUserREQ;
import com.nordaren.core.model.xmCode;
import com.nordaren.core.model.xmDeleteAccount;
import com.nordaren.core.model.xmVerifyAccountREQ;
import com.nordaren.core.util.StringUtil;
import com.nordaren.utils.HashUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class StandInServer {
    // Codes the app's error handlers check (LoginActivity, RegResetPswActivity, VerificationCodeActivity,
    // DeviceMonitor, AddDeviceByWiredConnectActivity, CloudPlayBackActivity).
    public static final int E_ACCOUNT_EXISTS = 101, E_NO_ACCOUNT = 102, E_PSW = 104, E_CODE = 800,
            E_CODE_NONE = 801, E_CODE_WRONG = 802, E_NOT_LOGIN = 1202, E_OFFLINE = 12005,
            E_PARAM = 14000, E_NO_DEVICE = 50001, E_NOT_ON_SERVER = 424, E_UNREACHABLE = 100007,
            E_NOT_FOUND = 100008, E_BOUND_OTHER = 100009, E_STATE = 500000, E_CREDENTIAL = 60002;

    static class Account {
        String user, hash, captcha;
        int id;
    }

    static final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    static final Map<Integer, StandInCamera> cameras = new LinkedHashMap<Integer, StandInCamera>();
    static final Map<Integer, StandInIot> iots = new LinkedHashMap<Integer, StandInIot>();
    static final Map<String, String> codes = new HashMap<String, String>();
    static final Map<String, String> wifi = new HashMap<String, String>();
    static final Random random = new Random();
    static final List<Integer> airkiss = new ArrayList<Integer>();
    static boolean airkissHeard;
    static final Charset UTF8 = Charset.forName("UTF-8");
    static final Charset RAW = Charset.forName("ISO-8859-1");
    static final ScheduledExecutorService later = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "standin-native");
        t.setDaemon(true);
        return t;
    });
    static Account session, iotSession;
    public static XmSysEventDistributor distributor;
    public static XmSysDataDef.XmIPCStatusCallback ipcCallback;
    static volatile XmErrInfo err = new XmErrInfo(0, 0, "");
    static String firmware, demoUser;
    static boolean mgrDown;
    /** The user whose login event waits until the SDK, holding the account, first fetches its devices. */
    static String loginEvent;
    public static String appVersion;
    static long mgrIp;
    static int ids = 10000, userIds = 100;

    static {
        reset();
    }

    /** Back to the seed data: every account, camera and IoT device as the data file gives them. */
    public static synchronized void reset() {
        accounts.clear();
        cameras.clear();
        iots.clear();
        codes.clear();
        wifi.clear();
        airkiss.clear();
        airkissHeard = mgrDown = false;
        loginEvent = null;
        session = iotSession = null;
        ids = 10000;
        userIds = 100;
        try {
            InputStream in = StandInServer.class.getClassLoader().getResourceAsStream("standin/seed.json");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
            load(new JSONObject(out.toString("UTF-8")));
        } catch (Exception e) {
            throw new RuntimeException("standin/seed.json", e);
        }
    }

    static void load(JSONObject s) throws Exception {
        for (JSONObject w : list(s, "wifi")) wifi.put(w.getString("ssid"), w.getString("psw"));
        firmware = s.optString("firmware");
        appVersion = s.optString("appVersion");
        JSONObject d = s.optJSONObject("demo");
        if (d != null) addAccount(demoUser = d.getString("user"), null, d);
        for (JSONObject a : list(s, "accounts")) addAccount(a.getString("user"), a.getString("psw"), a);
        for (JSONObject c : list(s, "lan")) camera(c).onLan = true;
        for (JSONObject c : list(s, "waiting")) {
            StandInCamera cam = camera(c);
            cam.waiting = true;
            cam.online = cam.registered = false;
        }
        for (JSONObject o : list(s, "iotWaiting")) iot(o).waiting = true;
    }

    static List<JSONObject> list(JSONObject o, String key) throws JSONException {
        List<JSONObject> l = new ArrayList<JSONObject>();
        JSONArray a = o.optJSONArray(key);
        for (int i = 0; a != null && i < a.length(); i++) l.add(a.getJSONObject(i));
        return l;
    }

    static StandInCamera camera(JSONObject o) throws Exception {
        StandInCamera c = new StandInCamera(++ids, o);
        cameras.put(c.id, c);
        return c;
    }

    static StandInIot iot(JSONObject o) {
        StandInIot d = new StandInIot(++ids, o);
        iots.put(d.id, d);
        return d;
    }

    static Account addAccount(String user, String psw, JSONObject o) throws Exception {
        Account a = new Account();
        a.user = user;
        a.hash = psw == null ? null : HashUtil.hash(psw);
        a.id = ++userIds;
        accounts.put(user, a);
        if (o != null) {
            for (JSONObject c : list(o, "cameras")) camera(c).owner = a.id;
            for (JSONObject c : list(o, "iot")) iot(c).owner = a.id;
        }
        return a;
    }

    // ---- plumbing shared by XmSysApi, the cameras and the player shadows ----

    /** Records a failure for native_getErrData and returns null. */
    public static <T> T fail(int errId, int code, String msg) { err = new XmErrInfo(errId, code, msg); return null; }
    public static boolean no(int errId, int code, String msg) { fail(errId, code, msg); return false; }
    public static XmErrInfo lastErr() { XmErrInfo e = err; return new XmErrInfo(e.errId, e.errCode, e.discribe); }

    /** Hands an event to the SDK's distributor on the calling thread, as the native layer does. */
    public static void post(int id, Object data) {
        XmSysEventDistributor d = distributor;
        if (d == null) return;
        XmSysEventDistributor.EventInfo e = new XmSysEventDistributor.EventInfo();
        e.eventId = id;
        e.eventData = data;
        d.postEvent(e);
    }

    public static void later(Runnable r, long ms) { later.schedule(r, ms, TimeUnit.MILLISECONDS); }

    /** Field-by-field copy (arrays cloned), so what the app holds never aliases stand-in state. */
    @SuppressWarnings("unchecked")
    public static <T> T copy(T o) {
        if (o == null || o instanceof Number || o instanceof String || o instanceof Boolean) return o;
        try {
            if (o.getClass().isArray()) {
                int n = Array.getLength(o);
                Object a = Array.newInstance(o.getClass().getComponentType(), n);
                for (int i = 0; i < n; i++) Array.set(a, i, copy(Array.get(o, i)));
                return (T) a;
            }
            java.lang.reflect.Constructor<?> k = o.getClass().getDeclaredConstructor();
            k.setAccessible(true);
            Object c = k.newInstance();
            for (Class<?> t = o.getClass(); t != Object.class; t = t.getSuperclass()) {
                for (Field f : t.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers())) continue;
                    f.setAccessible(true);
                    f.set(c, copy(f.get(o)));
                }
            }
            return (T) c;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static long time(String local) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(local).getTime() / 1000;
    }

    static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    static long ip(String dotted) {
        long v = 0;
        if (dotted != null && dotted.matches("\\d+\\.\\d+\\.\\d+\\.\\d+")) {
            for (String p : dotted.split("\\.")) v = (v << 8) | Integer.parseInt(p);
        }
        return v;
    }

    /** User names arrive URL-encoded (StringUtil.encode / normalize); accounts are kept by plain name. */
    static String user(String wire) { return wire == null ? "" : StringUtil.decode(wire).trim(); }
    static Account account(String wire) { return accounts.get(user(wire)); }
    static Account accountById(int id) { for (Account a : accounts.values()) if (a.id == id) return a; return null; }
    static String code() { return String.format("%06d", random.nextInt(1000000)); }

    /** The verification code the server last sent to this user (what the user reads in the SMS/mail). */
    public static synchronized String lastCode(String user) { return codes.get(user.trim()); }
    public static synchronized StandInCamera camera(int id) { return cameras.get(id); }

    public static synchronized StandInCamera camera(String uuid) {
        for (StandInCamera c : cameras.values()) if (c.uuid.equals(uuid)) return c;
        return null;
    }

    public static synchronized StandInIot iot(int id) { return iots.get(id); }

    public static synchronized int sessionUser() { return session == null ? 0 : session.id; }

    public static synchronized int iotBindState(StandInIot d) {
        return d.owner == 0 ? 0 : iotSession != null && d.owner == iotSession.id ? 1 : 2;
    }

    public static synchronized boolean iotUnbind(StandInIot d) {
        d.owner = 0;
        d.key = null;
        return true;
    }

    /** A camera the session may use (bound to its account, or on the LAN); optionally online. */
    public static synchronized StandInCamera dev(int errId, int id, boolean online) {
        StandInCamera c = cameras.get(id);
        if (c == null || !(c.onLan || session != null && c.sees(session.id))) return fail(errId, E_NO_DEVICE, "device not exist");
        if (online && !c.online) return fail(errId, E_OFFLINE, "device offline");
        return c;
    }

    // ---- server ----

    public static synchronized boolean init(String mgr) {
        if (mgr == null || mgr.isEmpty()) return no(100, E_PARAM, "no managing server address");
        mgrIp = ip(mgr);
        return true;
    }

    /** Type 2 connects straight to a camera on the LAN; otherwise the session signs in to the managing server. */
    public static synchronized boolean mgrConnect(XmMgrBaseConnect m) {
        if (m.getType() == 2) {
            StandInCamera c = cameras.get(m.getCameraId());
            return c != null && c.onLan && c.online && c.ip.equals(m.getIp()) || no(105, E_UNREACHABLE, "device not reachable on the LAN");
        }
        if (session == null) return no(105, E_NOT_LOGIN, "not login");
        if (mgrDown) return no(105, E_UNREACHABLE, "managing server unreachable");
        for (StandInCamera c : cameras.values()) {
            if (c.sees(session.id) && c.online && firmware.length() > 0 && !firmware.equals(c.version)) {
                XmInvite i = new XmInvite();
                i.setmDeviceId(c.id);
                i.setmSoftwareVersion(firmware);
                post(1008, i);
            }
        }
        return true;
    }

    /** The managing server goes away, dropping the session's connection (event 1001), or comes back. */
    public static synchronized void mgrReachable(boolean up) {
        boolean drop = !up && !mgrDown && session != null;
        mgrDown = !up;
        if (drop) post(1001, null);
    }

    // ---- accounts ----

    public static synchronized Boolean exists(String wire) { return account(wire) != null; }

    public static synchronized boolean sendCode(String wire) {
        if (user(wire).isEmpty()) return no(117, E_CODE, "no user name");
        codes.put(user(wire), code());
        return true;
    }

    public static synchronized Integer checkCode(String wire, String code) {
        String c = codes.get(user(wire));
        return c == null ? 1 : c.equals(code) ? 0 : 2;
    }

    static boolean useCode(int errId, String wire, String code) {
        int r = checkCode(wire, code);
        if (r != 0) return no(errId, r == 1 ? E_CODE_NONE : E_CODE_WRONG, "verify code");
        codes.remove(user(wire));
        return true;
    }

    public static synchronized boolean register(String wire, String psw, String code) throws Exception {
        if (account(wire) != null) return no(120, E_ACCOUNT_EXISTS, "account exists");
        if (!useCode(120, wire, code)) return false;
        addAccount(user(wire), psw, null);
        post(20020, wire);
        return true;
    }

    public static synchronized boolean resetPsw(int errId, String wire, String old, String code, String psw) {
        Account a = account(wire);
        if (a == null) return no(errId, E_NO_ACCOUNT, "account not exist");
        if (code == null && (a.hash == null || !a.hash.equals(HashUtil.hash(old)))) return no(errId, E_PSW, "password wrong");
        if (code != null && !useCode(errId, wire, code)) return false;
        a.hash = HashUtil.hash(psw);
        post(20019, wire);
        return true;
    }

    public static synchronized xmCode captcha(String wire, boolean forAccount, String pswHash) {
        Account a = account(wire);
        String c = code();
        if (forAccount) {
            if (a == null) return fail(0, E_NO_ACCOUNT, "account not exist");
            if (a.hash == null || !a.hash.equals(pswHash)) return fail(0, E_PSW, "password wrong");
            a.captcha = c;
        } else {
            if (a != null) return fail(0, E_ACCOUNT_EXISTS, "account exists");
            codes.put(user(wire), c);
        }
        xmCode x = new xmCode();
        x.setCode(c);
        return x;
    }

    public static synchronized boolean addUser(xmAddUserREQ r) throws Exception {
        String u = user(r.getUserName()), c = codes.get(u);
        if (accounts.containsKey(u)) return no(0, E_ACCOUNT_EXISTS, "account exists");
        if (c == null || !HashUtil.hash(r.getCode1() + c).equals(r.getCode2())) return no(0, c == null ? E_CODE_NONE : E_CODE_WRONG, "verify code");
        codes.remove(u);
        addAccount(u, null, null).hash = r.getCode1();
        return true;
    }

    public static synchronized boolean deleteAccount(xmDeleteAccount r) {
        Account a = account(r.getUserName());
        if (a == null) return no(0, E_NO_ACCOUNT, "account not exist");
        if (a.captcha == null || !HashUtil.hash(StringUtil.encode(a.user) + a.hash + a.captcha).equals(r.getCode())) return no(0, E_CODE_WRONG, "verify code");
        for (StandInCamera c : cameras.values()) {
            if (c.owner == a.id) {
                c.owner = 0;
                c.shares.clear();
            }
            c.shares.remove((Integer) a.id);
        }
        for (StandInIot d : iots.values()) if (d.owner == a.id) d.owner = 0;
        accounts.remove(a.user);
        if (iotSession == a) iotSession = null;
        return true;
    }

    public static synchronized XmAccount login(XmSysDataDef.XmLoginInfo i, boolean iot) {
        Account a = account(i.username);
        if (a == null) return fail(103, E_NO_ACCOUNT, "account not exist");
        if (a.hash == null || !a.hash.equals(HashUtil.hash(i.psw))) return fail(103, E_PSW, "password wrong");
        if (iot) {
            iotSession = a;
        } else {
            session = a;
            loginEvent = i.username;
        }
        return new XmAccount(i.username, i.psw, a.id, mgrIp, i.mTokenType);
    }

    public static synchronized XmAccount loginDemo() {
        Account a = demoUser == null ? null : accounts.get(demoUser);
        if (a == null) return fail(146, E_NO_ACCOUNT, "no demo account");
        session = a;
        XmAccount x = new XmAccount(a.user, "", a.id, mgrIp, 0);
        x.setDemo(true);
        return x;
    }

    /** The app's own logout: its event comes within the call (as for a local account), outside the server's lock. */
    public static boolean logout(boolean iot) {
        String u;
        synchronized (StandInServer.class) {
            if (iot || session == null) {
                if (iot) iotSession = null;
                return true;
            }
            u = StringUtil.encode(session.user);
            session = null;
            loginEvent = null;
        }
        post(20018, u);
        return true;
    }

    // ---- cameras of the account ----

    public static synchronized List<XmDevice> devices() {
        if (session == null) return fail(102, E_NOT_LOGIN, "not login");
        final String user = loginEvent;
        if (user != null) later(() -> post(20017, user), 0); // from the SDK's own thread
        loginEvent = null;
        List<XmDevice> l = new ArrayList<XmDevice>();
        for (StandInCamera c : cameras.values()) if (c.sees(session.id)) l.add(c.device(session.id));
        return l;
    }

    public static synchronized List<XmDeviceBriefInfo> briefs(String wireUser, boolean iot) {
        Account a = iot ? iotSession : session;
        if (a == null) return fail(102, E_NOT_LOGIN, "not login");
        List<XmDeviceBriefInfo> l = new ArrayList<XmDeviceBriefInfo>();
        for (Object o : iot ? iots.values() : cameras.values()) {
            int id = iot ? ((StandInIot) o).id : ((StandInCamera) o).id;
            int owner = iot ? ((StandInIot) o).owner : ((StandInCamera) o).owner;
            if (owner == a.id || !iot && ((StandInCamera) o).shares.contains(a.id)) {
                XmDeviceBriefInfo b = new XmDeviceBriefInfo();
                b.setmCameraId(id);
                b.setOwnerType(owner == a.id ? XmDevice.Owner : XmDevice.Share);
                l.add(b);
            }
        }
        return l;
    }

    public static synchronized boolean deleteDevice(int id, String uuid) {
        if (session == null) return no(143, E_NOT_LOGIN, "not login");
        StandInCamera c = cameras.get(id);
        if (c == null || !c.sees(session.id) || uuid != null && !uuid.equals(c.uuid)) return no(143, E_NO_DEVICE, "device not exist");
        if (c.owner == session.id) {
            c.owner = 0;
            c.shares.clear();
            c.keyHead = null;
        } else {
            c.shares.remove((Integer) session.id);
        }
        post(20014, id);
        return true;
    }

    public static synchronized StandInCamera owned(int errId, int id) {
        if (session == null) return fail(errId, E_NOT_LOGIN, "not login");
        StandInCamera c = cameras.get(id);
        return c != null && c.owner == session.id ? c : (StandInCamera) fail(errId, E_NO_DEVICE, "not the owner");
    }

    public static synchronized Integer share(int id, String wireUser, String psw, String wireTarget) {
        StandInCamera c = owned(141, id);
        if (c == null) return null;
        if (session.hash == null || !session.hash.equals(HashUtil.hash(psw))) return fail(141, E_PSW, "password wrong");
        Account t = account(wireTarget);
        if (t == null) return fail(141, E_NO_ACCOUNT, "account not exist");
        if (t == session) return fail(141, 416, "cannot share to yourself");
        if (!c.shares.contains(t.id)) c.shares.add(t.id);
        return t.id;
    }

    public static synchronized List<XmSharedUserInfo> sharedUsers(int id) {
        StandInCamera c = owned(152, id);
        if (c == null) return null;
        List<XmSharedUserInfo> l = new ArrayList<XmSharedUserInfo>();
        for (int uid : c.shares) {
            XmSharedUserInfo u = new XmSharedUserInfo();
            u.setUserid(uid);
            u.setUsername(StringUtil.encode(accountById(uid).user));
            l.add(u);
        }
        return l;
    }

    /** The owner drops a user from the share, or a user leaves a share of their own. */
    public static synchronized boolean unshare(int id, int userId) {
        StandInCamera c = session != null && session.id == userId ? dev(142, id, false) : owned(142, id);
        return c != null && (c.shares.remove((Integer) userId) || no(142, E_NO_ACCOUNT, "not shared to this user"));
    }

    public static synchronized boolean rename(int id, String name) {
        StandInCamera c = dev(137, id, false);
        if (c == null) return false;
        c.name = name;
        XmRenameDev r = new XmRenameDev();
        r.setCameraId(id);
        r.setNewName(name);
        post(20013, r);
        return true;
    }

    // ---- binding: Wi-Fi configuration, LAN, bind state ----

    static void ipcStatus(final String uuid) {
        final XmSysDataDef.XmIPCStatusCallback cb = ipcCallback;
        if (cb == null) return;
        later(() -> {
            for (int s = XmSysDataDef.XmIPCStatus.ConnectWifiSuc; s <= XmSysDataDef.XmIPCStatus.ConnectMgrSuc; s++) {
                XmSysDataDef.XmIPCStatus st = new XmSysDataDef.XmIPCStatus();
                st.mac = uuid;
                st.status = s;
                cb.onGetIPCStatus(st);
            }
        }, 300);
    }

    /** The cycle broadcast reaches every camera waiting for Wi-Fi; those given a network they can join come online. */
    public static synchronized boolean broadcast(XmSysDataDef.XmBroadcastInfo b) {
        if (b == null || b.ssid == null) return no(0, E_PARAM, "no ssid");
        String psw = wifi.get(b.ssid);
        if (wifi.isEmpty() || psw != null && psw.equals(b.psw)) {
            for (StandInCamera c : cameras.values()) {
                if (!c.waiting) continue;
                c.waiting = false;
                c.online = c.registered = c.onLan = true;
                c.ssid = b.ssid;
                c.keyHead = b.ssidBytes != null ? b.ssidBytes : b.ssid.getBytes();
                c.keyTail = String.valueOf(b.userid);
                ipcStatus(c.uuid);
            }
        }
        return true;
    }

    public static synchronized Object bindLan(String head, String uuid, String ip, XmSysDataDef.XmBroadcastInfo b) {
        StandInCamera c = camera(uuid);
        if (c == null || !c.onLan || !c.online || ip != null && !ip.equals(c.ip)) return fail(0, E_UNREACHABLE, "device not reachable on the LAN");
        c.registered = true;
        c.keyHead = head.getBytes();
        c.keyTail = String.valueOf(b == null ? 0 : b.userid);
        ipcStatus(c.uuid);
        return Boolean.TRUE;
    }

    public static synchronized String uuidByKey(byte[] key) {
        String k = new String(key, RAW).replaceAll("\u0000+$", "");
        for (StandInCamera c : cameras.values()) {
            if (c.registered && c.keyHead != null && k.startsWith(new String(c.keyHead, RAW)) && k.endsWith(c.keyTail)) return c.uuid;
        }
        return fail(0, E_NOT_FOUND, "no device reported with this key");
    }

    public static synchronized Integer bindState(String uuid) {
        StandInCamera c = camera(uuid);
        if (c == null || !c.registered) return fail(138, E_NOT_ON_SERVER, "device not on the server");
        return c.owner == 0 ? 0 : session != null && c.owner == session.id ? 1 : 2;
    }

    public static synchronized XmDevice bind(String uuid) {
        if (session == null) return fail(147, E_NOT_LOGIN, "not login");
        StandInCamera c = camera(uuid);
        if (c == null || !c.registered) return fail(147, E_NOT_ON_SERVER, "device not on the server");
        if (c.owner != 0 && c.owner != session.id) return fail(147, E_BOUND_OTHER, "device bound by another account");
        c.owner = session.id;
        post(20015, c.device(session.id));
        return c.device(session.id);
    }

    /** What a LAN search of the phone finds: the online cameras on its network. */
    public static synchronized List<XmDevice> searchLan() {
        List<XmDevice> l = new ArrayList<XmDevice>();
        for (StandInCamera c : cameras.values()) {
            if (!c.onLan || !c.online) continue;
            XmDevice d = c.device(0);
            d.setmOwnerType(3);
            l.add(d);
        }
        return l;
    }

    public static synchronized boolean syncLanTime(String text) {
        for (StandInCamera c : cameras.values()) if (c.onLan && c.online) c.lanTime = text;
        return true;
    }

    // ---- IoT server ----

    public static synchronized List<XmDevice> iotDevices() {
        if (iotSession == null) return fail(102, E_NOT_LOGIN, "not login");
        List<XmDevice> l = new ArrayList<XmDevice>();
        for (StandInIot d : iots.values()) if (d.owner == iotSession.id) l.add(d.device());
        return l;
    }

    public static synchronized StandInIot iot(String mac) {
        for (StandInIot d : iots.values()) if (d.mac.equalsIgnoreCase(mac)) return d;
        return null;
    }

    /** A device of the IoT account, optionally online. */
    public static synchronized StandInIot iotDev(int id, boolean online) {
        StandInIot d = iots.get(id);
        if (d == null || iotSession == null || d.owner != iotSession.id) return fail(0, E_NO_DEVICE, "device not exist");
        if (online && !d.online) return fail(0, E_OFFLINE, "device offline");
        return d;
    }

    /** The phone sits on a device's hotspot (AP mode) and hands it the Wi-Fi to join and the user. */
    public static synchronized boolean apBind(XmBindInfo b) {
        for (StandInIot d : iots.values()) {
            if (!d.waiting) continue;
            String psw = wifi.get(b.ssid);
            if (!wifi.isEmpty() && (psw == null || !psw.equals(b.password))) return true;
            d.waiting = false;
            d.online = true;
            d.key = md5(b.userId + b.ssid);
            return true;
        }
        return no(0, E_UNREACHABLE, "no device in AP mode");
    }

    public static synchronized String iotUuidByKey(String key) {
        for (StandInIot d : iots.values()) if (key != null && key.equals(d.key)) return d.mac;
        return fail(0, E_NOT_FOUND, "no device reported with this key");
    }

    public static synchronized Object iotBind(String mac) {
        StandInIot d = iot(mac);
        if (iotSession == null) return fail(0, E_NOT_LOGIN, "not login");
        if (d == null || d.key == null && d.owner == 0) return fail(0, E_NOT_ON_SERVER, "device not on the server");
        if (d.owner != 0 && d.owner != iotSession.id) return fail(0, E_BOUND_OTHER, "device bound by another account");
        d.owner = iotSession.id;
        return d;
    }

    /**
     * Quick (AirKiss) mode: the phone broadcasts the Wi-Fi name and password coded in packet
     * lengths ([nameLen, pswLen, bytes...] as native_genAirKissBindData makes them); a waiting
     * device hears them.
     */
    public static synchronized boolean airkissPacket(long len) {
        airkiss.add((int) len);
        int n = airkiss.size(), a = airkiss.get(0);
        if (n > 2 && n == 2 + a + airkiss.get(1)) {
            byte[] b = new byte[n - 2];
            for (int i = 2; i < n; i++) b[i - 2] = (byte) (int) airkiss.get(i);
            String psw = wifi.get(new String(b, 0, a, UTF8));
            airkissHeard = psw != null && psw.equals(new String(b, a, n - 2 - a, UTF8));
            airkiss.clear();
        }
        return true;
    }

    /** Then the phone broadcasts the key; a waiting device that heard the right Wi-Fi joins it and reports under that key. */
    public static synchronized boolean airkissKey(String key) {
        for (StandInIot d : iots.values()) {
            if (d.waiting && airkissHeard) {
                d.waiting = false;
                d.online = true;
                d.key = key;
            }
        }
        return true;
    }
}
