// Robolectric shadow standing in for the native live-view player of XmRealplayController: the
// session runs on a stand-in camera (com.nordaren.standin.StandInPlay).
package standin.shadows;

import com.nordaren.core.model.Xm3DPoint;
import com.nordaren.core.model.XmSysDataDef;
import com.nordaren.core.play.XmRealplayController;
import com.nordaren.core.sysInterface.OnSecurityListener;
import com.nordaren.core.sysInterface.OnXmRecordEventListener;
import com.nordaren.standin.StandInCamera;
import com.nordaren.standin.StandInPlay;
import com.nordaren.standin.StandInServer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(XmRealplayController.class)
public class ShadowXmRealplayController {
    final StandInPlay p = new StandInPlay();

    static boolean move(int id, Xm3DPoint pt, boolean by) {
        StandInCamera c = StandInServer.dev(0, id, true);
        return c != null && c.move(pt.getX(), pt.getY(), by);
    }

    @Implementation protected byte[] native_getJpgTail() { return p.tail(); }
    @Implementation protected boolean native_xmLockCamera(int id) { return p.lock(id); }
    @Implementation protected boolean native_xmUnlockCamera() { return p.unlock(); }
    @Implementation protected boolean native_xmResetRealStreamCallBack(boolean on) { p.callback = on; return true; }
    @Implementation protected boolean native_ipc_moveByPoint(int id, Xm3DPoint pt) { return move(id, pt, true); }
    @Implementation protected boolean native_ipc_moveToPoint(int id, Xm3DPoint pt) { return move(id, pt, false); }
    @Implementation protected boolean native_setRecordListener(OnXmRecordEventListener l) { p.recordListener = l; return true; }
    @Implementation protected boolean native_startRecord(String path) { return p.startRecord(path); }
    @Implementation protected long native_stopRecord() { return p.stopRecord(); }
    @Implementation protected void native_setSecurityListener(OnSecurityListener l) { p.securityListener = l; }
    @Implementation protected boolean native_capture(String path, int w, int h, int quality) { return p.capture(path, w, h); }
    @Implementation protected boolean native_capture(String path, int endDivision) { return p.capture(path, 0, 0); }
    @Implementation protected boolean native_capture(String path) { return p.capture(path, 0, 0); }
    @Implementation protected XmSysDataDef.XmDeviceStartedInfo native_xmStart(String para, int streamType) { return p.startLive(streamType); }
    @Implementation protected boolean native_xmStop() { return p.stop(); }
    @Implementation protected boolean native_xmSetSecurity(String psw, boolean isDefault) { p.security(psw, isDefault); return true; }
    @Implementation protected boolean native_xmSwitchStream(int streamType) { return p.switchStream(streamType); }
}
