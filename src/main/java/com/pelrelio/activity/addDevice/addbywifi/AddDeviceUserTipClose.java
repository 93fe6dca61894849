/*
 * Network-configuration step that takes the Wi-Fi ssid, psw and keyType from the intent and makes
 * sure the device will be added under a server matching the account's current server code. On
 * create it loads countryMap.xml into two lists, then detectLocation resolves a server code from
 * cached preferences or geolocation through checkCountryServerCode. Whenever a resolved code
 * differs from AccountHolder.xmGetServerCode(), a dialog that cannot be cancelled pushes the user
 * to relocate. Picking another country through ChoiseCountryCode runs relocateCountry, which may
 * offer sysRelocate. The next button opens AddIOTDeviceActivity or AddDeviceConfigSearchActivity
 * only after checkServer passes and no parse failed, and that screen's result codes are mapped
 * onto this activity's result.
 */
package com.pelrelio.activity.addDevice.addbywifi;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pelrelio.R;
import com.pelrelio.activity.addDevice.AddDeviceConfigSearchActivity;
import com.pelrelio.activity.addDevice.addiot.AddIOTDeviceActivity;
import com.pelrelio.activity.login.ChoiseCountryCode;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.base.error.ErrorHandler;
import com.pelrelio.entity.CountryInfo;
import com.pelrelio.myutil.log.AppLog;
import com.pelrelio.myutil.location.CountryDetail;
import com.pelrelio.myutil.location.CountryLocator;
import com.pelrelio.widget.dialog.CancelCallback;
import com.pelrelio.widget.dialog.ConfirmListener;
import com.pelrelio.widget.dialog.MessageDialog;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.sysInterface.OnXmListener;
import com.nordaren.utils.ToastUtil;
import com.nordaren.utils.log.LogUtil;
import com.nordaren.utils.xml.XmlReader;

import java.util.ArrayList;
import java.util.List;

public class AddDeviceUserTipClose extends BaseActivity implements View.OnClickListener, ErrorHandler {
    /**
     * The Wi-Fi credentials arrive as extras and are forwarded unchanged to the next screen;
     * together with keyType they are kept across recreation by onSaveInstanceState.
     */
    private String ssid;
    private String psw;
    private String keyType;
    /**
     * When true, the tips text is hidden and the next step is the IOT add screen.
     */
    private boolean isAddIot;
    private TextView countryNameView;
    /**
     * Server code resolved for the chosen country; it stays null until a resolution succeeds, and
     * checkServer skips its comparison while it is null.
     */
    private String serverCode;
    /**
     * Set when the last relocateCountry conversion failed, so that goNextStep retries the
     * conversion instead of leaving this screen.
     */
    private boolean parseFailed = false;

    /**
     * Resolves the server code asynchronously. On success it stores serverCode, caches it under
     * "keycountry2servecode"+country when saveCode is true, and then either demands relocation or
     * shows the country's name. On error serverCode is left as it was. The loading dialog is
     * closed on both paths.
     */
    private void checkCountryServerCode(final String targetCountry, final String sysServercode, final boolean saveCode) {
        AppLog.log("add process:beginParseCountryCode");
        AccountHolder.xmParseCountryCodeToServerCode(this, targetCountry, new OnXmListener<String>() {
            @Override
            public void onSuc(String s) {
                serverCode = s;
                AppLog.log("add process:beginParseCountryCode suc:{}", s);
                if (saveCode) {
                    savePref("keycountry2servecode" + targetCountry, s);
                }
                if (!s.equals(sysServercode)) {
                    showMustRelocateDialog();
                } else {
                    // The label change is posted through handler instead of being made directly
                    // inside the listener callback.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            countryNameView.setText(getCountryName(targetCountry));
                        }
                    });
                }
                closeLoadingDialog();
                AppLog.log("add process:beginParseCountryCode over closeLoadingDialog");
            }

            @Override
            public void onErr(XmErrInfo xmErrInfo) {
                AppLog.log("add process:beginParseCountryCode err");
                closeLoadingDialog();
            }
        });
    }

    /**
     * Parsed entries of countryMap.xml; countryItems holds a CountryInfo per entry built from its
     * name and value, and the two lookup methods join the lists by name.
     */
    private List<CountryDetail> countryEntries;
    private List<CountryInfo> countryItems;

    /**
     * Rebuilds both lists from the asset; detectLocation and the lookup methods read them, so this
     * must run before them.
     */
    private void loadCountryMap() {
        countryEntries = null;
        countryItems = new ArrayList<CountryInfo>();
        try {
            countryEntries = XmlReader.parseAsset(this,
                    "countryMap.xml",
                    CountryDetail.class, null);
        } catch (Exception e) {

            e.printStackTrace();
        }


        for (CountryDetail countryEntry : countryEntries) {
            CountryInfo countryInfo = new CountryInfo(countryEntry.getName(), countryEntry.getValue());
            countryItems.add(countryInfo);
        }
    }


    /**
     * Chooses how to get a server code. The label first shows the login country, or "CN" when none
     * is known. For any config type other than 3: with no cached country, geolocate; with a
     * country but no cached code, convert it (e.g. "US" with no "keycountry2servecode" + "US"
     * entry → checkCountryServerCode("US", sys, true)); otherwise use the cached code directly,
     * without a request. Config type 3 skips detection, so serverCode stays null.
     */
    private void detectLocation() {
        showLoadingDialog();
        String countryPolitical = getPref("keyCountryPolitical", "");
        String savedSercode = getPref("keycountry2servecode" + countryPolitical, "");
        String sysServercode = AccountHolder.xmGetServerCode();
        String userLoginCountry = AccountHolder.xmGetUserLoginCountry();
        int servercodeConfigType = AccountHolder.xmGetServercodeConfigType();
        String defTestCountry = "CN";
        if (!TextUtils.isEmpty(userLoginCountry)) {
            defTestCountry = userLoginCountry;
        }
        AppLog.log("add process:detectLocation locationCountry:{} code:{} sysServercode:{} serverConfigType:{}", countryPolitical, savedSercode, sysServercode, servercodeConfigType);
        countryNameView.setText(getCountryName(defTestCountry));
        // The two asynchronous branches return early and close the loading dialog in their
        // callbacks; this method's own close at the end serves only the cached-code and type-3
        // paths.
        if (servercodeConfigType != 3) {
            if (TextUtils.isEmpty(countryPolitical)) {
                //还没有保存定位的国家，开始地理定位
                beginLocation(sysServercode);
                return;
            } else if (TextUtils.isEmpty(savedSercode)) {
                //已有定位的国家，但没有保存对应的servecode，开始转换
                checkCountryServerCode(countryPolitical, sysServercode, true);
                return;
            } else {
                this.serverCode = savedSercode;
                if (!savedSercode.equals(sysServercode)) {
                    //上次定位的服务器跟现在的不一致
                    showMustRelocateDialog();
                }
            }
        }
        closeLoadingDialog();

    }

    /**
     * Maps a displayed name, which is a CountryInfo value, to a country code: first the item whose
     * value matches, then the entry with the same name. Falls back to "CN" when nothing matches.
     */
    private String findCountryCode(String countryName) {
        for (CountryInfo countryInfo : countryItems) {
            if (countryName.equals(countryInfo.getValue())) {
                for (CountryDetail countryDetail : countryEntries) {
                    if (countryInfo.getName().equals(countryDetail.getName())) {
                        return countryDetail.getCode();
                    }
                }
            }
        }
        return "CN";//默认
    }


    /**
     * The dialog cannot be cancelled and has only a confirm button, so the user can only go on to
     * relocateToCurrentLocation.
     */
    private void showMustRelocateDialog() {
        LogUtil.debug("AddDeviceUserTip", "showMustRelocateDialog switchServer" + LogUtil.getCallerInfo());
        AppLog.log("add process:showMustRelocateDialog");
        LogUtil.error("Reloc", "===showMustRelocateDialog=======");
        handler.post(new Runnable() {
            @Override
            public void run() {
                MessageDialog dialog = new MessageDialog(getActivityContext());
                dialog.setCancelable(false);
                dialog.setMessageText(R.string.add_relocate_tip)
                        .setConfirmButton(R.string.login_again, new ConfirmListener() {
                            @Override
                            public void onConfirm() {
                                relocateToCurrentLocation();
                            }
                        });
                dialog.show();
            }
        });
    }

    /**
     * Inverse of findCountryCode: code → entry name → item value, falling back to "中国" when the
     * code is unknown.
     */
    private String getCountryName(String targetCountry_v) {
        for (CountryDetail countryDetail : countryEntries) {
            if (targetCountry_v.equals(countryDetail.getCode())) {
                for (CountryInfo countryInfo : countryItems) {
                    if (countryDetail.getName().equals(countryInfo.getName())) {
                        return countryInfo.getValue();
                    }
                }
            }
        }
        return "中国";
    }

    /**
     * Relocates to the cached geolocated country. Success stores the new code under
     * "keyServerCodeDev" and finishes without setting a result. Because handleError here always
     * returns false, failure always shows the generic toast and then the relocation dialog again,
     * so the user stays in this loop until relocation succeeds.
     */
    private void relocateToCurrentLocation() {
        LogUtil.error("Reloc", "===toCurLocation=======");
        showLoadingDialog();
        AccountHolder.xmReLocateCountry(getPref("keyCountryPolitical", ""),
                new OnXmListener<String>() {
                    @Override
                    public void onSuc(String s) {
                        LogUtil.error("Reloc", "===onSuc=======");
                        savePref("keyServerCodeDev", s);
                        finish();
                    }

                    @Override
                    public void onErr(XmErrInfo xmErrInfo) {
                        LogUtil.error("Reloc", "===XmErrInfo=======" + xmErrInfo.toString());
                        if (!handleError(xmErrInfo.errId, xmErrInfo.errCode)) {
                            ToastUtil.show(AddDeviceUserTipClose.this, R.string.operate_err);
                        }
                        closeLoadingDialog();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showMustRelocateDialog();
                            }
                        });
                        AppLog.log("add process:xmReLocateCountry err discribe:{} errCode:{} errId:{}", xmErrInfo.discribe, xmErrInfo.errCode, xmErrInfo.errId);
                    }
                });
    }

    /**
     * Geolocation path. An error or an empty country only closes the loading dialog and leaves
     * serverCode unchanged. Otherwise the country is converted with caching and also saved under
     * "keyCountryPolitical" for later detectLocation calls.
     */
    private void beginLocation(final String sysServercode) {
        AppLog.log("add process:beginLocation");
        CountryLocator.locateCountry(this, new CountryLocator.CountryListener() {
            @Override
            public void onError(int errCode) {
                AppLog.log("add process:getCountryFromLocation  err:{}", errCode);
                closeLoadingDialog();
            }

            @Override
            public void onCountry(String countryPolitical) {
                AppLog.log("add process:getCountryFromLocation  suc:{}", countryPolitical);
                if (TextUtils.isEmpty(countryPolitical)) {
                    closeLoadingDialog();
                    return;
                }
                //得到政治地理位置，开始转servercode
                checkCountryServerCode(countryPolitical, sysServercode, true);
                savePref("keyCountryPolitical", countryPolitical);
            }
        });
    }

    /**
     * Converts a user-chosen country name to a code and then to a server code. Success clears
     * parseFailed and, when the code differs from the account's, offers re-login. Failure sets
     * parseFailed; the toast appears only when gonext is true, meaning the retry came from the
     * next button, while a plain country change only logs.
     */
    private void relocateCountry(final String countryName,final boolean gonext) {
        String countryCode = findCountryCode(countryName);
        showLoadingDialog();
        LogUtil.error("Reloc", "===changeLocTogetServerCode=======");
        AccountHolder.xmParseCountryCodeToServerCode(this, countryCode, new OnXmListener<String>() {
            @Override
            public void onSuc(String s) {
                parseFailed = false;
                serverCode = s;
                if(!s.equals(AccountHolder.xmGetServerCode())){
                    LogUtil.error("Reloc", "===showMustReLoginDialog=======");
                    showReloginDialog(countryName);
                }
                closeLoadingDialog();
            }

            @Override
            public void onErr(XmErrInfo xmErrInfo) {
                parseFailed = true;
                if(gonext){
                    if (!handleError(xmErrInfo.errId, xmErrInfo.errCode)) {
                        ToastUtil.show(AddDeviceUserTipClose.this, R.string.operate_err);
                    }
                    AppLog.log("add process:beginParseCountryCode err failafter");
                }else {
                    AppLog.log("add process:beginParseCountryCode err failbefore");
                }
                closeLoadingDialog();
            }
        });
    }

    /**
     * Relocates the account to the given country code. Success stores the code under
     * "keyServerCodeDev" and finishes with result 2.
     */
    private void sysRelocate(String code) {
        showLoadingDialog();
        LogUtil.error("Reloc", "===sysRelocate=======" + code);
        boolean result = AccountHolder.xmReLocateCountry(code, new OnXmListener<String>() {
            @Override
            public void onSuc(String o) {
                savePref("keyServerCodeDev", o);
                LogUtil.error("Reloc", "===onSuc(=======");
                setResult(2);
                finish();
            }

            @Override
            public void onErr(XmErrInfo xmErrInfo) {
                LogUtil.error("Reloc", "===onErr(=======" + xmErrInfo.toString());
                if (!handleError(xmErrInfo.errId, xmErrInfo.errCode)) {
                    ToastUtil.show(AddDeviceUserTipClose.this, R.string.operate_err);
                }
                closeLoadingDialog();
            }
        });
        // A false return means the relocation request was not started, so the loading dialog is
        // closed directly here.
        if (!result) {
            //未能发起重新定位
            closeLoadingDialog();
        }
    }

    /**
     * Tapping the country name opens ChoiseCountryCode with request 100; its answer comes back
     * through onActivityResult.
     */
    public void initViews() {
        bindClickView(R.id.btn_bar_back);
        ((Button) findViewById(R.id.btn_set_net_next)).setOnClickListener(this);
        ((TextView) findViewById(R.id.tv_bar_title)).setText(R.string.network_configuration);
        if (isAddIot) {
            ((TextView) findViewById(R.id.tv_tips)).setVisibility(View.GONE);
        }
        countryNameView = (TextView) findViewById(R.id.tv_countryname);
        countryNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(AddDeviceUserTipClose.this, ChoiseCountryCode.class);
                startActivityForResult(it, 100);
                animateForward();
            }
        });
    }

    /**
     * Shows the new name at once, then resolves it with gonext false, so a failed resolution stays
     * silent until the user presses next.
     */
    public void onCountryChanged(final String name) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                countryNameView.setText(name);
            }
        });
        relocateCountry(name,false);
    }

    /**
     * Always returns false, so every caller falls through to the generic operate_err toast.
     */
    @Override
    public boolean handleError(int errId, int errCode) {
        return false;
    }

    /**
     * Confirm relocates the account to the chosen country. Cancel reverts the label to the
     * geolocated country and serverCode to that country's cached code. With no cached code,
     * serverCode becomes "" rather than null, so the next checkServer call sees a mismatch and
     * demands relocation.
     */
    public void showReloginDialog(final String country) {
        LogUtil.debug("AddDeviceUserTip", "showMustReLoginDialog switchServer");
        handler.post(new Runnable() {
            @Override
            public void run() {
                MessageDialog dialog = new MessageDialog(getActivityContext());
                dialog.setCancelable(false);
                dialog.setMessageText(R.string.add_relocate_tip)
                        .setConfirmButton(R.string.login_again, new ConfirmListener() {
                            @Override
                            public void onConfirm() {
                                String countryCode = findCountryCode(country);
                                sysRelocate(countryCode);
                            }
                        })
                        .setCancelButton(R.string.cancel, new CancelCallback() {
                            @Override
                            public void onCancel() {
                                String country = getPref("keyCountryPolitical", "");
                                countryNameView.setText(getCountryName(country));
                                serverCode = getPref("keycountry2servecode" + country, "");
                            }
                        });
                dialog.show();
            }
        });
    }

    /**
     * Returns true when serverCode is null or equals the account's server code; on a mismatch it
     * shows the relocation dialog and returns false.
     */
    public boolean checkServer() {
        LogUtil.error("CheckServer", "mCurTargetServercode :" + serverCode);
        if (serverCode != null) {
            if (!serverCode.equals(AccountHolder.xmGetServerCode())) {
                AppLog.log("add process:checkServer must relocate");
                showMustRelocateDialog();
                return false;
            }
        }
        return true;
    }

    /**
     * Runs with the loading dialog already shown by onClick. With parseFailed set, it re-runs the
     * conversion on the label's text and does not move on.
     */
    public void goNextStep() {
        if (!checkServer()) {
            closeLoadingDialog();
            return;
        }
        if (!parseFailed) {
            AppLog.log("add process:NextStep goto AddDeviceConfigSearchActivity 1");
            try {
                Intent intent = new Intent();
                intent.setClass(this, isAddIot?AddIOTDeviceActivity.class:AddDeviceConfigSearchActivity.class);
                intent.putExtra("ssid", ssid);
                intent.putExtra("psw", psw);
                intent.putExtra("keyType", keyType);
                intent.putExtra("isaddiot", isAddIot);
                // Request 10101 is matched in onActivityResult to map the child's result.
                startActivityForResult(intent, 10101);
                animateForward();
            }catch (Exception e){
                e.printStackTrace();
                AppLog.log("add process:goto exception");
            }
            AppLog.log("add process:NextStep goto AddDeviceConfigSearchActivity 2");
        }else {
            AppLog.log("parseFail nextStep");
            String name = countryNameView.getText().toString();
            relocateCountry(name,true);
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.error("activity", "setwifi onActivityResult " + requestCode + " " + resultCode);
        // Child results: 1 passes on result 1 and goes back; 2, 3 and 5 pass on result 2; 6 and 7
        // finish without setting a result; any other code keeps this screen open.
        if (requestCode == 10101) {//add device
            switch (resultCode) {
                case 1:
                    setResult(1);
                    finish();
                    animateBackward();
                    break;
                case 2:
                case 3:
                case 5:
                    setResult(2);
                    finish();
                    break;
                case 7:
                case 6:
                    finish();
                    animateBackward();
                    break;
            }
        } else if (requestCode == 100 && resultCode == 101) {
            String countryname = data.getStringExtra("countryname");
            onCountryChanged(countryname);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_bar_back:
                onBackPressed();
                break;
            case R.id.btn_set_net_next:
                showLoadingDialog();
                goNextStep();
                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both an initialized AccountHolder and a current account are required before any view or
        // lookup is touched.
        if (!AccountHolder.isInited() || null == AccountHolder.xmGetCurAccount()) {
            finish();
            return;
        }
        setContentView(R.layout.activity_add_device_user_tip_close);

        Intent intent = getIntent();
        ssid = intent.getStringExtra("ssid");
        psw = intent.getStringExtra("psw");
        keyType = intent.getStringExtra("keyType");
        isAddIot = intent.getBooleanExtra("isaddiot",false);

        // When the activity is being recreated, saved state replaces the extras if ssid or keyType
        // is missing.
        if (savedInstanceState != null && (ssid == null || keyType == null)) {
            ssid = savedInstanceState.getString("ssid");
            psw = savedInstanceState.getString("psw");
            keyType = savedInstanceState.getString("keyType");
        }
        setErrorHandler(this);
        // initViews must run before detectLocation, which writes to countryNameView, and
        // loadCountryMap before it as well, since getCountryName reads the lists.
        initViews();
        loadCountryMap();
        detectLocation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * isAddIot is not saved here because onCreate reads it again from the intent.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        LogUtil.verbose("activity", "config onSaveInstanceState");
        super.onSaveInstanceState(outState);
        outState.putString("ssid", ssid);
        outState.putString("psw", psw);
        outState.putString("keyType", keyType);
    }
}
