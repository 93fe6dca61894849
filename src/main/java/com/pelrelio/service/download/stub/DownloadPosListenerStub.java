/*
 * Receiving side of the progress listener binder, plus the asInterface helper that turns a raw
 * binder into a listener. A listener from another process is used through a
 * DownloadPosListenerProxy, while calls arriving at this stub are decoded by code and passed to a
 * subclass's methods.
 */
package com.pelrelio.service.download.stub;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.pelrelio.service.download.aidl.DownloadPosListener;
import com.pelrelio.service.download.model.DownloadAckInfo;
import com.pelrelio.service.download.proxy.DownloadPosListenerProxy;

/**
 * 允许在其他进程中实现的服务接口
 */
public abstract class DownloadPosListenerStub extends Binder implements DownloadPosListener {

    public static DownloadPosListener asInterface(IBinder obj) {
        // A null binder gives a null listener, which leaves progress forwarding off when it is
        // passed to setPosListener.
        if (obj == null) {
            return null;
        } else {
            IInterface iin = obj.queryLocalInterface("com.pelrelio.service.download.Interface.OnDownloadPosListener");
            // A binder from the same process that registered this descriptor hands back its own
            // object, so calls skip parceling; any other binder is wrapped in a proxy.
            if (iin != null && iin instanceof DownloadPosListener) {
                return (DownloadPosListener) iin;
            } else {
                return new DownloadPosListenerProxy(obj);
            }
        }
    }

    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        switch (code) {
            case 1: {
                data.enforceInterface("com.pelrelio.service.download.Interface.OnDownloadPosListener");
                DownloadAckInfo ackInfo;
                // A leading int of 1 means an ack follows, read as url, progress, title; any other
                // value passes null to onDownloadPos.
                if (data.readInt() == 1) {
                    ackInfo = DownloadAckInfo.CREATOR.createFromParcel(data);
                } else {
                    ackInfo = null;
                }

                onDownloadPos(ackInfo);
                reply.writeNoException();
                return true;
            }
            case 2:
                data.enforceInterface("com.pelrelio.service.download.Interface.OnDownloadPosListener");
                // Control codes here are one lower than in the manager stub: pause is 2 here but 3
                // there, and release is 5 here but 6 there.
                pause();
                reply.writeNoException();
                return true;
            case 3:
                data.enforceInterface("com.pelrelio.service.download.Interface.OnDownloadPosListener");
                resume();
                reply.writeNoException();
                return true;
            case 4:
                data.enforceInterface("com.pelrelio.service.download.Interface.OnDownloadPosListener");
                cancel();
                reply.writeNoException();
                return true;
            case 5:
                data.enforceInterface("com.pelrelio.service.download.Interface.OnDownloadPosListener");
                release();
                reply.writeNoException();
                return true;
            case 1598968902:
                reply.writeString("com.pelrelio.service.download.Interface.OnDownloadPosListener");
                return true;
            default:
                return super.onTransact(code, data, reply, flags);
        }
    }
}
