/*
 * PTZ work on top of the security controls: startPTZ begins it for a camera with a path, mode and
 * loop flag, stopPTZ ends it, and progress goes to OnPTZProcessListener.
 */
package com.nordaren.core.sysInterface;

import com.nordaren.core.model.XmPtzMode;
import com.nordaren.core.view.decoderView.DecoderView;

public interface IXmPTZPlayCtrl extends IXmSecurityPlayCtrl {
    boolean startPTZ(int cameraId, String ptzPath, XmPtzMode ptzMode, boolean isLoop);

    boolean stopPTZ(OnXmSimpleListener listener);

    boolean contineAtLastErrorStep();

    boolean isCaptureTaskCompleted();

    boolean isPTZPlaying();

    boolean playUnionPicture(DecoderView view, String path);

    void registerOnPTZProcessListener(OnPTZProcessListener listener);

    void unregisterOnPTZProcessListener(OnPTZProcessListener listener);

    void setPtzSubPicSavePath(String path);

    boolean setRealPlayOwnerAccount(int cameraId, String ownerAccount);

    boolean setRealPlaySecurityPsw(String password);
}
