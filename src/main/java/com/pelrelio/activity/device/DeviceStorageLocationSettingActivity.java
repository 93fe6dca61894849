/*
 * Lets the user choose where a camera stores recordings, either the TF row (mode 0) or the cloud
 * row (mode 1), and saves that choice to the device. onCreate reads the camera id and current mode
 * from the intent, shows the matching check icon, and starts loadCloudOrder to learn whether a
 * cloud order exists. Tapping a row changes storageMode through updateStorageSelection, but the
 * cloud row is accepted only after the order lookup has set cloudPurchased. Done sends storageMode
 * to the device and, on success, returns it to the caller before closing.
 */
package com.pelrelio.activity.device;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelrelio.R;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.myview.AutoFitTextView;
import com.nordaren.core.model.XmCloudeOrderInfo;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.model.XmRecordStorageLocation;
import com.nordaren.core.sysInterface.OnXmListener;
import com.nordaren.core.sysInterface.OnXmSimpleListener;
import com.nordaren.utils.ToastUtil;
import com.nordaren.utils.log.LogUtil;

public class DeviceStorageLocationSettingActivity extends BaseActivity {
    private RelativeLayout      tfLayout,cloudLayout;
    private ImageView           tfIcon,cloudIcon;
    private AutoFitTextView titleNextButton;

    private int  cameraId, storageMode;
    /**
     * Starts false, so taps on the cloud row are refused until loadCloudOrder succeeds with a
     * nonzero provider id; a failed lookup keeps it false.
     */
    private boolean         cloudPurchased     = false;
    private void loadCloudOrder(){
        showLoading();
        AccountHolder.xmGetInfoManager(cameraId).xmGetCloudOrderIndo(new OnXmListener() {
            @Override
            public void onErr(XmErrInfo obj) {
                hideLoading();
                cloudPurchased = false;
            }

            @Override
            public void onSuc(Object obj) {
                handleCloudOrder((XmCloudeOrderInfo)obj);
            }

            void handleCloudOrder(XmCloudeOrderInfo cloudOrderInfo) {
                hideLoading();
                LogUtil.debug("AAAAAEEEEE", "XmCloudeOrderInfo:" + cloudOrderInfo.getCloud_provider_id()+ "," +  cloudOrderInfo.getOrder_end_time()
                        +"," + cloudOrderInfo.getOrder_end_time() + "," + cloudOrderInfo.getStorage_mode() + ",userid:" + cloudOrderInfo.getUser_id()
                        + ",devicesid:" + cloudOrderInfo.getDevice_id() +",mCameraId:" +cameraId);

                // A provider id of 0 counts as no cloud order; any other value enables the cloud
                // row.
                cloudPurchased = cloudOrderInfo.getCloud_provider_id() != 0;
            }

        });
    }
    private void initViews(){
        setCommonTitle(R.string.dev_record_storagelocation);
        tfLayout           = (RelativeLayout)findClickableView(R.id.lay_tf);
        cloudLayout           = (RelativeLayout)findClickableView(R.id.lay_cloud);

        tfIcon    = (ImageView)findViewById(R.id.iv_tf);
        cloudIcon    = (ImageView)findViewById(R.id.iv_cloud);

        titleNextButton  = (AutoFitTextView) findClickableView(R.id.btn_common_title_next);
        titleNextButton.setText(R.string.done);
        titleNextButton.setVisibility(View.VISIBLE);

        updateStorageSelection(storageMode);
    }
    /**
     * Stores the mode and moves the check icon: 1 shows the cloud icon, and 0 or any other value
     * shows the TF icon. Example: an intent "mode" of 2 displays the TF check but keeps
     * storageMode at 2 for saving.
     */
    private void updateStorageSelection(int mode) {
        storageMode        = mode;
        if(storageMode == 1) {
            tfIcon.setVisibility(View.INVISIBLE);
            cloudIcon.setVisibility(View.VISIBLE);
        } else {
            tfIcon.setVisibility(View.VISIBLE);
            cloudIcon.setVisibility(View.INVISIBLE);
        }
    }
    /**
     * mode is final because the success callback puts it into the result intent.
     */
    private void saveStorageMode(final int mode) {
        showLoading();
        XmRecordStorageLocation location=new XmRecordStorageLocation();
        location.setMode(mode);
        AccountHolder.xmGetInfoManager(cameraId).xmSetRecordStorageLocation(location, new OnXmSimpleListener() {
            @Override
            public void onSuc() {
                hideLoading();
                Intent intent = new Intent();
                intent.putExtra("mode", mode);
                // Result code 5, with the saved mode in the "mode" extra, is set before
                // onBackPressed so the caller receives it when this screen closes.
                setResult(5, intent);
                onBackPressed();
                LogUtil.debug("AAAAA","onSuc  xmSetRecordStorageLocation:" + cameraId);
            }

            @Override
            public void onErr(XmErrInfo obj) {
                // On failure only the loading indicator is removed; the screen stays open with the
                // selection unchanged, so Done can be tried again.
                hideLoading();
                LogUtil.debug("AAAAA","onErr  xmSetRecordStorageLocation:" + cameraId);
            }
        });
    }
    @Override
    public void onClick(View v){
        switch (v.getId()){
            case R.id.btn_common_title_next:
                // Saves whatever storageMode currently holds, which is the intent value if no row
                // was tapped.
                saveStorageMode(storageMode);
                break;
            case R.id.lay_tf:
                updateStorageSelection(0);
                break;
            case R.id.lay_cloud:
                if(cloudPurchased) {
                    updateStorageSelection(1);
                } else {
                    ToastUtil.showTip(DeviceStorageLocationSettingActivity.this, R.string.dev_not_buy_cloud );
                }
                break;
            case R.id.btn_bar_back:
                onBackPressed();
                break;
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_storage_location_setting);
        cameraId= getIntent().getIntExtra("device_camera_id", 0);
        // Defaults to 0 when the caller passes no "mode", which selects the TF row.
        storageMode = getIntent().getIntExtra("mode", 0);

        initViews();
        loadCloudOrder();
    }
}
