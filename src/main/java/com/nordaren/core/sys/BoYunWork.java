package com.nordaren.core.sys;

import android.content.Context;

import com.nordaren.core.log.Logger2;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.sysInterface.IXmSystem;
import com.nordaren.core.sysInterface.OnXmListener;

/**
 * Finds a camera that was put on the network by the BoYun app: it searches the uuid by the
 * account prefix and suffix key and starts the bind for each hit. Nothing is broadcast.
 */
public class BoYunWork implements BindWorker {

    private String mPrefix;
    private String mPsw;
    private BindCallback bindCallback;
    private BindBinder linkHelper;
    private Logger2 logger;

    public BoYunWork(String prefix, String psw, BindCallback bindCallback, Context context, BindBinder linkHelper,
                     IXmSystem system, Logger2 logger) {
        this.mPrefix = prefix;
        this.mPsw = psw;
        this.bindCallback = bindCallback;
        this.linkHelper = linkHelper;
        this.logger = logger;
    }

    @Override
    public boolean start() {
        return linkHelper.getUuidByKey(mPrefix, mPsw, new OnXmListener<String>() {
            @Override
            public void onSuc(String uuid) {
                logger.logf("@xmStartGetUuidByKey----searched uuid:{} -----", uuid);
                bindCallback.startBind(uuid);
            }

            @Override
            public void onErr(XmErrInfo xmErrInfo) {
            }
        });
    }

    @Override
    public boolean enable() {
        linkHelper.setEnabled(true);
        return true;
    }

    @Override
    public boolean disable() {
        linkHelper.setEnabled(false);
        return true;
    }

    @Override
    public boolean stop() {
        return true;
    }

    @Override
    public boolean release() {
        linkHelper.stopSearch();
        linkHelper.release();
        return true;
    }
}
