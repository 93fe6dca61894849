/*
 * Contract for turning a JPEG stream frame into a Bitmap, with stop and uninit steps.
 */
package com.nordaren.core.view.decoderView;

import android.graphics.Bitmap;

import com.nordaren.core.model.XmSysDataDef;

public interface JpegDecoder {
    Bitmap decode(XmSysDataDef.XmPlayStreamInfo info);

    boolean stopDecode();

    boolean unitDecode();
}
