/*
 * Plays local files, cloud files and JPG pictures on a DecoderView, with pause and resume, file
 * decryption and security checks. Capture, recording and the player controls come from the three
 * extended interfaces. Each kind of playback has its own play, stop and is-playing methods.
 * Listeners for file-read events, decoded JPGs and cloud downloads are registered here.
 */
package com.nordaren.core.sysInterface;

import com.nordaren.core.model.XmCloudFileInfo;
import com.nordaren.core.model.XmJpgCheckAck;
import com.nordaren.core.view.decoderView.DecoderView;

public interface IXmFilePlayCtrl extends INordaRenCaptureCtrl, INordaRenRecordCtrl, IXmPlayerCtrl {
    void registerFileReadListener(OnXmFileReadListener listener);

    void unregisterFileReadListener(OnXmFileReadListener listener);

    void registerOnJpgDecodedListener(OnJpgDecodedListener listener);

    void unregisterOnJpgDecodedListener(OnJpgDecodedListener listener);

    int playAlarmJpg(int cameraId, DecoderView view, String path);

    int playJpg(DecoderView view, String path);

    int playFile(DecoderView view, String path);

    boolean stopFile(int playId);

    int playOneCloudFile(DecoderView view, String filePath);

    int playCloudFile(DecoderView view, XmCloudFileInfo cloudInfo);

    boolean stopCloudFile(int playId);

    boolean stopJpg(int playId);

    boolean isFileplaying();

    boolean isCloudFileplaying();

    boolean isJpgPlaying();

    boolean isDecrypting();

    boolean startDecryptionFile(String path, String destPath);

    boolean finishDecryptionFile();

    boolean jumpToNextCFile();

    boolean pause();

    boolean resume();

    boolean pauseCloud();

    boolean resumeCloud();

    int checkSecurityFile(String path);

    /**
     * checkJpg and checkAlarmJpg answer with an XmJpgCheckAck; the alarm form also takes a camera
     * id, as playAlarmJpg does.
     */
    XmJpgCheckAck checkJpg(String path);

    XmJpgCheckAck checkAlarmJpg(int cameraId, String path);

    boolean decryptionJpg(String fileName, String toFileName);

    int getFileSecurityType(String fileName);

    int getJpgSecurityType(String fileName);

    void setCurCameraId(int cameraId);

    void registerOnCloudFileDownListener(OnCloudFileDownLoadListener listener);

    /**
     * Takes no listener, unlike the other unregister methods here.
     */
    void unregisterOnCloudFileDownListener();
}
