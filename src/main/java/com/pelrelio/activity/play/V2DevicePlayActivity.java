/*
 * Plays one camera. onCreate resolves the camera, creates the GL view, adds the play control,
 * timeline and volume fragments, and registers this activity with the event distributor and the
 * controllers; it then starts live unless the launch asks for playback. Live, TF playback and
 * cloud file play each run through their own controller: stopPlay stops whichever runs, and
 * playingCtrl finds the active one for capture and recording. Controller callbacks can arrive off
 * the UI thread, so view changes are posted to handler. stopRequested makes any late start
 * callback stop its stream at once.
 */
package com.pelrelio.activity.play;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.nordaren.core.event.XmSysEvent;
import com.nordaren.core.model.XmAccount;
import com.nordaren.core.model.XmDevice;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.model.XmLedBright;
import com.nordaren.core.model.XmRemoteFile;
import com.nordaren.core.model.XmSecurityEvent;
import com.nordaren.core.model.XmSetIpcGurad;
import com.nordaren.core.model.XmStreamMode;
import com.nordaren.core.model.XmSysDataDef;
import com.nordaren.core.sysInterface.INordaRenCaptureCtrl;
import com.nordaren.core.sysInterface.INordaRenRecordCtrl;
import com.nordaren.core.sysInterface.IXmFilePlayCtrl;
import com.nordaren.core.sysInterface.IXmPlaybackCameraCtrl;
import com.nordaren.core.sysInterface.IXmRealplayCameraCtrl;
import com.nordaren.core.sysInterface.IXmSecurityPlayCtrl;
import com.nordaren.core.sysInterface.IXmSysEventDistributor;
import com.nordaren.core.sysInterface.OnGetDetailStreamListener;
import com.nordaren.core.sysInterface.OnSecurityListener;
import com.nordaren.core.sysInterface.OnStreamRateListener;
import com.nordaren.core.sysInterface.OnXmListener;
import com.nordaren.core.sysInterface.OnXmRecordEventListener;
import com.nordaren.core.sysInterface.OnXmSimpleListener;
import com.nordaren.core.sysInterface.OnXmStartResultListener;
import com.nordaren.core.view.decoderView.OnGlModelEnableListener;
import com.nordaren.core.view.decoderView.XmGlView;
import com.nordaren.utils.FileNameUtils;
import com.nordaren.utils.MediaScanUtil;
import com.nordaren.utils.ToastUtil;
import com.pelrelio.R;
import com.pelrelio.activity.photo.GotoUnionActivity;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.myutil.path.CloudPathUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 实时视频播放界面: the live stream of the camera in extra "ID" with its controls (quality,
 * sound, snapshot, recording, talk, light, PTZ), and the timeline below it, which switches to
 * TF-card or cloud playback and back to live. Only one of live, TF and cloud plays at a time.
 */
@ContentView(R.layout.activity_cloud_play_back)
public class V2DevicePlayActivity extends BaseActivity implements RemoteFileListener, OnXmStartResultListener,
        RecordListener, CaptureActionInterface, LightListener, ExitActionInterface, OnPtzGuardListener,
        IntercomListener, PlayStateListener, OnSecurityListener, OnGetDetailStreamListener, OnStreamRateListener,
        XmSysDataDef.XmPlaybackPosCallback, OnXmRecordEventListener, XmSysEvent.PlayDisconnectListener,
        XmSysEvent.DevDeleteListener {

    @ViewInject(R.id.play_root_container)
    private PlayRootFrameLayout rootContainer;
    @ViewInject(R.id.play_playcontainer_outer)
    private FrameLayout playContainerOuter;
    @ViewInject(R.id.play_playcontainer)
    private FrameLayout playContainer;
    @ViewInject(R.id.play_model_ly)
    private View modelLayout;
    @ViewInject(R.id.ipc_calibrate_ly)
    private View calibrateLayout;
    @ViewInject(R.id.play_volumcontainer)
    private View volumeContainer;
    @ViewInject(R.id.play_security_input_layout)
    private View securityInputLayout;
    @ViewInject(R.id.play_security_input)
    private EditText securityInput;
    @ViewInject(R.id.iv_title_icon)
    private ImageView titleIcon;
    @ViewInject(R.id.fl_main_streamrate)
    private View streamRateLayout;
    @ViewInject(R.id.tv_main_streamrate)
    private TextView mainStreamRateText;
    @ViewInject(R.id.tv_audio_main_streamrate)
    private TextView audioStreamRateText;

    private int cameraId;
    /**
     * Id of the current live or TF session, taken from the start callbacks and passed to xmStop
     * and xmContinewPlayback; -1 until a stream starts.
     */
    private int playId = -1;
    /**
     * Next GL play model. Each tap uses modelIndex % 5 and then increments, so the models cycle 1,
     * 2, 3, 4, 0, 1 and so on.
     */
    private int modelIndex = 1;
    /**
     * Portrait height of the video container from the layout, restored when the screen turns back
     * from landscape.
     */
    private int portraitHeight;
    private XmAccount account;
    private XmDevice device;
    private IXmRealplayCameraCtrl realplayCtrl;
    private IXmPlaybackCameraCtrl playbackCtrl;
    private IXmFilePlayCtrl filePlayCtrl;
    private XmGlView glView;
    private XmPlayCtrlFragment playCtrlFragment;
    private XmTimeLineFragment timeLineFragment;
    /**
     * Blocks a second snapshot until the callback of the first one arrives.
     */
    private boolean capturing = false;
    /**
     * Once true, no new stream starts, and any stream that starts anyway is stopped in its success
     * callback.
     */
    private boolean stopRequested = false;
    // The prompt's password goes to setOwnerAccount (default password wrong) or setSecurityPsw.
    private boolean ownerPsw = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtils.inject(this);
        account = xmSystem.xmGetCurAccount();
        // V2ShakeMashineActivity names the camera "device_camera_id", every other caller "ID".
        cameraId = getIntent().getIntExtra("ID", getIntent().getIntExtra("device_camera_id", 0));
        device = xmSystem.xmFindDevice(cameraId);
        // There is nothing to play without an account and a known camera; glView then stays null,
        // which onDestroy, onResume and onPause check.
        if (account == null || device == null) {
            finish();
            return;
        }
        initWindow();
        setBarTitle(device.getmName());
        realplayCtrl = xmSystem.xmGetRealplayController();
        playbackCtrl = xmSystem.xmGetPlaybackController();
        filePlayCtrl = xmSystem.xmGetFilePlayController();
        filePlayCtrl.setCurCameraId(cameraId);

        glView = new XmGlView(this, null);
        // -1 and -1 are MATCH_PARENT for width and height, so the video fills the container.
        playContainer.addView(glView, -1, -1);
        glView.setScreenBand(preferences.getBoolean("screen_band_switch", true));
        glView.setOnGLModelEnableListener(new OnGlModelEnableListener() {
            @Override
            public void onGlModelEnable(final boolean enable) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        modelLayout.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
                    }
                });
            }
        });
        for (int id : new int[]{R.id.btn_play_model_switch, R.id.play_model_ly, R.id.btn_calibrate, R.id.btn_light,
                R.id.play_capture_ly, R.id.btn_land_play_capture, R.id.security_psw_sure}) {
            bindClick(id);
        }
        // Read here, before any rotation changes it.
        portraitHeight = playContainerOuter.getLayoutParams().height;

        playCtrlFragment = new XmPlayCtrlFragment();
        timeLineFragment = new XmTimeLineFragment();
        XmVolumDisplayFragment volumeFragment = new XmVolumDisplayFragment();
        playCtrlFragment.setCameraId(cameraId);
        playCtrlFragment.setPlayStateListener(this);
        playCtrlFragment.setCaptureListener(this);
        playCtrlFragment.setRecordListener(this);
        playCtrlFragment.setLightListener(this);
        playCtrlFragment.setUnion360Listener(this);
        playCtrlFragment.setIntercomListener(this);
        playCtrlFragment.setVolumeListener(volumeFragment);
        timeLineFragment.setCurCameraId(cameraId);
        timeLineFragment.setOnPlaybackListener(this);
        timeLineFragment.setOnPtzGuardListener(this);
        getSupportFragmentManager().beginTransaction()
                .add(R.id.play_ctrlcontainer, playCtrlFragment, "playctrl")
                .add(R.id.play_timelinecontainner, timeLineFragment, "TimeLine")
                .add(R.id.play_volumcontainer, volumeFragment).commit();

        // Each registration here is undone in onDestroy, in the same order.
        IXmSysEventDistributor distributor = xmSystem.xmGetSysEventDistributor();
        distributor.registerOnPlayDisconnectListener(this);
        distributor.registerOnDevDeleteListener(this);
        realplayCtrl.xmAddSecurityListener(this);
        playbackCtrl.xmAddSecurityListener(this);
        realplayCtrl.setOnGetDetailStreamListener(this);
        playbackCtrl.setOnGetDetailStreamListener(this);
        realplayCtrl.registerOnStreamRateListener(this);
        realplayCtrl.reigsterOnXmRecordEventListener(this);
        playbackCtrl.xmSetPlaybackCachePosListener(this);
        // A launch for an alarm's recording plays it from the timeline instead of going live.
        if (!getIntent().getBooleanExtra("NeedPlayBack", false)) {
            startLive();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // onCreate finished early, so nothing was registered or started.
        if (glView == null) {
            return;
        }
        // Set first, so start callbacks still in flight stop their stream instead of showing it.
        stopRequested = true;
        IXmSysEventDistributor distributor = xmSystem.xmGetSysEventDistributor();
        distributor.unregisterOnPlayDisconnectListener(this);
        distributor.unregisterOnDevDeleteListener(this);
        realplayCtrl.xmRemoveSecurityListener(this);
        playbackCtrl.xmRemoveSecurityListener(this);
        realplayCtrl.setOnGetDetailStreamListener(null);
        playbackCtrl.setOnGetDetailStreamListener(null);
        realplayCtrl.unregisterOnStreamRateListener(this);
        realplayCtrl.unregisterOnXmRecordEventListener(this);
        playbackCtrl.xmSetPlaybackCachePosListener(null);
        timeLineFragment.unregisterTimeViewListener();
        // Stops playback, saving any recording in progress, before the GL view it renders into is
        // released.
        stopPlay();
        glView.release();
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

    private void startLive() {
        // Guards against a second start while a live stream runs or is still starting, so repeated
        // calls start at most one.
        if (stopRequested || realplayCtrl.isPlaying() || realplayCtrl.isPlayProcessing()) {
            return;
        }
        showLoading();
        // Starts in HD; the quality saved for this camera is applied once the stream is up.
        realplayCtrl.xmStart(glView, cameraId, XmStreamMode.ModeHd.value, this);
    }

    @Override
    public void onStartSuc(boolean isLan, int playCameraId, int playId) {
        // Kept so that stopPlay can stop this session later.
        this.playId = playId;
        hideLoading();
        // The screen was closed while the start was pending, so the new stream is stopped right
        // away.
        if (stopRequested) {
            realplayCtrl.xmStop(playId);
            return;
        }
        onPlayStarted(R.string.realTime);
    }

    @Override
    public void onStartErr(XmErrInfo errInfo) {
        hideLoading();
        // An error saying the task already runs keeps the screen open.
        if (errInfo.errCode == XmErrInfo.ERR_NO_TASK_ALREADY_RUNNING) {
            return;
        }
        // The generic toast follows only when handleXmError returns false; either way the screen
        // closes, since it has no stream.
        if (!handleXmError(errInfo.errId, errInfo.errCode)) {
            ToastUtil.showShort(this, R.string.operate_err);
        }
        finish();
    }

    /**
     * Shows the controls of what now plays; live also restores the saved stream quality.
     */
    private void onPlayStarted(final int tipId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (stopRequested) {
                    return;
                }
                // Live and playback share this path, and the live controller's isPlaying tells
                // which one has just started. Calibration is offered only for live, and the
                // timeline polls for files only during playback.
                boolean live = realplayCtrl.isPlaying();
                setBarTitle(device.getmName());
                playCtrlFragment.initView();
                if (live) {
                    playCtrlFragment.dismissStreamPopup();
                }
                calibrateLayout.setVisibility(live ? View.VISIBLE : View.GONE);
                streamRateLayout.setVisibility(View.VISIBLE);
                timeLineFragment.setTimelineTouchable(true);
                timeLineFragment.setSearchPolling(!live);
                timeLineFragment.setTipText(tipId);
            }
        });
    }

    /**
     * Stops live, TF or cloud playback, whichever runs, saving a recording under way first.
     */
    private synchronized void stopPlay() {
        // Each controller is checked on its own, so every one that runs is stopped, and its
        // recording is saved before the stream ends.
        if (realplayCtrl.isPlaying()) {
            stopRecordIfStarted(realplayCtrl);
            realplayCtrl.xmStop(playId);
        }
        if (playbackCtrl.isPlaying()) {
            stopRecordIfStarted(playbackCtrl);
            playbackCtrl.xmStop(playId);
        }
        if (filePlayCtrl.isCloudFileplaying()) {
            stopRecordIfStarted(filePlayCtrl);
            // Cloud play is stopped through the timeline fragment, which drives it.
            timeLineFragment.stopCloudPlayback();
        }
        timeLineFragment.setSearchPolling(false);
        timeLineFragment.clearTip();
        // The view changes are posted because stopPlay also runs on the work thread, through
        // onDisconnect's backToLive.
        handler.post(new Runnable() {
            @Override
            public void run() {
                calibrateLayout.setVisibility(View.GONE);
                securityInputLayout.setVisibility(View.GONE);
            }
        });
    }

    private void backToLive() {
        stopPlay();
        startLive();
    }

    /**
     * Returns the controller that now plays, checking live, TF and then cloud, or null when
     * nothing plays; callers cast the result to the capture or record interface.
     */
    private Object playingCtrl() {
        if (realplayCtrl.isPlaying()) {
            return realplayCtrl;
        }
        if (playbackCtrl.isPlaying()) {
            return playbackCtrl;
        }
        return filePlayCtrl.isCloudFileplaying() ? filePlayCtrl : null;
    }

    // ---- timeline: TF and cloud playback

    @Override
    public void onFileItemClicked(XmRemoteFile file, int pos) {
        // A TF start already in progress takes precedence, and a second tap is dropped.
        if (stopRequested || playbackCtrl.isPlayProcessing()) {
            return;
        }
        // Any live, TF or cloud stream stops first, so only one ever plays.
        stopPlay();
        showLoading();
        playbackCtrl.xmStartPlayback(glView, cameraId, file, pos, new OnXmListener<Integer>() {
            @Override
            public void onSuc(Integer id) {
                playId = id;
                hideLoading();
                if (stopRequested) {
                    playbackCtrl.xmStop(id);
                } else {
                    onPlayStarted(R.string.playback);
                }
            }

            @Override
            public void onErr(XmErrInfo errInfo) {
                hideLoading();
                // After a failed TF start the screen stays without a stream, since stopPlay
                // already ran.
                showError(errInfo.errId, errInfo.errCode);
            }
        });
    }

    /**
     * The next file of the same TF session; if that fails it starts anew.
     */
    @Override
    public void onFileItemChanged(final XmRemoteFile file, final int pos) {
        // Only a TF session that still runs is continued; otherwise the change is ignored.
        if (stopRequested || !playbackCtrl.isPlaying()) {
            return;
        }
        // Continuing keeps the same playId; on failure the file is started as a new session, which
        // first stops whatever plays.
        playbackCtrl.xmContinewPlayback(playId, file, pos, new OnXmListener<Integer>() {
            @Override
            public void onSuc(Integer id) {
            }

            @Override
            public void onErr(XmErrInfo errInfo) {
                onFileItemClicked(file, pos);
            }
        });
    }

    @Override
    public void onFileListLoaded(List<XmRemoteFile> files) {
        if (stopRequested) {
            return;
        }
        stopPlay();
        // Cloud play is run by the timeline fragment with the files it found; a failure shows the
        // error and falls back to live.
        timeLineFragment.startCloudFilePlay(files, glView, cameraId, new OnXmSimpleListener() {
            @Override
            public void onSuc() {
                onPlayStarted(R.string.playback);
            }

            @Override
            public void onErr(XmErrInfo errInfo) {
                showError(errInfo.errId, errInfo.errCode);
                backToLive();
            }
        });
    }

    @Override
    public void onLoadStarted() {
        // The timeline begins loading files, so the current stream stops.
        stopPlay();
    }

    @Override
    public void onLoadFinished() {
        // Unless live already runs, whatever plays is stopped and live starts again.
        if (!realplayCtrl.isPlaying()) {
            backToLive();
        }
    }

    @Override
    public void onLoadFailed() {
    }

    @Override
    public void onPlaybackPos(final int pos) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A negative position puts the camera name back; otherwise the title shows the
                // position as a percentage, so 42 shows "42%".
                setBarTitle(pos < 0 ? device.getmName() : pos + "%");
            }
        });
    }

    // ---- stream state

    @Override
    public void onGetStream() {
    }

    @Override
    public void onGetDetailStream(int errorCode, final int encryptType) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Encrypt types 1 and 2 show the lock icon, and any other value hides it.
                titleIcon.setVisibility(encryptType == 1 || encryptType == 2 ? View.VISIBLE : View.GONE);
                titleIcon.setImageResource(R.drawable.encryption_lock);
            }
        });
    }

    @Override
    public void onStreamRate(final long video, final long audio) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                mainStreamRateText.setText(video + " KB/S");
                audioStreamRateText.setText(audio + " KB/S");
            }
        });
    }

    @Override
    public void onStreamModeChanged(XmStreamMode mode) {
        // Any mode other than HD and fluency gets the third message.
        ToastUtil.showShort(this, mode == XmStreamMode.ModeHd ? R.string.hd_mode
                : mode == XmStreamMode.ModeFluency ? R.string.sd_mode : R.string.ap_mode);
    }

    @Override
    public void onPlayError(XmErrInfo errInfo) {
        handleXmError(errInfo.errId, errInfo.errCode);
    }

    /**
     * Shows the password prompt of an encrypted stream with the hint for the event; hides it once
     * the stream decrypts.
     */
    @Override
    public void onSecurityNotify(final XmSecurityEvent event) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                int type = event.getmEventType();
                if (type == XmSecurityEvent.EventSecurityOK) {
                    securityInputLayout.setVisibility(View.GONE);
                    return;
                }
                // Event types with no hint leave the prompt as it is.
                int hint = type == XmSecurityEvent.EventSecurityDefaultPswError ? R.string.play_file_default_psw_err
                        : type == XmSecurityEvent.EventSecurityNeedCustomPsw ? R.string.device_encryption_enter_psw
                        : type == XmSecurityEvent.EventSecurityCustomPswError ? R.string.incorrect_password : 0;
                if (hint != 0) {
                    // Remembers which kind of password the prompt asks for, so submitPassword can
                    // pick the matching call.
                    ownerPsw = type == XmSecurityEvent.EventSecurityDefaultPswError;
                    securityInput.setText("");
                    securityInput.setHint(hint);
                    securityInputLayout.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void submitPassword() {
        String psw = securityInput.getText().toString();
        // An invalid entry keeps the prompt open and shows a format message.
        if (!FileNameUtils.isValidPassword(psw)) {
            ToastUtil.showShort(this, R.string.psw_format_error);
            return;
        }
        // The password goes to the controller that plays: TF playback if it runs, live otherwise.
        IXmSecurityPlayCtrl ctrl = playbackCtrl.isPlaying() ? playbackCtrl : realplayCtrl;
        if (ownerPsw) {
            ctrl.setOwnerAccount(cameraId, psw);
        } else {
            ctrl.setSecurityPsw(psw);
        }
        hideSoftInput(securityInput);
        securityInputLayout.setVisibility(View.GONE);
    }

    // ---- play controls

    @Override
    public void onCaptureRequest() {
        // playingCtrl returns null when nothing plays, and no snapshot is taken then.
        INordaRenCaptureCtrl ctrl = (INordaRenCaptureCtrl) playingCtrl();
        if (ctrl == null || capturing) {
            return;
        }
        capturing = true;
        // Named by the local time to the second in a fixed US-locale pattern.
        String name = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US).format(new Date()) + ".jpg";
        ctrl.xmCapture(CloudPathUtil.getCaptureDir(account.getmUsername()), name, new OnXmListener<String>() {
            @Override
            public void onSuc(String path) {
                // Cleared in both callbacks, so a failed capture does not block later ones.
                capturing = false;
                ToastUtil.showShort(V2DevicePlayActivity.this, R.string.save_picture_success);
                onNewMedia(path);
            }

            @Override
            public void onErr(XmErrInfo errInfo) {
                capturing = false;
                // The failure toast is skipped when handleXmError returns true or when a capture
                // is already running.
                if (!handleXmError(errInfo.errId, errInfo.errCode) && errInfo.errCode != XmErrInfo.ERR_NO_TASK_ALREADY_RUNNING) {
                    ToastUtil.showShort(V2DevicePlayActivity.this, R.string.save_picture_failed);
                }
            }
        });
    }

    private void onNewMedia(String path) {
        // The media scanner indexes the new file, and the broadcast carries its path to receivers
        // of that action.
        MediaScanUtil.scanFile(this, path);
        sendBroadcast(new Intent("com.pelrelio.new_capture").putExtra("camera_capture_path", path));
    }

    /**
     * Starts recording what plays, or stops a recording under way.
     */
    @Override
    public void onRecord() {
        INordaRenRecordCtrl ctrl = (INordaRenRecordCtrl) playingCtrl();
        if (ctrl == null) {
            return;
        }
        // Acts as a toggle: a running recording is stopped and saved; otherwise a new .mp4 named
        // by the time is started in the record directory.
        if (ctrl.isRecording()) {
            stopRecordIfStarted(ctrl);
        } else if (!ctrl.xmRecord(CloudPathUtil.getRecordDir(account.getmUsername()),
                new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US).format(new Date()) + ".mp4")) {
            // xmRecord only returns false, so the error shown is read from xmGetErrInfo.
            XmErrInfo errInfo = xmSystem.xmGetErrInfo();
            showError(errInfo.errId, errInfo.errCode);
        }
    }

    private void stopRecordIfStarted(INordaRenRecordCtrl ctrl) {
        // Callers may pass a controller that is not recording, and nothing happens then.
        if (!ctrl.isRecording()) {
            return;
        }
        // Stopping is asynchronous, and the record button is refreshed in both callbacks so that
        // it follows the outcome.
        ctrl.xmStopRecord(new OnXmListener<String>() {
            @Override
            public void onSuc(String path) {
                ToastUtil.showShort(V2DevicePlayActivity.this, R.string.save_video_success);
                onNewMedia(path);
                updateRecordButton();
            }

            @Override
            public void onErr(XmErrInfo errInfo) {
                // The short-recording toast shows only for error code 600012, and only when
                // handleXmError returned false.
                if (!handleXmError(errInfo.errId, errInfo.errCode) && errInfo.errCode == 600012) {
                    ToastUtil.showShort(V2DevicePlayActivity.this, R.string.recording_time_is_too_short);
                }
                updateRecordButton();
            }
        });
    }

    private void updateRecordButton() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Skipped once the activity is destroyed or nothing plays any more, for example
                // when a recording ended because playback stopped.
                if (!destroyed && playingCtrl() != null) {
                    playCtrlFragment.updateRecordBtn();
                }
            }
        });
    }

    /**
     * A change of stream quality ends the recording, which cannot change format.
     */
    @Override
    public void onRecordFormatChange() {
        // Only the live controller is checked, since the stream quality belongs to live.
        stopRecordIfStarted(realplayCtrl);
    }

    /**
     * Switches the camera light off when it is on and on (full) when it is off.
     */
    @Override
    public void onLightClick() {
        xmSystem.xmGetInfoManager(cameraId).xmGetBrightness(new OnXmListener<XmLedBright>() {
            @Override
            public void onSuc(XmLedBright led) {
                // Any brightness above 0 counts as on: 30 becomes 0, and 0 becomes 100.
                xmSystem.xmGetInfoManager(cameraId).xmSetBrightness(led.getValue() > 0 ? 0 : 100, new DoneCallback());
            }

            @Override
            public void onErr(XmErrInfo errInfo) {
                showError(errInfo.errId, errInfo.errCode);
            }
        });
    }

    /**
     * Turns the camera back to its fixed (guard) point.
     */
    @Override
    public void onFixedPointClick() {
        XmSetIpcGurad guard = new XmSetIpcGurad();
        guard.setDevice_id(cameraId);
        guard.setUser_id(account.getmUserId());
        guard.setiCommand(XmSetIpcGurad.PTZ_OPERATION_GOTO_PRESET);
        guard.setiEnable(1);
        xmSystem.xmGetInfoManager(cameraId).xmSetPtzGuard(guard, new DoneCallback());
    }

    /**
     * Shared result handler for one-shot device settings: a success toast, or the error.
     */
    private class DoneCallback implements OnXmSimpleListener {
        @Override
        public void onSuc() {
            ToastUtil.showShort(V2DevicePlayActivity.this, R.string.set_success);
        }

        @Override
        public void onErr(XmErrInfo errInfo) {
            showError(errInfo.errId, errInfo.errCode);
        }
    }

    /**
     * To the 360 panorama of this camera.
     */
    @Override
    public void onExitRequest() {
        // Set before stopping, so any start callback still pending stops its stream instead of
        // showing it after the screen is left.
        stopRequested = true;
        stopPlay();
        startActivity(new Intent(this, GotoUnionActivity.class).putExtra("device_camera_id", cameraId));
        finish();
    }

    // ---- talk

    @Override
    public void onTalkPreparing() {
    }

    @Override
    public void onTalkError(XmErrInfo xmErrInfo) {
        // A null error also gets the generic toast.
        if (xmErrInfo == null || !handleXmError(xmErrInfo.errId, xmErrInfo.errCode)) {
            ToastUtil.showShort(this, R.string.operate_err);
        }
    }

    @Override
    public void onTalkStarted() {
        volumeContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void onTalkStopped() {
        volumeContainer.setVisibility(View.GONE);
    }

    @Override
    public void onTalkBusy() {
        ToastUtil.showShort(this, R.string.ipc_is_talking);
    }

    // ---- events

    /**
     * A dropped stream closes the screen when it was left idle for 5 minutes; otherwise TF
     * playback resumes with the next file, or live starts again.
     */
    @Override
    public void onDisconnect() {
        // The screen also closes when the activity is in the background.
        if (isInBackground() || System.currentTimeMillis() - rootContainer.getLastTouchTime() > 299 * 1000L) {
            finish();
        } else if (!playbackCtrl.isPlaying() || !timeLineFragment.resumeAfterDisconnect()) {
            // The restart runs on the work thread, which is why stopPlay posts its view changes.
            workHandler.post(new Runnable() {
                @Override
                public void run() {
                    backToLive();
                }
            });
        }
    }

    @Override
    public void onDeviceDeleted(int deletedId) {
        // Deletions of other cameras are ignored.
        if (deletedId == cameraId) {
            finish();
        }
    }

    @Override
    protected void onButtonClick(int id) {
        switch (id) {
            case R.id.btn_bar_back:
                onBackPressed();
                break;
            case R.id.btn_play_model_switch:
            case R.id.play_model_ly:
                glView.setPlayModel(modelIndex++ % 5);
                break;
            case R.id.btn_calibrate:
                xmSystem.xmGetInfoManager(cameraId).xmIpcCalibrate(new DoneCallback());
                break;
            case R.id.btn_light:
                onLightClick();
                break;
            case R.id.play_capture_ly:
            case R.id.btn_land_play_capture:
                onCaptureRequest();
                break;
            case R.id.security_psw_sure:
                submitPassword();
                break;
        }
    }

    /**
     * Landscape shows the video alone, full screen.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        boolean land = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
        for (int id : new int[]{R.id.play_titlebar, R.id.play_ctrlcontainer, R.id.play_timelinecontainner}) {
            findViewById(id).setVisibility(land ? View.GONE : View.VISIBLE);
        }
        // In landscape the floating capture button stands in for the hidden controls.
        findViewById(R.id.play_capture_ly).setVisibility(land ? View.VISIBLE : View.GONE);
        // -1 is MATCH_PARENT in landscape; portrait restores the height read in onCreate.
        playContainerOuter.getLayoutParams().height = land ? -1 : portraitHeight;
        playContainerOuter.requestLayout();
        setStatusBarVisible(!land);
    }
}
