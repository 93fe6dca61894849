/*
 * Runs an APK download in a background service driven by commands. startIfApk sends a "start"
 * command, and onStartCommand builds one FileDownloader that saves to the download directory as
 * newVersion.apk, then dispatches start, pause, resume or stop. A DownloadThread runs the blocking
 * download. The anonymous listener, called from that thread, keeps the shared state and progress
 * fields in step and broadcasts progress, success and failure actions. onDestroy stops the
 * downloader and joins the thread before the service goes away.
 */
package com.pelrelio.myutil.net;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import com.pelrelio.myutil.path.CloudPathUtil;

import java.io.File;

/**
 * 升级APK
 */
public class DownloadService extends Service {
    DownloadThread downloadThread;
    FileDownloader downloader;
    String url;

    private static DownloadService instance = null;

    /**
     * Last percentage broadcast, from 0 to 100; onStop resets it to 0.
     */
    private int progress = 0;

    /**
     * 0 未开始
     * 1-- 正在下载
     * 2-- 已经暂停
     * 3-- 下载完成
     */
    private int state;

    private DownloadListener listener = new DownloadListener() {
        // One Intent is reused for every broadcast, so extras put on it earlier, such as progress,
        // are still present when later actions are sent.
        Intent intent = new Intent();
        int total;

        @Override
        public void onStart(int total) {
            this.total = total;
            state = 1;
        }

        @Override
        public void onProgress(int cur) {
            if (state != 1) {
                return;
            }
            // Truncated percent of bytes received: 5120 of 10240 bytes gives 50. Reaching exactly
            // 100 marks the download as complete.
            progress = (int) (((float) cur / (float) total) * 100);
            intent.setAction("my_download_progress");
            intent.putExtra("progress", progress);
            sendBroadcast(intent);
            if (progress == 100) {
                //下载完成
                state = 3;
            }
        }

        @Override
        public void onSuccess(File file) {
            intent.setAction("my_download_success");
            intent.putExtra("progress", 100);
            intent.putExtra("file", file);
            sendBroadcast(intent);
        }

        @Override
        public void onFail() {
            intent.setAction("my_download_fail");
            sendBroadcast(intent);
            state = 0;
        }

        @Override
        public void onStop() {
            progress = 0;
            state = 0;
        }

        @Override
        public void onPause() {
            state = 2;
        }

        @Override
        public void onResume() {
            state = 1;
        }
    };


    /** Starts the download of a link to an APK (the new version); false for other links (store pages), which a browser opens. */
    public static boolean startIfApk(Context context, String url) {
        // Only the path is checked, so a query string after ".apk" still counts. String.valueOf
        // turns a null path into the text "null", so a URL without a path returns false instead of
        // throwing.
        if (!String.valueOf(Uri.parse(url).getPath()).endsWith(".apk")) return false;
        context.startService(new Intent(context, DownloadService.class).putExtra("flag", "start").putExtra("url", url));
        return true;
    }

    private void startDownload() {
        // A thread starts only from the not-started or paused states, and only when no download
        // thread is alive. Repeated start commands therefore do not run two downloads at once.
        if (state == 0 || state == 2) {
            if (downloadThread == null || downloadThread.isAlive() == false) {
                downloadThread = new DownloadThread();
                downloadThread.start();
            }
        }
    }


    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onCreate() {
        instance = this;
        state = 0;

        super.onCreate();

    }

    @Override
    public void onDestroy() {
        try {
            // Setting the state and stopping the downloader before the join lets the read loop see
            // the stop flag, so the join can return once the loop notices it.
            state = 0;
            if (downloader != null) {
                downloader.stop();
            }
            //等待下载线程结束
            if (downloadThread != null) {
                downloadThread.join();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        downloadThread = null;
        super.onDestroy();
    }

    @Override
    public void onStart(Intent intent, int startId) {


    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restarted sticky service can be handed a null intent; it goes to the default handling
        // without touching the downloader.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        String flag = intent.getExtras().getString("flag");
        url = intent.getExtras().getString("url");
        String appname = intent.getExtras().getString("appname");
        if (downloadThread == null) {
            downloadThread = new DownloadThread();
        }
        // The downloader is created once per service instance, so its URL comes from the first
        // command that reaches here. Later commands reuse it.
        if (downloader == null) {
            downloader = new FileDownloader(this, url, CloudPathUtil.getDownloadDir(), "newVersion.apk");
        }
        // Re-set on every command so the downloader always reports to this service's listener.
        downloader.setListener(listener);
        if (flag.equals("start")) {
            startDownload();
        } else if (flag.equals("pause")) {
            downloader.pause();
        } else if (flag.equals("resume")) {
            downloader.resume();
        } else if (flag.equals("stop")) {
            downloader.stop();
            // stopSelf leads to onDestroy, which waits for the download thread to finish.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    class DownloadThread extends Thread {
        public void run() {
            // Marks the state as downloading before the blocking call, so a start command arriving
            // meanwhile is ignored by startDownload.
            if (state == 0 || state == 3) {
                state = 1;
            }
            downloader.download();
        }
    }
}
