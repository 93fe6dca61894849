/*
 * Hosts the on-screen playback controls for one camera (talk, capture, sound, light, stream
 * quality, record and a 360 action) in a ViewPager whose dot indicator tracks the page.
 * onViewCreated fetches the live, playback and file-play controllers and the talk manager from
 * XmSystemImpl using cameraId. initView then inflates a page chosen by which controller is playing
 * and wires whatever buttons that page contains. Taps go to listeners the host sets, with a
 * storage check first for capture and record. Talk is hold-to-speak, and talk manager callbacks
 * become PlayCtrlHandler messages that drive IntercomListener, the state text and, via soundOn,
 * restoring audio after talk.
 */
package com.pelrelio.activity.play;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelrelio.R;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.base.BaseFragment;
import com.pelrelio.myutil.permission.PermissionHelper;
import com.pelrelio.widget.ImageButton.XmImageButton;
import com.pelrelio.widget.dialog.ConfirmListener;
import com.pelrelio.widget.dialog.MessageDialog;
import com.nordaren.core.model.XmDevice;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.model.XmStreamMode;
import com.nordaren.core.sys.XmSystemImpl;
import com.nordaren.core.sysInterface.IXmFilePlayCtrl;
import com.nordaren.core.sysInterface.IXmPlaybackCameraCtrl;
import com.nordaren.core.sysInterface.IXmRealplayCameraCtrl;
import com.nordaren.core.sysInterface.IXmTalkManager;
import com.nordaren.core.sysInterface.OnStreamModeChangeListener;
import com.nordaren.core.sysInterface.OnXmBeginTalkListener;
import com.nordaren.core.sysInterface.OnXmEndTalkListener;
import com.nordaren.core.sysInterface.OnXmTalkVolumListener;
import com.nordaren.utils.AppUtils;
import com.nordaren.utils.HexCodec;
import com.nordaren.utils.handler.WeakHandler;
import com.nordaren.utils.log.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 具体播放界面控件集合
 */
public class XmPlayCtrlFragment extends BaseFragment implements OnStreamModeChangeListener, View.OnClickListener {
    /**
     * Message codes on this handler: 0 talk preparing, 1 talk started, 2 talk error (obj is the
     * XmErrInfo or null), 3 talk stopped, 4 reapply audio from soundOn, 5 delayed talk start after
     * a hold, 6 device busy.
     */
    private Handler playCtrlHandler = new PlayCtrlHandler(this);
    private View rootView;
    /**
     * Read in onViewCreated and initView, so setCameraId has to be called before the view is
     * created for the controllers, talk manager and stream menu to target this camera.
     */
    private int cameraId;
    //playctrl的显示器
    @ViewInject(R.id.playctrls_containner)
    private ViewPager ctrlPager;
    //点显示器
    @ViewInject(R.id.ll_pager_cur_imgs)
    private LinearLayout pointContainer;
    //view列表，用于滑动
    private List<View> pageViews = new ArrayList<>();
    //点列表
    private List<ImageView> pointViews = new ArrayList<>();
    /**
     * Also handed to streamPopup, either at once by the setter or when initView builds the popup,
     * so the setter may be called before or after the view exists.
     */
    private PlayStateListener playStateListener;
    private RecordListener recordListener;
    private LightListener lightListener;
    private CaptureActionInterface captureListener;
    /**
     * Whether audio was open when updateSoundBtn last ran; starting talk closes audio without
     * touching this flag, so message 4 can reopen it once talk ends.
     */
    private boolean soundOn = false;
    //音量监听者
    private OnXmTalkVolumListener volumeListener;
    //对讲监听者
    private IntercomListener intercomListener;
    //对讲控制器
    private IXmTalkManager talkManager;
    //对讲目前状态
    private TextView talkStateText;

    /**
     * The three controllers are fetched in onViewCreated and stay null until then, so the public
     * update methods that read them need the view to have been created.
     */
    private IXmRealplayCameraCtrl realplayCtrl;
    private IXmPlaybackCameraCtrl playbackCtrl;
    private IXmFilePlayCtrl filePlayCtrl;

    //码流按钮
    private XmImageButton streamButton;
    //码流弹出框
    private StreamModeMenu streamPopup;
    //对讲按钮
    private XmImageButton intercomButton;
    //声音按钮
    private XmImageButton soundButton;

    private ImageButton captureButton;
    //对讲是否在按下状态
    private boolean talkPressed = false;
    //录像按钮
    private XmImageButton recordButton;

    private XmImageButton lightButton;
    //360协同按钮
    private XmImageButton union360Button;

    /**
     * Fired by a tap on btn_union360.
     */
    private ExitActionInterface union360Listener;

    //当前设备
    private XmDevice device;

    //某些ui需要检查权限
    private MessageDialog permissionDialog;

    /**
     * Picks the icon for the three known modes, e.g. ModeHd gives fluency_hd; any other mode
     * leaves the current icon as it is.
     */
    private void updateStreamIcon(XmStreamMode cm) {
        //设置码流按钮的图片
        if (cm == XmStreamMode.ModeAdapter) {
            streamButton.setColorFilter(getResources().getColor(R.color.color_primary));
            streamButton.setImageResource(R.drawable.fluency_a);
        } else if (cm == XmStreamMode.ModeHd) {
            streamButton.setColorFilter(getResources().getColor(R.color.color_primary));
            streamButton.setImageResource(R.drawable.fluency_hd);
        } else if (cm == XmStreamMode.ModeFluency) {
            streamButton.setColorFilter(getResources().getColor(R.color.color_primary));
            streamButton.setImageResource(R.drawable.fluency_sd);
        }
    }

    /**
     * Returns the first match across the pages in order, or null when no page has the id; initView
     * relies on that null to skip buttons the current layout lacks.
     */
    private View findPageView(int viewId) {
        for (int i = 0; i < pageViews.size(); i++) {
            View v = pageViews.get(i).findViewById(viewId);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    /**
     * Rebuilds the dots from scratch for i pages, each with a 1 dp side margin; with i = 1 the
     * loop runs once but adds nothing, so pointViews stays empty and selectPoint does nothing.
     */
    private void buildPointIndicator(int i) {
        //清空点容器
        pointViews.clear();
        pointContainer.removeAllViews();
        //添加点容器
        for (int index = 0; index < i; index++) {
            ImageView iv = new ImageView(activity);
            iv.setImageResource(R.drawable.point_grey);
            LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F);
            int margin = HexCodec.dip2px(activity, 1.0F);
            mParams.setMargins(margin, 0, margin, 0);
            // Dots are only shown when there are at least two pages.
            if (i > 1) {
                pointContainer.addView(iv, mParams);
                pointViews.add(iv);
            }
        }
    }

    /**
     * Colours the dot at index selected orange and the rest grey; an index outside the list leaves
     * all of them grey.
     */
    private void selectPoint(int selected) {
        for (int i = 0; i < pointViews.size(); i++) {
            if (i != selected) {
                pointViews.get(i).setImageResource(R.drawable.point_grey);
            } else {
                pointViews.get(i).setImageResource(R.drawable.point_orange);
            }
        }
    }

    /**
     * Loads at most one page: the live layout when live play runs, which wins over playback,
     * otherwise the playback layout for playback or cloud file play; with nothing playing the list
     * stays empty and no button gets wired.
     */
    private void loadPageViews() {
        pageViews.clear();
        if (realplayCtrl.isPlaying()) {
            pageViews.add(LayoutInflater.from(activity).inflate(R.layout.fragment_playctrl, null, false));
        } else if (playbackCtrl.isPlaying() || filePlayCtrl.isCloudFileplaying()) {
            pageViews.add(LayoutInflater.from(activity).inflate(R.layout.fragment_playctrl_playback, null, false));
        }
    }

    /**
     * Built once on first use with a confirm button that opens the app settings; later calls only
     * swap the message and show the same dialog again.
     */
    private void showPermissionDialog(int messageTipId) {
        if (permissionDialog == null) {
            permissionDialog = new MessageDialog(activity);
            permissionDialog.setConfirmButton(R.string.go_to_settings, new ConfirmListener() {
                @Override
                public void onConfirm() {
                    //跳转至设置权限界面
                    AppUtils.openAppSettings(activity);
                }
            });
            permissionDialog.initContent();
            permissionDialog.setCanceledOnTouchOutside(false);
        }
        permissionDialog.setMessageText(messageTipId);
        permissionDialog.show();
    }

    /**
     * Returns true only when storage access is already granted; otherwise it points the user to
     * settings or requests the permission with request code 100, and returns false, so this tap's
     * action is dropped and must be repeated once access is granted.
     */
    private boolean checkStoragePermission() {
        if (PermissionHelper.hasPermission(activity, PermissionHelper.PermissionType.Storage)) {
            return true;
        } else {
            //如果没有存取权限
            if (AppUtils.shouldGoToSettings()) {
                //提示用户去设置界面开启权限
                showPermissionDialog(R.string.permission_storage);
            } else {
                //直接申请权限
                activity.requestPermission(activity, PermissionHelper.PermissionType.Storage, 100);
            }
            return false;
        }
    }

    /**
     * Same flow as checkStoragePermission, for the microphone; the talk hold is scheduled only
     * when this returns true.
     */
    private boolean checkMicPermission() {
        if (PermissionHelper.hasPermission(activity, PermissionHelper.PermissionType.Micro)) {
            return true;
        } else {
            //如果没有麦克风权限
            if (AppUtils.shouldGoToSettings()) {
                //提示用户去设置界面开启权限
                showPermissionDialog(R.string.permission_microphone);
            } else {
                //直接申请权限
                activity.requestPermission(activity, PermissionHelper.PermissionType.Micro, 100);
            }
            return false;
        }
    }

    /**
     * No-op until initView has created streamPopup.
     */
    public void dismissStreamPopup() {
        if (streamPopup != null) {
            streamPopup.refreshPlayMode();
        }
    }

    /**
     * Posts message 0 first so the listener can show a preparing state before the talk manager
     * answers; each talk outcome is likewise routed as a handler message rather than handled
     * inside the callback.
     */
    private void startTalk() {
        playCtrlHandler.sendEmptyMessage(0);
        talkManager.xmBeginTalk(new OnXmBeginTalkListener() {
            @Override
            public void onOpenTalkErr(XmErrInfo xmErrInfo) {
                Message msg = playCtrlHandler.obtainMessage(2);
                msg.obj = xmErrInfo;
                playCtrlHandler.sendMessage(msg);
            }

            @Override
            public void onIPCIsTalking() {
                //给出IPC在忙的提示
                Message msg = playCtrlHandler.obtainMessage(6);
                playCtrlHandler.sendMessage(msg);
            }

            @Override
            public void onNoRecordPermission() {
                // Sent without obj, so onTalkError receives null when record permission is
                // missing.
                playCtrlHandler.sendEmptyMessage(2);
            }

            @Override
            public void onAlreadyTalking() {
            }

            @Override
            public void onSuc() {
                playCtrlHandler.removeMessages(4);//可能正在等待恢复声音的操作
                // Closes both stream audios when either is playing with audio open; soundOn is
                // left as it was so the restore after talk can reopen audio.
                if ((realplayCtrl.isPlaying() && realplayCtrl.isPlayAudioOpen()) ||
                        (playbackCtrl.isPlaying() && playbackCtrl.isPlayAudioOpen())) {
                    realplayCtrl.closePlayAudio();
                    playbackCtrl.closePlayAudio();
                }
                playCtrlHandler.sendEmptyMessage(1);
            }


        }, new OnXmTalkVolumListener() {
            @Override
            public void onVolumeChange(int volume) {
                if (volumeListener != null) {
                    volumeListener.onVolumeChange(volume);
                }
            }

        });
    }

    /**
     * Every outcome posts message 3 so the UI leaves the talking state; only a successful close or
     * a close error schedules the audio restore 1.5 s later, and only when soundOn is set.
     */
    private void stopTalk() {
        talkManager.xmEndTalk(new OnXmEndTalkListener() {
            @Override
            public void onCloseTalkErr(XmErrInfo xmErrInfo) {
                LogUtil.debug("AAAAAEEEEE", "===onCloseTalkErr===");
                playCtrlHandler.sendEmptyMessage(3);
                //如果之前开启了声音，关闭对讲后重新开启音频播放
                if (soundOn) {
                    Message msg = playCtrlHandler.obtainMessage(4);
                    playCtrlHandler.sendMessageDelayed(msg, 1500);//间隔1.5s恢复播放音频
                }
            }

            // This path and onTalkClosing only post message 3; audio is not restored on them.
            @Override
            public void onAlreadyClosed() {
                LogUtil.debug("AAAAAEEEEE", "===onAlreadyClosed===");
                playCtrlHandler.sendEmptyMessage(3);
            }

            @Override
            public void onSuc() {
                LogUtil.debug("AAAAAEEEEE", "===onTalkClose onSuc===");
                playCtrlHandler.sendEmptyMessage(3);
                //如果之前开启了声音，关闭对讲后重新开启音频播放
                if (soundOn) {
                    Message msg = playCtrlHandler.obtainMessage(4);
                    playCtrlHandler.sendMessageDelayed(msg, 1500);//间隔1.5s恢复播放音频
                }
            }

            @Override
            public void onTalkClosing() {
                LogUtil.debug("AAAAAEEEEE", "===onTalkClosing===");
                playCtrlHandler.sendEmptyMessage(3);
            }
        });
    }

    public void setCameraId(int cameraId) {
        this.cameraId = cameraId;
    }

    public void setUnion360Listener(ExitActionInterface union360Listener) {
        this.union360Listener = union360Listener;
    }

    public void setCaptureListener(CaptureActionInterface captureListener) {
        this.captureListener = captureListener;
    }

    public void setLightListener(LightListener lightListener) {
        this.lightListener = lightListener;
    }

    public void setRecordListener(RecordListener recordListener) {
        this.recordListener = recordListener;
    }

    public void setPlayStateListener(PlayStateListener playStateListener) {
        if (streamPopup != null) {
            streamPopup.setListener(playStateListener);
        }
        this.playStateListener = playStateListener;
    }

    public void setIntercomListener(IntercomListener intercomListener) {
        this.intercomListener = intercomListener;
    }

    public void setVolumeListener(OnXmTalkVolumListener volumeListener) {
        this.volumeListener = volumeListener;
    }

    /**
     * Uses the live controller's mode even when the playback page is shown; it needs streamButton,
     * which initView finds only on a page containing btn_stream.
     */
    public void updateStreamBtn() {
        updateStreamIcon(realplayCtrl.getStreamMode());
    }

    /**
     * Sound counts as on when any controller that is actually playing has its audio open; e.g.
     * playback playing with audio open while live is stopped gives soundopen and soundOn = true.
     */
    public void updateSoundBtn() {
        //声音图标设置
        if ((realplayCtrl.isPlaying() && realplayCtrl.isPlayAudioOpen())
                || (playbackCtrl.isPlaying() && playbackCtrl.isPlayAudioOpen())
                || (filePlayCtrl.isCloudFileplaying() && filePlayCtrl.isPlayAudioOpen())) {
            soundButton.setColorFilter(getResources().getColor(R.color.color_primary));
            soundButton.setImageResource(R.drawable.soundopen);
            soundOn = true;
        } else {
            soundButton.setColorFilter(getResources().getColor(R.color.color_primary));
            soundButton.setImageResource(R.drawable.soundclose);
            soundOn = false;
        }
    }

    /**
     * Clears the tint while recording so the recording drawable shows in its own colours;
     * otherwise the idle drawable gets the primary tint.
     */
    public void updateRecordBtn() {
        LogUtil.error("RecordFormat", "-----updateRecordBtnSrc----  " + realplayCtrl.isRecording() + " " + playbackCtrl.isRecording());
        if (realplayCtrl.isRecording() || playbackCtrl.isRecording() || filePlayCtrl.isRecording()) {
            recordButton.clearColorFilter();
            recordButton.setImageResource(R.drawable.recording);
        } else {
            LogUtil.error("RecordFormat", "-----R.drawable.record----  ");
            recordButton.setColorFilter(getResources().getColor(R.color.color_primary));
            recordButton.setImageResource(R.drawable.record);
        }
        recordButton.invalidate();
    }

    /**
     * Order matters: pages are inflated before the indicator is sized and before findPageView
     * looks up buttons, and the adapter takes its own copy of pageViews. Called from onViewCreated
     * after the controllers are assigned; each run builds a new StreamModeMenu for the current
     * account and cameraId.
     */
    public void initView() {

        LogUtil.error("RecordFormat", "-----initViewinitView----  " + realplayCtrl.isRecording() + " " + playbackCtrl.isRecording());

        loadPageViews();
        buildPointIndicator(pageViews.size());
        selectPoint(0);
        // Null when the current page has no intercom_state_tip view.
        talkStateText = (TextView) findPageView(R.id.intercom_state_tip);
        ctrlPager.setAdapter(new ViewPagerAdapter(pageViews));
        ctrlPager.setOnPageChangeListener(new PageChangeListener());

        //对讲
        intercomButton = (XmImageButton) findPageView(R.id.btn_intercom);
        captureButton = (XmImageButton) findPageView(R.id.btn_capture);
        soundButton = (XmImageButton) findPageView(R.id.btn_sound);
        lightButton = (XmImageButton) findPageView(R.id.btn_light);
        streamButton = (XmImageButton) findPageView(R.id.btn_stream);
        recordButton = (XmImageButton) findPageView(R.id.btn_record);

        filePlayCtrl.isCloudFileplaying();
        //360协同
        union360Button = (XmImageButton) findPageView(R.id.btn_union360);
        // Talk uses a touch listener instead of a click so that press and release can start and
        // stop it.
        if (intercomButton != null) {
            intercomButton.setColorFilter(getResources().getColor(R.color.color_primary));
            intercomButton.setOnTouchListener(new IntercomTouchListener());
        }
        if (lightButton != null) {
            lightButton.setColorFilter(getResources().getColor(R.color.color_primary));
            lightButton.setOnClickListener(this);
        }
        if (streamButton != null) {
            streamButton.setOnClickListener(this);
            updateStreamBtn();
        }
        if (captureButton != null) {
            captureButton.setColorFilter(getResources().getColor(R.color.color_primary));
            captureButton.setOnClickListener(this);
        }
        if (soundButton != null) {
            soundButton.setOnClickListener(this);
            updateSoundBtn();
        }
        if (recordButton != null) {
            recordButton.setColorFilter(getResources().getColor(R.color.color_primary));
            recordButton.setOnClickListener(this);
            updateRecordBtn();
        }
        if (union360Button != null) {
            union360Button.setOnClickListener(this);
        }
        streamPopup = new StreamModeMenu((BaseActivity) getActivity(),
                AppManager.xmGetCurAccount().getmUserId(), cameraId);
        if (playStateListener != null) {
            streamPopup.setListener(playStateListener);
        }
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Capture and record first pass the storage check; a tap that triggers a permission request or
     * the settings dialog does nothing else.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_capture: {
                //检查读写sd卡权限
                if (checkStoragePermission()) {
                    if (captureListener != null) {
                        captureListener.onCapture();
                    }
                }
            }
            break;

            case R.id.btn_light: {
                if (lightListener != null) {
                    lightListener.onLightClick();
                }
            }
            break;
            case R.id.btn_record:
            case R.id.rev_record: {
                if (checkStoragePermission()) {
                    if (recordListener != null) {
                        LogUtil.debug("AAAAA", "case R.id.btn_record");
                        recordListener.onRecord();
                        // Refreshes the icon from isRecording right after onRecord returns, so it
                        // shows whatever state the listener left.
                        updateRecordBtn();
                    }
                }
            }
            break;
            case R.id.btn_sound: {
                // Toggle: if any playing controller has audio open, audio is closed on all three
                // controllers, otherwise opened on all three; updateSoundBtn then re-reads the
                // state and updates soundOn.
                if (((realplayCtrl.isPlaying() && realplayCtrl.isPlayAudioOpen())
                        || (playbackCtrl.isPlaying() && playbackCtrl.isPlayAudioOpen())
                        || (filePlayCtrl.isCloudFileplaying() && filePlayCtrl.isPlayAudioOpen()))) {
                    realplayCtrl.closePlayAudio();
                    playbackCtrl.closePlayAudio();
                    filePlayCtrl.closePlayAudio();
                } else {
                    realplayCtrl.openPlayAudio();
                    playbackCtrl.openPlayAudio();
                    filePlayCtrl.openPlayAudio();
                }
                updateSoundBtn();
            }
            break;
            case R.id.btn_stream: {
                // Stream quality applies only to live play; the return ends onClick without
                // showing the popup.
                if (!realplayCtrl.isPlaying()) {
                    return;
                }
                // Anchored to the root view, offset by half its width horizontally and 0
                // vertically.
                streamPopup.showAtAnchor(rootView, rootView.getWidth() / 2, 0);
            }
            break;
            case R.id.btn_union360: {
                if (union360Listener != null) {
                    union360Listener.onAction();
                }
            }
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with unregisterFragment in onDestroyView.
        activity.registerFragment(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflates only the container with the pager and dot row; the control pages themselves are
        // inflated later by loadPageViews.
        return inflater.inflate(R.layout.fragment_playctrl_container, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        activity.unregisterFragment(this);
        // Undoes the stream-mode registration made in onViewCreated so the live controller stops
        // calling this fragment.
        if (realplayCtrl != null) {
            realplayCtrl.unregisterOnStreamModeChangeListener(this);
        }
    }

    @Override
    public void onStreamModeChange(final XmStreamMode xmStreamMode) {
        // Posted through playCtrlHandler so the icon change runs on the handler's thread rather than the
        // caller's.
        playCtrlHandler.post(new Runnable() {
            @Override
            public void run() {
                // streamButton is null when the current page has no stream button, and the change
                // is then ignored.
                if (streamButton != null) {
                    updateStreamIcon(xmStreamMode);
                }
            }
        });
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Injection runs first so ctrlPager and pointContainer exist before initView uses them.
        ViewUtils.inject(this, view);

        rootView = view;
        realplayCtrl = XmSystemImpl.getInstance().xmGetRealplayController();
        playbackCtrl = XmSystemImpl.getInstance().xmGetPlaybackController();
        filePlayCtrl = XmSystemImpl.getInstance().xmGetFilePlayController();
        // cameraId must already be set here; the talk manager and device are looked up for it as
        // well.
        filePlayCtrl.setCurCameraId(cameraId);
        //对讲
        talkManager = XmSystemImpl.getInstance().xmGetTalkManager(cameraId);
        device = XmSystemImpl.getInstance().xmFindDevice(cameraId);
        initView();
        // Registered after initView, so streamButton has already been looked up when mode changes
        // start arriving.
        realplayCtrl.registerOnStreamModeChangeListener(this);
    }

    /**
     * Keeps the dot indicator on the page the user swiped to.
     */
    private class PageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(int arg0) {
            selectPoint(arg0);
        }

    }

    /**
     * Carries out the talk and audio steps on the handler's thread; the parameter named activity
     * is the fragment itself.
     */
    private static class PlayCtrlHandler extends WeakHandler<XmPlayCtrlFragment> {

        @Override
        public void onMessage(XmPlayCtrlFragment activity, Message msg) {
            switch (msg.what) {
                case 0:
                    if (activity.intercomListener != null) {
                        activity.intercomListener.onTalkPreparing();
                    }
                    break;
                case 1:
                    if (activity.intercomListener != null) {
                        activity.intercomListener.onTalkStarted();
                        // The state text only changes when an intercom listener is set; message 1
                        // shows the release prompt and message 3 the press prompt.
                        activity.talkStateText.setText(activity.getResources().getText(R.string.release_intercom));
                    }
                    break;
                case 2:
                    if (activity.intercomListener != null) {
                        activity.intercomListener.onTalkError((XmErrInfo) msg.obj);
                    }
                    break;
                case 3:
                    if (activity.intercomListener != null) {
                        activity.intercomListener.onTalkStopped();
                        activity.talkStateText.setText(activity.getResources().getText(R.string.press_intercom));
                    }
                    break;
                case 4:
                    // Reapplies soundOn to the live and playback controllers only; file-play audio
                    // is not touched here.
                    if (activity.soundOn) {
                        activity.realplayCtrl.openPlayAudio();
                        activity.playbackCtrl.openPlayAudio();
                    } else {
                        activity.realplayCtrl.closePlayAudio();
                        activity.playbackCtrl.closePlayAudio();
                    }
                    break;
                case 5: {
                    // Starts talk only if the button is still held when the 300 ms delay expires.
                    if (activity.talkPressed) {
                        activity.startTalk();
                    }
                }
                break;
                case 6: {
                    if (activity.intercomListener != null) {
                        activity.intercomListener.onTalkBusy();
                    }
                }
                break;
            }
        }

        PlayCtrlHandler(XmPlayCtrlFragment activity) {
            super(activity);
        }
    }

    /**
     * Keeps its own copy of the page list, so clearing pageViews in loadPageViews does not alter
     * an adapter already set; each page view is its own key, matched by identity in
     * isViewFromObject.
     */
    private class ViewPagerAdapter extends PagerAdapter {

        private List<View> views = new ArrayList<>();

        ViewPagerAdapter(List<View> views) {
            this.views.addAll(views);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            try {
                container.removeView(views.get(position));
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = null;
            try {
                // A position outside the list is logged, and null is returned without adding
                // anything to the container.
                view = views.get(position);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (view != null) {
                container.addView(view);
            }
            return view;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

    }

    /**
     * Hold-to-talk: a press shorter than 300 ms never starts talk, because release removes the
     * pending message 5. E.g. a 500 ms hold fires message 5 at 300 ms while talkPressed is still
     * true, so startTalk runs, and release at 500 ms calls stopTalk since the state is then
     * Opening or Opened.
     */
    private class IntercomTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent arg1) {
            switch (arg1.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    v.setPressed(true);
                    talkPressed = true;

                    // Without mic permission nothing is scheduled, though talkPressed stays set
                    // until release.
                    if (checkMicPermission()) {
                        //按住300ms后才开始对讲
                        playCtrlHandler.sendEmptyMessageDelayed(5, 300);
                    }
                }
                break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    v.setPressed(false);
                    talkPressed = false;
                    playCtrlHandler.removeMessages(5);
                    // Stops only when talk is opening or open, so a release before talk began
                    // sends nothing to the talk manager.
                    if (talkManager.getCurState() == IXmTalkManager.TalkState.Opened
                            || talkManager.getCurState() == IXmTalkManager.TalkState.Opening) {
                        stopTalk();
                    }
                }
                break;
            }
            // Consumes every event so the button keeps receiving the rest of the gesture,
            // including the release.
            return true;
        }
    }
}
