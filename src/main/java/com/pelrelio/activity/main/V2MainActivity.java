/*
 * Runs the main tabbed screen after login. It builds four fragment tabs and keeps the alarm tab's
 * badge in step with the new-alarm database and local broadcasts. It also checks for app upgrades
 * and notices, and reacts to logout and location-change events. onCreate must first have a device
 * monitor under "TAG_DEV_MONITOR" in MonitorManager, then a DAO and an injected tab host, before
 * it registers receivers, starts the version timer and builds the tabs; onDestroy undoes the
 * receivers, timer and sound. Worker threads and SDK callbacks hand their results back through
 * uiHandler posts or MainHandler message codes, which pick the dialog to show or reopen the login
 * screen.
 */
package com.pelrelio.activity.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelrelio.R;
import com.pelrelio.activity.login.LoginActivity;
import com.pelrelio.activity.login.V2SpalshActivity;
import com.pelrelio.activity.more.ActivityAbout;
import com.pelrelio.activity.play.V2DevicePlayActivity;
import com.pelrelio.base.CommonConstants;
import com.pelrelio.base.InitStatus;
import com.pelrelio.base.LoginStatus;
import com.pelrelio.model.CameraItem;
import com.pelrelio.db.DaoManager;
import com.pelrelio.db.dao.idao.IAccountDao;
import com.pelrelio.db.dao.idao.INewAlarmDao;
import com.pelrelio.db.model.DbXmAccount;
import com.pelrelio.db.model.DbXmAlarm;
import com.pelrelio.db.model.DbXmNewAlarm;
import com.pelrelio.monitor.IDeviceMonitor;
import com.pelrelio.monitor.LocalDeviceMonitor;
import com.pelrelio.monitor.MonitorBase;
import com.pelrelio.monitor.MonitorManager;
import com.pelrelio.monitor.PausableMonitor;
import com.pelrelio.monitor.RemoteDeviceMonitor;
import com.pelrelio.myutil.BuildUtils;
import com.pelrelio.myutil.TimeUtils;
import com.pelrelio.myutil.log.AppLog;
import com.pelrelio.myutil.permission.PermissionCallback;
import com.pelrelio.myutil.permission.PermissionHelper;
import com.pelrelio.myutil.storage.StorageUtil;
import com.pelrelio.notice.AppNoticeManager;
import com.pelrelio.notice.AppNoticeManagerFactory;
import com.pelrelio.service.XmInitMsgService;
import com.pelrelio.service.XmMgrServerConnectService;
import com.pelrelio.widget.count.AlarmCountIv;
import com.pelrelio.widget.dialog.CancelCallback;
import com.pelrelio.widget.dialog.ConfirmListener;
import com.pelrelio.widget.dialog.MessageDialog;
import com.pelrelio.widget.tabfragment.PwFragmentTabHost;
import com.nordaren.core.event.XmSysEvent;
import com.nordaren.core.model.XmAccount;
import com.nordaren.core.model.XmAppVersion;
import com.nordaren.core.model.XmDevice;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.model.XmMgrBaseConnect;
import com.nordaren.core.sysInterface.OnXmListener;
import com.nordaren.core.sysInterface.OnXmSimpleListener;
import com.nordaren.utils.AppUtils;
import com.nordaren.utils.SoundUtil;
import com.nordaren.core.util.StringUtil;
import com.nordaren.utils.ToastUtil;
import com.nordaren.utils.handler.WeakHandler;
import com.nordaren.utils.log.LogUtil;
import com.nordaren.utils.timer.RepeatTimer;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

@ContentView(R.layout.activity_v2_main)
public class V2MainActivity extends MgrConnectFocusActivity implements VoidCallback,
        INewAlarmDao.OnDataDeletedListener, PermissionCallback {

    /**
     * Static, so it is shared by every instance of this screen; it is replaced each time the
     * position dialog is built and set to null in onDestroy.
     */
    private static MessageDialog positionDialog;
    private AlarmCountIv alarmCountView;
    /**
     * Holds the start and end times for counting alarms. It stays null when TimeUtils fails to
     * parse, and refreshAlarmCount then skips counting, so the badge never changes.
     */
    private long[] alarmTimeRange;
    /**
     * Created in onCreate only after both account checks pass; it turns codes 0 to 3 into upgrade
     * dialogs, notice dialogs or a return to login.
     */
    private MainHandler handler;
    private MessageDialog callDialog;
    private AppNoticeManager noticeManager;
    private RepeatTimer upgradeChecking_timer;
    private MessageDialog upgradeDialog;
    /**
     * Set by TabChangeListener the first time the alarm tab is shown and its fragment implements
     * BooleanCallback; until then, new-alarm calls to it are skipped.
     */
    private BooleanCallback alarmFragment;
    @ViewInject(android.R.id.tabhost)
    private PwFragmentTabHost tabHost;
    private TabWidget tabWidget;
    private NewAlarmReceiver newAlarmReceiver;
    private AlarmActionReceiver alarmActionReceiver;
    private LocationChangeReceiver locationChangeReceiver;
    private INewAlarmDao newAlarmDao;
    /**
     * Set by the first startVersionCheck so the upgrade timer is started at most once for this
     * instance.
     */
    private boolean versionCheckStarted = false;
    /**
     * The tab ids are decoded back to indexes with Integer.decode in TabChangeListener, so each
     * must stay the numeric string of its position in the icon and name arrays.
     */
    private final String[] tabTags = {"0", "1", "2", "3"};
    /**
     * Indexed by tab position; updateTabStyle always sets these off icons and marks the selected
     * tab by tint colour alone.
     */
    private final int[] tabIconsOff = {R.drawable.mycamera_off, R.drawable.ablum_off, R.drawable.alarm_off,
            R.drawable.setting_off};
    private final int[] tabIconsOn = {R.drawable.mycamera_on, R.drawable.ablum_on, R.drawable.alarm_on,
            R.drawable.setting_on};
    /**
     * String resources for the tab labels, in the same order as the tags and icons.
     */
    private final int[] tabNames = {R.string.my_camera, R.string.ablum, R.string.alarm, R.string.setting};

    /**
     * Called by the SDK's event distributor when the session is logged out. It drops the cached
     * monitors at once, then on the UI thread turns off auto-login, blanks the saved password and
     * replaces this screen with the login screen, which is flagged as coming from a relocation.
     */
    private XmSysEvent.LogoutedListener logoutListener = new XmSysEvent.LogoutedListener() {

        @Override
        public void onLogouted(String sdCode, String cause) {
            // Removing the monitors here makes every later MonitorManager.get for these tags
            // return null, and the callers in this class return early on null.
            MonitorManager.remove("TAG_DEV_MONITOR");
            MonitorManager.remove("TAG_Media_MONITOR");
            V2MainActivity.this.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    LogUtil.info("ActivityLife", "--------relocate---onLogouted---------");
                    SharedPreferences sharedPreferences = V2MainActivity.this.getSharedPreferences("SHAREDPERENCES_NAME",
                            0);
                    // commit() writes synchronously, so auto-login is already off when
                    // LoginActivity starts.
                    sharedPreferences.edit().putBoolean(CommonConstants.KEY_AUTO_LOGIN, false).commit();
                    V2MainActivity.this.clearSavedPassword(sharedPreferences);
                    Intent intent = new Intent();
                    intent.setClass(V2MainActivity.this, LoginActivity.class);
                    intent.putExtra(CommonConstants.EXTRA_FROM_RELOCATE, true);
                    V2MainActivity.this.startActivity(intent);
                    V2MainActivity.this.finish();
                    V2MainActivity.this.finishAnim();
                }
            });
        }
    };

    // set after the first back press; a second press within the timeout exits the app
    private boolean exitPending = false;

    /**
     * Started for 2500 ms by onKeyUp; when it fires it disarms the pending exit, so a later back
     * press only shows the warning again.
     */
    RepeatTimer exitTimer = new RepeatTimer(false) {
        @Override
        public void onTimeout() {
            V2MainActivity.this.exitPending = false;
        }
    };

    /**
     * On ParseException the field keeps its old value, which is null on first use.
     */
    private void initAlarmTimeRange() {
        try {
            alarmTimeRange = TimeUtils.getAlarmTimeRange();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs newAlarmDao to be set first, because the last step registers this activity for delete
     * events on it; onCreate calls it right after DaoManager supplies the DAO. The three receivers
     * listen for local broadcasts of location changes, new alarms and alarm actions.
     */
    private void registerReceivers() {
        locationChangeReceiver = new LocationChangeReceiver();
        newAlarmReceiver = new NewAlarmReceiver();
        alarmActionReceiver = new AlarmActionReceiver();
        IntentFilter filter = new IntentFilter("LOCATION_CHANGE_ACTION");
        BuildUtils.registerLocalReceiver(this, locationChangeReceiver, filter);
        IntentFilter filter1 = new IntentFilter("com.xm.NewAlarmAction");
        BuildUtils.registerLocalReceiver(this, newAlarmReceiver, filter1);
        IntentFilter filter2 = new IntentFilter("com.xm.XmAlarmAction");
        BuildUtils.registerLocalReceiver(this, alarmActionReceiver, filter2);
        xmSystem.xmGetSysEventDistributor().registerOnLogoutedListener(logoutListener);
        newAlarmDao.registerOnDataDeleteListener(this);
    }

    /**
     * Each field is checked for null first, because onCreate can return before registerReceivers
     * runs. Exceptions from unregistering are ignored so that the rest of the teardown still runs.
     */
    private void unregisterReceivers() {
        NewAlarmReceiver newAlarmReceiver = this.newAlarmReceiver;
        if (newAlarmReceiver != null) {
            try {
                unregisterReceiver(newAlarmReceiver);
            } catch (Exception e) {}
        }
        LocationChangeReceiver locationChangeReceiver = this.locationChangeReceiver;
        if (locationChangeReceiver != null) {
            try {
                unregisterReceiver(locationChangeReceiver);
            } catch (Exception e) {}
        }
        AlarmActionReceiver alarmActionReceiver = this.alarmActionReceiver;
        if (alarmActionReceiver != null) {
            unregisterReceiver(alarmActionReceiver);
            try {
                unregisterReceiver(this.alarmActionReceiver);
            } catch (Exception e) {}
        }
        try {
            xmSystem.xmGetSysEventDistributor().unregisterOnLogoutedListener(logoutListener);
        } catch (Exception e) {}
        INewAlarmDao newAlarmDao = this.newAlarmDao;
        if (newAlarmDao != null) {
            // Stops delete events from calling refreshAlarmCount after this screen is gone.
            newAlarmDao.unregisterOnDataDeleteListener(this);
        }
    }

    /**
     * Counts on a worker thread the alarms inside alarmTimeRange for the current user whose camera
     * is known to the device monitor and has an owner type other than 1. It then posts the count
     * to the badge on the UI thread. For example, five stored alarms with two from unknown cameras
     * show "3"; an empty or null list hides the badge.
     */
    private void refreshAlarmCount() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (V2MainActivity.this.alarmCountView == null) {
                    return;
                }
                XmAccount account = V2MainActivity.this.xmSystem.xmGetCurAccount();
                if (account != null && V2MainActivity.this.alarmTimeRange != null
                        && V2MainActivity.this.alarmTimeRange.length >= 2) {
                    INewAlarmDao dao = V2MainActivity.this.newAlarmDao;
                    int userId = account.getmUserId();
                    long[] range = V2MainActivity.this.alarmTimeRange;
                    int i = 0;
                    // Both range bounds are cast to int before the DAO query.
                    final List alarms = dao.queryAllByTime(userId, (int) range[0],
                            (int) V2MainActivity.this.alarmTimeRange[1]);
                    if (alarms != null) {
                        IDeviceMonitor monitor = (IDeviceMonitor) MonitorManager.get("TAG_DEV_MONITOR");
                        // Without a monitor the method returns before posting, so the badge keeps
                        // its previous value.
                        if (monitor == null) {
                            return;
                        }
                        // drop alarms of unknown cameras and of cameras with owner type 1
                        int size = alarms.size();
                        // i only advances past kept entries, because remove(i) shifts the next
                        // entry into slot i. Trace for [A kept, B dropped, C kept]: i goes 0 to 1,
                        // B is removed and size becomes 2, C now sits at 1 and is kept, and i
                        // becomes 2, so the loop ends.
                        while (i < size) {
                            CameraItem item = monitor.getCamera(((DbXmNewAlarm) alarms.get(i)).getCameraId());
                            if (item != null && item.getDevice().getmOwnerType() != 1) {
                                i++;
                                continue;
                            }
                            alarms.remove(i);
                            size--;
                        }
                    }
                    V2MainActivity.this.uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            List list = alarms;
                            if (list != null && list.size() != 0) {
                                V2MainActivity.this.alarmCountView.setVisibility(View.VISIBLE);
                                V2MainActivity.this.alarmCountView.setText("" + alarms.size());
                            } else {
                                V2MainActivity.this.alarmCountView.setVisibility(View.INVISIBLE);
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Asks the SDK to relocate to the country saved under "keyCountryPolitical". Success sends
     * code 3 to MainHandler, which reopens the login screen, and an error shows the SDK error. If
     * the call returns false, no callback is expected, so the loading indicator is hidden straight
     * away.
     */
    private void relocateCountry() {
        showLoading();
        String country = getSpString("keyCountryPolitical", "");
        if (!xmSystem.xmReLocateCountry(country, new OnXmListener() {
            public void onRelocated(String result) {
                V2MainActivity.this.hideLoading();
                V2MainActivity.this.handler.sendEmptyMessage(3);
            }

            @Override
            public void onErr(XmErrInfo info) {
                V2MainActivity.this.showError(info.errId, info.errCode);
                V2MainActivity.this.hideLoading();
            }

            @Override
            public void onSuc(Object result) {
                onRelocated((String) result);
            }
        })) {
            hideLoading();
        }
    }

    /**
     * A push marker "xgpush" in the "INTENT_KEY_PUSH" preferences switches to the alarm tab at
     * index 2 and tells the alarm fragment, if one is known, with a false flag. The marker is then
     * cleared, so the jump happens once per push.
     */
    private void checkPushJump() {
        if (getSharedPreferences("INTENT_KEY_PUSH", 0).getString("xgpush", "").equals("xgpush")) {
            PwFragmentTabHost tabHost = this.tabHost;
            if (tabHost != null) {
                tabHost.setCurrentTab(2);
                updateTabStyle(2);
                getSharedPreferences("INTENT_KEY_PUSH", 0).edit().putString("xgpush", null).commit();
                BooleanCallback fragment = alarmFragment;
                if (fragment != null) {
                    fragment.onNewAlarm(false);
                }
            }
        }
    }

    /**
     * Handles the "call" value of the same marker by showing the call dialog for the camera id
     * held by appManager. It is run only after the remote device list has built the monitor,
     * because showCallDialog needs that monitor to find the camera.
     */
    private void checkCallPush() {
        if (getSharedPreferences("INTENT_KEY_PUSH", 0).getString("xgpush", "").equals("call")) {
            getSharedPreferences("INTENT_KEY_PUSH", 0).edit().putString("xgpush", null).commit();
            showCallDialog(appManager.getCallCameraId());
        }
    }

    /**
     * The extra tells ActivityAbout that it was opened from this screen's upgrade dialog.
     */
    private void gotoUpgrade() {
        Intent intent = new Intent(this, ActivityAbout.class);
        intent.putExtra("Upgrade_FROM_MAIN", 1);
        startActivity(intent);
        startAnim();
    }

    /**
     * The beep plays only when the device is not muted and the "sound_play_switch" preference is
     * on, which is the default when it is unset.
     */
    private void playAlarmSound() {
        if (!AppUtils.isMuted(getAppContext()) && sp.getBoolean("sound_play_switch", true)) {
            SoundUtil.play(R.raw.alarmbeep, 500, null);
        }
    }

    /**
     * Finds the last-used account by the name stored under KEY_LAST_ACCOUNT, blanks its password
     * and saves it back; it does nothing if no such account exists.
     */
    private void clearSavedPassword(SharedPreferences preferences) {
        IAccountDao dao = DaoManager.getAccountDao(this);
        DbXmAccount account = dao.queryByName(preferences.getString(CommonConstants.KEY_LAST_ACCOUNT, null));
        if (account != null) {
            account.setPassword("");
            dao.updateAccount(account);
        }
    }

    private void restoreState(Bundle bundle) {}

    /**
     * Cameras with owner type 3 first need a manager connection to the camera's IP, TCP port and
     * id; playback starts only when that succeeds, and a toast reports a failure. Any other owner
     * type goes straight to playback.
     */
    private void openDevice(final CameraItem item) {
        if (item.getDevice().getmOwnerType() == 3) {
            XmDevice device = item.getDevice();
            XmMgrBaseConnect connect = new XmMgrBaseConnect(2, device.getmIpcIp(), device.getmIpcTcpPort(),
                    device.getmCameraId());
            showLoading();
            xmSystem.xmSetMgrConnect(connect, new OnXmSimpleListener() {
                @Override
                public void onErr(XmErrInfo info) {
                    V2MainActivity.this.hideLoading();
                    ToastUtil.show(V2MainActivity.this, R.string.communication_failed);
                }

                @Override
                public void onSuc() {
                    V2MainActivity.this.hideLoading();
                    V2MainActivity.this.startPlay(item);
                }
            });
            return;
        }
        startPlay(item);
    }

    /**
     * Maps the result onto MainHandler codes: 0 when there is notice text, which gives the titled
     * upgrade dialog, and 1 otherwise, which gives the generic upgrade tip; onFailed therefore
     * always ends in code 1.
     */
    private void sendUpgradeMessage(boolean hasMessage, NoticeInfo info) {
        Message message = handler.obtainMessage(!hasMessage ? 1 : 0);
        message.obj = info;
        handler.sendMessage(message);
    }

    /**
     * The player screen gets only the camera id, under the key "ID".
     */
    private void startPlay(CameraItem item) {
        Intent intent = new Intent(this, V2DevicePlayActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("ID", item.getDevice().getmCameraId());
        intent.putExtras(bundle);
        startActivity(intent);
        startAnim();
    }

    /**
     * With hasUpgrade the notice manager is asked about upgrades, and every outcome ends in an
     * upgrade dialog. Without it, a general notice is fetched; it is shown through code 2 only on
     * success and only when its content differs from the last one stored.
     */
    private void checkAppNotice(boolean hasUpgrade) {
        if (hasUpgrade) {
            noticeManager.checkUpgrade(new AppNoticeManager.NoticeCallback() {
                @Override
                public void onFailed() {
                    V2MainActivity.this.sendUpgradeMessage(false, null);
                }

                @Override
                public void onResult(boolean success, String title, String content) {
                    NoticeInfo info = new NoticeInfo();
                    info.title = title;
                    info.content = content;
                    V2MainActivity.this.sendUpgradeMessage(success, info);
                }
            });
        } else {
            noticeManager.checkNotice(new AppNoticeManager.NoticeCallback() {
                @Override
                public void onFailed() {}

                @Override
                public void onResult(boolean success, String title, String content) {
                    if (success) {
                        // show each notice only once
                        if (V2MainActivity.this.getSpString("APP_NOTICE_CONTENT", "").equals(content)) {
                            return;
                        }
                        // The content is stored before the message is sent, so the same notice is
                        // not shown again on later checks even if this dialog is dismissed.
                        V2MainActivity.this.putSpString("APP_NOTICE_CONTENT", content);
                        NoticeInfo info = new NoticeInfo();
                        info.title = title;
                        info.content = content;
                        Message message = V2MainActivity.this.handler.obtainMessage(2);
                        message.obj = info;
                        V2MainActivity.this.handler.sendMessage(message);
                    }
                }
            });
        }
    }

    // removes the cached snapshots of the demo devices once
    private void deleteDemoCaptures() {
        // Runs on the worker thread started in onCreate.
        int i = 0;
        // The flag is set only after the loop finishes without an exception, so a failed pass is
        // tried again on the next launch.
        if (getSpBoolean("deletedemoshakeptz", false)) {
            return;
        }
        String path = StorageUtil.getStorageRoot() + File.separator + "pelrelio/Capture/";
        try {
            File dir = new File(path);
            if (!dir.exists()) {
                return;
            }
            // If listFiles returns null, reading files.length throws; the catch below handles it
            // and the flag stays unset.
            File[] files = dir.listFiles();
            for (; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    // Each subfolder is checked for three fixed snapshot paths, and whichever of
                    // them exist are deleted.
                    File file1 = new File(files[i].getPath() + "/533725/533725.jpg");
                    if (file1.exists()) {
                        file1.delete();
                    }
                    File file2 = new File(files[i].getPath() + "/535391/535391.jpg");
                    if (file2.exists()) {
                        file2.delete();
                    }
                    File file3 = new File(files[i].getPath() + "/535394/535394.jpg");
                    if (file3.exists()) {
                        file3.delete();
                    }
                }
            }
            putSpBoolean("deletedemoshakeptz", true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gives every tab the off icon, then tints the icon and label with the primary colour for the
     * selected index and grey for all others. It assumes no more child views than the four entries
     * in tabIconsOff.
     */
    private void updateTabStyle(int selected) {
        TabWidget widget = tabHost.getTabWidget();
        for (int i = 0; i < widget.getChildCount(); i++) {
            View childAt = tabHost.getTabWidget().getChildAt(i);
            ImageView iconView = (ImageView) childAt.findViewById(R.id.tab_item_img);
            TextView nameView = (TextView) childAt.findViewById(R.id.tab_item_name);
            iconView.setImageResource(tabIconsOff[i]);
            Resources resources;
            int colorId;
            if (i == selected) {
                resources = getResources();
                colorId = R.color.color_other_icon_primary;
            } else {
                resources = getResources();
                colorId = R.color.color_primary_grey;
            }
            iconView.setColorFilter(resources.getColor(colorId));
            nameView.setTextColor(getResources().getColor(colorId));
        }
    }

    /**
     * Inflates one tab indicator. For index 2 it also keeps the badge view and starts a first
     * count, so alarmCountView exists only once initTabs has built the alarm tab.
     */
    private View createTabView(int index) {
        View view = LayoutInflater.from(this).inflate(R.layout.v2_main_tab_item, null);
        ImageView iconView = (ImageView) view.findViewById(R.id.tab_item_img);
        TextView nameView = (TextView) view.findViewById(R.id.tab_item_name);
        if (index == 2) {
            alarmCountView = (AlarmCountIv) view.findViewById(R.id.tab_item_count);
            refreshAlarmCount();
        }
        iconView.setImageResource(tabIconsOff[index]);
        nameView.setText(this.tabNames[index]);
        return view;
    }

    /**
     * The first call sets versionCheckStarted and starts the timer with a 300 ms delay; later
     * calls do not start it.
     */
    private void startVersionCheck() {
        upgradeChecking_timer = new VersionCheckTimer(this);
        if (!versionCheckStarted) {
            versionCheckStarted = true;
            upgradeChecking_timer.start(300L, false);
        }
    }

    /**
     * Only checks that the SDK reports a current account.
     */
    private boolean isLoggedIn() {
        return xmSystem.xmGetCurAccount() != null;
    }

    private void gotoSplash() {
        showActivity(V2SpalshActivity.class);
        finish();
    }

    /**
     * Shows a call request for the given camera, and returns without a dialog when the monitor or
     * the camera is missing. One non-cancelable dialog is reused: each call sets the title to this
     * camera's name and installs a new confirm listener, so confirming opens the camera from the
     * latest call.
     */
    private void showCallDialog(int cameraId) {
        IDeviceMonitor monitor = (IDeviceMonitor) MonitorManager.get("TAG_DEV_MONITOR");
        if (monitor == null) {
            return;
        }
        final CameraItem item = monitor.getCamera(cameraId);
        if (item == null) {
            return;
        }
        MessageDialog dialog = callDialog;
        MessageDialog target;
        ConfirmListener listener;
        if (dialog == null) {
            callDialog = new MessageDialog(this);
            callDialog.setCancelable(false);
            callDialog.setTitle(String.format(getString(R.string.device_name), item.getDevice().getmName()));
            callDialog.withMessage(R.string.call_request);
            target = callDialog;
            listener = new ConfirmListener() {
                @Override
                public void onConfirm() {
                    V2MainActivity.this.openDevice(item);
                }
            };
        } else {
            dialog.setTitle(String.format(getString(R.string.device_name), item.getDevice().getmName()));
            target = callDialog;
            listener = new ConfirmListener() {
                @Override
                public void onConfirm() {
                    V2MainActivity.this.openDevice(item);
                }
            };
        }
        target.withPositiveButton(R.string.record_goto_look, listener);
        callDialog.show();
    }

    /**
     * The order of addTab fixes the tab indexes (0 device list, 1 photos, 2 alarms, 3 user
     * centre), and these must match tabTags and the icon and name arrays. It relies on onCreate
     * having already checked that the current account is non-null.
     */
    private void initTabs() {
        this.tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
        tabWidget = this.tabHost.getTabWidget();
        PwFragmentTabHost host = this.tabHost;
        host.addTab(host.newTabSpec(tabTags[0]).setIndicator(createTabView(0)), V2DeviceListFragment.class, null);
        PwFragmentTabHost host1 = this.tabHost;
        host1.addTab(host1.newTabSpec(tabTags[1]).setIndicator(createTabView(1)), V2PhotoFragment.class, null);
        PwFragmentTabHost host2 = this.tabHost;
        host2.addTab(host2.newTabSpec(tabTags[2]).setIndicator(createTabView(2)), V2AlarmFragment.class, null);
        PwFragmentTabHost host3 = this.tabHost;
        host3.addTab(host3.newTabSpec(tabTags[3]).setIndicator(createTabView(3)), V2UserCenterFragment.class, null);
        this.tabHost.setOnTabChangedListener(new TabChangeListener());
        this.tabHost.setCurrentTab(0);
        updateTabStyle(0);
        // local accounts have no alarm tab
        if (xmSystem.xmGetCurAccount().isLocal()) {
            // Only the indicator is hidden; the alarm tab and its fragment are still registered.
            this.tabHost.getTabWidget().getChildAt(2).setVisibility(View.GONE);
        }
    }

    /**
     * Puts the device monitor into MonitorManager. A local account gets a LocalDeviceMonitor at
     * once. A remote account fetches the device list asynchronously, builds a RemoteDeviceMonitor
     * from it and then checks for a pending call push on the UI thread. With no account the app
     * returns to the splash screen.
     */
    private void initDeviceMonitor() {
        showLoading();
        XmAccount account = xmSystem.xmGetCurAccount();
        if (account == null) {
            hideLoading();
            gotoSplash();
            return;
        }
        if (account.isLocal()) {
            hideLoading();
            MonitorManager.put("TAG_DEV_MONITOR", new LocalDeviceMonitor(getAppContext()));
        } else {
            xmSystem.xmGetDeviceList(new OnXmListener() {
                public void onDeviceList(List<XmDevice> list) {
                    V2MainActivity.this.hideLoading();
                    List<CameraItem> items = RemoteDeviceMonitor.buildCameraItems(V2MainActivity.this.getAppContext(), list);
                    MonitorManager.put("TAG_DEV_MONITOR", new RemoteDeviceMonitor(items, V2MainActivity.this.getAppContext()));
                    AppLog.log("-----xmGetDeviceList onSuc build ");
                    V2MainActivity.this.uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            V2MainActivity.this.checkCallPush();
                        }
                    });
                }

                @Override
                public void onErr(XmErrInfo info) {
                    // On failure no monitor is stored, so the code here that reads
                    // "TAG_DEV_MONITOR" finds null and returns early.
                    V2MainActivity.this.hideLoading();
                }

                @Override
                public void onSuc(Object result) {
                    onDeviceList((List) result);
                }
            });
        }
    }

    @Override
    public void onConfirm() {}

    /**
     * Builds a new upgradeDialog for each call and shows it. DIALOG_SHOWWEB_YES uses the notice
     * title and content, DIALOG_SHOWWEB_NO uses a fixed upgrade tip and ignores info (MainHandler
     * passes null), and DIALOG_SHOWMSG has a single OK button.
     */
    public void showDialog(DialogType type, NoticeInfo info) {
        MessageDialog dialog;
        String string;
        CancelCallback cancelCallback;
        switch (type) {
            case DIALOG_SHOWWEB_YES:
                {
                    upgradeDialog = new MessageDialog(this);
                    dialog = upgradeDialog.withMessage(info.content).withTitle(info.title)
                            .withPositiveButton(getResources().getString(R.string.goto_upgrade), new ConfirmListener() {
                        @Override
                        public void onConfirm() {
                            V2MainActivity.this.gotoUpgrade();
                        }
                    });
                    string = getResources().getString(R.string.not_remind_again);
                    cancelCallback = new CancelCallback() {
                        @Override
                        public void onCancel() {
                            V2MainActivity.this.upgradeDialog = null;
                            // Setting "UPGRADE_APP" makes VersionCheckTimer skip the upgrade
                            // dialog later unless the fetched version passes its check against the
                            // saved one.
                            V2MainActivity.this.putSpBoolean("UPGRADE_APP", true);
                        }
                    };
                    dialog.withNegativeButton(string, cancelCallback);
                    break;
                }
            case DIALOG_SHOWWEB_NO:
                {
                    upgradeDialog = new MessageDialog(this);
                    dialog = upgradeDialog.withMessage(R.string.upgrade_tip)
                            .withPositiveButton(getResources().getString(R.string.goto_upgrade), new ConfirmListener() {
                        @Override
                        public void onConfirm() {
                            V2MainActivity.this.gotoUpgrade();
                        }
                    });
                    string = getResources().getString(R.string.not_remind_again);
                    cancelCallback = new CancelCallback() {
                        @Override
                        public void onCancel() {
                            V2MainActivity.this.upgradeDialog = null;
                            V2MainActivity.this.putSpBoolean("UPGRADE_APP", true);
                        }
                    };
                    dialog.withNegativeButton(string, cancelCallback);
                    break;
                }
            case DIALOG_SHOWMSG:
                {
                    upgradeDialog = new MessageDialog(this);
                    upgradeDialog.withMessage(info.content).withTitle(info.title)
                            .withPositiveButton(getResources().getString(R.string.app_msg_ok), new ConfirmListener() {
                        @Override
                        public void onConfirm() {
                            V2MainActivity.this.upgradeDialog = null;
                        }
                    }).hideNegativeButton();
                    break;
                }
            default:
                return;
        }
        upgradeDialog.show();
    }

    @Override
    public void onPermissionResult(boolean granted, int requestCode) {}

    /**
     * Non-cancelable, so the user has to choose to log in again. Confirming starts a relocation
     * and, when "keyServerCodeDev" is non-empty and XmInitMsgService reports that it is
     * initialised, clears that key.
     */
    public void showPositionChangeDialog() {
        positionDialog = new MessageDialog(this);
        positionDialog.setCancelable(false);
        positionDialog.withTitle(R.string.dialog_title).withMessage(R.string.position_change_remind_add)
                .withPositiveButton(R.string.login_again, new ConfirmListener() {
            @Override
            public void onConfirm() {
                V2MainActivity.this.relocateCountry();
                if (!TextUtils.isEmpty(V2MainActivity.this.getSpString("keyServerCodeDev", ""))
                        && XmInitMsgService.isInited) {
                    V2MainActivity.this.putSpString("keyServerCodeDev", "");
                }
            }
        });
        positionDialog.show();
    }

    /**
     * The monitor is rebuilt before super.onCreate when there is no saved state, no saved
     * "DevList" or no monitor left in MonitorManager. The later steps are ordered by need: the
     * handler before the version timer can post, injection before tabHost is used, and the DAO
     * before receivers register on it.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        if (bundle == null || (ArrayList) bundle.getSerializable("DevList") == null
                || (IDeviceMonitor) MonitorManager.get("TAG_DEV_MONITOR") == null) {
            initDeviceMonitor();
        }
        super.onCreate(bundle);
        if (xmSystem.xmGetCurAccount() == null) {
            finish();
            return;
        }
        String country = xmSystem.xmGetUserLoginCountry();
        // Falls back to "CN" when the SDK reports no login country.
        noticeManager = AppNoticeManagerFactory.create(this, TextUtils.isEmpty(country) ? "CN" : country);
        if (!isLoggedIn()) {
            LogUtil.info("MainLifeIp", "---onCreate gotoSplashActivity----");
            gotoSplash();
            return;
        }
        if (bundle != null) {
            restoreState(bundle);
        }
        // The storage permission is requested when missing, with request code 109.
        if (!PermissionHelper.hasPermission(this, PermissionHelper.PermissionType.Storage)) {
            requestPermission(this, PermissionHelper.PermissionType.Storage, 109);
        }
        handler = new MainHandler(this);
        ViewUtils.inject(this);
        newAlarmDao = DaoManager.getNewAlarmDao(this);
        initAlarmTimeRange();
        registerReceivers();
        startVersionCheck();
        initTabs();
        checkPushJump();
        // Preloads the beep used by playAlarmSound; onDestroy releases it.
        SoundUtil.load(getAppContext(), R.raw.alarmbeep);
        new Thread(new Runnable() {
            @Override
            public void run() {
                V2MainActivity.this.deleteDemoCaptures();
            }
        }).start();
    }

    /**
     * Undoes what onCreate set up: receivers, the DAO listener, the version timer, the static
     * position dialog, the manager connection service and the preloaded sound.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceivers();
        if (upgradeChecking_timer != null) {
            upgradeChecking_timer.stop();
        }
        positionDialog = null;
        stopService(new Intent(this, XmMgrServerConnectService.class));
        AppLog.log("AirkissBindActivity destroy destoryMonitor");
        SoundUtil.release(R.raw.alarmbeep, null);
    }

    /**
     * The first back release shows a warning, arms exitPending and restarts the 2500 ms exitTimer.
     * A second release before it fires resets the login and init flags, logs out of both SDK
     * sessions and exits through appManager. For example, presses at 0 s and 1.8 s exit, while a
     * second press at 3 s only warns again. It returns true for every key.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (exitPending) {
                LoginStatus.setLogined(false);
                InitStatus.setInited(false);
                xmSystem.xmLogout();
                xmSystem.xmIotLogout();
                appManager.exit();
                return true;
            }
            ToastUtil.show(this, getResources().getString(R.string.exit_warn));
            exitPending = true;
            exitTimer.cancel();
            exitTimer.start(2500L, false);
        }
        return true;
    }

    /**
     * Called by the DAO after alarms are deleted, so the badge is recounted.
     */
    @Override
    public void onNewAlarmDbDeleted(int count) {
        refreshAlarmCount();
    }

    /**
     * Pauses the device monitor only when the one stored supports pausing.
     */
    @Override
    protected void onPause() {
        super.onPause();
        MonitorBase monitor = MonitorManager.get("TAG_DEV_MONITOR");
        if (monitor instanceof PausableMonitor) {
            ((PausableMonitor) monitor).pause();
        }
    }

    /**
     * Refreshes the tab host each time the screen comes back to the front.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        LogUtil.debug("AAAAAEEEEE", "======onPostResume=====");
        tabHost.refresh();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.debug("AAAAAEEEEE", "=====onResume=====");
    }

    /**
     * Saves the camera list under "DevList"; onCreate checks that key, together with the monitor,
     * to decide whether the monitor must be rebuilt.
     */
    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        IDeviceMonitor monitor = (IDeviceMonitor) MonitorManager.get("TAG_DEV_MONITOR");
        if (monitor != null) {
            bundle.putSerializable("DevList", (ArrayList) monitor.getCameras());
        }
        super.onSaveInstanceState(bundle);
    }

    /**
     * Title and content of a notice, carried in Message.obj from the notice callbacks to
     * MainHandler.
     */
    private class NoticeInfo {
        String title;
        String content;
    }

    /**
     * Holds the activity only weakly so that a pending timer or SDK callback does not keep a
     * finished screen alive; each step checks the reference again. onTimeout fetches the server's
     * app version and chooses between an upgrade check, a general notice check and doing nothing.
     */
    public class VersionCheckTimer extends RepeatTimer {
        protected WeakReference<V2MainActivity> activityRef;

        VersionCheckTimer(V2MainActivity activity) {
            super(true);
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onTimeout() {
            if (activityRef.get() == null) {
                return;
            }
            activityRef.get().xmSystem.xmGetAppVersion(new OnXmListener() {
                public void onVersion(XmAppVersion version) {
                    if (VersionCheckTimer.this.activityRef.get() == null) {
                        return;
                    }
                    String savedVersion = VersionCheckTimer.this.activityRef.get().getSpString("VERSION_APP", null);
                    boolean hasNewVersion = AppUtils.hasNewVersion(VersionCheckTimer.this.activityRef.get(),
                            version.getVersion());
                    // With no new version, the general notice is checked. With a new version that
                    // was never opted out of, the upgrade check runs. After "not remind again",
                    // the upgrade check runs only when the saved version is non-empty and
                    // AppUtils.isVersionNewer accepts the saved and fetched versions. The fetched
                    // version is then saved and the general notice check is skipped. For example,
                    // an empty saved version after opting out just stores the fetched one and
                    // shows nothing.
                    boolean hasUpgrade = false;
                    if (hasNewVersion) {
                        boolean ignored = VersionCheckTimer.this.activityRef.get().getSpBoolean("UPGRADE_APP", false);
                        hasUpgrade = true;
                        if (ignored) {
                            // the user chose not to be reminded; only remind again for a newer version
                            if (StringUtil.isNotEmpty(savedVersion)
                                    && AppUtils.isVersionNewer(VersionCheckTimer.this.activityRef.get(), savedVersion,
                                            version.getVersion())) {
                                VersionCheckTimer.this.activityRef.get().putSpString("VERSION_APP", version.getVersion());
                                VersionCheckTimer.this.activityRef.get().checkAppNotice(true);
                            }
                            VersionCheckTimer.this.activityRef.get().putSpString("VERSION_APP", version.getVersion());
                            return;
                        }
                    }
                    VersionCheckTimer.this.activityRef.get().checkAppNotice(hasUpgrade);
                }

                @Override
                public void onErr(XmErrInfo info) {
                    if (VersionCheckTimer.this.activityRef.get() == null) {}
                }

                @Override
                public void onSuc(Object result) {
                    onVersion((XmAppVersion) result);
                }
            });
        }
    }

    /**
     * The three dialog variants of showDialog, chosen by MainHandler codes 0, 1 and 2.
     */
    public enum DialogType {
        DIALOG_SHOWWEB_YES,
        DIALOG_SHOWWEB_NO,
        DIALOG_SHOWMSG
    }

    /**
     * Each location-change broadcast shows the relocation dialog again.
     */
    private class LocationChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("LOCATION_CHANGE_ACTION")) {
                V2MainActivity.this.showPositionChangeDialog();
            }
        }
    }

    /**
     * An alarm-action broadcast switches to the alarm tab on the UI thread, clears the push marker
     * so that checkPushJump cannot repeat the jump, and recounts the badge.
     */
    private class AlarmActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.xm.XmAlarmAction") && V2MainActivity.this.tabHost != null) {
                V2MainActivity.this.uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        V2MainActivity.this.getSharedPreferences("INTENT_KEY_PUSH", 0).edit().putString("xgpush", null)
                                .commit();
                        V2MainActivity.this.tabHost.setCurrentTab(2);
                        V2MainActivity.this.updateTabStyle(2);
                        V2MainActivity.this.refreshAlarmCount();
                    }
                });
            }
        }
    }

    /**
     * The badge is recounted for every new alarm received. The sound and the alarm fragment's
     * notice follow only when the alarm's camera is known to the current device monitor.
     */
    private class NewAlarmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.xm.NewAlarmAction")) {
                DbXmAlarm alarm = (DbXmAlarm) intent.getSerializableExtra("ActionData");
                if (alarm != null) {
                    V2MainActivity.this.refreshAlarmCount();
                    IDeviceMonitor monitor = (IDeviceMonitor) MonitorManager.get("TAG_DEV_MONITOR");
                    if (monitor == null) {
                        return;
                    }
                    if (monitor.getCamera(alarm.getCameraId()) == null) {
                        return;
                    }
                    V2MainActivity.this.playAlarmSound();
                    if (V2MainActivity.this.alarmFragment != null) {
                        V2MainActivity.this.alarmFragment.onNewAlarm(true);
                    }
                }
            }
        }
    }

    /**
     * Converts the tab id back to an index and restyles the tabs. Whenever the alarm tab is
     * selected, it replaces that indicator's click listener, which switches to the tab only when
     * it is not already current, and records the alarm fragment for new-alarm notices.
     */
    private class TabChangeListener implements TabHost.OnTabChangeListener {
        @Override
        public void onTabChanged(String tabId) {
            final int tabIndex = Integer.decode(tabId);
            V2MainActivity.this.updateTabStyle(tabIndex);
            if (tabIndex == 2) {
                V2MainActivity.this.tabWidget.getChildTabViewAt(2).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (V2MainActivity.this.tabHost.getCurrentTab() != tabIndex) {
                            V2MainActivity.this.tabHost.setCurrentTab(tabIndex);
                            V2MainActivity.this.updateTabStyle(tabIndex);
                        }
                    }
                });
                // Looks the fragment up by tag "2"; it is kept only if it implements
                // BooleanCallback.
                Fragment fragment = V2MainActivity.this.tabHost.getFragment(V2MainActivity.this.tabTags[2]);
                if (fragment != null && fragment instanceof BooleanCallback) {
                    V2MainActivity.this.alarmFragment = (BooleanCallback) fragment;
                }
            }
        }
    }

    /**
     * Holds the activity weakly, so messages that arrive after it is gone are dropped instead of
     * being shown. Codes: 0 titled upgrade dialog, 1 generic upgrade dialog, 2 notice dialog, 3
     * back to login after relocation.
     */
    private static class MainHandler extends WeakHandler<V2MainActivity> {

        MainHandler(V2MainActivity target) {
            super(target);
        }

        @Override
        public void onReceive(V2MainActivity target, Message msg) {
            switch (msg.what) {
                case 0:
                    target.showDialog(DialogType.DIALOG_SHOWWEB_YES, (NoticeInfo) msg.obj);
                    break;
                case 1:
                    target.showDialog(DialogType.DIALOG_SHOWWEB_NO, null);
                    break;
                case 2:
                    target.showDialog(DialogType.DIALOG_SHOWMSG, (NoticeInfo) msg.obj);
                    break;
                case 3:
                    // Code 3 is sent only by relocateCountry's success callback.
                    target.startActivity(new Intent(target, LoginActivity.class));
                    target.finishAnim();
                    target.finish();
                    break;
                default:
                    break;
            }
        }
    }
}
