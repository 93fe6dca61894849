/*
 * Fetches network configuration from a remote init endpoint, caches each section in app-private
 * SharedPreferences, and answers lookups from that cache. init records the context and, when the
 * country changes, submits an update to TaskExecutor that tries the primary host and then the
 * alternate. Every getter reads this.context, and the domain lookup also reads this.country, so
 * init must run first. The commit of a saved batch and every cache read synchronise on one static
 * lock. Bind checks use the same URL building but return a three-way result and store nothing.
 */
package com.nordaren.core.netconfig;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.nordaren.core.log.Logger2;
import com.nordaren.core.model.XmPanoEx;
import com.nordaren.core.sys.StringIntPair;
import com.nordaren.utils.AppUtils;
import com.nordaren.utils.AuthKeyUtils;
import com.nordaren.utils.HexCodec;
import com.nordaren.utils.HttpsUtils;
import com.nordaren.utils.JsonUtils;
import com.nordaren.utils.log.LogUtil;
import com.nordaren.utils.task.TaskExecutor;

import org.json.JSONArray;
import org.json.JSONObject;

public class SharedPrefConfigStore implements ConfigStore {
    /**
     * Future of the most recent update submitted by scheduleConfigUpdate; each new submit replaces
     * it.
     */
    TaskExecutor.TaskFuture asyncTask;
    private Context context;
    private String country;
    private Logger2 listener;
    private int maxRetries = 3;
    private int minRetries = 1;
    /**
     * Static, so every instance shares it: it orders the commit in saveConfig against all the
     * getters and getNetConfigUrl.
     */
    public static final Object lock = new Object();

    /**
     * The prefs file name is a fixed prefix plus the app tag, so apps with different tags keep
     * separate caches. Mode 0 is private.
     */
    private SharedPreferences getPrefs(Context context) {
        String id = AppUtils.getAppTag(context);
        return context.getSharedPreferences("__XM_SDK_SP" + id, 0);
    }

    /**
     * Returns true only when a JSON object came back and was saved. The ntpIp flag picks the host
     * through getNetConfigUrl. The first post uses the normal key; if the reply is not a JSON
     * object, the same URL is posted once more with the ntp key. Exceptions are swallowed and give
     * false.
     */
    private boolean updateConfig(boolean ntpIp, String country) {
        boolean r = false;
        try {
            String url = getNetConfigUrl(ntpIp, "https://%1$s/Client/Initconfig", country);
            String param = buildVersionParam(country, false);
            LogUtil.error("AAAAAXmNetConfig", "asyncUpdateConfig url:" + url + " param:" + param);
            String content = HttpsUtils.postHttpsContent(url, param);
            LogUtil.error("AAAAAXmNetConfig", "asyncUpdateConfig postHttpsContent:" + content);
            // A null or empty reply also counts as not an object here, so it triggers the ntp-key
            // retry.
            if (!isJsonObject(content)) {
                param = buildVersionParam(country, true);
                content = HttpsUtils.postHttpsContent(url, param);
            }
            // A non-empty reply is logged to the listener even when it is not a JSON object, but
            // only an object gets saved.
            if (!TextUtils.isEmpty(content)) {
                if (this.listener != null) {
                    this.listener.log("@asyncUpdateConfig url:{} param:{} content:{}", url, param, content);
                }
                if (isJsonObject(content)) {
                    saveConfig(content, country);
                    r = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return r;
    }

    /**
     * Asks the bind endpoint whether this mac and prefix are allowed. As in updateConfig, ntpIp
     * selects the host, and the second post switches to the ntp key only when parseBindResult
     * rejects the first reply. Returns true for success or no_detection, false for unmatched, and
     * null when neither reply has a recognised result.
     */
    private Boolean checkBindWithJump(boolean ntpIp, String mac, String prefix) {
        Integer bindRet = null;
        String url = getNetConfigUrl(ntpIp, "https://%1$s/Client/CheckAppAuthWithJump", this.country);
        String params = buildBindParams(mac, prefix, false);
        String json = HttpsUtils.postHttpsContent(url, params);
        LogUtil.error("BindFunc", "===postHttpsContent after!!=== url:" + url + " param:" + params + " content:" + json);
        if (this.listener != null) {
            this.listener.log("@checkBindWithJump url:{} param:{} content:{}", url, params, json);
        }
        JSONObject jo = parseBindResult(json);
        if (jo == null) {
            params = buildBindParams(mac, prefix, true);
            json = HttpsUtils.postHttpsContent(url, params);
            LogUtil.error("BindFunc", "===checkBindWithJump ntp postHttpsContent　url " + url + " param:" + params + " content:" + json);
            jo = parseBindResult(json);
        }
        if (jo != null) {
            try {
                String res = jo.getString("result");
                if (res.equals("unmatched")) {
                    bindRet = 1;
                } else if (res.equals("no_detection")) {
                    bindRet = 2;
                } else if (res.equals("success")) {
                    bindRet = 0;
                }
                if (bindRet != null) {
                    // "success" and "no_detection" both count as allowed
                    Boolean isBindRet = Boolean.valueOf(bindRet.intValue() == 0 || bindRet.intValue() == 2);
                    return isBindRet;
                }
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    /**
     * Copies each recognised section of the reply into one editor: camera types, lens config,
     * model pairs, server IPs, domain, version, network types and IoT IPs. Sections missing from
     * the reply are left alone, so their earlier cached values survive.
     */
    private void saveConfig(String json, String country) {
        LogUtil.debug("XmNetConfigAAAAA", "saveConfigInSp json:" + json + ",country:" + country);
        Context context = this.context;
        SharedPreferences.Editor sp = getPrefs(context).edit();
        JSONArray typeA = JsonUtils.getJsonArray(json, "camera_type");
        if (typeA != null) {
            sp.putString("__XM_SDK_CAMERATYPE_SP", typeA.toString());
        }
        JSONArray panoA = JsonUtils.getJsonArray(json, "lens_config");
        if (panoA != null) {
            sp.putString("__XM_SDK_PANOEX_SP", panoA.toString());
            if (this.listener != null) {
                this.listener.log("@saveConfigInSp lens_config:{} ", panoA.toString());
            }
        }
        JSONArray modelA = JsonUtils.getJsonArray(json, "func_down_pps");
        if (modelA != null) {
            sp.putString("__XM_SDK_MODel_SP", modelA.toString());
            if (this.listener != null) {
                this.listener.log("@saveConfigInSp func_down_pps:{} ", modelA.toString());
            }
        }
        JSONObject ips = JsonUtils.getJsonObject(json, "server_ip");
        if (ips != null) {
            LogUtil.debug("XmNetConfig", "xmReLocateCountry saveConfigInSp IPS:" + ips.toString());
            sp.putString("__XM_SDK_IP_SP", ips.toString());
            if (this.listener != null) {
                this.listener.log("@saveConfigInSp server_ip:{} ", ips.toString());
            }
        }
        String serverCode = JsonUtils.getString(json, "domain");
        if (!TextUtils.isEmpty(serverCode)) {
            LogUtil.error("XmNetConfig", "saveConfigInSp serverCode:" + serverCode + " country:" + country);
            // The domain is keyed by the uppercased country, the same key getServerDomain builds.
            // For example, country cn is stored under a key ending in CN.
            sp.putString("__XM_SDK_SERVER_SP__" + country.toUpperCase(), serverCode);
            if (this.listener != null) {
                this.listener.log("@saveConfigInSp country:{} domain:{} ", country, serverCode);
            }
        }
        String version = JsonUtils.getString(json, "version");
        if (!TextUtils.isEmpty(version)) {
            // The cached version is sent back by buildVersionParam on the next update request.
            sp.putString("__XM_SDK_VERSION_SP", version);
            if (this.listener != null) {
                this.listener.log("@saveConfigInSp version:{} ", version);
            }
        }
        JSONObject netTypeJo = JsonUtils.getJsonObject(json, "net_type");
        if (netTypeJo != null) {
            sp.putString("__XM_SDK_NETTYPE_SP", netTypeJo.toString());
            LogUtil.debug("AAAAA", "save netType:" + netTypeJo.toString());
        }
        JSONObject ips2 = JsonUtils.getJsonObject(json, "IOT_server_ip");
        if (ips2 != null) {
            sp.putString("__XM_SDK_IOT_IP_SP", ips2.toString());
            LogUtil.debug("AAAAA", "save IOT_server_ip:" + ips2.toString());
        }
        // The commit happens under the shared lock, so getters don't read while this batch is
        // being written.
        synchronized (lock) {
            sp.commit();
        }
    }

    /**
     * Accepts a reply only when it parses and its result is unmatched, no_detection or success.
     * Empty text, bad JSON, a missing result field or any other value gives null, which makes
     * checkBindWithJump retry with the ntp key.
     */
    private JSONObject parseBindResult(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            LogUtil.error("CheckBind", "@checkBindJumpContent " + json);
            JSONObject jo = new JSONObject(json);
            if (!jo.getString("result").equals("unmatched") && !jo.getString("result").equals("no_detection") && !jo.getString("result").equals("success")) {
                return null;
            }
            return jo;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Tries the primary host first and the alternate (ntpIp true) only if the first attempt saved
     * nothing.
     */
    private void scheduleConfigUpdate(final String country) {
        this.asyncTask = TaskExecutor.submit(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                if (!SharedPrefConfigStore.this.updateConfig(false, country)) {
                    SharedPrefConfigStore.this.updateConfig(true, country);
                }
            }
        });
    }

    /**
     * Uses the primary host only. Null means neither the normal-key reply nor the ntp-key reply
     * had a recognised result, which is distinct from false for unmatched.
     */
    public Boolean checkBind(String mac, String prefix) {
        return checkBindWithJump(false, mac, prefix);
    }

    @Override // com.nordaren.core.netconfig.ConfigStore
    public String getServerDomain() {
        // Reads the domain saved for the current country. It stays empty until an update for that
        // country has saved one.
        SharedPreferences sp = getPrefs(this.context);
        synchronized (lock) {
            return sp.getString("__XM_SDK_SERVER_SP__" + this.country.toUpperCase(), "");
        }
    }

    @Override // com.nordaren.core.netconfig.ConfigStore
    public String getServerIp(String ctyCode) {
        SharedPreferences sp = getPrefs(this.context);
        synchronized (lock) {
            String str = sp.getString("__XM_SDK_IP_SP", "");
            LogUtil.debug("netconMImpl", "xmReLocateCountry getServerIp serverIpstr" + str);
            if (!TextUtils.isEmpty(str)) {
                try {
                    JSONObject ips = new JSONObject(str);
                    return ips.getString(ctyCode.toLowerCase());
                } catch (Exception e) {
                }
            }
            return "";
        }
    }

    public String buildBindParams(String mac, String prefix, boolean ntpIp) {
        // Follows the same flag convention as buildVersionParam: true picks the ntp key and false
        // the normal key.
        String param = String.format("mac=%1$s&prefix=%2$s&key=%3$s", mac, prefix, ntpIp ? AuthKeyUtils.getNtpKey() : AuthKeyUtils.getKey());
        return param;
    }

    public String buildVersionParam(String country, boolean ntpip) {
        SharedPreferences sp = getPrefs(this.context);
        String key = ntpip ? AuthKeyUtils.getNtpKey() : AuthKeyUtils.getKey();
        synchronized (lock) {
            String versionid = sp.getString("__XM_SDK_VERSION_SP", "");
            if (TextUtils.isEmpty(versionid)) {
                versionid = "0.0.0.0";
            }
            return String.format("version=%1$s&code=%2$s&key=%3$s", versionid, country, key);
        }
    }

    /**
     * Fills the host into url from the cached webcn and weben entries, or from built-in defaults.
     * If a cached value exists but won't parse or lacks either entry, the cache entry is cleared
     * so later calls skip it. Both defaults are then restored, including ip1 if it had already
     * been overwritten.
     */
    public String getNetConfigUrl(boolean ntpIp, String url, String country) {
        SharedPreferences sp = getPrefs(this.context);
        synchronized (lock) {
            String ip1 = "203.0.113.10:20443";
            String ip2 = "203.0.113.20";
            String str = sp.getString("__XM_SDK_IP_SP", "");
            LogUtil.debug("netcoMIm", "xmReLocateCountry getNetConfigUrl serverips " + str);
            if (!TextUtils.isEmpty(str)) {
                try {
                    JSONObject ips = new JSONObject(str);
                    ip1 = ips.getString("webcn");
                    ip2 = ips.getString("weben");
                } catch (Exception e) {
                    try {
                        LogUtil.debug("netcoMIm", "xmReLocateCountry getNetConfigUrl XmSdkIpsSp set kong ");
                        sp.edit().putString("__XM_SDK_IP_SP", "").commit();
                    } catch (Exception e2) {
                    }
                    ip1 = "203.0.113.10:20443";
                    ip2 = "203.0.113.20";
                }
            }
            // "cn" uses webcn first, other countries weben; ntpIp swaps the two
            if (country.toLowerCase().equals("cn")) {
                // For cn, ntpIp true gives weben and false gives webcn.
                if (ntpIp) {
                    return String.format(url, ip2);
                }
                return String.format(url, ip1);
            } else if (ntpIp) {
                return String.format(url, ip1);
            } else {
                return String.format(url, ip2);
            }
        }
    }

    @Override // com.nordaren.core.netconfig.ConfigStore
    public void init(Context context, String country) {
        this.context = context;
        if (this.country == null || !this.country.equals(country)) {
            this.country = country;
            scheduleConfigUpdate(this.country);
        }
    }

    @Override // com.nordaren.core.netconfig.ConfigStore
    public void setListener(Logger2 listener) {
        this.listener = listener;
    }

    @Override // com.nordaren.core.netconfig.ConfigStore
    public String getNetType(String did) {
        SharedPreferences sp = getPrefs(this.context);
        synchronized (lock) {
            String r = null;
            String str = sp.getString("__XM_SDK_NETTYPE_SP", "");
            if (!TextUtils.isEmpty(str)) {
                try {
                    JSONObject ips = new JSONObject(str);
                    r = ips.getString(did);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return r;
        }
    }

    @Override // com.nordaren.core.netconfig.ConfigStore
    public String[] getModelPairs() {
        SharedPreferences sp = getPrefs(this.context);
        synchronized (lock) {
            String[] r = null;
            String str = sp.getString("__XM_SDK_MODel_SP", "");
            if (!TextUtils.isEmpty(str)) {
                try {
                    JSONArray ipsArray = new JSONArray(str);
                    int len = ipsArray.length() * 2;
                    String[] pairs = new String[len];
                    for (int i = 0; i < ipsArray.length(); i++) {
                        pairs[i * 2] = ipsArray.getJSONObject(i).getString("ar");
                        pairs[(i * 2) + 1] = ipsArray.getJSONObject(i).getString("ra");
                    }
                    r = pairs;
                } catch (Exception e) {
                }
            }
            return r;
        }
    }

    @Override // com.nordaren.core.netconfig.ConfigStore
    public String getIotServerIp(String domainName) {
        SharedPreferences sp = getPrefs(this.context);
        synchronized (lock) {
            String str = sp.getString("__XM_SDK_IOT_IP_SP", "");
            LogUtil.debug("netconMImpl", "xmReLocateCountry getServerIp serverIpstr" + str);
            if (!TextUtils.isEmpty(str)) {
                try {
                    JSONObject ips = new JSONObject(str);
                    return ips.getString(domainName.toLowerCase());
                } catch (Exception e) {
                }
            }
            return "";
        }
    }

    @Override // com.nordaren.core.netconfig.ConfigStore
    public StringIntPair[] getCameraTypes() {
        SharedPreferences sp = getPrefs(this.context);
        synchronized (lock) {
            StringIntPair[] r = null;
            String str = sp.getString("__XM_SDK_CAMERATYPE_SP", "");
            LogUtil.error("DevModelType", "devTypeJsonStr:" + str);
            if (!TextUtils.isEmpty(str)) {
                try {
                    JSONArray jsonArray = new JSONArray(str);
                    int len = jsonArray.length();
                    StringIntPair[] types = new StringIntPair[len];
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jobj = jsonArray.getJSONObject(i);
                        types[i] = new StringIntPair(jobj.getString("model"), jobj.getInt("series"));
                    }
                    r = types;
                } catch (Exception e) {
                }
            }
            return r;
        }
    }

    /**
     * True only for non-empty text that parses as a JSON object; a JSON array or plain text gives
     * false.
     */
    public boolean isJsonObject(String url) {
        boolean r = false;
        if (!TextUtils.isEmpty(url)) {
            try {
                new JSONObject(url);
                r = true;
            } catch (Exception e) {
            }
        }
        return r;
    }

    @Override // com.nordaren.core.netconfig.ConfigStore
    public XmPanoEx[] getPanoExList() {
        SharedPreferences sp = getPrefs(this.context);
        synchronized (lock) {
            XmPanoEx[] r = null;
            String str = sp.getString("__XM_SDK_PANOEX_SP", "");
            LogUtil.debug("PanoExDebug", "devTypeJsonStr:" + str);
            if (!TextUtils.isEmpty(str)) {
                try {
                    JSONArray jsonArray = new JSONArray(str);
                    int len = jsonArray.length();
                    XmPanoEx[] panoExs = new XmPanoEx[len];
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jobj = jsonArray.getJSONObject(i);
                        // PanoTypeEx is stored minus one, so a cached 3 becomes 2.
                        panoExs[i] = new XmPanoEx(jobj.getLong("PanoTypeEx") - 1, jobj.getString("sensor"), jobj.getString("lens"), HexCodec.decode(jobj.getString("byte")));
                        LogUtil.debug("PanoExDebug", "getNet panoEx:" + panoExs[i].getmPanoTypeEx());
                    }
                    r = panoExs;
                } catch (Exception e) {
                }
            }
            return r;
        }
    }
}
