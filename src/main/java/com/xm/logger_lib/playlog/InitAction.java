/*
 * Tracks app start-up: timestamps for init and location begin and end, location and server fields,
 * and the errTimes and errors inherited from LoggedAction. appendLog maps lower-cased keys to
 * these fields, startPlay restamps the init start, and stopPlay agrees to finish only after both
 * initend and locationend have been seen, so the tracker keeps it open until then. toJson and
 * toString write out the same fields.
 */
package com.xm.logger_lib.playlog;

import com.xm.logger_lib.KeyValue;
import com.nordaren.utils.TimeFormatUtil;
import com.nordaren.utils.log.LogUtil;

import java.util.Map;

import org.json.JSONObject;

public class InitAction extends LoggedAction {
    private long initBeginTime;
    private long initEndTime;
    private long locationBeginTime;
    private long locationEndTime;

    /**
     * Set by the initend and locationend events and never cleared; together they decide stopPlay's
     * result.
     */
    private boolean inited;
    private boolean located;

    private String lastLocation = "";
    private String curLocation = "";
    private String serverCode = "";
    private String managerIp = "";

    @Override
    public JSONObject toJson() {
        JSONObject jsnO = new JSONObject();
        try {
            jsnO.put("InitBeginTime", initBeginTime);
            jsnO.put("InitEndTime", initEndTime);
            jsnO.put("LocationBeginTime", locationBeginTime);
            jsnO.put("LocationEndTime", locationEndTime);
            jsnO.put("InitLastLocation", lastLocation);
            jsnO.put("InitCurLocation", curLocation);
            jsnO.put("InitServercode", serverCode);
            jsnO.put("InitMgrIp", managerIp);
            jsnO.put("isInited", inited);
            jsnO.put("isLocationed", located);
            jsnO.put("errTimes", errTimes);
            jsnO.put("errs", errorsToJson());
            jsnO.put("exception", exception);
            jsnO.put("log", getLog());
            jsnO.put("isOutofTimeAction", outOfTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsnO;
    }

    @Override
    protected synchronized void appendLog(KeyValue... keyValues) {
        super.appendLog(keyValues);
        for (KeyValue kv : keyValues) {
            // Keys match in any case; marker keys set their time to now and ignore the value, and
            // unknown keys change nothing.
            switch (kv.key.toLowerCase()) {
                case "initbegin":
                    initBeginTime = System.currentTimeMillis();
                    break;
                case "initend":
                    initEndTime = System.currentTimeMillis();
                    inited = true;
                    break;
                case "locationbegin":
                    LogUtil.error("initloger", "locationbegin---- ");
                    locationBeginTime = System.currentTimeMillis();
                    break;
                case "locationend":
                    LogUtil.error("initloger", "locationend---- ");
                    locationEndTime = System.currentTimeMillis();
                    located = true;
                    break;
                case "lastlocation":
                    lastLocation = kv.value;
                    break;
                case "curlocation":
                    curLocation = kv.value;
                    break;
                case "servercode":
                    serverCode = kv.value;
                    break;
                case "mgrip":
                    managerIp = kv.value;
                    break;
            }
        }
    }

    @Override
    public synchronized boolean stopPlay(boolean exception, KeyValue... keyValues) {
        // The result is false until both initend and locationend have arrived, and
        // ActionTracker.finishAction then leaves the action open. Example: initend seen but no
        // locationend gives false.
        super.stopPlay(exception, keyValues);
        LogUtil.error("initloger", "logFinish " + inited + " " + located );
        return inited && located;
    }

    @Override
    public void startPlay(KeyValue... keyValues) {
        LogUtil.error("initloger", "logBegin---- ");
        super.startPlay(keyValues);
        // Stamped after super.startPlay, so it overrides any value set during that call.
        initBeginTime = System.currentTimeMillis();
    }

    @Override
    public boolean isValid() {
        // Only the timeout counts as valid here, while BaseAction also counts the exception flag.
        return outOfTime;
    }

    @Override
    public String toString() {

        StringBuilder sb = new StringBuilder();

        sb.append("init action ");
        sb.append("InitBeginTime:").append(TimeFormatUtil.formatTime(initBeginTime)).append("\r\n");
        sb.append("InitEndTime:").append(TimeFormatUtil.formatTime(initEndTime)).append("\r\n");
        sb.append("LocationBeginTime:").append(TimeFormatUtil.formatTime(locationBeginTime)).append("\r\n");
        sb.append("LocationEndTime:").append(TimeFormatUtil.formatTime(locationEndTime)).append("\r\n");
        sb.append("InitLastLocation:").append(lastLocation).append("\r\n");
        sb.append("InitCurLocation:").append(curLocation).append("\r\n");
        sb.append("InitServercode:").append(serverCode).append("\r\n");
        sb.append("InitMgrIp:").append(managerIp).append("\r\n");

        // One line per recorded error code with its percent value.
        for (Map.Entry<Integer, Float> e : errors.entrySet()) {
            sb.append("errcode:").append(e.getKey()).append("--");
            sb.append("percent:").append(e.getValue()).append("\r\n");
        }

        sb.append("log:").append(getLog());

        return sb.toString();
    }
}
