package com.nordaren.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.SystemClock;
import android.util.SparseIntArray;
import android.util.SparseLongArray;

/**
 * Short sounds from raw resources, played through one shared SoundPool. A sound is keyed by its
 * resource id: load it once, play it as often as needed, release it when done.
 */
public class SoundUtil {

    private static SoundPool soundPool;
    private static final SparseIntArray soundIds = new SparseIntArray();
    private static final SparseLongArray lastPlayed = new SparseLongArray();

    public static synchronized void load(Context context, int resId) {
        if (soundPool == null) {
            soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
        }
        if (soundIds.indexOfKey(resId) < 0) {
            soundIds.put(resId, soundPool.load(context, resId, 1));
        }
    }

    /**
     * Plays a loaded sound once, unless it was started less than minIntervalMs ago. done, if not
     * null, runs after the sound has been started.
     */
    public static synchronized void play(int resId, int minIntervalMs, Runnable done) {
        long now = SystemClock.elapsedRealtime();
        if (soundPool == null || soundIds.indexOfKey(resId) < 0
                || (lastPlayed.indexOfKey(resId) >= 0 && now - lastPlayed.get(resId) < minIntervalMs)) {
            return;
        }
        lastPlayed.put(resId, now);
        soundPool.play(soundIds.get(resId), 1f, 1f, 1, 0, 1f);
        if (done != null) {
            done.run();
        }
    }

    /**
     * Unloads the sound; the pool itself is released with the last sound. done, if not null, runs
     * afterwards.
     */
    public static synchronized void release(int resId, Runnable done) {
        if (soundPool != null && soundIds.indexOfKey(resId) >= 0) {
            soundPool.unload(soundIds.get(resId));
            soundIds.delete(resId);
            lastPlayed.delete(resId);
            if (soundIds.size() == 0) {
                soundPool.release();
                soundPool = null;
            }
        }
        if (done != null) {
            done.run();
        }
    }
}
