package com.nordaren.core.view.decoderView.base;

/**
 * level orders the states: a stopped decoder can start again, a paused one counts as started.
 */
public enum DecoderState {
    State_NoInit(0), State_Init(1), State_Stop(2), State_Start(3), State_pause(4);

    public final int level;

    DecoderState(int level) {
        this.level = level;
    }
}
