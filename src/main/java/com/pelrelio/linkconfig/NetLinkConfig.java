/*
 * Fetches a remote config over HTTPS, keeps parts of it in SharedPreferences and in memory, and
 * uses it to serve announcements, app and device logs, download links, bind-jump checks and built
 * URLs and query strings. One fetch posts to the InitAnnouncement endpoint on the region's primary
 * host and, if that gives nothing usable, on the other host, trying the primary key before the
 * backup key on each. A request that finds no cached data queues a ConfigReadyListener and starts
 * a fetch. When the fetch ends, onConfigUpdated fills the in-memory JSON and fires and clears
 * every queued listener. Hosts, version, message id and links saved by one fetch shape the next
 * request.
 */
package com.pelrelio.linkconfig;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.pelrelio.myutil.log.AppLog;
import com.nordaren.core.sys.XmSystemImpl;
import com.nordaren.utils.AppUtils;
import com.nordaren.utils.HttpsUtil;
import com.nordaren.utils.JsonUtil;
import com.nordaren.utils.KeyUtil;
import com.nordaren.utils.log.LogUtil;
import com.nordaren.utils.task.TaskExecutor;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class NetLinkConfig implements LinkConfig {

    /**
     * Guards every preference read and the commit in saveConfig. Being static, it is shared by all
     * instances.
     */
    public static final Object LOCK = new Object();
    /**
     * Built-in hosts used when no link_ip entry is saved or it fails to parse.
     */
    private static final String CN_DEF = "203.0.113.10:20443";
    private static final String ENG_DEF = "203.0.113.20";
    /**
     * msgLock guards msgJson, appLogJson and devLogJson, and listLock guards pendingCallbacks.
     * Where both are held together, msgLock is taken first.
     */
    private final Object msgLock = new Object();
    private final Object listLock = new Object();
    /**
     * Checked by fetchConfigAsync so a request made while a fetch runs joins it instead of
     * starting another.
     */
    TaskExecutor.TaskFuture updateTask;
    private String region;
    private Context appContext;
    private JSONObject msgJson;
    /**
     * Requests waiting for the running or next fetch. Each one fires once, then the list is
     * cleared in onConfigUpdated.
     */
    private ArrayList<ConfigReadyListener> pendingCallbacks = new ArrayList<ConfigReadyListener>();
    private JSONObject appLogJson;
    private JSONObject devLogJson;

    public NetLinkConfig(Context context, String region) {
        // Keeps the application context, so a short-lived context passed in is not held for this
        // object's lifetime.
        this.appContext = context.getApplicationContext();
        this.region = region;
    }

    private SharedPreferences getPreferences(Context context) {
        // The AppUtils.getSpSuffix value is appended to the name, so each suffix gets its own
        // separate config store.
        return context.getSharedPreferences(
                "__NotifyNetConfigSp__" + AppUtils.getSpSuffix(context),
                Context.MODE_PRIVATE);
    }

    @Override
    public String getManualUrl() {
        return buildHostUrl("https://%1$s/Phone/Show_AppManual", false);
    }

    private JSONObject queryBindJump(boolean isBackupKey, String devQuery, String cpId) {
        // The flag picks the alternate host through buildHostUrl. The key switch happens
        // separately, in buildAuthParams.
        String host = buildHostUrl("https://%1$s/Client/CheckAppAuthWithJump", isBackupKey);
        String param = buildAuthParams(devQuery, cpId, false);
        String body = HttpsUtil.postHttpsContent(host, param);
        JSONObject json = parseJsonResponse(body);
        // An empty reply, non-JSON, or a result outside the three accepted values counts as
        // failure and triggers one retry with the backup key on the same host.
        if (null == json) {
            param = buildAuthParams(devQuery, cpId, true);
            body = HttpsUtil.postHttpsContent(host, param);
            json = parseJsonResponse(body);
        }

        if (null != json) {
            AppLog.log("@queryBindJumpLink url:{} param:{} content:{}", host, param, body);
            return json;
        }

        return null;
    }

    @Override
    public void checkBindJump(String mac, final JumpCallback cb) {
        // cpId is read through AppUtils.getMetaDataString and sent as the prefix parameter, while
        // the mac argument is sent as mac.
        String cpId = AppUtils.getMetaDataString(appContext, "PW_CONFIG_SDK_IDENTIFIER_STRING");

        // Up to four posts: primary host with the primary then the backup key, then the alternate
        // host with the same two keys. The first accepted reply is used.
        JSONObject json = queryBindJump(false, mac, cpId);
        if (null == json) {
            json = queryBindJump(true, mac, cpId);
        }

        if (null != json) {
            String result;
            String cn;
            String en;
            try {
                // A missing jump field or a missing address field throws, and that is reported
                // through onError rather than as a partial result.
                result = json.getString("jump");
                cn = json.getString("jump_address_android_cn");
                en = json.getString("jump_address_android_en");
            } catch (Exception ex) {
                ex.printStackTrace();

                cb.onError();
                return;
            }
            // Any jump value other than exactly "disabled" means jump to the store, e.g. "enabled"
            // gives true.
            cb.onResult(!result.equals("disabled"), cn, en);
            return;
        }

        cb.onError();
    }

    private void dispatchAnnouncement(AnnouncementCallback cb, JSONObject json) {
        boolean status = false;
        String title = "";
        String content = "";
        // With a null json, no callback is made.
        if (null != json) {
            try {
                status = json.getBoolean("status");
                // content is re-parsed from the serialized object. If it is absent, title and
                // content stay empty while status keeps its parsed value.
                JSONObject subJson = JsonUtil.getJSONObject(json.toString(), "content");
                if (null != subJson) {
                    String subTitle = subJson.getString("title");
                    // Each literal occurrence of the text 0x0d is replaced with a CRLF pair.
                    content = subJson.getString("text").replace("0x0d", "\r\n");
                    title = subTitle;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                status = false;
                title = "";
                content = "";
            }

            if (null != cb) cb.onResult(status, title, content);
        }
    }

    private String fetchConfig(boolean isBackupKey) {
        final String host = buildHostUrl("https://%1$s/Client/InitAnnouncement", isBackupKey);
        // Primary key first. A non-JSON reply leads to one retry on the same host with the backup
        // key.
        String param = buildConfigParams(false);
        LogUtil.error("AAAAAAAAAAXmNotiNetConfig","asyncUpdateConfig url:" + host + " param:" + param);
        String content = HttpsUtil.postHttpsContent(host, param);
        LogUtil.error("AAAAAAAAAAXmNotiNetConfig","asyncUpdateConfig postHttpsContent:" + content);
        if (!isJson(content)) {
            param = buildConfigParams(true);
            content = HttpsUtil.postHttpsContent(host, param);
        }

        // Only a JSON reply is saved and returned. Any other non-empty reply becomes "", so
        // callers treat it as failure.
        if (!TextUtils.isEmpty(content)) {
            AppLog.log("@asyncUpdateConfig url:{} param:{} content:{}", host, param, content);
            if (isJson(content)) {
                saveConfig(content);
            } else {
                content = "";
            }
        }
        return content;
    }

    private void onConfigUpdated(String result) {
        AppLog.log("@checkDeviceUpgradeInfo onUpdatedAndNotify");
        // An empty result leaves the previous in-memory JSON as it was.
        if (!TextUtils.isEmpty(result)) {
            synchronized (msgLock) {
                AppLog.log("@checkDeviceUpgradeInfo mMsgJson set");
                msgJson = JsonUtil.getJSONObject(result, "msg");
                appLogJson = JsonUtil.getJSONObject(result, "applog");
                devLogJson = JsonUtil.getJSONObject(result, "devlog");
            }
        }

        //通知所有延时调用者
        synchronized (listLock) {
            AppLog.log("@checkDeviceUpgradeInfo notify");
            for (ConfigReadyListener listener : pendingCallbacks) {
                // available is true for any non-empty result, which fetchConfig returns only for a
                // saved JSON reply.
                if (TextUtils.isEmpty(result)) {
                    listener.onConfigReady(false);
                } else {
                    listener.onConfigReady(true);
                }
            }
            // Clearing after the loop makes each queued listener fire once. Later requests must
            // queue again.
            pendingCallbacks.clear();
        }
    }

    public boolean isJson(String result) {
        try {
            new JSONObject(result);
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    private JSONObject parseJsonResponse(String content) {
        if (TextUtils.isEmpty(content)) {
            return null;
        }

        try {
            JSONObject jsonObject = new JSONObject(content);
            if (jsonObject.getString("result").equals("unmatched")
                    || jsonObject.getString("result").equals("no_detection")
                    || jsonObject.getString("result").equals("success")
                    ) {
                return jsonObject;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    private void fetchConfigAsync() {
        // A request arriving during a running fetch has already queued its listener, so that fetch
        // serves it.
        if (null != updateTask && !updateTask.isDone()) {
            AppLog.log("@checkDeviceUpgradeInfo asyncUpdateConfig mUpdateTask already running");
            return;
        }

        updateTask = TaskExecutor.submit(new Runnable() {
            @Override
            public void run() {
                AppLog.log("@checkDeviceUpgradeInfo run==");
                String result = "";
                try {
                    // false targets the region's primary host and true the alternate one, each
                    // with its own key retry inside fetchConfig.
                    result = fetchConfig(false);
                    if(TextUtils.isEmpty(result)){
                        result = fetchConfig(true);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    AppLog.log("@checkDeviceUpgradeInfo exception==");
                    result = "";
                }

                // Cleared before notifying, so a request made from inside a listener is not turned
                // away as already running.
                updateTask = null;
                onConfigUpdated(result);
            }
        });
    }

    @Override
    public String buildDeviceQuery(DeviceInfo info) {
        if (null == info) return null;

        int deviceId = info.getId();
        String deviceName = info.getName();
        String deviceType = info.getDeviceType();
        String temp = XmSystemImpl.getInstance().getPurchaseDevType(deviceType);
        if (TextUtils.isEmpty(deviceType) && !TextUtils.isEmpty(temp)) {
            if (deviceType.length() > 5) {
                deviceType = deviceType.substring(5, deviceType.length());
            }
        } else {
            deviceType = temp;
        }
        int appId = info.getAppId();
        String language = getLanguage2();
        int pageSign = info.getPageSign();
        String region = info.getRegion();
        // Falls back to the backup key only when the primary one is empty. Nothing is sent here,
        // so there is no retry.
        String key = KeyUtil.getKey();
        if (TextUtils.isEmpty(key)) {
            key = KeyUtil.getBackupKey();
        }
        int online = info.getOnline();
        String mac = info.getMac();
        String devName = info.getDeviceName();

        // Raw offset in seconds, ignoring daylight saving. For example, UTC+8 gives 28800 and
        // UTC-5 gives -18000.
        String timezones = "" + (TimeZone.getDefault().getRawOffset() / 1000);
        // Only name and devicename are URL-encoded, with the platform default charset. deviceType,
        // region, key and mac go in as they are.
        String param = String.format("name=%1$s" + "&id=%2$s" + "&devicetype=%3$s" + "&app_id=%4$s" + "&l=%5$s" + "&pageSign=%6$s" + "&region=%7$s" + "&key=%8$s"
                        + "&online=%9$s" + "&zone=%10$s" + "&mac=%11$s" + "&devicename=%12$s",
                URLEncoder.encode(deviceName),
                "" + deviceId,
                deviceType,
                appId,
                language,
                pageSign,
                region,
                key,
                online,
                timezones, mac, URLEncoder.encode(devName));

        return param;
    }

    @Override
    public String getStoreIndexUrl(String key) {
        // key is compared with "sh" ignoring case, so "SH" picks the CN store host and anything
        // else picks the EN one. A null key throws NullPointerException.
        String host =
                key.toLowerCase().equals("sh") ?
                        String.format("https://" + "%1$s" + "/Index/Sto_index",
                                "paycn.store.example:20001") :
                        String.format("https://" + "%1$s" + "/Index/Sto_index",
                                "payen.store.example");
        return host;
    }

    /**
     * Reads the cached "link" JSON. When that cache is empty, no callback fires. An empty key
     * means "pelrelio", and an unknown key gives onUnavailable.
     */
    private void readDownloadLink(DownloadCallback cb, String key) {
        SharedPreferences pre = getPreferences(appContext);
        String link = "";
        synchronized (LOCK) {
            // The link object saved by saveConfig, from which the cn_/en_ pairs below are read.
            link = pre.getString("__notify_download_key__", "");
        }

        if (!TextUtils.isEmpty(link)) {
            if (TextUtils.isEmpty(key)) {
                key = "pelrelio";
            }
            String CNLink = "";
            String ENLink = "";
            try {
                JSONObject jsonObject = new JSONObject(link);
                if (key.equals("pelrelio")) {
                    CNLink = jsonObject.getString("cn_sm");
                    ENLink = jsonObject.getString("en_sm");
                } else if (key.equals("ipc360")) {
                    CNLink = jsonObject.getString("cn_360");
                    ENLink = jsonObject.getString("en_360");
                }
            } catch (Exception ex) {
                CNLink = "";
                ENLink = "";
            }

            if (null != cb) {
                if (TextUtils.isEmpty(CNLink) || TextUtils.isEmpty(ENLink)) {
                    cb.onUnavailable();
                } else {
                    cb.onLink(CNLink, ENLink);
                }
            }
        }
    }

    @Override
    public void fetchMessage(final AnnouncementCallback cb) {
        // Holding msgLock across the check and the queueing means onConfigUpdated cannot fill
        // msgJson and notify in between. The request is either served now or by the next
        // notification.
        synchronized (msgLock) {
            if (null != msgJson) {
                dispatchAnnouncement(cb, msgJson);
            } else {
                synchronized (listLock) {
                    pendingCallbacks.add(new ConfigReadyListener() {
                        @Override
                        public void onConfigReady(boolean available) {
                            if (available) {
                                // msgJson is read when the fetch ends, not when the request was
                                // made.
                                dispatchAnnouncement(cb, msgJson);
                            } else {
                                // A failed fetch goes to onUnavailable, which by default calls
                                // onError.
                                cb.onUnavailable();
                            }
                        }
                    });
                }
                fetchConfigAsync();
            }
        }
    }

    @Override
    public void fetchDownloadLink(final DownloadCallback cb) {
        fetchDownloadLinkFor(cb, "");
    }

    @Override
    public void fetchDownloadLinkFor(final DownloadCallback cb, final String key) {
        SharedPreferences pre = getPreferences(appContext);
        String link = "";
        synchronized (LOCK) {
            link = pre.getString("__notify_download_key__", "");
        }

        // Readiness is judged by the saved preference, not by memory, so links saved by an earlier
        // run are served at once without a fetch.
        if (TextUtils.isEmpty(link)) {
            synchronized (listLock) {
                pendingCallbacks.add(new ConfigReadyListener() {
                    @Override
                    public void onConfigReady(boolean available) {
                        if (available) {
                            readDownloadLink(cb, key);
                        } else {
                            cb.onUnavailable();
                        }
                    }
                });
            }
            fetchConfigAsync();
        } else {
            readDownloadLink(cb, key);
        }
    }

    /**
     * Returns the raw language code, unlike getLanguageCode, which maps zh to cn. buildDeviceQuery
     * sends this raw form.
     */
    private String getLanguage2() {
        String language = Locale.getDefault().getLanguage();
        LogUtil.debug("AAAAAEEEEE","language:" + language);
        return language;
    }

    public String buildAuthParams(String deviceQuery, String cpId, boolean isBackupKey) {
        String key = isBackupKey ? KeyUtil.getBackupKey() : KeyUtil.getKey();
        // deviceQuery is sent as mac and cpId as prefix, and neither is URL-encoded.
        String PARAM_CHECK_AUTH = "mac=%1$s"
                + "&prefix=%2$s"
                + "&key=%3$s";

        final String param = String.format(PARAM_CHECK_AUTH, deviceQuery, cpId, key);
        return param;
    }

    public String buildHostUrl(String PREFIX_FORMAT, boolean isBackupKey) {
        String cn = CN_DEF;
        String en = ENG_DEF;
        String link = "";
        SharedPreferences pre = getPreferences(appContext);
        // Holds the link_ip object from the last saved fetch, read for its webcn and weben hosts.
        synchronized (LOCK) {
            link = pre.getString("__notify_link_ip__", "");
        }
        if (!TextUtils.isEmpty(link)) {
            try {
                JSONObject jsonObject = new JSONObject(link);
                cn = jsonObject.getString("webcn");
                en = jsonObject.getString("weben");
            } catch (Exception e) {
                try {
                    pre.edit().putString("__notify_link_ip__", "").commit();
                } catch (Exception e1) {
                }
                cn = CN_DEF;
                en = ENG_DEF;
            }
        }

        String host;
        // Region cn uses the cn host first, and any other region uses the en host. isBackupKey
        // swaps to the other one: region "CN" with true gives the en host. A null region throws.
        if (region.toLowerCase().equals("cn")) {
            if (isBackupKey) {
                host = String.format(PREFIX_FORMAT, en);
            } else {
                host = String.format(PREFIX_FORMAT, cn);
            }
        } else {
            if (isBackupKey) {
                host = String.format(PREFIX_FORMAT, cn);
            } else {
                host = String.format(PREFIX_FORMAT, en);
            }
        }

        return host;
    }

    public String buildConfigParams(boolean isBackupKey) {
        SharedPreferences pre = getPreferences(appContext);
        String version = "";
        String mid = "";
        String key = isBackupKey ? KeyUtil.getBackupKey() : KeyUtil.getKey();
        synchronized (LOCK) {
            version = pre.getString("__notify_version__", "");
            mid = pre.getString("__notify_mid__", "");
        }

        // With nothing saved yet, version 0.0 and mid 0 are sent.
        if (TextUtils.isEmpty(version)) {
            version = "0.0";
        }
        if (TextUtils.isEmpty(mid)) {
            mid = "0";
        }
        String vendor = getLanguageCode();
        String param = String.format("lan=%1$s&mid=%2$s&version=%3$s&key=%4$s",
                vendor, mid, version, key);

        return param;
    }

    private void saveConfig(String json) {
        LogUtil.debug("AAAAAsaveConfigInSp","json:" + json);
        SharedPreferences pre = getPreferences(appContext);
        SharedPreferences.Editor editor = pre.edit();
        // Each part is stored only when present, so a reply without it keeps the previously saved
        // value.
        JSONObject jsonObject = JsonUtil.getJSONObject(json, "link_ip");
        if (null != jsonObject) {
            editor.putString("__notify_link_ip__", jsonObject.toString());
        }
        String version = JsonUtil.getString(json, "version");
        if (!TextUtils.isEmpty(version)) {
            editor.putString("__notify_version__", version);
        }

        jsonObject = JsonUtil.getJSONObject(json, "link");
        if (null != jsonObject) {
            editor.putString("__notify_download_key__", jsonObject.toString());
        }

        jsonObject = JsonUtil.getJSONObject(json, "msg");
        String mid = "";
        try {
            if (null != jsonObject) {
                // jsonObject now holds msg.content or null. A missing id throws, leaving mid
                // empty, so nothing is stored for it.
                jsonObject = JsonUtil.getJSONObject(jsonObject.toString(), "content");
                if (null != jsonObject) {
                    mid = jsonObject.getString("id");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (null != jsonObject && !TextUtils.isEmpty(mid)) {
            editor.putString("__notify_mid__", mid);
        }
        // Reads elsewhere take the same lock, so none of them overlaps this commit.
        synchronized (LOCK) {
            editor.commit();
        }
    }

    public static String getLanguageCode() {
        String language = Locale.getDefault().getLanguage();
        // Only zh is mapped, e.g. zh becomes cn while en stays en.
        if (language.equals("zh")) language = "cn";
        return language;
    }

    @Override
    public String getAppInfoQuery() {
        String param = String.format("appname=%1$s&lan=%2$s&key=%3$s",
                getAppType(),
                getLanguageCode(),  KeyUtil.getKey());
        // Posts synchronously to the manual URL only to test the primary key. The returned value
        // is always the parameter string, never the reply.
        String content = HttpsUtil.postHttpsContent(getManualUrl(), param);
        // An empty reply, or exactly "Permission denied", switches the returned string to the
        // backup key without posting again.
        if (TextUtils.isEmpty(content) || content.equals("Permission denied")) {
            param = String.format("appname=%1$s&lan=%2$s&key=%3$s",
                    getAppType(),
                    getLanguageCode(),  KeyUtil.getBackupKey());
        }

        return param;
    }

    public static String getAppType() {
        return "6";
    }

    @Override
    public String getStoreIntroUrl(String key) {
        String host =
                key.toLowerCase().equals("sh") ?
                        String.format("https://" + "%1$s" + "/Index/Sto_introduce", "paycn.store.example:20001") :
                        String.format("https://" + "%1$s" + "/Index/Sto_introduce", "payen.store.example");
        return host;
    }

    @Override
    public void fetchDevLog(final AnnouncementCallback cb) {
        AppLog.log("@checkDeviceUpgradeInfo 1");
        synchronized (msgLock) {
            AppLog.log("@checkDeviceUpgradeInfo {}", devLogJson);
            // Same queue-and-fetch pattern as fetchMessage, applied to the devlog object.
            if (null != devLogJson) {
                dispatchAnnouncement(cb, devLogJson);
            } else {
                synchronized (listLock) {
                    pendingCallbacks.add(new ConfigReadyListener() {
                        @Override
                        public void onConfigReady(boolean available) {
                            if (available) {
                                dispatchAnnouncement(cb, devLogJson);
                            } else {
                                cb.onUnavailable();
                            }
                        }
                    });
                }
                AppLog.log("@checkDeviceUpgradeInfo asyncUpdateConfig");
                fetchConfigAsync();
            }
        }
    }

    @Override
    public String getDefaultStoreIndexUrl() {
        // Same host choice as getStoreIndexUrl, but keyed on this object's region: cn in any
        // letter case picks the CN store host.
        String host =
                region.toLowerCase().equals("cn") ?
                        String.format("https://" + "%1$s" + "/Index/Sto_index",
                                "paycn.store.example:20001") :
                        String.format("https://" + "%1$s" + "/Index/Sto_index",
                                "payen.store.example");
        return host;
    }

    @Override
    public void fetchAppLog(final AnnouncementCallback cb) {
        synchronized (msgLock) {
            // Same pattern as fetchMessage, applied to the applog object.
            if (null != appLogJson) {
                dispatchAnnouncement(cb, appLogJson);
            } else {
                synchronized (listLock) {
                    pendingCallbacks.add(new ConfigReadyListener() {
                        @Override
                        public void onConfigReady(boolean available) {
                            if (available) {
                                dispatchAnnouncement(cb, appLogJson);
                            } else {
                                cb.onUnavailable();
                            }
                        }
                    });
                }
                fetchConfigAsync();
            }
        }
    }

    /**
     * Called once per queued request when a fetch ends, with true only when a JSON config was
     * received and saved.
     */
    private interface ConfigReadyListener {
        void onConfigReady(boolean available);
    }
}
