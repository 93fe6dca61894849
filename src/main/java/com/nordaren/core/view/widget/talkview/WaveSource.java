package com.nordaren.core.view.widget.talkview;

/**
 * Takes amplitude samples (0..100) for the talk wave.
 */
public interface WaveSource {
    void offerSample(float amplitude);

    void setWaveColor(int color);

    default void setVolume(int volume) {
        offerSample(volume);
    }
}
