/*
 * Shows one captured photo or video at a time from a list loaded for a day, and lets the user
 * swipe between items, play media in a GL view driven by a file-play controller, enter passwords
 * for locked files, convert encrypted videos, share and delete. onCreate gets the controller,
 * registers the file-read and JPEG-decoded listeners, restores or loads mediaList and calls
 * initViews, which builds the play container and ends with loadCurrent and then showCurrentMedia.
 * Controller events arrive in FileReadListener and become view changes through handler posts.
 * These callbacks share plain fields such as filePath, the play handles, resumeOnPlay, pswPrompted
 * and paused. A swipe in onTouchEvent changes position, calls loadCurrent and, 300 ms later,
 * showCurrentMedia, which stops any playback and sends videos to checkSecurityAndShow and photos
 * to showPhoto.
 */
package com.pelrelio.activity.photo;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrelio.R;
import com.pelrelio.activity.login.V2SpalshActivity;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.base.CommonConstants;
import com.pelrelio.model.MediaItem;
import com.pelrelio.monitor.CaptureMonitor;
import com.pelrelio.monitor.MonitorFactory;
import com.pelrelio.myutil.FileShareUtil;
import com.pelrelio.myutil.image.CachePolicy;
import com.pelrelio.myutil.image.ImageLoader;
import com.pelrelio.myutil.path.CloudPathUtil;
import com.pelrelio.widget.HighLight.HighLight;
import com.pelrelio.widget.ImageButton.XmImageButton;
import com.pelrelio.widget.dialog.ConfirmListener;
import com.pelrelio.widget.dialog.MessageDialog;
import com.pelrelio.widget.myScrollView.PwScrollView;
import com.pelrelio.widget.progressbar.PwLandProgressBar;
import com.nordaren.core.model.XmFileReadEvent;
import com.nordaren.core.model.XmJpgCheckAck;
import com.nordaren.core.sysInterface.IXmFilePlayCtrl;
import com.nordaren.core.sysInterface.OnJpgDecodedListener;
import com.nordaren.core.sysInterface.OnXmFileReadListener;
import com.nordaren.core.view.decoderView.OnGlModelEnableListener;
import com.nordaren.core.view.decoderView.OnImagePlayListener;
import com.nordaren.core.view.decoderView.XmGlView;
import com.nordaren.utils.BitmapFileUtil;
import com.nordaren.utils.DisplayUtil;
import com.nordaren.utils.FileNameUtils;
import com.nordaren.utils.ToastUtil;
import com.nordaren.utils.handler.WeakHandler;
import com.nordaren.utils.log.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class MediaShowActivity extends BaseActivity {
    /**
     * GL surface created in initViews and added first to playContainer; file and JPEG playback
     * both draw into it, and onBackPressed and onDestroy release it.
     */
    private XmGlView glView;
    /**
     * Same params object as playContainer's own, so the height the pre-draw listener writes goes
     * straight into the container.
     */
    private RelativeLayout.LayoutParams containerParams;
    private RelativeLayout.LayoutParams fullScreenParams;
    /**
     * Looked up in onCreate only when no saved list exists; it supplies mediaList for the day.
     */
    private CaptureMonitor mediaMonitor;
    private PwScrollView scrollView;
    /**
     * Index into mediaList of the shown item; starts from the "media_position" extra (default 0)
     * and moves by one for each completed swipe.
     */
    private int position;
    private ImageButton playButton;
    private ArrayList<MediaItem> mediaList;
    private TextView totalSecondText;
    private FrameLayout rightContainer;
    private ProgressBar playProgress;
    private PwLandProgressBar transProgress;
    private ImageButton cancelTransButton;
    private RelativeLayout shareButton;
    private RelativeLayout deleteButton;
    private ImageButton playControlButton;
    private RelativeLayout playControlLayout;
    private RelativeLayout titleBar;
    private RelativeLayout encryptionPswLayout;
    private RelativeLayout transLayout;
    private IXmFilePlayCtrl filePlayCtrl;
    /**
     * Set when the control button, share or delete pauses a playing file; the control button
     * clears it when it resumes.
     */
    private boolean paused = false;
    /**
     * Measured width of scrollView, taken on window focus; until then it is 0, which makes the
     * screenWidth / 3 and screenWidth / 5 swipe thresholds 0.
     */
    private int screenWidth;
    /**
     * Path of the current item; the show, play, decrypt, share and delete steps all read it, and
     * loadCurrent sets it from mediaList.
     */
    private String filePath;
    /**
     * Read from the "screen_band_switch" preference (default true) in onCreate, and passed to
     * glView.setScreenBand on creation and on each orientation change.
     */
    private boolean bandSwitchEnabled = true;
    /**
     * Handle returned by playFile and later passed to stopFile; it is -1 until a play succeeds and
     * keeps its last value when a later play fails.
     */
    private int filePlayHandle = -1;
    /**
     * Handle returned by playJpg for stopJpg; it is -1 until a JPEG play succeeds and is not
     * cleared afterwards.
     */
    private int jpgPlayHandle = -1;
    private TextView errorText;
    private ImageView imageView;
    private Animation fadeAnimation;
    private EditText pswEdit;
    private ImageButton encryptionDownButton;
    /**
     * Set when a password request pauses a playing file; submitPassword resumes playback while it
     * is set, and event 0 clears it once decryption is not running.
     */
    private boolean resumeOnPlay = false;
    private RelativeLayout playContainer;
    /**
     * Day key from the "media_day" extra, passed to getCapturesByDay.
     */
    private String day;
    /**
     * Controller callbacks and click handlers post their view work through this handler, so the
     * changes run in a later handler round rather than inside the callback.
     */
    private MediaHandler handler = new MediaHandler(this);
    private ImageButton decodeButton;
    /**
     * Decrypt directory plus the source file name; startDecrypt sets it, while stopDecrypt and
     * decryptToFile read and delete it.
     */
    private String decryptedPath;
    private MessageDialog deleteDialog;
    /**
     * Marks that checkSecurityAndShow has already shown a password request for this item, so a
     * repeated code 100004 gets the other prompt variant; showCurrentMedia clears it for each new
     * item.
     */
    private boolean pswPrompted;
    /**
     * Set when the decoded-JPEG callback gets null; while set, onImagePlayed leaves the photo
     * views alone, and resetPlayState clears it.
     */
    private boolean jpgDecodeFailed = false;
    private PlayClickListener playClickListener = new PlayClickListener();
    private FileReadListener fileReadListener = new FileReadListener();
    /**
     * One-shot guard for preDrawListener; registerPreDraw clears it so the next draw resizes the
     * container again.
     */
    private boolean preDrawDone = false;
    /**
     * Set by share just before showLoading; onResume checks it to dismiss the loading view.
     */
    private boolean pendingRefresh = false;
    /**
     * downX is the x at ACTION_DOWN and lastX the x at the previous move; onTouchEvent compares
     * them to pick the swipe direction and distance.
     */
    float downX;
    float lastX;
    /**
     * Runs before each draw of playContainer but acts once per registration, setting the container
     * height from the screen width.
     */
    private ViewTreeObserver.OnPreDrawListener preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            if (!preDrawDone) {
                preDrawDone = true;
                playContainer.getMeasuredWidth();
                // Height is 1.01 times the screen width; for example, a 1080 px wide screen gives
                // (int) 1090.8, which is 1090 px.
                int screenHeight = (int) (DisplayUtil.getScreenSize(getContext()).width * 1.01F);
                containerParams.height = screenHeight;
                playContainer.setLayoutParams(containerParams);
            }
            // Returning true lets the current draw go ahead; the new height takes effect on the
            // following layout pass.
            return true;
        }
    };
    private ImageButton switchModelButton;
    private JpgDecodedListener jpgDecodedListener = new JpgDecodedListener();
    /**
     * Receives decoded JPEG bitmaps from the controller and posts them into imageView; a null
     * bitmap counts as a failed decode and shows the play error.
     */
    private class JpgDecodedListener implements OnJpgDecodedListener
    {
        @Override
        public void onJpgDecoded(final Bitmap bitmap)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (bitmap == null)
                    {
                        // Set before showPlayError so that onImagePlayed stops switching the photo
                        // views for this item.
                        jpgDecodeFailed = true;
                        showPlayError();
                    }
                    else
                    {
                        imageView.setImageBitmap(bitmap);
                    }
                }
            });
        }
    }

    /**
     * Binds the handler to the activity through WeakHandler; onMessage adds nothing to the base
     * class, so the handler is only used for post and postDelayed here.
     */
    private class MediaHandler extends WeakHandler<MediaShowActivity> {
        public MediaHandler(MediaShowActivity  activity) {super(activity);}

        @Override
        public void onMessage(MediaShowActivity  activity, Message msg) {
            super.onMessage(activity, msg);
        }
    }

    /**
     * Maps controller event types from getmEventType to view changes. The whole switch runs inside
     * a handler post, and several cases post again, which pushes their work one more round later.
     * Types not listed are ignored.
     */
    private class FileReadListener implements OnXmFileReadListener
    {
        @Override
        public void onFileReadEvent(final XmFileReadEvent event)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    switch (event.getmEventType())
                    {
                        // Event 0 with a file playing while the password panel is up brings back
                        // the controls and glView. If playback was paused for a password and
                        // decryption is not running, the same views return and resumeOnPlay is
                        // cleared. Otherwise only the error text and the password panel are
                        // hidden.
                        case 0:
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (filePlayCtrl.isFileplaying() && encryptionPswLayout.getVisibility() == View.VISIBLE)
                                    {
                                        // 文件密码验证成功,继续播放
                                        playControlLayout.setVisibility(View.VISIBLE);
                                        errorText.setVisibility(View.GONE);
                                        encryptionPswLayout.setVisibility(View.GONE);
                                        glView.setVisibility(View.VISIBLE);
                                        errorText.setVisibility(View.GONE);
                                    }
                                    else if (resumeOnPlay && !filePlayCtrl.isDecrypting())
                                    {
                                        playControlLayout.setVisibility(View.VISIBLE);
                                        encryptionPswLayout.setVisibility(View.GONE);
                                        errorText.setVisibility(View.GONE);
                                        glView.setVisibility(View.VISIBLE);
                                        resumeOnPlay = false;
                                    }
                                    else
                                    {
                                        errorText.setVisibility(View.GONE);
                                        encryptionPswLayout.setVisibility(View.GONE);
                                    }
                                }
                            });
                            break;
                        // Event 1 is handled in two ways. With no file playing, the decryption is
                        // finished on a worker thread and the thumbnail is shown with its result.
                        // With a file playing and a path that is not a photo, the player is reset
                        // through onPlayFinished.
                        case 1:
                            //文件播放完成
                            // 判断文件类型
                            if (!filePlayCtrl.isFileplaying())
                            {
                                showLoading();
                                // decryptToFile waits in finishDecryptionFile and copies the whole
                                // file, so it runs on its own thread and only dismissLoading and
                                // showThumbnail are posted back.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // 解密,完成后获取缩略图
                                        final boolean result = decryptToFile();
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                dismissLoading();
                                                showThumbnail(result);
                                            }
                                        });
                                    }
                                }).start();
                            }
                            else
                            {
                                if (!FileNameUtils.isFileType(filePath, CommonConstants.PHOTO_TYPE))
                                {
                                    // 文件播放完毕,回到暂停状态
                                    onPlayFinished();
                                }
                            }
                            break;
                        case 2:
                            //获取播放进度
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // Percent is cur / total * 100, rounded. For example, 15000 ms
                                    // of 60000 ms gives 25, and the text shows whole seconds as
                                    // "15/60s". A total of 0 makes the division NaN or Infinity
                                    // before the int cast.
                                    float curSec = (float) event.getCurMs();
                                    float totalSec = (float) event.getTotalMs();
                                    int playPrg =
                                            (int) Math.rint( curSec / 1000 / (totalSec / 1000) * 100 );
                                    playProgress.setProgress(playPrg);
                                    totalSecondText.setText(event.getCurMs()/1000 +"/"+ event.getTotalMs()/1000+"s");
                                }
                            });
                            break;
                        // Types 3 and 9 both go to showPlayError, which posts its own work.
                        case 3:
                        case 9:
                            // 错误,显示错误信息
                            showPlayError();
                            break;
                        // Same percent formula as type 2, fed to the conversion bar; 45000 of
                        // 90000 gives 50. stopDecrypt reads this bar to decide whether to delete
                        // the partial output.
                        case 4:
                            // 获取转换进度
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    float curSec = (float) event.getCurMs();
                                    float totalSec = (float) event.getTotalMs();
                                    int playPrg =
                                            (int) Math.rint( curSec / 1000 / (totalSec / 1000) * 100 );
                                    transProgress.setProgress(playPrg);
                                }
                            });

                            break;
                        // Types 5 and 6 ask for a password through showWrongPassword, and are
                        // skipped while the panel is already visible so a repeated event does not
                        // rebuild it. With a file playing, playback pauses and resumeOnPlay is
                        // set, so submitPassword resumes it. While decrypting, the thumbnail and
                        // play button are hidden instead.
                        case 5:
                        case 6:
                            // 要求用户输入观看密码
                            if (encryptionPswLayout.getVisibility() != View.VISIBLE)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        if (filePlayCtrl.isFileplaying())
                                        {
                                            showWrongPassword(false,false);
                                            playControlLayout.setVisibility(View.INVISIBLE);
                                            glView.setVisibility(View.INVISIBLE);
                                            filePlayCtrl.pause();
                                            resumeOnPlay = true;
                                        }
                                        else if (filePlayCtrl.isDecrypting())
                                        {
                                            showWrongPassword(false,false);
                                            glView.setVisibility(View.INVISIBLE);
                                            imageView.setVisibility(View.GONE);
                                            playButton.setVisibility(View.GONE);
                                        }
                                    }
                                });
                            }

                            break;
                        // Types 7 and 8 take the same path as 5 and 6 but use showPasswordPrompt,
                        // so the entered text goes to setSecurityPsw instead of setOwnerAccount.
                        case 7:
                        case 8:
                            if (encryptionPswLayout.getVisibility() != View.VISIBLE)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        if (filePlayCtrl.isFileplaying())
                                        {
                                            showPasswordPrompt(false,false);
                                            playControlLayout.setVisibility(View.INVISIBLE);
                                            glView.setVisibility(View.INVISIBLE);
                                            filePlayCtrl.pause();
                                            resumeOnPlay = true;
                                        }
                                        else if (filePlayCtrl.isDecrypting())
                                        {
                                            showPasswordPrompt(false,false);
                                            glView.setVisibility(View.INVISIBLE);
                                            imageView.setVisibility(View.GONE);
                                            playButton.setVisibility(View.GONE);
                                        }
                                    }
                                });
                            }
                            break;
                    }
                }
            });
        }
    }

    /**
     * Click handler of the centre play button. Photos go to playJpg and videos to playFile, both
     * drawing into glView, and each has a fallback when the returned handle is negative.
     */
    private class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (FileNameUtils.isFileType(filePath, CommonConstants.PHOTO_TYPE))
            {
                playButton.setVisibility(View.INVISIBLE);
                playProgress.setProgress(0);
                imageView.setVisibility(View.GONE);
                // A negative return means GL display did not start; the screen is reset and the
                // photo is decoded straight into imageView instead.
                int plyJpg = filePlayCtrl.playJpg(glView, filePath);
                if(plyJpg < 0)
                {
                    resetPlayState();
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageBitmap(BitmapFactory.decodeFile(filePath));
                }
                else
                {
                    jpgPlayHandle = plyJpg;
                }
                return;
            }
            // A path that matches neither PHOTO_TYPE nor VIDEO_TYPE does nothing on click.
            if (FileNameUtils.isFileType(filePath, CommonConstants.VIDEO_TYPE))
            {
                playControlLayout.setVisibility(View.VISIBLE);
                playProgress.setProgress(0);
                playButton.setVisibility(View.INVISIBLE);
                LogUtil.error("PLayVIew","-onClick-playFile-- " + MediaShowActivity.this.hashCode());
                // The pause icon is set and rotation unlocked before the return value is checked;
                // on failure, resetPlayState locks portrait again.
                int playRet = filePlayCtrl.playFile(glView,filePath);
                playControlButton.setImageResource(R.drawable.video_pause);
                playControlButton.setColorFilter(getResources().getColor(R.color.color_primary));
                imageView.setVisibility(View.GONE);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                if (playRet >= 0)
                {
                    filePlayHandle = playRet;
                }
                else
                {
                    resetPlayState();
                    showPlayError();
                }
            }
        }
    }

    /**
     * Stops any running file or JPEG playback, then shows the current item. A missing file gets
     * the not-found message, a video goes to checkSecurityAndShow and a photo to showPhoto. Both
     * are posted rather than called, so pswPrompted is already false when they run.
     */
    private void showCurrentMedia()
    {
        if (filePlayCtrl == null)
        {
            return;
        }
        // 停止播放
        if (filePlayCtrl.isFileplaying())
        {
            LogUtil.error("PLayVIew","-stopFile-setPlayView-- " + hashCode());
            filePlayCtrl.stopFile(filePlayHandle);
            glView.clearScreen();
        }
        if (filePlayCtrl.isJpgPlaying())
        {
            filePlayCtrl.stopJpg(jpgPlayHandle);
            glView.clearScreen();
        }

        File file;
        file = new File(filePath);
        // A missing file hides the play controls and thumbnail, and no security check or playback
        // follows.
        if (!file.exists())
        {
            playButton.setVisibility(View.INVISIBLE);
            playControlLayout.setVisibility(View.GONE);
            imageView.setVisibility(View.INVISIBLE);
            showFileMissing();
            return;
        }
        if (FileNameUtils.isFileType(filePath, CommonConstants.VIDEO_TYPE))
        {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    checkSecurityAndShow();
                }
            });
        }
        if (FileNameUtils.isFileType(filePath, CommonConstants.PHOTO_TYPE))
        {
            imageView.setVisibility(View.INVISIBLE);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showPhoto();
                }
            });
        }

        pswPrompted = false;
    }

    /**
     * Paths containing "ptz" are loaded straight into imageView without cache and skip the
     * controller check. Other photos go through checkJpg; on success, playJpg renders into glView,
     * with BitmapFactory as the fallback. On failure, the decrypt error code picks a prompt, and
     * codes outside 100001 to 100006 leave the screen as it is.
     */
    private void showPhoto()
    {
        if (filePath.contains("ptz"))
        {
            if (filePath.contains("ptz"))
            {
                glView.setVisibility(View.INVISIBLE);
            }
            ImageLoader.with(getContext()).load(new File(filePath))
                    .cachePolicy(CachePolicy.NO_CACHE)
                    .into(imageView);
            imageView.setVisibility(View.VISIBLE);
            return;
        }
        XmJpgCheckAck checkAck;
        checkAck = filePlayCtrl.checkJpg(filePath);
        if (checkAck.isCheckRet())
        {
            int plyJpg = filePlayCtrl.playJpg(glView, filePath);
            if(plyJpg < 0)
            {
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageBitmap(BitmapFactory.decodeFile(filePath));
            }
            else
            {
                jpgPlayHandle = plyJpg;
            }
            encryptionPswLayout.setVisibility(View.GONE);
            errorText.setVisibility(View.GONE);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        else
        {
            // The first argument of the show methods picks the hint text; true as the second makes
            // submitPassword redraw the photo through showPhoto once the password is set.
            switch (checkAck.getDecriptErrCode())
            {
                case 100001:
                    showWrongPassword(false,true);
                    break;
                case 100002:
                    showWrongPassword(true,true);
                    break;
                case 100003:
                    showPasswordPrompt(false,true);
                    break;
                case 100004:
                    showPasswordPrompt(true,true);
                    break;
                case 100005:
                case 100006:
                    showPlayError();
                    break;
            }
        }
    }
    /**
     * Asks the controller about a video's protection. Codes 100001 to 100004 show a password panel
     * and set pswPrompted, and 100005 and 100006 show the play error. Any other code reads
     * getFileSecurityType, offers the decode button for types 1 and 2, and shows the thumbnail
     * with its play button.
     */
    private void checkSecurityAndShow()
    {

        if (filePlayCtrl == null)
        {
            return;
        }

        int ret;
        ret = filePlayCtrl.checkSecurityFile(filePath);
        switch (ret)
        {
            case 100001:
                showWrongPassword(false,true);
                break;
            case 100002:
                showWrongPassword(true,true);
                break;
            // On the first request, code 100004 falls into the 100003 case and shows the plain
            // prompt; only a repeat for the same item uses showPasswordPrompt(true, true), whose
            // hint differs.
            case 100004:
                if (pswPrompted)
                {
                    showPasswordPrompt(true,true);
                    break;
                }
                // 首次提示时按普通密码输入处理
            case 100003:
                showPasswordPrompt(false,true);
                break;
            // Returns instead of breaking, so an error leaves pswPrompted unchanged.
            case 100005:
            case 100006:
                showPlayError();
                return;
            default:
            {
                int securityType;
                securityType = filePlayCtrl.getFileSecurityType(filePath);
                // Types 1 and 2 both make decodeButton the only child of the title-bar right
                // container, and post showEncryptionGuide on it so the guide is placed after the
                // button is laid out.
                if (securityType == 1) {
                    // 设置图标可见

                    rightContainer.removeAllViews();
                    rightContainer.addView(decodeButton);

                    decodeButton.post(new Runnable() {
                        @Override
                        public void run() {

                            showEncryptionGuide();

                        }
                    });
                }
                if (securityType == 2)
                {
                    rightContainer.removeAllViews();
                    rightContainer.addView(decodeButton);


                    decodeButton.post(new Runnable() {
                        @Override
                        public void run() {

                            showEncryptionGuide();

                        }
                    });

                }
                encryptionPswLayout.setVisibility(View.GONE);
                errorText.setVisibility(View.GONE);

                showThumbnail(true);
            }
            // The default case returns too, so pswPrompted is set only after one of the password
            // cases.
            return;
        }
        pswPrompted = true;
    }

    /**
     * Points decryptedPath at the decrypt directory with the same file name, creates an empty file
     * there if none exists, and asks the controller to decrypt into it. Progress and completion
     * then arrive as file-read events 4 and 1. If filePath does not exist, decryptedPath keeps its
     * earlier value. A false return resets the screen and shows the play error.
     */
    private void startDecrypt()
    {
        if (filePlayCtrl == null)
        {
            return;
        }
        // 构造文件名称
         File file1;
        file1 = new File(filePath);
        if (file1.exists())
        {
            decryptedPath = CloudPathUtil.getDecryptDir() + File.separator + file1.getName();
            file1 = new File(decryptedPath);
            if (!file1.exists())
            {
                // A failure to create the file is only printed; decryption is still requested with
                // the same path.
                try {
                    file1.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // 开始解密
        if (!filePlayCtrl.startDecryptionFile(filePath, decryptedPath))
        {
            long errCode = xmSystem.xmGetErrInfo().errCode;
            resetPlayState();
            showPlayError();
        }
    }


    /**
     * Does nothing unless a decryption is running. Otherwise it ends the decryption on a new
     * thread and deletes the output when transProgress is at or below 90; for example, a cancel at
     * 40 removes the partial file, while one at 95 keeps it.
     */
    private void stopDecrypt()
    {
        if (filePlayCtrl != null && filePlayCtrl.isDecrypting())
        {
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    filePlayCtrl.finishDecryptionFile();

                    if (transProgress.getProgress() <= 90)
                    {
                        File file = new File(decryptedPath);
                        if (file.exists())
                        {
                            file.delete();
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Runs on a worker thread after event 1. It resets the conversion bar, waits in
     * finishDecryptionFile, copies the decrypted file over filePath in 1444-byte chunks, deletes
     * the decrypted copy, broadcasts a new-capture intent and removes decodeButton. It returns
     * whether a video thumbnail could be made; copy errors are only printed and do not affect the
     * result.
     */
    private boolean decryptToFile()
    {
        boolean result = false;
        // 重置界面
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                transProgress.setProgress(0);
                transLayout.setVisibility(View.GONE);
            }
        });

        // 等待解密结束,更新状态
        File file = null;
        // A false return only shows a toast; the copy below still uses whatever decryptedPath
        // holds.
        if (!filePlayCtrl.finishDecryptionFile())
        {
            ToastUtil.showShort(getContext(), R.string.decode_transform_fail);
        }

        try {
            // file ends up as the decrypted copy only when the source exists, so the finally block
            // deletes the copy and never the source. When the source is missing, file is the
            // source itself and the exists check skips the delete.
            file = new File(filePath);
            if (file.exists())
            {
                file = new File(decryptedPath);
                if (file.exists())
                {
                    InputStream inputStream = new FileInputStream(decryptedPath);
                    FileOutputStream fileOutputStream = new FileOutputStream(filePath);
                    byte[] buffer = new byte[1444];
                    int byteread = 0;
                    while (true)
                    {
                        int chunkSize = inputStream.read(buffer);
                        if (chunkSize == -1)
                        {
                            break;
                        }
                        byteread += chunkSize;
                        System.out.println(byteread);
                        fileOutputStream.write(buffer, 0, chunkSize);
                    }
                    inputStream.close();
                    fileOutputStream.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            //如果解密之后的文件存在，删除
            if (file != null && file.exists())
            {
                file.delete();
            }
        }
        // 更新相册
        Intent intent;
        intent = new Intent("com.pelrelio.new_capture");
        intent.putExtra("camera_capture_path","");
        sendBroadcast(intent);
        // 隐藏解密按钮
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                rightContainer.removeView(decodeButton);
            }
        });
        // 生成缩略图
        result = generateThumbnail();
        return result;
    }


    /**
     * Makes a thumbnail from the video at filePath, saves it as a .jpg under the current account's
     * thumbnail directory and posts it into imageView. The name keeps the text before the first
     * dot, so "clip.v2.mp4" becomes "clip.jpg". Returns false when the file is missing or no
     * bitmap comes back.
     */
    private boolean generateThumbnail()
    {
        boolean result = false;
        // 生成缩略图
        File file = new File(filePath);
        String thumbnailPath;
        if (file.exists())
        {
            thumbnailPath = CloudPathUtil.getThumbnailDir(xmSystem.xmGetCurAccount().getmUserId()) + File.separator +
                    file.getName().split("\\.")[0] + ".jpg";
            final Bitmap bitmap = BitmapFileUtil.createVideoThumbnail(filePath);
            if (bitmap != null)
            {
                BitmapFileUtil.saveBitmap(bitmap, thumbnailPath);
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        imageView.setImageBitmap(bitmap);
                    }
                });
                result = true;
            }
        }
        return result;
    }


    /**
     * Clears the one-shot flag before adding the listener, so the container is resized again on
     * the next draw; portrait mode uses this.
     */
    private void registerPreDraw()
    {
        preDrawDone = false;
        playContainer.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
    }

    /**
     * In landscape, playContainer fills the parent, the title bar hides and the pre-draw resize is
     * removed so it cannot set the portrait height again; the scroll returns to 0 by scrolling
     * minus the current offset. Portrait shows the title bar and registers the resize again. Any
     * other orientation only reapplies the band setting.
     */
    private void adjustForOrientation(Configuration newConfig)
    {
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            fullScreenParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            titleBar.setVisibility(View.GONE);
            playContainer.getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
            playContainer.setLayoutParams(fullScreenParams);
            scrollView.startScroll(-scrollView.getScrollerX(),0);
            setPortraitLayout(false);
        }
        else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            titleBar.setVisibility(View.VISIBLE);
            registerPreDraw();
            setPortraitLayout(true);
        }
        glView.setScreenBand(bandSwitchEnabled);
    }

    /**
     * Deletes the file, removes its row from the MediaStore video table by matching the DATA path
     * (errors are ignored), then sends a media-scanner request for the same path.
     */
    private void deleteMediaFile(String mediaPath) {
        File tempFile = new File(mediaPath);
        tempFile.delete();
        ContentResolver resolver = getContentResolver();
        try {
            resolver.delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?",
                    new String[]{mediaPath});
        } catch (Exception e) {
        }

        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(Uri.fromFile(new File(mediaPath)));
        this.sendBroadcast(intent);
    }

    /**
     * Shows the locked message and the password panel over the hidden media views, and rebinds the
     * confirm button so the text goes to submitPassword(false, refresh), which calls
     * setSecurityPsw. deviceAdmin only switches the hint between two strings. Each call replaces
     * the listener that showWrongPassword set.
     */
    private void showPasswordPrompt(final boolean deviceAdmin, final boolean refresh)
    {
        encryptionDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        submitPassword(false, refresh);
                    }
                });
            }
        });
        errorText.setText(getResources().getString(R.string.file_locked));
        errorText.setVisibility(View.VISIBLE);
        glView.setVisibility(View.INVISIBLE);
        playButton.setVisibility(View.INVISIBLE);
        imageView.setVisibility(View.INVISIBLE);
        encryptionPswLayout.setVisibility(View.VISIBLE);
        pswEdit.setHint(deviceAdmin ?getResources().getString(R.string.incorrect_password)
                :getResources().getString(R.string.device_encryption_enter_psw));
    }

    /**
     * Builds the viewer. glView and its listeners come first, then the container size through
     * adjustForOrientation, then the children in drawing order: glView, the model button,
     * imageView, and playButton on top. loadCurrent and showCurrentMedia run last, because
     * resetPlayState touches nearly every view assigned above.
     */
    private void initViews() {
        setBarTitle(position + 1 + "/" + mediaList.size());
        findClickView(R.id.btn_bar_back);
        glView = new XmGlView(this, null);
        glView.setScreenBand(bandSwitchEnabled);
        rightContainer = findViewById(R.id.tv_bar_right_container);
        encryptionDownButton = (ImageButton)findClickView(R.id.encryption_down);
        switchModelButton = new XmImageButton(this);
        encryptionPswLayout = (RelativeLayout) findViewById(R.id.rev_encryption_psw);
        encryptionDownButton = (ImageButton) findClickView(R.id.encryption_down);

        pswEdit = (EditText)findViewById(R.id.ev_psw);

        // Each click sends the next display model modulo 5, starting at 1, so clicks give 1, 2, 3,
        // 4, 0, 1 and so on. The counter lives in this listener and is not reset between items.
        switchModelButton.setOnClickListener(new View.OnClickListener() {
            int switchModelIndex = 1;
            @Override
            public void onClick(View v) {
                glView.setDisplayModel(switchModelIndex % 5);
                switchModelIndex ++ ;
            }
        });

        decodeButton = new XmImageButton(this);
        decodeButton.setBackground(null);
        decodeButton.setImageDrawable(getResources().getDrawable(R.drawable.decodetransform));
        decodeButton.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.color_text_privary), PorterDuff.Mode.SRC_IN));
        // Switches to the conversion screen, stops a playing video and starts decryption. The
        // button removes itself from the title bar until a later security check adds it again.
        decodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // 显示转换进度界面
                        transLayout.setVisibility(View.VISIBLE);
                        imageView.setVisibility(View.INVISIBLE);
                        rightContainer.removeView(decodeButton);
                        glView.setVisibility(View.INVISIBLE);
                        playButton.setVisibility(View.GONE);
                        playControlLayout.setVisibility(View.GONE);
                        encryptionPswLayout.setVisibility(View.INVISIBLE);
                        errorText.setVisibility(View.INVISIBLE);
                        // 停止播放
                        if (filePlayCtrl.isFileplaying()) {
                            filePlayCtrl.stopFile(filePlayHandle);
                            glView.clearScreen();
                        }
                        // 开始解密
                        startDecrypt();
                    }
                });
            }
        });
        // GL模式，监听是否开启内置模式切换按钮
        glView.setOnGLModelEnableListener(new OnGlModelEnableListener() {
            @Override
            public void onGlModelEnable(boolean enable) {
                // The button's visibility follows the GL view's report on whether built-in model
                // switching is available.
                if (enable) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            switchModelButton.setVisibility(View.VISIBLE);
                        }
                    });
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            switchModelButton.setVisibility(View.INVISIBLE);
                        }
                    });
                }
            }
        });

        // Called when glView has shown an image. For a video, glView is brought over the
        // thumbnail. For a photo whose decode has not failed, false keeps glView showing, while
        // true shows imageView and stops the JPEG playback on glView.
        glView.setOnPtzPlayListener(new OnImagePlayListener()
        {
            @Override
            public void onImagePlayed(final boolean isImageModel)
            {
                if (FileNameUtils.isFileType(filePath, CommonConstants.VIDEO_TYPE))
                {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            errorText.setVisibility(View.GONE);
                            imageView.setVisibility(View.INVISIBLE);
                            glView.setVisibility(View.VISIBLE);
                        }
                    });
                }
                else if (FileNameUtils.isFileType(filePath, CommonConstants.PHOTO_TYPE))
                {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!jpgDecodeFailed)
                            {
                                if (!isImageModel)
                                {
                                    imageView.setVisibility(View.INVISIBLE);
                                    glView.setVisibility(View.VISIBLE);
                                }
                                else
                                {
                                    imageView.setVisibility(View.VISIBLE);
                                    filePlayCtrl.stopJpg(jpgPlayHandle);
                                    glView.clearScreen();
                                }
                            }
                        }
                    });
                }
            }
        });
        scrollView = findViewById(R.id.mParentScroll);
        titleBar = findViewById(R.id.photo_image_titlebar);
        playContainer = findViewById(R.id.play_container);
        containerParams = (RelativeLayout.LayoutParams)playContainer.getLayoutParams();
        adjustForOrientation(getResources().getConfiguration());
        playControlLayout = findViewById(R.id.play_control);

        // 添加GL播放控件
        playContainer.addView(glView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        playContainer.addView(switchModelButton, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT));
        RelativeLayout.LayoutParams modelButtonLayoutParams;
        modelButtonLayoutParams = (RelativeLayout.LayoutParams) switchModelButton.getLayoutParams();
        modelButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        modelButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        modelButtonLayoutParams.rightMargin = 20;
        modelButtonLayoutParams.bottomMargin = 20;
        switchModelButton.setLayoutParams(modelButtonLayoutParams);
        // 设置模式切换按钮背景及颜色
        switchModelButton.setImageResource(R.drawable.switch_model);
        switchModelButton.setBackground(getResources().getDrawable(R.drawable.switch_model_background));
        switchModelButton.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN));
        switchModelButton.setPadding(10,10,10,10);
        switchModelButton.setVisibility(View.GONE);
        // 缩略图设置
        imageView = new ImageView(getContext());
        fadeAnimation = new AlphaAnimation(0.1f,1.0f);
        fadeAnimation.setDuration(1000);
        playContainer.addView(imageView,glView.getLayoutParams());
        // 播放按钮
        playButton = new ImageButton(getContext());
        playButton.setBackground(getResources().getDrawable(R.drawable.btn_play));
        playContainer.addView(playButton,new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT));
        RelativeLayout.LayoutParams playBtnParams = (RelativeLayout.LayoutParams)playButton.getLayoutParams();
        playBtnParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        playButton.setLayoutParams(playBtnParams);
        playButton.setVisibility(View.INVISIBLE);
        // 错误提示
        errorText = (TextView)findViewById(R.id.tv_err);
        errorText.setVisibility(View.INVISIBLE);
        // 播放控制
        playControlButton = findViewById(R.id.playcontrl_btn);
        playControlButton.setBackground(null);
        playControlButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Pause and resume toggle only while a file is playing; paused decides which icon
                // and which controller call come next.
                if (filePlayCtrl.isFileplaying())
                {
                    if (!paused)
                    {
                        playControlButton.setImageResource(R.drawable.play_control);
                        playControlButton.setColorFilter(getResources().getColor(R.color.color_primary));
                        filePlayCtrl.pause();
                        paused = true;
                    }
                    else
                    {
                        playControlButton.setImageResource(R.drawable.video_pause);
                        playControlButton.setColorFilter(getResources().getColor(R.color.color_primary));
                        filePlayCtrl.resume();
                        paused = false;
                    }
                }
            }
        });
        playButton.setOnClickListener(playClickListener);
        // 下方文件进抽控制
        totalSecondText = (TextView) findViewById(R.id.total_second);
        playProgress = (ProgressBar) findViewById(R.id.play_progress);
        // 转换中进度控制
        transProgress = (PwLandProgressBar) findViewById(R.id.trans_progress);
        transProgress.setTextVisible(true);
        transLayout = (RelativeLayout) findViewById(R.id.rev_trans);
        cancelTransButton = (ImageButton) findViewById(R.id.cancel_trans);
        cancelTransButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel runs resetPlayState, which stops decryption and deletes output at or
                // below 90 percent, then runs the security check again to restore the video
                // screen.
                if (filePlayCtrl != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            resetPlayState();
                            checkSecurityAndShow();
                        }
                    });

                }
            }
        });
        shareButton = findViewById(R.id.imgbtn_share);
        shareButton.setOnClickListener(this);
        deleteButton = findViewById(R.id.imgbtn_delete);
        deleteButton.setOnClickListener(this);
        loadCurrent();
        showCurrentMedia();

    }

    /**
     * Shows glView and the play button, then loads the saved thumbnail for filePath into imageView
     * if it exists; a thumbnail path with "ptz" hides glView. A false flag hides imageView at the
     * end, whatever the lookup found.
     */
    private void showThumbnail(boolean flag)
    {
        // 提供文件的对应的缩略图
        glView.setVisibility(View.VISIBLE);
        playButton.setVisibility(View.VISIBLE);
        playControlLayout.setVisibility(View.GONE);
        String thumbnailPath;
        thumbnailPath = CloudPathUtil.getThumbnailPath(new File(filePath).getName(),xmSystem.xmGetCurAccount().getmUserId());
        if (FileNameUtils.exists(thumbnailPath))
        {

            if (thumbnailPath.contains("ptz"))
            {
                glView.setVisibility(View.INVISIBLE);
            }
            ImageLoader.with(getContext()).load(new File(thumbnailPath))
                    .cachePolicy(CachePolicy.NO_CACHE)
                    .into(imageView);
            imageView.setVisibility(View.VISIBLE);
        }
        else
        {
            imageView.setVisibility(View.INVISIBLE);
        }
        if (!flag)
        {
            imageView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Works like showPasswordPrompt, except the confirm button sends the text through
     * setOwnerAccount(0, ...) and the hint is always the default-password error string;
     * deviceAdmin is not read.
     */
    private void showWrongPassword(final boolean deviceAdmin, final boolean refresh)
    {
        encryptionDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        submitPassword(true,refresh);
                    }
                });
            }
        });
        errorText.setText(getResources().getString(R.string.file_locked));
        errorText.setVisibility(View.VISIBLE);
        pswEdit.setHint(getResources().getString(R.string.play_file_default_psw_err));
        glView.setVisibility(View.INVISIBLE);
        playButton.setVisibility(View.INVISIBLE);
        imageView.setVisibility(View.INVISIBLE);
        encryptionPswLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Shows a highlight over decodeButton, anchored on the media root, only while
     * "sp_key_encryption_transform" is false; dismissing it stores true, so it appears once.
     */
    private void showEncryptionGuide() {

        if (!getSpBoolean("sp_key_encryption_transform", false)) {


            HighLight light;
            light = createHighLight();
            light.setAnchor(findViewById(R.id.media_root));
            light.setIntercept(true);
            light.setOnDismissListener(new HighLight.HighLightDismissListener() {
                @Override
                public void onDismiss() {
                    putSpBoolean("sp_key_encryption_transform", true);
                }
            });
            light.addHighLight(decodeButton, R.layout.highlight_encryption_guide, new HighLight.HighLightLayoutListener() {
                @Override
                public void onPosition(float parentWidth, float parentHeight, RectF viewRect, HighLight.HighLightOptions highLightOptions) {
                    // For example, a 300 x 200 guide layout, a 48 x 48 button and a screen 1920 px
                    // high give a left margin of 348 and a top margin of 1920 - 200 - 24 = 1696.
                    highLightOptions.leftMargin = parentWidth + viewRect.width();
                    highLightOptions.topMargin = DisplayUtil.getScreenSize(MediaShowActivity.this).height - parentHeight - (viewRect.height() / 2f);
                }
            });

            light.show();
        }

    }

    /**
     * Checks the text format, then passes it to the controller as the owner password (fileOrDevice
     * true) or as the security password. It then hides the panel and keyboard, and either reruns
     * the item check (refresh) or resumes playback that was paused for the prompt.
     */
    private void submitPassword(boolean fileOrDevice, boolean refresh)
    {
        if (!FileNameUtils.isValidPassword(pswEdit.getText().toString()))
        {
            ToastUtil.showShort(this,R.string.psw_format_error);
            // On a format failure the entered text stays in the field; past this point the field
            // is cleared, even when filePlayCtrl is null.
            return;
        }
        // 设置密码
        if (filePlayCtrl != null)
        {
            if (fileOrDevice)
            {
                filePlayCtrl.setOwnerAccount(0,pswEdit.getText().toString());
            }
            else
            {
                filePlayCtrl.setSecurityPsw(pswEdit.getText().toString());
            }
            // 设置密码后重新播放
            errorText.setVisibility(View.GONE);
            encryptionPswLayout.setVisibility(View.GONE);
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(pswEdit.getWindowToken(), 0); //强制隐藏键盘
            // 重新播放显示文件
            if (refresh)
            {
                // refresh is true only for prompts raised by showPhoto or checkSecurityAndShow, so
                // the same check that raised the prompt runs again with the new password.
                if (FileNameUtils.isFileType(filePath, CommonConstants.VIDEO_TYPE))
                {
                    checkSecurityAndShow();
                }
                if (FileNameUtils.isFileType(filePath, CommonConstants.PHOTO_TYPE))
                {
                    showPhoto();
                }
            }
            else
            {
                if (resumeOnPlay) {
                    filePlayCtrl.resume();
                }
            }
        }
        pswEdit.setText("");
    }

    /**
     * Posted reset after playback ends. It stops the file, clears progress, shows the play button
     * and thumbnail, and reruns checkSecurityAndShow, which may show a prompt again, before
     * locking portrait.
     */
    private void onPlayFinished()
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                playProgress.setProgress(0);
                LogUtil.error("PLayVIew", "-playFinish-stopFile-- " + hashCode());
                filePlayCtrl.stopFile(filePlayHandle);
                glView.clearScreen();
                playControlLayout.setVisibility((View.INVISIBLE));
                playButton.setVisibility(View.VISIBLE);
                playProgress.setProgress(0);
                switchModelButton.setVisibility(View.INVISIBLE);
                imageView.setVisibility(View.VISIBLE);
                checkSecurityAndShow();
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        });
    }

    /**
     * Posts its work, so the event listener can call it directly; it sets the error text, hides
     * the controls and locks portrait, and leaves the other views as they are.
     */
    private void showPlayError()
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                errorText.setText(getResources().getString(R.string.mp4_play_err));
                errorText.setVisibility(View.VISIBLE);
                playControlLayout.setVisibility(View.INVISIBLE);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        });

    }

    /**
     * Runs directly rather than posted; showCurrentMedia calls it for a path that no longer
     * exists.
     */
    private void showFileMissing()
    {
        errorText.setText(getResources().getString(R.string.file_notexit));
        errorText.setVisibility(View.VISIBLE);
        playControlLayout.setVisibility(View.INVISIBLE);
    }


    /**
     * Reads filePath for position and starts loading it into imageView, then resets the screen;
     * resetPlayState hides imageView, so the item only appears once showCurrentMedia picks a path
     * to show it.
     */
    private void loadCurrent() {
        filePath = mediaList.get(position).getPath();

        ImageLoader.with(getContext()).load(new File(filePath))
                .cachePolicy(CachePolicy.NO_CACHE)
                .into(imageView);
        resetPlayState();
    }

    /**
     * Returns the screen to idle: stops decryption, hides media and panels, clears progress, text
     * and password, empties the title-bar right container, clears jpgDecodeFailed and locks
     * portrait. It does not stop file or JPEG playback.
     */
    private void resetPlayState() {
        stopDecrypt();
        imageView.setVisibility(View.GONE);
        glView.setVisibility(View.INVISIBLE);
        switchModelButton.setVisibility(View.INVISIBLE);
        errorText.setVisibility(View.INVISIBLE);
        playButton.setVisibility(View.INVISIBLE);
        playControlLayout.setVisibility(View.GONE);
        playProgress.setProgress(0);
        totalSecondText.setText("");
        transProgress.setProgress(0);
        pswEdit.setText("");
        encryptionPswLayout.setVisibility(View.GONE);
        errorText.setVisibility(View.GONE);
        transLayout.setVisibility(View.GONE);
        rightContainer.removeAllViews();
        jpgDecodeFailed = false;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * 监听点击事件
     */
    @Override
    protected void onViewClick(final int viewId) {
        // Share first pauses a playing file, then shows loading until onResume and hands the file
        // to FileShareUtil. Delete pauses the same way and asks for confirmation before removing
        // the file from disk, MediaStore and the capture monitor, then closing.
        switch (viewId) {
            case R.id.btn_bar_back:
                onBackPressed();
                break;
            case R.id.imgbtn_share:
                if (filePlayCtrl.isFileplaying())
                {
                    if (!paused)
                    {
                        playControlButton.setImageResource(R.drawable.play_control);
                        playControlButton.setColorFilter(getResources().getColor(R.color.color_primary));
                        filePlayCtrl.pause();
                        paused = true;
                    }
                }
                File tempFile;
                try
                {
                    tempFile = new File(filePath);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    ToastUtil.showLong(this, R.string.operate_err);
                    return;
                }

                pendingRefresh = true;
                showLoading();
                FileShareUtil.shareFile(this,tempFile);
                break;
            case R.id.imgbtn_delete:
                if (filePlayCtrl.isFileplaying())
                {
                    if (!paused)
                    {
                        playControlButton.setImageResource(R.drawable.play_control);
                        playControlButton.setColorFilter(getResources().getColor(R.color.color_primary));
                        filePlayCtrl.pause();
                        paused = true;
                    }
                }
                deleteDialog = createConfirmDialog(R.string.reminder, R.string.are_you_sure_you_want_to_delete_these_items,
                        null, null, new ConfirmListener() {
                            @Override
                            public void onConfirm() {
                                // When no monitor is found, the file and its MediaStore row are
                                // still removed.
                                CaptureMonitor monitor = (CaptureMonitor) MonitorFactory.getMonitor("TAG_Media_MONITOR");
                                deleteMediaFile(filePath);
                                if (monitor != null) {
                                    monitor.removeCapture(filePath);
                                }
                                // finish and the exit transition run in a later handler round,
                                // after the confirm callback returns.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        finish();
                                        applyFinishTransition();
                                    }
                                });
                            }
                        }, null);
                deleteDialog.show();
                break;
        }
    }

    /**
     * Releases glView and stops any file, JPEG or decryption work before the base back handling.
     */
    @Override
    public void onBackPressed() {
        if (glView != null)
        {
            glView.release();
        }
        if (filePlayCtrl != null)
        {
            if (filePlayCtrl.isFileplaying())
            {
                filePlayCtrl.stopFile(filePlayHandle);
            }
            if (filePlayCtrl.isJpgPlaying())
            {
                filePlayCtrl.stopJpg(jpgPlayHandle);
            }
            if (filePlayCtrl.isDecrypting())
            {
                stopDecrypt();
            }
        }
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Layout is adjusted for the new orientation before the base class sees the change.
        adjustForOrientation(newConfig);
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Without an account, it finishes and opens the splash. Otherwise it takes the controller,
     * registers both listeners, restores the list saved by onSaveInstanceState or loads the day's
     * captures, and builds the views only when a list exists; with no list, the view fields stay
     * null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_v2_photo_image);
        // With no account, onCreate returns after finishing and opening the splash.
        if (xmSystem.xmGetCurAccount() ==  null) {
            finish();
            openActivity(V2SpalshActivity.class);
            return;
        }
        this.filePlayCtrl = xmSystem.xmGetFilePlayController();
        if (filePlayCtrl != null)
        {
            filePlayCtrl.registerFileReadListener(fileReadListener);
            filePlayCtrl.registerOnJpgDecodedListener(jpgDecodedListener);
        }
        Intent i = getIntent();
        position = i.getIntExtra("media_position", 0);
        day = i.getStringExtra("media_day");
        // A restored list is used as it is, and the monitor is not asked.
        if ( savedInstanceState != null && savedInstanceState.getSerializable("mMediaList") != null) {
            mediaList = (ArrayList<MediaItem>) savedInstanceState.getSerializable("mMediaList");
        } else {
            mediaMonitor = (CaptureMonitor) MonitorFactory.getMonitor("TAG_Media_MONITOR");
            if (mediaMonitor != null) {
                mediaList = mediaMonitor.getCapturesByDay(day);
            }
        }
        if (mediaList != null) {
            filePath = mediaList.get(position).getPath();
            bandSwitchEnabled = prefs.getBoolean("screen_band_switch", true);
            initViews();
        }
        LogUtil.error("PLayVIew","-onCreate=== " + hashCode());
    }

    /**
     * Stops playback and decryption, unregisters the two listeners registered in onCreate, then
     * drops the GL listener and releases glView; all of this runs after super.onDestroy.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (filePlayCtrl != null)
        {
            if (filePlayCtrl.isFileplaying())
            {
                LogUtil.error("PLayVIew","-onDestroy-stopFile-- " + hashCode());
                filePlayCtrl.stopFile(filePlayHandle);
                LogUtil.error("FileSHow","mPlayControl.isFileplaying 1");
            }
            if (filePlayCtrl.isJpgPlaying())
            {
                filePlayCtrl.stopJpg(jpgPlayHandle);
            }
            stopDecrypt();
            filePlayCtrl.unregisterFileReadListener(fileReadListener);
            filePlayCtrl.unregisterOnJpgDecodedListener(jpgDecodedListener);
        }
        if (glView != null)
        {
            glView.setOnGLModelEnableListener(null);
            glView.release();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // glView is paused and resumed with the activity.
        if (glView != null) {
            glView.onPause();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // pendingRefresh is set by share after showLoading, so the loading view is dismissed when
        // the activity comes back.
        if (pendingRefresh)
        {
            dismissLoading();
        }
        if (glView != null)
        {
            glView.onResume();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Saved under "mMediaList", the key onCreate reads back.
        savedInstanceState.putSerializable("mMediaList", mediaList);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Drags scrollView with the finger and, on release, either springs back or moves to the
     * neighbouring item. Moves within 30 px of the down point do not drag. At the first or last
     * item, a drag past a third of screenWidth snaps back. On release, an offset of at most a
     * fifth of screenWidth springs back; for example, 200 px stays on a 1080 px view, since 1080 /
     * 5 = 216.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_CANCEL:
                break;
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                lastX = event.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                // A leftward move toward the next item. For example, with down at 500, last at 470
                // and now 460, 500 - 460 = 40 is over 30, so the view scrolls by 10.
                if (lastX > event.getX()) {
                    if (position != mediaList.size() - 1) {
                        if (downX - event.getX() > 30) {
                            scrollView.startScroll((int) (lastX - event.getX()), 0);
                        }
                    } else {//如果是最后一张
                        // On the last item with a 1080 px screenWidth, a drag over 360 px resets
                        // the scroll, and a shorter one follows the finger.
                        if (downX - event.getX() > screenWidth / 3) {
                            scrollView.startScroll(-scrollView.getScrollerX(), 0);
                        } else {
                            scrollView.startScroll((int) (-(event.getX() - lastX)), 0);
                        }

                    }
                }
                // An unchanged x also takes this rightward branch.
                if (lastX <= event.getX()) {
                    if (position != 0) {
                        if (event.getX() - downX > 30) {
                            scrollView.startScroll((int) (-(event.getX() - lastX)), 0);
                        }
                    } else {
                        if (event.getX() - downX > screenWidth / 3) {
                            scrollView.startScroll(-scrollView.getScrollerX(), 0);
                        } else {
                            scrollView.startScroll((int) (-(event.getX() - lastX)), 0);
                        }
                    }
                }
                lastX = event.getX();
                break;
            case MotionEvent.ACTION_UP:
                if (downX > event.getX()) {
                    if (position == mediaList.size() - 1) {
                        scrollView.startScroll(-scrollView.getScrollerX(), 0);
                    } else {
                        if (Math.abs(scrollView.getScrollerX()) <= screenWidth / 5) {
                            scrollView.startScroll(-scrollView.getScrollerX(), 0);
                        } else {
                            // Moves to the next item: the scroll is reset by the three startScroll
                            // calls and the title updated. The read listener is removed while
                            // loadCurrent resets the screen; after 300 ms, showCurrentMedia shows
                            // the new item and the listener is added back, so no file events are
                            // delivered in between.
                            position++;
                            scrollView.startScroll(screenWidth, 0);
                            scrollView.startScroll(-scrollView.getScrollerX() - screenWidth, 0);
                            scrollView.startScroll(-scrollView.getScrollerX(), 0);
                            setBarTitle(position + 1 + "/" + mediaList.size());
                            filePlayCtrl.unregisterFileReadListener(fileReadListener);
                            loadCurrent();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    showCurrentMedia();
                                    filePlayCtrl.registerFileReadListener(fileReadListener);
                                }
                            }, 300);
                        }
                    }
                } else if (downX <= event.getX()) {
                    if (position == 0) {
                        scrollView.startScroll(-scrollView.getScrollerX(), 0);
                    } else {
                        if (Math.abs(scrollView.getScrollerX()) <= screenWidth / 5) {
                            scrollView.startScroll(-scrollView.getScrollerX(), 0);
                        } else {
                            // Mirror of the forward case for the previous item, with the same 300
                            // ms delay and listener removal.
                            position--;
                            scrollView.startScroll(-screenWidth, 0);
                            scrollView.startScroll(-scrollView.getScrollerX() + screenWidth, 0);
                            scrollView.startScroll(-scrollView.getScrollerX(), 0);
                            setBarTitle(position + 1 + "/" + mediaList.size());
                            filePlayCtrl.unregisterFileReadListener(fileReadListener);
                            loadCurrent();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    showCurrentMedia();
                                    filePlayCtrl.registerFileReadListener(fileReadListener);
                                }
                            }, 300);
                        }
                    }
                }

                break;
        }

        // The base class still gets every touch event after this handling.
        return super.onTouchEvent(event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // screenWidth is taken only when the window gains focus and scrollView exists, by which
        // point it has a measured width.
        if (hasFocus && scrollView != null) {
            screenWidth = scrollView.getWidth();
        }
        super.onWindowFocusChanged(hasFocus);
    }

}
