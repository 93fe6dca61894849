package com.nordaren.utils.download;

/**
 * Called on the download thread.
 */
public interface DownloadCallback {
    void onDownloadBegin(String url, long size);

    /**
     * @param pos progress in percent, 0 to 100
     */
    void onDownloadPos(String url, int pos);

    void onDownloadSuccess(String url, String filePath);

    /**
     * @param errCode the HTTP status when the server refuses, else -1
     */
    void onDownloadError(String url, int errCode);
}
