/*
 * Shows the status, total and remaining space of the device's memory card partitions and lets the
 * user format the card. onCreate reads the camera id from the intent, gets the info manager and
 * device, and derives deviceKind. It then builds the views, which start a card query, and checks
 * the camera version to decide whether the format button stays. Query callbacks pass results to
 * TfInfoHandler as message 0 (card list) or message 2 (error), and the handler writes them into
 * the views on the thread that created it. spaceBeforeFormat and formatting carry state from one
 * query to a later one, and a successful format records use time and closes the screen with result
 * 4.
 */
package com.pelrelio.activity.device;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrelio.R;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.base.error.ErrorHandler;
import com.pelrelio.monitor.DeviceMonitorListener;
import com.pelrelio.monitor.MonitorFactory;
import com.pelrelio.myutil.VersionUtils;
import com.pelrelio.myview.AutoFitTextView;
import com.pelrelio.widget.dialog.ConfirmListener;
import com.pelrelio.widget.dialog.MessageDialog;
import com.nordaren.core.model.XmDevice;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.model.XmTFCard;
import com.nordaren.core.sysInterface.IXmInfoManager;
import com.nordaren.core.sysInterface.OnXmListener;
import com.nordaren.core.sysInterface.OnXmSimpleListener;
import com.nordaren.utils.ToastUtil;

import java.lang.ref.WeakReference;
import java.util.List;

public class DeviceTfInfoActivity extends BaseActivity implements ErrorHandler {

    /**
     * Manager for the camera, set in onCreate; when it is null, loadCameraVersion and
     * refreshTfCard return without doing anything.
     */
    private IXmInfoManager infoManager;

    private TextView videoZoneTitle;
    private TextView imgZoneTitle;

    private TextView videoStateText;
    private TextView videoAllZoneText;
    private TextView videoLeftZoneText;

    private TextView picStateText;
    private TextView picAllZoneText;
    private TextView picLeftZoneText;


    private XmDevice device;

    private Button formatButton;

    private MessageDialog confirmDialog;
    private int cameraId;

    private TfInfoHandler handler;


    /**
     * Result of getDeviceKind, read by the handler on each successful card query: 2 hides the
     * picture partition and remaining capacity views, any other value shows them.
     */
    private int deviceKind;

    /**
     * Remaining space of partition 0 from the last query made with isFormat false, used as the
     * baseline for judging whether a format worked.
     */
    private int spaceBeforeFormat;
    /**
     * Set true after a format succeeds and false after any card query succeeds or a format fails;
     * the refresh button passes it to refreshTfCard as isFormat.
     */
    private boolean formatting;

    private AutoFitTextView refreshButton;

    private LinearLayout imgZoneLayout;
    private RelativeLayout remainingCapacityLayout;

    private FrameLayout remainingCapacityFrame;


    /**
     * Derives the device kind from its parameter string:
     * 2 hides the picture partition views, 1 for other known kinds, 0 when unknown.
     */
    private int getDeviceKind(XmDevice device) {
        if (device == null) {
            return 0;
        }
        String devPara = device.getmDevPara();

        if (devPara.length() < 5) {
            return 1;
        }

        if (devPara.length() == 5) {
            return 1;
        }

        // A parameter string starting with 00000 or 01111 has those five characters dropped before
        // the kind is read, e.g. 01111ab2 becomes ab2, whose third character 2 gives kind 2.
        String maxPara = devPara.substring(0, 5);
        if (maxPara.equals("00000") || maxPara.equals("01111")) {
            devPara = devPara.substring(5);
        }

        // After stripping, fewer than three characters are left, e.g. 0000012 leaves 12, and this
        // counts as kind 1.
        if (devPara.length() < 3) {
            return 1;
        }

        // The first two characters are checked case-insensitively for pw and the third is the kind
        // digit; without a matching leading five, e.g. 12345x, the prefix is 12 and the kind digit
        // is 3, giving 1.
        String pwPre = devPara.substring(0, 2);
        String kindStr = devPara.substring(2, 3);

        if (pwPre.toLowerCase().equals("pw")) {
            return 2;
        }

        if (kindStr.equals("2")) {
            return 2;
        }

        if (kindStr.equals("1")) {
            return 1;
        }

        if (kindStr.equals("3")) {
            return 1;
        }

        // Any other kind digit, such as 4, yields 0, which the handler treats like 1 and so shows
        // all views.
        return 0;
    }


    /**
     * Asks the camera for its version; the format button stays visible only when the call succeeds
     * and VersionUtils.isSupportedVersion(2, version) returns false, otherwise it is hidden
     * through uiHandler so the view change runs on the UI thread.
     */
    private void loadCameraVersion(){
        if (infoManager == null) {
            return;
        }
        infoManager.xmGetCameraVersion(new OnXmListener() {
            @Override
            public void onSuc(Object obj) {
                String version = (String)obj;
                if(VersionUtils.isSupportedVersion(2, version)) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            formatButton.setVisibility(View.GONE);
                        }
                    });
                }
            }

            @Override
            public void onErr(XmErrInfo errInfo) {

                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        formatButton.setVisibility(View.GONE);
                    }
                });
            }
        });
    }

    /**
     * Shows the loading indicator and queries the card partitions. With isFormat false, the
     * remaining space of partition 0 is stored as the baseline; with isFormat true, it is compared
     * against that baseline to show a success or failure toast. Either way the list goes to the
     * handler as message 0, and a failed query goes as message 2 after onError.
     */
    private void refreshTfCard(final boolean isFormat) {
        if (infoManager == null) {
            return;
        }
        showLoading();
        infoManager.xmGetTFCard(new OnXmListener() {
            @Override
            public void onSuc(Object obj) {
                hideLoading();
                formatting = false;
                List<XmTFCard> xmTfCards = (List<XmTFCard>) obj;
                if (!isFormat && xmTfCards.size() > 0) {
                    for (int i = 0; i < xmTfCards.size(); i++) {
                        if (xmTfCards.get(i).getPartNum() == 0) {
                            spaceBeforeFormat = xmTfCards.get(i).getRemainSpace();
                        }
                    }
                } else {
                    for (int i = 0; i < xmTfCards.size(); i++) {
                        if (xmTfCards.get(i).getPartNum() == 0) {
                            // Success means more free space than before, e.g. 1200 remaining
                            // against a baseline of 300; a baseline still at its default 0 makes
                            // any positive remaining space count as success.
                            if ((xmTfCards.get(i).getRemainSpace() > spaceBeforeFormat)) {
                                ToastUtil.showToast(DeviceTfInfoActivity.this, R.string.dev_tfcard_format_suc);
                            } else {
                                ToastUtil.showToast(DeviceTfInfoActivity.this, R.string.dev_tfcard_format_fail);
                            }
                        }
                    }
                }
                // The list is handed to the handler created in onCreate, so the views are updated
                // on that thread whatever thread this callback runs on.
                Message msg = handler.obtainMessage(0);
                msg.obj = xmTfCards;
                handler.sendMessage(msg);

            }

            @Override
            public void onErr(XmErrInfo errInfo) {
                onError(errInfo.errId, errInfo.errCode);
                hideLoading();
                Message msg = handler.obtainMessage(2);
                msg.obj = errInfo;
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * Maps a partition status to display text: 0 gives normal, 1 gives exception, and any other
     * value gives null, which leaves the TextView empty.
     */
    private String getStatusText(int status) {
        String result = null;
        switch (status) {
            case 0:
                result = getResources().getString(R.string.normal);
                break;
            case 1:
                result = getResources().getString(R.string.exception);
                break;
        }
        return result;
    }


    private void initViews() {
        setBarTitle(R.string.micro_sd_card_information);

        bindClick(R.id.btn_bar_back);


        imgZoneLayout = (LinearLayout) findViewById(R.id.ll_img_zone);
        remainingCapacityLayout = (RelativeLayout) findViewById(R.id.rl_remaining_capacity);
        remainingCapacityFrame = (FrameLayout) findViewById(R.id.fl_remaining_capacity);


        videoZoneTitle = (TextView) findViewById(R.id.device_tf_video_zone);
        imgZoneTitle = (TextView) findViewById(R.id.device_tf_img_zone);

        // Each title is the zone string followed directly by the video or image string, with no
        // separator added.
        videoZoneTitle.setText(getText(R.string.zone).toString() + getText(R.string.video).toString());
        imgZoneTitle.setText(getText(R.string.zone).toString() + getText(R.string.image).toString());

        videoStateText = (TextView) findViewById(R.id.tv_video_state);
        videoAllZoneText = (TextView) findViewById(R.id.tv_video_all_zone);
        videoLeftZoneText = (TextView) findViewById(R.id.tv_video_left_zone);

        picStateText = (TextView) findViewById(R.id.tv_pic_state);
        picAllZoneText = (TextView) findViewById(R.id.tv_pic_all_zone);
        picLeftZoneText = (TextView) findViewById(R.id.tv_pic_left_zone);

        formatButton = (Button) bindClick(R.id.tf_formate);

        refreshButton = (AutoFitTextView) findViewById(R.id.btn_common_title_next);

        refreshButton.setText(getResources().getText(R.string.refresh));
        // The handler makes this button visible only after a failed query (message 2) and hides it
        // again after a successful one.
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Passes the formatting flag, so a refresh after a successful format compares
                // against spaceBeforeFormat instead of overwriting it.
                refreshTfCard(formatting?true:false);

            }
        });

        // The first query runs with isFormat false, capturing the baseline free space of partition
        // 0.
        refreshTfCard(false);

    }


    /**
     * Creates the confirm dialog once and reuses it on later taps; the format request is sent only
     * when the user confirms.
     */
    private void showFormatDialog() {

        if (confirmDialog == null) {
            confirmDialog = new MessageDialog(this);
            confirmDialog.setMessageText(R.string.tf_card_format_tip);

            confirmDialog.setConfirmButton(R.string.confirm, new ConfirmListener() {
                @Override
                public void onConfirm() {
                    showLoading();
                    // The manager is looked up again by cameraId here rather than taken from
                    // infoManager.
                    AccountHolder.xmGetInfoManager(cameraId).xmFormatTfCard(new OnXmSimpleListener() {

                        @Override
                        public void onErr(XmErrInfo errInfo) {
                            formatting = false;
                            // onError in this class always returns false, so any failure shows the
                            // generic operate_err toast.
                            if (!onError(errInfo.errId, errInfo.errCode)) {
                                ToastUtil.showToast(DeviceTfInfoActivity.this, R.string.operate_err);
                            }
                            hideLoading();
                        }

                        @Override
                        public void onSuc() {
                            formatting = true;
                            hideLoading();
                            // Leaving the screen is posted to uiHandler so that it runs on the UI
                            // thread.
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    finishWithMonitorUpdate();
                                }
                            });
                        }
                    });
                }
            });
        }
        confirmDialog.show();
    }

    /**
     * Records the current time as the camera's last use through the monitor registered under
     * TAG_DEV_MONITOR, if there is one, then sets result code 4 for the caller and leaves through
     * onBackPressed.
     */
    private void finishWithMonitorUpdate() {
        DeviceMonitorListener devMonitor = (DeviceMonitorListener) MonitorFactory.getMonitor("TAG_DEV_MONITOR");
        if (devMonitor != null) {
            devMonitor.updateUseFreq(cameraId, System.currentTimeMillis());
        }
        setResult(4);
        onBackPressed();
    }

    @Override
    public boolean onError(int errId, int errCode) {
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_bar_back:
                finish();
                playExitAnimation();
                break;
            case R.id.tf_formate:
                showFormatDialog();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_tf_info);
        // Without a current account the screen closes before the handler and views are set up, so
        // no queries are sent.
        if (AccountHolder.xmGetCurAccount() == null) {
            finish();
            return;
        }
        // The handler must exist before initViews, whose first card query reports through it, and
        // deviceKind must be set before the handler reads it.
        handler = new TfInfoHandler(this);
        setErrorHandler(this);

        // A missing extra defaults to camera id 0.
        cameraId = getIntent().getIntExtra("device_camera_id", 0);

        infoManager = AccountHolder.xmGetInfoManager(cameraId);

        device = AccountHolder.xmFindDevice(cameraId);

        deviceKind = getDeviceKind(device);

        initViews();
        loadCameraVersion();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Holds the activity only weakly, so queued messages do not keep a closed screen alive.
     */
    private static class TfInfoHandler extends Handler {
        WeakReference<DeviceTfInfoActivity> activityRef;

        TfInfoHandler(DeviceTfInfoActivity activity) {
            this.activityRef = new WeakReference<DeviceTfInfoActivity>(activity);
        }

        @Override
        public void dispatchMessage(Message msg) {
            // Messages that arrive after the activity has been collected are dropped before
            // handleMessage runs.
            if (this.activityRef.get() == null) {
                return;
            }
            super.dispatchMessage(msg);
        }

        @Override
        public void handleMessage(Message msg) {
            List<XmTFCard> xmTfCards;
            int i;
            switch (msg.what) {
                case 0:
                    xmTfCards = (List<XmTFCard>) msg.obj;


                    // Partition 0 fills the video views and partition 1 the picture views, and
                    // other partition numbers are ignored; sizes get an M suffix, e.g. 2048
                    // becomes 2048M.
                    for (i = 0; i < xmTfCards.size(); i++) {
                        XmTFCard xmTfCard = xmTfCards.get(i);
                        if (xmTfCard.getPartNum() == 0) {
                            activityRef.get().videoStateText.setText(activityRef.get()
                                    .getStatusText(xmTfCard.getStatus()));
                            activityRef.get().videoAllZoneText.setText(xmTfCard.getTotalSpace() + "M");
                            activityRef.get().videoLeftZoneText.setText(xmTfCard.getRemainSpace() + "M");
                        } else if (xmTfCards.get(i).getPartNum() == 1) {
                            activityRef.get().picStateText.setText(activityRef.get()
                                    .getStatusText(xmTfCard.getStatus())
                            );
                            activityRef.get().picAllZoneText.setText(xmTfCard.getTotalSpace() + "M");
                            activityRef.get().picLeftZoneText.setText(xmTfCard.getRemainSpace() + "M");
                        }

                    }

                    // A successful query enables the format button in the primary colour and hides
                    // the refresh button.
                    activityRef.get().formatButton.setEnabled(true);
                    activityRef.get().formatButton.setBackgroundColor(activityRef.get().getResources()
                            .getColor(R.color.color_primary));
                    activityRef.get().refreshButton.setVisibility(View.GONE);

                    // Kind 2 hides the picture partition and remaining capacity sections, and
                    // every other kind shows them.
                    if(activityRef.get().deviceKind == 2){
                        activityRef.get().imgZoneLayout.setVisibility(View.GONE);
                        activityRef.get().remainingCapacityLayout.setVisibility(View.GONE);
                        activityRef.get().remainingCapacityFrame.setVisibility(View.GONE);
                    }else{
                        activityRef.get().imgZoneLayout.setVisibility(View.VISIBLE);
                        activityRef.get().remainingCapacityLayout.setVisibility(View.VISIBLE);
                        activityRef.get().remainingCapacityFrame.setVisibility(View.VISIBLE);
                    }

                    break;
                // Message 1 puts the formatting text in all six fields and disables the format
                // button, showing it in grey.
                case 1:

                    activityRef.get().videoStateText.setText(activityRef.get().getResources().
                            getString(R.string.tf_card_formmatting));
                    activityRef.get().videoAllZoneText.setText(activityRef.get().getResources().
                            getString(R.string.tf_card_formmatting));
                    activityRef.get().videoLeftZoneText.setText(activityRef.get().getResources().
                            getString(R.string.tf_card_formmatting));

                    activityRef.get().picStateText.setText(activityRef.get().getResources().
                            getString(R.string.tf_card_formmatting));
                    activityRef.get().picAllZoneText.setText(activityRef.get().getResources().
                            getString(R.string.tf_card_formmatting));
                    activityRef.get().picLeftZoneText.setText(activityRef.get().getResources().
                            getString(R.string.tf_card_formmatting));
                    activityRef.get().formatButton.setEnabled(false);

                    activityRef.get().formatButton.setBackgroundColor(activityRef.get().getResources()
                            .getColor(R.color.color_secondary_grey));

                    break;
                // Message 2 marks every field as an exception, disables formatting and shows the
                // refresh button so the query can be retried.
                case 2:

                    activityRef.get().videoStateText.setText(activityRef.get().getResources().
                            getString(R.string.exception));
                    activityRef.get().videoAllZoneText.setText(activityRef.get().getResources().
                            getString(R.string.exception));
                    activityRef.get().videoLeftZoneText.setText(activityRef.get().getResources().
                            getString(R.string.exception));

                    activityRef.get().picStateText.setText(activityRef.get().getResources().
                            getString(R.string.exception));
                    activityRef.get().picAllZoneText.setText(activityRef.get().getResources().
                            getString(R.string.exception));
                    activityRef.get().picLeftZoneText.setText(activityRef.get().getResources().
                            getString(R.string.exception));
                    activityRef.get().formatButton.setEnabled(false);

                    activityRef.get().formatButton.setBackgroundColor(activityRef.get().getResources()
                            .getColor(R.color.color_secondary_grey));

                    activityRef.get().refreshButton.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }
}
