/*
 * Keeps the current account's camera list in memory, sorted online-first, and tells observers
 * about changes to it. The list is seeded by the constructor, rebuilt by refreshDevices from the
 * system list merged with database rows and earlier runtime state, and checked by refreshBrief on
 * a repeating timer. System events, database row changes, local broadcasts and upgrade acks edit
 * the live items, under LOCK where the list itself changes, then notify with no argument, a copied
 * item or an Integer. Alarm switch state is read and written per camera through its info manager,
 * and firmware feature checks pick one of three request forms for each camera. AlarmSwitch cache
 * changes trigger re-reads, while onInit wires up the listeners and timers and onDestroy takes
 * them down.
 */
package com.pelrelio.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.pelrelio.R;
import com.pelrelio.base.error.ErrorHandler;
import com.pelrelio.db.DaoManager;
import com.pelrelio.db.dao.idao.IDeviceDao;
import com.pelrelio.db.model.DbXmDevice;
import com.pelrelio.model.CameraItem;
import com.pelrelio.myutil.BuildUtils;
import com.pelrelio.myutil.log.AppLog;
import com.pelrelio.myutil.path.CloudPathUtil;
import com.nordaren.core.event.XmSysEvent;
import com.nordaren.core.model.XmAccount;
import com.nordaren.core.model.XmAlarmInfo;
import com.nordaren.core.model.XmDevice;
import com.nordaren.core.model.XmDeviceBriefInfo;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.model.XmFeatureAction;
import com.nordaren.core.model.XmInfoCacheState;
import com.nordaren.core.model.XmInvite;
import com.nordaren.core.model.XmRenameDev;
import com.nordaren.core.model.XmVersionFeature;
import com.nordaren.core.sys.XmSystemImpl;
import com.nordaren.core.sysInterface.IXmInfoManager;
import com.nordaren.core.sysInterface.IXmSysEventDistributor;
import com.nordaren.core.sysInterface.IXmSystem;
import com.nordaren.core.sysInterface.OnCacheStateChangedListener;
import com.nordaren.core.sysInterface.OnXmListener;
import com.nordaren.core.sysInterface.OnXmMgrConnectStateChangeListener;
import com.nordaren.core.sysInterface.OnXmSimpleListener;
import com.nordaren.utils.SerialUtils;
import com.nordaren.utils.ToastUtil;
import com.nordaren.utils.timer.RepeatTimer;
import com.nordaren.utils.handler.Activatable;
import com.nordaren.utils.handler.MessageHandler;
import com.nordaren.utils.log.LogUtil;

import java.io.File;
import java.text.CollationKey;
import java.text.Collator;
import java.text.RuleBasedCollator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class DeviceMonitor extends MonitorBase implements IDeviceMonitor, Activatable {
	/**
	 * Guards reads and structural changes of devices; the notify methods instead synchronize on
	 * the monitor instance itself.
	 */
	private final static Object LOCK = new Object();

	/**
	 * Holds the live items: code inside the class mutates them directly, while the public getters
	 * return them through SerialUtils.deepCopy.
	 */
	private List<CameraItem> devices;
	private IDeviceDao deviceDao;
	/**
	 * Created lazily by the first method that needs to sort.
	 */
	private DeviceComparator comparator;

	private Context context;

	private DeviceEventHandler dbChangeListener = new DeviceEventHandler();
	private OnXmMgrConnectStateChangeListener connectStateListener = new ConnectStateListener();
	private UpgradeListener upgradeListener;
	private IXmSystem xmSystem;
	private IXmSysEventDistributor eventDistributor;

	private UpgradeReceiver upgradeReceiver = new UpgradeReceiver();
	private InviteListener inviteListener = new InviteListener();
	private MessageHandler<DeviceMonitor> handler;
	
	private boolean started = false;
	
	/**
	 * Number of UpgradeWaitTimer ticks, at the 1000 period UpgradeReceiver schedules, before an
	 * upgrade is marked timed out.
	 */
	int tickLimit = 180;
	/**
	 * Holds one wait timer per camera id. A new upgrade start stops and replaces the old timer,
	 * upgrade success or failure stops and removes it, and onDestroy stops all of them.
	 */
	private HashMap<Integer, RepeatTimer> upgradeTimers = new HashMap<Integer, RepeatTimer>();
	
	/**
	 * An info manager fires this when a camera's AlarmSwitch cache state changes. It re-reads the
	 * switch with force set, so the 60000 ms staleness rule is bypassed, but the cache is not
	 * cleared first.
	 */
	private OnCacheStateChangedListener cacheStateListener = new OnCacheStateChangedListener() {

		@Override
		public void onCacheStateChanged(int cameraId) {
			onFlagsChanged(cameraId, null, false, true);
		}
	};
	
	/**
	 * Runs the brief refresh on a period of 120000; onInit starts it and onDestroy stops it.
	 */
	private RepeatTimer refreshTimer = new RepeatTimer(true){
		@Override
		public void onTimer() {
			refreshBrief();
		}
	};
	
	/**
	 * Works on a copy of the given list and keeps only the application context. It then
	 * initialises and registers alarm cache listeners for every seeded camera.
	 */
	public DeviceMonitor(List<CameraItem> rawDevices, Context ctx) {
		devices = SerialUtils.deepCopy(rawDevices);
		context = ctx.getApplicationContext();
		LogUtil.error("DevMonitor", "XmDeviceMonitor construct "+context);
		onInit();
		registerAllAlarmListeners();
	}

	/**
	 * Pairs each raw device with its database row, keyed by the current user id and camera id; the
	 * row supplies version, thumbnail path, use frequency and screen-band flag. A missing row gets
	 * defaults (empty path, frequency 0, screen band on) and is stored only for non-demo accounts,
	 * so demo accounts build from an unsaved row on every call.
	 */
	public static List<CameraItem> buildDeviceList(Context context, List<XmDevice> list) {
		List<CameraItem> deviceList = new ArrayList<CameraItem>();
		IDeviceDao deviceDao = DaoManager.getDeviceDao(context);
		XmAccount currentAccout = XmSystemImpl.getInstance().xmGetCurAccount();
		for (XmDevice rawDev : list) {
			for (CameraItem existingDevice : deviceList) {
				existingDevice.getDevice().getmCameraId();
				rawDev.getmCameraId();
			}
			DbXmDevice dbDevice = deviceDao.queryByKey(currentAccout.getmUserId(), rawDev.getmCameraId());
			if (dbDevice == null) {
				dbDevice = new DbXmDevice(currentAccout.getmUserId(), rawDev.getmCameraId(), "", 0);
				dbDevice.setScreenBand(true);
				if (!currentAccout.isDemo()) {
					deviceDao.insertOrUpdate(dbDevice);
				}
			}
			CameraItem device = new CameraItem(rawDev, false, dbDevice.getDeviceVersion(), dbDevice.getTinyImgFilePath(),
					(int) dbDevice.getUseFreq(), dbDevice.isScreenBand());
			deviceList.add(device);
		}
		return deviceList;
	}


	/**
	 * Reads the mode-array form of the alarm switch, used for cameras that pass the FireSmart
	 * version check. Results and errors are written to the live item and published as a copy.
	 */
	private void fetchAlarmSwitch(int cameraId, final ErrorHandler errHandler, boolean ignoreCache, final boolean force, final int retryCount) {
		final CameraItem device = findDevice(cameraId);

		IXmInfoManager infoMgr = xmSystem.xmGetInfoManager(cameraId);
		infoMgr.xmGetSwitchAlarmState(new OnXmListener<XmAlarmInfo>() {
			@Override
			public void onErr(XmErrInfo xmErrInfo) {
				// A failed read marks the state unknown (-1) and publishes it before any retry is
				// considered.
				device.setAlarmState(-1);
				notifyDeviceChanged(SerialUtils.deepCopy(device));
				if (errHandler != null) {
					errHandler.onError((int) xmErrInfo.errId, (int) xmErrInfo.errCode);
				}
				// Only online cameras are retried, at most twice and 3000 ms apart: retryCount
				// goes 0, 1, 2, and a failure at 2 stops. Each retry re-enters
				// refreshDeviceIfStale with ignoreCache false, so the feature check runs again.
				if (device.isOnline()) {
					if (retryCount < 2) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								refreshDeviceIfStale(cameraId, null, false, force, retryCount + 1);
							}
						}, 3000);
					}
				}
			}
			@Override
			public void onSuc(XmAlarmInfo xmAlarmInfo) {
				handleAlarmInfo(xmAlarmInfo);
			}

			public void handleAlarmInfo(XmAlarmInfo alarmInfo){
				// Store 0 for an active switch and 1 otherwise, the same values the write paths
				// store for enable and disable. Example: mode [2,0,0,0,...] gives 0, and mode
				// [0,0,0,1,...] gives 0 only when the camera has the FireSmart feature, otherwise
				// 1.
				if (alarmInfo != null && alarmInfo.getMode() != null) {
					device.setAlarmState(1);
					device.setAlarmRefreshTime(System.currentTimeMillis());
					if (alarmInfo.getMode()[0] != 0 || alarmInfo.getMode()[1] != 0)
						device.setAlarmState(0);
					if (alarmInfo.getMode()[3] != 0 && xmSystem.xmCheckFeature(XmFeatureAction.Feature_FireSmart, cameraId))
						device.setAlarmState(0);
				} else {
					device.setAlarmState(-1);
				}
				notifyDeviceChanged(SerialUtils.deepCopy(device));
			}
		});
	}

	/**
	 * Copies the database-backed fields onto the live item; a row for a camera not in the list is
	 * ignored.
	 */
	private void applyDbDevice(DbXmDevice dbDevice) {
		CameraItem device = findDevice(dbDevice.getCameraId());
		if (device != null) {
			device.setTinyImgFilePath(dbDevice.getTinyImgFilePath());
			device.setUseFreq((int) dbDevice.getUseFreq());
			device.setScreenBand(dbDevice.isScreenBand());
		}
	}

	/**
	 * Publishes one item as the notification argument; callers pass it through
	 * SerialUtils.deepCopy rather than handing over the live item.
	 */
	private synchronized void notifyDeviceChanged(CameraItem device) {
		LogUtil.debug("AAAAAEEEEEE", "====mynotifyObservers====2 "+LogUtil.getCallerInfo());
		setChanged();
		notifyObservers(device);
	}


	/**
	 * Repeat calls do nothing while started is set. One handler object receives the online, IoT
	 * online, delete, rename and add events plus database changes. Connection, upgrade-ack and
	 * invite listeners and two local broadcast receivers are added as well. The message handler is
	 * created after these registrations, and the brief refresh timer starts last.
	 */
	@Override
	void onInit() {
		if (started){
			return;
		}
		started = true;
		deviceDao = DaoManager.getDeviceDao(context);
		xmSystem = XmSystemImpl.getInstance();
		upgradeListener = new UpgradeListener();
		eventDistributor = xmSystem.xmGetSysEventDistributor();
		eventDistributor.registerOnDevOnlineStateListener(dbChangeListener);
		eventDistributor.registerOnIotOnlineStateListener(dbChangeListener);
		eventDistributor.registerOnDevDeleteListener(dbChangeListener);
		eventDistributor.registerOnDevRenameListener(dbChangeListener);
		eventDistributor.registerOnDevAddListener(dbChangeListener);
		deviceDao.registerOnDbChangeListener(dbChangeListener);
		xmSystem.registerOnMgrConnectChangeListener(connectStateListener);
		eventDistributor.registerOnInviteUpAckListener(upgradeListener);
		eventDistributor.registerOnInviteListener(inviteListener);
		LogUtil.error("EventDistri", "=registerOnInviteListener==mInviteMsgLis "+inviteListener);
		IntentFilter intentFilter=new IntentFilter();
		intentFilter.addAction("com.pelrelio.camera.start.upgrading");
		BuildUtils.registerLocalReceiver(context, upgradeReceiver, intentFilter);

		BuildUtils.registerLocalReceiver(context, alarmSwitchReceiver, new IntentFilter("com.xm.alarmswitchchange"));
		handler = MessageHandler.create(this);
		refreshTimer.scheduleRepeating(120000,true);
	}

	/**
	 * Timers are stopped and stopped is set before the started check, which turns later alarm
	 * reads and writes into no-ops. Quitting the handler's looper and nulling the field makes
	 * checkOnline's null checks end any further retry posting.
	 */
	@Override
	void onDestroy() {
		refreshTimer.stop();
		for (RepeatTimer upgradeTimer : upgradeTimers.values()) {
			upgradeTimer.stop();
		}
		upgradeTimers.clear();
		stopped = true;
		if (started){
			started = false;
			eventDistributor.unregisterOnDevOnlineStateListener(dbChangeListener);
			eventDistributor.unregisterOnIotOnlineStateListener(dbChangeListener);
			eventDistributor.unregisterOnDevDeleteListener(dbChangeListener);
			eventDistributor.unregisterOnDevRenameListener(dbChangeListener);
			eventDistributor.unregisterOnDevAddListener(dbChangeListener);
			eventDistributor.unregisterOnInviteUpAckListener(upgradeListener);
			deviceDao.unregisterOnDbChangeListener(dbChangeListener);
			xmSystem.unregisterOnMgrConnectChangeListener(connectStateListener);
			context.unregisterReceiver(upgradeReceiver);
			context.unregisterReceiver(alarmSwitchReceiver);
			eventDistributor.unregisterOnInviteListener(inviteListener);
			if (handler != null) {
				handler.removeCallbacksAndMessages(null);
				handler.getLooper().quit();
				handler = null;
			}
			unregisterAllAlarmListeners();
		}
	}

	/**
	 * Writes the switch in mode-array form for cameras that pass the FireSmart version check.
	 * Enable sets mode[0] to 2; disable zeroes slots 0, 1 and 3, the slots the mode-array reads
	 * test. reserve1 is sent as four -1 entries either way.
	 */
	private void pushAlarmSwitch(final int cameraId, final boolean enable, final ErrorHandler errHandler) {
		XmAlarmInfo alarmInfo = new XmAlarmInfo();
		int[] mode = new int[16];
		final int[] reserve = new int[4];
		if (enable) {
			mode[0] = 2;
		} else {
			mode[0] = 0;
			mode[1] = 0;
			mode[3] = 0;
		}
		Arrays.fill(reserve, -1);
		alarmInfo.setMode(mode);
		alarmInfo.setReserve1(reserve);
		final IXmInfoManager infoMgr = xmSystem.xmGetInfoManager(cameraId);
		final CameraItem device = findDevice(cameraId);
		// device is the live item looked up before the call; both callbacks mutate it and publish
		// a copy.
		infoMgr.xmSetSwitchAlarmState(alarmInfo, new OnXmSimpleListener() {
			@Override
			public void onErr(XmErrInfo xmErrInfo) {
				if (errHandler != null) {
					errHandler.onError((int) xmErrInfo.errId, (int) xmErrInfo.errCode);
				}
				// Only this one error code turns a stored 0 back into 1 and shows the failure
				// toast; other errors only reach errHandler.
				if (xmErrInfo.errCode == 600013) {
					if (device.getAlarmState() == 0){
						device.setAlarmState(1);
					}
					ToastUtil.show(context, R.string.start_alert_failed);
					notifyDeviceChanged(SerialUtils.deepCopy(device));
				}

				// Re-registers the cache listener that onCallbackChanged removed before the write,
				// on failure as well as on success.
				registerAlarmListener(cameraId);
			}

			@Override
			public void onSuc() {
				// Success stores 0 for enable and 1 for disable, the same encoding the read paths
				// produce.
				if (enable) {
					device.setAlarmState(0);
				} else {
					device.setAlarmState(1);
				}
				ToastUtil.show(context, R.string.device_set_alarm_switch_success);
				notifyDeviceChanged(SerialUtils.deepCopy(device));
				registerAlarmListener(cameraId);
			}
		});
	}

	/**
	 * Second tier of the write path, for cameras without the FireSmart version. Cameras that pass
	 * the PTZGuardAndAp check get the mode array without reserve data. All others fall back to
	 * setAlarmState's single-value form.
	 */
	private void applyAlarmSwitch(final int cameraId, final boolean enable, final ErrorHandler errHandler) {
		final CameraItem device = findDevice(cameraId);
		final IXmInfoManager infoMgr = xmSystem.xmGetInfoManager(cameraId);
		infoMgr.xmCheckIsValidFeatureVersion(XmVersionFeature.Version_PTZGuardAndAp, new OnXmListener<Boolean>() {
			@Override
			public void onErr(XmErrInfo errInfo) {
				ToastUtil.show(context, R.string.operate_err);
			}

			@Override
			public void onSuc(Boolean aBoolean) {
				if (aBoolean) {
					XmAlarmInfo alarmInfo = new XmAlarmInfo();
					int[] mode = new int[16];
					if (enable) {
						mode[0] = 2;
					} else {
						mode[0] = 0;
						mode[1] = 0;
						mode[3] = 0;
					}
					alarmInfo.setMode(mode);

					infoMgr.xmSetSwitchAlarmState(alarmInfo, new OnXmSimpleListener() {
						@Override
						public void onErr(XmErrInfo xmErrInfo) {
							if (errHandler != null) {
								errHandler.onError((int) xmErrInfo.errId, (int) xmErrInfo.errCode);
							}
							if (xmErrInfo.errCode == 600013) {
								if (device.getAlarmState() == 0){
									device.setAlarmState(1);
								}
								ToastUtil.show(context, R.string.start_alert_failed);
								notifyDeviceChanged(SerialUtils.deepCopy(device));
							}

							registerAlarmListener(cameraId);
						}

						@Override
						public void onSuc() {
							if (enable) {
								device.setAlarmState(0);
							} else {
								device.setAlarmState(1);
							}
							ToastUtil.show(context, R.string.device_set_alarm_switch_success);
							notifyDeviceChanged(SerialUtils.deepCopy(device));
							registerAlarmListener(cameraId);
						}
					});
				} else {
					setAlarmState(cameraId, enable, errHandler);
				}
			}
		});
	}

	/**
	 * Read counterpart of applyAlarmSwitch: PTZGuardAndAp cameras read the mode array, and the
	 * rest go to refreshAlarmState. The same unknown-state and retry rules as fetchAlarmSwitch
	 * apply on error.
	 */
	private void setAlarmSwitchByVersion(final int cameraId, final ErrorHandler errHandler, final boolean ignoreCache, final boolean force, final int retryCount) {
		final CameraItem device = findDevice(cameraId);
		final IXmInfoManager infoMgr = xmSystem.xmGetInfoManager(cameraId);
		infoMgr.xmCheckIsValidFeatureVersion(XmVersionFeature.Version_PTZGuardAndAp, new OnXmListener<Boolean>() {
			@Override
			public void onErr(XmErrInfo errInfo) {
				device.setAlarmState(-1);
				notifyDeviceChanged(SerialUtils.deepCopy(device));
				if (errHandler != null) {
					errHandler.onError((int) errInfo.errId, (int) errInfo.errCode);
				}
			}

			@Override
			public void onSuc(Boolean aBoolean) {
				if (aBoolean) {
					infoMgr.xmGetSwitchAlarmState(new OnXmListener<XmAlarmInfo>() {
						@Override
						public void onErr(XmErrInfo xmErrInfo) {
							device.setAlarmState(-1);
							notifyDeviceChanged(SerialUtils.deepCopy(device));
							if (errHandler != null) {
								errHandler.onError((int) xmErrInfo.errId, (int) xmErrInfo.errCode);
							}
							if (device.isOnline()) {
								if (retryCount < 2) {
									handler.postDelayed(new Runnable() {
										@Override
										public void run() {
											refreshDeviceIfStale(cameraId, null, false, force, retryCount + 1);
										}
									}, 3000);
								}
							}
						}

						@Override
						public void onSuc(XmAlarmInfo xmAlarmInfo) {
							handleAlarmInfo(xmAlarmInfo);
						}

						public void handleAlarmInfo(XmAlarmInfo alarmInfo) {
							if (alarmInfo != null && alarmInfo.getMode() != null) {
								// The test is written the other way round from fetchAlarmSwitch
								// but gives the same result for every mode array. State is 1 only
								// when slots 0 and 1 are zero and slot 3 is zero or the feature is
								// absent.
								if (alarmInfo.getMode()[0] == 0 && alarmInfo.getMode()[1] == 0 && (alarmInfo.getMode()[3] == 0 || !xmSystem.xmCheckFeature(XmFeatureAction.Feature_FireSmart, cameraId)))
									device.setAlarmState(1);
								else
									device.setAlarmState(0);
								device.setAlarmRefreshTime(System.currentTimeMillis());
							} else {
								device.setAlarmState(-1);
							}
							notifyDeviceChanged(SerialUtils.deepCopy(device));
						}
					});
				} else {
					refreshAlarmState(cameraId, errHandler, ignoreCache, force, retryCount);
				}
			}
		});
	}

	/**
	 * Publishes a camera id as an Integer argument, distinct from the item and no-argument
	 * notifications.
	 */
	private synchronized   void notifyDeviceUpdated(int cameraId) {
		LogUtil.debug("AAAAAEEEEEE", "====mynotifyObservers====3 "+LogUtil.getCallerInfo());
		setChanged();
		notifyObservers(Integer.valueOf(cameraId));
	}

	/**
	 * Observers receive the Integer 10000 in place of a camera id; both refresh paths send it for
	 * error codes 1200 and 1202.
	 */
	private void notifyRefreshFailed() {
		AppLog.log("AAAAA ====mynotifyObservers====24");
		notifyDeviceUpdated(10000);
	}

	/**
	 * Swaps in a freshly built list but keeps runtime state from any old item with the same camera
	 * id. Carried over are the upgrade flags, new version, alarm state and time, offline mark,
	 * online flag and last active time. Thumbnail path, use frequency and screen band also come
	 * from the old item, so these win over the database values just read. Items only in the new
	 * list keep their built values, and items only in the old list are dropped.
	 */
	private void replaceDevices(List<CameraItem> newList) {
		synchronized (LOCK) {
			if (devices != null) {
				for (CameraItem newDev : newList) {
					for (CameraItem oldDev : devices) {
						if (newDev.getDevice().getmCameraId() == oldDev.getDevice().getmCameraId()) {
							newDev.setUpgrading(oldDev.isUpgrading());
							newDev.setNewVersion(oldDev.getNewVersion());
							newDev.setAlarmState(oldDev.getAlarmState());
							newDev.setUpgradeTimeout(oldDev.isUpgradeTimeout());
							newDev.setOfflineMarked(oldDev.isOfflineMarked());
							newDev.setScreenBand(oldDev.isScreenBand());
							newDev.setTinyImgFilePath(oldDev.getTinyImgFilePath());
							newDev.setAlarmRefreshTime(oldDev.getAlarmRefreshTime());
							newDev.setOnline(oldDev.isOnline());
							newDev.setUseFreq(oldDev.getUseFreq());
							newDev.setLastActiveTime(oldDev.getLastActiveTime());
						}
					}
				}
			}
			devices = newList;
		}
	}

	/**
	 * Starts an online check for every item, then sorts. The checks only write onlineStates, so
	 * the sort uses each item's current online flag. Returns false only when no list exists yet.
	 */
	private boolean sortAndCheckOnline() {
		if (devices == null) {
			return false;
		}
		synchronized (LOCK) {
			for (CameraItem device : devices) {
				checkOnline(new RetryState(device.getDevice()));
			}
			if (comparator == null) {
				comparator = new DeviceComparator();
			}
			Collections.sort(devices, comparator);
		}
		return true;
	}

	/**
	 * Asks the system whether a camera is online, retrying through the handler every 2000 ms on
	 * failure. The counter in RetryState is bumped before the limit test: calls 1 to 4 query, and
	 * the fifth marks the camera offline and stops. While the manager is disconnected it returns
	 * false at once without counting an attempt.
	 */
	private boolean checkOnline(final RetryState retryState) {
		if (!xmSystem.isXmMgrConnected()) {
			return false;
		}
		retryState.retryCount++;
		if (retryState.retryCount >= 5) {
			onlineStates.put(retryState.device.getmCameraId(), false);
			return false;
		}
		// Recorded as online before asking; the IoT branch and the error callback overwrite it
		// with false.
		onlineStates.put(retryState.device.getmCameraId(), true);
		if (retryState.device.isIotDevice()) {
			LogUtil.debug("AAAAAEEEEE", retryState.device.getmCameraId() + " online state:" + xmSystem.xmGetIotOnLineState(retryState.device.getmCameraId()));
			if (xmSystem.xmGetIotOnLineState(retryState.device.getmCameraId())) {
				return true;
			} else {
				onlineStates.put(retryState.device.getmCameraId(), false);
				// handler is null after onDestroy, which ends the retry chain.
				if (handler == null) return false;
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						checkOnline(retryState);
					}
				}, 2000);
				return false;
			}
		}
		// For ordinary devices the return value is whatever xmGetOnlineState returns. After that
		// only onErr acts, marking the camera offline and scheduling a retry.
		return xmSystem.xmGetOnlineState(retryState.device.getmCameraId(), new OnXmSimpleListener() {
			@Override
			public void onSuc() {
			}

			@Override
			public void onErr(XmErrInfo xmErrInfo) {
				onlineStates.put(retryState.device.getmCameraId(), false);
				if (handler == null) return;
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						checkOnline(retryState);
					}
				}, 2000);
			}
		});
	}

	/**
	 * Last online result per camera id from checkOnline and the online-state handler; the
	 * comparator does not read it.
	 */
	HashMap<Integer, Boolean> onlineStates = new HashMap<Integer, Boolean>();

	/**
	 * Receives system device events and database row changes. Each handler edits the live item or
	 * list and then notifies.
	 */
	private class DeviceEventHandler implements IDeviceDao.OnDevDbChangeListener, XmSysEvent.OnDevAddListener,
			XmSysEvent.OnDevDeleteListener, XmSysEvent.OnDevOnlineStateListener, XmSysEvent.OnDevRenameListener,
			XmSysEvent.OnIotOnlineStateListener {

		/**
		 * Set by onDeviceAdded for the new camera, so that offline reports for it in the next
		 * 10000 ms are rechecked instead of applied.
		 */
		private boolean pendingCheck = false;
		private int pendingCameraId = 0;
		private long pendingTime=0;

		/**
		 * Deletes the cached thumbnail named after the camera id under the account's device path,
		 * then drops the item and notifies if it was listed.
		 */
		@Override
		public void onDeviceDeleted(int cameraId) {
			File targetJpg;
			targetJpg = new File(CloudPathUtil.getDevicePath(xmSystem.xmGetCurAccount().getmUsername(), cameraId)
					+ File.separator + cameraId + ".jpg");
			if (targetJpg.exists()) {
				targetJpg.delete();
			}
			
			AppLog.log("XmDeviceMonitor----------onDelete---{}", cameraId);
			CameraItem dev = findDevice(cameraId);
			if (dev != null) {
				synchronized (LOCK) {
					devices.remove(dev);
				}
				AppLog.log("AAAAA ====mynotifyObservers====30");
				notifyChanged();
				AppLog.log("XmDeviceMonitor----------onDelete---notify");
			}
			unregisterAlarmListener(cameraId);
		}

		/**
		 * Handles a device online-state report. For the camera awaiting its post-add check, an
		 * online report ends the wait. An offline report within 10000 ms of the add schedules a
		 * recheck after 1000 ms and changes nothing. After 10000 ms the wait ends and that report
		 * is dropped. Example: added at t, offline reported at t+3000, checkOnline runs at t+4000.
		 */
		@Override
		public void onAlarmStateChanged(final int cameraId, boolean online) {
			if (comparator == null) {
				comparator = new DeviceComparator();
			}
			final CameraItem device = findDevice(cameraId);
			if (device != null) {

				onlineStates.put(device.getDevice().getmCameraId(), false);
				if (pendingCheck && cameraId == pendingCameraId) {
					if (online)
					{
						pendingTime = 0;
						pendingCheck = false;
						pendingCameraId = 0;
					}
					else
					{
						if (System.currentTimeMillis() - pendingTime>10000)
						{
							pendingTime = 0;
							pendingCheck = false;
							pendingCameraId = 0;
							return;
						}
						else{
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									checkOnline(new RetryState(device.getDevice()));
								}
							}, 1000);
							return;
						}
					}

				}
				device.setOnline(online);

				// No alarm refresh for a device active within the last two minutes
				if (System.currentTimeMillis() - device.getLastActiveTime() <= 120000) {
					device.setOnline(false);
					online = false;
				}
				// Only cameras still online after the recent-activity window trigger an alarm
				// read, with ignoreCache true and force false, so the 60000 ms staleness rule
				// still applies.
				if (online) {
					onFlagsChanged(cameraId, null, true, false);
				}

				synchronized (LOCK) {
					for (CameraItem d : devices) {
						Boolean isOnline = onlineStates.get(d.getDevice().getmCameraId());
						if (isOnline != null && isOnline) {
							break;
						}
					}

					// Re-sorts so a changed online flag moves the item between the online and
					// offline groups.
					Collections.sort(devices, comparator);
				}
				LogUtil.debug("AAAAAEEEEE", "====mynotifyObservers====32 "+cameraId+"  "+online);
				AppLog.log("AAAAA ====mynotifyObservers====32 "+cameraId+"  "+online);
				notifyChanged();
			}
		}

		/**
		 * Opens the post-add window for this camera and adds a default item unless one exists,
		 * then notifies. It then starts the camera's online check and alarm cache listener.
		 */
		@Override
		public void onDeviceAdded(final XmDevice rawDev) {
			pendingCheck = true;
			pendingTime = System.currentTimeMillis();
			pendingCameraId = rawDev.getmCameraId();
			synchronized (LOCK) {
				if (findDevice(rawDev.getmCameraId()) == null)
					devices.add(new CameraItem(rawDev, false,"","",0,false));
			}
			AppLog.log("AAAAA ====mynotifyObservers====31");
			notifyChanged();
			checkOnline(new RetryState(rawDev));
			registerAlarmListener(rawDev.getmCameraId());
		}

		/**
		 * Renames the live item in place and publishes a copy of it.
		 */
		@Override
		public void onDeviceRenamed(XmRenameDev rawDev) {
			CameraItem oldDev = findDevice(rawDev.getCameraId());
			if (oldDev != null) {
				oldDev.getDevice().setmName(rawDev.getNewName());
				CameraItem newCameraInfo = findDevice(rawDev.getCameraId());
				if (newCameraInfo != null) {
					AppLog.log("AAAAA ====mynotifyObservers====29");
					notifyDeviceChanged(SerialUtils.deepCopy(newCameraInfo));
				}
			}
		}

		/**
		 * IoT reports set the item's online flag directly, with no pending-window or
		 * recent-activity handling, then re-sort.
		 */
		@Override
		public void onIotOnlineChanged(int iotId, boolean iotOnline) {
			LogUtil.debug("AAAAAEEEEE", "onIotOnlineChange, " + iotId + ", " + iotOnline);
			CameraItem item = findDevice(iotId);
			if (item == null) {
				return;
			}
			item.setOnline(iotOnline);
			synchronized (LOCK) {
				Collections.sort(devices, comparator);
			}
			notifyChanged();
		}

		@Override
		public void onDbDelete(DbXmDevice deletedDev) {
		}

		/**
		 * Insert and update both copy the row's thumbnail, frequency and screen-band fields onto
		 * the item and publish a copy; rows for cameras not in the list are ignored.
		 */
		@Override
		public void onDbInsert(DbXmDevice insertedDev) {
			applyDbDevice(insertedDev);
			CameraItem dev = findDevice(insertedDev.getCameraId());
			if (dev != null) {
				AppLog.log("AAAAA ====mynotifyObservers====27");
				notifyDeviceChanged(SerialUtils.deepCopy(dev));
			}
		}

		@Override
		public void onDbUpdate(DbXmDevice updatedDev) {
			applyDbDevice(updatedDev);
			CameraItem dev = findDevice(updatedDev.getCameraId());
			if (dev != null) {
				AppLog.log("AAAAA ====mynotifyObservers====28");
				notifyDeviceChanged(SerialUtils.deepCopy(dev));
			}
		}

	}
	
	/**
	 * Marks the device's upgrade as timed out once tickLimit ticks have passed.
	 */
	private class UpgradeWaitTimer extends RepeatTimer
	{
		/**
		 * Counts ticks since scheduling; each tick compares it with the outer tickLimit.
		 */
		int tickCount;
		int targetCameraId;
		/**
		 * Keeps the timeout notification to one, although the timer keeps ticking and re-marking
		 * the item until it is stopped.
		 */
		boolean notified;
		
		public UpgradeWaitTimer() 
		{
			super(true);
		}
		
		@Override
		public void onTimer() 
		{
			tickCount ++;
			if(tickCount >= tickLimit)
			{
				// The item is looked up on every tick past the limit, so a camera removed in the
				// meantime is skipped.
				CameraItem dev=findDevice(targetCameraId);
				if(dev!=null)
					dev.setUpgradeTimeout(true);
				if(!notified)
				{
					//刷新
					AppLog.log("AAAAA ====mynotifyObservers====9");
					notifyChanged();
					notified = true;
				}
			}
		}
		
		public void setTargetCamera(int cameraId)
		{
			targetCameraId = cameraId;
		}
	}
	
	/**
	 * Handles the local start-upgrading broadcast. It sets the item's upgrading flag from the
	 * camera_is_upgrading extra, then replaces any wait timer for that camera with a new one. The
	 * timer is started even when the camera is not in the list.
	 */
	private class UpgradeReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("com.pelrelio.camera.start.upgrading"))
			{
				int cameraId=intent.getIntExtra("device_camera_id",0);
				boolean isUpgrading=intent.getBooleanExtra("camera_is_upgrading",false);
				CameraItem dev=findDevice(cameraId);
				if(dev!=null)
				{
					dev.setUpgrading(isUpgrading);
					//刷新程序
					AppLog.log("AAAAA ====mynotifyObservers====1");
					notifyChanged();
				}
				if(upgradeTimers.get(cameraId)!=null)
				{
					upgradeTimers.get(cameraId).stop();
					upgradeTimers.remove(cameraId);
				}
				UpgradeWaitTimer upgradeTimer=new UpgradeWaitTimer();
				upgradeTimer.setTargetCamera(cameraId);
				upgradeTimers.put(cameraId,upgradeTimer);
				upgradeTimer.scheduleRepeating(1000, true);
			}
		}
	}
	
	/**
	 * Any connection change, up or down, re-runs the online checks and re-sorts; checkOnline
	 * returns early while disconnected.
	 */
	private class ConnectStateListener implements OnXmMgrConnectStateChangeListener {
		@Override
		public void onChange(boolean connect) {
			sortAndCheckOnline();
		}
	}
	
	
	/**
	 * On success it clears the offered version and both upgrade flags, broadcasts
	 * camera_upgrading_result true and resets the camera's info cache states. On failure it clears
	 * the flags, broadcasts false and shows a toast. Both stop and remove the wait timer, but only
	 * for a camera in the list.
	 */
	private class UpgradeListener implements XmSysEvent.OnInviteUpAckListener {

		@Override
		public void onUpgradeSuccess(int cameraId) {
			CameraItem dev=findDevice(cameraId);
			if(dev!=null)
			{
				// 去掉新版本固件信息
				dev.setNewVersion(null);
				dev.setUpgrading(false);
				dev.setUpgradeTimeout(false);
				AppLog.log("AAAAA ====mynotifyObservers====2");
				notifyChanged();
				Intent localIntent = new Intent();
				localIntent.putExtra("camera_upgrading_result", true);
				localIntent.setAction("com.pelrelio.camera.upgrade_result");
				context.sendBroadcast(localIntent);
				if(xmSystem!=null){
					IXmInfoManager infoMgr = xmSystem.xmGetInfoManager(cameraId);
					if(infoMgr!=null)
						infoMgr.xmResetCacheStates();
				}
				if(upgradeTimers.get(cameraId)!=null)
				{
					upgradeTimers.get(cameraId).stop();
					upgradeTimers.remove(cameraId);
				}
			}
		}

		@Override
		public void onUpgradeFailed(int cameraId, int errcode) {
			CameraItem dev=findDevice(cameraId);
			if(dev!=null)
			{
				dev.setUpgrading(false);
				dev.setUpgradeTimeout(false);
				AppLog.log("AAAAA ====mynotifyObservers====3");
				notifyChanged();
				Intent localIntent = new Intent();
				localIntent.putExtra("camera_upgrading_result", false);
				localIntent.setAction("com.pelrelio.camera.upgrade_result");
				context.sendBroadcast(localIntent);
				ToastUtil.show(context.getApplicationContext(), R.string.upgrade_failure);
				if(upgradeTimers.get(cameraId)!=null)
				{
					upgradeTimers.get(cameraId).stop();
					upgradeTimers.remove(cameraId);
				}
			}
		}

		@Override
		public void onUpgradeProgress(int cameraId,int progress) {
		}

	}

	/**
	 * Only sets the offline mark; the online flag and sort order stay as they were.
	 */
	@Override
	public void onCameraOffline(int cameraId){
		CameraItem dev=findDevice(cameraId);
		if(dev==null)
			return;
		dev.setOfflineMarked(true);
		AppLog.log("AAAAA ====mynotifyObservers====7");
		notifyChanged();
	}

	/**
	 * Records the last active time and clears the online flag. The online-state handler then keeps
	 * the camera offline for 120000 ms after that time. The list is re-sorted so the item moves
	 * into the offline group.
	 */
	@Override
	public void updateUseFreq(int cameraId, long lastActiveTime){
		CameraItem dev=findDevice(cameraId);
		if(dev!=null)
		{
			dev.setLastActiveTime(lastActiveTime);
			dev.setOnline(false);
		}
		if (comparator == null) {
			comparator = new DeviceComparator();
		}
		synchronized (LOCK) {
			Collections.sort(devices,comparator);
		}
		AppLog.log("AAAAA ====mynotifyObservers====8");
		notifyChanged();
	}

	@Override
	public void refresh() {
		refreshDevices();
	}

	/**
	 * Looks the item up by uuid and returns it through SerialUtils.deepCopy; returns null while no
	 * list exists.
	 */
	@Override
	public CameraItem findDevice(String uuid) {
		if (devices == null)
			return null;
		return SerialUtils.deepCopy(findByUuid(uuid));
	}

	/**
	 * Drops items the system no longer knows by camera id, then returns the rest through
	 * SerialUtils.deepCopy, or an empty list when none exist yet. Example: for ids [1,2,3] with 2
	 * unknown, index 1 is removed and i steps back, so id 3, now at index 1, is checked next.
	 */
	@Override
	public List<CameraItem> getDevices() {
		synchronized (LOCK) {
			if (devices != null) {
				for (int i = 0; i < devices.size(); i++) {
					CameraItem fd = devices.get(i);
					
					if (XmSystemImpl.getInstance().xmFindDevice(fd.getDevice().getmCameraId()) == null) {
						devices.remove(i);
						i--;
						AppLog.log("!!!!monitor has a dev but not found in system:{} !!!!!",fd.getDevice().getmCameraId());
					}
				}
				return SerialUtils.deepCopy(devices);
			} else {
				return new ArrayList<CameraItem>();
			}
		}
	}

	/**
	 * Returns the live item; the public findDevice(String) wraps it in a copy.
	 */
	private CameraItem findByUuid(String uuid) {
		synchronized (LOCK) {
			for (CameraItem device : devices) {
				if (device.getDevice().getmUuid().equals(uuid)) {
					return device;
				}
			}
			return null;
		}
	}

	/**
	 * Returns a copy by camera id; the alarm listener register and unregister methods use it to
	 * test whether the camera is still listed.
	 */
	@Override
	public CameraItem getDeviceByCameraId(int cameraId) {
		if (devices == null)
			return null;
		return SerialUtils.deepCopy(findDevice(cameraId));
	}

	/**
	 * Clears every online flag without re-sorting, and notifies while still holding LOCK.
	 */
	@Override
	public void markAllOffline(){
		synchronized (LOCK) {
			if (devices != null) {
				for (CameraItem device : devices) {
					device.setOnline(false);
				}
				AppLog.log("AAAAA ====mynotifyObservers====25");
				notifyChanged();
			}
		}
	}

	/**
	 * An invite carrying a non-empty software version marks that version as available on the item;
	 * empty versions and unknown cameras are ignored.
	 */
	private class InviteListener implements XmSysEvent.OnInviteListener {

		@Override
		public void onInvite(XmInvite notifyInfo) {
			LogUtil.error("XmDeviceMonitor", "---onInvite-- " + notifyInfo.getmDeviceId() + " version:" + notifyInfo.getmSoftwareVersion());
			CameraItem device = findDevice(notifyInfo.getmDeviceId());
			if (device != null) {
				if (!TextUtils.isEmpty(notifyInfo.getmSoftwareVersion())) {
					device.setNewVersion(notifyInfo.getmSoftwareVersion());
					AppLog.log("AAAAA ====mynotifyObservers====4");
					notifyChanged();
				}
			}
		}
	}

	/**
	 * Full reload: alarm cache listeners come off first. A disconnected manager is asked to sign
	 * in, and the reload is issued without waiting for that result. On success, items are rebuilt
	 * from the database and merged with runtime state, then sorted, re-registered and notified.
	 * Error code 1200 or 1202 sends the refresh-failed notice. Other errors keep the old list but
	 * still re-check, sort and re-register.
	 */
	@Override
	public void refreshDevices() {
		lastRefreshTime = System.currentTimeMillis();
		LogUtil.error("AAAAAEEEEE","=====refresh=====old"+LogUtil.getCallerInfo());
		unregisterAllAlarmListeners();
		if (!xmSystem.isXmMgrConnected()) {
			xmSystem.xmMgrSignin(new OnXmSimpleListener() {
				@Override
				public void onSuc() {
				}

				@Override
				public void onErr(XmErrInfo xmErrInfo) {
				}
			});
		}
		xmSystem.xmRefreshDeviceList(new OnXmListener<List<XmDevice>>() {
			@Override
			public void onErr(XmErrInfo xmErrInfo) {
				LogUtil.debug("AAAAAEEEEE","xmRefreshDeviceList=====err"+xmErrInfo.errCode);
				if (xmErrInfo.errCode == 1200 || xmErrInfo.errCode == 1202) {
					notifyRefreshFailed();
				}
				else {
					if (devices != null) {
						sortAndCheckOnline();
						registerAllAlarmListeners();
					}
				}
			}

			@Override
			public void onSuc(List<XmDevice> xmDevices) {
				LogUtil.debug("AAAAAEEEEE","xmRefreshDeviceList=====suc");
				for(XmDevice device:xmDevices)
					LogUtil.debug("AAAAAAAAA","uuid:"+device.getmUuid());
				replaceDevices(buildDeviceList(context, xmDevices));
				sortAndCheckOnline();
				registerAllAlarmListeners();
				AppLog.log("AAAAA ====mynotifyObservers====23");
				notifyChanged();
			}
		});
	}

	/**
	 * Periodic check that falls back to refreshDevices when no list exists or the camera ids
	 * differ. Otherwise it only re-checks online states, re-sorts and re-registers the alarm
	 * listeners. Errors follow the same split as refreshDevices.
	 */
	@Override
	public void refreshBrief() {
		unregisterAllAlarmListeners();
		if (!xmSystem.isXmMgrConnected()) {
			xmSystem.xmMgrSignin(new OnXmSimpleListener() {
				@Override
				public void onSuc() {
				}

				@Override
				public void onErr(XmErrInfo xmErrInfo) {
				}
			});
		}
		xmSystem.xmRefreshDeviceListBrief(xmSystem.xmGetCurAccount().getmUsername(), new OnXmListener<List<XmDeviceBriefInfo>>() {
			@Override
			public void onErr(XmErrInfo xmErrInfo) {
				lastRefreshTime = System.currentTimeMillis();
				if (xmErrInfo.errCode == 1200 || xmErrInfo.errCode == 1202) {
					notifyRefreshFailed();
				} else {
					if (devices != null) {
						sortAndCheckOnline();
						registerAllAlarmListeners();
					}
				}
			}

			@Override
			public void onSuc(List<XmDeviceBriefInfo> list) {
				if (devices == null){
					refreshDevices();
					return;
				}
				if(list == null)
					return;
				LogUtil.debug("AAAAAAAAAA","xmRefreshDeviceListBrief infos.size,mDevs.size:"+list.size()+","+devices.size());
				// The match test first requires equal sizes, then counts the (brief, item) pairs
				// that share a camera id. Example: items 1,2,3 and brief 1,2,4 have size 3 but
				// count 2, so a full refresh runs.
				if(list.size() != devices.size()){
					refreshDevices();
					return;
				}

				int count = 0;
				for (int i = 0; i < list.size(); i++){
					for(CameraItem dev:devices)
					{
						if (list.get(i).getmCameraId() == dev.getDevice().getmCameraId()){
							count ++;
						}
					}
				}
				if(count != list.size()){
					refreshDevices();
					return;
				}

				// Stamped here only on a match; a mismatch leaves the stamp to refreshDevices.
				lastRefreshTime = System.currentTimeMillis();
				sortAndCheckOnline();
				registerAllAlarmListeners();
			}
		});
	}

	/**
	 * Public entry to an alarm-state read, starting at retry count 0.
	 */
	@Override
	public void onFlagsChanged(final int cameraId, final ErrorHandler errHandler, boolean ignoreCache, final boolean force) {
		refreshDeviceIfStale(cameraId, errHandler, ignoreCache, force, 0);
	}

	/**
	 * Writes the alarm switch. The camera's cache listener is removed first, and each write-result
	 * callback registers it again. The FireSmart version check sends capable cameras to
	 * pushAlarmSwitch and the rest to applyAlarmSwitch, which may fall further to setAlarmState.
	 */
	@Override
	public void onCallbackChanged(final int cameraId, final boolean enable, final ErrorHandler errHandler) {
		if (stopped) {
			return;
		}
		unregisterAlarmListener(cameraId);
		CameraItem device = findDevice(cameraId);
		if (device == null) {
			return;
		}
		final IXmInfoManager infoMgr = xmSystem.xmGetInfoManager(cameraId);
		infoMgr.xmCheckIsValidFeatureVersion(XmVersionFeature.Version_FireSmart, new OnXmListener<Boolean>() {
			@Override
			public void onErr(XmErrInfo errInfo) {
				ToastUtil.show(context, R.string.operate_err);
			}

			@Override
			public void onSuc(Boolean aBoolean) {
				if (aBoolean) {
					pushAlarmSwitch(cameraId, enable, errHandler);
				} else {
					applyAlarmSwitch(cameraId, enable, errHandler);
				}
			}
		});
	}

	/**
	 * Set by onDestroy and not reset by onInit; it blocks alarm reads and writes from then on.
	 */
	private boolean stopped = false;
	/**
	 * Stamped by refreshDevices, by a failed brief refresh and by a matching one.
	 */
	private long lastRefreshTime = 0;
	
	
	/**
	 * Returns the live item, not a copy; the alarm and event paths mutate it and publish a copy
	 * afterwards.
	 */
	public CameraItem findDevice(final int cameraId) {
		synchronized (LOCK) {
			for (CameraItem device : devices) {
				if (device.getDevice().getmCameraId() == cameraId) {
					return device;
				}
			}
			return null;
		}
	}
	
	/**
	 * Registers cacheStateListener for the AlarmSwitch cache only when the camera is still listed
	 * and has an info manager.
	 */
	private void registerAlarmListener(final int cameraId) {
		CameraItem item = getDeviceByCameraId(cameraId);
		if (item != null) {
			IXmInfoManager infoMgr = xmSystem.xmGetInfoManager(item.getDevice().getmCameraId());
			if (infoMgr != null) {
				infoMgr.xmRegisterCacheStateChangeListener(XmInfoCacheState.AlarmSwitch, cacheStateListener);
			}
		}
	}
	
	private void unregisterAlarmListener(final int cameraId) {
		CameraItem item = getDeviceByCameraId(cameraId);
		if (item != null && xmSystem != null) {
			IXmInfoManager infoMgr = xmSystem.xmGetInfoManager(item.getDevice().getmCameraId());
			if (infoMgr != null) {
				infoMgr.xmUnregisterCacheStateChangeListener(XmInfoCacheState.AlarmSwitch, cacheStateListener);
			}
		}
	}

	/**
	 * Forces an alarm read for the camera in the cameraId extra; 0, the default when the extra is
	 * absent, is ignored.
	 */
	private BroadcastReceiver alarmSwitchReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int cameraId = intent.getIntExtra("cameraId", 0);
			LogUtil.error("AlarmSwitchOnChange", "onReceive cameraId:"+cameraId);
			if (cameraId != 0){
				onFlagsChanged(cameraId, null, false, true);
			}
		}
	};

	/**
	 * Walks the list under LOCK; the nested getDeviceByCameraId takes LOCK again, which works
	 * because Java monitors are reentrant.
	 */
	private void registerAllAlarmListeners() {
		synchronized (LOCK) {
			if (devices == null || xmSystem == null) {
				return;
			}
			for (CameraItem device : devices) {
				registerAlarmListener(device.getDevice().getmCameraId());
			}
		}
	}
	
	private void unregisterAllAlarmListeners() {
		synchronized (LOCK) {
			if (devices == null) {
				return;
			}
			for (CameraItem device : devices) {
				unregisterAlarmListener(device.getDevice().getmCameraId());
			}
		}
	}

	/**
	 * Single-value read, for cameras that fail both version checks. A non-zero state maps to 0 and
	 * zero to 1, the same encoding as the mode-array reads, and errors follow the same retry rule.
	 */
	private void refreshAlarmState(final int cameraId, final ErrorHandler errHandler, boolean ignoreCache, final boolean force, final int retryCount) {
		final CameraItem device = findDevice(cameraId);
		IXmInfoManager infoMgr = xmSystem.xmGetInfoManager(cameraId);
		infoMgr.xmGetAlarmSwitchState(new OnXmListener<XmAlarmInfo>() {
			@Override
			public void onErr(XmErrInfo xmErrInfo) {
				LogUtil.error("AlarmState","##refreshAlarmState onErr cameraId:"+cameraId+" errcode:"+xmErrInfo.errCode);
				device.setAlarmState(-1);
				notifyDeviceChanged(SerialUtils.deepCopy(device));
				if (errHandler != null) {
					errHandler.onError((int) xmErrInfo.errId, (int) xmErrInfo.errCode);
				}
				if (device.isOnline()) {
					if (retryCount < 2) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								refreshDeviceIfStale(cameraId, null, false, force, retryCount + 1);
							}
						}, 3000);
					}
				}
			}

			@Override
			public void onSuc(XmAlarmInfo xmAlarmInfo) {
				handleAlarmInfo(xmAlarmInfo);
			}

			public void handleAlarmInfo(XmAlarmInfo alarmInfo){
				if (alarmInfo == null) {
					device.setAlarmState(-1);
				} else {
					if (alarmInfo.getState() != 0) {
						device.setAlarmState(0);
					} else {
						device.setAlarmState(1);
					}
					device.setAlarmRefreshTime(System.currentTimeMillis());
				}
				notifyDeviceChanged(SerialUtils.deepCopy(device));
			}
		});
	}

	/**
	 * Single-value write, for cameras that fail both version checks. Enable is sent as 1 and
	 * disable as 0, and the result handling matches pushAlarmSwitch, including re-registering the
	 * cache listener.
	 */
	private void setAlarmState(final int cameraId, final boolean enable, final ErrorHandler errHandler) {
		final CameraItem device = findDevice(cameraId);
		final IXmInfoManager infoMgr = xmSystem.xmGetInfoManager(cameraId);
		infoMgr.xmSetAlarmSwitchState(new XmAlarmInfo(enable ? 1 : 0), new OnXmSimpleListener() {
			@Override
			public void onErr(XmErrInfo xmErrInfo) {
				LogUtil.error("AlarmState","##setAlarmState onErr cameraId:"+cameraId+" errcode:"+xmErrInfo.errCode);
				if (errHandler != null) {
					errHandler.onError((int) xmErrInfo.errId, (int) xmErrInfo.errCode);
				}
				if (xmErrInfo.errCode == 600013) {
					if (device.getAlarmState() == 0){
						device.setAlarmState(1);
					}
					ToastUtil.show(context, R.string.start_alert_failed);
					notifyDeviceChanged(SerialUtils.deepCopy(device));
				}

				registerAlarmListener(cameraId);
			}

			@Override
			public void onSuc() {
				LogUtil.error("AlarmState","##setAlarmState onSuc cameraId:"+cameraId+" toState:"+enable);
				if (enable) {
					device.setAlarmState(0);
				} else {
					device.setAlarmState(1);
				}
				ToastUtil.show(context, R.string.device_set_alarm_switch_success);
				notifyDeviceChanged(SerialUtils.deepCopy(device));
				registerAlarmListener(cameraId);
			}
		});
	}

	/**
	 * Gates every alarm read: nothing runs after onDestroy, for unknown cameras or for owner type
	 * 2. Without force, a read waits until 60000 ms have passed since the item's last alarm check
	 * time. Example: with the last check 45000 ms ago and force false there is no read; force true
	 * reads regardless.
	 */
	private void refreshDeviceIfStale(final int cameraId, final ErrorHandler errHandler, final boolean ignoreCache, final boolean force, final int retryCount) {
		if (stopped) {
			return;
		}
		final CameraItem device = findDevice(cameraId);
		if (device == null || device.getDevice().getmOwnerType() == 2) {
			return;
		}
		if (force || System.currentTimeMillis() - device.getLastAlarmCheckTime() >= 60000) {
			final IXmInfoManager infoMgr = xmSystem.xmGetInfoManager(cameraId);
			// ignoreCache clears only the AlarmSwitch cache state, before the version check runs.
			if (ignoreCache) {
				infoMgr.xmResetCacheState(XmInfoCacheState.AlarmSwitch);
			}

			infoMgr.xmCheckIsValidFeatureVersion(XmVersionFeature.Version_FireSmart, new OnXmListener<Boolean>() {
				@Override
				public void onErr(XmErrInfo errInfo) {
					device.setAlarmState(-1);
					notifyDeviceChanged(SerialUtils.deepCopy(device));
					if (errHandler != null) {
						errHandler.onError((int) errInfo.errId, (int) errInfo.errCode);
					}
				}

				@Override
				public void onSuc(Boolean aBoolean) {
					// Cameras with the FireSmart version read the mode array directly; the others
					// go through the PTZGuardAndAp check in setAlarmSwitchByVersion.
					if (aBoolean) {
						fetchAlarmSwitch(cameraId, errHandler, ignoreCache, force, retryCount);
					} else {
						setAlarmSwitchByVersion(cameraId, errHandler, ignoreCache, force, retryCount);
					}
				}
			});
		}
	}

	/**
	 * Public form of the delete handling: it removes the thumbnail file and the item, notifies and
	 * calls unregisterAlarmListener, as onDeviceDeleted does.
	 */
	public void deleteDevice(int cameraId)
	{
		File targetJpg;
		targetJpg = new File(CloudPathUtil.getDevicePath(xmSystem.xmGetCurAccount().getmUsername(), cameraId)
				+ File.separator + cameraId + ".jpg");
		if (targetJpg.exists()) {
			targetJpg.delete();
		}

		AppLog.log("XmDeviceMonitor----------onDelete---{}", cameraId);
		CameraItem dev = findDevice(cameraId);
		if (dev != null) {
			synchronized (LOCK) {
				devices.remove(dev);
			}
			AppLog.log("AAAAA ====mynotifyObservers====6");
			notifyChanged();
			AppLog.log("XmDeviceMonitor----------onDelete---notify");
		}
		unregisterAlarmListener(cameraId);
	}

	/**
	 * No-argument notification for list-wide changes such as membership, order and upgrade flags.
	 */
	public synchronized   void notifyChanged() {
		LogUtil.debug("AAAAAEEEEEE", "====mynotifyObservers====1 "+LogUtil.getCallerInfo());
		setChanged();
		notifyObservers();
	}
	
	/**
	 * Orders online items before offline ones, and within a group by name with an English
	 * collator, so letters decide before case. Example: online Garage sorts before offline Attic,
	 * and among online items Attic sorts before garage.
	 */
	private class DeviceComparator implements Comparator {
		private RuleBasedCollator collator = null;
		public DeviceComparator() {
			collator = (RuleBasedCollator) Collator.getInstance(Locale.ENGLISH);
		}
		@Override
		public int compare(Object lhs, Object rhs) {
			CameraItem o1 = (CameraItem) lhs;
			CameraItem o2 = (CameraItem) rhs;
			CollationKey e1 = collator.getCollationKey(o1.getDevice().getmName());
			CollationKey e2 = collator.getCollationKey(o2.getDevice().getmName());
			if (!o1.isOnline() && o2.isOnline()) {
				return 1;
			} else if (o1.isOnline() && !o2.isOnline()) {
				return -1;
			} else if ((o1.isOnline() && o2.isOnline()) || (!o1.isOnline() && !o1.isOnline())) {
				return collator.compare(e1.getSourceString(), e2.getSourceString());
			} else {
				return 0;
			}

		}
	}

	/**
	 * Reports the started flag, true between onInit and onDestroy.
	 */
	@Override
	public boolean isActive() {
		return started;
	}

	/**
	 * Carries one device and its attempt counter through checkOnline's reposted retries; each
	 * sortAndCheckOnline pass and each add event starts a fresh counter.
	 */
	private class RetryState {
		XmDevice device;
		int retryCount;

		RetryState(XmDevice device) {
			this.device = device;
		}
	}
}
