package com.nordaren.core.model;

/**
 * File read event from the native player, e.g. 2 play progress (curMs of totalMs), 5 default
 * password needed, 8 custom password wrong, 11 next cloud file missing, 13 next cloud file
 * reached.
 */
public class XmFileReadEvent {
    private int mEventType;
    private String mNotExitFileName;
    private String mNextExitFileName;
    private String mLastFileName;
    private long curMs;
    private long totalMs;

    public int getmEventType() {
        return mEventType;
    }

    public String getmNotExitFileName() {
        return mNotExitFileName;
    }

    public String getmNextExitFileName() {
        return mNextExitFileName;
    }

    public String getmLastFileName() {
        return mLastFileName;
    }

    public long getCurMs() {
        return curMs;
    }

    public long getTotalMs() {
        return totalMs;
    }

    public void setmEventType(int mEventType) {
        this.mEventType = mEventType;
    }

    public void setmNotExitFileName(String mNotExitFileName) {
        this.mNotExitFileName = mNotExitFileName;
    }

    public void setmNextExitFileName(String mNextExitFileName) {
        this.mNextExitFileName = mNextExitFileName;
    }

    public void setmLastFileName(String mLastFileName) {
        this.mLastFileName = mLastFileName;
    }

    public void setCurMs(long curMs) {
        this.curMs = curMs;
    }

    public void setTotalMs(long totalMs) {
        this.totalMs = totalMs;
    }
}
