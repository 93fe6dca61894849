/*
 * Adds up video and audio byte counts between ticks of a repeating timer. On each tick it reports
 * them to a listener as whole kilobytes and starts both counts again from zero. Producers call
 * addVideoBytes and addAudioBytes from any thread; the lock keeps each read-and-reset on a tick
 * atomic with respect to those additions.
 */
package com.nordaren.core.view.decoderView;

import com.nordaren.core.sysInterface.OnStreamRateListener;
import com.nordaren.utils.timer.RepeatTimer;

public class StreamRateCounter extends RepeatTimer {

    private volatile long primaryBytes = 0L;
    private volatile long secondaryBytes = 0L;
    private OnStreamRateListener rateListener;
    private final Object countLock = new Object();

    public StreamRateCounter() {
        super(true);
    }

    @Override
    public void onTimer() {
        // With no listener set, the counts are not zeroed here and keep growing until a listener
        // is attached or the timer is restarted.
        OnStreamRateListener listener = rateListener;
        if (listener != null) {
            long primary;
            long secondary;
            // Reading and zeroing under the same lock as the add methods means bytes added during
            // a tick land fully in either this report or the next one.
            synchronized (countLock) {
                primary = primaryBytes;
                secondary = secondaryBytes;
                primaryBytes = 0L;
                secondaryBytes = 0L;
            }
            // Integer division drops the remainder, e.g. 2047 bytes reports 1 KB and the other
            // 1023 bytes are lost, because the count was already zeroed.
            listener.onStreamRate(primary / 1024, secondary / 1024);
        }
    }

    public void addVideoBytes(long bytes) {
        synchronized (countLock) {
            primaryBytes += bytes;
        }
    }

    public void setRateListener(OnStreamRateListener rateListener) {
        this.rateListener = rateListener;
    }

    /**
     * Zeroes the counts and schedules a repeating 1000 ms tick that starts immediately.
     */
    public void start() {
        primaryBytes = 0L;
        secondaryBytes = 0L;
        scheduleRepeating(1000, true);
    }

    public void addAudioBytes(long i) {
        synchronized (countLock) {
            secondaryBytes += i;
        }
    }

    @Override
    @Deprecated
    public synchronized void restartAfter(long interval) {
        primaryBytes = 0L;
        secondaryBytes = 0L;
        super.restartAfter(interval);
    }

    @Override
    @Deprecated
    public synchronized void scheduleRepeating(long period, boolean immeditate) {
        // Restarting the schedule also resets the counts, so the first report after a restart
        // covers only bytes added since then.
        primaryBytes = 0L;
        secondaryBytes = 0L;
        super.scheduleRepeating(period, immeditate);
    }
}
