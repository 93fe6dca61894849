/*
 * Callbacks for playback errors and for changes of the stream quality mode.
 */
package com.pelrelio.activity.play;

import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.model.XmStreamMode;

public interface PlayStateListener {
    void onPlayError(XmErrInfo xmErrInfo);

    void onStreamModeChanged(XmStreamMode onStreamMode);
}
