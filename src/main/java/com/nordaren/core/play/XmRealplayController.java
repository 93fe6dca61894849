/*
 * Runs a live video session with one camera through native methods: starting and stopping
 * playback, taking stills and thumbnails, recording, switching stream quality, handling security
 * passwords, and passing pan-tilt requests from the display view. xmStart checks login and device,
 * takes the single-permit playSemaphore and assigns a playId. It then runs a pool task that locks
 * the camera, starts the stream, applies passwords, forces HD and answers through the listener;
 * xmStop must be given that playId and undoes these steps. isPlaying, isPlayProcessing, cameraId,
 * playId and the two stream-mode fields are shared between caller threads and worker tasks. In
 * adaptive mode, stream-rate callbacks are averaged over ten samples to drop from HD to fluency.
 */
package com.nordaren.core.play;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.text.TextUtils;

import com.xm.logger_lib.ActionTracker;
import com.xm.logger_lib.ActionType;
import com.xm.logger_lib.KeyValue;
import com.nordaren.core.security.SecurityPswGenerator;
import com.nordaren.core.util.SecurityVersionUtil;
import com.nordaren.core.model.Xm3DPoint;
import com.nordaren.core.model.XmAccount;
import com.nordaren.core.model.XmDevice;
import com.nordaren.core.model.XmEncryption;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.model.XmPermissonAction;
import com.nordaren.core.model.XmSecurityEvent;
import com.nordaren.core.model.XmStreamMode;
import com.nordaren.core.model.XmSysDataDef;
import com.nordaren.core.sys.XmSystemImpl;
import com.nordaren.core.sysInterface.IXmInfoManager;
import com.nordaren.core.sysInterface.IXmRealplayCameraCtrl;
import com.nordaren.core.sysInterface.OnSecurityListener;
import com.nordaren.core.sysInterface.OnStreamModeChangeListener;
import com.nordaren.core.sysInterface.OnStreamRateListener;
import com.nordaren.core.sysInterface.OnXmListener;
import com.nordaren.core.sysInterface.OnXmRecordEventListener;
import com.nordaren.core.sysInterface.OnXmSimpleListener;
import com.nordaren.core.sysInterface.OnXmStartResultListener;
import com.nordaren.core.view.decoderView.DecoderManager;
import com.nordaren.core.view.decoderView.DecoderView;
import com.nordaren.core.view.decoderView.OnPtzCtrlListener;
import com.nordaren.utils.BitmapFileUtil;
import com.nordaren.utils.FileUtils;
import com.nordaren.utils.task.TaskExecutor;
import com.nordaren.utils.log.LogUtil;
import com.nordaren.utils.ThreadLog;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Supplies the protected hooks of XmRecordController (record listener, capture, auth key, record
 * start and stop) as native calls, and takes stream-rate and PTZ callbacks itself; the private
 * constructor keeps other classes from creating it with new.
 */
public class XmRealplayController extends XmRecordController implements IXmRealplayCameraCtrl, OnStreamRateListener, OnPtzCtrlListener {
//远程视频连接，监控，播放相关
    TaskExecutor.TaskFuture thumbnailTask;
    /**
     * Pending xmCapture task; while it is set and not done, a second xmCapture fails at once. The
     * task clears it as soon as the native capture returns, before the listener is called.
     */
    TaskExecutor.TaskFuture captureTask2;
    /**
     * Static, so ids keep rising across instances; starting at -1 makes the first play id 0. When
     * the counter reaches Integer.MAX_VALUE that start still gets MAX_VALUE, the counter is reset
     * to 0, and the next start gets 1.
     */
    private static int playIdCounter = -1;
    /**
     * True only from a successful native start until a successful native stop and unlock.
     */
    private boolean isPlaying = false;
    /**
     * Set by xmStart before its task is queued and cleared on every outcome of that task or its
     * timeout; while set, xmStart refuses a new start.
     */
    private boolean isPlayProcessing = false;
    /**
     * Assigned only after the native start succeeds and reset to 0 by a successful stop. PTZ moves
     * and the version check do nothing while it is 0 or less.
     */
    private int cameraId;
    /**
     * One permit, so start and stop never overlap: xmStart waits up to 3 seconds, xmStop up to 10.
     * The start task releases the permit itself when the device is missing, the lock fails, or the
     * native start succeeds or fails.
     */
    private Semaphore playSemaphore = new Semaphore(1);
    /**
     * Id of the latest accepted start, returned through onStartSuc; xmStop does nothing unless
     * given this value.
     */
    private int playId = -1;
    /**
     * Start task in flight; a second xmStart is refused while it is unfinished.
     */
    private TaskExecutor.TaskFuture startTask = null;
    /**
     * Mode actually sent to the native stream. It is never ModeAdapter, because every assignment
     * is HD, fluency, or a requested mode with adaptive mapped to HD.
     */
    private XmStreamMode currentStreamMode;
    /**
     * View passed to xmStart, or null when playing without display; it gets this controller as PTZ
     * listener after a successful start.
     */
    private DecoderView decoderPlayerView;

    //自适应码流视频
    private int adapterFrameCount = 0;
    /**
     * Sum of the samples counted in adapterFrameCount, reset together with it.
     */
    private long adapterRateSum = 0;

    /**
     * Mode the caller asked for, which is adaptive by default. Only a successful xmSwitchStream
     * changes it, so the adaptive fall-back leaves it unchanged.
     */
    private XmStreamMode streamMode = XmStreamMode.ModeAdapter;

    private XmRealplayController() {}

    /**
     * Sends the requested streamMode, not currentStreamMode, to each listener. It is called after
     * a successful start and after a successful switch, but not when checkAdapterStream falls back
     * to fluency.
     */
    public void notifyStreamModeChanged() {
        for (OnStreamModeChangeListener listener : streamModeListeners) {
            listener.onStreamModeChange(streamMode);
        }
    }

    /**
     * Works only while playing in adaptive mode. Each group of ten samples is averaged with
     * integer division, and the stream drops from HD to fluency when the average is below 40. For
     * example, a sum of 399 gives 39 and switches, while 400 gives 40 and stays HD. It never
     * switches back up; that needs a new start or switch.
     */
    private void checkAdapterStream(long stream) {

        if (streamMode == XmStreamMode.ModeAdapter && isPlaying) {
            adapterFrameCount++;
            adapterRateSum += stream;
            if (adapterFrameCount == 10) {
                if (currentStreamMode == XmStreamMode.ModeHd && adapterRateSum / 10 < 40) {
                    native_xmSwitchStream(XmStreamMode.ModeFluency.value);
                    currentStreamMode = XmStreamMode.ModeFluency;
                }
                adapterFrameCount = 0;
                adapterRateSum = 0;
            }
        }
    }

    /**
     * Copy-on-write, so notifyStreamModeChanged can iterate on a worker thread while listeners are
     * added or removed from other threads.
     */
    private List<OnStreamModeChangeListener> streamModeListeners = new CopyOnWriteArrayList<>();

    /**
     * Asks the camera for its version asynchronously and applies the default security when that
     * version is not supported for SECURITY_VERSION. Errors are ignored. It skips the call when no
     * camera has been started.
     */
    private void checkCameraVersion() {

        if (cameraId <= 0) {
            return;
        }

        final IXmInfoManager infoManager = system.xmGetInfoManager(cameraId);
        infoManager.xmGetCameraVersion(new OnXmListener<String>() {
            @Override
            public void onSuc(String version) {
                if (!SecurityVersionUtil.isSupported(SecurityVersionUtil.SECURITY_VERSION, version)) {
                    applyDefaultSecurity(infoManager);
                }
            }

            @Override
            public void onErr(XmErrInfo err) {

            }
        });
    }

    /**
     * Sets encryption level 1, type 0 with an empty old password and a new one generated from the
     * user name and device. It returns without change for local accounts or when the device is not
     * found. The outcome of the native call is not reported.
     */
    private void applyDefaultSecurity(IXmInfoManager infoManager) {
        logger.info("@changeTargetDevToDefaultSecurity mCameraId:{}", Integer.valueOf(cameraId));
        XmDevice dev = system.xmFindDevice(cameraId);
        XmAccount account = system.xmGetCurAccount();

        if (dev == null || account.isLocal()) {
            return;
        }
        XmEncryption encryption = new XmEncryption();
        encryption.setLevel(1);
        encryption.setType(0);

        String defaultSecurity = SecurityPswGenerator.generate(account.getmUsername(), dev);

        infoManager.xmSetEncryptionInfo(encryption, "", defaultSecurity, new OnXmSimpleListener() {
            @Override
            public void onSuc() {

            }

            @Override
            public void onErr(XmErrInfo xmErrInfo) {

            }
        });
    }


    @Override
    protected boolean setRecordListener(OnXmRecordEventListener listener) {
        return native_setRecordListener(listener);
    }

    /**
     * Full-size native capture; the inherited record and capture flow calls it through this
     * override.
     */
    @Override
    protected boolean capturePicture(String pathname) {
        logger.info("---XmRealplayController xmCapture---pathname:{}", pathname);
        return native_capture(pathname);
    }

    /**
     * Sized capture used by the xmCapture task; the size and quality are passed through unchanged.
     */
    public boolean captureWithSize(String pathname, int w, int h, int quality) {
        logger.info("---XmRealplayController xmCapture---pathname:{}", pathname);
        return native_capture(pathname, w, h, quality);
    }

    /**
     * Custom passwords (isdefault false) are stored per cameraId so that xmStart can apply them
     * again after the default one; default passwords are only sent to native code. The current
     * cameraId is used, so a call before a successful start stores under the previous or zero id.
     */
    @Override
    protected boolean setAuthKey(String securitypsw, boolean isdefault) {
        LogUtil.error("SetSecurity", "======setSecurity isdefault " + isdefault);
        if (!isdefault) {
            CustomPswStore.put(cameraId, securitypsw);
        }
        logger.info("@setSecurity realplay isdefault:{}", isdefault);
        return native_xmSetSecurity(securitypsw, isdefault);
    }

    @Override
    protected boolean startRecord(String pathname) {
        return native_startRecord(pathname);
    }

    @Override
    protected long stopRecord() {
        return native_stopRecord();
    }

    /**
     * Clears both native password slots, the default and the custom one.
     */
    @Override
    public void clearSecurityPsw() {
        native_xmSetSecurity("", true);
        native_xmSetSecurity("", false);
    }

    @Override
    public XmStreamMode getStreamMode() {
        return streamMode;
    }

    @Override
    public boolean isPlayProcessing() {
        return isPlayProcessing;
    }

    @Override
    public boolean isPlaying() {
        return isPlaying;
    }

    public native byte[] native_getJpgTail();

    //将本地cameraId值和cpp共享
    protected native boolean native_xmLockCamera(int cameraId);

    /**
     * Called after a successful native stop, and after a native start that fails once the camera
     * was locked.
     */
    protected native boolean native_xmUnlockCamera();

    /**
     * xmStart passes true when it has a decoder view to attach and false when it plays without
     * one.
     */
    protected native boolean native_xmResetRealStreamCallBack(boolean js);



    /**
     * Both counts being zero starts a camera version check before the values go on to the
     * superclass.
     */
    @Override
    public void onGetDetailStream(int upload, int download) {

        if (upload == 0 && download == 0) {
            checkCameraVersion();
        }
        super.onGetDetailStream(upload, download);
    }

    //远程视频云台控制
    @Override
    public void onPTZMoveBy(final Xm3DPoint xm3DPoint) {

        // The move runs on the task pool, so the view callback returns before the native call.
        // cameraId is read when the task runs, so a move queued just before a stop is dropped once
        // cameraId is 0.
        LogUtil.debug("AAAAAEEEEE", "realPlay===onPTZMoveBy=== " + LogUtil.getCallerInfo());
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                ThreadLog.log("onPTZMoveBy thread");
                if (cameraId > 0) {
                    LogUtil.error("PtzCtrl", "onPTZMoveBy " + xm3DPoint.getX() + " " + xm3DPoint.getY());
                    native_ipc_moveByPoint(cameraId, xm3DPoint);
                }
            }
        });
    }

    @Override
    public void onPTZMoveTo(final Xm3DPoint xm3DPoint) {

        // Same pattern as onPTZMoveBy: pooled, and skipped when no camera is active at run time.
        LogUtil.debug("AAAAAEEEEE", "realPlay===onPTZMoveTo=== " + LogUtil.getCallerInfo());
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                ThreadLog.log("onPTZMoveTo thread");
                if (cameraId > 0) {
                    native_ipc_moveToPoint(cameraId, xm3DPoint);
                }
            }
        });
    }

    @Override
    public void onPTZVideo(Xm3DPoint xm3DPoint) {

    }

    @Override
    public void onStreamRate(long up, long down) {
        // Upload plus download is the sample fed to the adaptive averaging.
        super.onStreamRate(up, down);
        checkAdapterStream(up + down);
    }

    private native boolean native_ipc_moveByPoint(int cameraId, Xm3DPoint center);

    private native boolean native_ipc_moveToPoint(int cameraId, Xm3DPoint center);


    /**
     * The single outer listener; adding another replaces it.
     */
    private OnSecurityListener securityListener = null;


    @Override
    public void registerOnStreamModeChangeListener(OnStreamModeChangeListener l) {
        if (l != null) {
            streamModeListeners.add(l);
        }
    }

    @Override
    public void unregisterOnStreamModeChangeListener(OnStreamModeChangeListener l) {
        if (l != null) {
            streamModeListeners.remove(l);
        }
    }

    @Override
    public boolean xmAddSecurityListener(final OnSecurityListener listener) {
        // Installs a native wrapper that acts before notifying the outer listener. Type 1 applies
        // the default password again and is not passed on. Type 4 clears the stored custom
        // password. Type 2 builds a default password for the event's security version, using
        // ownerAccount or else the current user, and sets it. All types except 1 then reach the
        // outer listener if one is set. It always returns true.
        this.securityListener = listener;
        native_setSecurityListener(new OnSecurityListener() {
            @Override
            public void onSecurityNotify(XmSecurityEvent xmSecurityEvent) {
                String psw;
                if (xmSecurityEvent.getmEventType() == 1) {
                    // reapply the default security password; the outer listener is not notified
                    final String defaultSecurityPsw = SecurityPswGenerator.generate(system.xmGetCurAccount().getmUsername(), system.xmFindDevice(cameraId));
                    setAuthKey(defaultSecurityPsw, true);
                    return;
                }
                if (xmSecurityEvent.getmEventType() == 4) {
                    // forget the stored custom password
                    CustomPswStore.put(cameraId, "");
                } else if (xmSecurityEvent.getmEventType() == 2) {

                    logger.error("=onSecurityNotify==DefaultPswError==");

                    //验证摄像头默认密码错误
                    String account = ownerAccount;
                    if (TextUtils.isEmpty(account)) {
                        account = system.xmGetCurAccount().getmUsername();
                    }

                    psw = SecurityPswGenerator.generateForVersion(xmSecurityEvent.getmSecurityVersion(), account, system.xmFindDevice(cameraId));
                    setAuthKey(psw, true);

                }
                if (securityListener != null) {
                    securityListener.onSecurityNotify(xmSecurityEvent);
                }
            }
        });
        return true;
    }

    @Override
    public boolean xmCapture(final String path, final String fileName, final int w, final int h, final int quality, final OnXmListener<String> listener) {


        if (captureTask2 != null && !captureTask2.isDone()) {
            listener.onErr(new XmErrInfo(153L, 500001L, "task already running"));
            return false;
        }

        // Needs the space check (1 in the units FileUtils uses) and a valid path before any task
        // starts.
        if (!FileUtils.hasEnoughSpace(path, 1) || !FileUtils.checkPath(path, false)) {
            CacheErrReporter.native_cacheErrData(0, XmErrInfo.ERR_NO_HAVE_NO_MEMERY, "have no enough memory in your phone or error path!!");
            listener.onErr(system.xmGetErrInfo());
            logger.error("@xmCapture XmErrInfo.ERR_NO_HAVE_NO_MEMERY");
            return false;
        }

        // The target file is built from path and fileName; a null result is reported as error 12.
        final String capturePath = resolveCapturePath(path, fileName);
        if (capturePath == null) {
            listener.onErr(new XmErrInfo(0L, 12L, ""));
            return false;
        }
        captureTask2 = TaskExecutor.submit(new Runnable() {
            @Override
            public void run() {
                ThreadLog.log("xmCapture thread");
                boolean captured = captureWithSize(capturePath, w, h, quality);
                captureTask2 = null;
                if (captured) {
                    File file = new File(capturePath);
                    // A capture file under 2048 bytes counts as a failure: it is deleted and the
                    // native error is reported.
                    if (file.length() < 2048) {
                        logger.error("@xmCapture file.length err " + file.length());
                        file.delete();
                        listener.onErr(XmSystemImpl.getInstance().xmGetErrInfo());
                    } else {
                        listener.onSuc(capturePath);
                    }
                } else {
                    logger.error("@xmCapture capture err " + XmSystemImpl.getInstance().xmGetErrInfo().errCode);
                    listener.onErr(XmSystemImpl.getInstance().xmGetErrInfo());
                }
            }
        });
        return true;
    }

    @Override
    public byte[] xmGetJpgTail() {
        return native_getJpgTail();
    }

    @Override
    public boolean xmRemoveSecurityListener(OnSecurityListener securityListener) {
        if (securityListener == this.securityListener) {
            this.securityListener = null;
        }
        return true;
    }

    @Override
    public boolean xmStart(final DecoderView decoderView, final int cameraId, final int streamType, final OnXmStartResultListener listener) {
        logger.error("jdoe ==@xmStart\u3000in===");
        if (startTask != null && !startTask.isDone()) {

            logger.error("jdoe ==@xmStart\u3000ERR_NO_TASK_ALREADY_RUNNING===");

            if (listener != null) {
                listener.onStartErr(new XmErrInfo(112L, 500001L, "task already running"));
            }
            return false;
        }

        if (system.xmGetCurAccount() == null) {

            logger.error("jdoe ==@xmStart\u3000have not login===");
            listener.onStartErr(new XmErrInfo(109L, 5000010L, "you must login first!!"));
            return false;
        }

        // Local accounts skip this device check, but the task looks the device up again and fails
        // with "device not exist" if it is missing.
        if (!system.xmGetCurAccount().isLocal() && system.xmFindDevice(cameraId) == null) {

            logger.error("jdoe ==@xmStart\u3000ERR_NO_DEVICE_NOT_EXIST===");
            listener.onStartErr(new XmErrInfo(109L, 50001L, ""));
            return false;

        }


        boolean bsemacquire = false;
        try {
            // Waits up to 3 seconds for a stop in progress; failing to get the permit is reported
            // as already playing.
            bsemacquire = playSemaphore.tryAcquire(3000, TimeUnit.MILLISECONDS);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        if (!bsemacquire) {

            logger.error("jdoe ==@xmStart\u3000ERR_NO_ILLEGAL_STATE===");
            if (listener != null) {
                listener.onStartErr(new XmErrInfo(112L, 500000L, "camera already playing"));
            }
            return false;
        }

        // The permit was taken, so it is given back before refusing a start while one is playing
        // or in progress.
        if (isPlaying || isPlayProcessing) {
            logger.error("=jdoe =@xmStart\u3000camera already playing===");
            if (listener != null) {
                listener.onStartErr(new XmErrInfo(112L, 500001L, "camera already playing"));
            }
            playSemaphore.release();
            return false;
        }
        playId = ++playIdCounter;
        if (playIdCounter == Integer.MAX_VALUE) {
            playIdCounter = 0;
        }
        isPlayProcessing = true;
        this.decoderPlayerView = decoderView;
        logger.info("jdoe ==@xmStart===\u3000mCurPlayId:{} cameraId:{}", playId, cameraId);
        ThreadPoolExecutor pool = (ThreadPoolExecutor) TaskExecutor.THREAD_POOL_EXECUTOR;
        logger.error("jdoe ==@xmStart===" +
                "   pool.execute --- pool isShutdown:" + pool.isShutdown() +
                " pool poolsize:" + pool.getCorePoolSize() +
                " pool activeCount:" + pool.getActiveCount() +
                " pool maxPoolsize:" + pool.getMaximumPoolSize() +
                " pool largestPoolsize:" + pool.getLargestPoolSize() +
                " cpu count:" + Runtime.getRuntime().availableProcessors());

        // With a view, native stream callbacks are enabled and the view is attached for video and
        // audio decoding; without one, callbacks are turned off.
        if ((decoderPlayerView == null)) {
            native_xmResetRealStreamCallBack(false);
        } else {
            native_xmResetRealStreamCallBack(true);
            attachDisplayView(decoderView, DecoderManager.DecoderType.VedioAndAudioDecoder, cameraId);
        }

        // Runs the start on the pool with a 15-second limit. When the limit passes, onTimeout
        // clears isPlayProcessing and reports error code 15000.
        startTask = TaskExecutor.submitWithTimeout(
                new Runnable() {
                    @Override
                    public void run() {
                        logger.info("==@xmStart=task exec== mCurPlayId:{} cameraId:{}", playId, cameraId);
                        releaseSystem();

                        XmDevice device = system.xmFindDevice(cameraId);

                        if (device == null) {
                            isPlaying = false;
                            detachDisplayView();
                            isPlayProcessing = false;
                            playSemaphore.release();
                            listener.onStartErr(new XmErrInfo(112L, 50001L, "device not exist"));
                            decoderPlayerView = null;
                            startTask = null;
                            return;
                        }
                        final AtomicBoolean tempResult = new AtomicBoolean(false);
                        // The lock runs on its own thread and is joined at once; the result comes
                        // back through the AtomicBoolean. If the join is interrupted, the flag may
                        // still be false and the start is treated as a failed lock.
                        Thread th = new Thread() {
                            @Override
                            public void run() {
                                super.run();
                                boolean result = native_xmLockCamera(cameraId);
                                tempResult.set(result);
                            }
                        };
                        th.start();
                        try {
                            th.join();
                        } catch (Exception e) {
                        }

                        logger.error("==@xmStart=native_xmLockCamera exec==");
                        if (!tempResult.get()) {
                            isPlaying = false;
                            detachDisplayView();
                            isPlayProcessing = false;
                            playSemaphore.release();
                            listener.onStartErr(XmSystemImpl.getInstance().xmGetErrInfo());
                            decoderPlayerView = null;
                            startTask = null;
                            return;
                        }

                        ActionTracker.updateAction(ActionType.Realplay, new KeyValue("log", "#lockCamera suc"));
                        // The native start gets the device's parameter string and the requested
                        // stream type, and returns null on failure.
                        final XmSysDataDef.XmDeviceStartedInfo xmInfo = native_xmStart(device.getmDevPara(), streamType);
                        if (xmInfo != null) {
                            // cameraId changes only now, so PTZ, security and version checks start
                            // to use the new camera after the stream is up.
                            XmRealplayController.this.cameraId = cameraId;
                            // The default password is set first and a stored custom password
                            // second, so the custom one is applied last.
                            final String defaultSecurityPsw = SecurityPswGenerator.generate(system.xmGetCurAccount().getmUsername(), system.xmFindDevice(cameraId));
                            setAuthKey(defaultSecurityPsw, true);
                            String mCustomPsw = CustomPswStore.get(XmRealplayController.this.cameraId);

                            logger.error("@xmStart ==DefaultSecurityPsw set, has mCustomPsw:" + !TextUtils.isEmpty(mCustomPsw));
                            if (!TextUtils.isEmpty(mCustomPsw)) {
                                setAuthKey(mCustomPsw, false);
                            }
                            ActionTracker.updateAction(ActionType.Realplay, new KeyValue("log", "#native_xmStart suc"));

                            isPlaying = true;
                            // Every start goes back to HD and clears the adaptive counters,
                            // whatever streamMode holds.
                            native_xmSwitchStream(XmStreamMode.ModeHd.value);
                            currentStreamMode = XmStreamMode.ModeHd;
                            notifyStreamModeChanged();
                            adapterFrameCount = 0;
                            adapterRateSum = 0;
                            logger.info("---XmRealplayController \u3000native_xmStart---mCameraId:{} cameraId:{},net:{} playid:{}", XmRealplayController.this.cameraId, cameraId, xmInfo.playNetType, playId);
                            if (XmRealplayController.this.decoderPlayerView != null) {
                                XmRealplayController.this.decoderPlayerView.setOnPtzCtrlListener(XmRealplayController.this);
                            }
                            isPlayProcessing = false;
                            playSemaphore.release();
                            // A playNetType other than 0 is reported as true.
                            listener.onStartSuc(xmInfo.playNetType != 0 ? true : false, xmInfo.playCameraId, XmRealplayController.this.playId);
                        } else {
                            // Here the camera is already locked, so it is unlocked before the
                            // permit is released.
                            final XmErrInfo info = XmSystemImpl.getInstance().xmGetErrInfo();
                            logger.error("@xmStart native_xmStart fai== " + info.toString());
                            isPlaying = false;
                            native_xmUnlockCamera();
                            detachDisplayView();
                            isPlayProcessing = false;
                            playSemaphore.release();
                            listener.onStartErr(info);
                            decoderPlayerView = null;
                        }
                        startTask = null;
                    }
                }, new TaskExecutor.TaskTimeoutCallback() {
                    @Override
                    public void onTimeout(TaskExecutor.TaskFuture task) {
                        isPlayProcessing = false;
                        logger.error("######your pool put in too many task,realplay task timeout,limit:15 second!!");
                        if (listener != null) {
                            listener.onStartErr(new XmErrInfo(112L, 15000L, ""));
                        }
                    }
                }, 15);

        return true;
    }

    @Override
    public boolean xmStop(final int playId) {
        ActionTracker.updateAction(ActionType.Realplay, new KeyValue("playstop", ""));
        logger.info("@xmStop begin playid:{}\u3000mCurPlayId:{}", playId, XmRealplayController.this.playId);
        if (XmRealplayController.this.playId != playId) {
            return false;
        }

        if (decoderPlayerView != null) {
            decoderPlayerView.setOnPtzCtrlListener(null);
            decoderPlayerView = null;
        }

        boolean bsemache = false;
        try {
            bsemache = playSemaphore.tryAcquire(10000, TimeUnit.MILLISECONDS);
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        logger.info("@xmStop mPlaySem.tryAcquire\u3000over bsemacquire:{} mIsPlaying:{}", bsemache, isPlaying);
        if (!bsemache) {
            return false;
        }
        if (!isPlaying) {
            playSemaphore.release();
            return true;
        } else {
            // Rendering is turned off before the native stop and back on if stopping fails.
            setRenderEnabled(false);
            // After a successful native stop, ownerAccount is cleared, the camera is unlocked, and
            // the native custom password slot is emptied; the stored custom password is kept.
            boolean ret = native_xmStop();

            if (ret) {
                ownerAccount = "";
                ActionTracker.updateAction(ActionType.Realplay, new KeyValue("log", "#native_xmStop suc"));
                logger.info("---XmRealplayController native_xmStop::native_xmUnlockCamera---{} playid:{}", cameraId, playId);
                ret = native_xmUnlockCamera();
                native_xmSetSecurity("", false);
            }

            // Only when both stop and unlock succeed are the view detached, isPlaying cleared and
            // cameraId reset. Otherwise rendering is turned back on and the session still counts
            // as playing.
            if (ret) {
                ActionTracker.updateAction(ActionType.Realplay, new KeyValue("log", "#native_xmUnlockCamera suc"));
                ActionTracker.updateAction(ActionType.Realplay, new KeyValue("stopsuc", ""));
                detachDisplayView();
                logger.info("---XmRealplayController native_xmStop---{} playid:{}", cameraId, playId);
                isPlaying = false;
                cameraId = 0;

            } else {
                setRenderEnabled(true);
                logger.error("---XmRealplayController native_xmStop error----");
            }
            playSemaphore.release();
            return ret;
        }
    }

    @Override
    public boolean xmSwitchStream(final XmStreamMode mode, final OnXmSimpleListener listener) {
        // Without permission for the current camera, error 40002 is reported and nothing is
        // queued.
        if (!system.xmCheckPermisson(XmPermissonAction.Ctrl_SwitchStream, cameraId)) {
            listener.onErr(new XmErrInfo(114L, 40002L, ""));
            return false;
        }
        // Asking for the current mode succeeds at once on the caller's thread, without a native
        // call, when the stream already plays it (a start goes back to HD whatever streamMode holds).
        if (XmRealplayController.this.streamMode == mode
                && currentStreamMode == (mode == XmStreamMode.ModeAdapter ? XmStreamMode.ModeHd : mode)) {
            listener.onSuc();
            return true;
        }
        TaskExecutor.submit(new Runnable() {
            @Override
            public void run() {
                ThreadLog.log("xmSwitchStream thread");
                XmStreamMode tmpStreamMode = mode;
                // Adaptive is played as HD; streamMode keeps the requested mode and
                // currentStreamMode the mode actually played.
                if (tmpStreamMode == XmStreamMode.ModeAdapter) {
                    tmpStreamMode = XmStreamMode.ModeHd;
                }

                if (native_xmSwitchStream(tmpStreamMode.value)) {
                    XmRealplayController.this.streamMode = mode;
                    currentStreamMode = tmpStreamMode;
                    notifyStreamModeChanged();
                    listener.onSuc();
                } else {
                    listener.onErr(XmSystemImpl.getInstance().xmGetErrInfo());
                }
            }
        });
        return true;
    }

    @Override
    public boolean xmThumbnail(final String path, final String fileName, final String tempFileName, final OnXmListener<String> listener) {


        // Only one thumbnail at a time. A missing temp path is reported to the listener and the
        // method returns false.
        if (thumbnailTask != null && !thumbnailTask.isDone()) {
            listener.onErr(new XmErrInfo(153L, 500001L, "task already running"));
            return false;
        }

        // The temp file is resolved first, and a null result is reported as error 12. The final
        // path is resolved again inside the task.
        final String tempPath = resolveCapturePath(path, tempFileName);
        if (tempPath == null) {
            listener.onErr(new XmErrInfo(0L, 12L, ""));
            return false;
        }

        thumbnailTask = TaskExecutor.submit(new Runnable() {
            @Override
            public void run() {
                ThreadLog.log("xmThumbnail thread");
                logger.info("---XmRealplayController xmThumbnail---pathname:{}", tempPath);
                // The raw frame goes to the temp file through the native capture with endDivision
                // 0. Any existing thumbnail file is deleted before the new one is written.
                if (native_capture(tempPath, 0)) {
                    String thumbnailPath = resolveCapturePath(path, fileName);
                    File tmpFile = new File(thumbnailPath);
                    if (tmpFile.exists()) {
                        tmpFile.delete();
                    }
                    // Decoded at a sample size for 128 by 128. A height ratio of -1 falls back to
                    // 1. The thumbnail is 128 wide and 128 times the ratio high, so a ratio of
                    // 0.75 gives 96 rows.
                    Bitmap bitmap = BitmapFileUtil.decodeSampled(tempPath, 128, 128);
                    float heightRatio = BitmapFileUtil.getHeightRatio(tempPath);
                    if (heightRatio == -1) {
                        heightRatio = 1;
                    }
                    // If decoding fails, the temp file is deleted and error 13 is reported.
                    if (bitmap == null) {
                        new File(tempPath).delete();
                        listener.onErr(new XmErrInfo(0L, 13L, ""));
                    } else {
                        Bitmap retBitmap = ThumbnailUtils.extractThumbnail(bitmap, 128, (int) (128 * heightRatio));
                        BitmapFileUtil.save(retBitmap, thumbnailPath);
                        listener.onSuc(thumbnailPath);
                    }
                } else {
                    listener.onErr(XmSystemImpl.getInstance().xmGetErrInfo());
                }
                thumbnailTask = null;
            }
        });

        return true;
    }

    private native boolean native_setRecordListener(OnXmRecordEventListener listener);

    private native boolean native_startRecord(String path);

    private native long native_stopRecord();

    private native void native_setSecurityListener(OnSecurityListener listener);


    /**
     * Used by captureWithSize.
     */
    private native boolean native_capture(String path, int width, int height, int quality);

    /**
     * Used by xmThumbnail with endDivision 0.
     */
    private native boolean native_capture(String path, int endDivision);

    private native boolean native_capture(String path);

    /**
     * Returns null on failure, and the error is then read from the system error info.
     */
    private native XmSysDataDef.XmDeviceStartedInfo native_xmStart(String para, int streamType);

    private native boolean native_xmStop();

    /**
     * Two slots, chosen by the flag: default (true) and custom (false).
     */
    private native boolean native_xmSetSecurity(String securityPassWord, boolean setdefaultPsw);

    /**
     * Takes XmStreamMode.value; ModeAdapter is never passed, only HD or fluency values chosen by
     * the callers above.
     */
    private native boolean native_xmSwitchStream(int streamType);
}
