/*
 * Runs a multi-screen IoT binding flow by swapping fragments in one container, with the int step
 * as the current screen index. onCreate fills the shared XmBindInfo, which fragments read through
 * getBindInfo, and then shows step 0. The callbacks drive the flow: onCancel advances step and
 * pushes the next fragment, onNext moves back or ends the flow, and onSsidReady offers a rename
 * dialog before finishing with result 1. Which fragment a step shows depends on bindType, read
 * from the intent extras.
 */
package com.pelrelio.activity.addDevice.iot_bind;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.pelrelio.R;
import com.pelrelio.activity.action.request.BindTypeParams;
import com.pelrelio.activity.addDevice.AddDeviceCallback;
import com.pelrelio.activity.addDevice.BindInfoProvider;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.base.BaseFragment;
import com.pelrelio.widget.dialog.CancelCallback;
import com.pelrelio.widget.dialog.ConfirmListener;
import com.pelrelio.widget.dialog.RenameDeviceDialog;
import com.nordaren.core.model.XmBindInfo;
import com.nordaren.core.sys.XmSystemImpl;
import com.nordaren.utils.FileNameUtils;

public class BindProcessActivity extends BaseActivity implements BindInfoProvider, AddDeviceCallback {

    XmBindInfo bindInfo;

    BindTypeParams flowController;
    /**
     * Index of the current screen; onCancel raises it before pushing a fragment, and onNext lowers
     * or resets it while popping.
     */
    int step = 0;


    @Override
    public XmBindInfo getBindInfo() {
        return bindInfo;
    }

    @Override
    public void onSsidReady(final String ssid) {
        final RenameDeviceDialog dialog = new RenameDeviceDialog(activity, ssid);
        dialog.setCallbacks(new CancelCallback() {
            @Override
            public void onCancel() {
                // Every exit from the dialog sets result 1 before finishing, whether or not a
                // rename happened.
                setResult(1);
                finish();
                afterFinish();
            }
        }, new ConfirmListener() {
            @Override
            public void onConfirm() {
                String alias = dialog.initContent();
                // An invalid alias falls back to the ssid; if the ssid is also invalid, the rename
                // is skipped and the flow just finishes.
                if (!FileNameUtils.isValidName(alias)){
                    alias = ssid;
                }
                if (FileNameUtils.isValidName(alias)) {
                    final String name = alias;
                    // The camera id lookup and the rename run off the main thread; finishing waits
                    // for onPostExecute, so the activity closes only after the rename call
                    // returns.
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            //更改设备别名
                            int iotcid = xmSystem.xmGetIotDeviceCameraId(ssid);
                            xmSystem.xmRenameIotDevice(iotcid, name);
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            setResult(1);
                            finish();
                            afterFinish();
                        }
                    }.execute();
                    return;
                }
                setResult(1);
                finish();
                afterFinish();
            }
        });
        dialog.show();
    }

    @Override
    public void onNext() {
        //这个退出流程
        if (step == 0){
            finish();
            afterFinish();
        }else {
            FragmentManager fm = getSupportFragmentManager();
            // In the AP flow, step 2 sits on top of the AP select screen pushed at step 1. This
            // branch pops once here and once after the if, which returns to the Wi-Fi select
            // screen. Example: bindType 1 at step 2 gives step 0 and two pops; any other case
            // gives one pop and step minus one.
            if(flowController.bindType == 1 &&
                    step == 2){
                step = 0;
                fm.popBackStack();
            }else {
                step--;
            }
            fm.popBackStack();
        }
    }


    public void showStep(int step) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Step 0 is shared, step 1 depends on bindType 0 or 1, and step 2 exists only for bindType
        // 1. Any other combination commits a transaction with no operations, so the screen stays
        // as it is while step has already changed.
        switch (step) {
            case 0: {
                BaseFragment fragment = new BindWifiSelectFragment();
                ft.replace(R.id.vFragContainer, fragment);
                ft.addToBackStack(null);
                break;
            }
            case 1: {
                if(flowController.bindType == 0) {
                    BaseFragment fragment = BindSmartConfigStartFragment.newInstance();
                    ft.replace(R.id.vFragContainer, fragment);
                    ft.addToBackStack(null);
                } else if(flowController.bindType == 1) {
                    BaseFragment fragment = new BindApSelectFragment();
                    ft.replace(R.id.vFragContainer, fragment, "BindApSelect");
                    ft.addToBackStack(null);
                }
                break;
            }
            case 2: {
                if(flowController.bindType == 1) {
                    BaseFragment fragment = new BindApStartFragment();
                    ft.replace(R.id.vFragContainer, fragment);
                    ft.addToBackStack(null);
                }
                break;
            }
        }
        ft.commit();

    }

    @Override
    public void onCancel() {
        step++;
        showStep(step);
    }

    @Override
    public void onBackPressed() {
        // The system back key acts only on the first screen, where it ends the flow; on later
        // screens it does nothing here.
        if (step == 0){
            onNext();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.iot_bind_index_empty);

        bindInfo = new XmBindInfo();
        bindInfo.bindPort = 18002;
        bindInfo.version = 1;
        // If reading the current account's user id throws, the activity closes before
        // flowController is created or any step is shown.
        try {
            bindInfo.userId = XmSystemImpl.getInstance().xmGetCurAccount().getmUserId();
        }catch (Exception e){
            finish();
            afterFinish();
            return;
        }

        bindInfo.domain = xmSystem.xmGetServerCode();
        bindInfo.mgrIp = xmSystem.xmGetMgrIp();

        flowController = new BindTypeParams();
        // flowController must be filled before showStep, because steps 1 and 2 branch on its
        // bindType.
        flowController.fromBundle(getIntent().getExtras());
        showStep(step);
    }




}
