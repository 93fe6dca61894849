/*
 * Drives a PTZ camera through a panoramic sweep. It starts a real-play stream, waits for the
 * security state to clear, starts the native union with the chosen mode and pano extras, and
 * calibrates. It then repeatedly moves the camera to the next horizontal point, captures a sub
 * picture there and feeds its ARGB pixels to native code until 15 have been taken. Each step is a
 * Message handled on the task handler's looper thread, with arg1 counting retries and arg2 naming
 * the step that sent it; a native step that keeps failing is parked in pendingMessage and reported
 * so the caller can resume it. Capture and native download callbacks arrive on other threads and
 * meet the handler thread through imgLock, imgCondition and the imageFetching flag, while stopPTZ
 * stops the stream at once and tears down the rest on a background task.
 */
package com.nordaren.core.play;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.nordaren.core.model.Xm3DPoint;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.model.XmFeatureAction;
import com.nordaren.core.model.XmPanoEx;
import com.nordaren.core.model.XmPermissonAction;
import com.nordaren.core.model.XmPtzMode;
import com.nordaren.core.model.XmSecurityEvent;
import com.nordaren.core.model.XmSysDataDef;
import com.nordaren.core.security.SecurityPswGenerator;
import com.nordaren.core.sys.PanoProvider;
import com.nordaren.core.sys.XmSystemImpl;
import com.nordaren.core.sysInterface.IXmPTZPlayCtrl;
import com.nordaren.core.sysInterface.IXmRealplayCameraCtrl;
import com.nordaren.core.sysInterface.OnPTZProcessListener;
import com.nordaren.core.sysInterface.OnSecurityListener;
import com.nordaren.core.sysInterface.OnXmListener;
import com.nordaren.core.sysInterface.OnXmSimpleListener;
import com.nordaren.core.sysInterface.OnXmStartResultListener;
import com.nordaren.core.view.decoderView.DecoderView;
import com.nordaren.core.view.decoderView.RenderHolder;
import com.nordaren.core.view.decoderView.Renderer;
import com.nordaren.utils.FileUtils;
import com.nordaren.utils.ThreadLog;
import com.nordaren.utils.task.TaskExecutor;
import com.nordaren.utils.task.TaskExecutor.TaskFuture;
import com.nordaren.utils.timer.RepeatTimer;
import com.nordaren.utils.handler.MessageHandler;
import com.nordaren.utils.handler.MessageHandler.MessageCallback;
import com.nordaren.utils.log.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Receives native union status callbacks through the OnXmPTZUnionStateListener methods once
 * startPTZ registers it, and exposes the start, stop, resume and security controls of
 * IXmPTZPlayCtrl.
 */
public class XmPTZPlayController extends XmBasePlayController implements
        XmSysDataDef.OnXmPTZUnionStateListener, IXmPTZPlayCtrl {

    /**
     * Single listener for errors, progress, sub pictures, security events and the finished union
     * path; every call site checks it for null, so without a listener nothing is reported.
     */
    private OnPTZProcessListener ptzListener;
    /**
     * Optional; when it is null, TASK_STARTPTZ passes an empty XmPanoEx array to
     * native_startUnion. It is read only at that step.
     */
    private PanoProvider panoSource;
    private boolean connReady;
    private MessageHandler<XmPTZPlayController> handler;
    /**
     * Copy of the step that hit its retry limit, with arg1 reset to 0 so it gets a fresh budget;
     * contineAtLastErrorStep sends and clears it, and startPTZ discards any copy left from a
     * previous run.
     */
    private Message pendingMessage;
    /**
     * State of the current run: created in startPTZ and set to null by releaseHandler, so methods
     * outside the step chain check it for null first.
     */
    private PtzCaptureTask task;
    private int cameraId;
    private XmPtzMode ptzMode;
    private boolean loopMode;
    /**
     * True from startPTZ until the stop runnable finishes, so a second startPTZ is refused with
     * 500009 while a run or its teardown is still going.
     */
    private boolean ptzPlaying;
    private String ptzPath;
    /**
     * Future of the last stop runnable; a new stopPTZ is accepted only when this is null or done.
     */
    private TaskFuture stopFuture;
    /**
     * Guards unionRunning together with native_startUnion and native_stopUnion, which are called
     * on the handler thread and the stop thread respectively.
     */
    private final Object stateLock = new Object();
    private boolean unionRunning = false;

    /**
     * Cleared by realCapture and set again by either capture callback; stopPTZ reads it to decide
     * whether the error callback of a capture still in flight should be ignored.
     */
    private boolean captureDone;
    /**
     * Real-play controller fetched lazily by TASK_STARTREALPLAY and dropped by stopPTZ after its
     * stream is stopped.
     */
    IXmRealplayCameraCtrl realplayCtrl;
    ReentrantLock lock = new ReentrantLock();
    Condition lockCondition = lock.newCondition();
    int retryCount = 0;

    /**
     * Last captured JPEG as read by onCaptureSuc; the decode thread in TASK_HandleCaptureSuc reads
     * it, and each new capture replaces the array.
     */
    byte[] picBytes;
    int picLength;
    /**
     * JPEG tail from the real-play controller, submitted with each captured picture's pixels to
     * native_inputSubPictureArgb.
     */
    byte[] tailBytes;
    boolean imageFetchOk = false;
    int sessionId = 119442;
    private int realplayHandle = 0;
    /**
     * Set true by startPTZ; TASK_STARTPTZ keeps postponing itself until the real-play security
     * listener receives an event of type 0, which clears it.
     */
    boolean securityActive = true;
    /**
     * Set by stopPTZ while a capture is unfinished so its late callback does not queue
     * TASK_CaptureErr; the onErr path resets it after skipping once.
     */
    boolean ignoreCaptureError=false;
    /**
     * Number of xmCapture calls still awaiting a callback: raised in realCapture, lowered in
     * onCaptureSuc and onErr.
     */
    int captureTaskNum =0;
    /**
     * Marks that saving was turned on by setPtzSubPicSavePath; stopPTZ then switches saveSubPics
     * off again, so that setting lasts until the next stop.
     */
    boolean customPathSet = false;
    /**
     * When true, native-downloaded sub pictures and the finished union picture are also written
     * under subPicSavePath, and startPTZ makes sure the directory exists.
     */
    boolean saveSubPics = false;
    /**
     * Directory for sub picture files; realCapture always captures into it, whether or not
     * saveSubPics is set.
     */
    String subPicSavePath = Environment.getExternalStorageDirectory() + File.separator + "PtzSamplePics";

    private native boolean native_startUnion(int cameraid, String ptzPath, XmPanoEx[] pans, int panscout, boolean isLoop);

    private native boolean native_stopUnion();

    /**
     * Callers read three kinds of result: a positive security error code, 0, or a negative value;
     * TASK_WAITLASTPIC and onPTZImageSecurityErr each act on all three.
     */
    private native int native_trans_lastSecuritiedPic();

    private native boolean native_playUnionPicture(String picPath);

    private native boolean native_ipc_gotopoint(int cameraId, Xm3DPoint point3D);

    private native boolean native_ipc_getLastPicture(int cameraId);

    private native boolean native_set_security(String security, boolean isDefault);

    private native boolean native_setPTZStatusListener(XmSysDataDef.OnXmPTZUnionStateListener listener);

    private native boolean native_ipc_setCaptureListener(XmSysDataDef.OnXmPTZImageDownloadListener l);

    private native boolean native_ipc_calibrate(int cameraId, int calSideL);

    private native boolean native_ipc_lock_switch_day_night(int cameraId);

    private native boolean native_ipc_unlock_switch_day_night(int cameraId);

    /**
     * onPTZImageDownloadSuc treats a negative result as a rejected picture and 2 as accepted
     * without counting a new sub picture.
     */
    private native int native_inputSubPictureArgb(int[] sub_argb, int width, int height, byte[] tail);

    private native void native_setLocalConn(boolean conn);

    private XmPTZPlayController() {
    }

    public void setPanoSource(PanoProvider panoSource) {
        this.panoSource = panoSource;
    }

    /**
     * Reports a paused run with the given code. The checkQueryLimit helpers call it after parking
     * the failed step in pendingMessage, which contineAtLastErrorStep can then resend.
     */
    private void notifyErrPause(int errcode) {

        LogUtil.error("AAAAAEEEEE","===notifyErrPause=== from :"+LogUtil.getCallerInfo());
        if (ptzListener != null) {
            XmErrInfo err = new XmErrInfo(156L,
                    errcode, "ptz occur error,please stop or continue!");
            ptzListener.onPTZError(err);
        }
    }

    /**
     * Retry gate without a resend: once arg1 reaches 5 it parks a copy of msg with arg1 reset,
     * reports 500008 and returns true; below the limit it returns false and the caller sends the
     * retry itself, as TASK_WAITLASTPIC does.
     */
    private boolean checkQueryLimit(Message msg) {
        final Message tempMessage = handler.obtainMessage();
        // A copy is needed because the Looper recycles the dispatched Message after handling, so
        // msg itself must not be stored or sent again.
        tempMessage.copyFrom(msg);
        if (msg.arg1 >= 5) {
            LogUtil.error("ProcessPTZ", "--msg.arg1 >= MaxQueryIPCCount err " + msg.what + " " + msg.arg1);
            tempMessage.arg1 = 0;
            pendingMessage = tempMessage;
            notifyErrPause(500008);
            return true;
        }
        return false;
    }

    /**
     * Same limit, but below it the copy, carrying the caller's already incremented arg1, is resent
     * after time ms; TASK_CALIBRATE uses it with 3000 ms.
     */
    private boolean checkQueryLimitDelayed(Message msg, long time) {
        final Message tempMessage = handler.obtainMessage();
        tempMessage.copyFrom(msg);
        if (msg.arg1 >= 5) {
            LogUtil.error("ProcessPTZ", "--msg.arg1 >= MaxQueryIPCCount err " + msg.what + " " + msg.arg1);
            tempMessage.arg1 = 0;
            pendingMessage = tempMessage;
            notifyErrPause(500008);
            return true;
        } else {
            LogUtil.error("ProcessPTZ", "--maxQueryCountDeal err " + msg.what + " " + msg.arg1);
            handler.sendMessageDelayed(tempMessage, time);
        }
        return false;
    }

    /**
     * Immediate-resend variant. Callers increment arg1 first, so with arg1 starting at 0, failures
     * one to four are retried at once and the fifth failure (arg1 == 5) pauses the run; a caller
     * that sees false just breaks, since the retry is already queued.
     */
    private boolean checkQueryLimitNow(Message msg) {
        final Message tempMessage = handler.obtainMessage();
        tempMessage.copyFrom(msg);
        if (msg.arg1 >= 5) {
            LogUtil.error("ProcessPTZ", "--msg.arg1 >= MaxQueryIPCCount err " + msg.what + " " + msg.arg1);
            tempMessage.arg1 = 0;
            pendingMessage = tempMessage;
            notifyErrPause(500008);
            return true;
        } else {
            LogUtil.error("ProcessPTZ", "--maxQueryCountDeal err " + msg.what + " " + msg.arg1);
            handler.sendMessage(tempMessage);
        }
        return false;
    }

    @Override
    protected boolean setAuthKey(String newpsw, boolean isDefault) {
        LogUtil.error("SetSecurity", "=ptzctrl===setSecurity *** " + isDefault);
        if (!isDefault) {
            CustomPswStore.save(cameraId, newpsw);
        }
        logger.logFormat("@setSecurity ptz securitypsw:{} isdefault:{}", "***", isDefault);

        return native_set_security(newpsw, isDefault);
    }

    @Override
    public void clearSecurityPsw() {
        native_set_security("", true);
        native_set_security("", false);
    }

    @Override
    public boolean contineAtLastErrorStep() {
        if (pendingMessage == null || handler == null || task == null || task.taskCancelled) {
            return false;
        }
        if (task != null) {
            task.trace.append("==>contineWork");
        }
        Message msg = pendingMessage;
        pendingMessage = null;
        handler.sendMessage(msg);
        return true;
    }

    @Override
    public boolean isCaptureTaskCompleted() {
        Log.d("xmptzplaycontroller","pingjie zhongduantuichu isCaptureTaskCompleted: "+captureDone);
        return captureDone;
    }

    @Override
    public boolean isPTZPlaying() {
        return ptzPlaying;
    }

    @Override
    public void onPTZNoNextPoint() {
    }

    @Override
    public void onPTZPicInputOver() {
        if (ptzListener != null) {
            LogUtil.error("Union", "onPictureFetchOver ");
            ptzListener.onPictureFetchOver();
        }
        logger.log("@ptz-----onPTZPicInputOver");
    }

    @Override
    public void onPTZPicUnionOver() {
        LogUtil.debug("AAAAA","===onPTZPicUnionOver===");
        if (ptzListener != null) {
            if (!TextUtils.isEmpty(ptzPath)) {
                LogUtil.error("Union", "onPTZPicUnionOver " + ptzPath);
                ptzListener.onUnionOver(ptzPath);
                if (saveSubPics) {
                    FileUtils.copyFile(ptzPath, subPicSavePath + File.separator + "PTZ.jpg");
                }
            }
        }
        logger.log("@ptz-----onPTZPicUnionOver");
    }

    @Override
    public boolean playUnionPicture(DecoderView decoder, String path) {
        File file = new File(path);
        if (!file.exists()) {
            return false;
        }
        boolean result = false;
        // With &&, the native call runs first, so a decoder that is not a RenderHolder still
        // triggers native playback but yields false.
        if (native_playUnionPicture(path) && decoder instanceof RenderHolder) {
            final Renderer render = ((RenderHolder) decoder).getRender();
            if (render != null) {
                result = render.setPanoPath(path);
            }
        }
        if (result) {
            logger.log("playUnionPicture  ptzPath:"+path);
        }
        return result;
    }

    @Override
    public void registerOnPTZProcessListener(OnPTZProcessListener ptzListener) {
        this.ptzListener = ptzListener;
    }

    @Override
    public boolean setOwnerAccount(int style, String account) {
        if (task != null)
            task.securityPending = true;
        return super.setOwnerAccount(style, account);
    }

    @Override
    public void setPtzSubPicSavePath(String path) {
        customPathSet = true;
        saveSubPics = true;
        subPicSavePath = path;
    }

    @Override
    public boolean setRealPlayOwnerAccount(int style, String account) {
        if (realplayCtrl != null)
            return realplayCtrl.setOwnerAccount(style, account);
        else return false;
    }

    @Override
    public boolean setRealPlaySecurityPsw(String password) {
        if (realplayCtrl != null)
            return realplayCtrl.setSecurityPsw(password);
        else return false;
    }

    @Override
    public boolean setSecurityPsw(String password) {
        if (task != null)
            task.securityPending = true;
        return super.setSecurityPsw(password);
    }

    @Override
    public boolean startPTZ(final int cameraId, final String ptzPath, final XmPtzMode ptzMode, final boolean isLoop) {
        // Set before the checks, so TASK_STARTPTZ waits for a fresh type-0 event from the
        // real-play security listener.
        securityActive = true;
        if (!system.xmCheckFeature(XmFeatureAction.Feature_360union, cameraId)) {
            CacheErrReporter.native_cacheErrData(156, 40003, "device not this feature");
            if (ptzListener != null) {
                ptzListener.onPTZError(new XmErrInfo(
                        156L,
                        40003L,
                        "device not this feature"
                ));
            }
            return false;
        }
        if (!system.xmCheckPermisson(XmPermissonAction.Ctrl_360Union, cameraId)) {
            CacheErrReporter.native_cacheErrData(156, 40002, "permisson denied");
            if (ptzListener != null) {
                ptzListener.onPTZError(new XmErrInfo(
                        156L,
                        40002L,
                        "permisson denied"
                ));
            }
            return false;
        }
        // Space and path failures are only cached through CacheErrReporter; unlike the checks
        // around them, they do not call the listener.
        if (!FileUtils.checkSpace(ptzPath, 10) || !FileUtils.checkPath(ptzPath, true)) {
            CacheErrReporter.native_cacheErrData(0, XmErrInfo.ERR_NO_HAVE_NO_MEMERY,
                    "have no enough memory in your phone or error path!!");
            return false;
        }
        if (isPTZPlaying()) {
            if (ptzListener != null) {
                ptzListener.onPTZError(new XmErrInfo(
                        156L,
                        500009L,
                        "ptz already running"
                ));
            }
            return false;
        }
        // A non-positive id is refused with no report at all; the stop runnable sets cameraId to
        // -1 after a run.
        if (cameraId <= 0) {
            return false;
        }
        // Only the parent directory of ptzPath is created; if a file already exists at ptzPath,
        // this check is skipped.
        final File f1 = new File(ptzPath);
        if (!f1.exists()) {
            File f2 = f1.getParentFile();
            if (!f2.exists()) {
                if (!f2.mkdirs()) {
                    logger.log("startPTZ mkdirs err:" + f2.getAbsolutePath());
                    if (ptzListener != null) {
                        ptzListener.onPTZError(new XmErrInfo(156L,
                                500007L,
                                "please give a useful path!!"));
                    }
                    return false;
                }
            }

        }

        // Clearing ownerAccount makes onPTZImageSecurityErr fall back to the current user name
        // until setOwnerAccount is called.
        ownerAccount = "";
        this.cameraId = cameraId;
        this.ptzPath = ptzPath;
        this.ptzMode = ptzMode;
        this.loopMode = isLoop;
        unionRunning = false;
        pendingMessage = null;
        ignoreCaptureError = false;
        // Registers this object for native union status callbacks; the stop runnable unregisters
        // it.
        native_setPTZStatusListener(this);
        // A fresh task starts with empty points and zero counters, so nothing from an earlier
        // sweep carries over.
        task = new PtzCaptureTask(this.cameraId);
        // The handler dispatches each step to task.handleTask; releaseHandler later quits its
        // looper and joins that looper's thread.
        handler = MessageHandler.create(this, task);

        // Set before any step runs, so a second startPTZ is refused immediately.
        ptzPlaying = true;

        native_setLocalConn(false);
        connReady = false;

        // First step; the chain continues from the real-play start callback.
        handler.sendEmptyMessage(PtzCaptureTask.TASK_STARTREALPLAY);
        logger.log("@startPTZ suc cameraid:" + this.cameraId + " path " + this.ptzPath);
        if (saveSubPics) {
            FileUtils.ensureDir(subPicSavePath);
        }

        return true;
    }

    @Override
    public boolean stopPTZ(final OnXmSimpleListener listener) {
        native_ipc_unlock_switch_day_night(this.cameraId);
        // A capture may still be outstanding; this flag keeps its onErr callback from queuing
        // TASK_CaptureErr.
        if(captureDone==false){
            ignoreCaptureError=true;
        }
        // The listener is removed first, so security events cannot change securityActive during
        // teardown.
        if (realplayCtrl != null) {
            realplayCtrl.xmRemoveSecurityListener(securityListener);
            realplayCtrl.xmStop(realplayHandle);
            realplayCtrl = null;
        }

        if (stopFuture == null || stopFuture.isDone()) {
            // Saving turned on by setPtzSubPicSavePath lasts only until this stop.
            if (customPathSet) {
                customPathSet = false;
                saveSubPics = false;
            }
            stopFuture = TaskExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    ThreadLog.log("stopPTZ thread");
                    logger.log("@stopPTZ exec");
                    // releaseHandler runs first so that no further step can start native calls
                    // while the native listeners and the union are being shut down.
                    releaseHandler();
                    logger.log("@stopPTZ cleanExec over");
                    cleanDecoder();
                    logger.log("@stopPTZ cleanDecode over");
                    native_setPTZStatusListener(null);
                    native_ipc_setCaptureListener(null);
                    // native_stopUnion is called only when TASK_STARTPTZ left unionRunning set;
                    // the lock keeps this check consistent with the start step.
                    synchronized (stateLock) {
                        if (unionRunning) {
                            native_stopUnion();
                            unionRunning = false;
                        }
                    }
                    // Empties only the non-default key slot; clearSecurityPsw empties both.
                    native_set_security("", false);
                    // ptzPlaying drops only here, after the handler thread is joined, so startPTZ
                    // keeps refusing until the previous run is fully released.
                    ptzPlaying = false;
                    logger.log("@stopPTZ suc cameraid:" + cameraId + " path " + ptzPath);
                    cameraId = -1;
                    ptzPath = "";
                    if (listener != null) {
                        listener.onSuc();
                    }
                }
            });
            return true;
        } else {
            if (listener != null) {
                listener.onErr(new XmErrInfo(
                        156L,
                        500001L,
                        "task already running"
                ));
            }
            return false;
        }
    }

    /**
     * Order matters here. Queued steps are removed, the fetch timer is stopped and taskCancelled
     * is set before the looper quits, so callbacks on other threads that check taskCancelled stop
     * posting and a waiting TASK_WAITLASTPIC loop ends. The join then waits for the handler
     * thread; a step blocked in imgCondition.await can take up to its 5 s timeout to notice the
     * cancel.
     */
    private void releaseHandler() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            task.imgTimer.stop();
            task.taskCancelled = true;
            handler.getLooper().quit();
            try {
                handler.getLooper().getThread().join();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Both are nulled only after the join, so the handler thread never sees them vanish in
            // the middle of a step.
            task = null;
            handler = null;
        }
    }

    private void cleanDecoder() {
    }

    @Override
    public void unregisterOnPTZProcessListener(OnPTZProcessListener ptzListener) {
        if (this.ptzListener == ptzListener) {
            this.ptzListener = null;
        }
    }

    /**
     * Listener on the real-play controller. Event type 0 clears securityActive and is not
     * forwarded; any other type sets it again and is passed on to ptzListener.
     */
    private OnSecurityListener securityListener = new OnSecurityListener() {
        @Override
        public void onSecurityNotify(XmSecurityEvent xmSecurityEvent) {
            Log.d("xmptzplaycontroller","isSecurity myOnSecurityPTZRealLis: "+xmSecurityEvent.getmEventType());
            securityActive = xmSecurityEvent.getmEventType() != 0;
            if (ptzListener != null && securityActive) {
                ptzListener.onSecurityEventCb(xmSecurityEvent);
            }
        }
    };

    /**
     * State machine for one run. handleTask runs each step on the handler thread, while capture
     * callbacks and the native download listener methods run elsewhere and share imageFetching,
     * imageFetchSuc and subCount with it; imgCondition wakes a waiting TASK_WAITLASTPIC when a
     * fetch ends.
     */
    private class PtzCaptureTask implements XmSysDataDef.OnXmPTZImageDownloadListener,
            MessageCallback<XmPTZPlayController> {
        /**
         * Fetch timeout. TASK_WAITLASTPIC arms it with a 5000 ms period after
         * native_ipc_getLastPicture. When it fires during a fetch, it marks the fetch failed and
         * wakes the waiting step; once the fetch has ended, it does nothing.
         */
        RepeatTimer imgTimer = new RepeatTimer(true) {
            @Override
            public void onTimer() {
                imgLock.lock();
                try {
                    if (imageFetching) {
                        imageFetching = false;
                        imageFetchSuc = false;
                        trace.append("==>ImgFetchOutTime");
                        LogUtil.error("ProcessPTZ", "--ImgFetchOutTime");
                        imgCondition.signalAll();
                    }
                } finally {
                    imgLock.unlock();
                }
            }
        };

        /**
         * Step ids carried in Message.what; 0 in sendMsg.what means no follow-up. A step message's
         * arg2 holds the id of the step that sent it, which TASK_CAPTURE and TASK_WAITLASTPIC use
         * to choose a branch.
         */
        final private static int TASK_STARTPTZ = 1;
        final static int TASK_CALIBRATE = 2;
        final static int TASK_GETPOINT = 3;
        final static int TASK_TOPOINT = 4;
        final static int TASK_CAPTURE = 5;
        final static int TASK_WAITLASTPIC = 6;
        final private static int TASK_STARTREALPLAY = 7;
        final static int TASK_HandleCaptureSuc = 8;
        final static int TASK_CaptureErr = 9;
        /**
         * Set by releaseHandler; the follow-up send at the end of handleTask and most retry paths
         * check it, so a stopped run queues no further steps there.
         */
        private boolean taskCancelled;

        /**
         * Points actually reached, in order; entry i is the point of the i-th sub picture, which
         * is why file names index it with subCount.
         */
        private List<Xm3DPoint> points = new ArrayList<>();
        /**
         * reachedCount and needCapIndex both rise once per reached point. reachedCount decides
         * when TASK_CAPTURE must first wait for the previous picture; needCapIndex sets how many
         * pictures TASK_WAITLASTPIC expects.
         */
        private int reachedCount;
        private int needCapIndex;

        private ReentrantLock imgLock;
        private Condition imgCondition;
        /**
         * True while a picture is being produced; TASK_WAITLASTPIC blocks on imgCondition until it
         * turns false, and imageFetchSuc then tells whether that fetch ended well.
         */
        private boolean imageFetching;
        private int subCount;
        private boolean imageFetchSuc;
        /**
         * Counts xmStart failures in TASK_STARTREALPLAY; after ten retries it is reset and the run
         * is reported paused.
         */
        private int downloadRetry = 0;
        /**
         * Breadcrumb of the steps taken, logged in full when a step hits its retry limit or the
         * capture ends.
         */
        public StringBuilder trace = new StringBuilder();
        /**
         * Shadows the outer cameraId; TASK_TOPOINT and TASK_WAITLASTPIC use this copy, while the
         * other steps use the outer field.
         */
        private int cameraId;
        /**
         * securityHandled marks a picture held by a security error; securityPending, set by
         * setSecurityPsw or setOwnerAccount, asks TASK_WAITLASTPIC to try releasing it again.
         */
        private boolean securityHandled;
        private boolean securityPending;

        /**
         * Left-pads with zeros up to length and returns longer numbers unchanged. For example,
         * padNumber(42, 3) gives "042" and padNumber(0, 2) gives "00".
         */
        private String padNumber(int num, int length) {
            String ret = "" + num;
            for (int i = ret.length(); i < length; i++) {
                ret = "0" + ret;
            }
            return ret;
        }

        public PtzCaptureTask(int cameraId) {
            trace.append("@PTZBegin");
            this.cameraId = cameraId;
            imageFetching = false;
            imageFetchSuc = true;
            imgLock = new ReentrantLock();
            imgCondition = imgLock.newCondition();
            subCount = 0;
            points.clear();
            taskCancelled = false;
            reachedCount = 0;
            needCapIndex = 0;
            securityHandled = false;
            securityPending = false;
        }

        /**
         * Marks a fetch as running and not yet successful; it takes no lock itself.
         */
        private void startFetch() {
            imageFetching = true;
            imageFetchSuc = false;
        }

        private void finishFetch() {
            imageFetching = false;
            imageFetchSuc = true;
        }

        /**
         * Arms the fetch timeout; the download callbacks and TASK_HandleCaptureSuc stop it.
         */
        private void startImgTimer() {
            LogUtil.error("ProcessPTZ", "==>beginImgTimer");
            imgTimer.scheduleRepeating(5000L, false);
        }

        /**
         * Only x varies: x = (int)(subCount * 320 / 14) + 20. For subCount 0 this gives 20; for 1
         * it gives (int)22.857 + 20 = 42; for 7 it gives 180; for 14 it gives 340.
         */
        private Xm3DPoint computePoint() {
            Xm3DPoint point = new Xm3DPoint();
            // horizontal position of the next sub picture
            point.setX((int) ((double) subCount * 320.0 / 14.0) + 20);
            point.setY(0);
            point.setZ(0);
            return point;
        }

        /**
         * Captures the picture for points[subCount] through the real-play controller into
         * subPicSavePath. The result arrives in the OnXmListener callbacks, which queue
         * TASK_HandleCaptureSuc or TASK_CaptureErr; handleTask ignores the value returned here.
         */
        public boolean realCapture() {
            Log.d("MyExecallBack", "pingjie ProcessPTZ realCapture:begin ");
            String dirPath = subPicSavePath;
            File dir = new File(dirPath);
            if (!dir.exists()) {
                Log.d("MyExecallBack", "pingjie ProcessPTZ realCapture:begin mkdirs");
                dir.mkdirs();
            }
            Log.d("MyExecallBack", "pingjie ProcessPTZ realCapture: mPoints.count" + points.size());
            Log.d("MyExecallBack", "pingjie ProcessPTZ realCapture: mSubCount" + subCount);
            // Needs a point at index subCount; TASK_TOPOINT adds one before each capture, so on
            // the normal path points.size() is subCount + 1.
            Log.d("MyExecallBack", "pingjie ProcessPTZ realCapture: points" + points.get(subCount));
            Log.d("MyExecallBack", "pingjie ProcessPTZ realCapture: points.x" + points.get(subCount).getX());
            Log.d("MyExecallBack", "pingjie ProcessPTZ realCapture: points.y" + points.get(subCount).getY());
            Log.d("MyExecallBack", "pingjie ProcessPTZ realCapture:before fileName ");
            // The name is the two-digit y followed by the three-digit x, with no separator; y 0
            // and x 42 give "00042.jpg".
            String fileName = padNumber(points.get(subCount).getY(), 2)
                    + padNumber(points.get(subCount).getX(), 3)
                    + ".jpg";
            File file = new File(dirPath + File.separator + fileName);
            Log.d("MyExecallBack", "pingjie ProcessPTZ realCapture: " + dirPath + File.separator + fileName);
            // Stays false until one of the callbacks arrives, which lets stopPTZ decide whether to
            // suppress the capture's error.
            captureDone = false;
            captureTaskNum++;
            Log.d("MyExecallBack", "pingjie ProcessPTZ realCapture: ");
            return realplayCtrl.xmCapture(dirPath, fileName, points.get(subCount).getX(), points.get(subCount).getY(), points.get(subCount).getZ(), new OnXmListener() {
                // Reads the captured file into picBytes and advances subCount before queuing
                // TASK_HandleCaptureSuc, so the next TASK_GETPOINT computes the following point;
                // an unreadable or empty file counts as a capture error.
                public void onCaptureSuc(String path) {
                    Log.d("TASK_HandleCaptureSuc", "pingjie ProcessPTZ onSuc: " + path);
                    captureTaskNum--;
                    picBytes = null;
                    // The buffer is 999999 bytes and is filled by a single read call; picLength
                    // records how many bytes that call returned.
                    picBytes = new byte[999999];
                    boolean readOk = false;
                    FileInputStream inputStream = null;

                    try {
                        inputStream = new FileInputStream(file);
                        picLength = inputStream.read(picBytes);
                        Log.d("TASK_HandleCaptureSuc", "pingjie ProcessPTZ:jpg len " + picLength);
                        readOk = picLength > 0;
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        FileUtils.closeQuietly(inputStream);
                    }
                    // A local copy is used because the stop runnable may set handler to null on
                    // another thread at any time.
                    MessageHandler<XmPTZPlayController> h = handler;
                    if (readOk) {
                        subCount++;
                        imageFetchSuc = true;
                        if (h != null && !taskCancelled) {
                            h.sendEmptyMessage(TASK_HandleCaptureSuc);
                        }
                    } else if (!ignoreCaptureError && h != null && !taskCancelled) {
                        h.sendEmptyMessage(TASK_CaptureErr);
                    }
                    captureDone = true;
                }

                @Override
                public void onErr(XmErrInfo info) {
                    captureDone = true;
                    captureTaskNum--;
                    Log.d("MyExecallBack", "pingjie ProcessPTZ onErr: " + info.discribe + "captureTaskNum" + captureTaskNum + "ignoreCaptureError" + ignoreCaptureError);
                    if(ignoreCaptureError==false && !taskCancelled){
                        handler.sendEmptyMessage(TASK_CaptureErr);
                    }else{
                        ignoreCaptureError =false;
                    }

                }

                @Override
                public void onSuc(Object result) {
                    onCaptureSuc((String) result);

                }
            });
        }

        @Override
        public boolean handleTask(final XmPTZPlayController controller, final Message message) {
            // Drops everything still queued, so an older retry or delayed message cannot run after
            // a newer step.
            handler.removeCallbacksAndMessages(null);
            Xm3DPoint point;
            // A newly obtained Message has what 0, so a case that leaves it unset sends no
            // follow-up.
            Message sendMsg = handler.obtainMessage();
            final boolean ret = true;
            boolean success;
            String security;
            switch (message.what) {
                case TASK_STARTPTZ: {
                    // Holds the union start until the security listener reports type 0, rechecking
                    // every second; because each step clears the queue, only the latest recheck
                    // stays pending.
                    if (securityActive) {
                        Log.d("pingjie ProcessPTZ", "TASK_STARTPTZ: isSecurity" + securityActive);
                        handler.sendEmptyMessageDelayed(TASK_STARTPTZ, 1000L);
                        return ret;
                    }
                    LogUtil.debug("pingjie ProcessPTZ", "--TASK_STARTPTZ isSecurity" + securityActive);
                    unionRunning = true;
                    // The default key is derived from the current user name and the device record;
                    // a key set earlier for this camera is then applied as the non-default key.
                    security = SecurityPswGenerator.generate(system.xmGetCurAccount().getmUsername(),
                            system.xmFindDevice(XmPTZPlayController.this.cameraId));
                    setAuthKey(security, true);
                    if (!TextUtils.isEmpty(CustomPswStore.get(XmPTZPlayController.this.cameraId))) {
                        setAuthKey(CustomPswStore.get(XmPTZPlayController.this.cameraId), false);
                    }
                    // Day/night switching stays locked for the whole sweep; stopPTZ unlocks it.
                    native_ipc_lock_switch_day_night(XmPTZPlayController.this.cameraId);
                    synchronized (stateLock) {
                        XmPanoEx[] exs = panoSource == null ? new XmPanoEx[0] : panoSource.getPanoExs();
                        LogUtil.debug("AAAAA","");
                        success = native_startUnion(XmPTZPlayController.this.cameraId, ptzPath, exs, ptzMode.value, loopMode);
                        if (success) {
                            LogUtil.error("ProcessPTZ", "--native_startUnion " + success);
                            sendMsg.what = TASK_CALIBRATE;
                            sendMsg.arg1 = 0;
                            sendMsg.arg2 = TASK_STARTPTZ;
                            unionRunning = true;
                        } else {
                            unionRunning = false;
                            // The retry count lives in arg1; checkQueryLimitNow resends at once
                            // below 5 and parks the step at 5.
                            message.arg1++;
                            if (taskCancelled || !checkQueryLimitNow(message)) {
                                break;
                            }
                            trace.append("==>TASK_STARTPTZCountMax");
                            logger.log(trace.toString());
                        }
                    }
                    break;
                }
                // Gets the real-play controller once per run and starts its stream. On success the
                // callback stores the play handle and queues TASK_STARTPTZ; on failure it retries
                // up to ten times before reporting 500008.
                case TASK_STARTREALPLAY: {
                    if (realplayCtrl == null) {
                        realplayCtrl = XmSystemImpl.getInstance().xmGetRealplayController();
                        realplayCtrl.xmAddSecurityListener(securityListener);
                    }
                    Log.d("ptzContr", "pingjie shujuliu TASK_STARTREALPLAY ");
                    Log.d("ptzContr", "pingjie safeHandleMessage:mRealplayController inited ");
                    realplayCtrl.xmStart(null, XmPTZPlayController.this.cameraId, 0, new OnXmStartResultListener() {
                        public void onStartErr(XmErrInfo info) {
                            Log.d("ptzContr", "pingjie  ProcessPTZ safeHandleMessage:mRealplayController xmStart onStartErr " + info.discribe);
                            if (downloadRetry < 10) {
                                Log.d("ptzContr", "pingjie shujuliu TASK_STARTREALPLAY onStartErr " + info.discribe + "count" + downloadRetry);
                                downloadRetry++;
                                handler.sendEmptyMessage(TASK_STARTREALPLAY);
                            } else {
                                downloadRetry = 0;
                                notifyErrPause(500008);
                            }
                        }

                        public void onStartSuc(boolean flag, int value, int playHandle) {
                            Log.d("ptzContr", "pingjie shujuliu TASK_STARTREALPLAY onStartSuc");
                            Log.d("ptzContr", "pingjie ProcessPTZ safeHandleMessage:mRealplayController xmStart onStartSuc ");
                            realplayHandle = playHandle;
                            handler.sendEmptyMessage(TASK_STARTPTZ);
                        }
                    });
                    break;
                }

                // Calibrates the camera, then moves on to TASK_GETPOINT; a failure is retried
                // after 3 s, with five tries before the run pauses.
                case TASK_CALIBRATE: {
                    LogUtil.debug("pingjie ProcessPTZ_test", "--native_ipc_calibrate begin ");
                    success = native_ipc_calibrate(XmPTZPlayController.this.cameraId, 1);
                    LogUtil.error("ProcessPTZ_test", "--native_ipc_calibrate " + success + " " + system.xmGetErrInfo().errCode);
                    if (success) {
                        sendMsg.what = TASK_GETPOINT;
                        sendMsg.arg1 = 0;
                        sendMsg.arg2 = TASK_CALIBRATE;
                    } else {
                        message.arg1++;
                        if (taskCancelled || !checkQueryLimitDelayed(message, 3000L)) {
                            break;
                        }
                        trace.append("==>TASK_CALIBRATECountMax");
                        logger.log(trace.toString());
                        break;
                    }
                    break;
                }
                // Computes the next point from subCount and hands it to TASK_TOPOINT in
                // Message.obj.
                case TASK_GETPOINT: {
                    LogUtil.debug("pingjie ProcessPTZ", "--TASK_GETPOINT");
                    point = this.computePoint();
                    if (point == null) {
                        LogUtil.error("ProcessPTZ", "--point == null");
                        trace.append("==>PointGetOver");
                        sendMsg.what = TASK_WAITLASTPIC;
                    } else {
                        LogUtil.error("ProcessPTZ", "--point suc");
                        trace.append("==>NextPoint");

                        sendMsg.what = TASK_TOPOINT;
                        sendMsg.obj = point;
                    }
                    sendMsg.arg1 = 0;
                    sendMsg.arg2 = TASK_GETPOINT;
                    break;
                }
                // On success the point is recorded and both counters advance before TASK_CAPTURE;
                // on failure the move is retried at once, within the usual limit.
                case TASK_TOPOINT: {
                    trace.append("==>gotopoint");
                    LogUtil.debug("pingjie ProcessPTZ", "--TASK_TOPOINT");
                    point = (Xm3DPoint) message.obj;
                    LogUtil.debug("pingjie ProcessPTZ", "===native_ipc_gotopoint=== begin");
                    success = native_ipc_gotopoint(cameraId, point);
                    LogUtil.debug("pingjie ProcessPTZ", "===native_ipc_gotopoint=== end");
                    if (success) {
                        LogUtil.error("ProcessPTZ", "--gotopoint suc x:" + point.getX() + " y:" + point.getY() + " pointz:" + point.getZ());
                        points.add(point);
                        ++needCapIndex;
                        ++reachedCount;
                        sendMsg.what = TASK_CAPTURE;
                        sendMsg.arg1 = 0;
                        sendMsg.arg2 = TASK_TOPOINT;
                    } else {
                        LogUtil.error("ProcessPTZ", "--gotopoint err");
                        message.arg1++;
                        if (taskCancelled || !checkQueryLimitNow(message)) {
                            break;
                        }
                        trace.append("==>ToPointCountMax");
                        logger.log(trace.toString());
                        break;
                    }
                    break;
                }
                // The first point is captured at once. From the second point on, a message from
                // TASK_TOPOINT is first routed to TASK_WAITLASTPIC, which comes back here with
                // arg2 set to TASK_WAITLASTPIC once the previous picture is in; that arg2 check
                // keeps the two steps from bouncing forever.
                case TASK_CAPTURE: {
                    LogUtil.error("ProcessPTZ", "--TASK_CAPTURE");
                    trace.append("==>capture");
                    imgLock.lock();
                    LogUtil.error("ProcessPTZ", "-TASK_CAPTURE-TASK_WAITLASTPIC isImageFetching:" + imageFetching + " isImageFetchSuc " + imageFetchSuc);
                    if (reachedCount > 1 && message.arg2 != TASK_WAITLASTPIC) {
                        Log.d("ProcessPTZ", "pingjie TASK_CAPTURE:to TASK_WAITLASTPIC ");
                        sendMsg.what = TASK_WAITLASTPIC;
                        sendMsg.arg1 = 0;
                        sendMsg.arg2 = TASK_CAPTURE;
                        imgLock.unlock();
                        break;
                    } else {
                        imgLock.unlock();
                        Log.d("ProcessPTZ", "pingjie TASK_CAPTURE:mSubCount " + subCount);
                        // Registers this task for native download callbacks and marks a fetch as
                        // running; the chain resumes from the capture callback, not from sendMsg.
                        native_ipc_setCaptureListener(this);
                        startFetch();
                        // Once subCount reaches 15, no capture is started and no follow-up is
                        // queued, so the step chain stops here.
                        if (subCount < 15) {
                            Log.d("ProcessPTZ", "pingjie TASK_CAPTURE:before realCapute ");
                            realCapture();
                        }
                    }
                    break;
                }
                // Blocks the handler thread until no fetch is running, then deals with a picture
                // held by a security error, and finally compares subCount with the number of
                // pictures expected so far, fetching the last picture from the camera when one is
                // missing.
                case TASK_WAITLASTPIC: {
                    trace.append("==>waitlastpic");
                    LogUtil.error("ProcessPTZ", "--TASK_WAITLASTPIC ");
                    imgLock.lock();
                    try {
                        // The timed await wakes at least every 5 s, so a cancel from
                        // releaseHandler ends the loop even without a signal.
                        while (imageFetching && !this.taskCancelled) {
                            try {
                                LogUtil.error("ProcessPTZ", "--TASK_WAITLASTPIC await");
                                imgCondition.await(5000L, TimeUnit.MILLISECONDS);
                                LogUtil.error("ProcessPTZ", "--TASK_WAITLASTPIC await over fetching:"
                                        + imageFetching + " suc:" + imageFetchSuc);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } finally {
                        imgLock.unlock();
                    }
                    // A picture held by a security error stops progress. Without new credentials,
                    // the step reposts itself every 500 ms. After setSecurityPsw or
                    // setOwnerAccount it asks native code again: a positive code is reported as an
                    // event and polled again, while 0 or a negative value clears both flags and
                    // lets the step continue.
                    if (securityHandled) {
                        if (securityPending) {
                            int secErrType = native_trans_lastSecuritiedPic();
                            if (secErrType > 0) {
                                imageFetching = false;
                                imageFetchSuc = false;
                                securityHandled = true;
                                securityPending = false;
                                if (ptzListener != null) {
                                    // map the native security error codes to event types
                                    if (secErrType == 100004)
                                        secErrType = 4;
                                    else if (secErrType == 100003)
                                        secErrType = 3;
                                    else if (secErrType == 100002)
                                        secErrType = 2;
                                    else if (secErrType == 100001)
                                        secErrType = 1;
                                    XmSecurityEvent e = new XmSecurityEvent();
                                    e.setmEventType(secErrType);
                                    ptzListener.onSecurityEventCb(e);
                                }
                                LogUtil.error("PTZSecurtiy", "==TASK_WAITLASTPIC=native_trans_lastSecuritiedPic " + secErrType + " " + taskCancelled);
                                if (!taskCancelled) {
                                    Message msg = handler.obtainMessage();
                                    msg.copyFrom(message);
                                    handler.sendMessageDelayed(msg, 500L);
                                }
                                return ret;
                            } else {
                                securityHandled = false;
                                securityPending = false;
                            }
                        } else {
                            if (!taskCancelled) {
                                Message msg = handler.obtainMessage();
                                msg.copyFrom(message);
                                handler.sendMessageDelayed(msg, 500L);
                            }
                            return ret;
                        }
                    }
                    // When the message comes from TASK_CAPTURE, the point just reached has not
                    // been captured yet, so only needCapIndex - 1 pictures are needed. For
                    // example, after reaching the third point needCapIndex is 3, so subCount must
                    // be at least 2.
                    int waitIndex = needCapIndex - 1;
                    if (message.arg2 == TASK_GETPOINT)
                        waitIndex = needCapIndex;
                    LogUtil.error("ProcessPTZ", "--TASK_WAITLASTPIC waitIndex:" + waitIndex + "mNeedCapIndex:" + needCapIndex + "mSubCount:" + subCount);
                    if (subCount < waitIndex) {
                        // Checked before arg1 is incremented, and arg1 rises by one per successful
                        // getLastPicture request, so after five requests without the picture
                        // arriving, the next pass pauses the run.
                        boolean bmax = checkQueryLimit(message);
                        LogUtil.error("ProcessPTZ", "--TASK_WAITLASTPIC bmax:" + bmax);
                        if (bmax)
                            return ret;
                        startFetch();
                        LogUtil.error("ProcessPTZ", "--TASK_WAITLASTPIC native_ipc_getLastPicture before");
                        success = native_ipc_getLastPicture(cameraId);
                        LogUtil.error("ProcessPTZ", "--TASK_WAITLASTPIC native_ipc_getLastPicture over " + success);
                        if (success) {
                            LogUtil.error("ProcessPTZ", "--TASK_WAITLASTPIC msg resend " + message.what + " " + message.arg1);
                            // The timer bounds the wait in the resent step, which blocks in the
                            // await loop until a download callback or the timer clears
                            // imageFetching.
                            startImgTimer();
                            message.arg1++;
                            Message msg = handler.obtainMessage();
                            msg.copyFrom(message);
                            handler.sendMessage(msg);
                        } else {
                            // Request refused: the fetch is ended at once and marked failed, and
                            // the step is retried immediately within the same five-try limit.
                            finishFetch();
                            imageFetchSuc = false;
                            message.arg1++;
                            if (taskCancelled || !checkQueryLimitNow(message)) {
                                break;
                            }
                            trace.append("==>getLastPictureCountMax");
                            logger.log(trace.toString());
                        }
                        break;
                    } else {
                        LogUtil.error("ProcessPTZ", "--TASK_WAITLASTPIC CaptureOver ");
                        // Coming from TASK_GETPOINT ends the sweep here; coming from TASK_CAPTURE
                        // goes back to TASK_CAPTURE, with arg2 marking that the wait is done.
                        if (message.arg2 == TASK_GETPOINT) {
                            LogUtil.error("ProcessPTZ", "--TASK_WAITLASTPIC CaptureOver ");
                            trace.append("==>CaptureOver");
                            logger.log(trace.toString());
                            return ret;
                        }
                        if (message.arg2 == TASK_CAPTURE) {
                            LogUtil.error("ProcessPTZ", "--TASK_WAITLASTPIC suc");
                            sendMsg.what = TASK_CAPTURE;
                            sendMsg.arg1 = 0;
                            sendMsg.arg2 = TASK_WAITLASTPIC;
                        }
                        break;
                    }
                }
                // Decodes and submits the captured picture on a new thread while the handler
                // thread goes straight on to TASK_GETPOINT; the next TASK_WAITLASTPIC waits on
                // imgCondition for this thread to clear imageFetching.
                case PtzCaptureTask.TASK_HandleCaptureSuc: {
                    LogUtil.debug("TASK_HandleCaptureSuc", "pingjie ProcessPTZ TASK_HandleCaptureSuc begin mSubCount" + subCount);
                    new Thread() {
                        @Override
                        public void run() {
                            // subCount was already advanced in onCaptureSuc, so the position
                            // reported is the number of pictures taken: 1 after the first capture.
                            PtzCaptureTask.this.onPTZImageDownloadPos(subCount);

                            try {
                                imgTimer.stop();
                                // Decoding and the native submit happen under imgLock, so the
                                // timer and download callbacks cannot change the fetch flags in
                                // the meantime.
                                imgLock.lock();
                                imageFetching = false;
                                imageFetchSuc = false;
                                Bitmap bmp = BitmapFactory
                                        .decodeByteArray(picBytes, 0, picBytes.length);
                                if (bmp != null) {
                                    LogUtil.debug("TASK_HandleCaptureSuc",
                                            "pingjie ProcessPTZ width:" + bmp.getWidth() + " height:" + bmp.getHeight());
                                    int w = bmp.getWidth();
                                    int h = bmp.getHeight();
                                    int[] pixels = new int[w * h];
                                    bmp.getPixels(pixels, 0, w,
                                            0, 0, w, h);
                                    // A local copy is used because stopPTZ may clear realplayCtrl
                                    // from another thread; with no controller, the pixels are not
                                    // submitted.
                                    IXmRealplayCameraCtrl ctrl = realplayCtrl;
                                    if (ctrl != null) {
                                        tailBytes = ctrl.xmGetJpgTail();
                                        LogUtil.debug("TASK_HandleCaptureSuc",
                                                "pingjie ProcessPTZ mRealplayCameraCtrl.xmGetJpgTail " + tailBytes.length + ":" + tailBytes);
                                        LogUtil.debug("TASK_HandleCaptureSuc",
                                                "pingjie ProcessPTZ native_inputSubPictureArgb " + native_inputSubPictureArgb(pixels, w, h, tailBytes));
                                    }
                                }
                                if (ptzListener != null) {
                                    LogUtil.debug("TASK_HandleCaptureSuc",
                                            "pingjie ProcessPTZ TASK_HandleCaptureSuc onGetPTZSubPicture");
                                    // imageFetchSuc is set true only when a listener received the
                                    // picture; the signal below wakes TASK_WAITLASTPIC either way.
                                    ptzListener.onGetPTZSubPicture(bmp, picBytes);
                                    imageFetchSuc = true;
                                }
                                imgCondition.signalAll();
                            } finally {
                                imgLock.unlock();
                            }
                            LogUtil.error("ProcessPTZ", "--native_ipc_capture suc");
                        }
                    }.start();
                    // Queued without waiting for the thread above; TASK_WAITLASTPIC enforces the
                    // ordering before the next capture.
                    sendMsg.what = TASK_GETPOINT;
                    break;
                }
                // Counts this capture failure in arg1 against the same five-try limit as the other
                // steps, pausing the run once the limit is reached.
                case PtzCaptureTask.TASK_CaptureErr: {
                    message.arg1++;
                    if (taskCancelled || !checkQueryLimitNow(message)) {
                        break;
                    }
                    trace.append("==>captureCountMax");
                    logger.log(trace.toString());
                    break;
                }
            }

            // The follow-up is sent only if a case set sendMsg.what and the run has not been
            // cancelled.
            if (sendMsg.what > 0 && !taskCancelled) {
                handler.sendMessage(sendMsg);
            }

            return true;
        }

        @Override
        public void onPTZImageDownloadFai() {
            imgTimer.stop();
            imgLock.lock();
            if (!imageFetching) {
                LogUtil.error("ProcessPTZ", "==>onPTZImageDownloadFai ImgFetchFaiButOutTime");
                trace.append("==>ImgFetchFaiButOutTime");
                imgLock.unlock();
            } else {
                try {
                    imageFetching = false;
                    imageFetchSuc = false;
                    LogUtil.error("ProcessPTZ", "==>onPTZImageDownloadFai ImgFetchFai");
                    trace.append("==>ImgFetchFai");
                    imgCondition.signalAll();
                } finally {
                    imgLock.unlock();
                }
            }
        }

        @Override
        public void onPTZImageDownloadPos(int i) {
            if (ptzListener != null) {
                ptzListener.onGetPTZPos(i);
            }
        }

        @Override
        public void onPTZImageDownloadSuc(byte[] data, byte[] tail) {
            Bitmap bmp;
            imgTimer.stop();
            imgLock.lock();
            try {
                imageFetching = false;
                // Cleared first so the fetch counts as ended even if decoding fails or the native
                // submit rejects the picture; imageFetchSuc becomes true only on acceptance.
                imageFetchSuc = false;
                LogUtil.error("ProcessPTZ", "==>onPTZImageDownloadSuc ImgFetchSuc");
                trace.append("==>ImgFetchSuc");
                bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
                LogUtil.error("PTZSecurtiy", "==onPTZImageDownloadSuc " + bmp + " " + data + " " + data.length);
                if (bmp != null) {
                    int w = bmp.getWidth();
                    int h = bmp.getHeight();
                    int[] pixels = new int[w * h];
                    bmp.getPixels(pixels, 0, w,
                            0, 0, w, h);
                    int errcode = native_inputSubPictureArgb(pixels, w, h, tail);
                    LogUtil.error("PTZSecurtiy", "native_inputSubPictureArgb " + errcode);
                    if (errcode >= 0) {
                        int picIndex = subCount;
                        // Code 2 still ends the fetch as a success, but the picture is neither
                        // reported nor counted, so subCount stays the same and the count check in
                        // TASK_WAITLASTPIC still sees it missing.
                        if (errcode != 2) {
                            if (ptzListener != null) {
                                ptzListener.onGetPTZSubPicture(bmp, data);
                            }
                            subCount++;
                        }
                        imageFetchSuc = true;

                        logger.logFormat("@ptz-----onPTZImageDownloadSuc  {}", subCount);

                        if (saveSubPics) {
                            String dirPath = subPicSavePath;
                            File dir = new File(dirPath);
                            if (!dir.exists()) {
                                dir.mkdirs();
                            }
                            // picIndex is subCount before any advance, so it is this picture's point.
                            // This name has an underscore, e.g. "00_020.jpg", unlike the
                            // realCapture name.
                            String filename = padNumber(points.get(picIndex).getY(), 2)
                                    + "_"
                                    + padNumber(points.get(picIndex).getX(), 3)
                                    + ".jpg";


                            File file = new File(dirPath + "/" + filename);
                            // An existing file with this name is not overwritten.
                            if (!file.exists()) {
                                FileOutputStream f = null;
                                try {
                                    file.createNewFile();
                                    f = new FileOutputStream(file, true);
                                    f.write(data, 0, data.length);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                } finally {
                                    FileUtils.closeQuietly(f);
                                }
                            }
                        }
                    }
                }

                imgCondition.signalAll();
            } finally {
                imgLock.unlock();
            }
        }

        @Override
        public void onPTZImageSecurityErr(XmSecurityEvent event) {
            imgTimer.stop();
            imgLock.lock();
            LogUtil.error("PTZSecurtiy", "==onPTZImageSecurityErr " + event.getmEventType());
            try {
                String owner;
                String security;
                if (event.getmEventType() != 1 && event.getmEventType() != 2) {
                    if (event.getmEventType() == 4) {
                        CustomPswStore.save(XmPTZPlayController.this.cameraId, "");
                    }
                } else {
                    // An account given through setOwnerAccount is used first; startPTZ empties it,
                    // so by default the current user's name is used.
                    owner = TextUtils.isEmpty(ownerAccount)
                            ? system.xmGetCurAccount().getmUsername()
                            : ownerAccount;
                    security = SecurityPswGenerator.generate(event.getmSecurityVersion(), owner,
                            system.xmFindDevice(XmPTZPlayController.this.cameraId));
                    setAuthKey(security, true);
                    int securityStyle = native_trans_lastSecuritiedPic();
                    LogUtil.error("PTZSecurtiy", "==native_trans_lastSecuritiedPic " + securityStyle);
                    // Returning here leaves imageFetching set, so TASK_WAITLASTPIC keeps waiting
                    // for a later callback.
                    if (securityStyle == 0) {
                        return;
                    }
                    // Ends the fetch without a signal; the waiting step sees imageFetching cleared
                    // at its next timed wake-up.
                    if (securityStyle < 0) {
                        imageFetching = false;
                        imageFetchSuc = false;
                        securityHandled = false;
                        return;
                    }
                }
                imageFetching = false;
                imageFetchSuc = false;
                securityHandled = true;
                securityPending = false;
                if (ptzListener != null) {
                    ptzListener.onSecurityEventCb(event);
                }
                imgCondition.signalAll();
            } finally {
                imgLock.unlock();
            }
        }
    }
}
