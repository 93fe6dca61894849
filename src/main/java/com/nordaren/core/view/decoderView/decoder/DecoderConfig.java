package com.nordaren.core.view.decoderView.decoder;

/**
 * Decoder life cycle: init, start, pause/resume, stop, uninit.
 */
public interface DecoderConfig {
    boolean initDecode();

    boolean startDecode();

    boolean pauseDecode(boolean pause);

    boolean stopDecode();

    boolean unitDecode();
}
