/*
 * Plays recorded video for one camera, either as device-side playback through the playback
 * controller or as cloud-file playback that the timeline fragment drives through the file-play
 * controller, and renders both into one GL decoder view. onCreate resolves the account, device,
 * stored device record and controllers, stops any stream already running, builds the view and the
 * two fragments, and registers every SDK, database and event listener. Timeline callbacks (file
 * clicked, file changed, list loaded) each take a one-permit semaphore before starting playback,
 * and the start callbacks give it back. SDK events are handed to handler or uiHandler as Runnables
 * for the view changes. finishPage raises the stop flags, stops playback on workHandler and then
 * finishes the activity.
 */
package com.pelrelio.activity.play;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.format.Time;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelrelio.R;
import com.pelrelio.activity.addDevice.WifiStateBroadcastReciever;
import com.pelrelio.activity.photo.GotoUnionActivity;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.base.error.ErrorHandler;
import com.pelrelio.db.DaoManager;
import com.pelrelio.db.dao.idao.IDeviceDao;
import com.pelrelio.db.model.DbXmDevice;
import com.pelrelio.myutil.log.AppLog;
import com.pelrelio.myutil.path.CloudPathUtil;
import com.pelrelio.myutil.permission.PermissionHelper;
import com.pelrelio.widget.dialog.ConfirmListener;
import com.pelrelio.widget.dialog.LoadingDialog;
import com.pelrelio.widget.dialog.MessageDialog;
import com.pelrelio.widget.editview.AutoScrollTextView;
import com.xm.logger_lib.ActionTracker;
import com.xm.logger_lib.ActionType;
import com.xm.logger_lib.KeyValue;
import com.nordaren.core.event.XmSysEvent;
import com.nordaren.core.model.XmAccount;
import com.nordaren.core.model.XmDevice;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.model.XmFileReadEvent;
import com.nordaren.core.model.XmPermissonAction;
import com.nordaren.core.model.XmRemoteFile;
import com.nordaren.core.model.XmRenameDev;
import com.nordaren.core.model.XmSecurityEvent;
import com.nordaren.core.model.XmStreamMode;
import com.nordaren.core.model.XmSysDataDef;
import com.nordaren.core.sysInterface.INordaRenCtrl;
import com.nordaren.core.sysInterface.INordaRenRecordCtrl;
import com.nordaren.core.sysInterface.IXmFilePlayCtrl;
import com.nordaren.core.sysInterface.IXmPlaybackCameraCtrl;
import com.nordaren.core.sysInterface.IXmRealplayCameraCtrl;
import com.nordaren.core.sysInterface.IXmSecurityPlayCtrl;
import com.nordaren.core.sysInterface.IXmSysEventDistributor;
import com.nordaren.core.sysInterface.IXmSystem;
import com.nordaren.core.sysInterface.OnGetDetailStreamListener;
import com.nordaren.core.sysInterface.OnSecurityListener;
import com.nordaren.core.sysInterface.OnStreamRateListener;
import com.nordaren.core.sysInterface.OnXmFileReadListener;
import com.nordaren.core.sysInterface.OnXmListener;
import com.nordaren.core.sysInterface.OnXmMgrConnectStateChangeListener;
import com.nordaren.core.sysInterface.OnXmRecordEventListener;
import com.nordaren.core.sysInterface.OnXmSimpleListener;
import com.nordaren.core.view.decoderView.DecoderView;
import com.nordaren.core.view.decoderView.OnGlModelEnableListener;
import com.nordaren.core.view.decoderView.XmGlView;
import com.nordaren.utils.AppUtils;
import com.nordaren.utils.DeviceInfo;
import com.nordaren.utils.FileNameUtils;
import com.nordaren.utils.HexCodec;
import com.nordaren.utils.MediaScanUtil;
import com.nordaren.utils.ToastUtil;
import com.nordaren.utils.handler.WeakHandler;
import com.nordaren.utils.log.LogUtil;
import com.nordaren.utils.timer.RepeatTimer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Semaphore;

/**
 * 类说明 :云回放播放界面
 */
@ContentView(R.layout.activity_cloud_play_back)
public class CloudPlayBackActivity extends BaseActivity implements RemoteFileListener, ErrorHandler,
    XmSysEvent.DebugListener, XmSysDataDef.XmPlaybackPosCallback, OnGetDetailStreamListener, OnStreamRateListener,
    OnXmRecordEventListener {

  /**
   * Message codes that MainHandler handles. ROTATE_TO_PORTRAIT locks the orientation whenever
   * playback stops. ROTATE_TO_AUTO releases it two seconds after a stream starts.
   * REFRESH_PLAY_VIEW restores the title and reinitialises the control fragment.
   */
  private static final int ROTATE_TO_PORTRAIT = 100;

  private static final int ROTATE_TO_AUTO = 101;

  private static final int REFRESH_PLAY_VIEW = 102;

  /**
   * Read from the intent extra "ID", with 0 as the default. Used to look up the device and its
   * stored record, and to filter rename, delete and database events down to this camera.
   */
  private int cameraId;

  private XmDevice device;

  private XmAccount account;

  /**
   * Stored record for this camera under the current user. If none exists, onCreate builds a
   * default one with an empty name and screen band on. getDeviceTitle reads its name only for
   * owner type 3.
   */
  private DbXmDevice dbDevice;

  private IDeviceDao deviceDao;


  @ViewInject(R.id.play_root_container)
  private PlayRootFrameLayout rootContainer;

  @ViewInject(R.id.play_titlebar)
  private RelativeLayout titleBar;

  @ViewInject(R.id.play_ctrlcontainer)
  private FrameLayout ctrlContainer;

  @ViewInject(R.id.play_playcontainer_outer)
  private FrameLayout playContainerOuter;

  @ViewInject(R.id.play_playcontainer)
  private FrameLayout playContainer;

  @ViewInject(R.id.play_timelinecontainner)
  private FrameLayout timeLineContainer;

  @ViewInject(R.id.play_capture_ly)
  private FrameLayout captureLayout;

  @ViewInject(R.id.play_model_ly)
  private FrameLayout modelLayout;
  /**
   * originalPlayParams is captured in initGlView before any rotation and is put back on the outer
   * container when the screen returns to portrait; fullscreenParams replaces it in landscape.
   */
  private RelativeLayout.LayoutParams originalPlayParams;
  private RelativeLayout.LayoutParams fullscreenParams;

  @ViewInject(R.id.security_psw_sure)
  private ImageButton securityPswSure;
  @ViewInject(R.id.play_security_input)
  private EditText securityInput;
  @ViewInject(R.id.play_security_input_layout)
  private ViewGroup securityInputLayout;

  @ViewInject(R.id.iv_title_icon)
  private ImageView titleIcon;
  @ViewInject(R.id.tv_main_streamrate)
  private TextView mainStreamRateText;
  @ViewInject(R.id.tv_audio_main_streamrate)
  private TextView audioStreamRateText;

  @ViewInject(R.id.fm_encryptionTip)
  private FrameLayout encryptionTip;
  @ViewInject(R.id.tv_encryption)
  private AutoScrollTextView encryptionText;

  @ViewInject(R.id.btn_play_model_switch)
  private ImageButton modelSwitchButton;

  @ViewInject(R.id.fl_main_streamrate)
  private LinearLayout streamRateLayout;

  private FragmentManager fragmentManager;
  private XmPlayCtrlFragment playCtrlFragment;
  private XmTimeLineFragment timeLineFragment;

  /**
   * Decoder surface created in initGlView. Device playback and cloud-file playback both render
   * into it, so it must exist before any start call.
   */
  private DecoderView glView;
  private DeviceInfo networkHelper;
  private WifiStateBroadcastReciever wifiReceiver;
  /**
   * SSID at creation time. onWifiConnectivityChanged compares against it to tell a real network
   * switch from a reconnect to the same network, and updates it after showing the dialog.
   */
  private String wifiSsid;
  /**
   * Preference "screen_band_switch", true when unset. applyScreenBand pushes it into glView on
   * creation, on rotation and on database updates.
   */
  private boolean screenBandEnabled;

  private Handler handler = new MainHandler(this);

  private static class MainHandler extends WeakHandler<CloudPlayBackActivity> {

    MainHandler(CloudPlayBackActivity target) {
      super(target);
    }

    /**
     * Runs the three message codes on the handler's thread. REFRESH_PLAY_VIEW leaves the title
     * alone once the decode-too-slow warning has replaced it, so that red warning stays visible.
     */
    @Override
    public void onMessage(CloudPlayBackActivity target, Message msg) {
      switch (msg.what) {
        case ROTATE_TO_PORTRAIT:
          target.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
          break;
        case ROTATE_TO_AUTO:
          target.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
          break;
        case REFRESH_PLAY_VIEW:
          if (!target.decodeSlowShown) {
            target.setBarTitle(target.getDeviceTitle());
          }
          target.playCtrlFragment.initView();
          break;
        default:
          break;
      }
    }
  }

  /**
   * Next play model index. sWitchModelFunction sends modelIndex % 5 and then increments it, so
   * clicks cycle through models 1, 2, 3, 4, 0, 1 and so on.
   */
  private int modelIndex = 1;
  /**
   * Title for the bar. Owner types other than 3 use the live device name; type 1 also drops
   * everything from the first '@', so "cam@home" becomes "cam". Owner type 3 uses the stored
   * record's name. A missing device, or type 3 with no record, gives "".
   */
  private String getDeviceTitle() {
    if (null != device) {
      if (device.getmOwnerType() != 3) {
        String name = device.getmName();
        if (device.getmOwnerType() == 1) {
          // cut the name at the first '@' (unless it is the first character)
          int separator = 0;
          for (int i = 0; i < name.length(); i++) {
            if (name.charAt(i) == '@') {
              separator = i;
              break;
            }
          }
          if (separator != 0) {
            name = name.substring(0, separator);
          }
        }
        return name;
      }
      if (null != dbDevice) {
        return dbDevice.getName();
      }
    }
    return "";
  }

  /**
   * Re-runs adjustVideoLayout after every layout pass of the play container. It is added in
   * initGlView and removed in onDestroy before the GL view is released.
   */
  private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

    @Override
    public void onGlobalLayout() {
      adjustVideoLayout();
    }
  };

  /**
   * Sizes the GL view inside the play container once the container has a real size. In portrait,
   * when the outer container is wider than tall but less than twice as wide, the width becomes the
   * outer height minus one. For example, 1080x720 passes 1080 > 720 and 1080 < 1440, giving width
   * 719, centred, full height. Every other shape gets MATCH_PARENT width. Any exception, such as
   * unexpected layout params, leaves the layout unchanged.
   */
  private void adjustVideoLayout() {
    if (playContainer.getWidth() > 0 && playContainer.getHeight() > 0) {
      try {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) ((View) glView).getLayoutParams();
        int gravity = params.gravity;
        int width = params.width;
        int height = params.height;

        int adjustWidth = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
        if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE
            && playContainerOuter.getWidth() > playContainerOuter.getHeight()
            && playContainerOuter.getWidth() < playContainerOuter.getHeight() * 2) {
          adjustWidth = playContainerOuter.getHeight() - 1;
        }

        // Returning when nothing differs matters: setLayoutParams and requestLayout trigger
        // another global layout, which calls this method again and would loop forever.
        if (Gravity.CENTER == params.gravity && adjustWidth == params.width
            && android.view.ViewGroup.LayoutParams.MATCH_PARENT == params.height) {
          return;
        }
        params.gravity = Gravity.CENTER;
        params.width = adjustWidth;
        // -1 is MATCH_PARENT, matching the check above, so the next pass returns early.
        params.height = -1;
        ((View) glView).setLayoutParams(params);
        playContainerOuter.requestLayout();
      } catch (Exception e) {
        //ignore
      }
    }
  }

  /**
   * Must run after ViewUtils.inject, because it uses the injected containers, and before
   * applyScreenBand and any playback start, because both use glView. It also wires the click ids
   * handled in onButtonClick.
   */
  private void initGlView() {
    setBarTitle(getDeviceTitle());

    FrameLayout.LayoutParams glParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
        FrameLayout.LayoutParams.MATCH_PARENT);
    glParams.gravity = Gravity.CENTER;
    glView = new XmGlView(this, null);
    bindClick(R.id.btn_play_model_switch);
    bindClick(R.id.play_model_ly);
    bindClick(R.id.btn_calibrate);
    bindClick(R.id.btn_ptzangel);
    bindClick(R.id.ipc_calibrate_ly);
    bindClick(R.id.btn_light);
    // The model-enable flag is applied through handler.post, so the visibility change happens on
    // the handler's thread rather than on the thread that reports it.
    glView.setOnGLModelEnableListener(new OnGlModelEnableListener() {
      @Override public void onGlModelEnable(final boolean enable) {
        handler.post(new Runnable() {
          @Override public void run() {
            modelLayout.setVisibility(enable?View.VISIBLE:View.INVISIBLE);
          }
        });
      }
    });
    // Hardware acceleration is requested for the window before the GL view is attached.
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

    // Both -1 values are MATCH_PARENT. adjustVideoLayout may narrow the width afterwards.
    playContainer.addView((View) glView, -1, -1);
    playContainer.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    // Saved here, before any configuration change, so that the portrait branch of
    // onConfigurationChanged can put back the layout-defined params.
    originalPlayParams = (RelativeLayout.LayoutParams) playContainerOuter.getLayoutParams();
    fullscreenParams = new RelativeLayout.LayoutParams(-1, -1);
    bindClick(R.id.play_capture_ly);
    bindClick(R.id.btn_land_play_capture);
  }

  private IXmPlaybackCameraCtrl playbackCtrl;
  private IXmFilePlayCtrl filePlayCtrl;
  /**
   * Reuses fragments already restored under the tags "playctrl" and "TimeLine", and adds only the
   * missing ones in a single transaction. commit is applied later, but the setters below act on
   * the fragment objects, so they work before the fragment views exist.
   */
  private void setupFragments() {

    FragmentTransaction ft = fragmentManager.beginTransaction();
    playCtrlFragment = (XmPlayCtrlFragment) fragmentManager.findFragmentByTag("playctrl");
    if (playCtrlFragment == null) {
      playCtrlFragment = new XmPlayCtrlFragment();
      ft.add(R.id.play_ctrlcontainer, playCtrlFragment, "playctrl");
    }
    timeLineFragment = (XmTimeLineFragment) fragmentManager.findFragmentByTag("TimeLine");
    if (timeLineFragment == null) {
      timeLineFragment = new XmTimeLineFragment();
      ft.add(R.id.play_timelinecontainner, timeLineFragment, "TimeLine");
    }
    ft.commit();

    timeLineFragment.setCurCameraId(cameraId);
    playCtrlFragment.setCameraId(cameraId);

    // The timeline reports file clicks, file changes and load events back to this activity through
    // RemoteFileListener.
    timeLineFragment.setOnPlaybackListener(this);
    playCtrlFragment.setPlayStateListener(new PlayErrorCallback());
    playCtrlFragment.setCaptureListener(new CaptureActionListener());
    playCtrlFragment.setRecordListener(new RecordActionListener());
    playCtrlFragment.setUnion360Listener(new ExitActionListener());
  }

  private class PlayErrorCallback implements PlayStateListener {

    /**
     * Known modes (HD, fluency, adapter) each show a short toast. Any other mode returns without a
     * toast.
     */
    @Override
    public void onStreamModeChanged(XmStreamMode mode) {
      int strId;
      switch (mode) {
        case ModeHd:
          strId = R.string.hd_mode;
          break;
        case ModeFluency:
          strId = R.string.sd_mode;
          break;
        case ModeAdapter:
          strId = R.string.ap_mode;
          break;
        default:
          return;
      }
      ToastUtil.showShort(getActivityContext(), strId);
    }

    /**
     * Errors reported by the control fragment go through the shared handleXmError path.
     */
    @Override
    public void onPlayError(XmErrInfo errinfo) {
      handleXmError(errinfo.errId, errinfo.errCode);
    }
  }

  private class CaptureActionListener implements CaptureActionInterface {

    @Override
    public void onCaptureRequest() {
      LogUtil.error("OnCapture", "------OnCapture-------------");
      capturePicture();
    }
  }

  private class RecordActionListener implements RecordListener {

    /**
     * Toggles recording. While a security or file-read event is pending, recording is refused and
     * any active recording on either controller is stopped. Otherwise the cloud file player is
     * checked first, then device playback. A start failure reads the system's last error and
     * passes it to handleXmError. With nothing playing, nothing happens.
     */
    @Override
    public void onRecord() {
      if (hasSecurityEvent) {
        ToastUtil.showShort(CloudPlayBackActivity.this, R.string.recording_fail);
        stopRecordIfStarted(playbackCtrl);
        stopRecordIfStarted(filePlayCtrl);
      } else {
        XmAccount account = xmSystem.xmGetCurAccount();
        if (account == null) {
          return;
        }
        IXmSystem system = null;
        XmErrInfo errInfo = null;
        // Locale.US keeps the digits ASCII on every device locale, so the file is always named
        // like yyyy-MM-dd-HH-mm-ss.mp4.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US);
        String name = format.format(new Date()) + ".mp4";
        if (filePlayCtrl.isCloudFileplaying()) {
          if (!filePlayCtrl.isRecording()) {
            // Recordings go under the current user's record directory from CloudPathUtil.
            if (!filePlayCtrl.xmRecord(CloudPathUtil.getRecordDir(account.getmUsername()), name)) {
              system = xmSystem;
              errInfo = system.xmGetErrInfo();
              handleXmError(errInfo.errId, errInfo.errCode);
            }
          } else {
            stopRecordIfStarted(filePlayCtrl);
          }
        } else if (playbackCtrl.isPlaying()) {
          if (!playbackCtrl.isRecording()) {
            if (!playbackCtrl.xmRecord(CloudPathUtil.getRecordDir(account.getmUsername()),
                name)) {
              system = xmSystem;
              errInfo = system.xmGetErrInfo();
              handleXmError(errInfo.errId, errInfo.errCode);
            }
          } else {
            stopRecordIfStarted(playbackCtrl);
          }
        }
      }
    }
  }

  private class ExitActionListener implements ExitActionInterface {

    @Override
    public void onExitRequest() {
      finishPage(true);
    }
  }

  /**
   * Must run after playbackCtrl, filePlayCtrl and deviceDao are assigned in onCreate, because it
   * calls them without null checks. The manager-connection listener is registered only for
   * non-local accounts, and unregisterListeners mirrors that condition.
   */
  private void registerListeners() {
    IXmSysEventDistributor eventDistributor = xmSystem.xmGetSysEventDistributor();
    eventDistributor.registerOnDevDeleteListener(deviceEventListener);
    eventDistributor.registerOnDevRenameListener(deviceEventListener);
    eventDistributor.registerOnPlayDisconnectListener(deviceEventListener);
    eventDistributor.registerOnDebugListener(this);
    eventDistributor.registerOnRealPlayWanToLanListener(deviceEventListener);
    eventDistributor.registerOnXmFFmpegDecodeErrListener(decodeErrorListener);
    playbackCtrl.xmSetPlaybackCachePosListener(this);
    playbackCtrl.setOnGetDetailStreamListener(this);
    filePlayCtrl.setOnGetDetailStreamListener(this);
    playbackCtrl.registerOnStreamRateListener(this);
    playbackCtrl.reigsterOnXmRecordEventListener(this);
    filePlayCtrl.reigsterOnXmRecordEventListener(this);
    deviceDao.registerOnDbChangeListener(dbChangeListener);
    playbackCtrl.xmAddSecurityListener(securityListener);
    filePlayCtrl.registerFileReadListener(fileReadListener);
    if (this.account == null) return;
    if (!this.account.isLocal()){
      xmSystem.registerOnMgrConnectChangeListener(mgrStateListener);
    }
  }

  /**
   * The null checks cover onDestroy after onCreate returned early through finish(), when the
   * controllers or the DAO were never assigned.
   */
  private void unregisterListeners() {
    IXmSysEventDistributor eventDistributor = xmSystem.xmGetSysEventDistributor();
    eventDistributor.unregisterOnDevDeleteListener(deviceEventListener);
    eventDistributor.unregisterOnDevRenameListener(deviceEventListener);
    eventDistributor.unregisterOnPlayDisconnectListener(deviceEventListener);
    eventDistributor.unregisterRealPlayWanToLanListener(deviceEventListener);
    eventDistributor.unregisterOnXmFFmpegDecodeErrListener(decodeErrorListener);
    eventDistributor.unregisterOnDebugListener(this);
    if (null != account) {
      if (!account.isLocal()){
        xmSystem.unregisterOnMgrConnectChangeListener(mgrStateListener);
      }
    }
    if (null != playbackCtrl) {
      playbackCtrl.xmSetPlaybackCachePosListener(null);
      playbackCtrl.unregisterOnStreamRateListener(this);
      playbackCtrl.unregisterOnXmRecordEventListener(this);
      playbackCtrl.xmRemoveSecurityListener(securityListener);
      playbackCtrl.setOnGetDetailStreamListener(null);
    }
    IXmFilePlayCtrl xxx = filePlayCtrl;
    if (null != xxx) {
      xxx.unregisterFileReadListener(fileReadListener);
    }
    if (null != deviceDao) {
      deviceDao.unregisterOnDbChangeListener(dbChangeListener);
    }
  }

  /**
   * Stops a second capture from starting while one is in flight. Set just before xmCapture, and
   * cleared by CaptureCallback or immediately when nothing is playing.
   */
  private boolean capturing = false;

  /**
   * Result of one capture. On success the result is the saved path: a toast shows, the file is
   * media-scanned, and a "com.pelrelio.new_capture" broadcast carries the path. On failure
   * handleXmError gets the first chance; if it declines, every code except
   * ERR_NO_TASK_ALREADY_RUNNING shows the failure toast.
   */
  private class CaptureCallback implements OnXmListener {

    @Override
    public void onSuc(Object savedFile) {
      String path = (String) savedFile;
      capturing = false;
      ToastUtil.showShort(getActivityContext(), R.string.save_picture_success);
      MediaScanUtil.scanFile(getActivityContext(), path);

      Intent intent = new Intent();
      intent.setAction("com.pelrelio.new_capture");
      intent.putExtra("camera_capture_path", path);
      sendBroadcast(intent);
    }

    @Override
    public void onErr(XmErrInfo cameraAction) {
      capturing = false;
      if (handleXmError(cameraAction.errId, cameraAction.errCode)) {
        return;
      }
      if (cameraAction.errCode != XmErrInfo.ERR_NO_TASK_ALREADY_RUNNING) {
        ToastUtil.showShort(getActivityContext(), R.string.save_picture_failed);
      }
    }
  }

  /**
   * Checks storage permission first and requests it with code 109 when missing. Time.month is
   * zero-based, hence the +1. The fields are not zero-padded, so a capture at 9:05:03 on the 7th
   * of month index 2 ends in "3M7d9h5m3s.jpg". Device playback takes precedence over cloud-file
   * playback.
   */
  private void capturePicture() {
    if (!PermissionHelper.hasPermission(this, PermissionHelper.PermissionType.Storage)) {
      requestPermission(this, PermissionHelper.PermissionType.Storage, 109);
      return;
    }
    if (capturing) {
      return;
    }
    Time time = new Time();
    time.setToNow();
    String fileName = time.year + "y" + (time.month + 1) + "M" + time.monthDay + "d" + time.hour + "h"
        + time.minute + "m" + time.second + "s.jpg";
    XmAccount curAccount = xmSystem.xmGetCurAccount();
    if (curAccount == null) {
      return;
    }
    String dir = CloudPathUtil.getCaptureDir(curAccount.getmUsername());
    capturing = true;
    LogUtil.error("PlaySem", "------mRealplayCtrl.isPlaying()6--------");
    if (playbackCtrl.isPlaying()) {
      playbackCtrl.xmCapture(dir, fileName, new CaptureCallback());
    } else if (filePlayCtrl.isCloudFileplaying()) {
      filePlayCtrl.xmCapture(dir, fileName, new CaptureCallback());
    } else {
      // nothing is playing, so no callback will clear the flag
      capturing = false;
    }
  }

  private class DeviceEventListener implements XmSysEvent.DevDeleteListener, XmSysEvent.DevRenameListener,
      XmSysEvent.PlayDisconnectListener, XmSysEvent.RealPlayWanToLanListener {

    /**
     * Reacts to a stream disconnect. If the page is in the background, or the user has not touched
     * it for more than 299 s, it leaves the page. Otherwise it stops playback and locks the
     * timeline, unless nothing was playing or the timeline says it will resume on its own.
     * Example: a touch 120 s ago, playing, and no resume means stopPlayback runs.
     */
    @Override
    public void onDisconnect() {
      long lastActionTime = (System.currentTimeMillis() - rootContainer.getLastTouchTime());
      ActionTracker.updateAction(ActionType.Playback, new KeyValue("log", "#onDisconnect stream"));
      ActionTracker.updateAction(ActionType.Realplay, new KeyValue("log", "#onDisconnect stream"));
      if (!isInBackground()) {
        if (lastActionTime <= (299 * 1000)) {
          AppLog.info("====cloudplayactivity==onDisconnect===mPlaybackCtrl.isPlaying:{} mPlaybackCtrl.isPlayProcessing:{}", playbackCtrl.isPlaying(), playbackCtrl.isPlayProcessing());
          boolean needStopPlay = true;
          if (!playbackCtrl.isPlaying() || timeLineFragment.resumeAfterDisconnect()) {
            needStopPlay = false;
          }
          AppLog.info("====deviceplayActivity==onDisconnect===stopToReal:" + needStopPlay);
          if (needStopPlay == true) {
            timeLineFragment.setTimelineTouchable(false);
            stopPlayback();
          }
        } else {
          LogUtil.error("Disconnect", "==========Disconnect====onBackPress===");
          exitToPreviousPage();
        }
      } else {
        exitToPreviousPage();
      }
    }

    @Override
    public void onLocalPlayReady() {
      playbackCtrl.closePlayAudio();
      handler.sendEmptyMessage(REFRESH_PLAY_VIEW);
      ActionTracker.updateAction(ActionType.Realplay, new KeyValue("local", "true"));
    }

    @Override
    public void onDeviceRenamed(XmRenameDev dev) {
      if (dev.getCameraId() == cameraId) {
        device.setmName(dev.getNewName());
        handler.post(new Runnable() {
          @Override
          public void run() {
            if (!decodeSlowShown) {
              setBarTitle(getDeviceTitle());
            }
          }
        });
      }
    }

    @Override
    public void onDeviceDeleted(int xmDevId) {
      if (xmDevId == cameraId) {
        exitToPreviousPage();
      }
    }
  }

  private class MgrConnectListener implements OnXmMgrConnectStateChangeListener {

    @Override
    public void onChange(boolean connected) {
      mgrConnected = connected;
      LogUtil.error("MGRSTATE", "--playactivity--onChange-- " + connected);
    }
  }

  private boolean mgrConnected = true;
  private MgrConnectListener mgrStateListener = new MgrConnectListener();
  private DeviceEventListener deviceEventListener = new DeviceEventListener();
  /**
   * Device-playback security events always pass isCloud false, so an event of type 2 from this
   * source always shows the default-password hint.
   */
  private OnSecurityListener securityListener = new OnSecurityListener() {
    @Override public void onSecurityNotify(XmSecurityEvent securityEvent) {
      handleSecurityEvent(playbackCtrl, securityEvent, false);
    }
  };
  /**
   * Security-style events from cloud-file reading go to handleFileReadEvent with the file
   * controller.
   */
  private OnXmFileReadListener fileReadListener = new OnXmFileReadListener() {
    @Override public void onFileReadEvent(XmFileReadEvent securityEvent) {
      handleFileReadEvent(filePlayCtrl, securityEvent);
    }
  };
  /**
   * True while a security or file-read event other than type 0 is outstanding. onRecord refuses to
   * record while it is set; type 0 clears it.
   */
  private boolean hasSecurityEvent = false;

  /**
   * Does nothing unless the given controller is recording; otherwise shows loading until the stop
   * callback. On success the saved path is broadcast, the record button is refreshed and the file
   * is media-scanned on the handler. For errCode 600012, when handleXmError leaves it unhandled,
   * the recording_time_is_too_short toast shows and the button is refreshed; other errors only
   * dismiss loading.
   */
  private void stopRecordIfStarted(final INordaRenRecordCtrl recordCtr) {
    LogUtil.error("RecordFormat", "------stopRecordIfStarted----  " + recordCtr.isRecording());
    if (recordCtr.isRecording()) {
      showLoading();
      recordCtr.xmStopRecord(new OnXmListener() {
        public void onVideoSaved(final String path) {
          hideLoading();
          ToastUtil.showShort(CloudPlayBackActivity.this, R.string.save_video_success);
          handler.post(new Runnable() {
            @Override
            public void run() {
              Intent intent = new Intent();
              intent.setAction("com.pelrelio.new_capture");
              intent.putExtra("camera_capture_path", path);
              sendBroadcast(intent);
              playCtrlFragment.updateRecordBtn();
              MediaScanUtil.scanFile(getActivityContext(), path);
            }
          });
        }

        @Override public void onSuc(Object result) {
          onVideoSaved((String) result);
        }

        @Override
        public void onErr(XmErrInfo cameraAction) {
          hideLoading();
          if (!handleXmError(cameraAction.errId, cameraAction.errCode) && cameraAction.errCode == 600012) {
            ToastUtil.showShort(CloudPlayBackActivity.this, R.string.recording_time_is_too_short);
            handler.post(new Runnable() {
              @Override
              public void run() {
                playCtrlFragment.updateRecordBtn();
              }
            });
          }
        }
      });
    }
  }

  /**
   * Maps device security events to the password panel. Types 2, 3 and 4 open the panel with a
   * matching hint when it is hidden, or only swap the hint when it is already showing a different
   * one. Type 2 opens it with isNull true, so the password goes to setOwnerAccount; types 3 and 4
   * go to setSecurityPsw. Type 0 clears the flag and hides the panel. Visibility is read on the
   * calling thread, and every view change is posted.
   */
  private void handleSecurityEvent(final INordaRenCtrl ctrl, XmSecurityEvent securityEvent,
      final boolean isCloud) {
    hasSecurityEvent = true;

    int strId = 0;

    if (securityEvent.getmEventType() == 2) {
      if (securityInputLayout.getVisibility() != View.VISIBLE) {
        handler.post(new Runnable() {
          @Override
          public void run() {
            if (isCloud && !account.isLocal()){
              showPasswordInput(ctrl, R.string.decryption_fail, true);
            }
            else{
              showPasswordInput(ctrl, R.string.play_file_default_psw_err, true);
            }
          }
        });
      } else {
        // For type 2 with the panel open, the hint changes only when the current hint is not
        // already the default-password one.
        if (!securityInput.getHint().equals(getString(R.string.play_file_default_psw_err))) {
          if (isCloud && !account.isLocal()) {
            strId = R.string.decryption_fail;
          }
          else{
            strId = R.string.play_file_default_psw_err;
          }
        }
      }
    } else if (securityEvent.getmEventType() == 3) {
      if (securityInputLayout.getVisibility() == View.VISIBLE) {
        if (!securityInput.getHint().equals(getString(R.string.device_encryption_enter_psw))) {
          strId = R.string.device_encryption_enter_psw;
        }
      } else {
        handler.post(new Runnable() {
          @Override
          public void run() {
            showPasswordInput(ctrl, R.string.device_encryption_enter_psw, false);
          }
        });
      }
    } else if (securityEvent.getmEventType() == 4) {
      if (securityInputLayout.getVisibility() == View.VISIBLE) {
        if (!securityInput.getHint().equals(getString(R.string.incorrect_password))) {
          strId = R.string.incorrect_password;
        }
      } else {
        handler.post(new Runnable() {
          @Override
          public void run() {
            showPasswordInput(ctrl, R.string.incorrect_password, false);
          }
        });
      }
    } else if (securityEvent.getmEventType() == 0) {
      hasSecurityEvent = false;
      if (securityInputLayout.getVisibility() == View.VISIBLE) {
        handler.post(new Runnable() {
          @Override
          public void run() {
            if (securityInputLayout != null) {
              securityInputLayout.setVisibility(View.GONE);
            }
          }
        });
      }
      return;
    }

    if (strId != 0) {
      showPasswordHint(strId);
    }
  }

  /**
   * Posts the hint change so it runs on the handler's thread whatever thread delivered the event.
   */
  private void showPasswordHint(final int strId) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        securityInput.setHint(strId);
      }
    });
  }

  /**
   * Shows the panel with an empty field and rebinds the confirm button on each call, so the latest
   * controller and mode decide where the password goes. An invalid password
   * (FileNameUtils.isValidPassword) only shows a toast and leaves the panel open. A valid one goes
   * to setOwnerAccount(cameraId, pwd) when isNull is true, or to setSecurityPsw otherwise, and
   * then the keyboard and panel are hidden.
   */
  private void showPasswordInput(final IXmSecurityPlayCtrl ctrl, final int strId,
      final boolean isNull) {
    securityInputLayout.setVisibility(View.VISIBLE);
    securityInput.setHint(strId);
    securityInput.setText("");
    securityPswSure.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        String pwd = securityInput.getText().toString();
        if (!isPasswordValid(pwd)) {
          ToastUtil.showShort(getActivityContext(), R.string.psw_format_error);
          return;
        }
        if (!isNull) {
          ctrl.setSecurityPsw(pwd);
        } else {
          ctrl.setOwnerAccount(cameraId, pwd);
        }
        hideSoftInput(securityInput);
        securityInputLayout.setVisibility(View.GONE);
      }
    });
  }

  private boolean isPasswordValid(String pwd) {
    return FileNameUtils.isValidPassword(pwd);
  }

  @Override
  public void onGetStream() {

  }

  /**
   * The first report with errorCode 0 after a start attempt schedules the orientation release two
   * seconds later. awaitingStreamStart stops later reports from scheduling it again. A
   * streamStatus outside 0 to 2 leaves the lock icon and tip unchanged.
   */
  @Override
  public void onGetDetailStream(int errorCode, int streamStatus) {
    if (errorCode == 0) {
      if (awaitingStreamStart) {
        awaitingStreamStart = false;
        handler.sendEmptyMessageDelayed(ROTATE_TO_AUTO, 2000);
      }
    }
    if (streamStatus == 0) {  //无加密
      hideEncryptionIcon();
    } else if (streamStatus == 1 || streamStatus == 2) {   //NULL或不能解密
      showEncryptionIcon();
      showEncryptionTip();
    }
  }

  /**
   * Set inside the posted runnable once the tip is shown; later calls return early.
   */
  private boolean hintShown;

  private void showEncryptionTip() {
    if (hintShown) {
      return;
    }
    uiHandler.post(new Runnable() {
      @Override
      public void run() {
        encryptionText.init(getWindowManager());
        hintShown = true;
        encryptionTip.setVisibility(View.VISIBLE);
        hideHintTimer = new HintTimerTask();
        hideHintTimer.scheduleRepeating(1000, true);
      }
    });
  }

  /**
   * Kept in a field so that onDestroy can stop the timer if the tip is still on screen.
   */
  HintTimerTask hideHintTimer;

  // starts the tip scrolling on the second tick and hides it after ten ticks
  private class HintTimerTask extends RepeatTimer {
    int tickCount;

    public HintTimerTask() {
      super(true);
    }

    @Override
    public void onTimer() {
      uiHandler.post(new Runnable() {
        @Override
        public void run() {
          tickCount++;
          if (tickCount == 2) {
            encryptionText.startScroll();
          }
          if (tickCount > 10) {
            encryptionText.stopScroll();
            encryptionTip.setVisibility(View.GONE);
            HintTimerTask.this.stop();
          }
        }
      });
    }
  }

  /**
   * Raises stopRequested and userCancelled first, so a playback start still in flight stops its
   * new stream and every timeline entry point returns early. The stop itself runs on workHandler,
   * behind loading. For the union case, the next activity is started with this camera id on
   * uiHandler; otherwise the page finishes with the exit transition.
   */
  private void finishPage(final boolean isTo360Union) {
    stopRequested = true;
    userCancelled = true;
    if (timeLineFragment != null) {
      timeLineFragment.unregisterTimeViewListener();
    }
    showLoading();
    AppLog.info("==V2DevicePlayActivity onBackPress");
    workHandler.post(new Runnable() {
      @Override
      public void run() {
        AppLog.info("==V2DevicePlayActivity finish post isTo360Union:{}", isTo360Union);
        LogUtil.error("StopReal"," cameraStop onBackPress "+hashCode());
        stopPlayback();
        hideLoading();
        if (isTo360Union) {
          uiHandler.post(new Runnable() {
            @Override
            public void run() {
              Intent intent = new Intent(CloudPlayBackActivity.this, GotoUnionActivity.class);
              intent.putExtra("device_camera_id", cameraId);

              startActivity(intent);
              finish();
              playEnterTransition();
            }
          });
        } else {
          finish();
          playExitTransition();
        }
      }
    });
  }

  private void hideEncryptionIcon() {
    uiHandler.post(new Runnable() {
      @Override
      public void run() {
        if (titleIcon.getVisibility() == View.VISIBLE) {
          titleIcon.setVisibility(View.GONE);
        }
      }
    });
  }

  /**
   * Idempotent: if the icon is already visible it returns. Otherwise it shows the lock drawable
   * tinted white with SRC_IN.
   */
  private void showEncryptionIcon() {
    handler.post(new Runnable() {
      @Override
      public void run() {
        if (titleIcon.getVisibility() == View.VISIBLE) {
          return;
        }
        titleIcon.setVisibility(View.VISIBLE);
        titleIcon.setImageResource(R.drawable.encryption_lock);
        titleIcon
            .setColorFilter(getResources().getColor(R.color.color_white), PorterDuff.Mode.SRC_IN);
      }
    });
  }

  /**
   * awaitingStreamStart is set just before a start attempt and consumed by the first successful
   * onGetDetailStream. decodeSlowShown is set on the first decode error and never cleared in this
   * class, so title updates from position, rename and refresh are suppressed from then on.
   */
  private boolean awaitingStreamStart = false;
  private boolean decodeSlowShown = false;
  private XmSysEvent.FFmpegDecodeErrListener decodeErrorListener = new XmSysEvent.FFmpegDecodeErrListener() {

    @Override
    public void onDecodeErr(int i, int i2) {
      if (!decodeSlowShown) {
        decodeSlowShown = true;
        handler.post(new Runnable() {
          @Override
          public void run() {
            TextView view = (TextView) findViewById(R.id.tv_bar_title);
            view.setTextSize(12);
            view.setText(R.string.decode_too_slow);
            view.setTextColor(Color.RED);
          }
        });
      }
    }
  };


  /**
   * Keeps this page in step with the device table. Deleting this camera's record leaves the page.
   * An update replaces dbDevice and re-applies the screen band, but only once glView exists.
   * Inserts are ignored.
   */
  IDeviceDao.OnDevDbChangeListener dbChangeListener = new IDeviceDao.OnDevDbChangeListener() {
    @Override public void onDbInsert(DbXmDevice dbDevice) {
      //noop
    }

    @Override public void onDbDelete(DbXmDevice dbDevice) {
      if (dbDevice.getCameraId() == cameraId) {
        exitToPreviousPage();
      }
    }

    @Override public void onDbUpdate(DbXmDevice dbDevice) {
      if (dbDevice.getCameraId() == cameraId) {
        if (null != glView) {
          CloudPlayBackActivity.this.dbDevice = dbDevice;
          applyScreenBand();
        }
      }
    }
  };

  @Override
  protected void onButtonClick(int id) {
    super.onButtonClick(id);
    switch (id) {
      case R.id.btn_bar_back:
        exitToPreviousPage();
        break;
      case R.id.btn_play_model_switch:
      case R.id.play_model_ly:
        LogUtil.error("Capture", "play_model_ly");
        sWitchModelFunction(modelSwitchButton);
        break;
      case R.id.play_capture_ly:
      case R.id.btn_land_play_capture: {
        if (PermissionHelper.hasPermission(CloudPlayBackActivity.this,
            PermissionHelper.PermissionType.Storage)) {
          capturePicture();
        } else {
          if (AppUtils.shouldGoToSettings()) {
            showStoragePermissionDialog();
          } else {
            requestPermission(this, PermissionHelper.PermissionType.Storage,
                100);
          }
        }
        break;
      }
      default:
        break;
    }
  }

  /**
   * Three-slot ring buffers of recent main and audio rates. sampleIndex is the next slot to write;
   * sampleCount is the number of samples since the last reset.
   */
  private long[] mainRateSamples = new long[3];
  private long[] audioRateSamples = new long[3];
  private int sampleCount = 0;
  private int sampleIndex = 0;

  /**
   * Called on every successful start and on every stop, so the averages never mix samples from two
   * streams.
   */
  public void resetRateSamples() {
    for (int i = 0; i < mainRateSamples.length; i++) {
      mainRateSamples[i] = 0;
      audioRateSamples[i] = 0;
    }
    sampleCount = 0;
    sampleIndex = 0;
  }

  @Override
  public void onStreamRate(final long mainStream, final long audioStream) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        mainRateSamples[sampleIndex] = mainStream;
        audioRateSamples[sampleIndex] = audioStream;

        sampleIndex++;
        sampleCount++;

        long sumMain = 0;
        long sumAudio = 0;
        int rateLimit = mainRateSamples.length;
        for (int i=0; i<mainRateSamples.length; i++) {
          sumMain += mainRateSamples[i];
          sumAudio += audioRateSamples[i];
        }
        // Before the buffer fills, the unused slots are still zero, so dividing the full sum by
        // sampleCount gives the true mean. Afterwards the divisor is capped at 3.
        long countLimit = sampleCount > mainRateSamples.length?rateLimit:sampleCount;
        long averageMain = sumMain/countLimit;
        long averageAudio = sumAudio/countLimit;

        if (sampleIndex >= mainRateSamples.length) {
          sampleIndex = 0;
        }
        mainStreamRateText.setText(averageMain + " KB/S");
        audioStreamRateText.setText(averageAudio + " KB/S");
      }
    });
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Checked before the views are injected, so a missing account finishes the page before any
    // view or listener setup.
    account = xmSystem.xmGetCurAccount();
    if (null == account) {
      LogUtil.error("relocate", "----mCurAccount==null--- ");
      finish();
      return;
    }
    wifiReceiver = new WifiStateBroadcastReciever(this);
    wifiReceiver.setStateListener(new WifiStateListener());

    LogUtil.error("StopReal"," onCreateonCreate "+hashCode());
    LogUtil.error("PlayBug", "-----### playactivity oncreate");
    initWindow();
    networkHelper = new DeviceInfo(this);
    wifiSsid = networkHelper.getWifiSsid();
    ViewUtils.inject(this);
    // Missing extras default to camera 0 and screen band on. An unknown camera fails the device
    // lookup below and finishes the page.
    cameraId = getIntent().getIntExtra("ID", 0);
    screenBandEnabled = preferences.getBoolean("screen_band_switch", true);

    device = xmSystem.xmFindDevice(cameraId);
    deviceDao = DaoManager.getDeviceDao(this);
    account = xmSystem.xmGetCurAccount();
    if (account == null || device == null) {
      LogUtil.error("relocate", "----mCurAccount==null--- mCameraId:" + cameraId);
      finish();
      return;
    }
    // The stored record is keyed by user id and camera id. A default record is created in memory
    // only; nothing here writes it back.
    dbDevice = deviceDao.queryByKey(account.getmUserId(), cameraId);
    if (dbDevice == null) {
      dbDevice = new DbXmDevice(account.getmUserId(), cameraId, "", 1);
      dbDevice.setScreenBand(true);
    }
    fragmentManager = getSupportFragmentManager();

    playbackCtrl = xmSystem.xmGetPlaybackController();
    filePlayCtrl = xmSystem.xmGetFilePlayController();
    filePlayCtrl.setCurCameraId(cameraId);
    AppLog.info("==V2CloudPlayActivity onCreate " + hashCode()
        + " savedInstanceState " + savedInstanceState
        + " mPlaybackCtrl " + playbackCtrl.isPlaying());


    // Order matters from here. The running stream must be stopped before the GL view and fragments
    // are set up. Listeners need the controllers and the DAO assigned above. applyScreenBand needs
    // glView.
    stopRealplayIfRunning();
    initGlView();
    setupFragments();
    setErrorHandler(this);
    registerListeners();
    registerSubscriber((Object)this);
    applyScreenBand();
    onInitFinished();

    // Device type 2 gets no view offset; every other type gets a 25 dp offset converted to pixels.
    if (device.getmDevType() == 2) {
      glView.setViewOffset(0);
    } else {
      glView.setViewOffset(HexCodec.dp2px(getActivityContext(), 25.0F));
    }
    glView.setPTZPanoEnable(false);
    ToastUtil.showLong(this, R.string.scroll_time_to_play);



  }

  /**
   * Stops at most one stream: a running realplay takes precedence over a running playback. Both
   * use the intent's "playid" extra, with 0 as the default.
   */
  private void stopRealplayIfRunning() {
    IXmRealplayCameraCtrl realplayCtrl = xmSystem.xmGetRealplayController();
    if (realplayCtrl.isPlaying()) {
      LogUtil.error("checkIsOnRealPlay", "realplay:" + getIntent().getIntExtra("playid", 0));
      realplayCtrl.xmStop(getIntent().getIntExtra("playid", 0));
    } else if (playbackCtrl.isPlaying()) {
      LogUtil.error("checkIsOnRealPlay", "playback:" + getIntent().getIntExtra("playid", 0));
      playbackCtrl.xmStop(getIntent().getIntExtra("playid", 0));
    }
  }


  @Override
  public synchronized void onFileItemClicked(XmRemoteFile file, int index) {
    if (destroyed
        || stopRequested
        || userCancelled
        || !xmSystem.isXmMgrConnected()
        || playbackCtrl.isPlayProcessing()) {
      return;
    }
    if (!xmSystem.xmCheckPermisson(XmPermissonAction.Ctrl_Playback, cameraId)) {
      ToastUtil.showShort(this, R.string.you_do_not_have_this_permission);
      return;
    }
    // One permit shared with onFileItemChanged and onFileListLoaded. It is held through every
    // retry and returned by whichever start callback ends the attempt.
    if (!playSemaphore.tryAcquire()) {
      return;
    }
    timeLineFragment.setTimelineTouchable(false);
    stopPlayback();
    userCancelled = false;
    AppLog.info("====deviceplayActivity==onPlayback===");
    showLoadingDialog(backKeyListener);
    offlineRetryCount = 0;
    if (null != device) {
      ActionTracker.startAction(ActionType.Playback,
          new KeyValue("cameraid", "" + device.getmCameraId()),
          new KeyValue("mac", "" + device.getmUuid()),
          new KeyValue("name", "" + device.getmName()),
          new KeyValue("filename", file.getFileName()),
          new KeyValue("filelen", "" + file.getFileSize()),
          new KeyValue("playpos", "" + index),
          new KeyValue("username", null == account ? "" : account.getmUsername()),
          new KeyValue("userid", null == account ? "-1" : "" + account.getmUserId()),
          new KeyValue("countryCode", xmSystem.xmGetUserLoginCountry()));
    }
    awaitingStreamStart = true;
    startPlaybackWithRetry(file, index);
  }

  /**
   * Reset on each click. Offline errors with counts 0 to 3 retry and increment it, so the fifth
   * offline error (count 4 > 3) gives up: four retries in total.
   */
  private int offlineRetryCount = 0;
  private void startPlaybackWithRetry(final XmRemoteFile file, final int index) {
    // Each attempt gives up at once if something is already playing or there is no network. Errors
    // other than cancel, manager disconnect, already-running or exhausted offline retries keep
    // retrying on workHandler. Attempts start at least one second apart: a failure after 300 ms
    // waits 700 ms, and one after 1500 ms waits 100 ms.
    final long start = System.currentTimeMillis();
    if (playbackCtrl.isPlaying()) {
      dismissLoadingDialog(backKeyListener);
      ActionTracker.finishAction(ActionType.Playback, true,
          new KeyValue("log", "#mPlaybackCtrl.isPlaying!! end play"));
      playSemaphore.release();
      return;
    }
    if (!networkHelper.isNetworkAvailable()) {
      dismissLoadingDialog(backKeyListener);
      ToastUtil.showShort(getActivityContext(), R.string.your_phone_have_no_net);
      ActionTracker.finishAction(ActionType.Playback, true,
          new KeyValue("log", "#no network valid!! end play"));
      exitToPreviousPage();
      playSemaphore.release();
      return;
    }
    playbackCtrl.xmStartPlayback(glView, cameraId, file, index, new OnXmListener() {
      @Override
      public void onSuc(Object result) {
        onStartSuccess((Integer) result);
      }

      public void onStartSuccess(Integer playId) {
        // If the page began leaving during the start, the new stream is stopped immediately.
        // Otherwise the rate averages reset, the timeline is re-enabled with polling, and playId
        // is stored for stopPlayback and xmContinewPlayback. The permit is released on both paths.
        if (destroyed || stopRequested) {
          playbackCtrl.xmStop(playId);
        } else {
          ActionTracker.updateAction(ActionType.Playback, new KeyValue("playsuc", ""));
          resetRateSamples();
          dismissLoadingDialog(backKeyListener);
          handler.sendEmptyMessageDelayed(ROTATE_TO_AUTO, 2000);
          timeLineFragment.setTimelineTouchable(true);
          timeLineFragment.setSearchPolling(true);
          timeLineFragment.setTipText(R.string.playback);

          handler.sendEmptyMessage(REFRESH_PLAY_VIEW);
          CloudPlayBackActivity.this.playId = playId;

          handler.post(new Runnable() {
            @Override public void run() {
              streamRateLayout.setVisibility(View.VISIBLE);
            }
          });
        }

        playSemaphore.release();
      }
      @Override
      public void onErr(XmErrInfo cameraAction) {
        ActionTracker.updateAction(ActionType.Playback, new KeyValue("errcode", "" + cameraAction.errCode));
        // A back press during loading, or losing the manager connection, ends the attempt and
        // leaves the page instead of retrying.
        if (userCancelled || !xmSystem.isXmMgrConnected()) {
          if (!xmSystem.isXmMgrConnected()) {
            ToastUtil.showShort(getActivityContext(), R.string.communication_failed);
          }
          dismissLoadingDialog(backKeyListener);
          exitToPreviousPage();
          ActionTracker.finishAction(ActionType.Playback, true,
              new KeyValue("log",
                  "#mbCalcelStartCamera：" + userCancelled + "isMgrConnected:" + xmSystem.isXmMgrConnected() + " end play"));
          playSemaphore.release();
          return;
        }
        // Another start is already running, so this attempt just ends without leaving the page.
        if (cameraAction.errCode == XmErrInfo.ERR_NO_TASK_ALREADY_RUNNING) {
          AppLog.info("====deviceplayActivity realPlayback ERR_NO_TASK_ALREADY_RUNNING==");
          dismissLoadingDialog(backKeyListener);
          ActionTracker.finishAction(ActionType.Playback, true,
              new KeyValue("log", "XmErrInfo.ERR_NO_TASK_ALREADY_RUNNING!! end play"));
          playSemaphore.release();
          return;
        }
        if (cameraAction.errCode == XmErrInfo.ERR_NO_DEVICE_OFFLINE) {
          if (offlineRetryCount > 3) {
            ToastUtil.showShort(getActivityContext(), R.string.camera_is_not_online);
            dismissLoadingDialog(backKeyListener);
            AppLog.info("xmStartPlayback ERR_NO_DEVICE_OFFLINE");
            exitToPreviousPage();
            ActionTracker.finishAction(ActionType.Playback, true,
                new KeyValue("log", "XmErrInfo.ERR_NO_DEVICE_OFFLINE!! end play"));
            playSemaphore.release();
            return;
          }
          offlineRetryCount++;
        }

        Runnable retry = new Runnable() {
          @Override public void run() {
            startPlaybackWithRetry(file, index);
          }
        };
        long end = System.currentTimeMillis();
        if (end - start < 1000) {
          workHandler.postDelayed(retry, 1000 - (end - start));
        } else {
          workHandler.postDelayed(retry, 100);
        }
      }
    });
  }

  private class BackKeyListener implements LoadingDialog.BackPressListener {
    /**
     * Only marks the attempt cancelled; the pending start's onErr sees the flag and leaves the
     * page.
     */
    @Override public void onBackPressed2(LoadingDialog dialog) {
      AppLog.info("====deviceplayActivity==onBackKeyPress==");
      LogUtil.error("PlayIpc", "====deviceplayActivity==onBackKeyPress==");
      userCancelled = true;
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (glView != null) {
      glView.onResume();
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    if (glView != null) {
      glView.onPause();
    }
  }


  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      exitToPreviousPage();
    }
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request code 1 with result 1001 or 1002 leaves this page too.
    if ((requestCode == 1) && ((resultCode == 1001) || (resultCode == 1002))) {
      exitToPreviousPage();
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onConfigurationChanged(Configuration configuration) {
    if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
      titleBar.setVisibility(View.GONE);
      timeLineContainer.setVisibility(View.GONE);
      ctrlContainer.setVisibility(View.GONE);
      fullscreenParams = new RelativeLayout.LayoutParams(-1, -1);
      playContainerOuter.setLayoutParams(fullscreenParams);
      setStatusBarVisible(false);
      captureLayout.setVisibility(View.VISIBLE);
    } else if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
      titleBar.setVisibility(View.VISIBLE);
      timeLineContainer.setVisibility(View.VISIBLE);
      ctrlContainer.setVisibility(View.VISIBLE);
      playContainerOuter.setLayoutParams(originalPlayParams);
      setStatusBarVisible(true);
      captureLayout.setVisibility(View.GONE);
    }
    super.onConfigurationChanged(configuration);
    applyScreenBand();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    AppLog.info("==V2DevicePlayActivity onDestroy " + hashCode());
    unregisterListeners();
    LogUtil.error("StopReal", " cameraStop onDestroy " + hashCode());

    stopPlayback();
    if (glView != null) {
      playContainer.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
      glView.release();
    }
    if (null != playbackCtrl) {
      playbackCtrl.xmRemoveSecurityListener(securityListener);
    }

    if (null != filePlayCtrl) {
      filePlayCtrl.unregisterFileReadListener(fileReadListener);
      filePlayCtrl.setOnGetDetailStreamListener(null);
      filePlayCtrl.unregisterOnXmRecordEventListener(this);
    }

    if (hideHintTimer != null) {
      hideHintTimer.stop();
    }
    unregisterSubscriber(this);
    LogUtil.error("PlayBug", "-----### playactivity ondestory");
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    AppLog.info("==V2DevicePlayActivity--onSaveInstanceState--");
  }

  private void exitToPreviousPage() {
    finishPage(false);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
  }

  @Override
  protected void onStart() {
    super.onStart();
  }

  /**
   * Set only by finishPage and never reset, so once the page starts leaving, every playback entry
   * point returns early.
   */
  private boolean stopRequested = false;
  /**
   * -1 until the first successful device-playback start. Passed to xmStop and xmContinewPlayback.
   */
  private int playId = -1;

  /**
   * One permit, so only one start (click, continuation or cloud list) runs at a time.
   */
  private Semaphore playSemaphore = new Semaphore(1);

  /**
   * Synchronized on the activity, the same lock as onFileItemClicked. Recording on a controller is
   * stopped before that controller's stream. Timeline polling is turned off only when the stop
   * succeeds. Afterwards the orientation is locked to portrait, the tip is cleared, and the rates
   * and password panel are reset. finishPage calls this from workHandler.
   */
  synchronized private void stopPlayback() {
    if (playbackCtrl == null) {
      return;
    }
    if (playbackCtrl.isPlaying()) {
      stopRecordIfStarted(playbackCtrl);
      boolean suc = playbackCtrl.xmStop(playId);
      ActionTracker.finishAction(ActionType.Playback, suc);
      if (suc && timeLineFragment != null) {
        timeLineFragment.setSearchPolling(false);
      }
    }
    if (filePlayCtrl.isCloudFileplaying()) {
      stopRecordIfStarted(filePlayCtrl);
      if (timeLineFragment != null && timeLineFragment.stopCloudPlayback()) {
        timeLineFragment.setSearchPolling(false);
      }
    }
    handler.sendEmptyMessage(ROTATE_TO_PORTRAIT);
    if (timeLineFragment != null) {
      timeLineFragment.clearTip();
    }
    resetRateSamples();
    handler.post(new Runnable() {
      @Override
      public void run() {
        mainStreamRateText.setText("0KB/s");
        audioStreamRateText.setText("0KB/s");
        if (securityInputLayout != null) {
          securityInputLayout.setVisibility(View.GONE);
        }
      }
    });
  }

  @Override
  protected void onBackKeyPressed() {
    super.onBackKeyPressed();
    LogUtil.error("PlayAc", "======");
    onBackPressed();
  }

  @Override public void onSysDebugEvent(XmSysEvent.XmSysDebugEventInfo info) {

  }

  /**
   * A negative position restores the device title; any other value shows a percentage, so 42
   * becomes "42%". Nothing changes while the decode warning is shown.
   */
  @Override public void onPlaybackPos(final int pos) {
    handler.post(new Runnable() {
      @Override public void run() {
        if (!decodeSlowShown) {
          if (pos < 0) {
            setBarTitle(getDeviceTitle());
          } else {
            setBarTitle(pos + "%");
          }
        }
      }
    });
  }

  @Override public void onRecordFormatChange() {
    // A record format change stops device-playback recording only; cloud-file recording is
    // untouched.
    LogUtil.error("RecordFormat", "------onRecordFormatChange----");
    stopRecordIfStarted(playbackCtrl);
  }

  /**
   * Moves the running device playback on to the next file with the same playId, under the same
   * guards and permit as a click. On failure the permit is released before falling back to
   * onFileItemClicked; without that release, its tryAcquire would fail and the fallback would do
   * nothing.
   */
  @Override public void onFileItemChanged(final XmRemoteFile next, final int position) {
    if (stopRequested
        || userCancelled
        || destroyed
        || !xmSystem.isXmMgrConnected()
        || playbackCtrl.isPlayProcessing()) {
      return;
    }
    if (!xmSystem.xmCheckPermisson(XmPermissonAction.Ctrl_Playback, cameraId)) {
      ToastUtil.showShort(this, R.string.you_do_not_have_this_permission);
      return;
    }
    if (!playSemaphore.tryAcquire()) {
      return;
    }
    timeLineFragment.setTimelineTouchable(false);
    showLoadingDialog(backKeyListener);
    LogUtil.error("ContinuePlayback", "==xmContinewPlayback begin======");
    playbackCtrl.xmContinewPlayback(playId, next, position, new OnXmListener() {
      public void onContinued(Integer playId) {
        LogUtil.error("ContinuePlayback", "==xmContinewPlayback onSuc:" + playId);
        playSemaphore.release();
        timeLineFragment.setTimelineTouchable(true);
        hideLoading();
      }

      @Override
      public void onSuc(Object o) {
        onContinued((Integer)o);
      }

      @Override public void onErr(XmErrInfo cameraAction) {
        LogUtil.error("ContinuePlayback", "==xmContinewPlayback onErr:" + cameraAction.errCode);
        playSemaphore.release();
        timeLineFragment.setTimelineTouchable(true);
        hideLoading();
        onFileItemClicked(next, position);
      }
    });
  }

  //-----------------------------
  // wifi changes
  //-----------------------------

  private void showStoragePermissionDialog() {
    // Built once on first use and reused afterwards. Its single button opens the app's settings
    // page.
    if (null == storagePermissionDialog) {
      storagePermissionDialog = new MessageDialog(this);
      storagePermissionDialog.setMessage(R.string.permission_storage);
      storagePermissionDialog.setPositiveButton(R.string.go_to_settings, new ConfirmListener() {
        @Override
        public void onConfirm() {
          AppUtils.openAppSettings(CloudPlayBackActivity.this);
        }
      });
      storagePermissionDialog.setSingleButton();
      storagePermissionDialog.setCanceledOnTouchOutside(false);
    }
    storagePermissionDialog.show();
  }

  private MessageDialog storagePermissionDialog;

  private MessageDialog wifiChangeDialog;

  /**
   * Built once and reused. It cannot be dismissed by touching outside; its only button leaves the
   * page.
   */
  private void showWifiChangeDialog() {
    if (null == wifiChangeDialog) {
      wifiChangeDialog = new MessageDialog(this);
      wifiChangeDialog.setSingleButton();
      wifiChangeDialog.setCanceledOnTouchOutside(false);
      wifiChangeDialog.setMessage(R.string.wifi_state_change_when_play);
      wifiChangeDialog.setPositiveButton(R.string.confirm, new ConfirmListener() {
        @Override
        public void onConfirm() {
          exitToPreviousPage();
        }
      });
    }
    wifiChangeDialog.show();
  }

  class WifiStateListener implements WifiStateBroadcastReciever.WifiStateCallback {

    /**
     * Turning wifi off leaves playback alone while mobile data is connected. With no mobile
     * connection it shows the dialog that leads out of the page.
     */
    @Override
    public void onWifiEnableChanged(boolean enable) {

      if (enable) {
        return;
      }
      if (networkHelper.isMobileConnected()) {
        return;
      }
      LogUtil.error("onWifiEnableChanged", "onWifiEnableChanged");
      AppLog.info("==onWifiEnableChanged");
      uiHandler.post(new Runnable() {
        @Override
        public void run() {
          showWifiChangeDialog();
        }
      });
    }

    @Override
    public void onWifiConnectivityChanged(boolean connected) {
      // A connectivity change to the same SSID is ignored. A different SSID is stored, so repeated
      // events for it stay quiet, and then the dialog shows.
      if (networkHelper.getWifiSsid().equals(wifiSsid)) {
        return;
      }
      LogUtil.error("onWifiConnectivityChanged", "==onWifiEnableChanged changewifi");
      AppLog.info("==onWifiEnableChanged changewifi");
      uiHandler.post(new Runnable() {
        @Override
        public void run() {
          wifiSsid = networkHelper.getWifiSsid();
          showWifiChangeDialog();
        }
      });
    }
  }

  @Override public void onLoadStarted() {
    // When the timeline starts loading a list, any current playback stops first.
    stopPlayback();
  }

  @Override public void onFileListLoaded(List<XmRemoteFile> list) {
    // Starts cloud-file playback of a loaded list through the timeline fragment, under the same
    // guards and permit as device playback. On success the orientation release and view refresh
    // are scheduled and the rate panel is hidden. On error showError reports it. The permit is
    // released on both paths.
    if (destroyed
        || stopRequested
        || userCancelled
        || !xmSystem.isXmMgrConnected()
        || playbackCtrl.isPlayProcessing()) {
      return;
    }
    if (!playSemaphore.tryAcquire()) {
      return;
    }
    stopPlayback();
    AppLog.info("====deviceplayActivity==onPlayback===");
    if (null != device) {
      ActionTracker.startAction(ActionType.CloudPlayback,
          new KeyValue("cameraid", "" + device.getmCameraId()),
          new KeyValue("mac", "" + device.getmUuid()),
          new KeyValue("name", "" + device.getmName()),
          new KeyValue("filelen", "" + list.size()),
          new KeyValue("username", null == account ? "" : account.getmUsername()),
          new KeyValue("userid", null == account ? "-1" : "" + account.getmUserId()),
          new KeyValue("countryCode", xmSystem.xmGetUserLoginCountry()));
    }
    awaitingStreamStart = true;
    timeLineFragment.startCloudFilePlay(list, glView, cameraId, new OnXmSimpleListener() {
      @Override
      public void onSuc() {
        handler.sendEmptyMessageDelayed(ROTATE_TO_AUTO, 2000);
        handler.sendEmptyMessage(REFRESH_PLAY_VIEW);
        uiHandler.post(new Runnable() {
          @Override public void run() {
            streamRateLayout.setVisibility(View.INVISIBLE);
          }
        });
        playSemaphore.release();
      }

      @Override
      public void onErr(XmErrInfo cameraAction) {
        showError(cameraAction.errId, cameraAction.errCode);
        playSemaphore.release();
      }
    });
  }

  @Override public boolean onErrorCode(int errId, int errorCode) {
    return false;
  }

  @Override public void onLoadFailed() {

  }

  @Override public void onLoadFinished() {
    // When loading finishes, playback stops and the view refreshes, unless the page is leaving or
    // the manager is disconnected.
    if (destroyed
        || stopRequested
        || userCancelled
        || !xmSystem.isXmMgrConnected()) {
      return;
    }
    stopPlayback();
    handler.sendEmptyMessage(REFRESH_PLAY_VIEW);
  }

  private void applyScreenBand() {
    // Only the preference value is applied here; the stored record's screen-band flag is not read.
    glView.setScreenBand(screenBandEnabled);
  }

  /**
   * Same panel logic as handleSecurityEvent for cloud-file reads, with event types 6, 7 and 8 in
   * place of 2, 3 and 4 and 0 clearing. For type 6 the hint depends only on whether the account is
   * local, since there is no isCloud flag here.
   */
  private void handleFileReadEvent(final IXmFilePlayCtrl ctrl, XmFileReadEvent securityEvent) {
    hasSecurityEvent = true;

    int strId = 0;

    if (securityEvent.getmEventType() == 6) {
      if (securityInputLayout.getVisibility() != View.VISIBLE) {
        handler.post(new Runnable() {
          @Override
          public void run() {
            if (!account.isLocal()) {
              showPasswordInput(ctrl, R.string.decryption_fail, true);
            } else {
              showPasswordInput(ctrl, R.string.play_file_default_psw_err, true);
            }
          }
        });
      } else {
        if (!securityInput.getHint().equals(getString(R.string.play_file_default_psw_err))) {
          if (!account.isLocal()) {
            strId = R.string.decryption_fail;
          } else {
            strId = R.string.play_file_default_psw_err;
          }
        }
      }
    } else if (securityEvent.getmEventType() == 7) {
      if (securityInputLayout.getVisibility() == View.VISIBLE) {
        if (!securityInput.getHint().equals(getString(R.string.device_encryption_enter_psw))) {
          strId = R.string.device_encryption_enter_psw;
        }
      } else {
        handler.post(new Runnable() {
          @Override
          public void run() {
            showPasswordInput(ctrl, R.string.device_encryption_enter_psw, false);
          }
        });
      }
    } else if (securityEvent.getmEventType() == 8) {
      if (securityInputLayout.getVisibility() == View.VISIBLE) {
        if (!securityInput.getHint().equals(getString(R.string.incorrect_password))) {
          strId = R.string.incorrect_password;
        }
      } else {
        handler.post(new Runnable() {
          @Override
          public void run() {
            showPasswordInput(ctrl, R.string.incorrect_password, false);
          }
        });
      }
    } else if (securityEvent.getmEventType() == 0) {
      hasSecurityEvent = false;
      if (securityInputLayout.getVisibility() == View.VISIBLE) {
        handler.post(new Runnable() {
          @Override
          public void run() {
            if (securityInputLayout != null) {
              securityInputLayout.setVisibility(View.GONE);
            }
          }
        });
      }
      return;
    }

    if (strId != 0) {
      showPasswordHint(strId);
    }
  }

  /**
   * Set by finishPage and by a back press during loading, and reset at the start of each
   * click-started playback. The start error path and every timeline entry point check it.
   */
  private boolean userCancelled = false;

  private BackKeyListener backKeyListener = new BackKeyListener();

  public void sWitchModelFunction(View view) {
    // The index wraps modulo 5, so only models 0 to 4 are ever sent to the view.
    glView.setPlayModel(modelIndex % 5);
    modelIndex++;
  }

}
