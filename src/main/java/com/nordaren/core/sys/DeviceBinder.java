/*
 * Carries out the device-binding steps for the managers: finding a device uuid from a search key,
 * querying bind state, binding, LAN binding, broadcasting configuration and playing it as sound.
 * Most entry points first check the account's add-device permission, then run the work as one
 * background task on TaskExecutor, refusing a new call while the earlier task is still in flight,
 * and report results to the caller's listener. The three uuid lookups differ only in how they
 * build the search key; all share one UuidSearchRunnable that polls the native layer until
 * stopped. Voice configuration encodes three strings and a VoiceConfigRunnable plays them in turn,
 * repeating until finish() is called.
 */
package com.nordaren.core.sys;

import android.content.Context;
import android.text.TextUtils;

import com.nordaren.core.config.AppConfig;
import com.nordaren.core.model.XmDevice;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.model.XmLanBindInfo;
import com.nordaren.core.model.XmPermissonAction;
import com.nordaren.core.model.XmSysDataDef;
import com.nordaren.core.netconfig.NetConfigManager;
import com.nordaren.core.sysInterface.OnXmDetailListener;
import com.nordaren.core.sysInterface.OnXmListener;
import com.nordaren.utils.DeviceInfo;
import com.nordaren.utils.ThreadLog;
import com.nordaren.utils.log.LogUtil;
import com.nordaren.utils.task.TaskExecutor;

import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.Queue;

import voice.StringEncoder;
import voice.encoder.DataEncoder;
import voice.encoder.VoicePlayer;
import voice.encoder.VoicePlayerListener;

public class DeviceBinder extends SysBase implements BindBinder {

    boolean initialized = false;
    private Context context;
    /**
     * A non-null future that is not done means that kind of task is in flight; each start method
     * checks this before submitting another.
     */
    private TaskExecutor.TaskFuture bindFuture = null;
    private TaskExecutor.TaskFuture bindStateFuture = null;
    private TaskExecutor.TaskFuture unusedTaskF = null;
    private TaskExecutor.TaskFuture lanBindFuture = null;
    private TaskExecutor.TaskFuture broadcastFuture = null;
    /**
     * Read by the broadcast retry loop, which quits after its next failed attempt once this is
     * set.
     */
    private boolean stopRequested = false;
    /**
     * One searcher serves all three uuid lookups, so only one lookup of any kind can run at a
     * time.
     */
    private UuidSearchRunnable uuidSearcher = new UuidSearchRunnable();
    private DeviceInfo deviceInfo;
    private VoiceConfigRunnable voiceConfigRunnable = new VoiceConfigRunnable();
    private TaskExecutor.TaskFuture unusedTaskL = null;
    private TaskExecutor.TaskFuture unusedTaskM = null;


    DeviceBinder(Context context) {
        this.context = context;
        deviceInfo = new DeviceInfo(context);
    }

    /**
     * The key is the account string followed by the decimal user id, e.g. account "abc" with user
     * id 12 gives "abc12", encoded in the platform default charset.
     */
    private byte[] buildLanSearchKey(String boyunAccount , XmSysDataDef.XmBroadcastInfo mBroadcastInfo) {
        String key = boyunAccount + mBroadcastInfo.userid;
        logger.debug("@buildSearchKeyByLanKey :"+key);
        return key.getBytes();
    }

    /**
     * Builds "boyun" + accountPre + suffix as bytes in the platform default charset.
     */
    private byte[] buildKeySearchKey(String accountPre, String suffix) {
        String key = "boyun" + accountPre + suffix;
        logger.debug("@buildSearchKeyByKeys :"+key);
        return key.getBytes();
    }

    private byte[] buildSsidSearchKey(XmSysDataDef.XmBroadcastInfo mBroadcastInfo) {
        byte[] ssid = mBroadcastInfo.ssidBytes;
        byte[] phoneId = deviceInfo.getLocalIp().getBytes();
        byte[] userid = (mBroadcastInfo.userid + "").getBytes();
        // Layout is ssid bytes, then the local IP string, then the decimal user id, then one extra
        // byte that stays zero; e.g. a 4-byte ssid, an 11-character IP string and user id 7 give 4
        // + 11 + 1 + 1 = 17 bytes.
        byte[] searchKey = new byte[ssid.length + phoneId.length + userid.length + 1];
        for (int i = 0; i < searchKey.length; i++) {
            searchKey[i] = 0;
        }
        System.arraycopy(ssid, 0, searchKey, 0, ssid.length);
        System.arraycopy(phoneId, 0, searchKey, 0 + ssid.length, phoneId.length);
        System.arraycopy(userid, 0, searchKey, 0 + ssid.length + phoneId.length, userid.length);
        return searchKey;
    }

    @Override
    public void stopVoiceConfig(BindBinder.ConfigDoneListener listener) {
        // The listener is only stored here; it is called with onConfigDone when the playing loop
        // exits, and never if no voice config is running.
        if (voiceConfigRunnable.running) {
            voiceConfigRunnable.finish(listener);
        }
    }

    @Override
    public boolean stopCycleBroadcast() {
        stopRequested = true;
        return sysApi.native_xmStopCycleBroadcast();
    }

    @Override
    public synchronized boolean startCycleBroadcast(final XmSysDataDef.XmBroadcastInfo mBroadcastInfo) {
        if (!xmSystem.xmCheckAccountPermisstion(XmPermissonAction.Account_AddDev)) {
            return false;
        }
        // Runs under the method's lock, so two callers cannot both pass this check and submit two
        // broadcast loops.
        if (broadcastFuture != null && !broadcastFuture.isDone()) {
            return false;
        }
        stopRequested = false;
        broadcastFuture = TaskExecutor.submit(new Runnable() {

            @Override
            public void run() {
                ThreadLog.log("xmStartCycleBroadcast thread");
                // A failed start is retried every 100 ms until the native call succeeds or
                // stopCycleBroadcast sets the stop flag; a true return therefore means the loop
                // was submitted, not that broadcasting began.
                while (!sysApi.native_xmStartCycleBroadcast(mBroadcastInfo)) {
                    try {
                        Thread.sleep(100l);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } // 失败后主动重试
                    if (stopRequested) {
                        break;
                    }
                }
                // Clearing the future lets the next startCycleBroadcast call through even before
                // isDone would report it.
                broadcastFuture = null;
            }
        });
        return true;
    }

    @Override
    public boolean getUuidBySsid(final XmSysDataDef.XmBroadcastInfo mBroadcastInfo, final OnXmListener<String> listener) {
        // A permission failure is reported both through the listener, with codes 140 and 40002,
        // and by returning false; a busy searcher only returns false and the listener hears
        // nothing.
        if (!xmSystem.xmCheckAccountPermisstion(XmPermissonAction.Account_AddDev)) {
            listener.onErr(new XmErrInfo(140, 40002, ""));
            return false;
        }

        logger.info("@xmStartGetUuidBySsid mIsRunning:{}", uuidSearcher.isSearching());
        if (!uuidSearcher.isSearching()) {
            // reset clears stopped and paused left over from the last search; prepare then marks
            // the searcher busy before it is submitted, so a second call made right away is
            // refused.
            uuidSearcher.reset();
            uuidSearcher.prepare( buildSsidSearchKey(mBroadcastInfo), listener);
            TaskExecutor.submit(uuidSearcher);
        } else {
            return false;
        }
        return true;
    }

    @Override
    public boolean registerIpcStatusCallback(XmSysDataDef.XmIPCStatusCallback observer) {
        return sysApi.native_xmRegisterIPCStatusCb(observer);
    }

    @Override
    public boolean getUuidByLanKey(final String boyunAccount, final XmSysDataDef.XmBroadcastInfo mBroadcastInfo, final OnXmListener<String> listener) {
        if (!xmSystem.xmCheckAccountPermisstion(XmPermissonAction.Account_AddDev)) {
            listener.onErr(new XmErrInfo(140, 40002, ""));
            return false;
        }

        logger.info("@xmStartGetUuidByLanKey mIsRunning:{}", uuidSearcher.isSearching());
        if (!uuidSearcher.isSearching()) {
            uuidSearcher.reset();
            uuidSearcher.prepare(buildLanSearchKey(boyunAccount, mBroadcastInfo), listener);
            TaskExecutor.submit(uuidSearcher);
        } else {
            return false;
        }
        return true;
    }

    @Override
    public boolean getBindState(final String uuid, final BindBinder.BindStateListener listener) {
        XmErrInfo errInfo = null;
        // Failures found here are collected in errInfo and reported once, on the caller's thread,
        // after the if-chain.
        if (!xmSystem.xmCheckAccountPermisstion(XmPermissonAction.Account_AddDev)) {
            errInfo = new XmErrInfo(138, 40002, "");
        } else if (bindStateFuture == null || bindStateFuture.isDone()) {
            bindStateFuture = TaskExecutor.submit(new Runnable() {

                @Override
                public void run() {
                    ThreadLog.log("xmGetBindState thread");
                    Integer state = sysApi.native_xmGetDevBindState(uuid);
                    logger.info("@xmGetBindState　native_xmGetDevBindStatestate：{}-----", state);
                    // A null state means the native call failed and the last system error is
                    // passed on; 0, 1 and 2 map to unbound, bound by self and bound by other, and
                    // any other value calls no listener method.
                    if (state == null) {
                        listener.onErr(xmSystem.xmGetErrInfo());
                    } else if (state == 0) {
                        listener.onUnBind();
                    } else if (state == 1) {
                        listener.onBindBySelf();
                    } else if (state == 2) {
                        listener.onBindByOther();
                    }
                    bindStateFuture = null;
                }
            });
        } else {
            // A second query while one is in flight is refused with the already-running code
            // rather than queued.
            errInfo = new XmErrInfo(138, XmErrInfo.ERR_NO_TASK_ALREADY_RUNNING, "task already running!!");
        }
        if (errInfo != null) {
            listener.onErr(errInfo);
            return false;
        } else {
            return true;
        }
    }

    @Override
    public boolean bindDevice(final String uuid, final String key, final OnXmDetailListener<XmDevice, String> listener) {
        if (!xmSystem.xmCheckAccountPermisstion(XmPermissonAction.Account_AddDev)) {
            listener.onErr(uuid, new XmErrInfo(147, 40002, ""));
            return false;
        }

        if (bindFuture == null || bindFuture.isDone()) {
            bindFuture = TaskExecutor.submit(new Runnable() {

                @Override
                public void run() {
                    ThreadLog.log("xmBindDevice thread");
                    LogUtil.debug("BindFunc", "===step1===");
                    // The native bind is attempted when verification returns true or null; only an
                    // explicit false stops it.
                    Boolean ok = NetConfigManager.getInstance().verify(uuid, AppConfig.prefix);
                    LogUtil.debug("BindFunc", "===step1.1=== " + ok);
                    if (ok != null && !ok) { //为false时才是失败
                        listener.onErr(uuid, new XmErrInfo(147, 500010, "Binding check error!!!"));
                        logger.info("Binding check error!!! uuid:{} prefix:{}", uuid, AppConfig.prefix);
                        // This early return skips clearing bindFuture, but the isDone check above
                        // still admits the next call once this task has ended.
                        return;
                    } else {
                        LogUtil.debug("BindFunc", "===step2===");
                        XmDevice xmDev = sysApi.native_xmBindDevice(uuid, key);
                        LogUtil.debug("BindFunc", "===step3 === " + xmDev );
                        if (xmDev == null) {
                            logger.info("native_xmBindDevice err errcode:{}", xmSystem.xmGetErrInfo().errCode);
                            listener.onErr(uuid, xmSystem.xmGetErrInfo());
                        } else {
                            // Before handing the device over, its type is resolved from the known
                            // camera series and its parameters, and the current account's manager
                            // IP is copied onto it.
                            int type = NetConfigManager
                                    .matchSeries(NetConfigManager.getInstance().getCameraTypes(), xmDev.getmDevPara());
                            xmDev.setmDevType(type);
                            xmDev.setmMgrIp(xmSystem.xmGetCurAccount().getmMgrIp());
                            logger.info("native_xmBindDevice suc mac:{}", xmDev.getmUuid());
                            listener.onSuc(xmDev);
                        }
                    }
                    bindFuture = null;
                }
            });
        } else {
            return false;
        }

        return true;
    }

    @Override
    public boolean getUuidByKey(final String accountPre, final String suffix, final OnXmListener<String> listener) {
        if (!xmSystem.xmCheckAccountPermisstion(XmPermissonAction.Account_AddDev)) {
            listener.onErr(new XmErrInfo(140, 40002, ""));
            return false;
        }

        logger.info("@xmStartGetUuidByKEY mIsRunning:{}", uuidSearcher.isSearching());
        if (!uuidSearcher.isSearching()) {
            uuidSearcher.reset();
            uuidSearcher.prepare(buildKeySearchKey(accountPre, suffix), listener);
            TaskExecutor.submit(uuidSearcher);
        } else {
            return false;
        }
        return true;
    }

    @Override
    public boolean bindLanIpc(final String boyunAccount, final String ssid, final String oldPasswd, final XmSysDataDef.XmBroadcastInfo mBroadcastInfo,
                              final OnXmListener<XmLanBindInfo> listener) {
        // This future is never cleared by the task, so a new LAN bind is accepted only once isDone
        // reports the previous one finished.
        if (lanBindFuture == null || lanBindFuture.isDone()) {
            lanBindFuture = TaskExecutor.submit(new Runnable() {

                @Override
                public void run() {
                    ThreadLog.log("xmStartBindLanIpc thread");
                    XmLanBindInfo info = sysApi.native_xmBindLanIpc(boyunAccount, ssid, oldPasswd, mBroadcastInfo);
                    if (info == null) {
                        listener.onErr(xmSystem.xmGetErrInfo());
                    } else {
                        listener.onSuc(info);
                    }
                }
            });
        } else {
            return false;
        }
        return true;
    }

    @Override
    public boolean pauseCycleBroadcast(boolean isPause) {
        return sysApi.native_xmPauseCycleBroadcast(isPause);
    }

    @Override
    public void pauseVoiceConfig(boolean isPause) {
        if (voiceConfigRunnable.running) {
            voiceConfigRunnable.setPaused(isPause);
        }
    }

    @Override
    public boolean stopBindLanIpc() {
        return sysApi.native_xmStopBindLanIpc();
    }

    @Override
    public synchronized boolean startVoiceConfig(XmSysDataDef.XmBroadcastInfo mBroadcastInfo) {
        if (!xmSystem.xmCheckAccountPermisstion(XmPermissonAction.Account_AddDev)) {
            return false;
        } else if (voiceConfigRunnable.running) {
            return false;
        }
        // reset then prepare, which sets running, happen under the method's lock before the task
        // is submitted, so a concurrent call sees running and is refused.
        voiceConfigRunnable.reset();
        voiceConfigRunnable.prepare(mBroadcastInfo);
        TaskExecutor.submit(voiceConfigRunnable);
        return true;
    }

    @Override
    public void stopUuidSearch() {
        if (uuidSearcher.isSearching()) {
            // Blocks the caller until the search loop has exited and notified, which can take up
            // to about one polling round.
            uuidSearcher.stop();
        }
    }

    @Override
    public void pauseUuidSearch(boolean isPause) {
        // While paused the search loop sleeps in 100 ms steps instead of calling the native layer.
        if (uuidSearcher.isSearching()) {
            uuidSearcher.setPaused(isPause);
        }
    }

    @Override
    public void unregisterIpcStatusCallback() {
        sysApi.native_xmUnregisterIPCStatusCb();
    }

    /**
     * Polls the native layer with the prepared key once a second until stopped; the searching
     * flag, guarded by this object's monitor, is what callers test to see whether the searcher is
     * busy.
     */
    private class UuidSearchRunnable implements Runnable {
        private boolean paused = false;
        private boolean stopped = false;
        private boolean searching = false;
        private byte[] searchKey;
        private OnXmListener<String> listener;
        public final Object lock = new Object();

        public synchronized void stop() {
            stopped = true;
            if (searching) {
                try {
                    // wait releases this monitor so run() can enter its closing synchronized
                    // block, set searching to false and notifyAll, which wakes this caller.
                    wait();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        public synchronized void setPaused(boolean isPaused) {
            this.paused = isPaused;
        }

        public synchronized  void prepare(byte[] key, OnXmListener<String> listener) {
            this.searchKey = key;
            this.listener = listener;
            searching = true;
        }

        public synchronized boolean isSearching() {
            return searching;
        }

        public synchronized void reset() {
            paused = false;
            stopped = false;
            searching = false;
        }

        @Override
        public void run() {
            ThreadLog.log("XmSearchFromUuidRunnable thread");
            logger.info("@xmStartGetUuidBySsid run begin mKey:{}---",new String(searchKey));
            // The loop does not end on success: the listener gets onSuc or onErr after every
            // one-second round until stop() is called.
            while (!stopped) {
                if (paused) {
                    try {
                        Thread.sleep(100l);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // searching is already true from prepare(), before the task is submitted.
                    searching = true;
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    String uuid = sysApi.native_xmGetUuidBySsid(searchKey);
                    if (TextUtils.isEmpty(uuid)) {
                        listener.onErr(xmSystem.xmGetErrInfo());
                    } else {
                        listener.onSuc(uuid);
                    }
                }
            }
            logger.info("---{}---", "xmStartGetUuidBySsid run exit ");
            // Taken under the monitor so a thread blocked in stop() is woken only after searching
            // is false.
            synchronized (this) {
                this.searching = false;
                this.notifyAll();
            }
        }
    }

    class VoiceConfigRunnable implements Runnable {
        /**
         * Playback callbacks only set flags; the run loop below reads them and issues the next
         * play call.
         */
        class PlayerListener implements VoicePlayerListener {
            @Override
            public void onPlayEnd(VoicePlayer player) {
                playing = false;
                if (finished) {
                    return;
                } else if (paused) {
                    // While paused the next string is not queued for replay; needResend makes the
                    // run loop play it once pausing ends.
                    needResend = true;
                } else {
                    try {
                        Thread.sleep(2000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // After a 2-second gap on the callback thread, the run loop is told to play
                    // the next string.
                    needReplay = true;
                }
            }
            @Override
            public void onPlayStart(VoicePlayer player) {
                playing = true;
                needReplay = false;
                // Moving the head to the tail makes peek() return the next string, so the three
                // strings cycle 1, 2, 3, 1; clearing needReplay stops the run loop from replaying
                // twice.
                String current = configQueue.poll();
                configQueue.offer(current);
            }
        }

        /**
         * Encodes and decodes as UTF-8, falling back to the platform default charset if UTF-8 is
         * reported unsupported.
         */
        private class StringCodec implements StringEncoder {

            @Override
            public String bytes2String(byte[] data, int offset, int length) {
                String res = null;
                try {
                    res = new String(data, offset, length, "UTF-8");
                } catch (UnsupportedEncodingException e2) {
                }
                if (res == null) {
                    res = new String(data, offset, length);
                }
                return res;
            }

            @Override
            public byte[] string2Bytes(String string) {
                byte[] res = null;
                try {
                    res = string.getBytes("UTF-8");
                } catch (UnsupportedEncodingException e1) {
                }
                if (res == null) {
                    res = string.getBytes();
                }
                return res;
            }
        }
        /**
         * reset() clears all six flags; running is set again by prepare() and run(), and cleared
         * only when the play loop exits.
         */
        private boolean paused = false, finished = false, needResend = false, needReplay = false, running = false, playing = false;
        private Queue<String> configQueue = new LinkedList<String>();
        private BindBinder.ConfigDoneListener doneListener;
        private VoicePlayer player;
        private PlayerListener playerListener;
        private XmSysDataDef.XmBroadcastInfo broadcastInfo;

        /**
         * Writes each byte as two lowercase hex digits, e.g. {0x0A, 0xFF} gives "0aff".
         */
        private String bytesToHex(byte[] bytes) {
            String res = "";
            for (int i = 0; i < bytes.length; i++) {
                String hex = Integer.toHexString(bytes[i] & 0xff);
                if (hex.length() == 1) {
                    hex = '0' + hex;
                }
                res += hex;
            }
            return res;
        }

        private byte[] toBigEndianBytes(long longValue) {
            byte[] bytes = new byte[4];
            // Only the low 32 bits are kept and written most significant first, e.g. 0x01020304
            // gives {1, 2, 3, 4}.
            longValue &= 0xffffffffL;
            bytes[0] = (byte) ((longValue & 0xFF000000) >> 24 & 0xFF);
            bytes[1] = (byte) ((longValue & 0x00FF0000) >> 16 & 0xFF);
            bytes[2] = (byte) ((longValue & 0x0000FF00) >> 8 & 0xFF);
            bytes[3] = (byte) (longValue & 0x000000FF);
            return bytes;
        }

        private void initPlayer() {
            this.player = new VoicePlayer();
            playerListener = new PlayerListener();
            player.setListener(playerListener);

            // Nineteen tones spaced 150 apart, from 4000 up to 4000 + 150 * 18 = 6700.
            int[] freqs = new int[19];
            for (int i = 0; i < freqs.length; i++) {
                freqs[i] = 4000 + 150 * i;
            }
            player.setFreqs(freqs);
        }

        private void buildConfigStrings(XmSysDataDef.XmBroadcastInfo mBroadcastInfo) {
            String phoneId = deviceInfo.getLocalIp();
            long phoneIp = deviceInfo.ipToLong(phoneId);
            // The first string starts with "1a" when lengthOffset is positive and "13" otherwise,
            // followed by the ssid.
            String splitedString = Integer.toHexString(mBroadcastInfo.lengthOffset > 0 ? 0x1a : 0x13) + mBroadcastInfo.ssid;
            // The second string is "22", then eight hex digits each for the phone IP and the
            // manager IP, the server address, the language, eight hex digits of the user id and
            // the password; user id 7 appears as "00000007".
            String str3 = Integer.toHexString(0x22) + bytesToHex(toBigEndianBytes(phoneIp))
                    + bytesToHex(toBigEndianBytes(mBroadcastInfo.mgrIp)) + mBroadcastInfo.serverAddr + "" + mBroadcastInfo.language
                    + bytesToHex(toBigEndianBytes(mBroadcastInfo.userid)) + mBroadcastInfo.psw;
            // The third string is "33" followed by the MAC address with its colons removed.
            String str4 = Integer.toHexString(0x33) + deviceInfo.getMacAddress().replace(":", "");
            // The codec is installed before encoding so DataEncoder turns the strings into bytes
            // as UTF-8.
            DataEncoder.setStringEncoder(new StringCodec());
            String encoded1, encoded2, encoded3;
            encoded1 = DataEncoder.encodeString(splitedString);
            encoded2 = DataEncoder.encodeString(str3);
            encoded3 = DataEncoder.encodeString(str4);
            configQueue.offer(encoded1);
            configQueue.offer(encoded2);
            configQueue.offer(encoded3);
        }

        public void reset() {
            paused = false;
            finished = false;
            needResend = false;
            needReplay = false;
            running = false;
            playing = false;
        }

        public void prepare(XmSysDataDef.XmBroadcastInfo mBroadcastInfo) {
            this.broadcastInfo = mBroadcastInfo;
            running = true;
            // Clearing the queue makes run() rebuild the strings from the new broadcast info, and
            // a fresh player with its own listener replaces the last one.
            configQueue.clear();
            initPlayer();
        }

        public void finish(BindBinder.ConfigDoneListener listener) {
            this.doneListener = listener;
            finished = true;
            // Stopping the player ends the current play; run() exits once finished is set and
            // playing has gone false.
            player.stop();
        }

        public void setPaused(boolean isPaused) {
            this.paused = isPaused;
        }

        @Override
        public void run() {
            ThreadLog.log("XmVoicePlayRunnable thread");
            running = true;
            // The queue is only empty here after prepare(), so the strings are built once per
            // start and then only rotated.
            if (configQueue.size() == 0) {
                buildConfigStrings(broadcastInfo);
                LogUtil.debug("StrConf", "-------makeConfigStr----- " + broadcastInfo.ssid + " " + configQueue.size());
            }

            player.play(configQueue.peek());
            // The loop keeps running while a play is still in progress after finish(), so the done
            // callback fires only after playback has stopped; flags are checked every 200 ms.
            while (!finished || playing) {
                if (needResend && !paused) {
                    needResend = false;
                    player.play(configQueue.peek());
                }
                if (needReplay) {
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    player.play(configQueue.peek());
                }
                try {
                    Thread.sleep(200);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // running goes false before the done listener is called, so a new startVoiceConfig
            // from inside that callback is accepted.
            running = false;
            if (doneListener != null) {
                doneListener.onConfigDone();
            }
        }
    }
}
