/*
 * Runs each request on TaskExecutor's pool. It opens an HTTP connection and treats any status but
 * 200 as an error carrying that status. It then copies the body into the target file in 8 KB
 * chunks and reports percent progress whenever it changes. An exception during connection or
 * copying deletes the partial file and reports -1. The connection is disconnected on every path
 * once it has been opened.
 */
package com.nordaren.utils.download;

import com.nordaren.utils.task.TaskExecutor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a URL to a file on a background thread and reports begin, progress (percent),
 * success or error to the request's callback.
 */
public class Downloader {

    public static class Builder {
        public Downloader build() {
            return new Downloader();
        }
    }

    public void start(final DownloadRequest request) {
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                download(request);
            }
        });
    }

    private void download(DownloadRequest request) {
        DownloadCallback cb = request.callback;
        // savePath must not be null. A failure here happens before the try, so no callback runs,
        // and TaskExecutor reports the exception.
        File file = new File(request.savePath);
        // isDirectory is false for a path that does not exist yet, so such a path is used as the
        // file name itself.
        if (file.isDirectory()) {
            file = new File(file, request.title);
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(request.url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                if (cb != null) cb.onDownloadError(request.url, code);
                return;
            }
            // getContentLength gives -1 when the server sends no length, and progress then stays
            // at 0.
            long size = conn.getContentLength();
            if (cb != null) cb.onDownloadBegin(request.url, size);
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            long done = 0;
            int lastPos = -1;
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    done += n;
                    // Computed in long, so done * 100 cannot overflow. Example: with size 204800,
                    // the first 8192 bytes give 819200 / 204800 = 4 percent.
                    int pos = size > 0 ? (int) (done * 100 / size) : 0;
                    if (pos != lastPos && cb != null) {
                        cb.onDownloadPos(request.url, pos);
                    }
                    lastPos = pos;
                }
            }
            if (cb != null) cb.onDownloadSuccess(request.url, file.getPath());
        } catch (Exception e) {
            e.printStackTrace();
            file.delete();
            if (cb != null) cb.onDownloadError(request.url, -1);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
