/*
 * Downloads one URL on the caller's thread into a fixed directory and file name. It reports start,
 * progress, pause, stop, success and failure to a DownloadListener, which must be set before
 * download runs. pause, resume and stop only flip volatile flags from another thread, and the read
 * loop polls those flags between reads. A non-200 response ends the call with no callback after
 * onStart. I/O errors and streams that end early report onFail.
 */
package com.pelrelio.myutil.net;

import android.content.Context;

import com.nordaren.utils.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class FileDownloader {

    DownloadListener listener;
    String url;
    String directory;
    String fileName;
    /**
     * 暂停状态标识
     */
    private volatile boolean paused;
    /**
     * 停止状态标识
     */
    private volatile boolean stopped;

    /**
     * The context is not kept; only the URL, directory and file name are stored.
     */
    public FileDownloader(final Context context, String url, String dir, String fileName) {
        this.url = url;
        this.directory = dir;
        this.fileName = fileName;
    }

    /**
     * 下载apk文件
     */
    public void download() {
        HttpURLConnection conn = null;
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        try {
            //设置下载路径
            URL file_url = new URL(url);
            conn = (HttpURLConnection) file_url.openConnection();
            conn.setDoInput(true);                  //设置是否从HttpUrlConnection读入
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
            conn.connect();
            //文件总大小
            int total = conn.getContentLength();
            // Called before the response code is checked, so the listener gets onStart even for a
            // response that is later rejected.
            listener.onStart(total);
            int responseCode = conn.getResponseCode();
            //如果状态响应码为200 则正确
            if (responseCode == HttpURLConnection.HTTP_OK) {
                File dirFile = new File(directory);
                if (!dirFile.exists()) {
                    // mkdir creates only the last directory level, so the parent must already
                    // exist.
                    dirFile.mkdir();
                }
                File apkFile = new File(dirFile, fileName);
                // Any earlier copy is deleted so the new bytes start from an empty file.
                if (apkFile.exists()) {
                    apkFile.delete();
                }

                bis = new BufferedInputStream(conn.getInputStream());
                bos = new BufferedOutputStream(new FileOutputStream(apkFile));
                //每次读取10K
                byte[] buffer = new byte[10 * 1024];
                int current = 0;
                int len = 0;
                // Each outer pass sleeps 50 ms. A paused download therefore wakes about every 50
                // ms and calls onPause each time, until resume clears the flag.
                outer:
                while (true) {
                    if (paused) {
                        listener.onPause();
                    }
                    if (stopped) {
                        listener.onStop();
                        break;
                    }
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException exception) {
                        exception.printStackTrace();
                    }
                    do {
                        //暂停或暂时读不到数据时回到外层循环等待
                        if (paused) {
                            continue outer;
                        }
                        // At end of stream with a known length, fewer bytes than announced throws
                        // and reaches onFail through the catch. Otherwise the file is complete.
                        if ((len = bis.read(buffer)) < 0) {
                            if (total >= 0 && current < total) {
                                throw new IOException("Stream ended before content length was reached");
                            }
                            bis.close();
                            bos.close();
                            listener.onSuccess(apkFile);
                            return;
                        }
                        if (len == 0) {
                            continue outer;
                        }
                        //分段写入文件
                        bos.write(buffer, 0, len);
                        current += len;
                        //发送进度
                        listener.onProgress(current);
                        // Example: 25600 bytes read in full 10 KB chunks arrive as 10240, 10240
                        // and 5120. The third read brings current to total and ends here, without
                        // waiting for end of stream.
                        if (current == total) {
                            listener.onSuccess(apkFile);
                            //关闭文件流
                            bis.close();
                            bos.close();
                            return;
                        }
                    } while (!stopped);
                    // Leaving the inner loop means a stop was requested mid-transfer, so the
                    // partial file is removed.
                    listener.onStop();
                    apkFile.delete();
                    break;
                }
                // Reached after a stop is seen at the top of the outer loop; that path keeps the
                // partial file.
                bis.close();
                bos.close();
            }
            return;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closes the streams again in case an exception skipped the explicit closes.
            FileUtils.closeQuietly(bis);
            FileUtils.closeQuietly(bos);
            if (conn != null) {
                conn.disconnect();
            }
        }
        // Reached only through the catch blocks, because every successful or stopped path returns
        // first.
        listener.onFail();
    }

    public void setListener(DownloadListener listener){
        this.listener = listener;
    }

    /**
     * 暂停下载
     */
    public void pause() {
        paused = true;
    }

    /**
     * 继续下载
     */
    public void resume() {
        paused = false;
        stopped = false;
        // Clearing stopped as well lets a download thread still in the loop continue instead of
        // ending.
        listener.onResume();
    }

    /**
     * 停止下载
     */
    public void stop() {
        stopped = true;
    }
}
