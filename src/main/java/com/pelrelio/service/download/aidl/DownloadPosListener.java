/*
 * Declares the callbacks a download service makes into a client over binder: one carries a
 * DownloadAckInfo and four take no arguments, each mapped to a named event by the listener
 * subpackage's subinterface.
 */
package com.pelrelio.service.download.aidl;

import android.os.IInterface;
import android.os.RemoteException;

import com.pelrelio.service.download.model.DownloadAckInfo;

/**
 * Download progress listener as DownloadPosListenerStub receives it (codes 1-5).
 */
public interface DownloadPosListener extends IInterface {
    void onDownloadPos(DownloadAckInfo ackInfo) throws RemoteException;

    void pause() throws RemoteException;

    void resume() throws RemoteException;

    void cancel() throws RemoteException;

    void release() throws RemoteException;
}
