/*
 * Drives playback of a remote recorded file for one camera through native calls, and fills the
 * record and capture hooks of its parents with native equivalents. Starting playback validates on
 * the caller thread, takes a one-permit semaphore and assigns a new play id. It then hands the
 * work to a pool task that locks the camera, starts native playback and applies passwords. The
 * same semaphore serializes continue and stop, and both act only on the play id last issued by
 * start. The playing and playProcessing flags, cameraId and curPlayId are shared between caller
 * threads and tasks.
 */
package com.nordaren.core.play;

import android.text.TextUtils;

import com.xm.logger_lib.ActionType;
import com.xm.logger_lib.ActionTracker;
import com.xm.logger_lib.KeyValue;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.model.XmPermissonAction;
import com.nordaren.core.model.XmRemoteFile;
import com.nordaren.core.model.XmSecurityEvent;
import com.nordaren.core.model.XmSysDataDef;
import com.nordaren.core.security.SecurityPswGenerator;
import com.nordaren.core.sys.XmSystemImpl;
import com.nordaren.core.sysInterface.IXmPlaybackCameraCtrl;
import com.nordaren.core.sysInterface.OnSecurityListener;
import com.nordaren.core.sysInterface.OnXmListener;
import com.nordaren.core.sysInterface.OnXmRecordEventListener;
import com.nordaren.core.view.decoderView.DecoderManager;
import com.nordaren.core.view.decoderView.DecoderView;
import com.nordaren.utils.log.LogUtil;
import com.nordaren.utils.task.TaskExecutor;

import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class XmPlaybackController extends XmRecordController implements IXmPlaybackCameraCtrl {
    protected native boolean native_xmStartPlayback(XmRemoteFile xmSysFileItem, int start);

    private native boolean native_justStopPlayback();

    private native boolean native_continuePlayback(XmRemoteFile xmSysFileItem, int start);

    protected native boolean native_xmStopPlayback();

    /**
     * Start locks the camera before it starts native playback, and the camera is unlocked when
     * that start fails or after a successful stop.
     */
    protected native boolean native_xmLockCamera(int iCameraID);

    protected native boolean native_xmUnlockCamera();
    private native boolean native_capture(String path);

    /**
     * Called with isDefault true for the generated default password and false for a custom one.
     * These are the two kinds that setAuthKey also stores in CustomPswStore.
     */
    private native boolean native_xmSetSecurity(String security, boolean isDefault);

    private native void native_setSecurityListener(OnSecurityListener securityListener);
    protected native void native_xmSetPlaybackPosCallback(XmSysDataDef.XmPlaybackPosCallback callback);
    private native boolean native_setRecordListener(OnXmRecordEventListener listener);

    private native boolean native_startRecord(String recordPath);

    private native long native_stopRecord();

    private int cameraId;
    private boolean playing = false;
    private boolean playProcessing = false;
    /**
     * The single permit is taken with a timeout by start and continue (3000 ms) and by stop (10000
     * ms). Start and continue release it from inside their tasks; stop releases it before
     * returning.
     */
    private Semaphore playbackLock = new Semaphore(1);
    /**
     * Static, so all instances draw ids from one counter. 0xffffffff is -1 as an int, so the first
     * increment yields id 0.
     */
    private static int playIdCounter = 0xffffffff;
    /**
     * The id handed to the start callback. Continue and stop act only when given this value.
     */
    private int curPlayId = 0xffffffff;

    @Override
    protected boolean setRecordListener(OnXmRecordEventListener listener) {
        return native_setRecordListener(listener);
    }

    @Override
    protected boolean startRecord(String recordPath) {
        return native_startRecord(recordPath);
    }

    @Override
    protected long stopRecord() {
        return native_stopRecord();
    }

    private TaskExecutor.TaskFuture continueTask = null;
    private TaskExecutor.TaskFuture playbackTask = null;
    private OnSecurityListener securityListener = null;

    /**
     * Stores the caller's listener and installs a native wrapper that handles some events itself
     * before forwarding them. A second call replaces the stored listener.
     */
    @Override
    public boolean xmAddSecurityListener(final OnSecurityListener securityListener) {
        this.securityListener = securityListener;
        native_setSecurityListener(new OnSecurityListener() {
            @Override
            public void onSecurityNotify(XmSecurityEvent xmEvent) {
                // For event type 1, a default password is regenerated from the current username
                // and applied, and the event is not forwarded.
                if (xmEvent.getmEventType() == 1) {
                    String securityPsw = SecurityPswGenerator.generate(xmEvent.getmSecurityVersion(), XmPlaybackController.this.system.xmGetCurAccount().getmUsername(), XmPlaybackController.this.system.xmFindDevice(XmPlaybackController.this.cameraId));
                    XmPlaybackController.this.setAuthKey(securityPsw, true);
                    // the regenerated default password is applied without notifying the listener
                    return;
                }
                // Type 4 blanks the stored custom password for this camera. Type 2 regenerates the
                // default password only when the security version is 0.
                if (xmEvent.getmEventType() == 4) {
                    CustomPswStore.setCustomPsw(XmPlaybackController.this.cameraId, "");
                }else if (xmEvent.getmEventType() == 2){
                    if(xmEvent.getmSecurityVersion()==0){
                        // When ownerAccount is non-empty, the password is derived from it instead
                        // of the logged-in username.
                        String username = TextUtils.isEmpty(ownerAccount)?XmPlaybackController.this.system.xmGetCurAccount().getmUsername():ownerAccount;
                        String securityPsw = SecurityPswGenerator.generate(xmEvent.getmSecurityVersion(), username, XmPlaybackController.this.system.xmFindDevice(XmPlaybackController.this.cameraId));
                        LogUtil.error("PBSecurity", "==genDefaultPsw== ");
                        XmPlaybackController.this.setAuthKey(securityPsw, true);
                    }
                }
                // Every event type except 1 reaches the stored listener here, if one is set.
                if (XmPlaybackController.this.securityListener != null)
                    XmPlaybackController.this.securityListener.onSecurityNotify(xmEvent);
            }
        });
        return true;
    }

    @Override
    protected boolean capturePicture(String pathname) {
        logger.logFormat("---XmPlaybackController xmCapture---pathname:{}", pathname);
        return native_capture(pathname);
    }

    /**
     * Stores the password in CustomPswStore under the current cameraId, in the default or custom
     * slot, then passes it to native code with the same flag.
     */
    @Override
    protected boolean setAuthKey(String psw, boolean isDefault) {
        LogUtil.error("SetSecurity", "=pbctrl===setSecurity " + isDefault);
        if (!isDefault) {
            CustomPswStore.setCustomPsw(cameraId, psw);
        } else
            CustomPswStore.setDefaultPsw(cameraId, psw);
        logger.logFormat("@setSecurity playback isdefault:{}", isDefault);
        return native_xmSetSecurity(psw, isDefault);
    }

    /**
     * Clears the stored listener only when the same instance is passed. The native wrapper stays
     * installed and simply stops forwarding.
     */
    @Override
    public boolean xmRemoveSecurityListener(OnSecurityListener callback) {
        if (callback == securityListener)
            securityListener = null;
        return true;
    }

    @Override
    public void xmSetPlaybackCachePosListener(XmSysDataDef.XmPlaybackPosCallback callback) {
        native_xmSetPlaybackPosCallback(callback);
    }

    @Override
    public boolean xmStartPlayback(final DecoderView decoderView, final int cameraId, final XmRemoteFile xmSysFileItem, final int start, final OnXmListener<Integer> callback) {
        logger.log("==@xmStartPlayback　in=== "+LogUtil.getCallerInfo());
        // The checks run in this order: running task, permission, login, then device existence
        // (skipped for local accounts). Only then is the semaphore tried. Each rejection returns
        // false after reporting through the callback.
        if (playbackTask != null && !playbackTask.isDone()) {
            logger.log("==@xmStartPlayback　ERR_NO_TASK_ALREADY_RUNNING===");
            if (callback != null)
                callback.onErr(new XmErrInfo(109L, 500001L, "task already running"));
            return false;
        }
        if (!system.xmCheckPermisson(XmPermissonAction.Ctrl_Playback, cameraId)) {
            logger.log("==@xmStartPlayback　ERR_NO_PERMISSION_DENIED===");
            callback.onErr(new XmErrInfo(109L, 40002L, ""));
            return false;
        }

        if (system.xmGetCurAccount() == null) {
            logger.log("==@xmStart　have not login===");
            callback.onErr(new XmErrInfo(109L, 5000010L, "you must login first!!"));
            return false;
        }
        if (!system.xmGetCurAccount().isLocal() && system.xmFindDevice(cameraId) == null) {
            logger.log("==@xmStartPlayback　ERR_NO_DEVICE_NOT_EXIST===");
            callback.onErr(new XmErrInfo(109L, 50001L, ""));
            return false;
        }
        boolean getLock = false;
        try {
            // Waits up to 3000 ms. An interruption is caught and leaves getLock false, so it is
            // reported like a timeout.
            getLock = playbackLock.tryAcquire(3000, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!getLock) {
            logger.log("==@xmStartPlayback　ERR_NO_ILLEGAL_STATE===");
            if (callback != null)
                callback.onErr(new XmErrInfo(109L, 500000L, "camera already playbacking"));
            return false;
        }

        // The flags are read only while the permit is held, and this early return gives the permit
        // back.
        if (playing || playProcessing) {
            logger.log("==@xmStartPlayback　camera already playbacking");
            if (callback != null)
                callback.onErr(new XmErrInfo(109L, 500001L, "camera already playbacking"));
            playbackLock.release();
            return false;
        }
        // The counter starts at -1, so the first id is 0. Once it reaches 0x7fffffff it is reset
        // to 0, so the id issued after 2147483647 is 1.
        curPlayId = ++playIdCounter;
        if(playIdCounter == 0x7fffffff){
            playIdCounter = 0;
        }
        // Stays true until the task finishes or times out, and isPlayProcessing reports it to
        // callers.
        playProcessing = true;
        logger.logFormat("@xmStartPlayback===cameraId:{} filename:{} mCurPlayId:{}", cameraId, xmSysFileItem.getFileName(), curPlayId);

        ThreadPoolExecutor pool = (ThreadPoolExecutor) TaskExecutor.THREAD_POOL_EXECUTOR;
        logger.log("@xmStartPlayback===   pool.execute --- pool isShutdown:" + pool.isShutdown() + " pool poolsize:" + pool.getCorePoolSize() + " pool activeCount:" + pool.getActiveCount() + " pool maxPoolsize:" + pool.getMaximumPoolSize() + " pool largestPoolsize:" + pool.getLargestPoolSize() + " cpu count:" + Runtime.getRuntime().availableProcessors());

        // The view is attached before the task runs, and the failure paths in the task detach it
        // again.
        attachDisplayView(decoderView, DecoderManager.DecoderType.VedioAndAudioDecoder, cameraId);
        playbackTask = TaskExecutor.submit(new Runnable() {
            @Override
            public void run() {
                logger.log("@xmStartPlayback　task exec===");
                releaseSystem();

                // Carries the lock result back from the helper thread. If join is interrupted, the
                // value read below is still false unless the helper already set it.
                final AtomicBoolean bres = new AtomicBoolean(false);

                // the camera is locked on a separate thread and awaited here
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        boolean res = native_xmLockCamera(cameraId);

                        bres.set(res);
                    }
                };
                thread.start();
                try {
                    thread.join();
                } catch (Exception e) {
                    // ignored
                }

                boolean lockSuc = bres.get();
                logger.log("@xmStartPlayback　native_xmLockCamera exec===");
                if (lockSuc) {
                    ActionTracker.updateAction(ActionType.Playback, new KeyValue("log", "#native_xmLockCamera suc"));
                    LogUtil.debug("XmTimeLineFragmentTAG2", "===playTFFileBackAtPositionTime===,file:" + xmSysFileItem.getStartTime() + "," + xmSysFileItem.getEndTime() + ",,,pos:" + start);
                    if (native_xmStartPlayback(xmSysFileItem, start)) {
                        // cameraId is stored before the passwords are built, because the device
                        // lookup and setAuthKey both use this field.
                        XmPlaybackController.this.cameraId = cameraId;
                        // The generated default password is applied first. A stored custom
                        // password, if non-empty, is then applied on top.
                        String securityPsw = SecurityPswGenerator.generate(XmPlaybackController.this.system.xmGetCurAccount().getmUsername(), XmPlaybackController.this.system.xmFindDevice(XmPlaybackController.this.cameraId));
                        setAuthKey(securityPsw, true);
                        String customPassword = CustomPswStore.getCustomPsw(XmPlaybackController.this.cameraId);
                        if (!TextUtils.isEmpty(customPassword))
                            setAuthKey(customPassword, false);
                        logger.log("@xmStartPlayback ==DefaultSecurityPsw set");
                        ActionTracker.updateAction(ActionType.Playback, new KeyValue("log", "#native_xmStartPlayback suc"));
                        logger.logFormat("@xmStartPlayback suc---{}", cameraId);
                        playing = true;
                        playProcessing = false;

                        // The permit is released before onSuc, so a callback that calls xmStop or
                        // xmContinewPlayback can get it without waiting.
                        playbackLock.release();

                        callback.onSuc(curPlayId);
                        logger.log("@xmStartPlayback start over suc== ");
                    } else {
                        XmErrInfo err = XmSystemImpl.getInstance().xmGetErrInfo();
                        logger.log("@xmStartPlayback native_xmStart fai== " + err.toString());
                        playing = false;
                        // The camera was locked in this branch, so it is unlocked before the view
                        // is detached and the error is reported.
                        native_xmUnlockCamera();
                        detachDisplayView();
                        playProcessing = false;

                        playbackLock.release();

                        callback.onErr(err);
                        logger.log("@xmStartPlayback start over fai== " + err.toString());
                    }
                    playbackTask = null;
                } else {
                    // The lock failed here, so only the view and flags are reset, and the system's
                    // last error is reported.
                    playing = false;
                    detachDisplayView();
                    playProcessing = false;

                    playbackLock.release();

                    callback.onErr(XmSystemImpl.getInstance().xmGetErrInfo());
                    playbackTask = null;
                    logger.log("@xmStartPlayback lock camera error== ");
                }
            }
        }, new TaskExecutor.TaskTimeoutCallback() {
            @Override
            public void onTimeout(TaskExecutor.TaskFuture task) {
                playProcessing = false;
                if (callback != null) {
                    callback.onErr(new XmErrInfo(107L, 15000L, ""));
                    logger.log("######your pool put in too many task,playback task timeout,limit:15 second!!");
                }
            }
        },15);
        return true;

    }

    @Override
    public boolean xmContinewPlayback(final int playId, final XmRemoteFile xmSysFileItem, final int start, final OnXmListener<Integer> callback) {
        if (continueTask != null && !continueTask.isDone()) {
            logger.log("==@xmContinewPlayback　ERR_NO_TASK_ALREADY_RUNNING===");
            if (callback != null)
                callback.onErr(new XmErrInfo(109L, 500001L, "task already running"));
            return false;
        }

        // A stale or unknown play id is rejected before permission and login are checked.
        if (playId != curPlayId) {
            logger.log("==@xmContinewPlayback　playid!=mCurPlayId===");
            callback.onErr(new XmErrInfo(109L, 40004L, ""));
            return false;
        }

        if (!system.xmCheckPermisson(XmPermissonAction.Ctrl_Playback, cameraId)) {
            logger.log("==@xmContinewPlayback　ERR_NO_PERMISSION_DENIED===");
            callback.onErr(new XmErrInfo(109L, 40002L, ""));
            return false;
        }

        if (system.xmGetCurAccount() == null) {
            logger.log("==@xmContinewPlayback　have not login===");
            callback.onErr(new XmErrInfo(109L, 5000010L, "you must login first!!"));
            return false;
        }
        if (!system.xmGetCurAccount().isLocal() && system.xmFindDevice(cameraId) == null) {
            logger.log("==@xmContinewPlayback　ERR_NO_DEVICE_NOT_EXIST===");
            callback.onErr(new XmErrInfo(109L, 50001L, ""));
            return false;
        }
        boolean getLock = false;
        try {
            getLock = playbackLock.tryAcquire(3000, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!getLock) {
            logger.log("==@xmContinewPlayback　ERR_NO_ILLEGAL_STATE===");
            if (callback != null)
                callback.onErr(new XmErrInfo(109L, 500000L, "camera already playbacking"));
            return false;
        }
        continueTask = TaskExecutor.submit(new Runnable() {
            @Override
            public void run() {
                logger.log("@xmContinewPlayback　task exec===");
                // Only the native stream is stopped, without unlocking the camera, and playback
                // then resumes from start on the same lock. The permit is released on every branch
                // before the callback runs.
                if(native_justStopPlayback()) {
                    if (native_continuePlayback(xmSysFileItem, start)) {
                        playbackLock.release();
                        callback.onSuc(curPlayId);
                        logger.log("@xmContinewPlayback start over suc== ");
                    } else {
                        XmErrInfo err = XmSystemImpl.getInstance().xmGetErrInfo();
                        logger.log("@xmContinewPlayback native_xmStart fai== " + err.toString());
                        playbackLock.release();
                        callback.onErr(err);
                        logger.log("@xmContinewPlayback start over fai== " + err.toString());
                    }
                    continueTask = null;
                }else{
                    playbackLock.release();
                    callback.onErr(XmSystemImpl.getInstance().xmGetErrInfo());
                    continueTask = null;
                    logger.log("@xmContinewPlayback lock camera error== ");
                }
            }
        }, new TaskExecutor.TaskTimeoutCallback() {
            @Override
            public void onTimeout(TaskExecutor.TaskFuture task) {
                if (callback != null) {
                    callback.onErr(new XmErrInfo(107L, 15000L, ""));
                    logger.log("######your pool put in too many task,xmContinewPlayback task timeout,limit:15 second!!");
                }
            }
        },15);

        return true;
    }

    @Override
    public void onStreamRate(long size, long audie) {
        super.onStreamRate(size, audie);
    }

    @Override
    public void clearSecurityPsw() {
        native_xmSetSecurity("", true);
        native_xmSetSecurity("", false);
    }

    @Override
    public boolean xmStop(int playid) {
        ActionTracker.updateAction(ActionType.Playback, new KeyValue("playstop", ""));
        logger.logFormat("＠xmStop　playback playid:{} mCurPlayId:{}", playid, curPlayId);
        // A mismatched play id returns false at once, without touching the semaphore or the native
        // state.
        if (curPlayId != playid)
            return false;

        boolean getLock = false;
        try {
            // Waits up to 10000 ms. If the permit is not obtained, this returns false with nothing
            // stopped.
            getLock = playbackLock.tryAcquire(10000, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        logger.logFormat("＠xmStop　playback tryAcquire ret:{}", getLock);
        if (!getLock)
            return false;

        // Rendering is turned off before the native stop. If stop or unlock fails, it is turned
        // back on below.
        setRenderEnabled(false);
        boolean bres = native_xmStopPlayback();
        logger.logFormat("＠xmStop　native_xmStopPlayback bres:{}", bres);
        if (bres) {
            ActionTracker.updateAction(ActionType.Playback, new KeyValue("log", "#native_xmStop suc"));
            bres = native_xmUnlockCamera();
            // After a successful stop, the native custom password is blanked. The stored one in
            // CustomPswStore is kept.
            native_xmSetSecurity("",false);
        }
        logger.logFormat("＠xmStop　native_xmUnlockCamera bres:{}", bres);
        // State is reset only when both the stop and the unlock succeed. Otherwise playing and
        // cameraId keep their values and false is returned.
        if (bres) {
            ownerAccount = "";
            ActionTracker.updateAction(ActionType.Playback, new KeyValue("log", "#native_xmUnlockCamera suc"));
            ActionTracker.updateAction(ActionType.Playback, new KeyValue("stopsuc", ""));
            detachDisplayView();
            logger.logFormat("---XmPlaybackController native_xmStopPlayback---{}", cameraId);
            playing = false;
            cameraId = 0;
        }else{
            setRenderEnabled(true);
        }
        playbackLock.release();

        return bres;
    }

    @Override
    public boolean isPlayProcessing() {
        return playProcessing;
    }

    @Override
    public boolean isPlaying() {
        return playing;
    }

    private XmPlaybackController() {

    }
}
