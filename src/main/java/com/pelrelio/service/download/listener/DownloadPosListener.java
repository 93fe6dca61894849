package com.pelrelio.service.download.listener;

import android.os.RemoteException;

import com.pelrelio.service.download.model.DownloadAckInfo;

/**
 * Download progress listener as DownloadPosListenerProxy sends it. Its calls go out under the
 * transaction codes 1-5 that the stub side reads as the aidl calls, so each aidl call is the call
 * with the same code here.
 */
public interface DownloadPosListener extends com.pelrelio.service.download.aidl.DownloadPosListener {
    void onDownloading(DownloadAckInfo ackInfo) throws RemoteException;

    void onDownloadOver() throws RemoteException;

    void onDownloadFailure() throws RemoteException;

    void onDownloadCancel() throws RemoteException;

    void onPreProcessSucc() throws RemoteException;

    @Override
    default void onDownloadPos(DownloadAckInfo ackInfo) throws RemoteException {
        onDownloading(ackInfo);
    }

    @Override
    default void pause() throws RemoteException {
        onDownloadOver();
    }

    @Override
    default void resume() throws RemoteException {
        onDownloadFailure();
    }

    @Override
    default void cancel() throws RemoteException {
        onDownloadCancel();
    }

    @Override
    default void release() throws RemoteException {
        onPreProcessSucc();
    }
}
