/*
 * Holds a live-view session log entry: the inherited play statistics plus whether play ran
 * locally. The entry can be written to JSON, rebuilt from it, and rendered as a text report.
 * fromJson and toJson use the same keys, and isPlayInLocal is the only key this class adds.
 * endSucTime is not written and comes back as 0. applyEvent reads the local flag after the
 * inherited event handling; the start, stop and end overrides only pass through to the superclass.
 */
package com.xm.logger_lib.playlog;

import com.xm.logger_lib.KeyValue;
import com.nordaren.utils.TimeFormatUtil;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RealplayAction extends ServerAction {

    private boolean playInLocal;

    /**
     * Missing keys give empty strings, 0 or false. A string that is not a JSON object is printed
     * and gives null, so callers must check for null.
     */
    public static RealplayAction fromJson(String json) {
        try {
            JSONObject object = new JSONObject(json);
            RealplayAction action = new RealplayAction();
            action.address = object.optString("devWare");
            action.countryCode = object.optString("countryCode");
            action.userId = object.optInt("userid");
            action.username = object.optString("username");
            action.cameraId = object.optInt("cameraId");
            action.mac = object.optString("mac");
            action.name = object.optString("name");
            action.beginStartTime = object.optLong("beginStartTime");
            action.startSucTime = object.optLong("startSucTime");
            action.startUseTime = object.optLong("startUseTime");
            action.playInLocal = object.optBoolean("isPlayInLocal");
            action.firstIFrameUseTime = object.optLong("firstIFrameUseTime");
            action.decodeSucTime = object.optLong("decodeSucTime");
            action.drawSucTime = object.optLong("drawSucTime");
            action.endStartTime = object.optLong("endStartTime");
            action.iFrameCount = object.optInt("iFrameCount");
            action.pFrameCount = object.optInt("pFrameCount");
            action.totalPlayTime = object.optInt("totalPlayTime");
            JSONArray errs = object.optJSONArray("errs");
            if (errs != null) {
                for (int i = 0; i < errs.length(); i++) {
                    JSONObject errObject = errs.optJSONObject(i);
                    if (errObject != null) {
                        // optDouble gives NaN for an absent or non-numeric percent, so the entry
                        // is stored as NaN instead of stopping the parse. A repeated errcode
                        // replaces the earlier percent.
                        action.errors.put(errObject.optInt("errcode"), (float) errObject.optDouble("percent"));
                    }
                }
            }
            // Absent or non-boolean values read as false.
            action.exception = object.optBoolean("exception", false);
            // Appended to the new action's empty buffer; an absent log adds nothing visible.
            action.logBuffer.append(object.optString("log"));
            action.outOfTime = object.optBoolean("isOutofTimeAction", false);
            return action;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Any exception from put is printed and the partly filled object is returned, never null.
     */
    @Override
    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("devWare", address);
            object.put("countryCode", countryCode);
            object.put("username", username);
            object.put("userid", userId);
            object.put("cameraId", cameraId);
            object.put("mac", mac);
            object.put("name", name);
            object.put("beginStartTime", beginStartTime);
            object.put("startSucTime", startSucTime);
            object.put("startUseTime", startUseTime);
            object.put("errs", getErrsJson());
            object.put("isPlayInLocal", playInLocal);
            object.put("firstIFrameUseTime", firstIFrameUseTime);
            object.put("decodeSucTime", decodeSucTime);
            object.put("drawSucTime", drawSucTime);
            object.put("endStartTime", endStartTime);
            object.put("iFrameCount", iFrameCount);
            object.put("pFrameCount", pFrameCount);
            object.put("totalPlayTime", totalPlayTime);
            object.put("log", getLog());
            object.put("exception", exception);
            object.put("isOutofTimeAction", outOfTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * Only the "local" key is handled here, matched without regard to case; every other key is
     * left to the inherited handling.
     */
    @Override
    protected void applyEvent(KeyValue... keyValues) {
        super.applyEvent(keyValues);
        for (KeyValue value : keyValues) {
            switch (value.key.toLowerCase()) {
                case "local":
                    // Boolean.parseBoolean gives true only for "true" in any letter case: "TRUE"
                    // becomes true, while "1" or "yes" become false. A later local event replaces
                    // an earlier one.
                    playInLocal = false;
                    try {
                        playInLocal = Boolean.parseBoolean(value.value);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }

    /**
     * Returns true whatever the superclass call does.
     */
    @Override
    public boolean stopPlay(boolean autoStop, KeyValue... keyValues) {
        super.stopPlay(autoStop, keyValues);
        return true;
    }

    @Override
    public void startPlay(KeyValue... keyValues) {
        super.startPlay(keyValues);
    }

    @Override
    public void endPlay(KeyValue... keyValues) {
        super.endPlay(keyValues);
    }

    /**
     * Validity is decided entirely by the inherited checkValid.
     */
    @Override
    public boolean isValid() {
        return checkValid();
    }

    @Override
    public String toString() {
        // Builds a CRLF-separated report. Timestamps are formatted, and the begin and
        // connection-success times also show their raw milliseconds.
        StringBuilder log = new StringBuilder();
        log.append("realplay action cameraid:").append(cameraId).append("\r\n");
        log.append("mac:").append(mac).append("\r\n");
        log.append("name:").append(name).append("\r\n");
        log.append("beginStartTime:").append(TimeFormatUtil.formatTime(beginStartTime)).append(" ").append(beginStartTime).append("\r\n");
        log.append("startSucTime:").append(TimeFormatUtil.formatTime(startSucTime)).append(" ").append(startSucTime).append("\r\n");
        log.append("startUseTime:").append(startUseTime).append("\r\n");
        log.append("isPlayInLocal:").append(playInLocal).append("\r\n");
        log.append("firstIFrameUseTime:").append(firstIFrameUseTime).append("\r\n");
        log.append("decodeSucTime:").append(TimeFormatUtil.formatTime(decodeSucTime)).append("\r\n");
        log.append("drawSucTime:").append(TimeFormatUtil.formatTime(drawSucTime)).append("\r\n");
        log.append("endStartTime:").append(TimeFormatUtil.formatTime(endStartTime)).append("\r\n");
        log.append("endSucTime:").append(TimeFormatUtil.formatTime(endSucTime)).append("\r\n");
        log.append("iFrameCount:").append(iFrameCount).append("\r\n");
        log.append("pFrameCount:").append(pFrameCount).append("\r\n");
        log.append("totalPlayTime:").append(totalPlayTime).append("\r\n");
        log.append("errtimes: ").append(errTimes).append("\r\n");
        // After the error count, one line per error code with its percent, followed by the
        // collected log.
        for (Map.Entry<Integer, Float> entry : errors.entrySet()) {
            log.append("errcode:").append(entry.getKey()).append("--")
               .append("percent:").append(entry.getValue()).append("\r\n");
        }
        log.append("log:").append(getLog());
        return log.toString();
    }
}
