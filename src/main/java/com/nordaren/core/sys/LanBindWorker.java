/*
 * Drives LAN-based device binding. start collects the phone's Wi-Fi details, the current account,
 * the server code and the UI language into one broadcast info. It records that info in the log and
 * in ActionTracker with the password masked, then gives it to BindBinder for a uuid search by LAN
 * key and for a LAN bind. A device id from either the search or an IPC status of 1 goes to
 * bindCallback.startBind, so both paths can trigger a bind. A LAN bind error goes to
 * bindCallback.onBindError. enable, disable, stop and release forward to the shared BindBinder,
 * switching its smart-link, voice-link and overall parts together.
 */
package com.nordaren.core.sys;

import android.content.Context;
import android.util.Log;

import com.xm.logger_lib.ActionTracker;
import com.xm.logger_lib.ActionType;
import com.xm.logger_lib.KeyValue;
import com.nordaren.core.log.Logger2;
import com.nordaren.core.model.XmAccount;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.model.XmLanBindInfo;
import com.nordaren.core.model.XmSysDataDef;
import com.nordaren.core.sysInterface.IXmSystem;
import com.nordaren.core.sysInterface.OnXmListener;
import com.nordaren.utils.DeviceInfo;
import com.nordaren.utils.log.LogUtil;

public class LanBindWorker implements BindWorker {

    private String mSsid;
    private String mPsw;

    private BindCallback bindCallback;
    private Context context;
    private BindBinder linkHelper;
    private IXmSystem system;
    private Logger2 logger;

    /**
     * Takes the password before the ssid, the reverse of SsidBindWorker's constructor; callers
     * must keep that order.
     */
    public LanBindWorker(final String psw, final String ssid, BindCallback bindCallback, Context context, BindBinder linkHelper,
                         IXmSystem system, Logger2 logger) {
        this.mSsid = ssid;
        this.mPsw = psw;
        this.bindCallback = bindCallback;
        this.context = context;
        this.linkHelper = linkHelper;
        this.system = system;
        this.logger = logger;
    }

    @Override
    public boolean start() {

        DeviceInfo deviceInfo = new DeviceInfo(this.context);
        String deviceSsid = deviceInfo.getDeviceSsid();
        // A null Wi-Fi password becomes an empty string, so the broadcast info never gets null
        // here.
        String password = deviceInfo.getPassword() == null ? "" : deviceInfo.getPassword();

        XmAccount xmAccount = this.system.xmGetCurAccount();
        // With no account or a demo account, mgrIp and userid stay 0 in the broadcast.
        long mgrIp = 0;
        long userid = 0;
        if (xmAccount != null && !xmAccount.isDemo()) {
            mgrIp = xmAccount.getmMgrIp();
            userid = xmAccount.getmUserId();
        }
        String serverCode = this.system.xmGetServerCode();
        String countryCode = this.system.xmGetUserLoginCountry();
        String currLanguage = this.context.getResources().getConfiguration().locale.getLanguage();
        // The language code is compared exactly, after trimming, with zh, ja, pt and en; any other
        // code falls back to en. For example, "de" gives "en" and "ja" gives "ja".
        String[] a = new String[]{"zh", "ja", "pt", "en"};
        String realLang = "en";
        for (int i = 0; i < a.length; i++) {
            String apV = a[i];

            if (currLanguage.trim().equals(apV)) {
                realLang = apV;
            }
        }

        // The first and third arguments are null here; mSsid and mPsw reach the device through
        // startBindLan instead. The key type is the literal "s".
        XmSysDataDef.XmBroadcastInfo info = new XmSysDataDef.XmBroadcastInfo(null, deviceInfo.getOriginSsid(), null, deviceSsid, "s", password, mgrIp, serverCode, realLang, userid, deviceInfo.getWifiMac());
        // The password slot is always logged as "***". The MAC bytes are turned into text with the
        // platform default charset.
        logger.logf("xmStartCycleBroadCat-info-" +
                " ssid:{}" +
                "  psw:{}" +
                " mgrIp:{}" +
                " data:{}" +
                "keytype:{}" +
                " language:{}" +
                " phoneIp:{}" +
                "serverAddr:{}" +
                " userid:{}" +
                " mac:{}" +
                " originssid:{} " +
                "",info.ssid, "***", info.mgrIp, info.data, info.keytype, info.language, info.phoneIp, info.serverAddr, info.userid, new String(info.macAddr), deviceInfo.getOriginSsid()
        );

        // Records the same broadcast details for the AddDev action, with the password masked and
        // the username left empty.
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

        // Errors from the uuid search are ignored; failures of this worker reach the caller only
        // through startBindLan's onErr.
        linkHelper.startGetUuidByLanKey("xmlanbind", info, new OnXmListener<String>() {
            @Override
            public void onSuc(String uuid) {
                logger.logf("@xmStartGetUuidByLanKey----searched uuid:{} -----",uuid);
                Log.d("LanBindWorker", "Bind:xmStartGetUuidByLanKey:onSuc: startBind(uuid)");
                bindCallback.startBind(uuid);
                ActionTracker.updateAction(ActionType.AddDev, new KeyValue("searchedUUID",uuid));
            }

            @Override
            public void onErr(XmErrInfo xmErrInfo) {

            }
        });

        // Status 0 and 2 are only logged. Status 1 passes the reported mac to startBind, a second
        // route to binding besides the uuid search. Other values are ignored.
        linkHelper.setIPCStatusCallback(new XmSysDataDef.XmIPCStatusCallback() {
            @Override
            public void onGetIPCStatus(XmSysDataDef.XmIPCStatus status) {
                switch (status.status) {
                    case 0:
                        logger.log("--IPCStatus-ConnectWifiSuc");
                        Log.d("LanBindWorker", "Bind:ConnectWifiSuc: ");
                        break;
                    case 1:
                        logger.logf("--IPCStatus-ConnectMgrSuc mac:{}",status.mac);
                        Log.d("LanBindWorker", "Bind:ConnectMgrSuc:onGetIPCStatus:startBind(status.mac) ");
                        bindCallback.startBind(status.mac);
                        break;
                    case 2:
                        logger.log("--IPCStatus-ConnectMgrFai");
                        Log.d("LanBindWorker", "Bind:ConnectMgrFai: ");
                        break;
                    default:
                        break;
                }
            }
        });
        // Success is only logged at debug level; the bind itself continues through startBind from
        // the search or the status callback.
        linkHelper.startBindLan("xmlanbind", mPsw, mSsid, info, new OnXmListener<XmLanBindInfo>() {
            @Override
            public void onSuc(XmLanBindInfo xmLanBindInfo) {
                LogUtil.debug("StartBindLan","===== onSuc:"+xmLanBindInfo);
            }

            @Override
            public void onErr(XmErrInfo xmErrInfo) {
                LogUtil.debug("StartBindLan","===== onErr:"+xmErrInfo.toString());
                logger.logf("@xmStartBindLanIpc onErr errcode:{}",xmErrInfo.errCode);
                // Passes the stored password along with the error so the caller can tell which
                // attempt failed.
                bindCallback.onBindError(mPsw,xmErrInfo);
            }
        });
        return true;
    }

    @Override
    public boolean enable() {
        // Turns on smart link, voice link and the overall flag every time, whatever way the bind
        // was started.
        linkHelper.setSmartLinkEnabled(true);
        linkHelper.setVoiceLinkEnabled(true);
        linkHelper.setEnabled(true);
        return true;
    }

    @Override
    public boolean disable() {
        // Turns voice link, smart link and the overall flag off, in the reverse order from enable.
        linkHelper.setVoiceLinkEnabled(false);
        linkHelper.setSmartLinkEnabled(false);
        linkHelper.setEnabled(false);
        return true;
    }

    @Override
    public boolean stop() {
        // Stops the LAN bind and both link broadcasts but leaves the uuid search running; release
        // is what stops the search. The stop listener is empty, so nothing waits for voice link to
        // finish.
        linkHelper.stopLanBind();
        linkHelper.stopVoiceLink(new BindBinder.ConfigDoneListener() {
            @Override
            public void onConfigDone() {

            }
        });
        linkHelper.stopSmartLink();
        return true;
    }

    @Override
    public boolean release() {
        // Stops the LAN bind and the search before releasing the helper.
        linkHelper.stopLanBind();
        linkHelper.stopSearch();
        linkHelper.release();
        return true;
    }
}
