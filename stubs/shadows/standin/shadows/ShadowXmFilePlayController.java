// Robolectric shadow standing in for the native file player of XmFilePlayController: it plays
// local recordings and pictures (plain files, and alarm pictures a camera locked with its custom
// password) through com.nordaren.standin.StandInPlay.
package standin.shadows;

import com.nordaren.core.model.XmJpgCheckAck;
import com.nordaren.core.model.XmSysDataDef.XmPlayStreamInfo;
import com.nordaren.core.play.XmFilePlayController;
import com.nordaren.core.sysInterface.OnXmFileReadListener;
import com.nordaren.core.sysInterface.OnXmRecordEventListener;
import com.nordaren.standin.StandInCamera;
import com.nordaren.standin.StandInPlay;
import com.nordaren.standin.StandInServer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

@Implements(XmFilePlayController.class)
public class ShadowXmFilePlayController {
    final StandInPlay p = new StandInPlay();

    static boolean exists(String path) {
        return path != null && new File(path).isFile() || StandInServer.no(0, StandInServer.E_PARAM, "no file " + path);
    }

    @Implementation protected boolean native_setFileReadLisener(OnXmFileReadListener l) { return true; }
    @Implementation protected boolean native_playfile(String path) { return p.playFile(path, XmPlayStreamInfo.FileCategory); }
    @Implementation protected boolean native_playJpg(String path) { return p.playJpg(path); }
    @Implementation protected boolean native_stop_playfile() { return p.stop(); }
    @Implementation protected boolean native_stopJpg() { return true; }
    @Implementation protected boolean native_setSecurity(String psw, boolean isDefault) { p.security(psw, isDefault); return true; }
    @Implementation protected boolean native_checkFile(String path) { return exists(path); }

    @Implementation
    protected boolean native_clearSecurity() {
        p.security("", true);
        p.security("", false);
        return true;
    }

    @Implementation
    protected XmJpgCheckAck native_checkJpg(String path) {
        XmJpgCheckAck a = new XmJpgCheckAck();
        a.setSecurityType(StandInPlay.securityType(path) > 0 ? 2 : 0);
        a.setCheckRet(p.picture(path) != null);
        return a;
    }

    @Implementation
    protected boolean native_decryptionJpg(String from, String to) {
        byte[] jpg = p.picture(from);
        return jpg != null && StandInCamera.write(to, jpg);
    }

    @Implementation protected int native_getSecurityType(String path, int checkType) { return StandInPlay.securityType(path); }
    @Implementation protected boolean native_capture(String path) { return p.capture(path, 0, 0); }
    @Implementation protected boolean native_startRecord(String path) { return p.startRecord(path); }
    @Implementation protected long native_stopRecord() { return p.stopRecord(); }
    @Implementation protected boolean native_setRecordListener(OnXmRecordEventListener l) { p.recordListener = l; return true; }
    @Implementation protected boolean native_decryptionfile(String from, String to) { return StandInPlay.copy(from, to); }
    @Implementation protected boolean native_finishdecryptionfile() { return true; }

    @Implementation
    protected boolean native_playCloudFile(String path, long begin, long end) { return p.playFile(path, XmPlayStreamInfo.FileCategory); }
    @Implementation protected boolean native_stopCloudFile() { return p.stop(); }
    @Implementation protected boolean native_pauseCloudFile() { return native_pausePlay(); }
    @Implementation protected boolean native_resumeCloudFile() { return native_resumePlay(); }
    @Implementation protected boolean native_jumptoNextCfile() { return StandInServer.no(0, StandInServer.E_STATE, "no next cloud file"); }
    @Implementation protected boolean native_cloud_capture(String path) { return p.capture(path, 0, 0); }
    @Implementation protected boolean native_resumePlay() { p.paused = false; return true; }
    @Implementation protected boolean native_pausePlay() { p.paused = true; return true; }
}
