/*
 * Downloads the picture attached to one stored camera alarm, shows it, and offers to share or
 * delete it or to jump to recorded or live video around the alarm time. onCreate reads the alarm
 * holder and camera id from the intent, gets the file-play controller, builds the views, and
 * either checks an already-saved local file or starts a download. Download callbacks, the
 * system-wide download-state listener and a countdown timer all report through DownloadHandler
 * messages, which drive the progress bar, the result popup and the refresh button. The
 * downloading, finished and cancelled flags are shared by these callbacks and decide which late
 * reports are ignored. A finished file goes through checkPic, which picks between a password
 * panel, GL playback with optional in-place decryption, and a plain bitmap decode. The play button
 * searches the camera's remote recordings around the alarm and opens a playback or live-view
 * activity from the resulting dialog.
 */
package com.pelrelio.activity.alarm;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrelio.R;
import com.pelrelio.activity.play.V2DevicePlayActivity;
import com.pelrelio.activity.play.XmTimeLineFragment;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.db.DaoManager;
import com.pelrelio.db.dao.idao.IAlarmDao;
import com.pelrelio.db.dao.idao.INewAlarmDao;
import com.pelrelio.db.model.DbXmAlarm;
import com.pelrelio.holder.AlarmHolder;
import com.pelrelio.holder.DeviceHolder;
import com.pelrelio.monitor.DeviceMonitorListener;
import com.pelrelio.monitor.MonitorFactory;
import com.pelrelio.myutil.FileShareUtil;
import com.pelrelio.myutil.TimeUtils;
import com.pelrelio.myutil.log.AppLog;
import com.pelrelio.myutil.path.CloudPathUtil;
import com.pelrelio.widget.dialog.CancelCallback;
import com.pelrelio.widget.dialog.ConfirmListener;
import com.pelrelio.widget.dialog.MessageDialog;
import com.pelrelio.widget.progressbar.PwRoundProgressBar;
import com.nordaren.core.event.XmSysEvent;
import com.nordaren.core.model.XmAlarm;
import com.nordaren.core.model.XmAlarmFile;
import com.nordaren.core.model.XmAllNetTfIndexFile;
import com.nordaren.core.model.XmCloudeOrderInfo;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.model.XmJpgCheckAck;
import com.nordaren.core.model.XmNetTfIndexFileInfo;
import com.nordaren.core.model.XmRemoteFile;
import com.nordaren.core.model.XmShmTime;
import com.nordaren.core.model.XmVersionFeature;
import com.nordaren.core.sys.XmSystemImpl;
import com.nordaren.core.sysInterface.IXmFilePlayCtrl;
import com.nordaren.core.sysInterface.IXmInfoManager;
import com.nordaren.core.sysInterface.OnJpgDecodedListener;
import com.nordaren.core.sysInterface.OnXmAlarmDownloadListener;
import com.nordaren.core.sysInterface.OnXmListener;
import com.nordaren.core.sysInterface.OnXmSimpleListener;
import com.nordaren.core.view.decoderView.OnGlModelEnableListener;
import com.nordaren.core.view.decoderView.OnImagePlayListener;
import com.nordaren.core.view.decoderView.XmGlView;
import com.nordaren.utils.DisplayUtil;
import com.nordaren.utils.FileNameUtils;
import com.nordaren.utils.TimeFormatUtil;
import com.nordaren.utils.ToastUtil;
import com.nordaren.utils.log.LogUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Also handles the title-bar back, share, delete and password-submit clicks bound in initViews;
 * the rest of the screen logic is in private helpers and anonymous listeners.
 */
public class V2DownPicActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Message codes for DownloadHandler.handleMessage; each case of its switch matches one of
     * these, so the values only have to be distinct.
     */
    private static final int HANDLER_DOWNLOAD_UPDATE_PROGRESS = 0;
    private static final int HANDLER_DOWNLOAD_CANCEL = 1;
    private static final int HANDLER_DOWNLOAD_SUC = 2;
    private static final int HANDLER_DOWNLOAD_PIC_NOTEXIT = 3;
    private static final int HANDLER_DOWNLOAD_TFCARD_NOTEXIT = 4;
    private static final int HANDLER_DOWNLOAD_FILE_EXIST = 5;
    private static final int HANDLER_DOWNLOAD_OVER_FIVEDAY = 6;

    /**
     * Created in onCreate with the no-argument Handler constructor, so it runs on the main
     * thread's looper; both its messages and the Runnables posted to it touch views.
     */
    private DownloadHandler handler;
    /**
     * Started once the download request is accepted; it fails the attempt if neither success nor a
     * failure arrives in time.
     */
    private CountDownTimerTask timeoutCounter;
    private PwRoundProgressBar progressBar;
    private TextView resultText;
    private PopupWindow resultPopup;
    private Button refreshButton;
    private ImageView picImageView;
    private TextView errorText;
    private com.nordaren.core.view.decoderView.XmGlView glView;
    /**
     * fullLayoutParams is the picture area's own params object, whose height the portrait pre-draw
     * listener rewrites; normalLayoutParams fills the parent and is used in landscape.
     */
    private RelativeLayout.LayoutParams fullLayoutParams, normalLayoutParams;
    private FrameLayout playModelLayout;
    private ImageButton switchModelButton, landscapeSwitchButton;
    private ImageButton playButton;
    private EditText pswEdit;
    /**
     * One retry budget: the first unreadable picture triggers resetDownload, and the next one
     * posts HANDLER_DOWNLOAD_CANCEL instead.
     */
    private boolean pswRetried;
    /**
     * Set by checkPic when the file reports a non-zero security type; playExistingPic then
     * decrypts the file on a worker thread after starting playback.
     */
    private boolean decryptNeeded;
    /**
     * Chooses in submitPsw whether the entered password goes to setOwnerAccount with the camera id
     * or to setSecurityPsw.
     */
    private boolean ownerAccount;
    /**
     * Set when a share starts; onResume then removes the loading indicator shown for the share.
     */
    private boolean sharing;
    private RelativeLayout shareLayout;
    private LinearLayout shareDeleteLayout;
    /**
     * Placeholder image shown while nothing has been decoded yet and during a download; hidden
     * once a picture is played.
     */
    private ImageView defaultImage;

    private INewAlarmDao newAlarmDao;
    private IAlarmDao alarmDao;

    /**
     * 当前要下载的报警
     */
    private AlarmHolder curAlarm;
    /**
     * 图片路径
     */
    private String downloadDir;
    /**
     * 图片名
     */
    private String fileName;
    /**
     * 是否正在下载
     */
    private boolean downloading = false;
    /**
     * 是否已收到下载完成通知，之后的回调不再处理
     */
    private boolean cancelled = false;
    /**
     * 是否已结束(失败或超期)
     */
    private boolean finished = false;
    /**
     * 下载状态listener
     */
    private DownloadStateListener alarmDownListener;

    /**
     * Becomes true after the first password prompt, so later failures of the same kind show the
     * incorrect-password hint instead of the enter-password hint.
     */
    private boolean pswPrompted;

    /**
     * Read from the "screen_band_switch" preference, default true, and passed to the GL view on
     * creation and on every orientation change.
     */
    private boolean screenBand;

    /**
     * 打开文件句柄
     */
    private int jpgHandle = 1;

    /**
     * Taken from the system in onCreate; a null controller finishes the activity before any view
     * is built, so later code assumes it is set.
     */
    private IXmFilePlayCtrl filePlayCtrl;
    //合并报警文件时单段最长时间(秒)
    private int maxGapSeconds = 600;

    /**
     * 传入的报警开始时间
     */
    private long alarmBeginTime;
    /**
     * 传入的报警结束时间
     */
    private long alarmEndTime;
    /**
     * 弹窗
     */
    private MessageDialog goLookDialog, realTimeDialog, deleteDialog;
    /**
     * 当前设备id
     */
    private int cameraId;

    /**
     * playJpgLayout hosts the GL view, the fallback image view and the error text that initViews
     * adds in code.
     */
    private RelativeLayout playJpgLayout, titleBar;

    /**
     * Password panel made visible by showPswError and hidden again when a picture starts playing.
     */
    private LinearLayout encryptionLayout;
    /**
     * 图片解码失败
     */
    private boolean decodeFailed = false;
    /**
     * 搜索录像的开始时间
     */
    private Time searchTime;
    /**
     * 上次解析到索引文件的时间
     */
    private long lastSearchTime = 0;

    /**
     * Holds the activity through a weak reference, so queued messages do not keep a destroyed
     * activity reachable; once it is collected every message is dropped.
     */
    private static class DownloadHandler extends Handler {

        WeakReference<V2DownPicActivity> actRef;

        DownloadHandler(V2DownPicActivity activity) {
            actRef = new WeakReference<V2DownPicActivity>(activity);
        }


        @Override
        public void dispatchMessage(Message msg) {
            // This check also covers Runnables given to post and postDelayed, because the
            // framework delivers them through dispatchMessage rather than handleMessage.
            if (actRef.get() == null) {
                return;
            }

            super.dispatchMessage(msg);
        }

        @Override
        public void handleMessage(Message msg) {
            if (actRef.get() == null) {
                return;
            }

            // The three failure cases reset the progress bar, show the result popup and the
            // refresh button, clear downloading and show the play button; the over-retention case
            // does the same except for the play button.
            switch (msg.what) {
                case HANDLER_DOWNLOAD_UPDATE_PROGRESS://更新进度
                    // arg1 carries the percent from DownloadStateListener.onDownloadProgress; the
                    // bar's maximum is set to 100 in initViews.
                    actRef.get().progressBar.setProgress(msg.arg1);
                    break;
                case HANDLER_DOWNLOAD_CANCEL://下载失败
                    actRef.get().resultText.setText(R.string.alert_picture_downloading_failure);
                    actRef.get().showResultPopup();
                    actRef.get().progressBar.setProgress(0);
                    actRef.get().progressBar.setVisibility(View.GONE);
                    actRef.get().setRefreshVisible(true);
                    actRef.get().playButton.setVisibility(View.VISIBLE);
                    actRef.get().downloading = false;
                    break;
                // The popup is closed first so an earlier failure message does not stay over the
                // picture; onDownloadSuccess then stores the path and checks the file.
                case HANDLER_DOWNLOAD_SUC://下载成功
                    if (actRef.get().resultPopup.isShowing()) {
                        actRef.get().resultPopup.dismiss();
                    }
                    actRef.get().progressBar.setVisibility(View.GONE);
                    actRef.get().onDownloadSuccess();
                    actRef.get().shareDeleteLayout.setVisibility(View.VISIBLE);
                    break;
                case HANDLER_DOWNLOAD_PIC_NOTEXIT://图片不存在
                    LogUtil.debug("AAAAAEEEEE", "===================HANDLER_DOWNLOAD_PIC_NOTEXIT=============");
                    actRef.get().resultText.setText(R.string.alert_picture_downloading_failure_overficeday);
                    actRef.get().showResultPopup();
                    actRef.get().progressBar.setProgress(0);
                    actRef.get().progressBar.setVisibility(View.GONE);
                    actRef.get().setRefreshVisible(true);
                    actRef.get().downloading = false;
                    actRef.get().playButton.setVisibility(View.VISIBLE);
                    break;
                case HANDLER_DOWNLOAD_TFCARD_NOTEXIT://sd卡不存在
                    actRef.get().resultText.setText(R.string.unable_to_download_as_no_sd_card_was_found);
                    actRef.get().showResultPopup();
                    actRef.get().progressBar.setProgress(0);
                    actRef.get().progressBar.setVisibility(View.GONE);
                    actRef.get().setRefreshVisible(true);
                    actRef.get().downloading = false;
                    actRef.get().playButton.setVisibility(View.VISIBLE);
                    break;
                case HANDLER_DOWNLOAD_FILE_EXIST://开始下载
                    // cancelled is set when the success event is handled, so a start message
                    // processed after that would only bring the progress bar back over a finished
                    // picture; it is ignored.
                    if (actRef.get().cancelled) {
                        return;
                    }
                    actRef.get().progressBar.setProgress(0);
                    actRef.get().refreshButton.setVisibility(View.GONE);
                    actRef.get().progressBar.setVisibility(View.VISIBLE);
                    // The placeholder covers the picture area while the download runs.
                    actRef.get().defaultImage.setBackground(actRef.get().getResources().getDrawable(R.drawable.camera_offline_default));
                    actRef.get().defaultImage.setVisibility(View.VISIBLE);
                    break;
                case HANDLER_DOWNLOAD_OVER_FIVEDAY://超过5天不存在图片
                    LogUtil.debug("AAAAAEEEEE", "===================HANDLER_DOWNLOAD_OVER_FIVEDAY=============");
                    actRef.get().resultText.setText(R.string.alert_picture_downloading_failure_overficeday);
                    actRef.get().showResultPopup();
                    actRef.get().progressBar.setProgress(0);
                    actRef.get().progressBar.setVisibility(View.GONE);
                    actRef.get().setRefreshVisible(true);
                    actRef.get().downloading = false;
                    break;

            }

        }
    }


    /** Shows the result popup, leaving it as it is when it already shows. */
    private void showResultPopup() {
        if (resultPopup == null || !resultPopup.isShowing()) {
            toggleResultPopup();
        }
    }

    /**
     * Dismisses the popup if it shows; otherwise dims the window to alpha 0.7 and shows the popup
     * centred, and the dismiss listener from initResultPopup restores alpha 1.0. With no popup
     * built yet it only resets the progress UI and shows the refresh button.
     */
    private void toggleResultPopup() {
        if (resultPopup != null) {
            if (resultPopup.isShowing()) {
                try {
                    resultPopup.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 0.7f;
                getWindow().setAttributes(lp);

                // Showing is deferred through the title bar's post so it runs on a later UI-thread
                // pass with the anchor view attached, since showAtLocation needs that view's
                // window token.
                findViewById(R.id.alarm_titlebar).post(

                        new Runnable() {
                            @Override
                            public void run() {
                                resultPopup.showAtLocation((View) findViewById(R.id.alarm_titlebar), Gravity.CENTER, 0, 0);
                            }
                        });
            }
        } else {
            progressBar.setProgress(0);
            progressBar.setVisibility(View.GONE);
            setRefreshVisible(true);
        }
    }

    /**
     * Needs curAlarm, screenBand, handler and timeoutCounter from onCreate. It ends by checking a
     * saved file or starting a download; the messages this produces are queued on the handler, so
     * they run only after onCreate has also built the result popup.
     */
    private void initViews() {
        bindClick(R.id.btn_bar_back);
        bindClick(R.id.imgbtn_share);
        bindClick(R.id.imgbtn_delete);

        shareDeleteLayout = (LinearLayout) findViewById(R.id.ll_share_and_delete);
        shareLayout = (RelativeLayout) findViewById(R.id.rl_share);
        shareLayout.setOnClickListener(this);

        refreshButton = (Button) findViewById(R.id.btn_refresh);
        // Both model buttons cycle the GL view's model with clickCount % 5; clickCount starts at
        // 1, so successive clicks select 1, 2, 3, 4, 0, 1 and so on, shared between portrait and
        // landscape.
        switchModelButton = new ImageButton(this);
        switchModelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                glView.switchModel(clickCount % 5);
                clickCount++;
            }
        });
        playModelLayout = (FrameLayout) findViewById(R.id.play_model_ly);
        landscapeSwitchButton = (ImageButton) findViewById(R.id.btn_play_model_switch);
        landscapeSwitchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                glView.switchModel(clickCount % 5);
                clickCount++;
            }
        });

        titleBar = (RelativeLayout) findViewById(R.id.alarm_titlebar);
        defaultImage = (ImageView) findViewById(R.id.alarm_imageview_def);
        defaultImage.setBackground(getResources().getDrawable(R.drawable.camera_offline_default));
        picImageView = new ImageView(this);
        // The fallback image and error text start hidden; imagePlayListener and the decode paths
        // decide which one becomes visible.
        picImageView.setVisibility(View.INVISIBLE);
        errorText = new TextView(this);
        errorText.setText(getResources().getString(R.string.mp4_play_err));
        errorText.setTextColor(Color.WHITE);
        errorText.setVisibility(View.INVISIBLE);
        glView = new com.nordaren.core.view.decoderView.XmGlView(this, null);
        // The GL view is built in code and added to playJpgLayout below, so it exists before
        // applyOrientation calls setScreenBand on it.
        glView.setScreenBand(screenBand);
        glView.setVisibility(View.INVISIBLE);
        glView.setOnGLModelEnableListener(glModelListener);
        glView.setOnPtzPlayListener(imagePlayListener);
        playJpgLayout = (RelativeLayout) findViewById(R.id.fm_playJpg);
        // Kept as the same object the layout uses, so the pre-draw listener can change its height
        // and set it back.
        fullLayoutParams = (RelativeLayout.LayoutParams) playJpgLayout.getLayoutParams();
        normalLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Children are added as GL view, model button, image view, error text; later children draw
        // on top, so the image view covers the GL surface when visible.
        playJpgLayout.addView(glView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        playJpgLayout.addView(switchModelButton, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        RelativeLayout.LayoutParams modelButtonLayoutParams = (RelativeLayout.LayoutParams) switchModelButton.getLayoutParams();
        modelButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        modelButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        modelButtonLayoutParams.rightMargin = 20;
        modelButtonLayoutParams.bottomMargin = 20;
        switchModelButton.setLayoutParams(modelButtonLayoutParams);
        switchModelButton.setPadding(10, 10, 10, 10);
        switchModelButton.setImageResource(R.drawable.switch_model);
        switchModelButton.setBackground(getResources().getDrawable(R.drawable.switch_model_background));
        switchModelButton.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN));
        switchModelButton.setVisibility(View.GONE);


        playJpgLayout.addView(picImageView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        playJpgLayout.addView(errorText, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        RelativeLayout.LayoutParams errTextParams = (RelativeLayout.LayoutParams) errorText.getLayoutParams();
        errTextParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        errorText.setLayoutParams(errTextParams);


        // Must come after the title bar, share layout, picture area and GL view are found or
        // built, because applyOrientation uses all of them.
        applyOrientation(getResources().getConfiguration());

        newAlarmDao = DaoManager.getNewAlarmDao(this);
        alarmDao = DaoManager.getAlarmDao(this);

        // formatTime expects the formatted begin time to contain a space and at least two '/'
        // fields in its date part.
        setBarTitle(formatTime(TimeFormatUtil.format(curAlarm.getAlarm().getBeginTime())));

        progressBar = (PwRoundProgressBar) findViewById(R.id.down_pic_progressbar);
        progressBar.setMax(100);
        progressBar.setProgress(0);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetDownload();
            }
        });
        playButton = (ImageButton) findViewById(R.id.btn_play);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchRemoteFile();
            }
        });

        // The local file is downloadDir + "/" + recordId + ".jpg"; resetDownload,
        // onDownloadSuccess and submitPsw rebuild the same string, so all of them must change
        // together.
        downloadDir = CloudPathUtil.getAlarmPicDir();
        fileName = curAlarm.getAlarm().getRecordId() + "";

        encryptionLayout = (LinearLayout) findViewById(R.id.rev_encryption_psw);
        bindClick(R.id.encryption_down);
        pswEdit = (EditText) findViewById(R.id.ev_psw);
        // A stored path that still exists on disk skips the download and goes straight to
        // checkPic; a missing file falls back to downloading again.
        if (curAlarm.getAlarm().getPath() != null && new File(curAlarm.getAlarm().getPath()).exists()) {
            checkPic(curAlarm.getAlarm().getPath());
        } else {
            startDownload();
        }

    }

    /**
     * Shared counter for both model-switch buttons, so the model sequence continues across
     * orientation changes.
     */
    int clickCount = 1;
    /**
     * The GL view reports whether its model switching is available; visibility changes are posted
     * to the handler so they run on the main thread. Only the button for the current orientation
     * is shown, and both are hidden when disabled.
     */
    OnGlModelEnableListener glModelListener = new OnGlModelEnableListener() {
        @Override
        public void onGlModelEnable(boolean enable) {
            if (enable) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                            switchModelButton.setVisibility(View.VISIBLE);
                        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            landscapeSwitchButton.setVisibility(View.VISIBLE);
                        }
                    }
                });
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        switchModelButton.setVisibility(View.INVISIBLE);
                        landscapeSwitchButton.setVisibility(View.INVISIBLE);
                    }
                });
            }
        }
    };
    /**
     * When the GL view reports the picture as played, the JPG playback is stopped, the GL image
     * cleared and the decoded bitmap in picImageView shown, or the error text if the file is gone.
     * Ignored once decodeFailed is set.
     */
    OnImagePlayListener imagePlayListener = new OnImagePlayListener() {
        @Override
        public void onImagePlayed(boolean isPlayed) {
            if (decodeFailed) {
                return;
            }
            if (isPlayed) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        filePlayCtrl.stopJpg(jpgHandle);
                        LogUtil.debug("AAAAAEEEEE", "==========xmGlView.clearImg();");
                        glView.clearImg();
                        AppLog.log("====alarm down PtzPlay==");
                        File file = new File(curAlarm.getAlarm().getPath());
                        defaultImage.setVisibility(View.GONE);
                        if (!file.exists()) {
                            errorText.setVisibility(View.VISIBLE);
                        } else {
                            picImageView.setVisibility(View.VISIBLE);
                        }
                    }
                });

            } else {
                picImageView.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Plays a saved file: a positive handle from playJpg means the GL path is used and the handle
     * is kept so stopJpg later targets it. A handle of zero or below falls back to a BitmapFactory
     * decode, with the one-retry rule on a null bitmap.
     */
    private void playExistingPic() {
        LogUtil.debug("AAAAAEEEEE", "===========playPicFileAlreadyExit===========");
        encryptionLayout.setVisibility(View.GONE);
        defaultImage.setVisibility(View.GONE);
        setRefreshVisible(false);
        // A previous playback is stopped first so the controller plays only the current file and
        // jpgHandle refers to it.
        if (filePlayCtrl.isJpgPlaying()) {
            filePlayCtrl.stopJpg(jpgHandle);
        }
        int playHandle = filePlayCtrl.playJpg(glView, curAlarm.getAlarm().getPath());
        playButton.setVisibility(View.VISIBLE);
        if (playHandle > 0) {
            jpgHandle = playHandle;
            playJpgLayout.setVisibility(View.VISIBLE);
            glView.setVisibility(View.VISIBLE);
            // Decryption reads and writes the file, so it runs on a new thread; returning skips
            // the fallback decode below.
            if (decryptNeeded) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        decryptPic();
                    }
                }).start();
                return;
            }
        } else {
            playJpgLayout.setVisibility(View.VISIBLE);
            glView.setVisibility(View.INVISIBLE);
            Bitmap bitmap = BitmapFactory.decodeFile(curAlarm.getAlarm().getPath());
            if (bitmap == null) {
                // First unreadable file: delete and download again. Second: report failure through
                // HANDLER_DOWNLOAD_CANCEL.
                if (!pswRetried) {
                    pswRetried = true;
                    resetDownload();
                    return;
                } else {
                    Message msg = handler.obtainMessage(HANDLER_DOWNLOAD_CANCEL);
                    handler.sendMessage(msg);
                    return;
                }
            }

            picImageView.setVisibility(View.VISIBLE);
            picImageView.setImageBitmap(bitmap);

        }
    }


    /**
     * Decrypts the picture in place, passing the same path as source and destination; on failure
     * the system's last error info is shown. Called from a worker thread by playExistingPic.
     */
    private void decryptPic() {

        if (filePlayCtrl != null && curAlarm != null) {
            boolean ret = filePlayCtrl.decryptionJpg(curAlarm.getAlarm().getPath(), curAlarm.getAlarm().getPath());
            if (!ret) {
                XmErrInfo xmErrInfo = xmSystem.xmGetErrInfo();
                long errCode = xmErrInfo.errCode;
                showErrInfo(xmErrInfo.errId, xmErrInfo.errCode);
            }
        }

    }

    /**
     * Builds the result popup once: focusable and outside-touchable with a transparent background
     * so a tap outside closes it, and a dismiss listener that undoes the dimming set in
     * toggleResultPopup.
     */
    private void initResultPopup() {
        View contentView = LayoutInflater.from(this).inflate(R.layout.result_popupwindow_layout, null);
        resultText = (TextView) contentView.findViewById(R.id.tv_result);
        resultText.setGravity(Gravity.CENTER);
        resultPopup = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        resultPopup.setFocusable(true);
        resultPopup.setOutsideTouchable(true);
        resultPopup.update();
        ColorDrawable dw = new ColorDrawable(0x00000000);
        resultPopup.setBackgroundDrawable(dw);
        resultPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 1.0f;
                getWindow().setAttributes(lp);
            }
        });
    }

    /**
     * Deletes the local file, clears the stored path in the database so a reopened screen will not
     * take the alarm as downloaded, hides the picture area and play button, and starts a fresh
     * download.
     */
    private void resetDownload() {
        File file = new File(downloadDir + "/" + fileName + ".jpg");
        if (file.exists()) {
            file.delete();
        }
        curAlarm.getAlarm().setPath(null);
        alarmDao.updateInfo(curAlarm.getAlarm());
        playJpgLayout.setVisibility(View.GONE);
        glView.setVisibility(View.GONE);
        playButton.setVisibility(View.GONE);
        startDownload();
    }

    /**
     * Resets the attempt flags so callbacks from this attempt are processed again, copies the
     * stored alarm's fields into an XmAlarm for the download request, then starts two requests in
     * parallel: a version check that decides the retention limit, and the download itself.
     */
    private void startDownload() {
        refreshButton.setVisibility(View.GONE);
        downloading = true;
        finished = false;
        cancelled = false;
        IXmInfoManager infoManager = xmSystem.xmGetInfoManager(curAlarm.getAlarm().getCameraId());
        XmAlarm alarm = new XmAlarm();
        alarm.setmAlarmCode(curAlarm.getAlarm().getAlarmCode());
        alarm.setmAlarmMode(curAlarm.getAlarm().getAlarmMode());
        alarm.setmAlarmType(curAlarm.getAlarm().getAlarmType());
        alarm.setmBeginTime(curAlarm.getAlarm().getBeginTime());
        alarm.setmCameraId(curAlarm.getAlarm().getCameraId());
        alarm.setmCcid(curAlarm.getAlarm().getCcid());
        alarm.setmClientId(curAlarm.getAlarm().getClientId());
        alarm.setmRecordId(curAlarm.getAlarm().getRecordId());
        alarm.setmTfState(curAlarm.getAlarm().getTfState());
        alarm.setmEndTime(curAlarm.getAlarm().getEndTime());
        alarm.setmDeviceId(curAlarm.getAlarm().getDeviceId());

        // Cameras meeting the cloud version feature take their retention in days from the cloud
        // config; older ones use the fixed five-day check. An alarm past the limit sets finished,
        // so the later success event and the timeout are ignored, and shows the expiry message
        // after 100 ms.
        xmSystem.xmGetInfoManager(cameraId).xmGetCameraVersion(new OnXmListener<String>() {
            @Override
            public void onSuc(String version) {
                if (xmSystem.xmGetInfoManager(cameraId).xmIsValidVersionFeature(XmVersionFeature.Version_MinCloudIPCVersion6, version)) {
                    xmSystem.xmGetInfoManager(cameraId).xmUpdateCloudInfoFromServer(new OnXmListener<XmCloudeOrderInfo>() {
                        @Override
                        public void onSuc(XmCloudeOrderInfo xmCloudeOrderInfo) {
                            try {
                                String temp = xmCloudeOrderInfo.getConfig();
                                // split takes a regular expression, so the bar is escaped; a
                                // config like "x|7" gives the fields "x" and "7" and a limit of 7
                                // days. A missing or non-numeric second field throws, is caught,
                                // and no expiry check happens.
                                String[] array = temp.split("\\|");
                                int sevendaysappV6 = Integer.valueOf(array[1]);
                                // Long.parseLong(String.valueOf(...)) just yields the stored begin
                                // time as a long.
                                if (TimeUtils.isOverDays(Long.parseLong(String.valueOf(curAlarm.getAlarm().getBeginTime())), sevendaysappV6)) {
                                    Message msg;
                                    finished = true;
                                    msg = handler.obtainMessage(HANDLER_DOWNLOAD_OVER_FIVEDAY);
                                    handler.sendMessageDelayed(msg, 100);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onErr(XmErrInfo xmErrInfo) {
                            if (cancelled) {
                                return;
                            }
                            showErrInfo(xmErrInfo.errId, xmErrInfo.errCode);
                            finished = true;
                            Message msg = handler.obtainMessage(HANDLER_DOWNLOAD_CANCEL);
                            handler.sendMessage(msg);
                            timeoutCounter.stop();
                            AppLog.log("Download alarm pic fail in xmUpdateCloudInfoFromServer");
                        }
                    });
                } else {
                    try {
                        if (TimeUtils.isOverFiveDays(Long.parseLong(String.valueOf(curAlarm.getAlarm().getBeginTime())))) {
                            finished = true;
                            Message msg;
                            msg = handler.obtainMessage(HANDLER_DOWNLOAD_OVER_FIVEDAY);
                            handler.sendMessageDelayed(msg, 100);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onErr(XmErrInfo xmErrInfo) {
                if (cancelled) {
                    return;
                }
                showErrInfo(xmErrInfo.errId, xmErrInfo.errCode);
                finished = true;
                Message msg = handler.obtainMessage(HANDLER_DOWNLOAD_CANCEL);
                handler.sendMessage(msg);
                timeoutCounter.stop();
                AppLog.log("Download alarm pic fail in xmGetCameraVersion");
            }
        });

        // onSuccess here means the request was accepted; completion arrives separately through
        // DownloadStateListener.onDownloadSuc, and progress through onDownloadProgress.
        infoManager.xmDownloadAlarmPic(downloadDir, fileName, alarm, new OnXmAlarmDownloadListener() {
            @Override
            public void onSuccess() {
                if (cancelled) {
                    return;
                }
                Message msg = handler.obtainMessage(HANDLER_DOWNLOAD_FILE_EXIST);
                handler.sendMessage(msg);

                // Posted after the start message, so the handler runs the UI reset first and then
                // starts the countdown.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        startTimer();
                    }
                });
            }

            @Override
            public void onErr(XmErrInfo xmErrInfo) {
                if (cancelled) {
                    return;
                }
                showErrInfo(xmErrInfo.errId, xmErrInfo.errCode);
                finished = true;
                Message msg = handler.obtainMessage(HANDLER_DOWNLOAD_CANCEL);
                handler.sendMessage(msg);
                timeoutCounter.stop();
                AppLog.log("Download alarm pic fail");
            }

            // Both "not found" cases set finished before posting, so the countdown and a later
            // success event leave the shown message alone.
            @Override
            public void onPicNotExist() {
                if (cancelled) {
                    return;
                }
                finished = true;
                Message msg = handler.obtainMessage(HANDLER_DOWNLOAD_PIC_NOTEXIT);
                handler.sendMessage(msg);
                timeoutCounter.stop();
            }

            @Override
            public void onTfCardNotExist() {
                if (cancelled) {
                    return;
                }
                timeoutCounter.stop();
                finished = true;
                Message msg = handler.obtainMessage(HANDLER_DOWNLOAD_TFCARD_NOTEXIT);
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * Runs from the success message on the main thread: stores the downloaded path in the
     * database, then checks the file; if the file is missing nothing else is shown.
     */
    private void onDownloadSuccess() {
        downloading = false;
        File file = new File(downloadDir + "/" + fileName + ".jpg");
        curAlarm.getAlarm().setPath(downloadDir + "/" + fileName + ".jpg");
        alarmDao.updateInfo(curAlarm.getAlarm());
        if (file.exists()) {
            checkPic(file.getPath());
        }
    }

    /**
     * Ticks every 1000 ms with remaining set to 10; onTimer decrements first and fails on a
     * negative value, so the timeout fires on the eleventh tick, about 11 seconds after start.
     */
    private void startTimer() {
        timeoutCounter.scheduleRepeating(1 * 1000L, true);
        timeoutCounter.setRemaining(10);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_bar_back:
                // While a download runs, back does not leave; it toggles the in-progress popup,
                // matching onKeyDown.
                if (downloading) {
                    resultText.setText(getResources().getString(R.string.download_progress));
                    toggleResultPopup();
                } else {
                    onBackPressed();
                }
                break;
            case R.id.encryption_down:
                submitPsw();
                hideSoftInput(pswEdit);
                LogUtil.error("EncryptionDown", "====hideSoftInputMethod==========");
                break;
            case R.id.imgbtn_delete:
                // Delete and share only act once a local file path is stored.
                if (curAlarm.getAlarm().getPath() == null)
                    return;
                // On confirm the file and its database row are removed, the "ALARM_DELETE_ACTION"
                // broadcast is sent, and the activity finishes with result code 101 through the
                // handler.
                deleteDialog = createDialog(R.string.reminder, R.string.are_you_sure_you_want_to_delete_these_items, null, null, new ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        deleteLocalFile(curAlarm.getAlarm().getPath());
                        List<DbXmAlarm> list = new ArrayList<DbXmAlarm>();
                        list.add(curAlarm.getAlarm());
                        alarmDao.remove(list);
                        Intent intent = new Intent();
                        intent.setAction("ALARM_DELETE_ACTION");
                        sendBroadcast(intent);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                setResult(101);
                                finish();
                                playBackAnim();
                            }
                        });
                    }
                }, null);
                deleteDialog.show();
                break;
            case R.id.imgbtn_share:
            {
                if (curAlarm.getAlarm().getPath() == null)
                    return;
                File file = new File(curAlarm.getAlarm().getPath());
                // sharing makes onResume dismiss this loading indicator when the user comes back
                // from the share chooser.
                sharing = true;
                showLoading();
                FileShareUtil.shareFile(V2DownPicActivity.this, file);
            }
            break;
        }
    }

    /**
     * Reached only when orientation changes are declared as handled by the activity; the layout is
     * switched here instead of recreating the screen.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        applyOrientation(newConfig);
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Order matters: handler and timer exist before initViews because it may start a download; the
     * decode listener is registered before initViews so checkPic results are delivered; the result
     * popup and download-state listener follow.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_v2_down_pic);
        Intent intent = getIntent();
        // Extras: "cur_alarm" holds the alarm holder, the begin and end times default to 0, and
        // "device_camera_id" defaults to 0.
        curAlarm = (AlarmHolder) intent.getSerializableExtra("cur_alarm");
        alarmBeginTime = intent.getLongExtra("alarm_begin_time", 0);
        alarmEndTime = intent.getLongExtra("alarm_end_time", 0);
        cameraId = intent.getIntExtra("device_camera_id", 0);
        handler = new DownloadHandler(this);
        timeoutCounter = new CountDownTimerTask(false);
        filePlayCtrl = xmSystem.xmGetFilePlayController();
        if (filePlayCtrl == null) {
            finish();
            return;
        }
        filePlayCtrl.setCurCameraId(cameraId);
        // Read before initViews because the GL view is created there with this value.
        screenBand = preferences.getBoolean("screen_band_switch", true);
        filePlayCtrl.registerOnJpgDecodedListener(jpgListener);
        initViews();
        initResultPopup();
        registerAlarmDownListener();
        updateShareVisibility();
        // The index-file listener receives the results of searchRemoteFile's index request.
        XmSystemImpl.getInstance().xmGetSysEventDistributor().registerOnNetTfIndexFileInfoListener(netTfListener);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering the download listener is wrapped so a failure there does not stop the GL,
        // playback and timer cleanup below.
        XmSystemImpl.getInstance().xmGetSysEventDistributor().unregisterOnNetTfIndexFileInfoListener(netTfListener);

        try {
            unregisterAlarmDownListener();
        } catch (Exception e) {
        }
        if (glView != null) {
            glView.setOnGLModelEnableListener(null);
            glView.setOnPtzPlayListener(null);
            glView.release();
        }
        if (filePlayCtrl != null) {
            if (filePlayCtrl.isJpgPlaying()) {
                filePlayCtrl.stopJpg(jpgHandle);
            }
            filePlayCtrl.registerOnJpgDecodedListener(null);
        }
        if (timeoutCounter != null) {
            timeoutCounter.stop();
        }

    }

    /**
     * Back during a download toggles the in-progress popup and is consumed; back otherwise goes to
     * the default handling, and every other key is reported as handled.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (downloading) {
                resultText.setText(getResources().getString(R.string.download_progress));
                toggleResultPopup();
                return true;
            } else {
                return super.onKeyDown(keyCode, event);
            }
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (glView != null) {
            glView.onPause();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // If the fallback picture is not showing when the user returns, an existing saved file is
        // checked and played again.
        if (picImageView.getVisibility() != View.VISIBLE) {
            if (curAlarm.getAlarm().getPath() != null && new File(curAlarm.getAlarm().getPath()).exists()) {
                checkPic(curAlarm.getAlarm().getPath());
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (sharing) {
            dismissLoading();
        }
        if (glView != null) {
            glView.onResume();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Stops the JPG playback after the default back handling starts finishing the activity.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        filePlayCtrl.stopJpg(jpgHandle);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Portrait only: on the first pre-draw after registerPreDraw it sets the picture area's height
     * to 0.67 of the screen width, e.g. 1080 px wide gives (int) 723.6 = 723 px. Returning true
     * lets the frame draw; layoutDone keeps later pre-draws from doing anything.
     */
    private ViewTreeObserver.OnPreDrawListener preDrawListener = new ViewTreeObserver.OnPreDrawListener() {

        @Override
        public boolean onPreDraw() {
            if (!layoutDone) {
                layoutDone = true;
                int vedioW = playJpgLayout.getMeasuredWidth();
                int vedioH = (int) (DisplayUtil.getScreenSize(getContext()).width * 0.67f);
                fullLayoutParams.height = vedioH;
                playJpgLayout.setLayoutParams(fullLayoutParams);
            }
            return true;
        }
    };

    private boolean layoutDone = false;


    /**
     * Clears the flag so the height is computed again after the next layout, then adds the
     * listener; applyOrientation removes it for landscape.
     */
    private void registerPreDraw() {
        layoutDone = false;
        playJpgLayout.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
    }

    /**
     * Index data arrives in packets; work starts only when the current packet number equals the
     * total. The parsed alarm files are searched for one containing the alarm's begin time, and
     * the matching dialog is shown on the UI handler.
     */
    private XmSysEvent.NetTfIndexFileInfoListener netTfListener = new XmSysEvent.NetTfIndexFileInfoListener() {

        @Override
        public void onNetTfIndexFileInfo(XmNetTfIndexFileInfo info) {
            if (info.getCurrentPacketNum() == info.getTotalPacketNum()) {
                XmAllNetTfIndexFile allNetTfIndexFile = new XmAllNetTfIndexFile();
                allNetTfIndexFile.setDevice_id(info.getDevice_id());
                allNetTfIndexFile.setUser_id(info.getUser_id());
                allNetTfIndexFile.setDayTime(info.getDayTime());
                Time time = new Time();
                time.set((long) info.getDayTime() * 1000);
                xmSystem.xmParseAllNetTfIndexFile(allNetTfIndexFile, new OnXmListener<List<XmAlarmFile>>() {
                    @Override
                    public void onSuc(List<XmAlarmFile> xmAlarmFiles) {
                        // Recording the parse time tells searchRemoteFile's five-second wait that
                        // results arrived, so it leaves the loading state to this callback.
                        lastSearchTime = System.currentTimeMillis();
                        dismissLoading();
                        if (xmAlarmFiles != null) {
                            final List<XmRemoteFile> xmRemoteFiles = toRemoteFiles(xmAlarmFiles);
                            Calendar cal = Calendar.getInstance();
                            // Alarm times are stored in seconds; they are multiplied by 1000 and
                            // the zone plus DST offset is subtracted, e.g. with a +8 h zone and no
                            // DST, 28,800,000 ms is taken off.
                            final int offset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
                            final long begin = curAlarm.getAlarm().getBeginTime() * 1000L - offset;
                            final long end = curAlarm.getAlarm().getEndTime() * 1000L - offset;
                            Time beginTime = new Time();
                            beginTime.set(begin);
                            // The search uses the parsed files unmerged, while the dialog receives
                            // the merged list built by toRemoteFiles.
                            XmAlarmFile xmAlarmFile = findContainingFile(xmAlarmFiles, beginTime);
                            if (xmAlarmFile != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showGoLookDialog(curAlarm.getAlarm(), xmRemoteFiles, begin, end);
                                    }
                                });
                            } else {
                                AppLog.log("AAAAA V2DownoPicActivity->searchRemoteFileToPlay->mNetTfIndexFileInfoListener->containsXmAlarmFile not contains!");
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showRealTimeDialog();
                                    }
                                });
                            }
                        } else {
                            AppLog.log("AAAAA V2DownoPicActivity->searchRemoteFileToPlay->mNetTfIndexFileInfoListener->info.size()==0");
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showRealTimeDialog();
                                }
                            });
                        }

                    }

                    @Override
                    public void onErr(XmErrInfo xmErrInfo) {
                        dismissLoading();
                        ToastUtil.show(V2DownPicActivity.this, R.string.record_searching_fail);
                        V2DownPicActivity.this.uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                playButton.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                });
            }
        }
    };


    /**
     * Merges adjacent files, then turns each segment's second-based start and end into Time
     * objects for the playback dialog.
     */
    private List<XmRemoteFile> toRemoteFiles(List<XmAlarmFile> files) {
        List<XmAlarmFile> xmAlarmFiles = mergeAlarmFiles(files);
        List<XmRemoteFile> remoteFiles = new ArrayList<XmRemoteFile>();

        for (int i = 0; i < xmAlarmFiles.size(); i++) {
            XmRemoteFile remoteFile = new XmRemoteFile();

            Time startTime = new Time();
            Time endTime = new Time();
            startTime.set(xmAlarmFiles.get(i).getStartTime() * 1000L);
            endTime.set(xmAlarmFiles.get(i).getEndTime() * 1000L);
            remoteFile.setStartTime(startTime);
            remoteFile.setEndTime(endTime);
            remoteFiles.add(remoteFile);
        }
        return remoteFiles;
    }


    JpgDecodedListener jpgListener = new JpgDecodedListener();

    /**
     * Receives decoded bitmaps from the controller and handles them on the UI handler. A null
     * bitmap uses the one-retry rule; the second failure sets decodeFailed so imagePlayListener
     * stops reacting, stops playback and posts the failure message. A bitmap fills picImageView,
     * which imagePlayListener later reveals.
     */
    private class JpgDecodedListener implements com.nordaren.core.sysInterface.OnJpgDecodedListener {

        @Override
        public void onJpgDecoded(final Bitmap bitmap) {

            V2DownPicActivity.this.uiHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (bitmap == null) {
                        if (!pswRetried) {
                            pswRetried = true;
                            resetDownload();
                        } else {
                            decodeFailed = true;
                            if (filePlayCtrl.isJpgPlaying()) {
                                filePlayCtrl.stopJpg(jpgHandle);
                            }
                            Message msg = handler.obtainMessage(HANDLER_DOWNLOAD_CANCEL);
                            handler.sendMessage(msg);
                        }
                    } else {
                        picImageView.setImageBitmap(bitmap);
                    }
                }
            });

        }
    }


    /**
     * 合并首尾相连的报警文件，单段不超过maxGapSeconds
     */
    private List<XmAlarmFile> mergeAlarmFiles(List<XmAlarmFile> files) {

        // Walks the files in order, extending the current segment while each file starts exactly
        // where it ended; a segment closes once its accumulated span reaches maxGapSeconds,
        // checked before the next file is appended, or at a gap. E.g. 100-400, 400-700, 700-800,
        // 900-950 gives 100-700, 700-800, 900-950.
        List<XmAlarmFile> allList = new ArrayList<XmAlarmFile>();
        XmAlarmFile temp = new XmAlarmFile();
        for (int i = 0; i < files.size(); i++) {
            // A start time of 0 marks the segment as still empty, so the first file only sets the
            // start.
            if (temp.getStartTime() != 0) {
                if (temp.getEndTime() - temp.getStartTime() >= maxGapSeconds) {
                    allList.add(temp);
                    temp = new XmAlarmFile();
                    temp.setStartTime(files.get(i).getStartTime());
                } else if (temp.getEndTime() != files.get(i).getStartTime()) {
                    allList.add(temp);
                    temp = new XmAlarmFile();
                    temp.setStartTime(files.get(i).getStartTime());
                }
            } else {
                temp.setStartTime(files.get(i).getStartTime());
            }
            temp.setEndTime(files.get(i).getEndTime());
        }
        // The last open segment is added after the loop; an empty input still yields one entry,
        // the untouched fresh object.
        allList.add(temp);

        return allList;

    }

    /**
     * Converts the Time to seconds and returns the first file whose bounds strictly contain it;
     * e.g. for a file 100-700, 100 and 700 do not match but 101 does. Returns null when none
     * match.
     */
    private XmAlarmFile findContainingFile(List<XmAlarmFile> foundFiles, Time time) {
        long ms = time.toMillis(false);
        int sec = (int) (ms / 1000);
        for (int i = 0; i < foundFiles.size(); i++) {
            if (sec > foundFiles.get(i).getStartTime() && sec < foundFiles.get(i).getEndTime()) {
                return foundFiles.get(i);
            }
        }
        return null;
    }

    /**
     * Keeps the first two '/' fields of the date part and the part after the first space, e.g.
     * "aa/bb/cc t" becomes "aa/bb/ t". Input without a space or with fewer than two date fields
     * throws ArrayIndexOutOfBoundsException.
     */
    private String formatTime(String dateString) {
        String[] dateSegments = dateString.split(" ");
        String[] datePart = dateSegments[0].split("/");
        return datePart[0] + "/" + datePart[1] + "/ " + dateSegments[1];
    }

    private void applyOrientation(Configuration newConfig) {

        // Landscape: model controls shown, title bar, status bar and share/delete row hidden,
        // picture area fills the parent and the pre-draw height rule is removed.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            playModelLayout.setVisibility(View.VISIBLE);
            titleBar.setVisibility(View.GONE);
            playJpgLayout.getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
            playJpgLayout.setLayoutParams(normalLayoutParams);
            setStatusBarVisible(false);
            shareDeleteLayout.setVisibility(View.GONE);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            playModelLayout.setVisibility(View.INVISIBLE);
            titleBar.setVisibility(View.VISIBLE);
            // Portrait: the title bar returns and the pre-draw listener recomputes the picture
            // height; the share row reappears only if a file exists.
            registerPreDraw();
            setStatusBarVisible(true);
            updateShareVisibility();
        }
        glView.setScreenBand(screenBand);
    }

    /**
     * 判断是否显示分享和文件删除
     */
    private void updateShareVisibility() {
        if (curAlarm.getAlarm().getPath() != null && new File(curAlarm.getAlarm().getPath()).exists()) {
            shareDeleteLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Refresh and share are shown alternately: a failed download offers refresh, a shown picture
     * offers share.
     */
    private void setRefreshVisible(boolean visible) {
        if (visible) {
            refreshButton.setVisibility(View.VISIBLE);
            shareLayout.setVisibility(View.GONE);
        } else {
            refreshButton.setVisibility(View.GONE);
            shareLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Plain BitmapFactory decode used for check results 100005 and 100006, bypassing the GL view;
     * a null bitmap follows the same one-retry rule as the other decode paths.
     */
    private void showLocalPic(String filePath) {
        Bitmap bitmap = BitmapFactory.decodeFile(filePath);
        if (bitmap != null) {
            playJpgLayout.setVisibility(View.VISIBLE);
            LogUtil.debug("AAAAAEEEEE", "=========xmGlView.setVisibility(View.INVISIBLE);");
            glView.setVisibility(View.INVISIBLE);
            picImageView.setImageBitmap(bitmap);
            picImageView.setVisibility(View.VISIBLE);

        } else {
            if (!pswRetried) {
                pswRetried = true;
                resetDownload();
            } else {
                Message msg = handler.obtainMessage(HANDLER_DOWNLOAD_CANCEL);
                handler.sendMessage(msg);
            }
        }
    }


    /**
     * failToDecrypt picks the decryption-failed message over the file-locked one; showErrorText
     * picks the incorrect-password hint over the enter-password hint.
     */
    private void showPswError(boolean showErrorText, boolean failToDecrypt) {
        playJpgLayout.setVisibility(View.VISIBLE);
        encryptionLayout.setVisibility(View.VISIBLE);
        TextView error = ((TextView) findViewById(R.id.tv_err));
        {
            if (failToDecrypt) {
                error.setText(getResources().getString(R.string.decryption_fail));

            } else {
                error.setText(getResources().getString(R.string.file_locked));
            }
            if (showErrorText) {
                pswEdit.setHint(getResources().getString(R.string.incorrect_password));
            } else {
                pswEdit.setHint(getResources().getString(R.string.device_encryption_enter_psw));
            }

        }
    }

    /**
     * Rejects passwords that fail the format check, hands the password to the controller, clears
     * the field and rechecks the saved file, which goes back through checkPic with the new
     * password.
     */
    private void submitPsw() {
        if (!FileNameUtils.isValidPassword(pswEdit.getText().toString())) {
            ToastUtil.show(this, R.string.psw_format_error);
            return;
        }
        if (filePlayCtrl != null) {
            // Owner-account mode is set by checkPic for error 100002; it passes the alarm's camera
            // id, or 0 without an alarm.
            if (ownerAccount) {
                filePlayCtrl.setOwnerAccount(curAlarm != null ? curAlarm.getAlarm().getCameraId() : 0, pswEdit.getText().toString());
            } else {
                filePlayCtrl.setSecurityPsw(pswEdit.getText().toString());
            }


            pswEdit.setText("");
            File file = new File(downloadDir + "/" + fileName + ".jpg");
            if (file.exists()) {
                checkPic(file.getPath());
            }

        }

    }

    private void searchRemoteFile() {
        final DbXmAlarm alarm = curAlarm.getAlarm();
        // Searching needs the camera online according to the device monitor; otherwise only a
        // toast is shown.
        if (!isCameraOnline(alarm.getCameraId())) {
            ToastUtil.show(this, R.string.camera_is_not_online);
            return;
        }
        Calendar cal = Calendar.getInstance();
        int offset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
        final long begin = alarm.getBeginTime() * 1000L - offset;
        final long end = alarm.getEndTime() * 1000L - offset;
        // 前后各多搜索20秒
        final Time searchBegin = new Time();
        // The search window is widened by 20 seconds on each side, e.g. an alarm of 10 s covers 50
        // s of recordings.
        searchBegin.set(begin - 20000L);
        final Time searchEnd = new Time();
        searchEnd.set(20000L + end);
        showLoading(R.string.record_searching, false, 0);
        AppLog.log("AAAAA V2DownoPicActivity->searchRemoteFileToPlay->xmGetRemoteDeviceListFromNet->beginTime:"
                + searchBegin + ",endTime:" + searchEnd);
        xmSystem.xmGetInfoManager(alarm.getCameraId()).xmGetCameraVersion(new OnXmListener<String>() {
            @Override
            public void onSuc(String version) {
                // Cameras with the index-file feature are asked for an index starting at the alarm
                // time, and the results come back through netTfListener; older cameras get a
                // direct remote file list query for the widened window.
                if (xmSystem.xmGetInfoManager(alarm.getCameraId()).xmIsValidVersionFeature(XmVersionFeature.Version_NetTfIndexFile, version)) {
                    XmShmTime shmTime = new XmShmTime();
                    searchTime = new Time();
                    searchTime.set(begin);
                    // Time.month counts from 0, so 1 is added for the request's month field.
                    shmTime.setnYear(searchTime.year);
                    shmTime.setnMonth(searchTime.month + 1);
                    shmTime.setnDay(searchTime.monthDay);
                    shmTime.setnHour(searchTime.hour);
                    shmTime.setnMinute(searchTime.minute);
                    shmTime.setnSecond(searchTime.second);
                    xmSystem.xmSearchRemoteIndexFile(alarm.getCameraId(), shmTime, XmTimeLineFragment.SEARCH_INDEX_TYPE, new OnXmSimpleListener() {
                        @Override
                        public void onErr(XmErrInfo xmErrInfo) {
                            dismissLoading();
                            ToastUtil.show(V2DownPicActivity.this, R.string.record_searching_fail);
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    playButton.setVisibility(View.VISIBLE);
                                }
                            });
                        }

                        @Override
                        public void onSuc() {
                            // 5秒内没有收到索引文件则结束等待
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // lastSearchTime is updated when an index is parsed; if that
                                    // happened within the last 5 s nothing is done here. E.g. a
                                    // parse 2 s after onSuc leaves it 3 s old at this check, so
                                    // 3000 is not above 5000. While it is still 0, the wait always
                                    // ends here.
                                    if (System.currentTimeMillis() - lastSearchTime > 5000L) {
                                        dismissLoading();
                                        uiHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                playButton.setVisibility(View.VISIBLE);
                                            }
                                        });
                                    }
                                }
                            }, 5000L);
                        }
                    });
                } else {
                    xmSystem.xmGetRemoteDeviceListFromNet(alarm.getCameraId(), searchBegin, searchEnd, new OnXmListener<List<XmRemoteFile>>() {
                        @Override
                        public void onSuc(final List<XmRemoteFile> remoteFiles) {
                            dismissLoading();
                            // An empty list means no recording covers the window, so the live-view
                            // dialog is offered instead of playback.
                            if (remoteFiles.size() == 0) {
                                AppLog.log("AAAAA V2DownoPicActivity->searchRemoteFileToPlay->xmGetRemoteDeviceListFromNet->info.size()==0");
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showRealTimeDialog();
                                    }
                                });
                                return;
                            }
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showGoLookDialog(alarm, remoteFiles, begin, end);
                                }
                            });
                        }

                        @Override
                        public void onErr(XmErrInfo xmErrInfo) {
                            dismissLoading();
                            ToastUtil.show(V2DownPicActivity.this, R.string.record_searching_fail);
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    playButton.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                    });
                }
            }

            @Override
            public void onErr(XmErrInfo xmErrInfo) {
                dismissLoading();
                ToastUtil.show(V2DownPicActivity.this, R.string.record_searching_fail);
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        playButton.setVisibility(View.VISIBLE);
                    }
                });
            }
        });
    }

    /**
     * True only when the monitor registered as "TAG_DEV_MONITOR" exists and reports the device for
     * this camera id as online.
     */
    private boolean isCameraOnline(int id) {
        DeviceMonitorListener monitor = (DeviceMonitorListener) MonitorFactory.getMonitor("TAG_DEV_MONITOR");
        if (monitor != null) {
            DeviceHolder deviceHolder = monitor.getDeviceByCameraId(id);
            if (deviceHolder != null && deviceHolder.isOnline()) {
                return true;
            }
        }
        return false;
    }

    private void showGoLookDialog(final DbXmAlarm selection, final List<XmRemoteFile> xmRemoteFiles, final long begin, final long end) {

        // The dialog and its confirm listener are built on the first call only, so later
        // confirmations pass the arguments captured on that first call to gotoPlayback.
        if (goLookDialog == null) {
            goLookDialog = new MessageDialog(this);
            goLookDialog.setConfirmButton(R.string.record_goto_look, new ConfirmListener() {
                @Override
                public void onConfirm() {
                    gotoPlayback(selection, xmRemoteFiles, begin, end);
                }
            }).setCancelButton(R.string.cancel, new CancelCallback() {

                @Override
                public void onCancel() {
                    playButton.setVisibility(View.VISIBLE);
                }
            }).setMessageText(R.string.recoed_search_finish_tip);
        }
        goLookDialog.show();
    }

    /**
     * Offered when no recording covers the alarm; cancelling brings the play button back.
     */
    private void showRealTimeDialog() {
        if (realTimeDialog == null) {
            realTimeDialog = new MessageDialog(this);
            realTimeDialog.setConfirmButton(R.string.realTime, new ConfirmListener() {
                @Override
                public void onConfirm() {
                    gotoRealTime();
                }
            }).setCancelButton(R.string.cancel, new CancelCallback() {

                @Override
                public void onCancel() {
                    playButton.setVisibility(View.VISIBLE);
                }
            }).setMessageText(R.string.recoed_searching_result_none);
        }
        realTimeDialog.show();
    }

    /**
     * Opens live view for the intent's camera id and finishes this screen.
     */
    private void gotoRealTime() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(V2DownPicActivity.this.getContext(), V2DevicePlayActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("ID", cameraId);
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
                playForwardAnim();
            }
        });
    }

    /**
     * Opens playback over the alarm window in milliseconds with "NeedPlayBack" set; it does
     * nothing when the device monitor or the device is not found.
     */
    private void gotoPlayback(final DbXmAlarm curAlarm, final List<XmRemoteFile> xmRemoteFiles, final long begin, final long end) {
        uiHandler.post(new Runnable() {
            public void run() {
                final DeviceMonitorListener monitor = (DeviceMonitorListener) MonitorFactory
                        .getMonitor("TAG_DEV_MONITOR");
                if (monitor == null) {
                    return;
                }
                DeviceHolder deviceHolder = monitor.getDeviceByCameraId(curAlarm.getCameraId());
                if (deviceHolder == null) {
                    return;
                }
                Intent intent = new Intent(V2DownPicActivity.this.getContext(), V2DevicePlayActivity.class);
                intent.putExtra("ID", curAlarm.getCameraId());
                intent.putExtra("RemoteBeginTime", begin);
                intent.putExtra("RemoteEndTime", end);
                intent.putExtra("NeedPlayBack", true);

                startActivity(intent);
                finish();
                playForwardAnim();
            }
        });
    }

    private void checkPic(String filePath) {
        if (filePlayCtrl == null || curAlarm == null || curAlarm.getAlarm() == null) {
            return;
        }
        XmJpgCheckAck xmJpgCheckAck = filePlayCtrl.checkAlarmJpg(curAlarm.getAlarm().getCameraId(), filePath);
        // A security type of 0 means no protection, so the file plays directly; any other value
        // marks it for decryption after playback starts.
        if (xmJpgCheckAck.getSecurityType() != 0) {
            decryptNeeded = true;
            if (xmJpgCheckAck.isCheckRet()) {
                ownerAccount = false;
                playExistingPic();
            } else {
                // Codes 100002 and 100004 show the incorrect-password variant only after an
                // earlier prompt; on the first prompt they fall through to the 100001 or 100003
                // branch. 100002 also switches to owner-account passwords. Codes 100005 and 100006
                // use the plain decode, and unknown codes change nothing.
                switch (xmJpgCheckAck.getDecriptErrCode()) {
                    case 100002:
                        ownerAccount = true;
                        if (pswPrompted) {
                            showPswError(true, true);
                            break;
                        }
                        // 首次提示，继续执行下一分支
                    case 100001:
                        showPswError(false, true);
                        break;
                    case 100004:
                        if (pswPrompted) {
                            showPswError(true, false);
                            break;
                        }
                        // 首次提示，继续执行下一分支
                    case 100003:
                        showPswError(false, false);
                        break;
                    case 100005:
                    case 100006:
                        showLocalPic(curAlarm.getAlarm().getPath());
                        return;
                    default:
                        return;
                }
                // Reached only after a password panel was shown; the return statements above skip
                // it.
                pswPrompted = true;
            }
        } else {
            ownerAccount = false;
            playExistingPic();
        }

    }

    private void registerAlarmDownListener() {
        alarmDownListener = new DownloadStateListener();
        xmSystem.xmGetSysEventDistributor().registerOnAlarmDownListener(alarmDownListener);
    }

    private void unregisterAlarmDownListener() {
        xmSystem.xmGetSysEventDistributor().unregisterOnAlarmDownListener(alarmDownListener);
    }

    private void deleteLocalFile(String path) {
        new File(path).delete();
    }

    /**
     * Listens to the system's download events. Success is ignored once the attempt has finished by
     * failure, expiry or timeout, or was already handled; handling it sets cancelled so later
     * start, error and timeout reports are dropped. Progress is forwarded every time.
     */
    private class DownloadStateListener implements XmSysEvent.AlarmDownListener {
        @Override
        public void onDownloadSuc() {
            if (finished || cancelled) {
                return;
            }
            cancelled = true;
            Message msg = handler.obtainMessage(HANDLER_DOWNLOAD_SUC);
            handler.sendMessage(msg);
            AppLog.log("Download alarm pic suc");
        }

        @Override
        public void onDownloadProgress(int percent) {
            Message msg = handler.obtainMessage(HANDLER_DOWNLOAD_UPDATE_PROGRESS);
            msg.arg1 = percent;
            handler.sendMessage(msg);
        }

        @Override
        public void onDownloadStopped() {
        }
    }

    //===============CountDownTimerTask==============
    private class CountDownTimerTask extends com.nordaren.utils.timer.RepeatTimer {

        /**
         * Ticks left before the timeout; set by startTimer and decremented once per tick.
         */
        int remaining;

        public CountDownTimerTask(boolean isOk) {
            super(isOk);
        }

        public void setRemaining(int t) {
            remaining = t;
        }

        /**
         * Stops itself when remaining drops below 0 and reports a timeout only if no success or
         * other result was recorded first; setting finished then makes a late success event be
         * ignored.
         */
        @Override
        public void onTimer() {
            remaining--;
            if (remaining < 0) {
                timeoutCounter.stop();
                if (!cancelled && !finished) {
                    LogUtil.error("V2Down", "timeout down fail");
                    Message msg = handler.obtainMessage(HANDLER_DOWNLOAD_CANCEL);
                    handler.sendMessage(msg);
                    finished = true;
                    AppLog.log("Download alarm pic timeout");
                }
            }

        }
    }
}
