/*
 * Lets the user draw a motion-detection region over a camera image and save it to the device.
 * onCreate shows the cached alarm thumbnail JPEG through the file-play controller. If there is no
 * such file or it fails to play, a live stream is started instead, and its first detail stream is
 * captured as a new thumbnail that replaces the stream. The GL view reports its region size, which
 * places the drag rectangle from the current motion parameters; dragging maps screen pixels back
 * into region coordinates, and the done button saves them. onDestroy detaches the listeners and
 * stops both kinds of playback.
 */
package com.pelrelio.activity.alarm;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.pelrelio.R;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.base.error.ErrorHandler;
import com.pelrelio.db.DaoManager;
import com.pelrelio.db.dao.idao.IDeviceDao;
import com.pelrelio.db.model.DbXmDevice;
import com.pelrelio.myutil.NetworkUtils;
import com.pelrelio.myutil.log.AppLog;
import com.pelrelio.myutil.path.CloudPathUtil;
import com.pelrelio.widget.dialog.CancelCallback;
import com.pelrelio.widget.dialog.ConfirmListener;
import com.pelrelio.widget.dialog.LoadingDialog;
import com.pelrelio.widget.dialog.MessageDialog;
import com.pelrelio.widget.dragView.dragScaleView;
import com.pelrelio.widget.img.AreaSetButton;
import com.pelrelio.widget.img.AreaSetView;
import com.nordaren.core.model.XmAccount;
import com.nordaren.core.model.XmDevice;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.model.XmFwParams;
import com.nordaren.core.model.XmMotionParam;
import com.nordaren.core.model.XmNetTypeInfo;
import com.nordaren.core.model.XmSecurityEvent;
import com.nordaren.core.sysInterface.INordaRenCtrl;
import com.nordaren.core.sysInterface.IXmFilePlayCtrl;
import com.nordaren.core.sysInterface.IXmInfoManager;
import com.nordaren.core.sysInterface.IXmRealplayCameraCtrl;
import com.nordaren.core.sysInterface.OnGetDetailStreamListener;
import com.nordaren.core.sysInterface.OnSecurityListener;
import com.nordaren.core.sysInterface.OnXmListener;
import com.nordaren.core.sysInterface.OnXmSimpleListener;
import com.nordaren.core.sysInterface.OnXmStartResultListener;
import com.nordaren.core.view.decoderView.DecoderView;
import com.nordaren.core.view.decoderView.OnGlRegionChangeListener;
import com.nordaren.core.view.decoderView.XmGlView;
import com.nordaren.utils.DeviceInfo;
import com.nordaren.utils.ToastUtil;
import com.nordaren.utils.handler.WeakHandler;
import com.nordaren.utils.log.LogUtil;

import java.io.File;

/**
 * Description: 报警区域设置界面
 */
public class AlarmAreaSetShowActivity extends BaseActivity implements ErrorHandler, OnGetDetailStreamListener{
    private dragScaleView dragView;
    private FrameLayout playContainer;
    private RelativeLayout remindLayout;
    private AreaSetButton doneButton;
    private AreaSetView areaSetView;

    private int cameraId;
    private IDeviceDao deviceDao;
    private DbXmDevice dbDevice;


    /**
     * Screen size in pixels, read once in onCreate; the drag rectangle works in these pixels.
     */
    private int screenWidth, screenHeight;
    /**
     * Size of the image region reported by the GL view through onGlRegionSize. Both stay 0 until
     * then, and while either is 0, drag moves do not update regionBuffer.
     */
    private int regionWidth, regionHeight;
    /**
     * Region in GL region coordinates, laid out as left, top, right, bottom, regionWidth,
     * regionHeight. This matches the six-int array that submitArea passes to setRegion.
     */
    private float[] regionBuffer = new float[6];
    private int[] locationBuffer = new int[2];

    private boolean remindSeen = false;
    private boolean areaShown = false;

    //videoview
    private DecoderView glView;
    private XmDevice xmDevice;
    private DeviceInfo netChecker;
    private IXmRealplayCameraCtrl realplayCtrl;
    private IXmFilePlayCtrl filePlayCtrl;
    /**
     * playHandle holds the live stream handle from onStartSuc and is passed to xmStop.
     * thumbnailHandle holds the JPEG playback handle; it starts at -1 and is set only when
     * playAlarmJpg returns a positive value.
     */
    private int playHandle, thumbnailHandle = -1;
    /**
     * Taken from the "param" intent extra and may be null. When it is null, the drag rectangle is
     * never placed and submitArea fetches the parameters from the device instead.
     */
    private XmMotionParam motionParam;
    private IXmInfoManager infoManager;
    /**
     * Registered in onCreate and removed in onDestroy; every security event is routed to the
     * password dialog.
     */
    private OnSecurityListener securityListener = new OnSecurityListener() {

        @Override
        public void onSecurityNotify(final XmSecurityEvent securityEvent) {
            showSecurityDialog(realplayCtrl, securityEvent);
        }
    };
    /**
     * Created once on first use and then reused for every later security event, so its listeners
     * capture the first controller passed in.
     */
    private MessageDialog pswDialog = null;


    /**
     * cancelled becomes true when the loading dialog is back-pressed. It makes the next start
     * error leave the screen instead of retrying, and fallbackToCamera clears it before each new
     * start.
     */
    private boolean startPending = false, cancelled = false;

    /**
     * Converts the float buffer to ints by truncation, so 480.9 becomes 480. The buffer still
     * holds zeros if the user never dragged after the region size arrived.
     */
    private void submitArea() {
        int[] intBuffer = new int[6];
        for (int i = 0; i < regionBuffer.length; i++) {
            intBuffer[i] = (int) regionBuffer[i];
        }
        if (motionParam != null) {
            motionParam.setRegion(intBuffer);
            // Keeps the first two panorama values and zeroes the last two before saving.
            motionParam.setPanoranic(motionParam.getPanoranic()[0], motionParam.getPanoranic()[1], 0, 0);
            saveMotionParams();
        } else {
            // Without intent parameters, it reads the current parameters from the device and saves
            // them in fetchMotionParams, rather than writing regionBuffer.
            fetchMotionParams();
        }
    }

    /**
     * Writes motionParam to the device. On success it posts to the activity handler to show a
     * toast, set result code 100001 and finish. On error, handleError always returns false here,
     * so the operate_err toast is always shown.
     */
    private void saveMotionParams() {
        infoManager.xmSetMotionParams(new OnXmSimpleListener() {

            @Override
            public void onSuc() {

                AppLog.log("XmMotionParam regin setFinish{}", "XmMotionParam regin" + motionParam.getRegion()[0] + "--" + motionParam.getRegion()[1]
                        + "--" + motionParam.getRegion()[2] + "--" + motionParam.getRegion()[3]
                        + "--" + motionParam.getRegion()[4] + "--" + motionParam.getRegion()[5]);

                AppLog.log("XmMotionParam panoranic setFinish{}", "XmMotionParam" + motionParam.getPanoranic()[0] + "--" + motionParam.getPanoranic()[1]
                        + "--" + motionParam.getPanoranic()[2] + "--" + motionParam.getPanoranic()[3]);

                // The toast, setResult and finish go through activityHandler rather than running
                // directly in the listener callback.
                activityHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.show(getActivityContext(), R.string.area_set_success);
                        setResult(100001);
                        finish();
                    }
                });
            }

            @Override
            public void onErr(XmErrInfo errInfo) {
                if (!handleError(errInfo.errId, (int) errInfo.errCode)) {
                    ToastUtil.show(AlarmAreaSetShowActivity.this, R.string.operate_err);
                }
            }
        }, motionParam);
    }

    /**
     * Shows the password dialog for a security event. Confirm sends the typed password to the
     * given controller, and cancel leaves the screen through onBackPressed.
     */
    private void showSecurityDialog(final INordaRenCtrl cameraCtrl,
                                    final XmSecurityEvent securityEvent) {
        // The isShowing check happens twice, here and inside the posted runnable, because several
        // events can be queued before the dialog actually appears.
        if (pswDialog != null && pswDialog.isShowing()) {
            return;
        }
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (pswDialog != null && pswDialog.isShowing()){
                    return;
                }
                if (pswDialog == null) {
                    pswDialog = new MessageDialog(getActivityContext());
                    pswDialog.setConfirmButton(R.string.confirm, new ConfirmListener() {
                        @Override
                        public void onConfirm() {
                            String inputPsw = pswDialog.getInputText();
                            cameraCtrl.setSecurityPsw(inputPsw);
                        }
                    });
                    pswDialog.setCancelable(false);
                    pswDialog.setCancelButton(R.string.cancel, new CancelCallback() {
                        @Override
                        public void onCancel() {
                            onBackPressed();
                        }
                    });
                }
                // Clears the previous input so a wrong password is not shown again.
                pswDialog.setInputText("");
                // Types 2, 3 and 4 each pick a different prompt and type 0 hides the dialog. Any
                // other type reaches show() with whatever prompt was set last.
                if (securityEvent.getmEventType() == 2) {
                    pswDialog.showInput(true, R.string.play_file_default_psw_err);
                } else if (securityEvent.getmEventType() == 3) {
                    pswDialog.showInput(true, R.string.device_encryption_enter_psw);
                } else if (securityEvent.getmEventType() == 4) {
                    pswDialog.showInput(true, R.string.incorrect_password);
                } else if (securityEvent.getmEventType() == 0) {
                    pswDialog.dismiss();
                    return;
                }
                pswDialog.show();
            }
        });

    }

    /**
     * Passed to addDismiss before a live start and removed with removeDismiss once the start
     * succeeds, fails for good or the network is missing.
     */
    private DismissListener dismissCallback = new DismissListener();

    private class DismissListener implements LoadingDialog.BackPressListener {
        @Override
        public void onDialogBackPressed(LoadingDialog loadingDialog) {
            cancelled = true;
        }
    }

    /**
     * True only when there is a current account and the file "<userDir>/<cameraId>.jpg" exists.
     * For example, camera 7 looks for 7.jpg in the user directory.
     */
    private boolean hasAlarmThumbnail() {
        XmAccount ac = accountHolder.xmGetCurAccount();
        if (ac == null) {
            return false;
        }
        String url = CloudPathUtil.getUserDir(ac.getmUserId())
                + File.separator + cameraId + ".jpg";
        File file = new File(url);
        if (!file.exists()) {
            return false;
        }
        return true;
    }

    /**
     * Wires the click views and adds a new XmGlView to the play container. The GL view must be
     * created here, before onCreate passes it to playAlarmJpg or xmStart.
     */
    private void initViews() {
        bindClick(R.id.back);
        bindClick(R.id.area_set_next);
        bindClick(R.id.btn_area_set_done);
        doneButton = (AreaSetButton) findViewById(R.id.btn_area_set_done);
        areaSetView = (AreaSetView) findViewById(R.id.area_set_outview);
        remindLayout = (RelativeLayout) findViewById(R.id.remind);
        // Tapping the reminder does the same as the "next" button: it reveals the area editor and
        // hides the reminder.
        remindLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                areaSetView.setVisibility(View.VISIBLE);
                remindLayout.setVisibility(View.GONE);
                if (!remindSeen) {

                }
                areaShown = true;
            }
        });
        playContainer = (FrameLayout) findViewById(R.id.play_container);
        glView = new XmGlView(this, null);
        glView.setOnGlRegionChangeListener(regionListener);
        playContainer.addView((View) glView);
        if (motionParam != null) {
            AppLog.log("getRegin{}", motionParam.getRegion()[0] + "--" + motionParam.getRegion()[1] + "--" +
                    motionParam.getRegion()[2] + "--" + motionParam.getRegion()[3]);

            AppLog.log("getPanoranic{}", motionParam.getPanoranic()[0] + "--" + motionParam.getPanoranic()[1] + "--" +
                    motionParam.getPanoranic()[2] + "--" + motionParam.getPanoranic()[3]);
        }
        dragView = (dragScaleView) findViewById(R.id.dragView);
        dragView.setLocationListener(new dragScaleView.LocationListener() {

            @Override
            public void onLocationChanged(int left, int top, int right, int bottom) {
                // Maps the drag rectangle from screen pixels to region coordinates. With
                // screenWidth 1080 and regionWidth 1920, left 270 gives 270/1080*1920 = 480.
                if (regionHeight != 0 && regionWidth != 0) {
                    regionBuffer[0] = (left / (float) screenWidth) * regionWidth;
                    regionBuffer[1] = (top / (float) screenHeight) * regionHeight;
                    regionBuffer[2] = (right / (float) screenWidth) * regionWidth;
                    regionBuffer[3] = (bottom / (float) screenHeight) * regionHeight;
                    regionBuffer[4] = regionWidth;
                    regionBuffer[5] = regionHeight;
                }
            }
        });
    }

    /**
     * Receives region size reports from the GL view and uses them to place the drag rectangle from
     * the saved motion region.
     */
    private class RegionChangeListener implements OnGlRegionChangeListener {

        @Override
        public void onGlOriginRegion() {

        }

        @Override
        public void onGlRegionSize(final int regionWidth, final int regionHeight) {
            // The size is stored even when nothing can be placed yet, so later drag moves can
            // still convert coordinates.
            AlarmAreaSetShowActivity.this.regionWidth = regionWidth;
            AlarmAreaSetShowActivity.this.regionHeight = regionHeight;
            if (motionParam == null || dragView == null) {
                return;
            }else{
                // dragView and doneButton are views, so the placement is posted to uiHandler
                // rather than done in the GL callback.
                AlarmAreaSetShowActivity.this.uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        int left, top, right, bottom;
                        // This is the reverse of the drag mapping: region 480 with regionWidth
                        // 1920 and screenWidth 1080 gives 480/1920*1080 = 270 pixels.
                        left = (int) ((motionParam.getRegion()[0] / (float) (AlarmAreaSetShowActivity.this.regionWidth)) * screenWidth);
                        top = (int) ((motionParam.getRegion()[1] / (float) (AlarmAreaSetShowActivity.this.regionHeight)) * screenHeight);
                        right = (int) ((motionParam.getRegion()[2] / (float) (AlarmAreaSetShowActivity.this.regionWidth)) * screenWidth);
                        bottom = (int) ((motionParam.getRegion()[3] / (float) (AlarmAreaSetShowActivity.this.regionHeight)) * screenHeight);
                        // A region starting at the top-left corner and reaching at least the full
                        // width is moved 10 pixels inward on every side. For example,
                        // 0,0,1080,1920 becomes 10,10,1070,1910, which keeps the frame inside the
                        // screen.
                        if (left == 0 && top == 0 && right >= screenWidth && bottom <= screenHeight) {
                            left += 10;
                            top += 10;
                            right -= 10;
                            bottom -= 10;
                        }

                        dragView.setLocation(left, top, right, bottom);
                        // The done button is shown only after a saved region has been placed, so
                        // submitting needs both motionParam and a region size.
                        doneButton.setVisibility(View.VISIBLE);
                    }
                });
            }
        }

        @Override
        public void onGlRegionChange(int x, int y, int zoom, int[] regionRect, int[] viewRect, float[] panoVertical, float[] panoHorizontally) {

        }
    }

    /**
     * Created at construction, so it already exists when initViews attaches it to the GL view.
     */
    private RegionChangeListener regionListener = new RegionChangeListener();
    /**
     * Handles no errors, so callers always fall through to their own default reaction.
     */
    @Override
    public boolean handleError(final int errId, final int errCode) {
        return false;
    }

    /**
     * "back" calls onBackPressed and then also finish and releaseResources. "next" reveals the
     * area editor the same way a tap on the reminder does.
     */
    @Override
    protected void onViewClick(int viewId) {
        switch (viewId) {
            case R.id.btn_area_set_done:
                submitArea();
                break;
            case R.id.area_set_next:
                areaSetView.setVisibility(View.VISIBLE);
                remindLayout.setVisibility(View.GONE);
                areaShown = true;
                break;
            case R.id.back:
                onBackPressed();
                finish();
                releaseResources();
                break;
        }
    }
    /**
     * Also stops the thumbnail JPEG playback. This happens on every path that leaves through
     * onBackPressed, including failed starts and password cancel.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        filePlayCtrl.stopJpg(thumbnailHandle);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_area_set_show);
        // Needs a logged-in account. Without one the screen closes before any controller is
        // touched.
        if (accountHolder.xmGetCurAccount() == null) {
            finish();
            return;
        }
        initData();
        setSwipeEnabled(false);
        netChecker = new DeviceInfo(this);
        realplayCtrl = accountHolder.xmGetRealplayController();
        // Detail stream callbacks drive saveThumbnail, and security callbacks drive the password
        // dialog. Both are removed again in onDestroy.
        realplayCtrl.setOnGetDetailStreamListener(this);
        realplayCtrl.xmAddSecurityListener(securityListener);
        // Defaults to 0 when the extra is missing. The same ID selects the info manager, the file
        // controller's camera and the thumbnail file name.
        cameraId = getIntent().getIntExtra("device_camera_id", 0);
        deviceDao = DaoManager.getDeviceDao(this);
        XmAccount ac = accountHolder.xmGetCurAccount();
        if (ac == null) {
            finish();
            return;
        }
        dbDevice = deviceDao.queryByKey(ac.getmUserId(), cameraId);
        motionParam = (XmMotionParam) getIntent().getSerializableExtra("param");
        infoManager = accountHolder.xmGetInfoManager(cameraId);
        filePlayCtrl = accountHolder.xmGetFilePlayController();
        filePlayCtrl.setCurCameraId(cameraId);
        xmDevice = accountHolder.xmFindDevice(cameraId);
        WindowManager windowManager = this.getWindowManager();
        // Pixel size of the default display, used as the drag rectangle's coordinate space.
        screenWidth = windowManager.getDefaultDisplay().getWidth();
        screenHeight = windowManager.getDefaultDisplay().getHeight();
        // Must run before thumbnail playback so glView exists when playAlarmJpg gets it.
        initViews();
        if (hasAlarmThumbnail() && filePlayCtrl != null) {
            int bres = filePlayCtrl.playAlarmJpg(cameraId, glView, CloudPathUtil.getUserDir(accountHolder.xmGetCurAccount().getmUserId())
                    + File.separator + cameraId + ".jpg");
            AppLog.log("alarmarea set show playJpg{}", thumbnailHandle);
            // A positive result is the JPEG handle. Zero or a negative result falls back to a live
            // stream, just like a missing file.
            if (bres > 0) {
                thumbnailHandle = bres;
            } else {
                fallbackToCamera();
            }
        } else {
            fallbackToCamera();
        }
        setErrorHandler(this);
        LogUtil.debug("AAAAAEEEEE", "this is AlarmAreaSetShowActivity");
    }
    @Override
    public void onGetStream() {

    }

    /**
     * Starts live video when no thumbnail can be shown. It stops with a toast if the device is
     * unknown; otherwise it clears cancelled and registers the back-press callback before
     * starting.
     */
    private void fallbackToCamera() {
        AppLog.log("alarmarea set show playJpg fail start camera");
        if (xmDevice == null) {
            ToastUtil.show(this, "设备不存在！");
            return;
        }
        cancelled = false;
        addDismiss(dismissCallback);
        realStartCamera();
    }

    /**
     * Makes sure only the first detail stream triggers a thumbnail capture.
     */
    private boolean detailRequested = false;

    @Override
    public void onGetDetailStream(int sid, int cameraId) {
        // This parameter hides the field. Reports with a camera ID of 1 are ignored and do not use
        // up the one-time capture.
        if (cameraId == 1)
            return;

        if (!detailRequested) {
            detailRequested = true;
            saveThumbnail();
        }
    }

    /**
     * Runs only while live video plays. It asks the controller to write a thumbnail into the user
     * directory under the names "<id>_thumbail.jpg" and "<id>.jpg", and on success switches the
     * view over to that JPEG.
     */
    private void saveThumbnail() {
        if (realplayCtrl.isPlaying()) {
            XmAccount ac = accountHolder.xmGetCurAccount();
            if (ac == null) {
                return;
            }
            final String userDir = CloudPathUtil.getUserDir(ac.getmUserId());
            realplayCtrl.xmThumbnail(userDir, cameraId
                    + "_thumbail.jpg", cameraId
                    + ".jpg", new OnXmListener() {

                @Override
                public void onSuc(Object obj) {
                    onThumbnailSaved((String)obj);
                }

                @Override
                public void onErr(XmErrInfo errInfo) {
                }

                // path is the value reported on success. The existence check, however, uses
                // "<userDir>/<cameraId>.jpg", which is the same file hasAlarmThumbnail looks for
                // on the next visit.
                public void onThumbnailSaved(String path) {
                    final String url = userDir + File.separator + cameraId
                            + ".jpg";
                    File file = new File(url);
                    if (!file.exists()) {
                        return;
                    }
                    // Live playback is stopped before the JPEG is played into the same glView.
                    if (realplayCtrl.isPlaying()) {
                        realplayCtrl.xmStop(playHandle);
                    }
                    int bres = filePlayCtrl.playAlarmJpg(cameraId,
                            glView, url);
                    LogUtil.error("Thumbnail", "---playJpg bres--- " + thumbnailHandle);
                    // If the new thumbnail cannot be shown, the screen is left instead of going
                    // back to live video.
                    if (bres <= 0) {
                        AppLog.log("------Alarm area play thumbnail err--- " + cameraId);
                        onBackPressed();
                        return;
                    }
                    thumbnailHandle = bres;
                    // The database row is refreshed only if a row was found in onCreate. It is
                    // queried again here, created with screenBand set if it has since disappeared,
                    // and then saved with the new path.
                    if (dbDevice != null) {
                        XmAccount account = accountHolder.xmGetCurAccount();
                        if (account == null) {
                            return;
                        } else {
                            dbDevice = deviceDao.queryByKey(account.getmUserId(),
                                    cameraId);
                            if (dbDevice == null) {
                                DbXmDevice newDevice = new DbXmDevice(
                                        account.getmUserId(),
                                        cameraId, "", 1);
                                newDevice.setScreenBand(true);
                                dbDevice = newDevice;
                            }
                            dbDevice.setTinyImgFilePath(path);
                            deviceDao.insertOrUpdate(dbDevice);
                        }
                    }
                }
            });
        }
    }


    /**
     * 开启播放
     */
    private void startCamera(int playMode) {
        // Skips the start once the activity has been destroyed, because retries can still arrive
        // after that.
        if (destroyed) {
            return;
        }
        final long startTime = System.currentTimeMillis();
        realplayCtrl.xmStart(glView, cameraId, playMode,
                new OnXmStartResultListener() {
                    @Override
                    public void onStartSuc(boolean played, int channelSize,
                                           int startHandle) {
                        AppLog.log("alarmarea set show start camera success");
                        // Stored so that stopPlaying and onThumbnailSaved can stop this stream.
                        playHandle = startHandle;
                        removeDismiss(dismissCallback);
                        // When the stream actually played, its audio is closed, since this screen
                        // only needs the picture.
                        if (played) {
                            realplayCtrl.closePlayAudio();
                        }
                    }

                    @Override
                    public void onStartErr(XmErrInfo errInfo) {
                        AppLog.log("alarmarea set show start camera err");
                        // After a back press on the loading dialog, a start error leaves the
                        // screen instead of retrying.
                        if (cancelled) {
                            removeDismiss(dismissCallback);
                            onBackPressed();
                            return;
                        }
                        // Error code 12005 shows the camera-offline toast and leaves without
                        // retrying. Other errors retry until one succeeds, Back is pressed or
                        // the screen is destroyed.
                        if (errInfo.errCode == 12005L) {
                            ToastUtil.show(getActivityContext(), R.string.camera_is_not_online);
                            removeDismiss(dismissCallback);
                            onBackPressed();
                        } else {
                            Runnable r = new Runnable() {
                                @Override
                                public void run() {
                                    if (destroyed) {
                                        return;
                                    }
                                    realStartCamera();
                                }

                            };
                            // retry no sooner than one second after the start attempt
                            long now = System.currentTimeMillis();
                            // Retries are spaced at least one second after the attempt began. For
                            // example, an error 300 ms after the start waits 1000 - 300 = 700 ms,
                            // and an error after 1500 ms retries at once.
                            if (now - startTime < 1000) {
                                mainHandler.postDelayed(r, (1000 - now + startTime));
                            } else {
                                mainHandler.post(r);
                            }
                        }
                    }
                });
    }

    /**
     * Reads the motion parameters from the device, stores them in the field and saves them back
     * unchanged. On error, handleError is called and its result is ignored, so no toast is shown.
     */
    private void fetchMotionParams() {
        infoManager.xmGetMotionParams(new OnXmListener() {

            public void onMotionParam(XmMotionParam motionParam) {
                AlarmAreaSetShowActivity.this.motionParam = motionParam;
                saveMotionParams();
            }

            @Override
            public void onSuc(Object obj) {
                onMotionParam((XmMotionParam) obj);
            }

            @Override
            public void onErr(XmErrInfo errInfo) {
                handleError(errInfo.errId, (int) errInfo.errCode);
            }
        });
    }

    /**
     * The GL view's rendering is paused and resumed together with the activity.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (glView != null) {
            glView.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (glView != null) {
            glView.onResume();
        }
    }

    /**
     * Detaches both listeners from the shared realplay controller, stops the live stream and any
     * JPEG playback, then tears down the GL view and the drag view.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (realplayCtrl != null) {
            realplayCtrl.setOnGetDetailStreamListener(null);
            realplayCtrl.xmRemoveSecurityListener(securityListener);
        }
        stopPlaying();
        if (filePlayCtrl != null && filePlayCtrl.isJpgPlaying()) {
            filePlayCtrl.stopJpg(thumbnailHandle);
        }
        if (glView != null) {
            glView.stopDecode();
            glView.destroyView();
        }
        if (dragView != null) {
            dragView.release();
        }
    }

    /**
     * Works out a play mode before starting. It first gets the local network type, then the device
     * firmware parameters, and passes both through packVersion.
     */
    private void realStartCamera() {
        // 真正开启摄像机视频流
        LogUtil.error("XmStartLife", "---realStartCamera-----");
        // Without a network connection, the back-press callback is removed and the screen is left
        // instead of attempting a start.
        if (!netChecker.isNetConnected()) {
            removeDismiss(dismissCallback);
            onBackPressed();
            return;
        }
        accountHolder.xmGetLocalNetType(new OnXmListener() {
            @Override
            public void onErr(XmErrInfo errInfo) {
                // If the local network type cannot be read, the start falls back to mode 0.
                activityHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        startCamera(0);
                    }
                });
            }

            @Override
            public void onSuc(Object obj) {
                onNetTypeInfo((XmNetTypeInfo) obj);
            }

            public void onNetTypeInfo(final XmNetTypeInfo netTypeInfo) {
                final int localMode = netTypeInfo.getNet_type();
                IXmInfoManager pinfoManager = accountHolder.xmGetInfoManager(cameraId);
                pinfoManager.xmGetFwParams(new OnXmListener() {

                    @Override
                    public void onErr(XmErrInfo errInfo) {
                        // If the firmware parameters cannot be read, the start also falls back to
                        // mode 0.
                        activityHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                startCamera(0);
                            }
                        });
                    }

                    @Override
                    public void onSuc(Object obj) {
                        onFwParams((XmFwParams) obj);
                    }
                    public void onFwParams(final XmFwParams fwParams) {
                        // The firmware's first value is treated as an IP address, and its network
                        // type is looked up through the account holder.
                        String ip = NetworkUtils.ipToString(fwParams.getValue1());
                        int remoteMode = accountHolder.getNetTypeByIp(ip);
                        // The local and remote types are combined into the single mode value that
                        // startCamera passes to xmStart.
                        final int mode = NetworkUtils.packVersion(localMode, remoteMode);
                        // Every start path posts to activityHandler, so startCamera never runs
                        // directly inside a network callback.
                        activityHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                startCamera(mode);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Stops the live stream by its handle, but only while the controller reports that it is
     * playing.
     */
    private void stopPlaying() {
        if (realplayCtrl == null)
            return;
        if (realplayCtrl.isPlaying()) {
            realplayCtrl.xmStop(playHandle);
        }
    }

    /**
     * A WeakHandler subclass that adds nothing to message handling. It is used here only to post
     * runnables.
     */
    private class ActivityHandler extends WeakHandler<AlarmAreaSetShowActivity> {

        public ActivityHandler(AlarmAreaSetShowActivity activity) {
            super(activity);
        }

        @Override
        public void onMessage(AlarmAreaSetShowActivity activity, Message msg) {
            super.onMessage(activity, msg);
        }
    }

    /**
     * Created when the activity is constructed, so it is ready before any callback that posts to
     * it.
     */
    private ActivityHandler activityHandler = new ActivityHandler(this);

}
