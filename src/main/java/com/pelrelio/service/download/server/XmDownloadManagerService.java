/*
 * Runs a download inside a service and reports on it three ways: a progress notification, calls to
 * one registered client listener, and an install screen for the saved file when it finishes. Work
 * starts either from a start intent carrying a DownloadInfo or from a client calling startDownload
 * through the binder. Both paths build a request wired to the shared downloadCallback. The
 * callback and the binder share posListener and notification id 0, and the service stops itself
 * after success or error.
 */
package com.pelrelio.service.download.server;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;
import android.support.annotation.Nullable;

import com.pelrelio.R;
import com.pelrelio.base.BaseService;
import com.pelrelio.service.download.aidl.DownloadPosListener;
import com.pelrelio.service.download.stub.DownloadManagerStub;
import com.pelrelio.service.download.model.DownloadAckInfo;
import com.pelrelio.service.download.model.DownloadInfo;
import com.nordaren.utils.ToastUtil;
import com.nordaren.utils.download.DownloadCallback;
import com.nordaren.utils.download.DownloadRequest;
import com.nordaren.utils.download.Downloader;
import com.nordaren.utils.log.LogUtil;

import java.io.File;

public class XmDownloadManagerService extends BaseService {
    /**
     * Created in onCreate, so it exists before onStartCommand or any binder call can reach
     * startDownload.
     */
    Downloader downloader;
    /**
     * Single listener shared by the callback and ServiceBinder. It stays null until a client
     * registers, and each setPosListener call replaces the previous one.
     */
    DownloadPosListener posListener;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        LogUtil.error("DownloadLife", "==onBind==");
        // Every client gets this same binder object, so all clients share one posListener.
        return binder;
    }



    NotificationManager notificationManager;

    private ServiceBinder binder = new ServiceBinder();

    private DownloadCallback downloadCallback = new DownloadCallback() {

        @Override
        public void onDownloadPos(String url, int pos) {
            LogUtil.error("Filedown", "onDownloadPos " + pos);
            showProgressNotification(pos);
            // Progress is forwarded only while a listener is registered. Any exception from the
            // listener call is caught here, so it never propagates back into the downloader's
            // callback.
            if (posListener != null) {
                DownloadAckInfo ack = new DownloadAckInfo();
                ack.setProgress(pos);
                ack.setUrl(url);
                try {
                    posListener.onDownloadPos(ack);
                    LogUtil.error("ServiceDownload", "====onDownloadPos " + ack.getUrl() + " pid:" + Process.myPid());
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onDownloadBegin(String url, long size) {
            LogUtil.error("Filedown", "onDownloadBegin " + size);

        }

        @Override
        public void onDownloadSuccess(String url, String filePath) {
            LogUtil.error("Filedown", "onDownloadSuccess " + url + "  file "
                    + filePath);
            // Removes the progress notification, which showProgressNotification posts under the
            // same id 0, before launching the installer.
            notificationManager.cancel(0);
            Intent install = new Intent(Intent.ACTION_VIEW);
            // A service has no activity task of its own, so starting an activity from it needs
            // FLAG_ACTIVITY_NEW_TASK.
            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            install.setDataAndType(Uri.fromFile(new File(filePath)),
                    "application/vnd.android.package-archive");
            startActivity(install);
            stopSelf();
        }

        @Override
        public void onDownloadError(String url, int errCode) {
            LogUtil.error("Filedown", "onDownloadError " + errCode);
            // Stops without cancelling the notification here; onDestroy cancels id 0 once the
            // service is destroyed.
            stopSelf();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        downloader = new Downloader.Builder().build();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        LogUtil.error("DownloadLife", "==onCreate==");
    }

    @Override
    public void onDestroy() {
        LogUtil.error("DownloadLife", "==onDestroy==");
        super.onDestroy();
        notificationManager.cancel(0);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        LogUtil.error("DownloadLife", "==onUnbind==");
        return super.onUnbind(intent);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Clears the progress notification when the app's task is removed, because FLAG_NO_CLEAR
        // keeps the user from swiping it away.
        notificationManager.cancel(0);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        LogUtil.error("DownloadLife", "==onStart==");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.error("DownloadLife", "==onStartCommand==");
        // A null intent or a missing extra yields -1, so nothing starts.
        int pertype = intent != null ? intent.getIntExtra("PeratorType", -1) : -1;
        // 1: start downloading a new version
        if (pertype == 1) {
            DownloadInfo info = (DownloadInfo) intent.getParcelableExtra("DownloadInfo");
            // Calls the binder method directly in this process, so the intent path and the client
            // path share the same request setup.
            binder.startDownload(info);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void showProgressNotification(final int pos){
        // Builds the notification inside a Runnable posted to handler, so progress callbacks from
        // any thread update it through that one handler.
        handler.post(new Runnable() {
            @SuppressWarnings("deprecation")
            @Override
            public void run() {
                Notification.Builder mBuilder = new Notification.Builder(
                        XmDownloadManagerService.this);
                mBuilder.setSmallIcon(R.drawable.app_launcher)
                        .setLargeIcon(
                                BitmapFactory.decodeResource(getResources(),
                                        R.drawable.app_launcher))
                        .setProgress(100, pos, false)
                        .setContentTitle("小末新版本.apk")
                        .setContentText("下载进度:" + pos + "%")
                        .setAutoCancel(false);
                Notification notification = mBuilder.build();
                // FLAG_NO_CLEAR together with the reused id 0 means each update replaces the last
                // one and the user cannot clear it; only the cancel(0) calls remove it.
                notification.flags |= Notification.FLAG_NO_CLEAR;
                notificationManager.notify(0, notification);
            }
        });

    }

    /**
     * 服务端使用
     */
    public class ServiceBinder extends DownloadManagerStub {
        @Override
        public void setPosListener(DownloadPosListener listener) {
            posListener = listener;
            LogUtil.error("ServiceDownload", "====setOnDownloadPosListener " + listener);
        }

        @Override
        public boolean startDownload(DownloadInfo preInfo) {
            LogUtil.error("ServiceDownload",
                    "====startDownloadApk "+ preInfo.getId() + " " + preInfo.getSavePath()+" pid "+ Process.myPid()+" "+ getPackageName());
            ToastUtil.show(XmDownloadManagerService.this,"-------------在其他进程运行--------");
            // The request carries the shared downloadCallback, so progress, success and error for
            // it all come back through the handlers above.
            DownloadRequest request = new DownloadRequest.Builder()
                    .url(preInfo.getUrl()).title(preInfo.getTitle())
                    .callback(downloadCallback).savePath(preInfo.getSavePath()).build();
            downloader.start(request);
            // Returns true whatever downloader.start does, so the stub always writes 1 back to the
            // caller.
            return true;
        }

        @Override
        public void pause() throws RemoteException {
            LogUtil.error("TestIPC", "===callfunc1=== "+Thread.currentThread().getId()+" "+Thread.currentThread().getName());
            // These control calls go to the registered listener, not to downloader, so posListener
            // must be set first.
            posListener.pause();
        }

        @Override
        public void resume() throws RemoteException {
            LogUtil.error("TestIPC", "===callfunc2=== "+Thread.currentThread().getId());
            posListener.resume();
        }

        @Override
        public void cancel() throws RemoteException {
            LogUtil.error("TestIPC", "===callfunc3=== "+Thread.currentThread().getId());
            posListener.cancel();
        }

        @Override
        public void release() throws RemoteException {
            LogUtil.error("TestIPC", "===callfunc4=== "+Thread.currentThread().getId());
            posListener.release();
        }
    }

}
