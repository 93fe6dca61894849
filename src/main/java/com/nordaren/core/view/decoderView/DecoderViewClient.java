/*
 * A panorama provider that also accepts the DecodeCallback through which stream frames arrive.
 */
package com.nordaren.core.view.decoderView;

import com.nordaren.core.sys.PanoProvider;
import com.nordaren.core.view.decoderView.stream.DecodeCallback;

public interface DecoderViewClient extends PanoProvider {
    void setStreamCallback(DecodeCallback callback);
}
