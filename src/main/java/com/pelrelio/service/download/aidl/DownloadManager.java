/*
 * Declares the calls a client makes on the download service across binder: startDownload takes a
 * DownloadInfo and returns a boolean, setPosListener registers the progress listener, and four
 * control calls take no arguments.
 */
package com.pelrelio.service.download.aidl;

import android.os.IInterface;
import android.os.RemoteException;

import com.pelrelio.service.download.model.DownloadInfo;

/**
 * Binder interface of XmDownloadManagerService (codes 1-6 in DownloadManagerStub).
 */
public interface DownloadManager extends IInterface {
    boolean startDownload(DownloadInfo info) throws RemoteException;

    void setPosListener(DownloadPosListener listener) throws RemoteException;

    void pause() throws RemoteException;

    void resume() throws RemoteException;

    void cancel() throws RemoteException;

    void release() throws RemoteException;
}
