/*
 * Records one login attempt: begin and end times, username, country code, server code, user id,
 * the inherited error counts and the log text. startPlay and stopPlay stamp the two times, and
 * appendLog reads the user fields from lower-cased keys. toJson and fromJson share key names so an
 * action can be saved and rebuilt; stopPlay always agrees to finish.
 */
package com.xm.logger_lib.playlog;

import com.xm.logger_lib.KeyValue;
import com.nordaren.utils.TimeFormatUtil;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginAction extends LoggedAction {

    long beginTime;
    long endTime;
    String username = "";
    String countryCode = "";
    String serverCode = "";
    /**
     * Filled from an int parse in appendLog, while fromJson reads it as a long.
     */
    long userId = 0;

    /**
     * Any parse failure returns null, including an errs entry without a numeric percent, since
     * getDouble throws where the other reads fall back to defaults.
     */
    public static LoginAction fromJson(String json) {
        try {
            JSONObject jsnO = new JSONObject(json);
            LoginAction action = new LoginAction();
            action.username = jsnO.optString("username");
            action.countryCode = jsnO.optString("countryCode");
            action.serverCode = jsnO.optString("serverCode");
            action.beginTime = jsnO.optLong("beginTimems");
            action.endTime = jsnO.optLong("endTimems");

            action.errTimes = jsnO.optInt("errTimes");
            action.username = jsnO.optString("username");

            JSONArray arr = jsnO.optJSONArray("errs");

            if(arr != null) {
                for(int i = 0; i < arr.length();i++) {
                    JSONObject o = arr.optJSONObject(i);
                    if(o != null) {
                        action.errors.put(o.optInt("errcode"),(float) o.getDouble("percent"));
                    }
                }
            }


            // The buffer already starts with the CRLF that BaseAction's constructor put there, so
            // the restored log is that prefix followed by the saved text.
            action.logBuffer.append(jsnO.optString("log"));
            action.exception = jsnO.optBoolean("exception");
            action.outOfTime = jsnO.optBoolean("isOutofTimeAction");
            action.userId = jsnO.optLong("userid");

            return action;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Keys match those read by fromJson; the times are raw millisecond values from
     * System.currentTimeMillis.
     */
    @Override
    public JSONObject toJson() {
        JSONObject jsnO = new JSONObject();

        try {
            jsnO.put("username", username);
            jsnO.put("countryCode", countryCode);
            jsnO.put("serverCode", serverCode);
            jsnO.put("endTimems", endTime);
            jsnO.put("beginTimems", beginTime);

            jsnO.put("errTimes", errTimes);
            jsnO.put("errs", errorsToJson());
            jsnO.put("exception", exception);
            jsnO.put("log", getLog());
            jsnO.put("exception", exception);

            jsnO.put("isOutofTimeAction", outOfTime);
            jsnO.put("userid", userId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jsnO;

    }

    @Override
    protected void appendLog(KeyValue... keyValues) {
        super.appendLog(keyValues);
        for (KeyValue kv : keyValues) {
            if (kv.key.toLowerCase().equals("username")) {
                username = kv.value;
            } else if (kv.key.toLowerCase().equals("countrycode")) {
                countryCode = kv.value;
            } else if (kv.key.toLowerCase().equals("servercode")) {
                serverCode = kv.value;
            } else if (kv.key.toLowerCase().equals("userid")) {
                try {
                    // Integer.valueOf limits ids to the int range; a value such as 3000000000 or a
                    // non-number sets userId to 0.
                    userId = Integer.valueOf(kv.value);
                } catch (Exception e) {
                    userId = 0;
                }
            }
        }
    }

    @Override
    public boolean stopPlay(boolean exception, KeyValue... keyValues) {

        // endTime is taken after the parent has handled the stop, and appendLog then reads user
        // fields from the pairs given with the finish.
        super.stopPlay(exception, keyValues);

        endTime = System.currentTimeMillis();
        appendLog(keyValues);
        // Always true, so ActionTracker.finishAction reports and closes the login on its first
        // finish call.
        return true;
    }

    @Override
    public void startPlay(KeyValue... keyValues) {
        super.startPlay(keyValues);
        beginTime = System.currentTimeMillis();
    }

    @Override
    public void endPlay(KeyValue... keyValues) {

        super.endPlay(keyValues);

    }

    public String getUsername() {
        return username;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public long getBeginTime() {
        return beginTime;
    }

    public long getEndTime() {
        return endTime;
    }

    /**
     * 是否是有效的登录动作
     */
    @Override
    public boolean isValid() {
        // Only a timeout counts; the exception flag alone does not.
        return outOfTime;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("login action").append(" username:").append(username).append("\r\n");
        sb.append("countryCode: ").append(countryCode).append("\r\n");
        sb.append("serverCode: ").append(serverCode).append("\r\n");
        sb.append("endTime: ").append(TimeFormatUtil.formatTime(endTime)).append("\r\n");
        sb.append("beginTime: ").append(TimeFormatUtil.formatTime(beginTime)).append("\r\n");
        sb.append("endTimems: ").append(endTime).append("\r\n");
        sb.append("beginTimems: ").append(beginTime).append("\r\n");
        sb.append("errtimes: ").append(errTimes).append("\r\n");

        for (Map.Entry<Integer, Float> e : errors.entrySet()) {
            sb.append("errcode:").append(e.getKey()).append("--");
            sb.append("percent:").append(e.getValue()).append("\r\n");
        }

        sb.append("log: ").append(getLog()).append("\r\n");

        // Printed as the inverse of the exception flag.
        sb.append("login res:").append(!exception);

        return sb.toString();

    }
}
