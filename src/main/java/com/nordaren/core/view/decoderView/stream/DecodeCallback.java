package com.nordaren.core.view.decoderView.stream;

import com.nordaren.core.model.XmSysDataDef;
import com.nordaren.core.view.decoderView.decoder.DecoderConfig;

/**
 * Stream callback handed to the SDK: it drives the decoder life cycle and receives the frames.
 */
public interface DecodeCallback extends DecoderConfig, XmSysDataDef.XmPlayStreamCallback {
}
