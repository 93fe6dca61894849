/*
 * Reports when the next cloud file starts downloading and when it finishes.
 */
package com.nordaren.core.sysInterface;

public interface OnCloudFileDownLoadListener {
    void onNextFileDownloading();

    void onNextFileDownLoadSuc();
}
