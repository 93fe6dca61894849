/*
 * Records a device-binding session: appendLog turns key/value events into Wi-Fi and server
 * details, bind start and end times and a per-UUID list of found devices with their bind state.
 * stopPlay stamps the end time before handing over to BaseAction. toJson and fromJson use the same
 * keys, so a saved action can be rebuilt, though neither carries the log text.
 */
package com.xm.logger_lib.playlog;

import com.xm.logger_lib.KeyValue;
import com.nordaren.utils.DeviceInfo;
import com.nordaren.utils.log.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceBindAction extends BaseAction {

    private long beginBindTime;//收到bindbegin时的毫秒时间戳
    private long endBindTime;
    /**
     * appendLog adds an entry only for a searchedUUID not already listed; later events naming that
     * UUID update the entry in place.
     */
    private List<BoundDevice> bindDevices = new ArrayList<BoundDevice>();
    private String ssid;
    private String password;
    private String wifiMac;
    private String managerIp;
    private String serverCode;
    private String username;
    private int userId;
    private String location;

    /**
     * Rebuilds an action from toJson output; any exception, including a missing mBindDevs array
     * (optJSONArray then gives null), returns null.
     */
    public static DeviceBindAction fromJson(String jsonStr) {
        try {
            DeviceBindAction action = new DeviceBindAction();
            JSONObject jsnO = new JSONObject(jsonStr);
            JSONArray bindDevs = jsnO.optJSONArray("mBindDevs");
            for (int i = 0; i < bindDevs.length(); i++) {
                JSONObject bindDevJsnO = bindDevs.getJSONObject(i);
                BoundDevice bindDev = new BoundDevice();
                bindDev.uuid = bindDevJsnO.optString("uuid");
                bindDev.boundByOther = bindDevJsnO.optBoolean("isbindByOther");
                bindDev.bindSuccess = bindDevJsnO.optBoolean("isBindSuc");
                bindDev.bindSuccessTime = bindDevJsnO.optLong("bindsuctime");
                action.bindDevices.add(bindDev);
            }
            action.beginBindTime = jsnO.optLong("beginbindtime");
            action.ssid = jsnO.optString("ssid");
            action.password = jsnO.optString("psw");
            action.wifiMac = jsnO.optString("wifimac");
            action.managerIp = jsnO.optString("mgrIp");
            action.serverCode = jsnO.optString("servercode");
            action.username = jsnO.optString("username");
            action.userId = jsnO.optInt("userid");
            action.location = jsnO.optString("location");
            action.exception = jsnO.optBoolean("exception");
            action.outOfTime = jsnO.optBoolean("isOutofTimeAction");
            action.endBindTime = jsnO.optLong("endbindtime");
            return action;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Bind state of one found device; uuid starts as an empty string rather than null.
     */
    public static class BoundDevice {
        BoundDevice() {}
        public String uuid = "";
        public boolean boundByOther;
        public boolean bindSuccess;
        public long bindSuccessTime;
    }

    @Override
    public JSONObject toJson() {
        JSONArray jsnArrBindDevs = new JSONArray();
        JSONObject jsnO = new JSONObject();
        try {
            for (BoundDevice bindDev : bindDevices) {
                JSONObject o = new JSONObject();
                o.put("uuid", bindDev.uuid);
                o.put("isbindByOther", bindDev.boundByOther);
                o.put("isBindSuc", bindDev.bindSuccess);
                o.put("bindsuctime", bindDev.bindSuccessTime);
                jsnArrBindDevs.put(o);
            }
            jsnO.put("beginbindtime", beginBindTime);
            jsnO.put("mBindDevs", jsnArrBindDevs);
            jsnO.put("ssid", ssid);
            jsnO.put("psw", password);
            jsnO.put("wifimac", wifiMac);
            jsnO.put("mgrIp", managerIp);
            jsnO.put("servercode", serverCode);
            jsnO.put("username", username);
            jsnO.put("userid", userId);
            jsnO.put("location", location);
            jsnO.put("exception", exception);
            jsnO.put("isOutofTimeAction", outOfTime);
            jsnO.put("endbindtime", endBindTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsnO;
    }

    @Override
    protected synchronized void appendLog(KeyValue... keyValues) {
        super.appendLog(keyValues);
        outer: for (KeyValue kv : keyValues) {
            // This key is matched case-sensitively, unlike most others. Example: searchedUUID "A"
            // twice keeps one entry; bindsuc "A" then sets bindSuccess and stamps the time, while
            // bindsuc "B" with no searched B changes nothing.
            if (kv.key.equals("searchedUUID")) {
                for (BoundDevice bindDev : bindDevices) {
                    if (bindDev.uuid.equals(kv.value)) {
                        continue outer;
                    }
                }
                BoundDevice bindDev = new BoundDevice();
                bindDev.uuid = kv.value;
                bindDevices.add(bindDev);
            } else if (kv.key.toLowerCase().equals("otherbind")) {
                for (BoundDevice bindDev : bindDevices) {
                    if (bindDev.uuid.equals(kv.value)) {
                        bindDev.boundByOther = true;
                        continue outer;
                    }
                }
            } else if (kv.key.toLowerCase().equals("canbind")) {
                for (BoundDevice bindDev : bindDevices) {
                    if (bindDev.uuid.equals(kv.value)) {
                        bindDev.boundByOther = false;
                        continue outer;
                    }
                }
            } else if (kv.key.toLowerCase().equals("binderr")) {
                for (BoundDevice bindDev : bindDevices) {
                    if (bindDev.uuid.equals(kv.value)) {
                        bindDev.bindSuccess = false;
                        continue outer;
                    }
                }
            } else if (kv.key.toLowerCase().equals("bindsuc")) {
                for (BoundDevice bindDev : bindDevices) {
                    if (bindDev.uuid.equals(kv.value)) {
                        bindDev.bindSuccess = true;
                        bindDev.bindSuccessTime = System.currentTimeMillis();
                        continue outer;
                    }
                }
            } else if (kv.key.toLowerCase().equals("ssid")) {
                this.ssid = kv.value;
            } else if (kv.key.toLowerCase().equals("psw")) {
                this.password = kv.value;
            } else if (kv.key.toLowerCase().equals("wifimac")) {
                wifiMac = kv.value;
            } else if (kv.key.equals("mgrIp")) {
                long nMgrIp = -1;
                try {
                    nMgrIp = Long.parseLong(kv.value);
                }catch (Exception e) {

                }
                managerIp = DeviceInfo.intToIp((int) nMgrIp);
            } else if (kv.key.toLowerCase().equals("serveraddr")) {
                // The serveraddr event fills serverCode, which toJson writes under servercode.
                serverCode = kv.value;
            } else if (kv.key.toLowerCase().equals("username")) {
                username = kv.value;
            } else if (kv.key.toLowerCase().equals("userid")) {
                // Reset to -1 first, so a value that doesn't parse as an int leaves -1 rather than
                // the previous id.
                userId = -1;
                try {
                    userId = Integer.parseInt(kv.value);
                }catch (Exception e) {

                }

            } else if (kv.key.toLowerCase().equals("location")) {
                location = kv.value;
            } else if (kv.key.toLowerCase().equals("bindbegin")) {
                // Without a bindbegin event beginBindTime stays 0; a repeated one moves it to the
                // latest event.
                beginBindTime = System.currentTimeMillis();
                LogUtil.error("BindLog", "======bindbegin " + beginBindTime);
            }
        }
    }

    @Override
    public boolean stopPlay(boolean exception, KeyValue... keyValues) {
        // Taken on every stop call, so a repeated finish moves the end time to the latest call.
        this.endBindTime = System.currentTimeMillis();
        return super.stopPlay(exception, keyValues);
    }

    public long getEndBindTime() {
        return endBindTime;
    }

    /**
     * Returns the list held by this action, not a copy, so caller changes show up in later toJson
     * output.
     */
    public List<BoundDevice> getBindDevices() {
        return bindDevices;
    }

    public long getBeginBindTime() {
        return beginBindTime;
    }

    public String getSsid() {
        return ssid;
    }

    public String getUsername() {
        return username;
    }

    public int getUserId() {
        return userId;
    }

    public String getLocation() {
        return location;
    }
}
