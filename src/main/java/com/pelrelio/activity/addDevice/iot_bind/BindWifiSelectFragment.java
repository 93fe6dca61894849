/*
 * A Wi-Fi step of device binding: the user confirms the current network name, types its password
 * and may switch the service region before binding goes on. On OK the network name and password go
 * into the host's shared XmBindInfo, then control passes back through the host's
 * AddDeviceCallback. Region names come from the countryMap.xml asset, loaded once in
 * onViewCreated. Both name-to-code lookups depend on that data. Picking another region first
 * resolves a domain for the bind info. If that domain differs from the logged-in server, a dialog
 * either relocates the account and closes the activity or restores the saved region.
 */
package com.pelrelio.activity.addDevice.iot_bind;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelrelio.R;
import com.pelrelio.activity.action.WifiSettingsLauncher;
import com.pelrelio.activity.addDevice.AddDeviceCallback;
import com.pelrelio.activity.addDevice.BindInfoProvider;
import com.pelrelio.activity.login.ChoiseCountryCode;
import com.pelrelio.base.BaseFragment;
import com.pelrelio.entity.CountryInfo;
import com.pelrelio.myutil.KeyboardUtils;
import com.pelrelio.myutil.location.CountryDetail;
import com.pelrelio.myutil.log.AppLog;
import com.pelrelio.widget.dialog.CancelCallback;
import com.pelrelio.widget.dialog.ConfirmListener;
import com.pelrelio.widget.dialog.MessageDialog;
import com.pelrelio.widget.editview.PasswordText;
import com.nordaren.core.model.XmBindInfo;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.sysInterface.OnXmListener;
import com.nordaren.utils.DeviceInfo;
import com.nordaren.utils.ToastUtil;
import com.nordaren.utils.log.LogUtil;
import com.nordaren.utils.xml.XmlReader;

import java.util.ArrayList;
import java.util.List;

public class BindWifiSelectFragment extends BaseFragment {
    /**
     * View holder, created in onViewCreated, so no listener or lookup may touch it before the view
     * exists.
     */
    WifiViews views;
    /**
     * Host activity cast in onAttach; stays null if the host does not implement AddDeviceCallback.
     */
    AddDeviceCallback bindController;
    /**
     * Host activity cast in onAttach; its XmBindInfo is the shared object this screen writes ssid,
     * password and domain into.
     */
    BindInfoProvider bindInfoProvider;  // 绑定信息提供者

    /**
     * Created in onViewCreated and read in onResume to show the connected network name.
     */
    DeviceInfo wifiHelper;

    /**
     * Parsed country entries, each pairing a code with a name; joined to countryItems by name in
     * both lookup methods.
     */
    List<CountryDetail> countryEntries;
    /**
     * Built one-to-one from countryEntries in loadCountryList, adding the display name used on
     * screen.
     */
    List<CountryInfo> countryItems;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.iot_bind_wifi_select, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Read on every resume, so returning from the system Wi-Fi settings shows the newly joined
        // network.
        String wifiName = wifiHelper.getWifiSsid();
        views.wifiNameText.setText(wifiName);
    }

    /**
     * Set true when resolving a region's domain fails and false when it succeeds.
     */
    boolean relocatePending = false;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        views = new WifiViews();
        views.bindViews(view);

        // 密码控件
        applyPasswordFieldLayout();
        // 监听点击事件
        setupClickListeners();

        // Must exist before onResume, which runs after onViewCreated and reads the SSID through
        // it.
        wifiHelper = new DeviceInfo(activity);
        // 获取登录地域列表
        loadCountryList();
        // The country lists must already be loaded here, because countryNameForCode walks them.
        String countryCode = xmSystem.xmGetUserLoginCountry();
        // 展示名称
        String countryName = countryNameForCode(countryCode);
        views.regionText.setText(countryName);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // If this cast fails, neither field is set. If only the second cast fails,
            // bindController stays null. The OK button then does nothing.
            bindInfoProvider = (BindInfoProvider) activity;
            bindController = (AddDeviceCallback) activity;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Joins the two lists: code to entry, then entry name to item. For example, a code whose entry
     * name matches an item returns that item's display name. With no match it falls back to a
     * fixed default name.
     */
    private String countryNameForCode(String code) {
        for (CountryDetail detail : countryEntries) {
            if (code.equals(detail.getCode())) {
                for (CountryInfo item : countryItems) {
                    if (detail.getName().equals(item.getName())) {
                        return item.getDisplayName();
                    }
                }
            }
        }
        return "中国";
    }

    /**
     * 监听点击事件
     */
    private void setupClickListeners() {
        // 取消
        views.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });

        // 确定
        views.okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Text is trimmed, so a name of only spaces counts as empty and shows the "connect
                // to Wi-Fi first" toast.
                String ssid = views.wifiNameText.getText().toString().trim();
                String password = views.passwordText.getText().toString().trim();
                if (ssid == null || ssid.isEmpty()) {
                    ToastUtil.show(getActivity(), R.string.no_network_is_available_please_connect_to_wifi_first);
                    return;
                }

                if (bindInfoProvider == null || bindController == null) {
                    return;
                }

                // Writes into the provider's bind info object itself, so later steps of the host
                // see the ssid and password.
                XmBindInfo bindInfo = bindInfoProvider.getBindInfo();
                bindInfo.ssid = ssid;
                bindInfo.password = password;

                // Hides the keyboard before handing control back, so it does not stay over the
                // next screen.
                KeyboardUtils.hideKeyboard(views.passwordText);
                bindController.onCancel();
            }
        });

        // 修改WiFi网络
        views.changeWifiText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WifiSettingsLauncher.open(getActivity());
                activity.applyEnterTransition();
            }
        });

        // 显示、隐藏密码
        views.showPasswordIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between visible and hidden, swapping the icon so it always matches the
                // field's current state.
                boolean vis = views.passwordText.getPswVisible();
                if (vis) {
                    views.showPasswordIcon.setImageResource(R.drawable.unshowpsw);
                    views.passwordText.setPswVisible(false);
                } else {
                    if (vis) return;
                    views.showPasswordIcon.setImageResource(R.drawable.showpsw);
                    views.passwordText.setPswVisible(true);
                }
            }
        });

        // 修改地域
        views.changeRegionText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, ChoiseCountryCode.class);
                // Request code 100 is the one onActivityResult checks for the chosen country.
                startActivityForResult(intent, 100);
                activity.applyEnterTransition();
            }
        });
    }

    /**
     * 加载国家列表
     */
    private void loadCountryList() {
        // Resets the lists, so each call rebuilds them from the asset.
        countryEntries = null;

        countryItems = new ArrayList<CountryInfo>();

        try {
            countryEntries = XmlReader.parseAsset(activity, "countryMap.xml", CountryDetail.class, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        for (CountryDetail detail : countryEntries) {
            CountryInfo countryInfo = new CountryInfo(detail.getName(), detail.getValue());
            countryItems.add(countryInfo);
        }
    }

    /**
     * 地域信息解析与设置
     *
     * @param countryName 展示的国家名
     * @param isFirst 失败时是否处理并提示错误
     */
    private void relocateByCountryName(final String countryName, final boolean isFirst) {
        //手动转换国家名和serverCode
        String serverCode = countryNameToServerCode(countryName);

        activity.showLoading();
        LogUtil.error("Reloc", "===changeLocTogetServerCode=======");
        // The lookup key is the code from countryNameToServerCode. If no name matches, that is
        // "CN". On success the resolved domain replaces the bind info domain.
        xmSystem.xmParseCountryCodeToServerCode(activity, serverCode, new OnXmListener() {

            @Override
            public void onSuc(Object data) {
                String domain = (String) data;
                relocatePending = false;  // 清除需要地域绑定状态
                bindInfoProvider.getBindInfo().domain = domain;  // 重新设置绑定信息
                // A domain other than the current server's means binding would target another
                // server, so the user is asked to log in again.
                if (!domain.equals(xmSystem.xmGetServerCode())) {
                    LogUtil.error("Reloc", "===showMustReLoginDialog=======");
                    showReLoginDialog(countryName);
                }
                activity.hideLoading();
            }

            @Override
            public void onErr(XmErrInfo errInfo) {
                relocatePending = true; // 设置需要地域绑定状态
                // Only when isFirst is set does the error go through the activity's handler.
                // Otherwise it is only logged. The onCountrySelected path passes false.
                if (isFirst) {
                    activity.handleError(errInfo.errId, errInfo.errCode);
                    AppLog.write("add process:beginParseCountryCode err failafter");
                } else {
                    AppLog.write("add process:beginParseCountryCode err failbefore");
                }
                activity.hideLoading();
            }
        });
    }

    private void relocateCountry(String serverCode) {
        activity.showLoading();
        LogUtil.error("Reloc", "===sysRelocate=======" + serverCode);
        // On success the new domain is saved and the activity finishes with result 2.
        boolean r = xmSystem.xmReLocateCountry(serverCode, new OnXmListener() {
            @Override
            public void onSuc(Object data) {
                String domain = (String) data;
                activity.saveString("keyServerCodeDev", domain);
                LogUtil.error("Reloc", "===onSuc(=======");
                activity.setResult(2);
                activity.finish();
            }

            @Override
            public void onErr(XmErrInfo errInfo) {
                LogUtil.error("Reloc", "===onErr(=======" + errInfo.toString());
                // A toast appears only when the activity's handler did not process the error.
                if (!activity.handleError(errInfo.errId, errInfo.errCode)) {
                    ToastUtil.show(activity, R.string.operate_err);
                }
                activity.hideLoading();
            }
        });
        // A false return hides the loading indicator here rather than waiting for a callback.
        if (!r) {
            activity.hideLoading();
        }
    }

    /**
     * 根据国家名称获取serverCode
     */
    private String countryNameToServerCode(String countryName) {
        // Default returned when no display name matches. The result is a country code, which
        // callers pass on as the server code.
        String countryCode = "CN";
        for (CountryInfo item : countryItems) {
            if (countryName.equals(item.getDisplayName())) {
                for (CountryDetail detail : countryEntries) {
                    if (item.getName().equals(detail.getName())) {
                        countryCode = detail.getCode();
                        return countryCode;
                    }
                }
            }
        }
        return countryCode;
    }

    /**
     * Reads the private preferences file named "SHAREDPERENCES_NAME". A missing key returns
     * defValue.
     */
    public String getSharedString(String key, String defValue) {
        return activity.getSharedPreferences("SHAREDPERENCES_NAME",
                Context.MODE_PRIVATE).getString(key, defValue);
    }

    public void onCountrySelected(final String countryName) {
        // 显示
        handler.post(new Runnable() {
            @Override
            public void run() {
                views.regionText.setText(countryName);
            }
        });
        // 更新服务地域信息，带状态
        relocateByCountryName(countryName, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.error("activity", "setwifi onActivityResult " + requestCode + " " + resultCode);
        // Only the country screen's result 101 is handled. Its "countryname" extra is a display
        // name, not a code.
        if (requestCode == 100 && resultCode == 101) {
            String countryName = data.getStringExtra("countryname");
            onCountrySelected(countryName);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void showReLoginDialog(final String countryName) {
        LogUtil.debug("AddDeviceUserTip", "showMustReLoginDialog switchServer");
        handler.post(new Runnable() {
            @Override
            public void run() {
                MessageDialog dlg = new MessageDialog(getContext());
                // Not cancelable, so the user must either log in again or cancel.
                dlg.setCancelable(false);
                dlg.setMessageText(R.string.add_relocate_tip).setConfirmButton(R.string.login_again, new ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        String serverCode = countryNameToServerCode(countryName);
                        relocateCountry(serverCode);
                    }
                }).setCancelButton(R.string.cancel, new CancelCallback() {
                    @Override
                    public void onCancel() {
                        // Cancel reads the saved country code and restores both the region label
                        // and the bind info domain for that code. The domain is read from the key
                        // "keycountry2servecode" plus the code, and is empty if unsaved.
                        String serverCode = getSharedString("keyCountryPolitical", "");
                        views.regionText.setText(countryNameForCode(serverCode));
                        bindInfoProvider.getBindInfo().domain = getSharedString("keycountry2servecode" + serverCode, "");
                    }
                });
                dlg.show();
            }
        });
    }

    private void applyPasswordFieldLayout() {
        views.passwordText.setPswVisible(true);
        // The form is 80% of the screen width. For example, 1080 px gives 864 px.
        double screenWidth = getResources().getDisplayMetrics().widthPixels;
        views.allLayout.setLayoutParams(new LinearLayout.LayoutParams(
                (int) (screenWidth * 0.8), LinearLayout.LayoutParams.WRAP_CONTENT
        ));
    }

    /**
     * Caches the views found in the inflated layout, so the listeners need not look them up again.
     */
    private static class WifiViews {
        private LinearLayout allLayout;  // 根布局

        private PasswordText passwordText;  // 密码编辑 控件
        private ImageView showPasswordIcon;  // 显示、隐藏密码

        private TextView wifiNameText;  // Wifi名
        private TextView changeWifiText;  // 修改Wifi网络
        private TextView regionText;  // 地域
        private TextView changeRegionText;  // 修改地域
        private Button cancelButton;  // 取消
        private Button okButton;  // 确定

        /**
         * 绑定控件
         */
        public void bindViews(View rootView) {
            allLayout = (LinearLayout) rootView.findViewById(R.id.vAll);

            passwordText = (PasswordText) rootView.findViewById(R.id.vPassword);
            showPasswordIcon = (ImageView) rootView.findViewById(R.id.vShowPassword);

            wifiNameText = (TextView) rootView.findViewById(R.id.vWifiName);
            changeWifiText = (TextView) rootView.findViewById(R.id.vChangeWifi);
            regionText = (TextView) rootView.findViewById(R.id.vRegion);
            changeRegionText = (TextView) rootView.findViewById(R.id.vChangeRegion);
            cancelButton = (Button) rootView.findViewById(R.id.vCancel);
            okButton = (Button) rootView.findViewById(R.id.vOk);
        }
    }
}
