/*
 * Receives PTZ commands as points; XmGlView sends drag distances to onPTZMoveBy.
 */
package com.nordaren.core.view.decoderView;

import com.nordaren.core.model.Xm3DPoint;

public interface OnPtzCtrlListener {
    void onPTZMoveBy(Xm3DPoint point);

    void onPTZMoveTo(Xm3DPoint point);

    void onPTZVideo(Xm3DPoint point);
}
