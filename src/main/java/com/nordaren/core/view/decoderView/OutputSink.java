package com.nordaren.core.view.decoderView;

public interface OutputSink {
    /**
     * The hard decoder failed on this resolution.
     */
    void onDecodeFailure(int width, int height);
}
