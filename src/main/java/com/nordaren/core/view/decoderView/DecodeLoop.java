/*
 * Runs a loop on its own thread that releases one decoded output buffer of the current codec to
 * the surface per tick, then sleeps one frame interval. A decoded frame is reported to FrameStats,
 * which resets its failure count. The codec and the frame rate can be swapped from other threads
 * while the loop runs.
 */
package com.nordaren.core.view.decoderView;

import android.media.MediaCodec;

/**
 * Drains the current codec's output to its surface at the stream's frame rate until quit.
 */
public class DecodeLoop implements Runnable {
    private final FrameStats frameStats;
    /**
     * The field is volatile so a codec set on another thread is picked up by the loop on its next
     * pass.
     */
    private volatile MediaCodecWrapper codec;
    private volatile int fps = 25;
    private volatile boolean quit = false;

    public DecodeLoop(FrameStats frameStats) {
        this.frameStats = frameStats;
    }

    public void setCodec(MediaCodecWrapper codec) {
        this.codec = codec;
    }

    public void setFps(int fps) {
        // Zero or negative rates are ignored. This keeps the divisor used in run from ever being
        // zero.
        if (fps > 0) {
            this.fps = fps;
        }
    }

    public void quit() {
        quit = true;
    }

    @Override
    public void run() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (!quit) {
            // The field is copied once so that a concurrent setCodec cannot swap the codec between
            // the null check and the dequeue.
            MediaCodecWrapper current = codec;
            if (current != null && current.dequeueOutput(true, info) >= 0) {
                frameStats.onFrameDecoded();
            }
            try {
                // Example: at 25 fps the loop sleeps 1000 / 25 = 40 ms. An interrupt ends the loop
                // the same way quit does.
                Thread.sleep(1000 / fps);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
