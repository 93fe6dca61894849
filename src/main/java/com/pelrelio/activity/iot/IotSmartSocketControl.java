/*
 * Controls one smart socket. onCreate reads camera info from the intent, initViews binds the title
 * bar and the on/off switch, and loadSocketState fetches the current state, either setting the
 * switch or closing the screen when none comes back. Each switch change is sent to the device in
 * the background. The more button opens device settings with type 1 and the version from
 * socketState. It then puts a returned name in the title and passes a delete result up to this
 * screen's own caller.
 */
package com.pelrelio.activity.iot;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.pelrelio.R;
import com.pelrelio.activity.action.ActionLauncher;
import com.pelrelio.activity.action.request.CameraInfoParams;
import com.pelrelio.activity.action.request.IotDeviceParams;
import com.pelrelio.activity.action.result.DeviceResultPacker;
import com.pelrelio.activity.action.result.ResultCode;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.widget.switchbtn.PwSwitch;
import com.nordaren.core.model.xmDeviceSocketState;
import com.nordaren.core.sys.XmSystemImpl;
import com.nordaren.utils.ToastUtil;
import com.nordaren.utils.log.LogUtil;

public class IotSmartSocketControl extends BaseActivity{
    /**
     * Filled from the intent; cameraName is replaced when the settings screen returns a new name.
     */
    CameraInfoParams deviceParams;
    /**
     * Set by loadSocketState and null until that task ends; the more button reads the device
     * version from it.
     */
    xmDeviceSocketState socketState;
    private PwSwitch switchView;

    private void initViews(){
        setTitleText(deviceParams.cameraName);
        bindClickView(R.id.btn_bar_back);
        bindClickView(R.id.vMore);
        // The view bindClickView returns is cast, so btn_switch must be a PwSwitch in the layout.
        switchView = (PwSwitch) bindClickView(R.id.btn_switch);
        switchView.setOnStateChangeListener(new PwSwitch.OnStateChangeListener(){
            @Override
            public void onStateChanged(final boolean isOn) {
                LogUtil.debug("AAAAAEEEEE","changeTo:"+isOn);
                // Sends 1 for on and 0 for off, away from the UI thread, under the loading dialog
                // so a second tap waits for the answer. A failed call shows a toast and puts the
                // switch back.
                new AsyncTask<Void,Void,Boolean>(){
                    @Override
                    protected void onPreExecute() {
                        showLoading();
                    }
                    @Override
                    protected Boolean doInBackground(Void... params) {
                        return XmSystemImpl.getInstance().xmSetIOTSocketOpenState(deviceParams.cameraId, isOn?1:0);
                    }

                    @Override
                    protected void onPostExecute(Boolean ok) {
                        hideLoading();
                        if(!ok){
                            ToastUtil.show(getHostContext(),R.string.iot_set_fail);
                            updateSwitch(!isOn);
                        }
                    }
                }.execute();
            }
        });
    }
    private void updateSwitch(boolean isOn){
        switchView.setState(isOn);
    }
    private void loadSocketState(){
        new AsyncTask<Void,Void,Void>(){
            @Override
            protected void onPreExecute() {
                showLoading();
            }
            @Override
            protected Void doInBackground(Void... params) {
                // Fetched off the UI thread; onPostExecute reads the field after this returns.
                socketState = xmSystem.xmGetIOTSocketAllState(deviceParams.cameraId);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                hideLoading();
                // A null state means the read failed, and the screen closes because no switch
                // position can be shown.
                if(socketState==null){
                    ToastUtil.show(getHostContext(),R.string.iot_get_fail);
                    finish();
                }else{
                    updateSwitch(socketState.isOpen());
                }
            }
        }.execute();
    }
    @Override
    public void onClick(View v) {
        // Handles the back and more buttons in the title bar.
        switch (v.getId()){
            case R.id.btn_bar_back:
                onBackPressed();
                break;
            case R.id.vMore:
                // Type 1 and the socket's device version from socketState are passed with the id,
                // name and MAC.
                ActionLauncher.startDeviceSettings(this, new IotDeviceParams(
                        deviceParams.cameraId, 1,
                        socketState.getDevice_version(),
                        deviceParams.cameraName, deviceParams.mac), new ActivityResultCallback() {
                    @Override
                    public void onActivityResult(int requestCode, int resultCode, Intent data) {
                        // The name is applied only when extras carry one; a delete result with no
                        // data skips this block.
                        if(data!=null){
                            DeviceResultPacker packer = new DeviceResultPacker();
                            packer.unpack(data.getExtras());
                            if(packer.deviceName!=null){
                                deviceParams.cameraName = packer.deviceName;
                                setTitleText(deviceParams.cameraName);
                            }
                        }
                        // The delete code is forwarded upward unchanged, with no data, and this
                        // screen closes.
                        if(resultCode== ActionLauncher.toResultCode(ResultCode.RESULT_LAMP_DELETE)){
                            // 退出当前layout
                            setResult(ActionLauncher.toResultCode(ResultCode.RESULT_LAMP_DELETE));
                            finish();
                        }
                    }
                });
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_iot_smart_socket_control);
        deviceParams = new CameraInfoParams();
        deviceParams.fromBundle(getIntent().getExtras());
        // Id 0 is treated as missing. onCreate returns right after finish(), so initViews and
        // loadSocketState do not run.
        if(deviceParams.cameraId==0){
            finish();
            return;
        }
        initViews();
        loadSocketState();
    }
}
