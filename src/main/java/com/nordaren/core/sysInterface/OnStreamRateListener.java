package com.nordaren.core.sysInterface;

public interface OnStreamRateListener {
    /**
     * Kilobytes of video and of audio received in the last second.
     */
    void onStreamRate(long video, long audio);
}
