/*
 * Server side of the download manager binder. It decodes numbered transactions, checks the
 * interface token and calls the matching abstract method, which a subclass such as the service's
 * binder implements. Arguments are read and results written in a fixed order, so a caller must use
 * the same codes and layouts.
 */
package com.pelrelio.service.download.stub;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.pelrelio.service.download.aidl.DownloadManager;
import com.pelrelio.service.download.model.DownloadInfo;

public abstract class DownloadManagerStub extends Binder implements DownloadManager {

    public DownloadManagerStub() {
        // Registering this object under the descriptor lets a queryLocalInterface call in the same
        // process return it directly instead of a proxy.
        this.attachInterface(this, "com.pelrelio.service.download.Interface.IXmDownLoadManager");
    }


    public IBinder asBinder() {
        return this;
    }


    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        boolean result = true;
        switch (code) {
            case 1: {
                // enforceInterface throws a SecurityException when the parcel carries a different
                // descriptor, so each case checks it before reading any arguments.
                data.enforceInterface("com.pelrelio.service.download.Interface.IXmDownLoadManager");
                // The DownloadInfo is read straight from the parcel with no leading presence int,
                // unlike the listener stub's progress call.
                boolean started = this.startDownload(DownloadInfo.CREATOR.createFromParcel(data));
                reply.writeNoException();
                byte startedFlag;
                if (started) {
                    startedFlag = 1;
                } else {
                    startedFlag = 0;
                }

                // The boolean is sent back as an int: 1 for started, 0 otherwise.
                reply.writeInt(startedFlag);
                return result;
            }
            case 2:
                data.enforceInterface("com.pelrelio.service.download.Interface.IXmDownLoadManager");
                // The incoming binder is wrapped as a local listener or as a proxy before being
                // passed to setPosListener.
                this.setPosListener(DownloadPosListenerStub.asInterface(data.readStrongBinder()));
                reply.writeNoException();
                return result;

            case 3:
                data.enforceInterface("com.pelrelio.service.download.Interface.IXmDownLoadManager");
                this.pause();
                reply.writeNoException();
                return result;
            case 4:
                data.enforceInterface("com.pelrelio.service.download.Interface.IXmDownLoadManager");
                this.resume();
                reply.writeNoException();
                return result;
            case 5:
                data.enforceInterface("com.pelrelio.service.download.Interface.IXmDownLoadManager");
                this.cancel();
                reply.writeNoException();
                return result;
            case 6:
                data.enforceInterface("com.pelrelio.service.download.Interface.IXmDownLoadManager");
                this.release();
                reply.writeNoException();
                return result;
            case 1598968902:
                // Replies with the descriptor string only and does no interface check.
                reply.writeString("com.pelrelio.service.download.Interface.IXmDownLoadManager");
                return result;
            default:
                return super.onTransact(code, data, reply, flags);

        }
    }
}
