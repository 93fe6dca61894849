/*
 * Routes numbered system events to listener objects registered per event id, and lets callers
 * register and unregister typed listeners through the IXmSysEventDistributor methods. Each
 * register or unregister call maps one listener type to one or two event ids and updates the
 * id-keyed receiver lists under the instance lock. postEvent and sendDebugEvent hand an EventInfo
 * to onEventRecieve, which picks the branch for its id and calls notifyListeners with a callback
 * that casts the payload and invokes the matching listener method on each receiver, synchronously
 * on the posting thread. Camera invites are also kept in a per-device cache that is replayed to
 * each newly registered invite listener and emptied when a logout event is dispatched. The logger
 * is static, so it is shared by all instances and replaced by every constructor call.
 */
package com.nordaren.core.event;

import android.util.SparseArray;

import com.nordaren.core.netconfig.NetConfigManager;
import com.nordaren.core.log.Logger2;
import com.nordaren.core.util.StringUtil;
import com.nordaren.core.model.XmAlarm;
import com.nordaren.core.model.XmDevice;
import com.nordaren.core.model.XmFFmegErrCb;
import com.nordaren.core.model.XmInvite;
import com.nordaren.core.model.XmInviteUpgradeAck;
import com.nordaren.core.model.XmNetTfIndexFileInfo;
import com.nordaren.core.model.XmRemotePlayOver;
import com.nordaren.core.model.XmRenameDev;
import com.nordaren.core.model.XmVideoDateLegth;
import com.nordaren.core.sysInterface.IXmSysEventDistributor;
import com.nordaren.utils.ShellUtils;
import com.nordaren.utils.log.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * des:消息转发器
 */
public class XmSysEventDistributor implements IXmSysEventDistributor {

    /**
     * Adapter that each dispatch branch implements to cast a receiver to its listener interface
     * and call one method with the event payload; notifyListeners calls it once per receiver.
     */
    private interface EventCallback {
        void invoke(Object listener);
    }


    //调试信息
    public final static int ID_DebugEvent = 1000;
    //sdk 内部crash
    public final static int ID_NativeCrashEvent = 999;
    //PPPPMsgMananger                     1000~1999
    //PPPPMsgMananger断线
    private final static int ID_MgrDisconnectEvent = 1001;
    //相机上线
    private final static int ID_CameraOnlineEvent = 1002;
    //相机下线
    private final static int ID_CameraOfflineEvent = 1003;
    //相机报警
    private final static int ID_CameraAlarmEvent = 1004;
    //相机报警 从相机下载图片
    private final static int ID_CameraAlarmDownPosEvent = 1005;
    //相机报警 从相机下载图片成功
    private final static int ID_CameraAlarmDownSucEvent = 1006;
    //相机报警从相机下载图片失败
    private final static int ID_CameraAlarmDownFaiEvent = 1007;
    //相机邀请加入
    private final static int ID_CameraInviteEvent = 1008;
    //相机邀请加入回应
    private final static int ID_CameraInviteingAckEvent = 1009;
    //实时视频播放中断
    private final static int ID_VedioRealPlayDisconnectEvent = 1010;
    //视频回放播放完成
    private final static int ID_VedioPlaybackCompleteEvent = 1011;
    //实时视频播放内外网切换
    private final static int ID_VedioRealLanSwitchEvent = 1012;
    private final static int ID_PTZUnionNoNextPoint = 1013;
    //TODO    相机PTZ复杂功能进行时PIC投递结束
    private final static int ID_PTZUnionPicInputOver = 1014;
    //TODO 相机PTZ复杂功能完成
    private final static int ID_PTZUnionFinished = 1015;
    //TODO FFmpeg解码失败回调
    private final static int ID_FFmpegBufferOverflow = 1016;

    //Sercer if file info
    private final static int ID_TF_Index_ACK = 1017;

    //< Frame	date	length	ACK
    private final static int ID_Frame_date_length_ACK = 1018;
    //Iot管理断开
    private final static int ID_IotMgrDisconnectEvent = 1019;
    //Iot Dev上线
    private final static int ID_IotOnlineEvent = 1020;
    //Iot Dev 下线
    private final static int ID_IotOfflineEvent = 1021;

    //DeviceManageService
    //添加相机
    private final static int ID_CameraAddEvent = 20015;
    /**
     * Its payload is an Integer device id, unboxed and passed to onDevDelete; this id and its
     * neighbours 20013 and 20015 sit outside the 1000~1999 block used by the message manager
     * events.
     */
    private final static int ID_CameraDeleteEvent = 20014;
    //相机重命名
    private final static int ID_CameraRenameEvent = 20013;
    /***************PassportManageService******************************/
    private final static int ID_InitedEvent = 20016;
    //登陆成功
    public final static int ID_LoginEvent = 20017;
    //退出登陆
    public final static int ID_LogoutEvent = 20018;
    //密码修改成功
    private final static int ID_ModifyedPsWEvent = 20019;
    //账号注册成功
    private final static int ID_AccountRegisteredEvent = 20020;

    /**
     * Latest invite per device id, keyed by that id. The invite branch writes it,
     * registerOnInviteListener clones it and the logout branch clears it, each time under this
     * instance's monitor.
     */
    private SparseArray<XmInvite> mCacheInviteArr = new SparseArray<XmInvite>();
    /**
     * Static, so the logger passed to the most recently constructed distributor is used by every
     * instance and by the static onNativeCrash and onNativeDebugMsg; it stays null until a
     * constructor runs, which is why those static methods check it.
     */
    private static Logger2 mLogger;

    public XmSysEventDistributor(Logger2 logger) {
        mLogger = logger;
    }

    /**
     * Envelope for postEvent: eventId selects the dispatch branch and eventData carries the
     * payload, whose expected type depends on the id, for example an Integer device id for online,
     * offline and delete events, a String for login and logout, or an XmAlarm for alarms.
     */
    public static class EventInfo {
        public int eventId;
        public Object eventData;
    }

    /**
     * Receivers per event id, held by hard references until removed. Each list keeps registration
     * order and holds no object twice, since addReceiver checks identity; lists are never taken
     * out of the array, so an id whose last receiver was unregistered keeps an empty list.
     */
    private SparseArray<List<Object>> mStrongRecievers = new SparseArray<List<Object>>();

    /**
     * Returns false only for a null receiver. A receiver already in the list is not added again
     * but still returns true, so registering twice delivers each event once; the first receiver
     * for an id creates the list.
     */
    private synchronized boolean addReceiver(int eventId, Object receiver) {
        if (receiver == null) {
            return (false);
        }

        List<Object> receivers = mStrongRecievers.get(eventId);
        if (receivers == null) {
            receivers = new ArrayList<Object>();
            receivers.add(receiver);
            mStrongRecievers.put(eventId, receivers);
        } else {
            // Identity, not equals, decides duplicates, so two distinct listener objects that
            // compare equal are both kept and both notified.
            for (int i = 0; i < receivers.size(); i++) {
                if (receivers.get(i) == receiver)
                    return (true);
            }
            receivers.add(receiver);
        }
        return (true);
    }

    /**
     * Returns false only for a null receiver and true otherwise, including when nothing was
     * registered for the id or the receiver was not in the list, so the result does not tell
     * whether anything was removed.
     */
    private synchronized boolean removeReceiver(int eventId, Object receiver) {
        if (receiver == null)
            return (false);

        List<Object> receivers = mStrongRecievers.get(eventId);
        if (receivers == null) {
            return (true);
        } else {
            int size = receivers.size();
            for (int i = 0; i < size; i++) {
                if (receivers.get(i) == receiver) {
                    // After removing index i the next element shifts into i, so i is stepped back
                    // and size refreshed to examine that slot again; for [A, B, A] and receiver A
                    // the loop removes at 0, checks B at 0, then removes the A now at index 1,
                    // leaving [B].
                    receivers.remove(i);
                    i--;
                    size = receivers.size();
                }
            }
        }

        return (true);
    }

    /**
     * Runs entirely under the instance monitor, so listener callbacks execute while the lock is
     * held: a listener on the same thread may register or unregister because the lock is
     * reentrant, but other threads calling any synchronized method wait until all listeners
     * return. Receivers are called in registration order.
     */
    private synchronized void notifyListeners(int eventId, Class<?> c, EventCallback callback) {
        List<Object> tmpReceivers = mStrongRecievers.get(eventId);

        if (tmpReceivers != null) {
            // Iterating a copy keeps the loop valid when a callback registers or unregisters
            // receivers for this id, which would otherwise shift or grow the list being walked;
            // such changes take effect from the next event.
            tmpReceivers = new ArrayList<Object>(tmpReceivers);
            int size = tmpReceivers.size();
            for (int i = 0; i < size; i++) {

                // Each callback is isolated: an exception thrown by one listener, including a
                // ClassCastException from a payload of the wrong type, is printed and the
                // remaining listeners are still called.
                try {
                    callback.invoke(tmpReceivers.get(i));

                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        }
    }

    /**
     * Not synchronized itself; it locks only around the invite cache and through notifyListeners.
     * Casts inside a callback fall under notifyListeners' catch, whereas the invite and
     * upgrade-ack branches cast the payload before dispatching, so a wrong payload type there
     * throws out to the caller of postEvent.
     */
    private void onEventRecieve(final EventInfo info) {

        if (info.eventId == ID_DebugEvent) {
            // The payload is the XmSysDebugEventInfo that sendDebugEvent builds, passed through
            // unchanged.
            notifyListeners(ID_DebugEvent, XmSysEvent.DebugListener.class, new EventCallback() {
                @Override
                public void invoke(Object listener) {
                    ((XmSysEvent.DebugListener) listener).onDebug((XmSysEvent.XmSysDebugEventInfo) info.eventData);
                }
            });

        } else if (info.eventId == ID_MgrDisconnectEvent) {
            notifyListeners(ID_MgrDisconnectEvent, XmSysEvent.MgrDisconnectListener.class, new EventCallback() {
                @Override
                public void invoke(Object listener) {
                    ((XmSysEvent.MgrDisconnectListener) listener).onMgrDisconnect();
                }
            });

        } else if (info.eventId == ID_CameraOnlineEvent) {
            // Online and offline share DevOnlineStateListener: the Integer payload is the device
            // id and the boolean passed tells which of the two events occurred.
            notifyListeners(ID_CameraOnlineEvent, XmSysEvent.DevOnlineStateListener.class, new EventCallback() {
                @Override
                public void invoke(Object listener) {
                    ((XmSysEvent.DevOnlineStateListener) listener).onDevOnlineStateChanged((Integer) info.eventData, true);
                }
            });

        } else if (info.eventId == ID_CameraOfflineEvent) {
            notifyListeners(ID_CameraOfflineEvent, XmSysEvent.DevOnlineStateListener.class, new EventCallback() {
                @Override
                public void invoke(Object listener) {
                    ((XmSysEvent.DevOnlineStateListener) listener).onDevOnlineStateChanged((Integer) info.eventData, false);
                }
            });
        } else if (info.eventId == ID_IotOnlineEvent) {
            notifyListeners(ID_IotOnlineEvent, XmSysEvent.IotOnlineStateListener.class, new EventCallback() {
                @Override
                public void invoke(Object listener) {
                    ((XmSysEvent.IotOnlineStateListener) listener).onIotOnlineStateChanged((Integer) info.eventData, true);
                }
            });

        } else if (info.eventId == ID_IotOfflineEvent) {
            notifyListeners(ID_IotOfflineEvent, XmSysEvent.IotOnlineStateListener.class, new EventCallback() {
                @Override
                public void invoke(Object listener) {
                    ((XmSysEvent.IotOnlineStateListener) listener).onIotOnlineStateChanged((Integer) info.eventData, false);
                }
            });

        } else if (info.eventId == ID_CameraAlarmEvent) {
            notifyListeners(ID_CameraAlarmEvent, XmSysEvent.AlarmListener.class, new EventCallback() {
                @Override
                public void invoke(Object listener) {
                    XmAlarm xmAlarm = (XmAlarm) info.eventData;
                    ((XmSysEvent.AlarmListener) listener).onAlarm(xmAlarm);
                }
            });
        } else if (info.eventId == ID_CameraAlarmDownPosEvent) {
            // registerOnAlarmDownListener stores listeners only under this id, which is why the
            // success and failure branches below notify it too; the position payload is unboxed to
            // int.
            notifyListeners(ID_CameraAlarmDownPosEvent, XmSysEvent.AlarmDownListener.class, new EventCallback() {
                @Override
                public void invoke(Object listener) {
                    ((XmSysEvent.AlarmDownListener) listener).onAlarmDownPos((int) info.eventData);
                }
            });
        } else if (info.eventId == ID_CameraAlarmDownSucEvent) {
            //下载成功/失败同样分发给在 ID_CameraAlarmDownPosEvent 上注册的监听者
            notifyListeners(ID_CameraAlarmDownPosEvent, XmSysEvent.AlarmDownListener.class, new EventCallback() {
                @Override
                public void invoke(Object listener) {
                    ((XmSysEvent.AlarmDownListener) listener).onAlarmDownSuccess();
                }
            });
        } else if (info.eventId == ID_CameraAlarmDownFaiEvent) {
            notifyListeners(ID_CameraAlarmDownPosEvent, XmSysEvent.AlarmDownListener.class, new EventCallback() {
                @Override
                public void invoke(Object listener) {
                    ((XmSysEvent.AlarmDownListener) listener).onAlarmDownFail();
                }
            });
        } else if (info.eventId == ID_CameraInviteEvent) {
            XmInvite xmInvite = (XmInvite) info.eventData;
            LogUtil.error("EventDistri", "---info.eventId == ID_CameraInviteEvent-- " + xmInvite.getmDeviceId() + " version:" + xmInvite.getmSoftwareVersion());
            // The cache is shared with registerOnInviteListener, which may run on another thread,
            // and this method holds no lock of its own, so the update is guarded here.
            synchronized (this) {
                // SparseArray.append falls back to put when the key is not above the largest
                // existing key, so a second invite from the same device id replaces the first;
                // caching before dispatch lets listeners registered later still receive this
                // invite by replay.
                mCacheInviteArr.append(xmInvite.getmDeviceId(), xmInvite);
            }

            notifyListeners(ID_CameraInviteEvent, XmSysEvent.InviteListener.class, new EventCallback() {
                @Override
                public void invoke(Object listener) {


                    XmInvite xmInvite = (XmInvite) info.eventData;
                    LogUtil.error("EventDistri", "=ID_CameraInviteEvent==onCall " + xmInvite.getmDeviceId());
                    ((XmSysEvent.InviteListener) listener).onInvite(xmInvite);


                }
            });


        } else if (info.eventId == ID_CameraInviteingAckEvent) {
            XmInviteUpgradeAck upAck = (XmInviteUpgradeAck) info.eventData;
            notifyListeners(ID_CameraInviteingAckEvent, XmSysEvent.InviteUpAckListener.class, new EventCallback() {
                @Override
                public void invoke(Object listener) {
                    XmInviteUpgradeAck upAck = (XmInviteUpgradeAck) info.eventData;
                    XmSysEvent.InviteUpAckListener inviteUpAckListener = (XmSysEvent.InviteUpAckListener) listener;
                    // Only the command values 1000, 1001 and 1002 reach a listener, mapped to
                    // progress with the download position, failure with the error code, and
                    // completion; any other command value is dropped for every listener.
                    if (upAck.getmCmd() == 1000) {
                        inviteUpAckListener.onUpgradeProgress(upAck.getmCameraId(), upAck.getmDownpos());
                    } else if (upAck.getmCmd() == 1001) {
                        inviteUpAckListener.onUpgradeFail(upAck.getmCameraId(), upAck.getmErrcode());

                    } else if (upAck.getmCmd() == 1002) {
                        inviteUpAckListener.onUpgradeComplete(upAck.getmCameraId());
                    }
                }
            });


        } else if (info.eventId == ID_VedioRealPlayDisconnectEvent) {
            notifyListeners(ID_VedioRealPlayDisconnectEvent, XmSysEvent.PlayDisconnectListener.class, new EventCallback() {
                @Override
                public void invoke(Object listener) {
                    ((XmSysEvent.PlayDisconnectListener) listener).onPlayDisconnect();
                }
            });
        } else if (info.eventId == ID_VedioPlaybackCompleteEvent) {
            notifyListeners(ID_VedioPlaybackCompleteEvent, XmSysEvent.PlaybackCompleteListener.class, new EventCallback() {
                @Override
                public void invoke(Object listener) {
                    XmRemotePlayOver xmRemotePlayOver = (XmRemotePlayOver) info.eventData;
                    ((XmSysEvent.PlaybackCompleteListener) listener).onPlaybackComplete(xmRemotePlayOver);
                }
            });
        } else if (info.eventId == ID_VedioRealLanSwitchEvent) {
            notifyListeners(ID_VedioRealLanSwitchEvent, XmSysEvent.RealPlayWanToLanListener.class, new EventCallback() {
                @Override
                public void invoke(Object listener) {
                    ((XmSysEvent.RealPlayWanToLanListener) listener).onWanToLan();
                }
            });
        } else if (info.eventId == ID_CameraAddEvent) {
            notifyListeners(ID_CameraAddEvent, XmSysEvent.DevAddListener.class, new EventCallback() {
                @Override
                public void invoke(Object listener) {
                    XmDevice xmDevice = (XmDevice) info.eventData;
                    // The device type is set on the shared payload before each listener call, to
                    // whatever NetConfigManager.matchSeries returns for the configured camera types and
                    // the device parameters. All listeners receive the same XmDevice object.
                    xmDevice.setmDevType(NetConfigManager.matchSeries(NetConfigManager.getInstance().getCameraTypes(), xmDevice.getmDevPara()));
                    ((XmSysEvent.DevAddListener) listener).onDevAdd(xmDevice);
                }
            });
        } else if (info.eventId == ID_CameraRenameEvent) {
            notifyListeners(ID_CameraRenameEvent, XmSysEvent.DevRenameListener.class, new EventCallback() {
                @Override
                public void invoke(Object listener) {
                    XmRenameDev xmRenameDev = (XmRenameDev) info.eventData;
                    ((XmSysEvent.DevRenameListener) listener).onDevRename(xmRenameDev);
                }
            });
        } else if (info.eventId == ID_CameraDeleteEvent) {
            notifyListeners(ID_CameraDeleteEvent, XmSysEvent.DevDeleteListener.class, new EventCallback() {
                @Override
                public void invoke(Object listener) {
                    ((XmSysEvent.DevDeleteListener) listener).onDevDelete((Integer) info.eventData);
                }
            });
        } else if (info.eventId == ID_InitedEvent) {
            notifyListeners(ID_InitedEvent, XmSysEvent.InitedListener.class, new EventCallback() {
                @Override
                public void invoke(Object listener) {
                    ((XmSysEvent.InitedListener) listener).onInited();
                }
            });
        } else if (info.eventId == ID_LoginEvent) {
            // Each listener receives StringUtil.parse of the String payload together with the raw
            // String; parse runs once per listener, and an exception from it is caught per
            // listener by notifyListeners.
            notifyListeners(ID_LoginEvent, XmSysEvent.LoginedListener.class, new EventCallback() {
                @Override
                public void invoke(Object listener) {
                    ((XmSysEvent.LoginedListener) listener).onLogined(StringUtil.parse((String) info.eventData), (String) info.eventData);
                }
            });
        } else if (info.eventId == ID_LogoutEvent) {
            // Clearing before notifying means an invite listener registered from inside a logout
            // callback, or afterwards, is replayed no invites from before the logout.
            synchronized (this) {
                mCacheInviteArr.clear();
            }
            notifyListeners(ID_LogoutEvent, XmSysEvent.LogoutedListener.class, new EventCallback() {
                @Override
                public void invoke(Object listener) {
                    ((XmSysEvent.LogoutedListener) listener).onLogouted(StringUtil.parse((String) info.eventData), (String) info.eventData);
                }
            });
        } else if (info.eventId == ID_ModifyedPsWEvent) {
            notifyListeners(ID_ModifyedPsWEvent, XmSysEvent.PswModifyListener.class, new EventCallback() {
                @Override
                public void invoke(Object listener) {
                    ((XmSysEvent.PswModifyListener) listener).onPswModified(StringUtil.parse((String) info.eventData));
                }
            });
        } else if (info.eventId == ID_AccountRegisteredEvent) {
            notifyListeners(ID_AccountRegisteredEvent, XmSysEvent.AccountRegisteredListener.class, new EventCallback() {
                @Override
                public void invoke(Object listener) {
                    ((XmSysEvent.AccountRegisteredListener) listener).onAccountRegistered(StringUtil.parse((String) info.eventData));
                }
            });
        } else if (info.eventId == ID_NativeCrashEvent) {
            // ShellUtils.getLogcat() is called inside the callback, so it runs once per registered
            // listener and each listener gets its own capture; with no listeners it is not called
            // at all.
            notifyListeners(ID_NativeCrashEvent, XmSysEvent.NativeCrashListener.class, new EventCallback() {
                @Override
                public void invoke(Object listener) {
                    ((XmSysEvent.NativeCrashListener) listener).onNativeCrash(ShellUtils.getLogcat());
                }
            });
        } else if (info.eventId == ID_FFmpegBufferOverflow) {
            notifyListeners(ID_FFmpegBufferOverflow, XmSysEvent.FFmpegDecodeErrListener.class, new EventCallback() {
                @Override
                public void invoke(Object listener) {
                    // Only the width and height of the XmFFmegErrCb payload are passed on.
                    XmFFmegErrCb err = (XmFFmegErrCb) info.eventData;
                    ((XmSysEvent.FFmpegDecodeErrListener) listener).onDecodeErr(err.getWidth(), err.getHeight());
                }
            });
        } else if (info.eventId == ID_TF_Index_ACK) {
            // Logs once per event and then before and after each listener call, which brackets the
            // time spent in each NetTfIndexFileInfoListener.
            mLogger.log("XmSysEventDistributor ID_TF_Index_ACK");
            notifyListeners(ID_TF_Index_ACK, XmSysEvent.NetTfIndexFileInfoListener.class, new EventCallback() {
                @Override
                public void invoke(Object listener) {
                    mLogger.log("XmSysEventDistributor ID_TF_Index_ACK onCall begin");
                    XmNetTfIndexFileInfo indexInfo = (XmNetTfIndexFileInfo) info.eventData;
                    ((XmSysEvent.NetTfIndexFileInfoListener) listener).onNetTfIndexFileInfo(indexInfo);
                    mLogger.log("XmSysEventDistributor ID_TF_Index_ACK onCall end");
                }
            });
        }else if (info.eventId==ID_Frame_date_length_ACK){
            notifyListeners(ID_Frame_date_length_ACK, XmSysEvent.FrameDateLengthListener.class, new EventCallback() {
                @Override
                public void invoke(Object listener) {
                    // Listeners receive only getDateLegth() of the XmVideoDateLegth payload, not
                    // the object itself.
                    XmVideoDateLegth legth= (XmVideoDateLegth) info.eventData;
                    ((XmSysEvent.FrameDateLengthListener)listener).onFrameDateLength(legth.getDateLegth());
                }
            });
        }
        else if (info.eventId==ID_IotMgrDisconnectEvent){
            notifyListeners(ID_IotMgrDisconnectEvent, XmSysEvent.IotMgrDisconnectListener.class, new EventCallback() {
                @Override
                public void invoke(Object listener) {
                    ((XmSysEvent.IotMgrDisconnectListener)listener).onIotMgrDisconnect();
                }
            });
        }

    }

    /**
     * Logs a fixed marker through the shared logger when one has been set; it does not post
     * ID_NativeCrashEvent, so native crash listeners are reached only through postEvent.
     */
    private static void onNativeCrash() {
        if (mLogger != null) {
            mLogger.log("------onNativeCrash-------");
        }

    }

    /**
     * Forwards the message unchanged to the shared logger and does nothing before any distributor
     * has been constructed.
     */
    private static void onNativeDebugMsg(String msg) {
        if (mLogger != null) {
            mLogger.log(msg);
        }
    }

    /**
     * Dispatch is synchronous on the calling thread: this returns only after every listener for
     * the id has run. An id with no branch in onEventRecieve, or with no registered receivers, has
     * no effect.
     */
    public void postEvent(EventInfo info) {
        onEventRecieve(info);
    }

    /**
     * Builds an ID_DebugEvent whose XmSysDebugEventInfo carries the module id as debugId plus the
     * message, then dispatches it the same way as postEvent, so debug listeners run before this
     * returns.
     */
    public void sendDebugEvent(String msg, int moduleId) {
        EventInfo eventInfo = new EventInfo();
        eventInfo.eventId = ID_DebugEvent;
        XmSysEvent.XmSysDebugEventInfo info = new XmSysEvent.XmSysDebugEventInfo();
        info.debugId = moduleId;
        info.msg = msg;
        eventInfo.eventData = info;
        onEventRecieve(eventInfo);

    }

    @Override
    public boolean registerOnInitedListener(XmSysEvent.InitedListener listener) {
        return addReceiver(ID_InitedEvent, listener);
    }



    @Override
    public boolean registerOnNetTfIndexFileInfoListener(XmSysEvent.NetTfIndexFileInfoListener listener) {
        // The listener is reached by ID_TF_Index_ACK events, which are logged around each call.
        return addReceiver(ID_TF_Index_ACK, listener);
    }

    @Override
    public boolean unregisterOnInitedListener(XmSysEvent.InitedListener listener) {
        return removeReceiver(ID_InitedEvent, listener);
    }

    @Override
    public boolean unregisterOnNetTfIndexFileInfoListener(XmSysEvent.NetTfIndexFileInfoListener listener) {
        return removeReceiver(ID_TF_Index_ACK, listener);
    }

    @Override
    public boolean registerOnAccountRegisteredListener(XmSysEvent.AccountRegisteredListener listener) {
        return addReceiver(ID_AccountRegisteredEvent, listener);
    }

    @Override
    public boolean registerOnLoginedListener(XmSysEvent.LoginedListener listener) {
        return addReceiver(ID_LoginEvent, listener);
    }

    @Override
    public boolean registerOnLogoutedListener(XmSysEvent.LogoutedListener listener) {
        return addReceiver(ID_LogoutEvent, listener);
    }

    @Override
    public boolean registerOnPswModifyListener(XmSysEvent.PswModifyListener listener) {
        return addReceiver(ID_ModifyedPsWEvent, listener);
    }

    @Override
    public boolean registerOnDevAddListener(XmSysEvent.DevAddListener listener) {
        return addReceiver(ID_CameraAddEvent, listener);
    }

    @Override
    public boolean registerOnDevDeleteListener(XmSysEvent.DevDeleteListener listener) {
        return addReceiver(ID_CameraDeleteEvent, listener);
    }

    @Override
    public boolean registerOnDevRenameListener(XmSysEvent.DevRenameListener listener) {
        return addReceiver(ID_CameraRenameEvent, listener);
    }

    @Override
    public boolean registerOnFrameDateLengthListener(XmSysEvent.FrameDateLengthListener listener) {
        return addReceiver(ID_Frame_date_length_ACK,listener);
    }

    @Override
    public boolean unregisterOnAccountRegisteredListener(XmSysEvent.AccountRegisteredListener listener) {
        return removeReceiver(ID_AccountRegisteredEvent, listener);
    }

    @Override
    public boolean unregisterOnLoginedListener(XmSysEvent.LoginedListener listener) {
        return removeReceiver(ID_LoginEvent, listener);
    }

    @Override
    public boolean unregisterOnLogoutedListener(XmSysEvent.LogoutedListener listener) {
        return removeReceiver(ID_LogoutEvent, listener);
    }

    @Override
    public boolean unregisterOnPswModifyListener(XmSysEvent.PswModifyListener listener) {
        return removeReceiver(ID_ModifyedPsWEvent, listener);
    }

    @Override
    public boolean unregisterOnDevAddListener(XmSysEvent.DevAddListener listener) {
        return removeReceiver(ID_CameraAddEvent, listener);
    }

    @Override
    public boolean unregisterOnDevDeleteListener(XmSysEvent.DevDeleteListener listener) {
        return removeReceiver(ID_CameraDeleteEvent, listener);
    }

    @Override
    public boolean unregisterOnDevRenameListener(XmSysEvent.DevRenameListener listener) {
        return removeReceiver(ID_CameraRenameEvent, listener);
    }

    @Override
    public boolean unregisterOnFrameDateLengthListener(XmSysEvent.FrameDateLengthListener listener) {
        return removeReceiver(ID_Frame_date_length_ACK,listener);
    }

    @Override
    public boolean registerOnDebugListener(XmSysEvent.DebugListener listener) {
        return addReceiver(ID_DebugEvent, listener);
    }

    @Override
    public boolean unregisterOnDebugListener(XmSysEvent.DebugListener listener) {
        return removeReceiver(ID_DebugEvent, listener);
    }

    @Override
    public boolean unregisteOnNativeCrashListener(XmSysEvent.NativeCrashListener listener) {
        return removeReceiver(ID_NativeCrashEvent, listener);
    }

    @Override
    public boolean unregisterOnMgrDisconnectListener(XmSysEvent.MgrDisconnectListener listener) {
        return removeReceiver(ID_MgrDisconnectEvent, listener);
    }

    @Override
    public boolean registerOnMgrDisconnectListener(XmSysEvent.MgrDisconnectListener listener) {
        return addReceiver(ID_MgrDisconnectEvent, listener);
    }

    @Override
    public boolean registerOnDevOnlineStateListener(XmSysEvent.DevOnlineStateListener listener) {
        // Registers one listener under both the online and offline ids, since onEventRecieve
        // reports both through onDevOnlineStateChanged. addReceiver fails only on null, so the &&
        // either performs both adds or, for null, neither.
        return addReceiver(ID_CameraOnlineEvent, listener)
                && addReceiver(ID_CameraOfflineEvent, listener);
    }

    @Override
    public boolean registerOnInviteListener(XmSysEvent.InviteListener listener) {
        // The add result is not consulted and the method returns true; the cached invites are
        // replayed even if the listener was already registered, so registering the same listener
        // twice delivers the cached invites twice.
        addReceiver(ID_CameraInviteEvent, listener);

        SparseArray<XmInvite> cached;
        synchronized (this) {
            // The cache is cloned under the lock and replayed outside it, so onInvite runs without
            // holding the monitor while the invite branch can keep updating the cache; replay
            // follows ascending device id, the key order of SparseArray.
            cached = mCacheInviteArr.clone();
        }
        for (int i = 0; i < cached.size(); i++) {
            listener.onInvite(cached.valueAt(i));
        }
        return true;
    }

    @Override
    public boolean registerOnAlarmListener(XmSysEvent.AlarmListener listener) {
        return addReceiver(ID_CameraAlarmEvent, listener);
    }

    @Override
    public boolean registerOnAlarmDownListener(XmSysEvent.AlarmDownListener listener) {
        // Only the position id is registered; success and failure events are delivered through
        // this same entry.
        return addReceiver(ID_CameraAlarmDownPosEvent, listener);
    }

    @Override
    public boolean registerOnInviteUpAckListener(XmSysEvent.InviteUpAckListener listener) {
        return addReceiver(ID_CameraInviteingAckEvent, listener);
    }

    @Override
    public boolean registerOnRealPlayWanToLanListener(XmSysEvent.RealPlayWanToLanListener listener) {
        return addReceiver(ID_VedioRealLanSwitchEvent, listener);
    }

    @Override
    public boolean registerOnPlayDisconnectListener(XmSysEvent.PlayDisconnectListener listener) {
        return addReceiver(ID_VedioRealPlayDisconnectEvent, listener);
    }

    @Override
    public boolean registerOnPlaybackCompleteListener(XmSysEvent.PlaybackCompleteListener listener) {
        return addReceiver(ID_VedioPlaybackCompleteEvent, listener);
    }

    @Override
    public boolean registerOnXmFFmpegDecodeErrListener(XmSysEvent.FFmpegDecodeErrListener listener) {
        return addReceiver(ID_FFmpegBufferOverflow, listener);
    }

    @Override
    public boolean registerOnNativeCrashListener(XmSysEvent.NativeCrashListener listener) {
        return addReceiver(ID_NativeCrashEvent, listener);
    }


    @Override
    public boolean unregisterOnDevOnlineStateListener(XmSysEvent.DevOnlineStateListener listener) {
        // Clears both ids set by registerOnDevOnlineStateListener; as removeReceiver returns false
        // only for null, both removals run or neither does.
        return removeReceiver(ID_CameraOnlineEvent, listener)
                && removeReceiver(ID_CameraOfflineEvent, listener);
    }

    @Override
    public boolean unregisterOnInviteListener(XmSysEvent.InviteListener listener) {

        // The invite cache is left untouched, so registering the listener again replays every
        // invite still cached.
        return removeReceiver(ID_CameraInviteEvent, listener);
    }

    @Override
    public boolean unregisterOnAlarmListener(XmSysEvent.AlarmListener listener) {
        return removeReceiver(ID_CameraAlarmEvent, listener);
    }

    @Override
    public boolean unregisterOnAlarmDownListener(XmSysEvent.AlarmDownListener listener) {
        return removeReceiver(ID_CameraAlarmDownPosEvent, listener);
    }

    @Override
    public boolean unregisterOnInviteUpAckListener(XmSysEvent.InviteUpAckListener listener) {
        return removeReceiver(ID_CameraInviteingAckEvent, listener);
    }


    @Override
    public boolean unregisterRealPlayWanToLanListener(XmSysEvent.RealPlayWanToLanListener listener) {

        return removeReceiver(ID_VedioRealLanSwitchEvent, listener);
    }

    @Override
    public boolean unregisterOnPlayDisconnectListener(XmSysEvent.PlayDisconnectListener listener) {
        return removeReceiver(ID_VedioRealPlayDisconnectEvent, listener);
    }

    @Override
    public boolean unregisterOnPlaybackCompleteListener(XmSysEvent.PlaybackCompleteListener listener) {
        return removeReceiver(ID_VedioPlaybackCompleteEvent, listener);
    }

    @Override
    public boolean unregisterOnXmFFmpegDecodeErrListener(XmSysEvent.FFmpegDecodeErrListener listener) {
        return removeReceiver(ID_FFmpegBufferOverflow, listener);
    }

    @Override
    public boolean registerOnIotOnlineStateListener(XmSysEvent.IotOnlineStateListener listener) {
        // Same pairing as device online state: one IoT listener under both the online and offline
        // ids, told apart by the boolean passed to onIotOnlineStateChanged.
        return addReceiver(ID_IotOnlineEvent,listener)&&addReceiver(ID_IotOfflineEvent,listener);
    }

    @Override
    public boolean unregisterOnIotOnlineStateListener(XmSysEvent.IotOnlineStateListener listener) {
        return removeReceiver(ID_IotOnlineEvent,listener)&&removeReceiver(ID_IotOfflineEvent,listener);
    }

    /**
     * Registers under ID_IotMgrDisconnectEvent, whose branch calls onIotMgrDisconnect with no
     * payload.
     */
    public boolean registerOnIotMgrDisconnectListener(XmSysEvent.IotMgrDisconnectListener listener) {
        return addReceiver(ID_IotMgrDisconnectEvent,listener);
    }






}
