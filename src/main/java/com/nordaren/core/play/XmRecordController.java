/*
 * Records the live stream to an MP4 through subclass hooks. Recording goes first to a fixed cache
 * file in the app cache directory, which is copied to the requested location when recording stops.
 * xmRecord checks space and path, builds the target name and starts recording into the cache file.
 * xmStopRecord stops on a pool thread, checks the returned size, then copies or discards the cache
 * file and reports through the listener. The recording flag, set by a successful start and cleared
 * by the stop task, is what lets xmStopRecord proceed.
 */
package com.nordaren.core.play;

import com.nordaren.core.config.AppConfig;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.sysInterface.INordaRenRecordCtrl;
import com.nordaren.core.sysInterface.OnXmListener;
import com.nordaren.core.sysInterface.OnXmRecordEventListener;
import com.nordaren.utils.FileUtils;
import com.nordaren.utils.ThreadLog;
import com.nordaren.utils.log.LogUtil;
import com.nordaren.utils.task.TaskExecutor;

import java.io.File;

public abstract class XmRecordController extends XmCaptureController implements INordaRenRecordCtrl{
    private boolean recording = false; // 本地录制状态
    /**
     * Kept so that unregistering can tell whether the caller's listener is the registered one.
     */
    private OnXmRecordEventListener recordListener = null;
    private String recordPath;
    /**
     * Every recording goes to the same cache file name; only the final recordPath differs.
     */
    private String cacheRecordPath;
    private TaskExecutor.TaskFuture recordTask = null;

    @Override
    public boolean isRecording() {
        return recording;
    }

    @Override
    public boolean reigsterOnXmRecordEventListener(OnXmRecordEventListener l) {
        recordListener = l;
        return setRecordListener(l);
    }

    @Override
    public boolean unregisterOnXmRecordEventListener(OnXmRecordEventListener l) {
        // Only the listener currently registered is removed. Any other instance leaves the
        // registration in place and gets false.
        if (recordListener == l) {
            recordListener = null;
            return setRecordListener((OnXmRecordEventListener) null);
        }
        return false;
    }

    @Override
    public boolean xmRecord(String recordPath, String fileName) {
        // On too little space or a bad path, the error is cached and false is returned, and
        // nothing else changes.
        if (!FileUtils.hasFreeSpace(recordPath, 30) || !FileUtils.checkPath(recordPath, false)) {
            CacheErrReporter.native_cacheErrData(0, XmErrInfo.ERR_NO_HAVE_NO_MEMERY, "have no enough memory in your phone or error path!!");
            return false;
        }
        if (!fileName.endsWith(".mp4")) {
            fileName += ".mp4";
        }
        // A separator is always inserted, so ("/sdcard/rec", "clip") gives "/sdcard/rec/clip.mp4".
        this.recordPath = recordPath + File.separator + fileName;
        this.cacheRecordPath = AppConfig.appContext.getCacheDir() + File.separator + "cacherecord.mp4";
        boolean res = startRecord(this.cacheRecordPath);
        // recording stays false when the hook fails, so a later xmStopRecord reports an illegal
        // state.
        if (res) {
            recording = true;
        }
        return res;
    }

    @Override
    public void xmStopRecord(final OnXmListener<String> callback) {
        // A stop that is already running is rejected before the recording flag is checked.
        if (recordTask != null && recordTask.isDone() == false) {
            if (callback != null)
                callback.onErr(new XmErrInfo(112L, 500001L, "task already running"));
            return;
        }
        if (!recording) {
            if (callback != null)
                callback.onErr(new XmErrInfo(0L, 500000L, "illegal state!!"));
            CacheErrReporter.native_cacheErrData(0, 500000, "illegal state!!");
            return;
        }
        recordTask = TaskExecutor.submit(new Runnable() {
            @Override
            public void run() {
                ThreadLog.log("xmStopRecord thread");
                long recordSize = stopRecord();
                LogUtil.error("RecordStop","------------stopRecord "+recordSize);
                logger.logFormat("@xmStopRecord  res:{}", recordSize);
                File cacheFile = new File(cacheRecordPath);
                // A size of 0 or less, or from 1 to 39, is reported as error 600012. The cache
                // file is deleted unless the copy fails.
                if (recordSize > 0) {
                    if (recordSize < 40) {
                        cacheFile.delete();
                        if (callback != null)
                            callback.onErr(new XmErrInfo(0L, 600012L, ""));
                    } else {
                        // The cache file is kept when the copy fails, so a failed copy
                        // does not lose the recording.
                        boolean suc = FileUtils.copyFile(cacheRecordPath, recordPath);
                        if (suc)
                            cacheFile.delete();
                        if (suc && callback != null)
                            callback.onSuc(recordPath);
                        else if (callback != null)
                            callback.onErr(new XmErrInfo(0L, 600010L, "have no enough memory in your phone or error path!!"));
                    }
                } else {
                    cacheFile.delete();
                    if (callback != null)
                        callback.onErr(new XmErrInfo(0L, 600012L, ""));
                }
                // Cleared on every outcome, including a failed copy, so xmStopRecord will not run
                // again for this recording.
                recording = false;
                recordTask = null;
            }
        });
    }

    /**
     * Hooks a subclass implements. stopRecord returns the recorded size that xmStopRecord compares
     * with 0 and 40.
     */
    protected abstract boolean setRecordListener(OnXmRecordEventListener callback);
    protected abstract boolean startRecord(String recordPath);
    protected abstract long stopRecord();
}
