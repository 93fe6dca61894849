/*
 * Holds a playback session log entry: the inherited play statistics plus the file name, file
 * length and play position. The entry converts to and from JSON. fromJson reads the keys that
 * toJson writes, so an entry can be stored as text and rebuilt. endSucTime is not among those keys
 * and is 0 after a round trip. applyEvent adds the three file keys on top of the inherited event
 * handling, and toString renders a CRLF-separated text report.
 */
package com.xm.logger_lib.playlog;

import com.xm.logger_lib.KeyValue;
import com.nordaren.utils.TimeFormatUtil;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlaybackAction extends ServerAction {

    private String fileName = "";
    private long fileLen;
    private int playPos;

    /**
     * Missing keys take the optX defaults: an empty string, 0 or false. A string that is not a
     * JSON object, or any other failure inside, is printed and gives null instead of an action, so
     * callers must check for null.
     */
    public static PlaybackAction fromJson(String json) {
        try {
            JSONObject object = new JSONObject(json);
            PlaybackAction action = new PlaybackAction();
            action.address = object.optString("devWare");
            action.countryCode = object.optString("countryCode");
            action.userId = object.optInt("userid");
            action.username = object.optString("username");
            action.cameraId = object.optInt("cameraId");
            action.mac = object.optString("mac");
            action.name = object.optString("name");
            action.fileName = object.optString("filename");
            action.fileLen = object.optInt("filelen");
            action.playPos = object.optInt("playpos");
            action.beginStartTime = object.optLong("beginStartTime");
            action.startSucTime = object.optLong("startSucTime");
            action.startUseTime = object.optLong("startUseTime");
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
                        // getDouble throws when "percent" is absent or not numeric, which sends
                        // the whole call to the catch and returns null. Errors are keyed by
                        // errcode, so a repeated code keeps only its last percent.
                        action.errors.put(errObject.optInt("errcode"), (float) errObject.getDouble("percent"));
                    }
                }
            }
            action.exception = object.optBoolean("exception");
            // Appended to the new action's empty buffer; an absent log appends an empty string.
            action.logBuffer.append(object.optString("log"));
            action.outOfTime = object.optBoolean("isOutofTimeAction");
            return action;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Any exception from put is printed and the object filled so far is returned, so the result is
     * never null.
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
            object.put("filename", fileName);
            object.put("filelen", fileLen);
            object.put("playpos", playPos);
            object.put("beginStartTime", beginStartTime);
            object.put("startSucTime", startSucTime);
            object.put("startUseTime", startUseTime);
            // fromJson expects this key to hold an array of objects carrying errcode and percent.
            object.put("errs", getErrsJson());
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
     * Runs the inherited handling first, then picks out the file keys, matching names without
     * regard to case.
     */
    @Override
    protected void applyEvent(KeyValue... keyValues) {
        super.applyEvent(keyValues);
        for (KeyValue value : keyValues) {
            if (value.key.toLowerCase().equals("filename")) {
                fileName = value.value;
            } else if (value.key.toLowerCase().equals("playpos")) {
                // Set to -1 first, so a value that fails to parse, such as "abc", leaves -1
                // instead of the previous position.
                playPos = -1;
                try {
                    playPos = Integer.parseInt(value.value);
                } catch (Exception ignore) {
                }
            } else if (value.key.toLowerCase().equals("filelen")) {
                // Same -1 fallback; because the value is parsed as an int, "3000000000" also ends
                // as -1.
                fileLen = -1;
                try {
                    fileLen = Integer.parseInt(value.value);
                } catch (Exception ignore) {
                }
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
        // Timestamps go through TimeFormatUtil, and the begin and connection-success times also
        // show their raw milliseconds. Durations and counts print as plain numbers.
        StringBuilder log = new StringBuilder();
        log.append("playback action cameraid:").append(cameraId).append("\r\n");
        log.append("mac:").append(mac).append("\r\n");
        log.append("name:").append(name).append("\r\n");
        log.append("filename:").append(fileName).append("\r\n");
        log.append("filelen:").append(fileLen).append("\r\n");
        log.append("playpos:").append(playPos).append("\r\n");
        log.append("beginStartTime:").append(TimeFormatUtil.formatTime(beginStartTime)).append(" ").append(beginStartTime).append("\r\n");
        log.append("startSucTime:").append(TimeFormatUtil.formatTime(startSucTime)).append(" ").append(startSucTime).append("\r\n");
        log.append("startUseTime:").append(startUseTime).append("\r\n");
        log.append("firstIFrameUseTime:").append(firstIFrameUseTime).append("\r\n");
        log.append("decodeSucTime:").append(TimeFormatUtil.formatTime(decodeSucTime)).append("\r\n");
        log.append("drawSucTime:").append(TimeFormatUtil.formatTime(drawSucTime)).append("\r\n");
        log.append("endStartTime:").append(TimeFormatUtil.formatTime(endStartTime)).append("\r\n");
        log.append("endSucTime:").append(TimeFormatUtil.formatTime(endSucTime)).append("\r\n");
        log.append("iFrameCount:").append(iFrameCount).append("\r\n");
        log.append("pFrameCount:").append(pFrameCount).append("\r\n");
        log.append("totalPlayTime:").append(totalPlayTime).append("\r\n");
        log.append("errtimes: ").append(errTimes).append("\r\n");
        // After the error count, one line per error code with its percent.
        for (Map.Entry<Integer, Float> entry : errors.entrySet()) {
            log.append("errcode:").append(entry.getKey()).append("--")
               .append("percent:").append(entry.getValue()).append("\r\n");
        }
        log.append("log:").append(getLog());
        return log.toString();
    }

    public String getFileName() {
        return fileName;
    }

    public int getPlayPos() {
        return playPos;
    }
}
