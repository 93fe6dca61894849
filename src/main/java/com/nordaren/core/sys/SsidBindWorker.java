/*
 * Starts device binding by broadcasting the target network's ssid and password, through smart
 * link, voice link or both, as linkType selects. It can also search for the device's uuid. The
 * broadcast info is built as in LanBindWorker but carries mSsid and mPsw, and it is masked in the
 * log and in ActionTracker. A uuid found by the search, or the mac from an IPC status of 1, goes
 * to bindCallback.startBind. enable, disable and stop touch only the link kinds linkType selects,
 * while release stops the search and releases the helper. setSkipUuidSearch has to be called
 * before start to affect it.
 */
package com.nordaren.core.sys;

import android.content.Context;

import com.xm.logger_lib.ActionTracker;
import com.xm.logger_lib.ActionType;
import com.xm.logger_lib.KeyValue;
import com.nordaren.core.config.AppConfig;
import com.nordaren.core.log.Logger2;
import com.nordaren.core.model.XmAccount;
import com.nordaren.core.model.XmAppType;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.model.XmLinkType;
import com.nordaren.core.model.XmSysDataDef;
import com.nordaren.core.sysInterface.IXmSystem;
import com.nordaren.core.sysInterface.OnXmListener;
import com.nordaren.utils.DeviceInfo;

public class SsidBindWorker implements BindWorker {

    private String mSsid;
    private String mPsw;
    private BindCallback bindCallback;
    private Context context;
    private BindBinder linkHelper;
    private IXmSystem system;
    private Logger2 logger;
    private XmLinkType linkType;
    /**
     * When true, start neither searches for the uuid nor installs the IPC status callback, so only
     * the broadcasts run and nothing here calls startBind.
     */
    private boolean skipUuidSearch = false;

    SsidBindWorker(String ssid, String psw, XmLinkType linkType, BindCallback bindCallback, Context context, BindBinder linkHelper, IXmSystem system, Logger2 logger) {
        this.mSsid = ssid;
        this.mPsw = psw;
        this.bindCallback = bindCallback;
        // Keeps the application context instead of the one passed in, so the worker does not hold
        // on to a shorter-lived context.
        this.context = context.getApplicationContext();
        this.linkHelper = linkHelper;
        this.system = system;
        this.logger = logger;
        this.linkType = linkType;
    }

    /**
     * Read only inside start, so a change applies from the next start call.
     */
    public void setSkipUuidSearch(boolean skipUuidSearch) {
        this.skipUuidSearch = skipUuidSearch;
    }

    @Override
    public boolean start() {
        DeviceInfo deviceInfo = new DeviceInfo(this.context);
        String deviceSsid = deviceInfo.getDeviceSsid();
        // A null Wi-Fi password becomes an empty string before it goes into the broadcast info.
        String password = deviceInfo.getPassword() == null ? "" : deviceInfo.getPassword();

        XmAccount xmAccount = this.system.xmGetCurAccount();
        long mgrIp = 0;
        long userid = 0;
        // With no account or a demo account, mgrIp and userid stay 0.
        if (xmAccount != null && !xmAccount.isDemo()) {
            mgrIp = xmAccount.getmMgrIp();
            userid = xmAccount.getmUserId();
        }
        String serverCode = this.system.xmGetServerCode();
        String countryCode = this.system.xmGetUserLoginCountry();
        String currLanguage = this.context.getResources().getConfiguration().locale.getLanguage();
        // An exact, trimmed match against zh, ja, pt and en; anything else, such as "fr",
        // broadcasts "en".
        String[] a = new String[]{"zh", "ja", "pt", "en"};
        String realLang = "en";
        for (int i = 0; i < a.length; i++) {
            String apV = a[i];

            if (currLanguage.trim().equals(apV)) {
                realLang = apV;
            }
        }
        // mSsid and mPsw fill the first and third arguments, which LanBindWorker leaves null.
        XmSysDataDef.XmBroadcastInfo info = new XmSysDataDef.XmBroadcastInfo(mSsid, deviceInfo.getOriginSsid(), mPsw, deviceSsid, "s", password, mgrIp, serverCode, realLang, userid, deviceInfo.getWifiMac());

        // Only the app type checked here gets lengthOffset set, to 100; for the others the field
        // keeps whatever XmBroadcastInfo gives it.
        if(AppConfig.appType== XmAppType.BoYun.value){
            info.lengthOffset = 100;
        }

        // The password slot is always logged as "***", and the MAC bytes become text with the
        // platform default charset.
        logger.logf("xmStartCycleBroadCat-info-" +
                " mSsid:{}" +
                " ssid:{}" +
                "  psw:{}" +
                " mgrIp:{}" +
                " data:{}" +
                "keytype:{}" +
                " language:{}" +
                " phoneIp:{}" +
                "serverAddr:{}" +
                " userid:{}" +
                " mac:{} " +
                "",mSsid, info.ssid, "***", info.mgrIp, info.data, info.keytype, info.language, info.phoneIp, info.serverAddr, info.userid, new String(info.macAddr)
        );

        ActionTracker.updateAction(ActionType.AddDev,
                new KeyValue("ssid", info.ssid),
                new KeyValue("psw", "***"),
                new KeyValue("wifimac", new String(info.macAddr)),
                new KeyValue("mgrIp", "" + info.mgrIp),
                new KeyValue("serveraddr", info.serverAddr),
                new KeyValue("username", ""),
                new KeyValue("userid", "" + info.userid),
                new KeyValue("location", countryCode)
        );

        // MixLink starts both broadcasts, SmartLink and VoiceLink start only their own, and any
        // other link type starts neither.
        if (linkType == XmLinkType.MixLink || linkType == XmLinkType.SmartLink) {
            linkHelper.startSmartLink(info);
        }

        if (linkType == XmLinkType.MixLink || linkType == XmLinkType.VoiceLink) {
            linkHelper.startVoiceLink(info);
        }

        if (!skipUuidSearch) {
            logger.log("---xmStartGetUuidBySsid run begin---");
            // Search errors are only logged and do not reach bindCallback, so a failed search
            // leaves the worker waiting on the status callback.
            linkHelper.startGetUuidBySsid(info, new OnXmListener<String>() {
                @Override
                public void onSuc(String uuid) {
                    logger.logf("@xmStartGetUuidBySsid----searched uuid:{} -----",uuid);
                    bindCallback.startBind(uuid);
                    ActionTracker.updateAction(ActionType.AddDev, new KeyValue("searchedUUID",uuid));
                }

                @Override
                public void onErr(XmErrInfo xmErrInfo) {
                    logger.log("@xmStartGetUuidBySsid----searched onErr:"+xmErrInfo.errCode);
                }
            });

            // Status 1 passes the reported mac to startBind, a second route to binding besides the
            // uuid search; statuses 0 and 2 are only logged.
            linkHelper.setIPCStatusCallback(new XmSysDataDef.XmIPCStatusCallback() {
                @Override
                public void onGetIPCStatus(XmSysDataDef.XmIPCStatus status) {
                    switch (status.status) {
                        case 0:
                            logger.log("--IPCStatus-ConnectWifiSuc");
                            break;
                        case 1:
                            logger.logf("--IPCStatus-ConnectMgrSuc mac:{}",status.mac);
                            bindCallback.startBind(status.mac);
                            break;
                        case 2:
                            logger.log("--IPCStatus-ConnectMgrFai");
                            break;
                        default:
                            break;
                    }
                }
            });
        }


        return true;
    }

    @Override
    public boolean enable() {
        // Enables only the link kinds that start would have used, but always sets the overall
        // flag.
        if (linkType == XmLinkType.MixLink || linkType == XmLinkType.SmartLink) {
            linkHelper.setSmartLinkEnabled(true);
        }

        if (linkType == XmLinkType.MixLink || linkType == XmLinkType.VoiceLink) {
            linkHelper.setVoiceLinkEnabled(true);
        }

        linkHelper.setEnabled(true);
        return true;
    }

    @Override
    public boolean disable() {
        // Disables voice link before smart link, the reverse of enable, and clears the overall
        // flag whatever linkType is.
        if (linkType == XmLinkType.MixLink || linkType == XmLinkType.VoiceLink) {
            linkHelper.setVoiceLinkEnabled(false);
        }

        if (linkType == XmLinkType.MixLink || linkType == XmLinkType.SmartLink) {
            linkHelper.setSmartLinkEnabled(false);
        }
        linkHelper.setEnabled(false);
        return true;
    }

    @Override
    public boolean stop() {
        // Stops only the broadcasts linkType started. The uuid search keeps running until release,
        // and the empty listener means nothing waits for voice link to finish.
        if (linkType == XmLinkType.MixLink || linkType == XmLinkType.VoiceLink) {
            linkHelper.stopVoiceLink(new BindBinder.ConfigDoneListener() {
                @Override
                public void onConfigDone() {

                }
            });
        }

        if (linkType == XmLinkType.MixLink || linkType == XmLinkType.SmartLink) {
            linkHelper.stopSmartLink();
        }
        return true;
    }

    @Override
    public boolean release() {
        // Stops the uuid search and releases the helper but does not stop the broadcasts, which is
        // stop's job.
        linkHelper.stopSearch();
        linkHelper.release();
        return true;
    }
}
