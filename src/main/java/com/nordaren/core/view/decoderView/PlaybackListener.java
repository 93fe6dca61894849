/*
 * Lets an implementation write the short methods init, start, setPaused, stop, release and
 * decodeFrame. The default methods then satisfy DecoderConfig and decode by calling them one to
 * one.
 */
package com.nordaren.core.view.decoderView;

import com.nordaren.core.model.XmSysDataDef;
import com.nordaren.core.view.decoderView.decoder.DecoderConfig;

/**
 * Video decoder as DecoderManager drives it; the life cycle maps onto the decoder's own names.
 */
public interface PlaybackListener extends DecoderConfig {
    boolean init();

    boolean start();

    boolean setPaused(boolean paused);

    boolean stop();

    boolean release();

    boolean decodeFrame(XmSysDataDef.XmPlayStreamInfo info);

    default boolean initDecode() {
        return init();
    }

    default boolean startDecode() {
        return start();
    }

    default boolean pauseDecode(boolean pause) {
        return setPaused(pause);
    }

    default boolean stopDecode() {
        return stop();
    }

    default boolean unitDecode() {
        return release();
    }

    /**
     * Overriding one of these defaults bypasses its short method, so both sides of a pair must
     * then agree.
     */
    default boolean decode(XmSysDataDef.XmPlayStreamInfo info) {
        return decodeFrame(info);
    }
}
