/*
 * Decoder contract that adds frame input, an on/off switch and two readiness queries to the
 * DecoderConfig life cycle; XmAudioDecoder implements it.
 */
package com.nordaren.core.view.decoderView;

import com.nordaren.core.model.XmSysDataDef;
import com.nordaren.core.view.decoderView.decoder.DecoderConfig;

public interface Decoder extends DecoderConfig {
    boolean decode(XmSysDataDef.XmPlayStreamInfo info);

    void setEnabled(boolean enabled);

    boolean isReady();

    boolean isReadyToCallback();
}
