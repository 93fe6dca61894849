/*
 * Default Action: collects a timestamped line for each key named "log" in any case, keeps the
 * exception flag given to stopPlay and the out-of-time flag set by the tracker. isValid is true
 * when either flag is set, isTrackable is always true so the tracker times it out, and stopPlay
 * always agrees to finish. DeviceBindAction, InitAction and LoginAction override appendLog to read
 * more keys, since startPlay, endPlay and stopPlay all go through it.
 */
package com.xm.logger_lib.playlog;

import com.xm.logger_lib.KeyValue;
import com.nordaren.utils.TimeFormatUtil;

import org.json.JSONObject;

public class BaseAction implements Action {

    protected boolean exception = false;
    protected boolean outOfTime = false;
    protected StringBuilder logBuffer = new StringBuilder();

    public BaseAction() {

        logBuffer = new StringBuilder();
        logBuffer.append("\r\n");
    }

    @Override
    public JSONObject toJson() {
        return new JSONObject();
    }

    protected void appendLog(KeyValue... keyValues) {
        for (KeyValue keyValue : keyValues) {

            // Example: key "Log" with value "start" adds the current-time string, then "#start"
            // and CRLF; other keys add nothing here.
            if (keyValue.key.toLowerCase().equals("log")) {
                logBuffer.append(TimeFormatUtil.getCurrentTime()).append("#").append(keyValue.value).append("\r\n");
            }
        }
    }

    @Override
    public boolean stopPlay(boolean exception, KeyValue... keyValues) {
        appendLog(keyValues);
        this.exception = exception;

        return true;
    }

    @Override
    public void startPlay(KeyValue... keyValues) {

        appendLog(keyValues);
    }

    @Override
    public void endPlay(KeyValue... keyValues) {

        appendLog(keyValues);
    }

    public String getLog() {
        return logBuffer.toString();
    }

    @Override
    public boolean isValid() {

        return this.exception || this.outOfTime;
    }

    public boolean isException() {
        return this.exception;
    }

    public boolean isOutOfTime() {
        return this.outOfTime;
    }

    @Override
    public void setOutOfTime() {
        outOfTime = true;
    }

    @Override
    public boolean isTrackable() {
        return true;
    }
}
