/*
 * Client-side Binder proxy that forwards download progress callbacks to a DownloadPosListener
 * living behind a remote IBinder. Each method writes the same interface token into a fresh Parcel
 * and calls transact with its own code: 1 downloading, 2 over, 3 failure, 4 cancel, 5 pre-process
 * success. It then reads the reply so an exception thrown on the remote side is rethrown here.
 * Both Parcels are recycled in finally whatever the outcome. The receiving side must check the
 * same token and the same codes in the same order.
 */
package com.pelrelio.service.download.proxy;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.pelrelio.service.download.listener.DownloadPosListener;
import com.pelrelio.service.download.model.DownloadAckInfo;

public class DownloadPosListenerProxy implements DownloadPosListener {

    private IBinder remote;

    public DownloadPosListenerProxy(IBinder remote) {
        super();
        this.remote = remote;
    }

    @Override
    public void onDownloadOver() throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
            _data.writeInterfaceToken("com.pelrelio.service.download.Interface.OnDownloadPosListener");
            // Flags 0 makes a blocking two-way call, so this returns only after the remote
            // listener has handled it.
            remote.transact(2, _data, _reply, 0);
            _reply.readException();
        } finally {
            _data.recycle();
            _reply.recycle();
        }
    }

    @Override
    public void onDownloading(DownloadAckInfo ackInfo) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
            _data.writeInterfaceToken("com.pelrelio.service.download.Interface.OnDownloadPosListener");
            // A leading int 1 or 0 tells the receiver whether an ackInfo follows, so a null
            // argument can be carried as 0 with no payload.
            if (ackInfo != null) {
                _data.writeInt(1);
                ackInfo.writeToParcel(_data, 0);
            } else {
                _data.writeInt(0);
            }
            remote.transact(1, _data, _reply, 0);
            _reply.readException();
        } finally {
            _data.recycle();
            _reply.recycle();
        }
    }

    @Override
    public IBinder asBinder() {
        // Returns the wrapped remote binder, so callers can compare or link to the remote object
        // directly.
        return remote;
    }

    @Override
    public void onDownloadFailure() throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
            _data.writeInterfaceToken("com.pelrelio.service.download.Interface.OnDownloadPosListener");
            remote.transact(3, _data, _reply, 0);
            _reply.readException();
        } finally {
            _data.recycle();
            _reply.recycle();
        }
    }

    @Override
    public void onDownloadCancel() throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
            _data.writeInterfaceToken("com.pelrelio.service.download.Interface.OnDownloadPosListener");
            remote.transact(4, _data, _reply, 0);
            _reply.readException();
        } finally {
            _data.recycle();
            _reply.recycle();
        }
    }

    @Override
    public void onPreProcessSucc() throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
            _data.writeInterfaceToken("com.pelrelio.service.download.Interface.OnDownloadPosListener");
            remote.transact(5, _data, _reply, 0);
            _reply.readException();
        } finally {
            _data.recycle();
            _reply.recycle();
        }
    }

}
