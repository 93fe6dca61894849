/*
 * Collects timing and frame statistics for one play session from keyed events and the start/stop
 * hooks. startPlay records the begin time. applyEvent then records connection success, I-frame and
 * P-frame counts, first decode, first draw and the stop events, and works out durations from the
 * stored timestamps. stopPlay finally recomputes the total play time. The fields are protected so
 * that classes in this package can read them from and write them to JSON.
 */
package com.xm.logger_lib.playlog;

import com.xm.logger_lib.KeyValue;

public class PlayStats extends LoggedAction {
    protected int userId;
    protected int cameraId;
    protected String username = "";
    protected String countryCode = "";
    protected String mac = "";
    protected String name = "";
    /**
     * All timestamps are wall-clock milliseconds from System.currentTimeMillis.
     */
    protected long beginStartTime, //开始执行start方法
            startSucTime,//成功建立链接时间
            endStartTime,  //开始执行stop方法时间
            endSucTime,//成功断开链接时间
            startUseTime;
    /**
     * A zero decodeSucTime or drawSucTime means the event has not been seen yet, so only the first
     * such event is kept.
     */
    protected long firstIFrameUseTime, decodeSucTime = 0,//第一次解码成功时间
            drawSucTime = 0, //第一次渲染成功时间
            totalPlayTime;
    protected int iFrameCount, pFrameCount;
    /**
     * The first drawsuc event clears this flag, and nothing here sets it back to true.
     */
    private boolean drawPending = true;

    @Override
    protected void applyEvent(KeyValue... keyValues) {
        super.applyEvent(keyValues);
        for (KeyValue value : keyValues) {
            // Keys are lowercased, so "UserId" and "userid" reach the same case; unknown keys are
            // ignored.
            switch (value.key.toLowerCase()) {
                case "username":
                    username = value.value;
                    break;
                case "countrycode":
                    countryCode = value.value;
                    break;
                case "userid":
                    // A non-numeric id becomes 0 instead of stopping the rest of the batch.
                    try {
                        userId = Integer.valueOf(value.value);
                    } catch (Exception e) {
                        userId = 0;
                    }
                    break;
                case "cameraid":
                    try {
                        cameraId = Integer.valueOf(value.value);
                    } catch (Exception e) {
                        cameraId = 0;
                    }
                    break;
                case "mac":
                    mac = value.value;
                    break;
                case "name":
                    name = value.value;
                    break;
                case "playsuc":
                    startSucTime = System.currentTimeMillis();
                    // Example: beginStartTime 1000 and success at 1350 give 350; without an
                    // earlier startPlay, beginStartTime is 0 and the result is the full epoch
                    // time.
                    startUseTime = startSucTime - beginStartTime;
                    break;
                case "playstop":
                    endStartTime = System.currentTimeMillis();
                    break;
                case "stopsuc":
                    endSucTime = System.currentTimeMillis();
                    // Measured from connection success, not from startPlay.
                    totalPlayTime = endSucTime - startSucTime;
                    break;
                case "iframecount":
                    // Each event counts one frame and its value is not read. The first frame's
                    // delay is taken from startSucTime, which is still 0 if playsuc has not
                    // arrived.
                    iFrameCount += 1;
                    if (iFrameCount == 1) {
                        firstIFrameUseTime = System.currentTimeMillis() - startSucTime;
                    }
                    break;
                case "pframecount":
                    pFrameCount += 1;
                    break;
                case "decodesuc":
                    if (decodeSucTime == 0) {
                        decodeSucTime = System.currentTimeMillis();
                    }
                    break;
                case "drawsuc":
                    if (drawSucTime == 0) {
                        drawSucTime = System.currentTimeMillis();
                    }
                    drawPending = false;
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean stopPlay(boolean autoStop, KeyValue... keyValues) {
        super.stopPlay(autoStop, keyValues);
        // Overwrites any stopsuc total with the time since startPlay; for example, a begin at 1000
        // and a stop at 9000 give 8000. The superclass result is ignored and true is returned.
        totalPlayTime = System.currentTimeMillis() - beginStartTime;
        return true;
    }

    @Override
    public void startPlay(KeyValue... keyValues) {
        super.startPlay(keyValues);
        beginStartTime = System.currentTimeMillis();
    }

    public String getCountryCode() {
        return countryCode;
    }

    public int getUserId() {
        return userId;
    }

    public int getCameraId() {
        return cameraId;
    }

    public String getMac() {
        return mac;
    }

    @Override
    public boolean isDrawPending() {
        return drawPending;
    }

    public int getIFrameCount() {
        return iFrameCount;
    }

    public int getPFrameCount() {
        return pFrameCount;
    }

    public long getFirstIFrameUseTime() {
        return firstIFrameUseTime;
    }

    public long getTotalPlayTime() {
        return totalPlayTime;
    }

    public long getStartSucTime() {
        return startSucTime;
    }

    public long getStartUseTime() {
        return startUseTime;
    }
}
