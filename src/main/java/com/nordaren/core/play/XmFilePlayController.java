/*
 * Plays local recordings, JPEG snapshots and cloud recordings on a DecoderView through native
 * calls, and handles their password checks and decryption. Each kind of playback has its own busy
 * flag, semaphore and static id counter. A play call checks the flag, takes the semaphore,
 * attaches the view and starts the native player, then returns a new id or -1. The matching stop
 * call accepts only that current id. Before local files or JPEGs play, the check methods retry
 * once with a default password built from the owner or current account, or with the stored custom
 * password. During cloud playback, native read events queue messages to NextFileHandler, which
 * fetches cloud credentials and downloads the missing or next segment, retrying up to five times.
 */
package com.nordaren.core.play;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;

import com.nordaren.core.security.SecurityPswGenerator;
import com.nordaren.core.model.XmCloudCredentialInfo;
import com.nordaren.core.model.XmCloudFileInfo;
import com.nordaren.core.model.XmDevice;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.model.XmFileReadEvent;
import com.nordaren.core.model.XmJpgCheckAck;
import com.nordaren.core.model.XmRemoteFile;
import com.nordaren.core.sys.XmSystemImpl;
import com.nordaren.core.sysInterface.IXmFilePlayCtrl;
import com.nordaren.core.sysInterface.IXmSystem;
import com.nordaren.core.sysInterface.OnCloudFileDownLoadListener;
import com.nordaren.core.sysInterface.OnJpgDecodedListener;
import com.nordaren.core.sysInterface.OnXmFileReadListener;
import com.nordaren.core.sysInterface.OnXmListener;
import com.nordaren.core.sysInterface.OnXmRecordEventListener;
import com.nordaren.core.sysInterface.OnXmSimpleListener;
import com.nordaren.core.view.decoderView.DecoderManager;
import com.nordaren.core.view.decoderView.DecoderView;
import com.nordaren.utils.FileNameUtils;
import com.nordaren.utils.handler.MessageHandler;
import com.nordaren.utils.log.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class XmFilePlayController extends XmRecordController implements IXmFilePlayCtrl {

    /**
     * Static counters shared by every instance; a successful start pre-increments one, so the
     * first id handed out is 2 and ids stay positive, which the stop methods rely on when they
     * reject ids of zero or below.
     */
    private static int fileId = 1;
    private static int jpgId = 1;
    /**
     * Static lock that serialises native JPEG decryption across all instances and threads.
     */
    private static final Object mDecryptionLock = new Object();
    private static int cloudId = 1;
    /**
     * System facade used for the current account, error info, device lookup, cloud credentials and
     * downloads.
     */
    protected IXmSystem xmSystem2 = XmSystemImpl.getInstance();
    /**
     * Held while a local file session starts so stopFile can wait for it; the JPEG and cloud
     * semaphores below play the same role for their sessions.
     */
    private Semaphore mPlayFileSem = new Semaphore(1);
    /**
     * Set before the native start so the session counts as busy during it, and reset if the start
     * fails.
     */
    private boolean mIsFilePlaying = false;
    private boolean mIsCloudPlaying = false;
    private Semaphore mPlayCloudSem = new Semaphore(1);

    private boolean mIsJpgPlaying = false;
    private Semaphore mPlayJpgSem = new Semaphore(1);
    /**
     * Id of the local file session currently playing, or -1 after a failed start; stopFile
     * compares its argument against it.
     */
    private int mCurPlayfileId = 0;
    private int mCurPlayJpgId = 0;
    private int mCurPlayCloudId = 0;
    /**
     * Notified when NextFileHandler begins downloading a missing segment and when that segment is
     * available.
     */
    private OnCloudFileDownLoadListener mCloudDownListener;

    /**
     * Created by the first multi-file playCloudFile and reused afterwards, together with
     * mMessageHandler.
     */
    private NextFileHandler mNextFileCallback;

    /**
     * Camera whose info manager supplies cloud credentials and whose id goes with each download in
     * NextFileHandler.
     */
    private int mCurCameraId;
    /**
     * Segments of the current cloud playback in play order; findNextFilePath looks up the segment
     * that follows a given one here.
     */
    private List<XmRemoteFile> mXmRemoteFiles = new ArrayList<>();
    /**
     * Non-null only after a multi-file playCloudFile; sendFileMessage and sendFileMessageDelayed
     * dereference it directly.
     */
    private MessageHandler<XmFilePlayController> mMessageHandler;

    /**
     * Last non-default password passed to setAuthKey; cleared when the native reader reports a
     * custom password error, and reused by the check methods for error code 100003.
     */
    private String mCustomPsw;
    /**
     * Copy-on-write so the native callback can iterate while listeners are added or removed on
     * other threads.
     */
    private List<OnXmFileReadListener> fileReadListeners = new CopyOnWriteArrayList<>();
    /**
     * Destination of the current decryption; finishDecryptionFile deletes this file when the
     * native finish fails.
     */
    private String mDecryptionFilePath = "";
    private OnJpgDecodedListener jpgDecodedListener;

    /**
     * Set only when native decryption starts successfully and cleared by finishDecryptionFile;
     * playFile and startDecryptionFile refuse to start while it is true.
     */
    private boolean mIsDecryptioning = false;

    private XmFilePlayController() {
        super();

    }

    @Override
    protected boolean setRecordListener(OnXmRecordEventListener listener) {
        return native_setRecordListener(listener);
    }

    @Override
    protected boolean setAuthKey(String psw, boolean isDefault) {
        // Only a non-default password is remembered, so a default-password attempt does not
        // overwrite the custom one the check methods fall back to.
        if (!isDefault) {
            mCustomPsw = psw;
        }
        logger.logFormat("@setSecurity file isdefault:{}", isDefault);
        return native_setSecurity(psw, isDefault);
    }

    @Override
    protected boolean capturePicture(String path) {
        // Uses the cloud capture while a cloud session is active and the local player's capture
        // otherwise.
        if (mIsCloudPlaying)
            return native_cloud_capture(path);
        else
            return native_capture(path);
    }

    @Override
    protected boolean startRecord(String path) {
        return native_startRecord(path);
    }

    @Override
    protected long stopRecord() {
        return native_stopRecord();
    }

    /**
     * Each call adds the listener and installs a fresh native wrapper, which acts on some event
     * types itself and then forwards events to every registered listener.
     */
    @Override
    public void registerFileReadListener(OnXmFileReadListener listener) {
        if (fileReadListeners != null) {
            fileReadListeners.add(listener);
        }

        // Password events come first: type 5 installs a default password from the current account,
        // and type 8 drops the custom one. Types 11 and 13 schedule segment downloads through the
        // message handler.
        native_setFileReadLisener(new OnXmFileReadListener() {
            @Override
            public void onFileReadEvent(XmFileReadEvent event) {
                LogUtil.debug("Cloud play back onFileReadEvent", "" + event.getmEventType());
                if (event.getmEventType() == 5) {
                    Log.d("Cloud play back", "onFileReadEvent: EventTypeNeedDefaultPsw");
                    // Built with security version 0 and no device, unlike checkAlarmJpg, which
                    // passes the version and device it found.
                    setAuthKey(SecurityPswGenerator.getDefaultPsw(0, xmSystem2.xmGetCurAccount().getmUsername(), null), true);
                    // the registered listeners are not notified of this event
                    return;
                } else if (event.getmEventType() == 8) {
                    Log.d("Cloud play back", "onFileReadEvent: EventTypeCustomPswError");

                    // Clearing it stops the check methods from retrying with the rejected
                    // password; the event is still forwarded to the listeners below.
                    mCustomPsw = "";
                } else if (event.getmEventType() == 11) {
                    LogUtil.debug("Cloud play back", "onFileReadEvent: EventTypeCloudFileNextNotExit");
                    // Playback stays paused until the missing segment is handled; NextFileHandler
                    // task 1 resumes it after the download, or skips ahead and resumes after five
                    // failed retries.
                    pauseCloud();
                    File file = new File(event.getmNotExitFileName());

                    LogUtil.debug("Cloud play back", "onFileReadEvent: EventTypeCloudFileNextNotExit TASK_NEXT_CLOUDFILE_NOT_EXIST nextFilePath:" + event.getmNotExitFileName());
                    // Message 1 downloads the missing segment itself, saving it at the path the
                    // reader reported.
                    sendFileMessage(1, file.getName(), event.getmNotExitFileName());

                    // The segment listed after the missing one is then prefetched with message 2
                    // if it is not already on disk.
                    String nextFilePath = findNextFilePath(event.getmNotExitFileName());
                    LogUtil.debug("Cloud play back", "onFileReadEvent: EventTypeCloudFileNextNotExit TASK_DOWN_WHEN_ONE_FILE_PLAYOVER nextFilePath:" + nextFilePath);

                    if (FileNameUtils.isNotEmpty(nextFilePath)) {
                        File nextFile = new File(nextFilePath);
                        if (!nextFile.exists()) {
                            sendFileMessage(2, nextFile.getName(), nextFilePath);
                        }
                    }
                } else if (event.getmEventType() == 13) {
                    // 当读取到云视频的下一个视频的时候，去下载
                    if (FileNameUtils.isNotEmpty(event.getmNextExitFileName())) {

                        // Looks up the segment listed after the one the reader reached and queues
                        // its download when no local file exists.
                        String nextFilePath = findNextFilePath(event.getmNextExitFileName());

                        if (FileNameUtils.isNotEmpty(nextFilePath)) {
                            File nextFile = new File(nextFilePath);
                            if (!nextFile.exists()) {
                                XmFilePlayController.this.sendFileMessage(2, nextFile.getName(), nextFilePath);
                            }
                        }
                    }
                }

                // Every event except type 5 reaches this loop, including types 8, 11 and 13.
                if (fileReadListeners != null) {
                    for (OnXmFileReadListener listener : XmFilePlayController.this.fileReadListeners) {
                        listener.onFileReadEvent(event);
                    }
                }
            }
        });
    }

    @Override
    public void unregisterFileReadListener(OnXmFileReadListener listener) {
        if (fileReadListeners != null) {
            fileReadListeners.remove(listener);
            // Removing the last listener also clears the native listener, so no read events arrive
            // until registerFileReadListener runs again.
            if (fileReadListeners.isEmpty()) {
                native_setFileReadLisener(null);
            }
        }
    }

    @Override
    public void registerOnJpgDecodedListener(OnJpgDecodedListener listener) {
        jpgDecodedListener = listener;
    }

    @Override
    public void unregisterOnJpgDecodedListener(OnJpgDecodedListener listener) {
        // Only the currently registered listener can clear the slot; passing any other listener
        // leaves it set.
        if (jpgDecodedListener == listener) {
            jpgDecodedListener = null;
        }
    }

    /**
     * Receives each decoded JPEG frame and passes it to the single registered listener, if there
     * is one.
     */
    @Override
    public void onJpgDecoded(Bitmap bitmap) {
        if (jpgDecodedListener != null) {
            jpgDecodedListener.onJpgDecoded(bitmap);
        }
    }

    /**
     * Returns -1 for a missing file, an active JPEG session or a failed password check. Otherwise
     * it attaches the view and starts native JPEG playback, then returns a new id, or detaches the
     * view and returns -1 if the native start fails. A positive cameraId lets checkAlarmJpg find
     * the device for the default password.
     */
    @Override
    public synchronized int playAlarmJpg(int cameraId, DecoderView displayView, String path) {
        logger.log("@playJpg filename:" + path + "  callpos:"
                + LogUtil.getCallerInfo());
        File file = new File(path);
        if (!file.exists()) {
            logger.log("@playJpg !file.exists");
            return -1;
        }

        if (mIsJpgPlaying) {
            logger.log("@playJpg isJpgPlaying:" + mIsJpgPlaying);
            return -1;
        }

        XmJpgCheckAck checkAck = checkAlarmJpg(cameraId, path);
        if (!checkAck.isCheckRet()) {
            logger.log("playFile 　checkJpg err! errcode " + checkAck.getDecriptErrCode());
            return -1;
        }
        try {
            // Blocking acquire, unlike the timed tryAcquire in playFile; an interrupt is only
            // printed and the start continues.
            mPlayJpgSem.acquire();
        } catch (Exception e2) {
            e2.printStackTrace();
        }

        mIsJpgPlaying = true;
        attachDisplayView(displayView, DecoderManager.DecoderType.JpegDecoder, path);
        boolean ret = native_playJpg(path);
        logger.logFormat("PlayJpg filesize:{},res:{}",
                file.length(), ret);
        if (ret) {
            mIsJpgPlaying = true;
            mCurPlayJpgId = ++jpgId;
        } else {

            mIsJpgPlaying = false;
            detachDisplayView();
            mCurPlayJpgId = -1;
        }
        mPlayJpgSem.release();
        return mCurPlayJpgId;
    }

    @Override
    public synchronized int playJpg(DecoderView displayView, String path) {
        // Camera id -1 makes checkAlarmJpg build the default password without a device.
        return playAlarmJpg(-1, displayView, path);
    }

    /**
     * Returns -1 for busy state, a missing file, a semaphore timeout or a failed native start. A
     * failed password check returns the nonzero error code from checkSecurityFile; success returns
     * a new positive play id.
     */
    @Override
    public synchronized int playFile(DecoderView displayView, String path) {
        if (mIsDecryptioning || isFileplaying()) {
            CacheErrReporter.native_cacheErrData(0, 500000,"illegal state!!");
            logger.log("@playFile mIsDecryptioning || isFileplaying()"
                    + " mIsDecryptioning:" + mIsDecryptioning
                    + " isFileplaying "
                    + isFileplaying());
            return -1;
        }
        File file = new File(path);
        if (!file.exists()) {
            logger.log("@playFile 　!file.exists err!");
            return -1;
        }
        // The check may call setAuthKey with a default or custom password before native_playfile
        // runs.
        int securitype = checkSecurityFile(path);
        if (securitype != 0) {
            logger.log("@playFile 　checkSecurityFile err! errcode " + securitype);
            return securitype;
        }

        boolean acquireRes = false;
        try {
            // Waits up to three seconds for a concurrent holder of the semaphore.
            acquireRes = mPlayFileSem.tryAcquire(3000, TimeUnit.MILLISECONDS);
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        if (!acquireRes) {
            mPlayFileSem.release();
            logger.log("@playFile 　mPlayFileSem acquire err!");
            return -1;
        }

        if (mIsFilePlaying) {
            mPlayFileSem.release();
            logger.log("@playFile 　isFilePlaying　err ret!!");
            return -1;
        }
        mIsFilePlaying = true;
        attachDisplayView(displayView, DecoderManager.DecoderType.VedioAndAudioDecoder, path);
        // The view is attached first so the native player has a target; on failure it is detached
        // again below.
        boolean ret = native_playfile(path);
        logger.logFormat("@playFile filename:{},res:{}", path, ret);
        if (ret) {
            mIsFilePlaying = true;
            mCurPlayfileId = ++fileId;
        } else {
            mIsFilePlaying = false;
            detachDisplayView();
            mCurPlayfileId = -1;
        }
        mPlayFileSem.release();
        return mCurPlayfileId;
    }

    /**
     * Refused while decrypting or playing a file. The destination is stored before the native
     * call, and the decrypting flag is set only if the native start succeeds.
     */
    @Override
    public boolean startDecryptionFile(String path, String destpath) {
        if (mIsDecryptioning || isFileplaying()) {
            CacheErrReporter.native_cacheErrData(0, 500000,"illegal state!!");
            logger.log("@startDecryptionFile 　mIsDecryptioning："
                    + mIsDecryptioning + " isFileplaying "
                    + isFileplaying());
            return false;
        }
        mDecryptionFilePath = destpath;
        boolean ret = native_decryptionfile(path, destpath);
        if (ret) {
            mIsDecryptioning = true;
        }
        logger.log("@startDecryptionFile 　native_decryptionfile：" + ret);


        return ret;
    }

    @Override
    public boolean finishDecryptionFile() {
        // The flag is cleared whatever the result, so a failed finish still allows new playback or
        // decryption.
        boolean ret = native_finishdecryptionfile();
        logger.log("@finishDecryptionFile 　native_finishdecryptionfile：" + ret);
        if (!ret && !TextUtils.isEmpty(mDecryptionFilePath)) {
            File f = new File(mDecryptionFilePath);
            if (f.exists()) {
                f.delete();
            }
        }
        mIsDecryptioning = false;
        return ret;
    }

    @Override
    public boolean isDecrypting() {
        return mIsDecryptioning;
    }

    @Override
    public boolean isFileplaying() {
        return mIsFilePlaying;
    }

    /**
     * Returns true when nothing is playing and false for an id that is not current or not
     * positive. Otherwise it returns the native stop result.
     */
    @Override
    public synchronized boolean stopFile(int playId) {
        if (!mIsFilePlaying) {
            logger.log("@stopFile !isFilePlaying");
            return true;
        }
        if (playId != mCurPlayfileId || playId <= 0) {
            logger.log("@stopFile playid!=mCurPlayJpgId||playid<=0 playid:"
                    + playId + " mCurPlayfileId:" + mCurPlayfileId + " "
                    + playId);
            return false;
        }
        try {
            // Acquiring and immediately releasing waits, with no timeout, for any start that still
            // holds the semaphore.
            mPlayFileSem.acquire();
        } catch (Exception e1) {
            e1.printStackTrace();
            logger.log("@stopFile InterruptedException==");
        }
        mPlayFileSem.release();
        // Rendering is turned off for the native stop and back on if the stop fails, so
        // playback state stays as it was.
        setRenderEnabled(false);
        boolean ret = native_stop_playfile();
        if (ret) {
            detachDisplayView();
            // An empty owner account makes later password checks use the current account's name.
            ownerAccount = "";
            mIsFilePlaying = false;
        } else {
            setRenderEnabled(true);
        }
        logger.logFormat("@stopFile res:{}", ret);
        return ret;
    }

    /**
     * Wraps one path in an XmCloudFileInfo marked to play just that file, so playCloudFile starts
     * it with no time range.
     */
    @Override
    public int playOneCloudFile(DecoderView displayView, String filePath) {
        XmRemoteFile file = new XmRemoteFile();
        file.setFilePath(filePath);
        List<XmRemoteFile> fileList = new ArrayList<>();
        fileList.add(file);
        XmCloudFileInfo info = new XmCloudFileInfo();
        info.setXmRemoteFiles(fileList);
        info.setJustPlayOneFile(true);
        return playCloudFile(displayView, info);
    }

    /**
     * Starts cloud playback of either a single file or an index path covering a time range. It
     * returns a new positive id, or -1 for busy state, a semaphore timeout or a native failure.
     */
    @Override
    public synchronized int playCloudFile(DecoderView displayView, XmCloudFileInfo cloudInfo) {
        String fileName;
        long from;
        long to;
        if (isCloudFileplaying()) {
            CacheErrReporter.native_cacheErrData(0, 500000,"illegal state!!");
            logger.log("@playFile mIsDecryptioning || isFileplaying()"
                    + " mIsDecryptioning:" + mIsDecryptioning
                    + " isFileplaying "
                    + isFileplaying());
            return -1;
        }

        // Files are appended here and cleared in stopCloudFile or when the native start below
        // fails. findNextFilePath matches the first entry with an equal path.
        mXmRemoteFiles.addAll(cloudInfo.getXmRemoteFiles());
        // Records the current user as the owner account for the camera in the info.
        setOwnerAccount(cloudInfo.getCameraId(), xmSystem2.xmGetCurAccount().getmUsername());
        if (cloudInfo.isJustPlayOneFile()) {
            // Single-file mode plays entry 0 of mXmRemoteFiles, with -1 for both bounds.
            fileName = mXmRemoteFiles.get(0).getFilePath();
            from = -1;
            to = -1;
        } else {
            if (mNextFileCallback == null) {
                mNextFileCallback = new NextFileHandler(0);
            }
            if (mMessageHandler == null) {
                mMessageHandler = MessageHandler.create(this, mNextFileCallback);
            }
            // The handler keeps the index path and credentials of this session.
            mNextFileCallback.setIndexPath(cloudInfo.getIndexPath());
            mNextFileCallback.setCredentialInfo(cloudInfo.getmCredentialInfo());
            fileName = cloudInfo.getIndexPath();
            // Bounds are in seconds: the first file's start and the last file's end in
            // milliseconds, divided by 1000. For example, 90,500 ms becomes 90. The index path is
            // what the native player opens.
            from = cloudInfo.getXmRemoteFiles().get(0).getStartTime().toMillis(false) / 1000;
            to = cloudInfo.getXmRemoteFiles().get(cloudInfo.getXmRemoteFiles().size() - 1).getEndTime().toMillis(false) / 1000;
        }

        boolean acquireRes = false;
        try {
            acquireRes = mPlayCloudSem.tryAcquire(3000, TimeUnit.MILLISECONDS);
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        if (!acquireRes) {
            mPlayCloudSem.release();
            logger.log("@playFile 　mPlayFileSem acquire err!");
            return -1;
        }

        if (isCloudFileplaying()) {
            mPlayCloudSem.release();
            logger.log("@playFile 　isFilePlaying　err ret!!");
            return -1;
        }

        mIsCloudPlaying = true;
        attachDisplayView(displayView, DecoderManager.DecoderType.VedioAndAudioDecoder, fileName);
        // begin and end go to the native player as computed above, or -1 each in single-file mode.
        boolean ret = native_playCloudFile(fileName, from, to);
        logger.logFormat("@playFile filename:{},res:{}", fileName, ret);
        if (ret) {
            mIsCloudPlaying = true;
            mCurPlayCloudId = ++cloudId;
        } else {
            mIsCloudPlaying = false;
            detachDisplayView();
            mCurPlayCloudId = -1;
            // A failed start drops the segment list, so the next call starts from an empty list.
            mXmRemoteFiles.clear();
        }
        mPlayCloudSem.release();
        return mCurPlayCloudId;
    }

    @Override
    public boolean isCloudFileplaying() {
        return mIsCloudPlaying;
    }

    /**
     * when isCloudFileplaying return true,then use this function to stop cloud
     * file
     *
     * @param playId result of playCloudFile
     */
    @Override
    public synchronized boolean stopCloudFile(int playId) {
        // Same id rules as stopFile, applied to the cloud session id.
        if (!isCloudFileplaying()) {
            logger.log("@stopFile !isFilePlaying");
            return true;
        }

        if (playId != mCurPlayCloudId || playId <= 0) {
            logger.log("@stopFile playid!=mCurPlayJpgId||playid<=0 playid:"
                    + playId + " mCurPlayfileId:" + mCurPlayfileId + " "
                    + playId);
            return false;
        }

        try {
            mPlayCloudSem.acquire();
        } catch (Exception e1) {
            e1.printStackTrace();
            logger.log("@stopFile InterruptedException==");
        }
        mPlayCloudSem.release();
        // Rendering is turned off for the native stop and turned back on if the stop fails, as in
        // stopFile.
        setRenderEnabled(false);
        boolean ret = native_stopCloudFile();
        if (ret) {
            detachDisplayView();
            ownerAccount = "";
            mIsCloudPlaying = false;
        } else {
            setRenderEnabled(true);
        }
        logger.logFormat("@stopFile res:{}", ret);

        // The segment list is cleared even when the native stop fails, while mIsCloudPlaying stays
        // true in that case.
        mXmRemoteFiles.clear();
        return ret;
    }

    @Override
    public boolean jumpToNextCFile() {

        // Called by NextFileHandler to skip a segment whose credential or download kept failing.
        return native_jumptoNextCfile();
    }

    @Override
    public boolean pause() {
        // Acts through the general native pause; cloud sessions are paused and resumed with
        // pauseCloud and resumeCloud, which use separate native functions.
        return native_pausePlay();
    }

    @Override
    public boolean resume() {
        return native_resumePlay();
    }

    @Override
    public boolean isJpgPlaying() {
        return mIsJpgPlaying;
    }

    /**
     * Same id rules as stopFile, but the semaphore wait is capped at two seconds and its result is
     * ignored.
     */
    @Override
    public synchronized boolean stopJpg(int playId) {
        if (!mIsJpgPlaying) {
            logger.log("@stopJpg !isJpgPlaying");
            return true;
        }
        if (playId != mCurPlayJpgId || playId <= 0) {
            logger.log("@stopJpg playid!=mCurPlayJpgId||playid<=0 playid:" + playId + " " +
                    "mCurPlayJpgId:" + mCurPlayJpgId + " " + playId);
            return false;
        }
        try {
            mPlayJpgSem.tryAcquire(2000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
            logger.log("==stopJpg InterruptedException==");
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        mPlayJpgSem.release();
        setRenderEnabled(false);
        // The view is detached before the native stop and stays detached, with rendering off, even
        // if the stop fails; only the flag and owner account depend on the result.
        detachDisplayView();
        boolean ret = native_stopJpg();
        if (ret) {
            ownerAccount = "";
            mIsJpgPlaying = false;
        }

        logger.logFormat("@stopJpg res:{}", ret);
        return ret;
    }

    @Override
    public void clearSecurityPsw() {
        native_clearSecurity();
    }

    /**
     * Returns 0 when the file passes the check with the current password. On error 100001 or
     * 100002 it retries once with a default password, and on 100003 with the stored custom
     * password. Otherwise it returns the last native error code.
     */
    @Override
    public int checkSecurityFile(String path) {
        boolean ret = native_checkFile(path);
        logger.log("@checkSecurityFile filename:" + path + " bres "
                + ret + " " + xmSystem2.xmGetErrInfo().toString());
        if (ret) {
            return 0;
        }
        XmErrInfo err = xmSystem2.xmGetErrInfo();
        boolean check = false;
        String str = "";
        if (err.errCode == 100001L
                || err.errCode == 100002L) {
            // Default password with security version 0, built from the owner account, or the
            // current user when none is set.
            str = SecurityPswGenerator.getDefaultPsw(0, TextUtils.isEmpty(ownerAccount) ? xmSystem2.xmGetCurAccount()
                    .getmUsername() : ownerAccount, null);
            setAuthKey(str, true);
            check = true;
        } else if (err.errCode == 100003L
                && !TextUtils.isEmpty(mCustomPsw)) {
            str = mCustomPsw;
            // Installed with isDefault true, so setAuthKey leaves mCustomPsw as it is;
            // checkAlarmJpg passes false here instead.
            setAuthKey(str, true);
            check = true;
        }

        if (check) {
            ret = native_checkFile(path);
            if (ret) {
                return 0;
            } else {
                err = xmSystem2.xmGetErrInfo();
                logger.log("@checkSecurityFile filename:" + path + " bres "
                        + ret + " " + err.toString());
            }
        }
        // Without a retry this is the first error; for example, 100003 with no custom password
        // stored returns 100003.
        return (int) err.errCode;
    }

    @Override
    public XmJpgCheckAck checkJpg(String path) {
        return checkAlarmJpg(-1, path);
    }

    /**
     * Same password retry as checkSecurityFile, but for JPEGs; the returned ack carries the latest
     * error code in its decrypt error field.
     */
    @Override
    public XmJpgCheckAck checkAlarmJpg(int cameraId, String path) {
        XmJpgCheckAck checkAck = native_checkJpg(path);
        if (checkAck.isCheckRet()) {
            return checkAck;
        }

        // try security
        logger.logFormat("@checkJpg cameradId:{} filename:{} checkRes:{} err:{}",
                cameraId, path, checkAck.getSecurityVersion(), xmSystem2.xmGetErrInfo().toString());
        boolean check = false;
        String str = "";
        XmDevice dev = null;
        // The device is looked up only for positive camera ids; otherwise the default password is
        // built with a null device.
        if (cameraId > 0) {
            dev = xmSystem2.xmFindDevice(cameraId);
        }
        XmErrInfo err = xmSystem2.xmGetErrInfo();
        checkAck.setDecriptErrCode((int) err.errCode);
        if (err.errCode == 100001L
                || err.errCode == 100002L) {
            String account = TextUtils.isEmpty(ownerAccount) ? xmSystem2.xmGetCurAccount()
                    .getmUsername() : ownerAccount;
            // Unlike the file check, the default password uses the security version that the first
            // check reported.
            str = SecurityPswGenerator.getDefaultPsw(checkAck.getSecurityVersion(), account, dev);
            setAuthKey(str, true);
            check = true;
        } else if (err.errCode == 100003L
                && !TextUtils.isEmpty(mCustomPsw)) {
            str = mCustomPsw;
            setAuthKey(str, false);
            check = true;
        }

        if (check) {
            checkAck = native_checkJpg(path);
            if (checkAck.isCheckRet()) {
                return checkAck;
            } else {
                err = xmSystem2.xmGetErrInfo();
                checkAck.setDecriptErrCode((int) err.errCode);
                logger.log("@checkJpg2 filename:" + path + " checkRes " + checkAck.getSecurityVersion() + " "
                        + err.toString());
            }
        }
        return checkAck;
    }

    @Override
    public boolean decryptionJpg(String filename, String toFilename) {
        boolean ret;
        // The static lock allows only one native JPEG decryption at a time across all instances.
        synchronized (mDecryptionLock) {
            ret = native_decryptionJpg(filename, toFilename);
            if (!ret) {
                logger.logFormat("@decryptionJpg error:{} filename:{} toFilename:{}",
                        xmSystem2.xmGetErrInfo(), filename, toFilename);
            } else
                logger.logFormat("@decryptionJpg filename:{} toFilename:{}",
                        filename, toFilename);
        }
        return ret;
    }

    @Override
    public int getFileSecurityType(String filename) {
        // Check type 1 is used for recording files and 0 for JPEGs; both results go through
        // mapSecurityResult.
        int ret = native_getSecurityType(filename, 1);
        int retType = mapSecurityResult(ret);

        if (retType == -1) {
            logger.log("@getFileSecurityType filename:" + filename
                    + " retType " + ret);
        }
        return retType;
    }

    @Override
    public int getJpgSecurityType(String filename) {
        int ret = native_getSecurityType(filename, 0);
        int retType = mapSecurityResult(ret);

        if (retType == -1) {
            logger.log("@getJpgSecurityType filename:" + filename
                    + " retType " + ret);
        }
        return retType;
    }

    @Override
    public boolean setOwnerAccount(int cameraId, String ownerAccount) {
        return super.setOwnerAccount(cameraId, ownerAccount);
    }

    @Override
    public boolean pauseCloud() {
        return native_pauseCloudFile();
    }

    @Override
    public boolean resumeCloud() {
        return native_resumeCloudFile();
    }

    @Override
    public void setCurCameraId(int cameraId) {
        mCurCameraId = cameraId;
    }

    @Override
    public void registerOnCloudFileDownListener(OnCloudFileDownLoadListener l) {
        mCloudDownListener = l;
    }

    @Override
    public void unregisterOnCloudFileDownListener() {
        if (mCloudDownListener != null) {
            mCloudDownListener = null;
        }
    }

    // maps the native security type to -1 (error or unknown), 0 (plain file) or an encrypted type 1 / 2
    private int mapSecurityResult(int ret) {
        // For example, 100004 maps to 2, while 7 and -3 both map to -1.
        if (ret < 0) return -1;
        if (ret == 0) return 0;
        if (ret == 100001 || ret == 100002) return 1;
        if (ret == 100003 || ret == 100004) return 2;
        return -1;
    }

    /**
     * Packs the source name and save path into a Bundle under fixed keys that NextFileHandler
     * reads back; mMessageHandler must already exist.
     */
    private void sendFileMessage(int what, String sourcePath, String savePath) {
        Message msg = new Message();
        msg.what = what;
        Bundle bundle = new Bundle();
        bundle.putString("source_file_name", sourcePath);
        bundle.putString("save_path", savePath);
        msg.setData(bundle);
        mMessageHandler.sendMessage(msg);
    }

    /**
     * Delayed variant used by NextFileHandler for retries one second apart.
     */
    private void sendFileMessageDelayed(int what, String sourcePath, String savePath, int delayedMs) {
        Message msg = new Message();
        msg.what = what;
        Bundle bundle = new Bundle();
        bundle.putString("source_file_name", sourcePath);
        bundle.putString("save_path", savePath);
        msg.setData(bundle);
        mMessageHandler.sendMessageDelayed(msg, delayedMs);
    }

    /**
     * Needs exactly five underscore-separated parts. Part 1 holds the date, read as four year
     * digits, two month digits and two day digits. Parts 2 to 4 are hour, minute and second, with
     * the extension cut from part 4. The month is reduced by one because Time months start at 0,
     * so "06" gives 5. Any other part count returns null; short or non-numeric parts throw
     * instead.
     */
    private Time parseRemoteFileTime(String fileName) {
        Time toTime = new Time();
        String[] vTime = fileName.split("_");
        if (vTime.length == 5) {
            String dt = vTime[1];
            String m = "";
            m = dt.substring(0, 4);
            String hl = dt.substring(4, 6);
            String d = dt.substring(6, 8);

            String s = vTime[2];
            String md = vTime[3];
            String ms = vTime[4].split("\\.")[0];

            toTime.set(Integer.valueOf(ms), Integer.valueOf(md), Integer.valueOf(s), Integer.valueOf(d),
                    Integer.valueOf(hl) - 1, Integer.valueOf(m));

            return toTime;

        }
        return null;
    }

    /**
     * Returns the path after the first entry equal to filePath, or "" when that entry is last or
     * absent; with paths a, b, c, b gives c and c gives "". Synchronised on the list itself.
     */
    private String findNextFilePath(String filePath) {
        String nextFilePath = "";
        synchronized (mXmRemoteFiles) {

            for (int i = 0; i < mXmRemoteFiles.size(); i++) {
                if (mXmRemoteFiles.get(i).getFilePath().equals(filePath)) {
                    int nextIndex = i + 1;
                    if (nextIndex <= mXmRemoteFiles.size() - 1) {
                        nextFilePath = mXmRemoteFiles.get(nextIndex).getFilePath();
                    }
                    break;
                }
            }
        }

        return nextFilePath;
    }

    /**
     * Runs queued download tasks on the MessageHandler. Task 1 fetches the missing segment and
     * resumes playback; task 2 prefetches the next one without touching playback. Both share one
     * retryCount, so retries in one task use up the other's budget.
     */
    private class NextFileHandler implements MessageHandler.MessageCallback<XmFilePlayController> {

        private int startIndex;

        private String indexPath;
        private XmCloudCredentialInfo mCredentialInfo;
        /**
         * Retries made so far; reset after a success, after error 60001, or after giving up.
         */
        private int retryCount = 0;
        private final int maxRetries = 5;

        public NextFileHandler(int index) {
            startIndex = index;
        }

        public void resetRetryCount() {
            retryCount = 0;
        }

        public void setCredentialInfo(XmCloudCredentialInfo info) {
            this.mCredentialInfo = info;
        }

        public void setIndexPath(String path) {
            indexPath = path;
        }

        /**
         * Reads the source name and save path from the message Bundle; always returns false.
         */
        @Override
        public boolean handleMessage(final XmFilePlayController controller, Message msg) {

            switch (msg.what) {
                // TASK_NEXT_CLOUDFILE_NOT_EXIST
                case 1: {
                    if (mCloudDownListener != null) {
                        mCloudDownListener.onNextFileDownloading();
                    }
                    Bundle bundle = msg.getData();
                    String sourceFileName = bundle.getString("source_file_name");
                    String savePath = bundle.getString("save_path");

                    // Only names that parseRemoteFileTime can read lead to a credential request;
                    // for other names nothing further happens.
                    final Time cloudTime = parseRemoteFileTime(sourceFileName);

                    if (cloudTime != null) {
                        LogUtil.debug("AAAAAEEEEE", "TASK_NEXT_CLOUDFILE_NOT_EXIST===toTime===" + cloudTime);
                        // The cloud path is built from name parts 0 and 4 of the source name,
                        // followed by the name itself.
                        final String cloudFilePath = FileNameUtils.getNamePart(sourceFileName, 0) + "/" + FileNameUtils.getNamePart(sourceFileName, 4) + "/" + sourceFileName;
                        // Credentials are requested for the segment's time; the download follows
                        // in onSuc.
                        xmSystem2.xmGetInfoManager(mCurCameraId).xmGetCloudCredentialInfo(new OnXmListener() {
                            @Override
                            public void onErr(XmErrInfo info) {
                                LogUtil.debug("AAAAAEEEEE", "xmGetCloudCredentialInfo===onErr===");

                                // Up to five retries, one second apart, re-post this same message;
                                // after that the segment is skipped and playback resumed.
                                if (retryCount < maxRetries) {
                                    sendFileMessageDelayed(1, sourceFileName, savePath, 1000);
                                    retryCount++;
                                } else {
                                    controller.jumpToNextCFile();
                                    controller.resumeCloud();

                                    resetRetryCount();
                                }
                            }

                            @Override
                            public void onSuc(Object o) {
                                final XmCloudCredentialInfo info = (XmCloudCredentialInfo) o;
                                LogUtil.debug("AAAAAEEEEE",
                                        "xmGetCloudCredentialInfo===onSuc===" + info.getEffective_video_start_time() + "," + info.getEffective_video_end_time());

                                // Saves to savePath, the local path the reader reported as
                                // missing.
                                xmSystem2.xmDowncloudFile(mCurCameraId, info, cloudFilePath, savePath, new OnXmSimpleListener() {
                                    @Override
                                    public void onErr(XmErrInfo info) {
                                        // 60001: the file has already been downloaded
                                        if (info.errCode == 60001L) {
                                            controller.resumeCloud();
                                            if (mCloudDownListener != null) {
                                                mCloudDownListener.onNextFileDownLoadSuc();
                                            }
                                            resetRetryCount();

                                        } else {
                                            if (retryCount < maxRetries) {
                                                sendFileMessageDelayed(1, sourceFileName, savePath, 1000);
                                                retryCount++;
                                            } else {
                                                controller.jumpToNextCFile();
                                                controller.resumeCloud();
                                                resetRetryCount();
                                            }
                                        }

                                    }

                                    @Override
                                    public void onSuc() {
                                        // Playback resumes only once the file has been downloaded,
                                        // since the reader was paused at this segment.
                                        controller.resumeCloud();
                                        if (mCloudDownListener != null) {
                                            mCloudDownListener.onNextFileDownLoadSuc();
                                        }
                                        resetRetryCount();
                                    }
                                });
                            }
                        }, cloudTime);
                    }

                }
                break;
                // TASK_DOWN_WHEN_ONE_FILE_PLAYOVER
                case 2: {
                    // Prefetch path: same credential and download steps as task 1, but it never
                    // pauses, resumes, notifies or skips; after five failures it only resets the
                    // count.
                    Bundle bundle = msg.getData();
                    String sourceFileName = bundle.getString("source_file_name");
                    String savePath = bundle.getString("save_path");
                    final Time cloudTime = parseRemoteFileTime(sourceFileName);

                    if (cloudTime != null) {
                        LogUtil.debug("AAAAAEEEEE", "TASK_NEXT_CLOUDFILE_NOT_EXIST===toTime===" + cloudTime);
                        final String cloudFilePath = FileNameUtils.getNamePart(sourceFileName, 0) + "/" + FileNameUtils.getNamePart(sourceFileName, 4) + "/" + sourceFileName;
                        LogUtil.debug("AAAAAEEEEE", "=====TASK_DOWN_WHEN_ONE_FILE_PLAYOVER=====");

                        xmSystem2.xmGetInfoManager(mCurCameraId).xmGetCloudCredentialInfo(new OnXmListener() {
                            @Override
                            public void onErr(XmErrInfo info) {
                                if (retryCount < maxRetries) {
                                    sendFileMessageDelayed(2, sourceFileName, savePath, 1000);
                                    retryCount++;
                                } else {
                                    resetRetryCount();
                                }
                            }

                            @Override
                            public void onSuc(Object o) {
                                final XmCloudCredentialInfo info = (XmCloudCredentialInfo) o;
                                xmSystem2.xmDowncloudFile(mCurCameraId, info, cloudFilePath, savePath, new OnXmSimpleListener() {
                                    @Override
                                    public void onErr(XmErrInfo info) {
                                        LogUtil.debug("AAAAAEEEEE", "=====TASK_DOWN_WHEN_ONE_FILE_PLAYOVER=====info.errCode" + info.errCode);

                                        // Error 60001 counts as done here, just as in task 1.
                                        if (info.errCode == 60001L) {
                                            resetRetryCount();
                                        } else {
                                            if (retryCount < maxRetries) {
                                                sendFileMessageDelayed(2, sourceFileName, savePath, 1000);
                                                retryCount++;
                                            } else {
                                                resetRetryCount();
                                            }
                                        }

                                    }

                                    @Override
                                    public void onSuc() {
                                        resetRetryCount();
                                    }
                                });
                            }
                        }, cloudTime);
                    }

                }
                break;

            }
            return false;

        }

    }

    /**
     * The native methods below do the actual work; each boolean is the success result the Java
     * methods branch on.
     */
    private native boolean native_setFileReadLisener(OnXmFileReadListener listener);

    private native boolean native_playfile(String fileName);

    private native boolean native_playJpg(String fileName);

    private native boolean native_stop_playfile();

    private native boolean native_stopJpg();

    private native boolean native_setSecurity(String password,
                                              boolean isdefaultpsw);

    private native boolean native_checkFile(String filepath);

    private native boolean native_clearSecurity();

    private native XmJpgCheckAck native_checkJpg(String path);

    private native boolean native_decryptionJpg(String filename,
                                                String toFilename);

    /**
     * CheckType is 1 for recording files and 0 for JPEGs, as the callers above pass it.
     */
    private native int native_getSecurityType(String filename, int CheckType);

    private native boolean native_capture(String jpgFile);

    private native boolean native_startRecord(String fileName);

    private native long native_stopRecord();

    private native boolean native_setRecordListener(OnXmRecordEventListener listener);

    private native boolean native_decryptionfile(String fileName, String toFileName);

    private native boolean native_finishdecryptionfile();

    /**
     * begin and end are seconds, or -1 for both when only one file plays.
     */
    private native boolean native_playCloudFile(String filePath, long begin, long end);

    private native boolean native_stopCloudFile();

    private native boolean native_pauseCloudFile();

    private native boolean native_resumeCloudFile();

    private native boolean native_jumptoNextCfile();

    private native boolean native_cloud_capture(String jpgPath);

    private native boolean native_resumePlay();

    private native boolean native_pausePlay();
}
