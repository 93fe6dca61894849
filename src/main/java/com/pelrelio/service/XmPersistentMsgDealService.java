/*
 * Stores alarm events in the database and clears a device's stored data when the device is
 * deleted. In onCreate it gets the DAOs and starts a worker thread with its own Looper, waiting
 * until that thread's handler exists. Only after that does it register one listener for alarm and
 * device-delete events. onAlarm copies each alarm into a database row and passes it to the worker
 * thread. That thread inserts the row into the alarm and new-alarm tables and broadcasts it.
 * Device deletes run on the calling thread and remove the device row, its alarms and their local
 * files.
 */
package com.pelrelio.service;

import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.pelrelio.base.BaseService;
import com.pelrelio.base.PelrelioApplication;
import com.pelrelio.db.DaoManager;
import com.pelrelio.db.dao.idao.IAlarmDao;
import com.pelrelio.db.dao.idao.IDeviceDao;
import com.pelrelio.db.dao.idao.INewAlarmDao;
import com.pelrelio.db.model.DbXmAlarm;
import com.pelrelio.db.model.DbXmDevice;
import com.pelrelio.db.model.DbXmNewAlarm;
import com.pelrelio.myutil.log.AppLog;
import com.nordaren.core.event.XmSysEvent;
import com.nordaren.core.model.XmAccount;
import com.nordaren.core.model.XmAlarm;
import com.nordaren.core.sys.XmSystemImpl;
import com.nordaren.core.sysInterface.IXmSysEventDistributor;
import com.nordaren.core.sysInterface.IXmSystem;
import com.nordaren.utils.log.LogUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

/**
 * 提供对一些系统消息的响应
 * 1.提供对系统自动保存的消息的存储，例如alarm
 * 2.提供对设备删除时，相关数据的删除
 */
public class XmPersistentMsgDealService extends BaseService {
    /**
     * Monitor that onCreate's thread waits on until the worker thread has created its handler.
     */
    private final Object lock = new Object();
    private IAlarmDao           alarmDao;
    private INewAlarmDao        newAlarmDao;
    private IDeviceDao          deviceDao;
    private Handler             handler;
    private IXmSysEventDistributor sysEventDistributor;
    private IXmSystem           system;

    /**
     * A single listener instance, so the same object can be unregistered in onDestroy.
     */
    private SysEventListener    eventListener = new SysEventListener();

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        alarmDao = DaoManager.getAlarmDao(this);
        newAlarmDao = DaoManager.getNewAlarmDao(this);
        deviceDao = DaoManager.getDeviceDao(this);
        system = XmSystemImpl.getInstance();
        sysEventDistributor = system.xmGetSysEventDistributor();
        // Must run before registering listeners, because onAlarm posts to handler and would fail
        // if it were still null.
        startHandler();
        sysEventDistributor.registerOnAlarmListener(eventListener);
        sysEventDistributor.registerOnDevDeleteListener(eventListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        sysEventDistributor.unregisterOnAlarmListener(eventListener);
        sysEventDistributor.unregisterOnDevDeleteListener(eventListener);
        if (handler != null) {
            // Quitting the Looper ends Looper.loop() on the worker thread, and that thread then
            // finishes. Nulling the field lets startHandler build a new one.
            handler.getLooper().quit();
            handler = null;
        }
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {

        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    private void startHandler() {
        /* 报警消息由单独线程中的 handler 处理，启动后等待 handler 创建完成 */
        if (handler != null) {
            return;
        }
        Runnable realRun = new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                handler = new NewAlarmHandler(XmPersistentMsgDealService.this);
                synchronized (lock) {
                    XmPersistentMsgDealService.this.lock.notifyAll();
                }
                Looper.loop();
            }
        };
        new Thread(realRun).start();
        // The second null check inside the lock covers a worker that has already set handler and
        // notified before this thread starts waiting. In that case wait() would miss the notify
        // and never return.
        if (handler == null) {
            synchronized (lock) {
                if (handler == null) {
                    try {
                        lock.wait();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private static class NewAlarmHandler extends Handler {
        /**
         * Held weakly so that queued messages do not keep the service alive. Messages arriving
         * after the service is gone are dropped.
         */
        private WeakReference<XmPersistentMsgDealService> serviceRef;

        public NewAlarmHandler(XmPersistentMsgDealService s) {
            serviceRef = new WeakReference<>(s);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (serviceRef.get() == null)
                return;
            // The what code 10 is the one onAlarm uses with obtainMessage, so both sides must keep
            // it the same.
            if (msg.what == 10) {
                DbXmAlarm alarm = (DbXmAlarm) msg.obj;
                DbXmNewAlarm newAlarm = new DbXmNewAlarm();
                // The new-alarm row takes its user id from the alarm's client id.
                newAlarm.setUserId(alarm.getClientId());
                newAlarm.setCameraId(alarm.getCameraId());
                newAlarm.setBeginTime(alarm.getBeginTime());
                newAlarm.setEndTime(alarm.getEndTime());
                newAlarm.setRecordId(alarm.getRecordId());
                serviceRef.get().alarmDao.insert(alarm);
                /* 将报警消息插入到新报警表中*/
                serviceRef.get().newAlarmDao.insert(newAlarm);
                /* 发送新报警广播 */
                Intent intent = new Intent("com.xm.NewAlarmAction");
                intent.putExtra("ActionData", alarm);
                serviceRef.get().sendBroadcast(intent);
            }
        }
    }

    private class SysEventListener implements XmSysEvent.AlarmListener, XmSysEvent.DevDeleteListener {

        @Override
        public void onAlarm(XmAlarm alarm) {
            /* 报警类型 40 需通知应用 */
            if (alarm.getmAlarmType() == 40) {
                PelrelioApplication.getInstance().onAlarmReceived(alarm.getmCameraId());
                AppLog.log("service onAlarm:" + alarm.getmCameraId());
            }
            DbXmAlarm dbXmAlarm = new DbXmAlarm();
            dbXmAlarm.setAlarmCode(alarm.getmAlarmCode());
            dbXmAlarm.setAlarmMode(alarm.getmAlarmMode());
            dbXmAlarm.setAlarmType(alarm.getmAlarmType());
            dbXmAlarm.setBeginTime(alarm.getmBeginTime());
            dbXmAlarm.setEndTime(alarm.getmEndTime());
            dbXmAlarm.setCameraId(alarm.getmCameraId());
            dbXmAlarm.setCcid(alarm.getmCcid());
            dbXmAlarm.setClientId(alarm.getmClientId());
            dbXmAlarm.setDeviceId(alarm.getmDeviceId());
            dbXmAlarm.setRecordId(alarm.getmRecordId());
            dbXmAlarm.setTfState(alarm.getmTfState());
            // The database writes and the broadcast happen on the worker thread, not on the thread
            // that delivered the event.
            Message msg = handler.obtainMessage(10);
            msg.obj = dbXmAlarm;
            msg.sendToTarget();
        }

        @Override
        public void onDevDelete(int iCameraId) {
            XmAccount curCurAccount = system.xmGetCurAccount();
            if (curCurAccount == null)
                return;
            // No user or demo account means nothing stored to remove.
            if (curCurAccount.isDemo())
                return;
            // Device row first, then alarms with their files, then new-alarm rows, all for the
            // current user's id and the given camera.
            removeDevice(curCurAccount.getmUserId(), iCameraId);
            deleteAlarms(curCurAccount.getmUserId(), iCameraId);
            deleteNewAlarms(curCurAccount.getmUserId(), iCameraId);
        }
    }

    //--private function----------------------------------------------------------------------------
    private void removeDevice(int userId, int iCameraId) {
        // Gets a DAO from DaoManager again instead of using the field, and returns quietly if none
        // is available.
        IDeviceDao deviceDao = DaoManager.getDeviceDao(this);
        if (deviceDao == null)
            return;
        DbXmDevice device = deviceDao.queryByKey(userId, iCameraId);
        if (device == null)
            return;

        if (!TextUtils.isEmpty(device.getTinyImgFilePath()))
            deleteLocalFile(device.getTinyImgFilePath());

        deviceDao.RemoveBykey(userId, iCameraId);
    }

    private void deleteNewAlarms(int userId, int cameraId) {
        INewAlarmDao newAlarmDao = DaoManager.getNewAlarmDao(this);
        if (newAlarmDao == null)
            return;
        newAlarmDao.deleteByCameraId(userId, cameraId);
    }

    private void deleteAlarms(int userId, int cameraId) {
        IAlarmDao alarmDao = DaoManager.getAlarmDao(this);
        if (alarmDao == null)
            return;
        List<DbXmAlarm>alarms = alarmDao.queryAllByUserIdAndCameraId(userId,cameraId);
        if (alarms == null)
            return;
        // Returns before the broadcast, so ALARM_DELETE_ACTION is sent only when at least one
        // alarm was removed.
        if (alarms.size() == 0)
            return;
        for(DbXmAlarm dbXmAlarm:alarms){
            if (!TextUtils.isEmpty(dbXmAlarm.getPath()))
                deleteLocalFile(dbXmAlarm.getPath());
        }
        // The recording files are deleted before the rows, while their paths are still known.
        alarmDao.remove(alarms);
        Intent intent = new Intent();
        intent.setAction("ALARM_DELETE_ACTION");
        sendBroadcast(intent);
    }

    private void deleteLocalFile(String path) {
        File file = new File(path);
        // Skips paths that are missing or that name a directory. A failed delete is only logged
        // and does not stop the caller.
        if (file.exists() && !file.isDirectory()) {
            try {
                if (!file.delete())
                    LogUtil.error("DeleteFile", "delete file:" + path + " err !");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
