// Robolectric shadow standing in for the native file player of XmFilePlayController: it plays
// local recordings and pictures (plain files, and alarm pictures a camera locked with its custom
// password) and the day's cloud recordings, fetched clip by clip, through
// com.nordaren.standin.StandInPlay.
package standin.shadows;

import com.nordaren.core.model.XmCloudInfo;
import com.nordaren.core.model.XmFileReadEvent;
import com.nordaren.core.model.XmJpgCheckAck;
import com.nordaren.core.model.XmSysDataDef.XmPlayStreamInfo;
import com.nordaren.core.play.XmFilePlayController;
import com.nordaren.core.sys.XmSysApi;
import com.nordaren.core.sysInterface.OnXmFileReadListener;
import com.nordaren.core.sysInterface.OnXmRecordEventListener;
import com.nordaren.standin.StandInCamera;
import com.nordaren.standin.StandInPlay;
import com.nordaren.standin.StandInServer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.util.List;

@Implements(XmFilePlayController.class)
public class ShadowXmFilePlayController {
    final StandInPlay p = new StandInPlay();

    static boolean exists(String path) {
        return path != null && new File(path).isFile() || StandInServer.no(0, StandInServer.E_PARAM, "no file " + path);
    }

    OnXmFileReadListener reader;
    String clip;

    @Implementation protected boolean native_setFileReadLisener(OnXmFileReadListener l) { reader = l; return true; }

    /** Plays a recording's frames; its progress is told as event 2, its end as event 1. */
    @Implementation
    protected boolean native_playfile(String path) {
        p.fileEnd = () -> tell(1, 0, 0);
        p.fileProgress = (cur, total) -> tell(2, cur, total);
        return p.playFile(path, XmPlayStreamInfo.FileCategory);
    }

    private void tell(int type, long cur, long total) {
        XmFileReadEvent e = new XmFileReadEvent();
        e.setmEventType(type);
        e.setCurMs(cur);
        e.setTotalMs(total);
        if (reader != null) reader.onFileReadEvent(e);
    }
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

    /**
     * Plays the first clip the day index in folder lists from begin; one not fetched yet is asked
     * for (event 11) and played on resume.
     */
    @Implementation
    protected boolean native_playCloudFile(String folder, long begin, long end) {
        List<XmCloudInfo> clips = XmSysApi.getInstance().native_xmParseCloudInfo(folder, begin, end);
        if (clips.isEmpty()) return StandInServer.no(0, StandInServer.E_PARAM, "no cloud recordings in " + folder);
        clip = clips.get(0).getCloudFilePath();
        p.fileEnd = null;
        p.fileProgress = null;
        if (new File(clip).isFile()) return p.playFile(clip, XmPlayStreamInfo.FileCategory);
        final OnXmFileReadListener l = reader;
        final XmFileReadEvent e = new XmFileReadEvent();
        e.setmEventType(11);
        e.setmNotExitFileName(clip);
        if (l != null) StandInServer.later(() -> l.onFileReadEvent(e), 0);
        return true;
    }
    @Implementation
    protected boolean native_stopCloudFile() {
        clip = null;
        return p.stop();
    }
    @Implementation protected boolean native_pauseCloudFile() { return native_pausePlay(); }
    @Implementation
    protected boolean native_resumeCloudFile() {
        if (clip != null && new File(clip).isFile() && p.playFile(clip, XmPlayStreamInfo.FileCategory)) clip = null;
        return native_resumePlay();
    }
    @Implementation protected boolean native_jumptoNextCfile() { return StandInServer.no(0, StandInServer.E_STATE, "no next cloud file"); }
    @Implementation protected boolean native_cloud_capture(String path) { return p.capture(path, 0, 0); }
    @Implementation protected boolean native_resumePlay() { p.paused = false; return true; }
    @Implementation protected boolean native_pausePlay() { p.paused = true; return true; }
}
