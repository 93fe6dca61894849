package com.nordaren.core.view.decoderView;

import com.nordaren.core.model.XmSysDataDef;

public interface SoftDecodeJudge {
    /**
     * True while the hard decoder cannot show this stream yet, so soft decoding must fill in.
     */
    boolean onStreamInfo(XmSysDataDef.XmPlayStreamInfo info);
}
