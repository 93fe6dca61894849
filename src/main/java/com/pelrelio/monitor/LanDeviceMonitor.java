/*
 * Keeps the list of LAN cameras (owner type 3), loaded from the device database at start-up and
 * brought online as the SDK's LAN search reports them. onInit, run from the constructor, fills the
 * list, hooks the search and DB listeners, starts a search and starts a two-minute refresh timer;
 * onDestroy stops and detaches each of these. Every refresh marks all items offline, notifies
 * observers and begins a new search. A reported device whose uuid is already listed has its
 * network fields copied in and the list re-sorted, while unknown devices enter only through
 * addDevice. The list is guarded by the static LOCK, and observers hear of changes through
 * Observable.
 */
package com.pelrelio.monitor;

import android.content.Context;
import android.text.TextUtils;

import com.pelrelio.base.error.ErrorHandler;
import com.pelrelio.db.DaoManager;
import com.pelrelio.db.dao.idao.IDeviceDao;
import com.pelrelio.db.model.DbXmDevice;
import com.pelrelio.model.CameraItem;
import com.nordaren.core.model.XmAccount;
import com.nordaren.core.model.XmDevice;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.sys.XmSystemImpl;
import com.nordaren.core.sysInterface.IXmExtraBinderManager;
import com.nordaren.core.sysInterface.IXmOnLanSearchDevListener;
import com.nordaren.core.sysInterface.IXmSystem;
import com.nordaren.core.sysInterface.OnXmSimpleListener;
import com.nordaren.utils.DeviceInfo;
import com.nordaren.utils.SerialUtils;
import com.nordaren.utils.handler.Activatable;
import com.nordaren.utils.log.LogUtil;
import com.nordaren.utils.timer.RepeatTimer;

import java.text.CollationKey;
import java.text.Collator;
import java.text.RuleBasedCollator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class LanDeviceMonitor
        extends MonitorBase implements LanMonitorListener, Activatable {
    /**
     * Static, so every instance shares it. Scans and edits of devices synchronize on it, while
     * getDevices hands out the list without it.
     */
    private static final Object LOCK = new Object();
    Context context;
    /**
     * True from the end of onInit until onDestroy; reported by isActive.
     */
    private boolean monitoring = false;
    private List<CameraItem> devices = new ArrayList<>();
    /**
     * Scheduled in onInit to run every 120000 ms; each run marks all items offline and starts a
     * new search.
     */
    private RepeatTimer refreshTimer = new RepeatTimer(true) {
        @Override
        public void onTimer() {
            refreshDevices();
        }
    };
    /**
     * Fires 5000 ms after a search reports its start result (see onInit and scheduleRefresh) and
     * ends the search through stopSearch.
     */
    private RepeatTimer searchTimer = new RepeatTimer(false) {
        @Override
        public void onTimer() {
            stopSearch();
        }
    };
    private SearchCallback searchCallback;
    /**
     * Reports from the SDK LAN search go to updateExisting, so only devices already in the list
     * are updated and others are dropped.
     */
    private IXmOnLanSearchDevListener lanSearchListener = new IXmOnLanSearchDevListener() {
        @Override
        public void onSearchedLanDev(XmDevice xmDevice) {
            updateExisting(xmDevice);
        }
    };
    private IDeviceDao deviceDao;
    private DeviceComparator sorter;
    private DbChangeListener dbListener = new DbChangeListener();
    private IXmSystem xmSystem;
    private IXmExtraBinderManager binderManager;
    private DeviceInfo lanHelper;

    /**
     * Construction runs onInit at once, so the DB is read and a search has started before the
     * constructor returns.
     */
    public LanDeviceMonitor(Context context) {
        this.context = context.getApplicationContext();
        this.deviceDao = DaoManager.getDeviceDao(this.context);
        this.xmSystem = XmSystemImpl.getInstance();
        this.binderManager = this.xmSystem.xmGetExtraBinderManager();
        this.lanHelper = new DeviceInfo(context);
        onInit();
    }

    /**
     * Copies the stored thumbnail, use frequency and screen-band flag onto the listed item with
     * the same camera id; does nothing if no item matches.
     */
    private void updateFromDb(DbXmDevice dbXmDevice) {
        CameraItem brief2 = findByCameraId(dbXmDevice.getCameraId());
        if (brief2 != null) {
            brief2.setTinyImgPath(dbXmDevice.getTinyImgFilePath());
            brief2.setUseFreq((int) dbXmDevice.getUseFreq());
            brief2.setScreenBand(dbXmDevice.isScreenBand());
        }
    }

    /**
     * Unlike notifyChanged, passes the changed item to observers as the update argument.
     */
    private synchronized void notifyDeviceChanged(CameraItem brief) {
        setChanged();
        notifyObservers(brief);
    }

    /**
     * True only when IP, subnet mask, TCP port and gateway all match; the caller has already
     * matched the uuid.
     */
    private boolean isSameDevice(XmDevice xmDevice, CameraItem cameraItem) {
        if (!cameraItem.getDevice().getmIpcIp().equals(xmDevice.getmIpcIp())) {
            return false;
        }
        if (!cameraItem.getDevice().getmIpcSubMask().equals(xmDevice.getmIpcSubMask())) {
            return false;
        }
        if (cameraItem.getDevice().getmIpcTcpPort() != xmDevice.getmIpcTcpPort()) {
            return false;
        }
        if (!cameraItem.getDevice().getmIpcGateWay().equals(xmDevice.getmIpcGateWay())) {
            return false;
        }
        return true;
    }

    /**
     * Linear scan under LOCK; returns the first item with that uuid, or null.
     */
    private CameraItem findByUuid(String str) {
        synchronized (LOCK) {
            for (CameraItem brief : this.devices) {
                if (brief.getDevice().getmUuid().equals(str)) {
                    return brief;
                }
            }
            return null;
        }
    }

    /**
     * Upserts the owner-type-3 DB row for this uuid. A new row takes the current account's user
     * id, or -1 when there is no account, plus the camera id. The network fields, types,
     * parameters and name are then overwritten from xmDevice.
     */
    private void saveDevice(XmDevice xmDevice) {
        DbXmDevice queryByOwnerTypeAndUuid = this.deviceDao.queryByOwnerTypeAndUuid(3, xmDevice.getmUuid());
        XmAccount xmGetCurAccount = this.xmSystem.xmGetCurAccount();
        if (queryByOwnerTypeAndUuid == null) {
            queryByOwnerTypeAndUuid = new DbXmDevice(xmGetCurAccount == null ? -1 : xmGetCurAccount.getmUserId(), xmDevice.getmCameraId(), "", 0);
        }
        queryByOwnerTypeAndUuid.setUuid(xmDevice.getmUuid());
        queryByOwnerTypeAndUuid.setIpcIp(xmDevice.getmIpcIp());
        queryByOwnerTypeAndUuid.setIpcGateWay(xmDevice.getmIpcGateWay());
        queryByOwnerTypeAndUuid.setIpcTcpPort(xmDevice.getmIpcTcpPort());
        queryByOwnerTypeAndUuid.setIpcSubMask(xmDevice.getmIpcSubMask());
        queryByOwnerTypeAndUuid.setOwnerType(xmDevice.getmOwnerType());
        queryByOwnerTypeAndUuid.setDevType(xmDevice.getmDevType());
        queryByOwnerTypeAndUuid.setmDevPara(xmDevice.getmDevPara());
        queryByOwnerTypeAndUuid.setName(xmDevice.getmName());
        this.deviceDao.insertOrUpdate(queryByOwnerTypeAndUuid);
    }

    /**
     * Builds an item from the SDK device plus the stored version, thumbnail, use frequency and
     * screen-band flag; returns null when no owner-type-3 row has this uuid.
     */
    private CameraItem createFromDb(XmDevice xmDevice) {
        DbXmDevice queryByOwnerTypeAndUuid = this.deviceDao.queryByOwnerTypeAndUuid(3, xmDevice.getmUuid());
        return queryByOwnerTypeAndUuid != null ? new CameraItem(xmDevice, false, queryByOwnerTypeAndUuid.getDeviceVersion(), queryByOwnerTypeAndUuid.getTinyImgFilePath(), (int) queryByOwnerTypeAndUuid.getUseFreq(), queryByOwnerTypeAndUuid.isScreenBand()) : null;
    }

    private CameraItem findByCameraId(int deviceID) {
        synchronized (LOCK) {
            for (CameraItem cameraItem : this.devices) {
                if (cameraItem.getDevice().getmCameraId() == deviceID) {
                    return cameraItem;
                }
            }
            return null;
        }
    }

    /**
     * Returns true when a listed owner-type-3 item shares the uuid; it then copies the new network
     * data in, re-sorts and notifies. LOCK is held for the whole call, including the DB write in
     * saveDevice.
     */
    private boolean updateExisting(XmDevice xmDevice) {
        synchronized (LOCK) {
            for (CameraItem brief : this.devices) {
                if (brief.getDevice().getmUuid().equals(xmDevice.getmUuid()) && brief.getDevice().getmOwnerType() == 3) {
                    // Writes to the DB only when IP, mask, port or gateway changed.
                    if (!isSameDevice(xmDevice, brief)) {
                        saveDevice(xmDevice);
                    }
                    XmDevice device = brief.getDevice();
                    device.setmCameraId(xmDevice.getmCameraId());
                    device.setmIpcIp(xmDevice.getmIpcIp());
                    device.setmIpcGateWay(xmDevice.getmIpcGateWay());
                    device.setmIpcTcpPort(xmDevice.getmIpcTcpPort());
                    device.setmServerCode(this.xmSystem.xmGetServerCode());
                    device.setmIpcSubMask(xmDevice.getmIpcSubMask());
                    // The item is online unless it was used in the last 120000 ms. For example, if
                    // updateUseFreq set lastUseTime 60000 ms ago, 60000 <= 120000, so the item
                    // stays offline.
                    brief.setOnline(true);
                    if (System.currentTimeMillis() - brief.getLastUseTime() <= 120000) {
                        brief.setOnline(false);
                    }
                    if (this.sorter == null) {
                        this.sorter = new DeviceComparator();
                    }
                    // Re-sorts so that online items come first, each group ordered by name.
                    Collections.sort(this.devices, this.sorter);
                    notifyChanged();
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Ends the SDK search, ignoring its result, then tells any callback through onSearchStopped.
     */
    private void stopSearch() {
        this.binderManager.xmEndSearchDev(new OnXmSimpleListener() {
            @Override
            public void onErr(XmErrInfo xmErrInfo) {
            }

            @Override
            public void onSuc() {
            }
        });
        if (this.searchCallback != null) {
            this.searchCallback.onSearchStopped();
        }
    }

    /**
     * Each result, success or error, goes to scheduleRefresh.
     */
    public void startSearch() {
        List<CameraItem> list = this.devices;
        if (list == null) {
            return;
        }
        this.binderManager.xmBeginSearchDevInLan(this.context, new OnXmSimpleListener() {
            @Override
            public void onErr(XmErrInfo xmErrInfo) {
                LanDeviceMonitor.this.scheduleRefresh();
            }

            @Override
            public void onSuc() {
                LanDeviceMonitor.this.scheduleRefresh();
            }
        });
    }

    /**
     * Stopping first restarts the 5000 ms count from the latest search result. onSearchFinished by
     * default calls onSearchStart.
     */
    private void scheduleRefresh() {
        this.searchTimer.stop();
        this.searchTimer.restartAfter(5000);
        if (this.searchCallback != null) {
            this.searchCallback.onSearchFinished();
        }
    }

    @Override
    public CameraItem findDevice(String str) {
        if (this.devices == null) {
            return null;
        }
        // Returns SerialUtils.deepCopy of the match rather than the listed item;
        // getDeviceByCameraId returns the listed item itself.
        return SerialUtils.deepCopy(findByUuid(str));
    }

    @Override
    public List<CameraItem> getDevices() {
        // Returns the live list, read without LOCK.
        return this.devices;
    }

    @Override
    public void onCameraOffline(int i) {
    }

    /**
     * Stores j as the item's last use time and marks it offline, so updateExisting keeps the item
     * offline until 120000 ms after j. Observers are notified even when the id is unknown.
     */
    @Override
    public void updateUseFreq(int i, long j) {
        CameraItem findByCameraId = findByCameraId(i);
        if (findByCameraId != null) {
            findByCameraId.setLastUseTime(j);
            findByCameraId.setOnline(false);
        }
        notifyChanged();
    }

    @Override
    public void onFlagsChanged(int i, ErrorHandler errorHandler, boolean z, boolean z2) {
    }

    /**
     * Renames the item in memory and in the stored row, then notifies; an unknown id does nothing.
     */
    @Override
    public void renameDevice(int i, String str) {
        CameraItem findByCameraId = findByCameraId(i);
        if (findByCameraId == null) {
            return;
        }
        findByCameraId.getDevice().setmName(str);
        DbXmDevice queryByOwnerTypeAndUuid = this.deviceDao.queryByOwnerTypeAndUuid(3, findByCameraId.getDevice().getmUuid());
        if (queryByOwnerTypeAndUuid != null) {
            queryByOwnerTypeAndUuid.setName(str);
        }
        this.deviceDao.insertOrUpdate(queryByOwnerTypeAndUuid);
        notifyChanged();
    }

    @Override
    public void onCallbackChanged(int i, boolean z, ErrorHandler errorHandler) {
    }

    @Override
    public synchronized void setSearchCallback(SearchCallback callback) {
        this.searchCallback = callback;
    }

    /**
     * A known uuid goes through updateExisting. Otherwise an item is rebuilt from a stored row
     * when one exists, or made with an empty version and thumbnail and zero frequency. It is then
     * saved, added and sorted.
     */
    @Override
    public void addDevice(XmDevice xmDevice) {
        if (!updateExisting(xmDevice)) {
            CameraItem createFromDb = createFromDb(xmDevice);
            if (createFromDb == null) {
                createFromDb = new CameraItem(xmDevice, true, "", "", 0, false);
            }
            saveDevice(xmDevice);
            synchronized (LOCK) {
                this.devices.add(createFromDb);
            }
            if (this.sorter == null) {
                this.sorter = new DeviceComparator();
            }
            synchronized (LOCK) {
                Collections.sort(this.devices, this.sorter);
            }
            // Asks the SDK to sync the camera's clock over its LAN IP; only success is logged.
            if (xmDevice != null && !TextUtils.isEmpty(xmDevice.getmIpcIp())) {
                this.xmSystem.xmGetInfoManager(xmDevice.getmCameraId()).xmSyncLanIPCTime(xmDevice.getmIpcIp(), new OnXmSimpleListener() {
                    @Override
                    public void onErr(XmErrInfo xmErrInfo) {

                    }

                    @Override
                    public void onSuc() {
                        LogUtil.log("LanAdded", "===sync time suc!!======");
                    }
                });
            }
            notifyChanged();
        }
    }

    /**
     * Same scan as findByCameraId, returning the listed item itself, so changes made to it show in
     * the list.
     */
    @Override
    public CameraItem getDeviceByCameraId(int cameraId) {
        synchronized (LOCK) {
            for (int index = 0; index < devices.size(); index++) {
                if (devices.get(index).getDevice().getmCameraId() == cameraId) {
                    return devices.get(index);
                }
            }
            return null;
        }
    }

    /**
     * Marks each item offline and notifies, without starting a search.
     */
    @Override
    public void markAllOffline() {
        synchronized (LOCK) {
            if (this.devices != null) {
                for (CameraItem brief : this.devices) {
                    brief.setOnline(false);
                }
                notifyChanged();
            }
        }

    }

    @Override
    public void refresh() {
        refreshDevices();
    }

    /**
     * Drops the item from the list and its owner-type-3 row from the DB, then notifies; an unknown
     * id does nothing.
     */
    @Override
    public void removeDevice(int nCameraId) {
        CameraItem brief = findByCameraId(nCameraId);
        if (brief == null) {
            return;
        }
        synchronized (LOCK) {
            this.devices.remove(brief);
        }
        DbXmDevice dbDevice = this.deviceDao.queryByOwnerTypeAndUuid(3, brief.getDevice().getmUuid());
        ArrayList<DbXmDevice> arrayList = new ArrayList<>();
        arrayList.add(dbDevice);
        this.deviceDao.Remove(arrayList);
        notifyChanged();
    }

    /**
     * Skipped while the SDK is already searching. Otherwise every item is marked offline and
     * observers are notified before the search starts. The search reports then bring matched items
     * back online through updateExisting.
     */
    @Override
    public void refreshDevices() {
        if (this.binderManager.xmIsLanSearching()) {
            return;
        }
        synchronized (LOCK) {
            for (CameraItem cameraItem : this.devices) {
                cameraItem.setOnline(false);
            }
        }
        notifyChanged();
        startSearch();
    }

    @Override
    public void refreshBrief() {
        LogUtil.debug("AAAAAEEEEE", "XmLanDeviceMonitor----------->refreshBrief");
        refreshDevices();
    }

    /**
     * Stops the pending timeout so searchTimer does not call stopSearch again later.
     */
    @Override
    public void stopMonitor() {
        this.searchTimer.stop();
        stopSearch();
    }

    /**
     * Each stored owner-type-3 row becomes an offline item built from its network fields, uuid,
     * camera id and name. Items are added in DB order without sorting.
     */
    @Override
    void onInit() {
        super.onInit();
        List<DbXmDevice> queryByOwnerType = this.deviceDao.queryByOwnerType(3);
        LogUtil.log("LanMonitor", "queryByOwnerType:" + queryByOwnerType);
        if (queryByOwnerType != null) {
            for (DbXmDevice dbXmDevice : queryByOwnerType) {
                XmDevice xmDevice = new XmDevice();
                xmDevice.setmOwnerType(3);
                xmDevice.setmIpcIp(dbXmDevice.getIpcIp());
                xmDevice.setmIpcGateWay(dbXmDevice.getIpcGateWay());
                xmDevice.setmIpcSubMask(dbXmDevice.getIpcSubMask());
                xmDevice.setmIpcTcpPort(dbXmDevice.getIpcTcpPort());
                xmDevice.setmDevType(dbXmDevice.getDevType());
                xmDevice.setmUuid(dbXmDevice.getUuid());
                xmDevice.setmName(dbXmDevice.getUuid());
                xmDevice.setmCameraId(dbXmDevice.getCameraId());
                xmDevice.setmName(dbXmDevice.getName());
                CameraItem brief = new CameraItem(xmDevice, false, dbXmDevice.getDeviceVersion(), dbXmDevice.getTinyImgFilePath(), (int) dbXmDevice.getUseFreq(), dbXmDevice.isScreenBand());
                synchronized (LOCK) {
                    this.devices.add(brief);
                }
                LogUtil.log("LanMonitor", "-XmLanDeviceMonitor-onInit " + dbXmDevice.getCameraId() + " uuid " + dbXmDevice.getUuid() + " " + dbXmDevice.getTinyImgFilePath() + " name " + dbXmDevice.getName());
            }
        }
        this.monitoring = true;
        this.binderManager.xmAddLanSearchListener(this.lanSearchListener);
        // Either outcome arms searchTimer, which ends this first search 5000 ms later.
        this.binderManager.xmBeginSearchDevInLan(this.context, new OnXmSimpleListener() {
            @Override
            public void onErr(XmErrInfo xmErrInfo) {
                searchTimer.restartAfter(5000);
            }

            @Override
            public void onSuc() {
                searchTimer.restartAfter(5000);
            }
        });
        this.deviceDao.registerOnDbChangeListener(this.dbListener);
        // Repeats refreshDevices every 120000 ms.
        this.refreshTimer.scheduleRepeating(120000, true);
    }

    /**
     * Stops the refresh timer, ends the search and its timeout, and detaches the search and DB
     * listeners; isActive then returns false.
     */
    @Override
    void onDestroy() {
        super.onDestroy();
        this.refreshTimer.stop();
        stopSearch();
        this.searchTimer.stop();
        this.monitoring = false;
        this.binderManager.xmRemoveLanSearchListener(this.lanSearchListener);
        this.deviceDao.unregisterOnDbChangeListener(this.dbListener);
    }

    /**
     * setChanged is required, since Observable.notifyObservers does nothing unless the changed
     * flag is set.
     */
    public synchronized void notifyChanged() {
        setChanged();
        notifyObservers();
    }

    @Override
    public boolean isActive() {
        return this.monitoring;
    }

    /**
     * Puts online items before offline ones; within the same state, names are compared with an
     * English collator. For example, online "b" against offline "a" returns -1, so "b" comes
     * first.
     */
    private class DeviceComparator implements Comparator {
        private RuleBasedCollator collator = null;

        public DeviceComparator() {
            this.collator = (RuleBasedCollator) Collator.getInstance(Locale.ENGLISH);
        }

        @Override
        public int compare(Object obj, Object obj2) {
            CameraItem brief = (CameraItem) obj;
            CameraItem brief2 = (CameraItem) obj2;
            CollationKey key = this.collator.getCollationKey(brief.getDevice().getmName());
            CollationKey key2 = this.collator.getCollationKey(brief2.getDevice().getmName());
            if (!brief.isOnline() && brief2.isOnline()) {
                return 1;
            }
            if (brief.isOnline() && !brief2.isOnline()) {
                return -1;
            }
            if ((brief.isOnline() && brief2.isOnline()) || (!brief.isOnline() && !brief.isOnline())) {
                return this.collator.compare(key.getSourceString(), key2.getSourceString());
            }
            return 0;
        }
    }

    /**
     * Keeps items in step with DB rows written elsewhere; deletes are ignored.
     */
    private class DbChangeListener implements IDeviceDao.OnDevDbChangeListener {
        @Override
        public void onDbInsert(DbXmDevice dbXmDevice) {
            updateFromDb(dbXmDevice);
            CameraItem brief = findByCameraId(dbXmDevice.getCameraId());
            if (brief != null) {
                notifyDeviceChanged(brief);
            }
        }

        @Override
        public void onDbUpdate(DbXmDevice dbXmDevice) {
            updateFromDb(dbXmDevice);
            CameraItem brief = findByCameraId(dbXmDevice.getCameraId());
            if (brief != null) {
                notifyDeviceChanged(brief);
            }
        }

        @Override
        public void onDbDelete(DbXmDevice dbXmDevice) {

        }
    }
}
