// Robolectric shadow standing in for the native TF-card playback player of XmPlaybackController:
// it plays the stand-in camera's recordings (com.nordaren.standin.StandInPlay).
package standin.shadows;

import com.nordaren.core.model.XmRemoteFile;
import com.nordaren.core.model.XmSysDataDef;
import com.nordaren.core.play.XmPlaybackController;
import com.nordaren.core.sysInterface.OnSecurityListener;
import com.nordaren.core.sysInterface.OnXmRecordEventListener;
import com.nordaren.standin.StandInPlay;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(XmPlaybackController.class)
public class ShadowXmPlaybackController {
    final StandInPlay p = new StandInPlay();

    @Implementation protected boolean native_xmStartPlayback(XmRemoteFile file, int start) { return p.startPlayback(file, start); }
    @Implementation protected boolean native_justStopPlayback() { return p.stop(); }
    @Implementation protected boolean native_continuePlayback(XmRemoteFile file, int start) { return p.startPlayback(file, start); }
    @Implementation protected boolean native_xmStopPlayback() { return p.stop(); }
    @Implementation protected boolean native_xmLockCamera(int id) { return p.lock(id); }
    @Implementation protected boolean native_xmUnlockCamera() { return p.unlock(); }
    @Implementation protected boolean native_capture(String path) { return p.capture(path, 0, 0); }
    @Implementation protected boolean native_xmSetSecurity(String psw, boolean isDefault) { p.security(psw, isDefault); return true; }
    @Implementation protected void native_setSecurityListener(OnSecurityListener l) { p.securityListener = l; }
    @Implementation protected void native_xmSetPlaybackPosCallback(XmSysDataDef.XmPlaybackPosCallback cb) { p.posCallback = cb; }
    @Implementation protected boolean native_setRecordListener(OnXmRecordEventListener l) { p.recordListener = l; return true; }
    @Implementation protected boolean native_startRecord(String path) { return p.startRecord(path); }
    @Implementation protected long native_stopRecord() { return p.stopRecord(); }
}
