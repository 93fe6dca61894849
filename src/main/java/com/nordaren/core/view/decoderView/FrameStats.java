package com.nordaren.core.view.decoderView;

/**
 * Counts hard decoding results of one codec and reports a failure once per reset: after 5 failed
 * steps without a decoded frame in between, or 3 queued key frames before the first frame.
 */
public class FrameStats {
    private final OutputSink sink;
    private int width;
    private int height;
    private int failures;
    private int keyFrames;
    private int decodedFrames;
    private boolean reported;

    public FrameStats(OutputSink sink) {
        this.sink = sink;
    }

    public synchronized void reset() {
        failures = 0;
        keyFrames = 0;
        decodedFrames = 0;
        reported = false;
    }

    public synchronized void onCodecCreated(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void onCodecCreateFailed(int width, int height) {
        onFailure(width, height);
    }

    public void onInputFailed(int width, int height) {
        onFailure(width, height);
    }

    public void onOutputFailed() {
        onFailure(width, height);
    }

    public synchronized void onFrameDecoded() {
        decodedFrames++;
        failures = 0;
    }

    public synchronized void onKeyFrameQueued(int width, int height) {
        if (++keyFrames >= 3 && decodedFrames == 0) {
            report(width, height);
        }
    }

    private synchronized void onFailure(int width, int height) {
        if (++failures >= 5) {
            report(width, height);
        }
    }

    private void report(int width, int height) {
        if (!reported && sink != null) {
            reported = true;
            sink.onDecodeFailure(width, height);
        }
    }
}
