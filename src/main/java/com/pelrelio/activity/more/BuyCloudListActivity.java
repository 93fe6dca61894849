/*
 * Lists the cameras whose owner type is 0 and starts a cloud-storage purchase for a tapped one. A
 * tap needs an online camera whose firmware passes the Version_MinCloudIPCVersion6 check; it then
 * opens ActivityCloudStoragePurchase with request 100 and keeps the camera id in pendingCameraId.
 * When that activity returns, a chain of calls runs: refresh the cloud info from the server, then
 * query the cloud order, then either check the daily purchase directly or publish the order to the
 * camera first and then check. Errors anywhere in the chain end it without a message.
 */
package com.pelrelio.activity.more;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pelrelio.R;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.model.CameraItem;
import com.pelrelio.monitor.DeviceMonitorListener;
import com.pelrelio.monitor.MonitorFactory;
import com.nordaren.core.model.XmCloudeOrderInfo;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.model.XmVersionFeature;
import com.nordaren.core.sysInterface.OnXmListener;
import com.nordaren.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class BuyCloudListActivity extends BaseActivity {
    private List<CameraItem> cameras;
    private ListView listView;
    private CloudDeviceAdapter adapter;
    private DeviceMonitorListener deviceMonitor;
    /**
     * Zero means no purchase was started; it is set just before the purchase activity is launched.
     */
    private int pendingCameraId;

    // collects the cameras owned by the current account
    private void loadCameras() {
        cameras = new ArrayList();
        deviceMonitor = (DeviceMonitorListener) MonitorFactory.getMonitor("TAG_DEV_MONITOR");
        ArrayList<CameraItem> deviceList = (ArrayList<CameraItem>) deviceMonitor.getDevices();
        for (int i = 0; i < deviceList.size(); i++) {
            // Only devices with owner type 0 are kept; any other owner type is left out of the
            // list.
            if ((deviceList.get(i)).getDevice().getmOwnerType() == 0) {
                cameras.add( deviceList.get(i));
            }
        }
    }

    private void setupViews() {
        setTitleRes(R.string.cloud_buy);
        setBackButton(R.id.btn_bar_back);
        listView = (ListView) findViewById(R.id.listview);
        adapter = new CloudDeviceAdapter(this, cameras);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final CameraItem cameraItem = cameras.get(position);
                final int cameraId = cameraItem.getDevice().getmCameraId();
                // An offline camera only gets a toast, and the firmware check is skipped.
                if (!cameraItem.isOnline()){
                    ToastUtil.show(BuyCloudListActivity.this, R.string.camera_is_not_online);
                    return;
                }
                AccountHolder.xmGetInfoManager(cameraId).xmCheckIsValidFeatureVersion(XmVersionFeature.Version_MinCloudIPCVersion6, new OnXmListener<Boolean>() {
                    @Override
                    public void onSuc(Boolean ret) {
                        if (!ret) {
                            ToastUtil.show(BuyCloudListActivity.this, R.string.this_device_does_not_support_this_feature);
                        } else {
                            // The id is stored before the purchase activity starts, so
                            // onActivityResult knows which camera to check.
                            pendingCameraId = cameraId;
                            Intent i = new Intent(BuyCloudListActivity.this, ActivityCloudStoragePurchase.class);
                            i.putExtra("device_camera_id", cameraId);
                            i.putExtra("sp_key_cloud_sign", 0);
                            startActivityForResult(i, 100);
                            onPurchaseStarted();
                        }
                    }

                    @Override
                    public void onErr(XmErrInfo err) {
                        ToastUtil.show(BuyCloudListActivity.this, R.string.connect_timeout);
                    }
                });
            }
        });
        // An empty list still shows, with a toast as the only hint.
        showEmptyHint();
    }

    private void checkCloudOrder(final int cameraId) {
        // Zero is treated as no camera.
        if (cameraId == 0) {
            return;
        }
        AccountHolder.xmGetInfoManager(cameraId).xmUpdateCloudInfoFromServer(new OnXmListener<XmCloudeOrderInfo>() {
            @Override
            public void onSuc(XmCloudeOrderInfo ret) {
                // A provider id of 0 after the refresh ends the chain.
                if (ret.getCloud_provider_id() != 0) {
                    queryCloudOrder(cameraId);
                }
            }

            @Override
            public void onErr(XmErrInfo err) {

            }
        });
    }

    private void showEmptyHint() {
        if (cameras.size() == 0) {
            ToastUtil.show(this, R.string.no_camera);
        }
    }

    private void queryCloudOrder(final int cameraId) {
        AccountHolder.xmGetInfoManager(cameraId).xmGetCloudOrderIndo(new OnXmListener<XmCloudeOrderInfo>() {
            @Override
            public void onSuc(XmCloudeOrderInfo ret) {
                // A nonzero provider id goes straight to the daily check; zero means the order is
                // published to the camera first.
                if (ret.getCloud_provider_id() != 0) {
                    checkDailyCloudBuy(cameraId);
                } else {
                    publishCloudOrder(cameraId);
                }
            }

            @Override
            public void onErr(XmErrInfo err) {

            }
        });
    }

    private void publishCloudOrder(final int cameraId) {
        AccountHolder.xmGetInfoManager(cameraId).xmMakeSeverPublishOrderToIPC(new OnXmListener<XmCloudeOrderInfo>() {
            @Override
            public void onSuc(XmCloudeOrderInfo ret) {
                checkDailyCloudBuy(cameraId);
            }

            @Override
            public void onErr(XmErrInfo err) {
            }
        });
    }

    private void checkDailyCloudBuy(final int cameraId) {
        if (cameraId == 0) {
            return;
        }
        // The daily check runs only when the device is not marked as a first-time cloud buyer, and
        // it is passed 100.
        if (!AccountHolder.xmGetInfoManager(cameraId).xmIsFirstTimeBuyCloud()) {
            AccountHolder.xmGetInfoManager(cameraId).xmCheckIsBuyCloudToday(100);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not read, so any return from the purchase page starts the order check, not
        // only result 1.
        if (requestCode == 100) {
            if (pendingCameraId != 0) {
                checkCloudOrder(pendingCameraId);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_bar_back:
                onBackPressed();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_cloud_list);
        loadCameras();
        setupViews();
    }
}
