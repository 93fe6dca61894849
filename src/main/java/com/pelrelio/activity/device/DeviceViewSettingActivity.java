/*
 * Lets the user pick how a camera is mounted and writes that choice to the device as an install
 * angle. onCreate reads the camera id and parameter string from the intent, creates the handler,
 * then initViews shows or hides the option rows according to device type, feature checks and, for
 * types 1 and 3, a firmware version fetched asynchronously. The current angle is then fetched from
 * the device and sent to MainHandler as message 0, which ticks the matching option. Tapping a row
 * leaves only its check image visible, and the done button maps the visible image back to an angle
 * in saveInstallState. A successful save posts message 1, which returns the angle to the caller
 * and closes the screen.
 */
package com.pelrelio.activity.device;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrelio.R;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.base.error.ErrorHandler;
import com.pelrelio.myview.AutoFitTextView;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.model.XmFeatureAction;
import com.nordaren.core.model.XmInstallState;
import com.nordaren.core.model.XmVersionFeature;
import com.nordaren.core.sys.XmSystemImpl;
import com.nordaren.core.sysInterface.IXmInfoManager;
import com.nordaren.core.sysInterface.OnXmListener;
import com.nordaren.core.sysInterface.OnXmSimpleListener;
import com.nordaren.utils.FileNameUtils;
import com.nordaren.utils.ToastUtil;
import com.nordaren.utils.log.LogUtil;

import java.lang.ref.WeakReference;

/**
 * Implements ErrorHandler so the SDK callbacks can pass error ids and codes to handleError before
 * falling back to their own handling.
 */
public class DeviceViewSettingActivity extends BaseActivity implements View.OnClickListener,
        ErrorHandler {
    private Context context = this;

    /**
     * Read from the "device_camera_id" extra, defaulting to 0, and used as the key for every
     * device, feature and info-manager lookup here.
     */
    private int cameraId;
    private AutoFitTextView nextButton;

    /**
     * The five check images hold the only selection state: onClick, saveInstallState and
     * MainHandler all work through their visibility.
     */
    private ImageView topImage, wallImage, bottomImage, wallStraightImage, wallReverseImage;
    private RelativeLayout layWall, layTop, layBottom, layCardStraight, layCardReverse;
    private TextView topText, bottomText, wallText;
    /**
     * devicePara comes from the "device_param" extra and is searched for "XD" in the type 1
     * branch; cameraVersion is filled in when a version query succeeds and is read by MainHandler
     * for type 3 devices.
     */
    private String devicePara, cameraVersion = "";
    /**
     * Created in onCreate before initViews, because the callbacks set up in initViews post
     * runnables and messages to it.
     */
    private MainHandler handler;

    /**
     * Binds the views, adapts the rows to the device, registers click listeners, then asks the
     * device for its current install state so the matching option can be pre-selected.
     */
    private void initViews() {
        setBarTitle(R.string.perspective);
        nextButton = (AutoFitTextView) findViewById(R.id.btn_common_title_next);
        nextButton.setText(R.string.done);
        nextButton.setVisibility(View.VISIBLE);
        nextButton.setOnClickListener(this);

        topImage = (ImageView) findViewById(R.id.iv_top);
        wallImage = (ImageView) findViewById(R.id.iv_wall);
        bottomImage = (ImageView) findViewById(R.id.iv_bottom);

        wallReverseImage = (ImageView) findViewById(R.id.iv_wall_reverse);
        wallStraightImage = (ImageView) findViewById(R.id.iv_wall_straight);

        layWall = (RelativeLayout) findViewById(R.id.lay_wall);
        layTop = (RelativeLayout) findViewById(R.id.lay_top);
        layBottom = (RelativeLayout) findViewById(R.id.lay_bottom);

        layCardStraight = (RelativeLayout) findViewById(R.id.lay_card_straight);
        layCardReverse = (RelativeLayout) findViewById(R.id.lay_card_reverse);


        topText = (TextView) findViewById(R.id.tv_top);
        bottomText = (TextView) findViewById(R.id.tv_bottom);
        wallText = (TextView) findViewById(R.id.tv_wall);

        LogUtil.debug("DeviceViewSettingActivity", "pelrelioSystem.xmFindDevice(cameraid).getmDevType:"
                + pelrelioSystem.xmFindDevice(cameraId).getmDevType());
        // Device type decides the layout; this type shows both card rows plus top and bottom, and
        // hides the wall row.
        if (pelrelioSystem.xmFindDevice(cameraId).getmDevType() == -1) {
            //卡片机
            layWall.setVisibility(View.GONE);
            layCardStraight.setVisibility(View.VISIBLE);
            ((FrameLayout) findViewById(R.id.seperate_card_straight)).setVisibility(View.VISIBLE);
            layCardReverse.setVisibility(View.VISIBLE);
            ((FrameLayout) findViewById(R.id.seperate_card_reverse)).setVisibility(View.VISIBLE);
            layTop.setVisibility(View.VISIBLE);
            layBottom.setVisibility(View.VISIBLE);
            TextView tvCardStraight = (TextView) findViewById(R.id.tv_card_straight);
            TextView tvWallReverse = (TextView) findViewById(R.id.tv_wall_reverse);
        } else {
            // Type 2 keeps the top and bottom rows but relabels them; saveInstallState and
            // MainHandler use a reversed angle mapping for this type (top saves 270, bottom saves
            // 90).
            if (pelrelioSystem.xmFindDevice(cameraId).getmDevType() == 2) {
                topText.setText(R.string.wall_straight);
                bottomText.setText(R.string.wall_reverse);
            }
            // Type 1 hides the wall row at once, then waits for the firmware version before
            // deciding which card rows to show.
            if (pelrelioSystem.xmFindDevice(cameraId).getmDevType() == 1) {
                showLoading();
                layWall.setVisibility(View.GONE);
                ((FrameLayout) findViewById(R.id.seperate)).setVisibility(View.GONE);
                final IXmInfoManager infoManager = pelrelioSystem.xmGetInfoManager(cameraId);
                infoManager.xmGetCameraVersion(new OnXmListener() {
                    // A failed version query ends the screen with a timeout toast, so no option
                    // can be chosen without the version.
                    @Override
                    public void onErr(XmErrInfo xmErrInfo) {
                        hideLoading();
                        ToastUtil.showLong(DeviceViewSettingActivity.this, R.string.connect_timeout);
                        finish();
                        playExitTransition();
                    }

                    @Override
                    public void onSuc(Object obj) {
                        onCameraVersion((String) obj);
                    }

                    public void onCameraVersion(String version) {
                        cameraVersion = version;
                        hideLoading();

                        LogUtil.debug("AAAAA", ":" + pelrelioSystem.xmFindDevice(cameraId).getmDevType()
                                + "," + devicePara + "," + version);
                        // Both card rows appear only when the version has the
                        // Version_PTZGuardAndAp feature and the parameter string has no "XD";
                        // otherwise only the straight row is shown, relabeled as wall.
                        if (infoManager.xmIsValidVersionFeature(XmVersionFeature.Version_PTZGuardAndAp, version) && devicePara.indexOf("XD") == -1) {
                            // View changes are posted to handler, which was built on the UI thread
                            // in onCreate, so they run on that thread whatever thread delivers the
                            // callback.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    layCardReverse.setVisibility(View.VISIBLE);
                                    ((FrameLayout) findViewById(R.id.seperate_card_reverse)).setVisibility(View.VISIBLE);
                                    layCardStraight.setVisibility(View.VISIBLE);
                                    ((FrameLayout) findViewById(R.id.seperate_card_straight)).setVisibility(View.VISIBLE);
                                }
                            });
                        } else {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    TextView tvCardStraight = (TextView) findViewById(R.id.tv_card_straight);
                                    tvCardStraight.setText(R.string.wall);
                                    layCardStraight.setVisibility(View.VISIBLE);
                                    ((FrameLayout) findViewById(R.id.seperate_card_straight)).setVisibility(View.VISIBLE);
                                }
                            });

                        }
                    }
                });

            }

            // Type 3 hides the wall row after the version arrives; with the feature both card rows
            // appear, without it only the straight row appears, relabeled as wall, and the reverse
            // row is hidden.
            if (pelrelioSystem.xmFindDevice(cameraId).getmDevType() == 3) {
                showLoading();
                final IXmInfoManager infoManager = pelrelioSystem.xmGetInfoManager(cameraId);
                infoManager.xmGetCameraVersion(new OnXmListener() {

                    @Override
                    public void onErr(XmErrInfo xmErrInfo) {
                        hideLoading();
                        ToastUtil.showLong(DeviceViewSettingActivity.this, R.string.connect_timeout);
                        finish();
                        playExitTransition();
                    }

                    @Override
                    public void onSuc(Object obj) {
                        onCameraVersion((String) obj);
                    }

                    public void onCameraVersion(String version) {
                        hideLoading();

                        cameraVersion = version;
                        // The same version result is kept in cameraVersion so MainHandler can
                        // later force the straight option for versions lacking this feature.
                        if (infoManager.xmIsValidVersionFeature(XmVersionFeature.Version_PTZGuardAndAp, version)) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    layWall.setVisibility(View.GONE);
                                    ((FrameLayout) findViewById(R.id.seperate)).setVisibility(View.GONE);
                                    layCardStraight.setVisibility(View.VISIBLE);
                                    ((FrameLayout) findViewById(R.id.seperate_card_straight)).setVisibility(View.VISIBLE);
                                    layCardReverse.setVisibility(View.VISIBLE);
                                    ((FrameLayout) findViewById(R.id.seperate_card_reverse)).setVisibility(View.VISIBLE);
                                }
                            });

                        } else {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    layWall.setVisibility(View.GONE);
                                    ((FrameLayout) findViewById(R.id.seperate)).setVisibility(View.GONE);
                                    TextView tvCardStraight = (TextView) findViewById(R.id.tv_card_straight);
                                    tvCardStraight.setText(R.string.wall);
                                    layCardStraight.setVisibility(View.VISIBLE);
                                    ((FrameLayout) findViewById(R.id.seperate_card_straight)).setVisibility(View.VISIBLE);
                                    layCardReverse.setVisibility(View.GONE);
                                    ((FrameLayout) findViewById(R.id.seperate_card_reverse)).setVisibility(View.GONE);
                                }
                            });
                        }
                    }
                });

            }
            // These feature checks run for every type except -1, straight after any version
            // request is sent, so they take effect before the version callback adjusts the card
            // rows.
            if (!pelrelioSystem.xmCheckFeature(XmFeatureAction.Feature_perspectLookup, cameraId)) {
                LogUtil.error("CheckFeatureSys", "perspectLookup:" + XmFeatureAction.Feature_perspectLookup);
                layBottom.setVisibility(View.GONE);
                ((FrameLayout) findViewById(R.id.seperate)).setVisibility(View.GONE);
            }
            if (!pelrelioSystem.xmCheckFeature(XmFeatureAction.Feature_perspectOverlooking, cameraId)) {
                LogUtil.error("CheckFeatureSys", "perspectOverlooking:" + XmFeatureAction.Feature_perspectOverlooking);
                layTop.setVisibility(View.GONE);
            }
            if (!pelrelioSystem.xmCheckFeature(XmFeatureAction.Feature_perspectSidelook, cameraId)) {
                LogUtil.error("CheckFeatureSys", "Sidelook:" + XmFeatureAction.Feature_perspectSidelook);
                layWall.setVisibility(View.GONE);
            }
        }

        // Listeners are registered on every row whether or not it is visible; hidden rows simply
        // cannot be tapped.
        setClickListener(R.id.lay_wall);
        setClickListener(R.id.lay_top);
        setClickListener(R.id.lay_bottom);
        setClickListener(R.id.btn_bar_back);
        this.setClickListener(R.id.lay_card_straight);
        this.setClickListener(R.id.lay_card_reverse);

        // The install-state query runs for every device type; on success the angle goes to
        // MainHandler as message 0, and on error only handleError is consulted.
        showLoading();
        pelrelioSystem.xmGetInfoManager(this.cameraId).xmGetInstallState(new OnXmListener() {
            @Override
            public void onErr(XmErrInfo xmErrInfo) {
                handleError(xmErrInfo.errId, xmErrInfo.errCode);
                hideLoading();
            }

            @Override
            public void onSuc(Object obj) {
                onInstallState((XmInstallState) obj);
            }

            public void onInstallState(XmInstallState xmInstallSetState) {
                hideLoading();
                // Sending a message rather than touching views here lets MainHandler choose the
                // option, and drop the message if the activity is gone.
                Message msg = handler.obtainMessage(0);
                msg.obj = Integer.valueOf(xmInstallSetState.getmAngle());
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * Checks the images in a fixed order (wall, top, bottom, straight, reverse) and the first
     * visible one sets the angle. Example: top checked on a type 2 device gives 270 and on any
     * other type gives 90; bottom gives the opposite; wall and straight both give 0 and reverse
     * gives 180.
     */
    private void saveInstallState() {
        int angle = 0;
        if (wallImage.getVisibility() == View.VISIBLE) {
            angle = 0;
        } else if (topImage.getVisibility() == View.VISIBLE) {
            if (pelrelioSystem.xmFindDevice(cameraId).getmDevType() == 2) {
                angle = 270;
            } else {
                angle = 90;
            }
        } else if (bottomImage.getVisibility() == View.VISIBLE) {
            if (pelrelioSystem.xmFindDevice(cameraId).getmDevType() == 2) {
                angle = 90;
            } else {
                angle = 270;
            }
        } else if (wallStraightImage.getVisibility() == View.VISIBLE) {
            angle = 0;
        } else if (wallReverseImage.getVisibility() == View.VISIBLE) {
            angle = 180;
        } else {
            // nothing selected: cancel without sending anything
            setResult(RESULT_CANCELED);
            finish();
            playExitTransition();
            return;
        }
        // The same installState object is captured so the success callback can report exactly the
        // angle that was sent.
        final XmInstallState installState = new XmInstallState(angle);
        pelrelioSystem.xmGetInfoManager(cameraId).xmSetInstallState(new OnXmSimpleListener() {
            @Override
            public void onErr(XmErrInfo xmErrInfo) {
                // handleError here returns false, so every save error ends in the generic
                // operation-error toast.
                boolean b = handleError(xmErrInfo.errId, xmErrInfo.errCode);
                if (!b) {
                    ToastUtil.showShort(DeviceViewSettingActivity.this, R.string.operate_err);
                }
            }

            @Override
            public void onSuc() {
                // Message 1 carries the saved angle to MainHandler, which sets the result and
                // closes the screen.
                Message msg = handler.obtainMessage(1);
                msg.obj = Integer.valueOf(installState.getmAngle());
                handler.sendMessage(msg);
            }
        }, installState);

        // The broadcast is sent as soon as the request is issued, before its success or failure is
        // known.
        this.sendBroadcast(new Intent("com.installset"));
    }

    @Override
    public boolean handleError(int i, int i1) {
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_bar_back:
                finish();
                playExitTransition();
                break;
            case R.id.btn_common_title_next:
                saveInstallState();
                break;
            case R.id.lay_wall:
                wallImage.setVisibility(View.VISIBLE);
                topImage.setVisibility(View.INVISIBLE);
                bottomImage.setVisibility(View.INVISIBLE);
                wallStraightImage.setVisibility(View.INVISIBLE);
                wallReverseImage.setVisibility(View.INVISIBLE);
                break;
            case R.id.lay_top:
                topImage.setVisibility(View.VISIBLE);
                wallImage.setVisibility(View.INVISIBLE);
                bottomImage.setVisibility(View.INVISIBLE);
                wallStraightImage.setVisibility(View.INVISIBLE);
                wallReverseImage.setVisibility(View.INVISIBLE);
                break;

            case R.id.lay_bottom:
                wallImage.setVisibility(View.INVISIBLE);
                topImage.setVisibility(View.INVISIBLE);
                bottomImage.setVisibility(View.VISIBLE);
                wallStraightImage.setVisibility(View.INVISIBLE);
                wallReverseImage.setVisibility(View.INVISIBLE);
                break;
            case R.id.lay_card_straight:
                wallImage.setVisibility(View.INVISIBLE);
                wallReverseImage.setVisibility(View.INVISIBLE);
                wallStraightImage.setVisibility(View.VISIBLE);
                topImage.setVisibility(View.INVISIBLE);
                bottomImage.setVisibility(View.INVISIBLE);
                break;
            case R.id.lay_card_reverse:
                wallImage.setVisibility(View.INVISIBLE);
                wallReverseImage.setVisibility(View.VISIBLE);
                wallStraightImage.setVisibility(View.INVISIBLE);
                topImage.setVisibility(View.INVISIBLE);
                bottomImage.setVisibility(View.INVISIBLE);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before the account check so finish can run on a fully created activity
        // when no account is signed in.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_view_setting);
        if (pelrelioSystem.xmGetCurAccount() == null) {
            finish();
            return;
        }
        // The extras must be read before initViews, which looks up the device by cameraId and may
        // test devicePara.
        cameraId = getIntent().getIntExtra("device_camera_id", 0);
        devicePara = getIntent().getStringExtra("device_param");

        LogUtil.debug("DeviceViewSettingActivity", "mDevPara:" + devicePara);
        handler = new MainHandler(this);
        initViews();
    }

    /**
     * Holds the activity through a WeakReference so queued messages do not keep a closed screen
     * alive; both dispatchMessage and handleMessage drop messages once the reference is cleared.
     */
    private static class MainHandler extends Handler {
        WeakReference<DeviceViewSettingActivity> activityRef;

        MainHandler(DeviceViewSettingActivity activity) {
            this.activityRef = new WeakReference(activity);
        }

        @Override
        public void dispatchMessage(Message msg) {
            if (this.activityRef.get() == null) {
                return;
            }
            super.dispatchMessage(msg);
        }

        @Override
        public void handleMessage(Message msg) {
            if (this.activityRef.get() == null) {
                return;
            }
            // Fetched from the XmSystemImpl singleton; it is only used by the type 3 branch below.
            IXmInfoManager infoManager = XmSystemImpl.getInstance().xmGetInfoManager(activityRef.get().cameraId);
            switch (msg.what) {
                case 0:
                    // Type 1: 0 selects straight, 90 top, 180 reverse, 270 bottom; any other angle
                    // selects nothing.
                    if (activityRef.get().pelrelioSystem.xmFindDevice(activityRef.get().cameraId).getmDevType() == 1) {
                        int angle = ((Integer) msg.obj);
                        if (angle == 0) {
                            activityRef.get().wallStraightImage.setVisibility(View.VISIBLE);
                        } else if (angle == 90) {
                            activityRef.get().topImage.setVisibility(View.VISIBLE);
                        } else if (angle == 180) {
                            activityRef.get().wallReverseImage.setVisibility(View.VISIBLE);
                        } else if (angle == 270) {
                            activityRef.get().bottomImage.setVisibility(View.VISIBLE);
                        }
                    } else if (activityRef.get().pelrelioSystem.xmFindDevice(activityRef.get().cameraId).getmDevType() == 3) {
                        // Type 3: once a version is known and lacks the feature, straight is
                        // chosen whatever the angle; otherwise 180 reverse, 90 top, 270 bottom,
                        // and any other value straight.
                        if (FileNameUtils.isValid(activityRef.get().cameraVersion) && !infoManager.xmIsValidVersionFeature(XmVersionFeature.Version_PTZGuardAndAp, activityRef.get().cameraVersion)) {
                            activityRef.get().wallStraightImage.setVisibility(View.VISIBLE);
                        } else {
                            int angle = ((Integer) msg.obj);
                            if (angle == 180) {
                                activityRef.get().wallReverseImage.setVisibility(View.VISIBLE);
                            } else if (angle == 90) {
                                activityRef.get().topImage.setVisibility(View.VISIBLE);
                            } else if (angle == 270) {
                                activityRef.get().bottomImage.setVisibility(View.VISIBLE);
                            } else {
                                activityRef.get().wallStraightImage.setVisibility(View.VISIBLE);
                            }
                        }
                    } else if (activityRef.get().pelrelioSystem.xmFindDevice(activityRef.get().cameraId).getmDevType() == 2) {
                        // Type 2 mirrors saveInstallState: 90 selects bottom and every other
                        // angle, 270 included, selects top.
                        int angle = ((Integer) msg.obj);
                        if (angle == 90) {
                            activityRef.get().bottomImage.setVisibility(View.VISIBLE);
                        } else {
                            activityRef.get().topImage.setVisibility(View.VISIBLE);
                        }
                    } else if (activityRef.get().pelrelioSystem.xmFindDevice(activityRef.get().cameraId).getmDevType() == 0) {
                        // Type 0: 90 top, 270 bottom, and 0 or any other value falls back to wall.
                        int angle = ((Integer) msg.obj);
                        if (angle == 0) {
                            activityRef.get().wallImage.setVisibility(View.VISIBLE);
                        } else if (angle == 90) {
                            activityRef.get().topImage.setVisibility(View.VISIBLE);
                        } else if (angle == 270) {
                            activityRef.get().bottomImage.setVisibility(View.VISIBLE);
                        } else {
                            activityRef.get().wallImage.setVisibility(View.VISIBLE);
                        }
                    } else if (activityRef.get().pelrelioSystem.xmFindDevice(activityRef.get().cameraId).getmDevType() == -1) {
                        // Type -1 follows the type 1 mapping but falls back to straight for
                        // unknown angles instead of selecting nothing.
                        int angle = ((Integer) msg.obj);
                        if (angle == 0) {
                            activityRef.get().wallStraightImage.setVisibility(View.VISIBLE);
                        } else if (angle == 90) {
                            activityRef.get().topImage.setVisibility(View.VISIBLE);
                        } else if (angle == 180) {
                            activityRef.get().wallReverseImage.setVisibility(View.VISIBLE);
                        } else if (angle == 270) {
                            activityRef.get().bottomImage.setVisibility(View.VISIBLE);
                        } else {
                            activityRef.get().wallStraightImage.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                // Message 1 returns result code 1 with the saved angle under "DATA_RESULT_VIEW",
                // then closes the screen with the exit transition.
                case 1:
                    Intent host = new Intent(activityRef.get(), DeviceSettingActivity.class);
                    host.putExtra("DATA_RESULT_VIEW", ((Integer) msg.obj).intValue());
                    activityRef.get().setResult(1, host);
                    activityRef.get().finish();
                    activityRef.get().playExitTransition();
                    break;
                default:
                    break;
            }
        }
    }

}
