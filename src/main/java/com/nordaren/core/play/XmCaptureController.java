/*
 * Takes a still picture from the current stream into a JPEG file on a pool thread, then reports
 * the path or an error through the listener. xmCapture rejects a second capture while one is
 * pending and checks free space and the target path. It then builds the file name with
 * resolveCapturePath and runs the subclass's capturePicture. A result smaller than 2048 bytes is
 * deleted and reported as an error.
 */
package com.nordaren.core.play;

import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.sys.XmSystemImpl;
import com.nordaren.core.sysInterface.INordaRenCaptureCtrl;
import com.nordaren.core.sysInterface.OnXmListener;
import com.nordaren.utils.FileUtils;
import com.nordaren.utils.ThreadLog;
import com.nordaren.utils.task.TaskExecutor;

import java.io.File;

public abstract class XmCaptureController extends XmBasePlayController  implements INordaRenCaptureCtrl{
    /**
     * The pending capture. While it is non-null and not done, a capture is in progress; the task
     * sets it back to null when it finishes.
     */
    TaskExecutor.TaskFuture captureTask;
    protected abstract boolean capturePicture(String captureFilePath);

    /**
     * Creates the directory when it is missing and returns null if that fails. Otherwise it adds a
     * .jpg suffix and a separator where they are absent, so ("/sdcard/pics", "a") and
     * ("/sdcard/pics/", "a.jpg") both yield "/sdcard/pics/a.jpg".
     */
    protected String resolveCapturePath(String filePath, String captureFileName) {
        File file = new File(filePath);
        if (!file.exists() && !file.mkdirs()) {
            return null;
        }
        if (!captureFileName.endsWith(".jpg")) {
            captureFileName += ".jpg";
        }
        if (!filePath.endsWith(File.separator)) {
            filePath += File.separator;
        }
        return filePath + captureFileName;
    }

    @Override
    public boolean xmCapture(final String filePath, final String captureFileName, final OnXmListener<String> callback) {
        if (captureTask != null && !captureTask.isDone()) {
            callback.onErr(new XmErrInfo(153L, 500001L, "task already running"));

            return false;
        }
        // Too little free space and a bad path lead to the same cached error and the same error
        // callback.
        if (!FileUtils.hasFreeSpace(filePath, 1) || !FileUtils.checkPath(filePath, false)) {
            CacheErrReporter.native_cacheErrData(0, XmErrInfo.ERR_NO_HAVE_NO_MEMERY, "have no enough memory in your phone or error path!!");

            callback.onErr(system.xmGetErrInfo());
            logger.log("@xmCapture XmErrInfo.ERR_NO_HAVE_NO_MEMERY");
            return false;
        }
        final String captureFilePath = resolveCapturePath(filePath, captureFileName);
        if (captureFilePath == null) {
            callback.onErr(new XmErrInfo(0L, 12L, ""));
            return false;
        }

        // Returning true only means the task was submitted. The result arrives later, on the pool
        // thread, through the callback.
        captureTask = TaskExecutor.submit(new Runnable() {
            @Override
            public void run() {
                ThreadLog.log("xmCapture thread");
                boolean bres = capturePicture(captureFilePath);
                if (bres) {
                    File f = new File(captureFilePath);
                    // A file under 2048 bytes counts as a failed capture. It is deleted and
                    // reported with the system's last error.
                    if(f.length() >= 2048)
                        callback.onSuc(captureFilePath);
                    else{
                        logger.log("@xmCapture file.length err "+f.length());
                        f.delete();
                        XmErrInfo err = XmSystemImpl.getInstance().xmGetErrInfo();
                        callback.onErr(err);
                    }
                } else {
                    logger.log("@xmCapture capture err "+XmSystemImpl.getInstance().xmGetErrInfo().errCode);
                    XmErrInfo err = XmSystemImpl.getInstance().xmGetErrInfo();
                    callback.onErr(err);
                }
                captureTask = null;
            }
        });
        return true;
    }
}
