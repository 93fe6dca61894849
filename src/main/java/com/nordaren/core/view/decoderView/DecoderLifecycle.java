/*
 * A DecoderConfig life cycle that also accepts stream frames and reports its decode mode as an
 * int.
 */
package com.nordaren.core.view.decoderView;

import com.nordaren.core.model.XmSysDataDef;
import com.nordaren.core.view.decoderView.decoder.DecoderConfig;

public interface DecoderLifecycle extends DecoderConfig {
    boolean decode(XmSysDataDef.XmPlayStreamInfo info);

    int getDecodeMode();
}
