/*
 * Holds process-wide state for screens and services: a static self reference, the push registrar,
 * the camera of the last call alarm, and account, device and reset values written through setters.
 * onCreate sets the static instance and builds the registrar, so getInstance and getPushManager
 * return null until Android has called it. runTask hands work to BackgroundExecutor instead of
 * running it on the caller's thread.
 */
package com.pelrelio.base;

import android.app.Application;

import com.nordaren.core.model.XmAccount;
import com.nordaren.core.sys.XmSystemImpl;
import com.nordaren.utils.thread.BackgroundExecutor;

/**
 * The application: process-wide state the screens and services share.
 */
public class PelrelioApplication extends Application {
    /**
     * Assigned only in onCreate; any earlier getInstance call sees null.
     */
    private static PelrelioApplication instance;
    private XgPushRegistrar pushManager;
    /** Camera of the last call alarm (type 40), read by the call dialog. */
    private int callCameraId;
    private Object accountData;
    private Object deviceData;
    private boolean resetMode;
    private String resetUuid;

    public static PelrelioApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Built with this application as its argument, once per process.
        pushManager = new XgPushRegistrar(this);
    }

    public void runTask(Runnable task) {
        BackgroundExecutor.execute(task);
    }

    public XgPushRegistrar getPushManager() {
        return pushManager;
    }

    /** The XG push account: the current user name. */
    public String getPushToken() {
        // With no current account the push token is null, not an empty string.
        XmAccount account = XmSystemImpl.getInstance().xmGetCurAccount();
        return account == null ? null : account.getmUsername();
    }

    /**
     * Each call overwrites the previous camera, so only the latest alarm's camera is kept.
     */
    public void onAlarmReceived(int cameraId) {
        callCameraId = cameraId;
    }

    public int getCallCameraId() {
        return callCameraId;
    }

    public void setAccountData(Object accountData) {
        this.accountData = accountData;
    }

    public void setDeviceData(Object deviceData) {
        this.deviceData = deviceData;
    }

    public void setResetMode(boolean resetMode) {
        this.resetMode = resetMode;
    }

    public void setResetUuid(String resetUuid) {
        this.resetUuid = resetUuid;
    }

    /**
     * Writes the same field as setResetUuid; the two setters are interchangeable.
     */
    public void setDeviceUuid(String uuid) {
        setResetUuid(uuid);
    }
}
