/*
 * Plays a camera's remote file on a DecoderView from a start offset, and can continue on the same
 * play id with another file. It also carries the capture, record, stream-rate and play controls it
 * extends.
 */
package com.nordaren.core.sysInterface;

import com.nordaren.core.model.XmRemoteFile;
import com.nordaren.core.model.XmSysDataDef;
import com.nordaren.core.view.decoderView.DecoderView;

public interface IXmPlaybackCameraCtrl extends INordaRenCaptureCtrl, INordaRenCtrl, INordaRenRecordCtrl,
        INordaRenStreamCalculator {
    boolean xmStartPlayback(DecoderView view, int cameraId, XmRemoteFile file, int start, OnXmListener<Integer> listener);

    boolean xmContinewPlayback(int playId, XmRemoteFile file, int start, OnXmListener<Integer> listener);

    void xmSetPlaybackCachePosListener(XmSysDataDef.XmPlaybackPosCallback callback);
}
