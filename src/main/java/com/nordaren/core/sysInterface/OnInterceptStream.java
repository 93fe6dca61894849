/*
 * Receives video, audio and JPG stream objects, and answers isAudioReady with a boolean.
 */
package com.nordaren.core.sysInterface;

import com.nordaren.core.model.XmAudioStream;
import com.nordaren.core.model.XmJpgStream;
import com.nordaren.core.model.XmVedioStream;

public interface OnInterceptStream {
    boolean isAudioReady();

    void onInterceptVedioStream(XmVedioStream stream);

    void onInterceptAudioStream(XmAudioStream stream);

    void onInterceptJpgStream(XmJpgStream stream);
}
