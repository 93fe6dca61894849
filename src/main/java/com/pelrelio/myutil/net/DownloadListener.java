package com.pelrelio.myutil.net;

import java.io.File;

/**
 * Progress of a FileDownloader run; sizes and positions are in bytes.
 */
public interface DownloadListener {
    void onStart(int total);

    void onProgress(int current);

    void onSuccess(File file);

    void onFail();

    void onStop();

    void onPause();

    void onResume();
}
