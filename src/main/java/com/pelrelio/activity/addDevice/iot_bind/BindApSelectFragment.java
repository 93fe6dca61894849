/*
 * Asks the user to switch the phone's Wi-Fi to another network and watches the current SSID.
 * onAttach casts the host activity to BindInfoProvider and AddDeviceCallback, then onViewCreated
 * finds the views, wires the buttons and creates the DeviceInfo helper. onResume shows the current
 * SSID. onActivityResult calls refreshSsid, which also reports onCancel to the host once the SSID
 * starts with "PWIOT".
 */
package com.pelrelio.activity.addDevice.iot_bind;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrelio.R;
import com.pelrelio.activity.action.SettingsLauncher;
import com.pelrelio.activity.addDevice.AddDeviceCallback;
import com.pelrelio.activity.addDevice.BindInfoProvider;
import com.pelrelio.base.BaseFragment;
import com.pelrelio.myview.AutoFitTextView;
import com.pelrelio.widget.common.button.CommonButton;
import com.nordaren.utils.DeviceInfo;
import com.nordaren.utils.log.LogUtil;

public class BindApSelectFragment extends BaseFragment {
    AddDeviceCallback callback;
    BindInfoProvider bindInfoProvider;
    SelectViews views;
    /**
     * Created in onViewCreated and used to read the current SSID; onResume and refreshSsid depend
     * on it being set.
     */
    DeviceInfo wifiUtil;

    /**
     * 界面元素.
     */
    private static class SelectViews {
        private RelativeLayout titleAll;
        private ImageButton backButton;
        private ImageView titleIcon;
        private AutoFitTextView titleText;
        private ImageButton moreButton;
        private TextView tipText;
        private TextView ssidText;
        private CommonButton selectButton;

        /**
         * Must run before bindListeners, which sets listeners on these fields.
         */
        public void findViews(View parent) {
            titleAll = (RelativeLayout) parent.findViewById(R.id.vTitleAll);
            backButton = (ImageButton) parent.findViewById(R.id.btn_bar_back);
            titleIcon = (ImageView) parent.findViewById(R.id.iv_title_icon);
            titleText = (AutoFitTextView) parent.findViewById(R.id.tv_bar_title);
            moreButton = (ImageButton) parent.findViewById(R.id.vMore);
            tipText = (TextView) parent.findViewById(R.id.tvApSelectTip);
            ssidText = (TextView) parent.findViewById(R.id.vApSsid);
            selectButton = (CommonButton) parent.findViewById(R.id.vSelect);
        }
    }

    /**
     * 绑定按钮操作.
     */
    private void bindListeners() {
        // Back reports onNext to the host activity, and the host decides which step follows.
        views.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callback.onNext();
            }
        });
        views.selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the system Wi-Fi settings and then notifies the host activity; when the
                // user returns, onResume shows the SSID again.
                SettingsLauncher.openWifiSettings(fragment);
                activity.onWifiSettingsOpened();
            }
        });
    }

    /**
     * 刷新wifi信息.
     */
    public void refreshSsid() {
        // The SSID is shown as-is, including a null value.
        String currSsid = wifiUtil.getSsid();
        views.ssidText.setText(currSsid);

        // The null check comes before the prefix test. For example, an SSID of "PWIOT_01" triggers
        // onCancel, while any other name only updates the text.
        if (currSsid != null && currSsid.startsWith("PWIOT")) {
            callback.onCancel();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtil.debug("1234567", "onActivityResult:BindAp");
        refreshSsid();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Both casts sit in one try, so if the first fails the second is never attempted. The
        // exception is only printed, and the fields stay null.
        try {
            bindInfoProvider = (BindInfoProvider) activity;
            callback = (AddDeviceCallback) activity;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.iot_ap_select, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the SSID every time the fragment resumes, for example after returning from
        // Wi-Fi settings. It only updates the text and does not run the prefix check in
        // refreshSsid.
        String currSsid = wifiUtil.getSsid();
        views.ssidText.setText(currSsid);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        views = new SelectViews();
        views.findViews(view);
        // INVISIBLE keeps the button's space in the title bar, so the title layout does not shift.
        views.moreButton.setVisibility(View.INVISIBLE);
        bindListeners();
        wifiUtil = new DeviceInfo(activity);
    }


}
