/*
 * Shows the settings for one IoT device and lets the user edit them. The name, firmware version
 * and type come from the launching intent's extras, and there are rows for rename, the wakeup
 * schedule, the scheduler screen and delete. onCreate builds the view holder and deviceParams, and
 * setListeners wires the rows, so both fields must exist before setListeners runs. The
 * wakeupSchedule field is shared: type 3 devices load it in the background, the wakeup screen's
 * result replaces it, and saveSchedule flips it, with updateSwitchState redrawing the switch after
 * each change. Leaving returns either the current device name through finishWithResult or a delete
 * result code with no data.
 */
package com.pelrelio.activity.iot;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrelio.R;
import com.pelrelio.activity.action.ActionLauncher;
import com.pelrelio.activity.action.request.CameraIotParams;
import com.pelrelio.activity.action.request.IotDeviceParams;
import com.pelrelio.activity.action.request.WakeupParams;
import com.pelrelio.activity.action.result.DeviceResultPacker;
import com.pelrelio.activity.action.result.ResultCode;
import com.pelrelio.activity.action.result.WakeupResultPacker;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.myview.AutoFitTextView;
import com.pelrelio.widget.common.button.CommonButton;
import com.pelrelio.widget.dialog.CancelCallback;
import com.pelrelio.widget.dialog.ConfirmListener;
import com.pelrelio.widget.dialog.RenameDeviceDialog;
import com.pelrelio.widget.switchbtn.PwSwitch;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.model.XmIotWakeupSchedule;
import com.nordaren.core.sysInterface.OnXmSimpleListener;
import com.nordaren.utils.FileNameUtils;

public class IotSettingActivity extends BaseActivity{
    /**
     * Holder for the layout's views, filled once in onCreate.
     */
    SettingViews views;
    /**
     * Device fields read from the intent; deviceName is overwritten after a successful rename so
     * finishWithResult reports the new name.
     */
    IotDeviceParams deviceParams;
    /**
     * May be null until loaded or when the device returns none; reads here check null and validity
     * first, and saveSchedule is only reached after eventSwitchLayout has checked both.
     */
    XmIotWakeupSchedule wakeupSchedule;
    @Override
    protected void setListeners() {
        views.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow and the system back key both end here, so the caller gets the
                // possibly renamed name either way.
                finishWithResult();
            }
        });
        views.schedulersLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the camera IoT screen with the same camera id and type; the result it
                // returns is not used.
                CameraIotParams shareParams = new CameraIotParams(deviceParams.cameraId,deviceParams.iotType);
                ActionLauncher.startCameraIot(IotSettingActivity.this, shareParams, new ActivityResultCallback() {
                    @Override
                    public void onActivityResult(int requestCode, int resultCode, Intent data) {

                    }
                });
            }
        });
        views.deleteDeviceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delete is reported only through the result code, with no intent data, so the
                // caller must test resultCode rather than look for extras.
                setResult(ActionLauncher.toResultCode(ResultCode.RESULT_LAMP_DELETE));
                IotSettingActivity.this.finish();
            }
        });


        views.renameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRenameDialog();
            }
        });
        views.wakeupLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWakeupSettings();
            }
        });
        views.eventSwitchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no valid schedule there is nothing to toggle, so the row opens the wakeup
                // editor instead, whose result then sets wakeupSchedule and the switch.
                if(wakeupSchedule==null|| !wakeupSchedule.isValid()){
                    openWakeupSettings();
                    return;
                }
                saveSchedule();
            }
        });
        // Only type 3 fetches the schedule; for other types wakeupSchedule stays null and the
        // switch shows off until the wakeup screen returns one.
        if(deviceParams.iotType==3){
            new AsyncTask<Void,Void,Void>(){
                @Override
                protected void onPreExecute() {
                    showLoading();
                }
                @Override
                protected Void doInBackground(Void... params) {
                    // The query carries only the camera id, and the id is copied onto the returned
                    // schedule so a later save goes to this camera.
                    XmIotWakeupSchedule sche = new XmIotWakeupSchedule();
                    sche.cameraId = deviceParams.cameraId;
                    wakeupSchedule = xmSystem.xmIotGetWakeupSchedule(sche);
                    if(wakeupSchedule!=null){
                        wakeupSchedule.cameraId = deviceParams.cameraId;
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    // Runs on the UI thread after the fetch, so the switch shows the loaded value,
                    // or off when the fetch gave null.
                    updateSwitchState();
                    hideLoading();
                }
            }.execute();
        }
    }
    private void openWakeupSettings(){
        // The current schedule is passed even when it is null or invalid, together with the camera
        // id.
        WakeupParams params = new WakeupParams();
        params.schedule = wakeupSchedule;
        params.cameraId = deviceParams.cameraId;
        ActionLauncher.startWakeupAction(context, params, new ActivityResultCallback() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                // No intent data means nothing was returned, so the previous schedule and switch
                // state are kept.
                if(data ==null)return;
                WakeupResultPacker packer = new WakeupResultPacker();
                packer.unpack(data.getExtras());
                wakeupSchedule = packer.wakeupSchedule;
                updateSwitchState();
            }
        });
    }
    /**
     * Flips the enable flag before sending the whole schedule, then on failure calls switchEnable
     * a second time so the object matches the device again.
     */
    private void saveSchedule(){
        new AsyncTask<Void,Void,Boolean>(){
            @Override
            protected void onPreExecute() {
                showLoading();
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                wakeupSchedule.switchEnable();
                return xmSystem.xmIotSetWakeupSchedule(wakeupSchedule);
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                // On success the switch is redrawn from the new flag; on failure the switch was
                // never redrawn, so only the object needs undoing.
                if(aBoolean){
                    updateSwitchState();
                }else{
                    wakeupSchedule.switchEnable();
                }
                hideLoading();
            }
        }.execute();
    }
    private void showRenameDialog() {
        // The dialog opens with the current device name.
        final RenameDeviceDialog dialog = new RenameDeviceDialog(context, deviceParams.deviceName);
        dialog.setCallbacks(new CancelCallback() {
            @Override
            public void onCancel() {

            }
        }, new ConfirmListener() {
            @Override
            public void onConfirm() {
                String newName = dialog.initContent();
                // An invalid entry falls back to the device MAC; if that is not valid either, no
                // rename is sent.
                if (!FileNameUtils.isValidName(newName)) {
                    newName = deviceParams.mac;
                }
                if (FileNameUtils.isValidName(newName)) {
                    // Copied into a final local so the anonymous task can read it.
                    final String name = newName;
                    new AsyncTask<Void,Void,Boolean>(){
                        @Override
                        protected Boolean doInBackground(Void... params) {
                            return xmSystem.xmRenameIotDevice(deviceParams.cameraId,name);
                        }

                        @Override
                        protected void onPostExecute(Boolean aBoolean) {
                    // Local fields, the label and the info manager change only after the rename
                    // call succeeds; the info manager's callbacks are empty, so its outcome is not
                    // acted on.
                    if (aBoolean) {
                        deviceParams.deviceName = name;
                        views.deviceNameText.setText(deviceParams.deviceName);
                        xmSystem.xmGetInfoManager(deviceParams.cameraId).xmModifyDeviceName(name,new OnXmSimpleListener(){

                            @Override
                            public void onErr(XmErrInfo e) {
                            }

                            @Override
                            public void onSuc() {
                            }
                        });
                    }
                        }
                    }.execute();
                }
            }
        });
        dialog.show();
    }
    /**
     * Packs only deviceName; IotSmartSocketControl reads it back with DeviceResultPacker.unpack
     * and retitles its screen when it is non-null.
     */
    public void finishWithResult(){
        DeviceResultPacker packer = new DeviceResultPacker();
        packer.deviceName=deviceParams.deviceName;
        Intent result = new Intent();
        result.putExtras(packer.pack());
        setResult(ActionLauncher.toResultCode(ResultCode.RESULT_DEFAULT), result);
        this.finish();
    }
    @Override
    public void onBackPressed() {
        finishWithResult();
    }
    public void updateSwitchState(){
        // On only when a schedule exists, is valid and has scheduleEnable equal to 1; any other
        // case shows off.
        views.switchView.setState(wakeupSchedule!=null&& wakeupSchedule.isValid()
                &&wakeupSchedule.scheduleEnable==1);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.iot_setting);
        // Views are looked up from the decor view, so setContentView must come first.
        views = new SettingViews(getWindow().getDecorView());
        views.moreButton.setVisibility(View.INVISIBLE);
        views.titleText.setText(R.string.app_setting);
        deviceParams =new IotDeviceParams(getIntent().getExtras());
        views.deviceNameText.setText(deviceParams.deviceName);
        views.firmwareVersionText.setText(deviceParams.firmwareVersion);
        // Touch is disabled so taps reach eventSwitchLayout and the switch only shows state.
        views.switchView.setTouchEnable(false);
        // Type 1 hides the wakeup row together with its divider line.
        if(deviceParams.iotType==1){
            views.lineView.setVisibility(View.GONE);
            views.wakeupLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Looks up each view once by id; an id absent from the layout leaves that field null.
     */
    private static class SettingViews {
        private RelativeLayout titleBar;
        private ImageButton backButton;
        private ImageView titleIcon;
        private AutoFitTextView titleText;
        private ImageButton moreButton;

        private LinearLayout schedulersLayout;
        private FrameLayout lineView;
        private LinearLayout wakeupLayout;
        private LinearLayout eventSwitchLayout;
        private PwSwitch switchView;
        private LinearLayout renameLayout;
        private AutoFitTextView deviceNameText;
        private TextView firmwareVersionText;

        private CommonButton deleteDeviceButton;

        public SettingViews(View layout) {
            this.titleBar = (RelativeLayout) layout.findViewById(R.id.vTitleAll);
            this.backButton = (ImageButton) layout.findViewById(R.id.btn_bar_back);
            this.titleIcon = (ImageView) layout.findViewById(R.id.iv_title_icon);
            this.titleText = (AutoFitTextView) layout.findViewById(R.id.tv_bar_title);
            this.moreButton = (ImageButton) layout.findViewById(R.id.vMore);
            this.schedulersLayout = (LinearLayout)layout.findViewById(R.id.vSchedulers);
            this.lineView = (FrameLayout)layout.findViewById(R.id.fl_line);
            this.wakeupLayout = (LinearLayout)layout.findViewById(R.id.vWakeup);
            this.eventSwitchLayout = (LinearLayout) layout.findViewById(R.id.vEventSwitch);
            this.switchView = (PwSwitch) layout.findViewById(R.id.vSwitch);
            this.renameLayout = (LinearLayout) layout.findViewById(R.id.vRename);
            this.deviceNameText = (AutoFitTextView) layout.findViewById(R.id.vDeviceName);
            this.firmwareVersionText = (TextView) layout.findViewById(R.id.vFirmwareVersion);
            this.deleteDeviceButton = (CommonButton) layout.findViewById(R.id.vDeleteDevice);
        }
    }
}
