package com.nordaren.core.sys;

import com.nordaren.core.model.XmAccount;
import com.nordaren.core.model.XmDevice;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.sysInterface.OnXmBindListener;
import com.nordaren.core.sysInterface.OnXmDetailListener;

/**
 * Turns the bind state of a found device into OnXmBindListener calls, binding it when it is free.
 * The workers report a device again every second, so a device this manager just bound is not
 * reported once more as bound by self.
 */
public class BinderManager extends BaseBinderManager {

    private OnXmBindListener bindListener;
    private String boundUuid;

    public BinderManager(DeviceBinder binder) {
        super(binder);
    }

    @Override
    public void setOnBindListener(OnXmBindListener listener) {
        bindListener = listener;
        boundUuid = null;
    }

    @Override
    protected boolean handleBindBySelf(String prefix, String uuid) {
        OnXmBindListener l = bindListener;
        if (l == null || uuid.equals(boundUuid)) return false;
        XmAccount account = xmSystem.xmGetCurAccount();
        l.addedBySelf(uuid, account == null ? "" : account.getmUsername());
        return true;
    }

    @Override
    protected boolean handleUnbind(String prefix, final String uuid) {
        return binder.bindDevice(uuid, prefix, new OnXmDetailListener<XmDevice, String>() {
            @Override
            public void onSuc(XmDevice device) {
                boundUuid = uuid;
                OnXmBindListener l = bindListener;
                if (l != null) l.addedSuccess(device);
            }

            @Override
            public void onErr(String id, XmErrInfo errInfo) {
                onBindError(id, errInfo);
            }
        });
    }

    @Override
    protected boolean handleBindByOther(String prefix, String uuid) {
        OnXmBindListener l = bindListener;
        if (l == null) return false;
        l.addedByOther(uuid, "");
        return true;
    }

    @Override
    public void onBindError(String uuid, XmErrInfo errInfo) {
        OnXmBindListener l = bindListener;
        if (l != null) l.addErr(uuid, errInfo);
    }
}
