/*
 * Ties account events to push registration. On a non-local login it sets "sp_key_alarm_logout" to
 * true and acts on the current account's token type. Type 1 registers with XGPushManager, type 2
 * asks GcmTokenManager for a token, and type 3 restarts AppStartup. On logout it sets that flag to
 * false and clears the account and device data held by PelrelioApplication. A successful XG
 * registration saves the username under "xg_push_account", and unregisterXgPush reads that key to
 * decide whether to reset the registration to "*". registerListeners must be called before login
 * and logout callbacks arrive.
 */
package com.pelrelio.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.pelrelio.myutil.log.AppLog;
import com.pelrelio.push.GcmTokenManager;
import com.pelrelio.app.AppStartup;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushManager;
import com.nordaren.core.event.XmSysEvent;
import com.nordaren.core.model.XmAccount;
import com.nordaren.core.sys.XmSystemImpl;
import com.nordaren.core.sysInterface.IXmSystem;
import com.nordaren.utils.log.LogUtil;

public class XgPushRegistrar implements XmSysEvent.LoginedListener, XmSysEvent.LogoutedListener {
    public static boolean enabled = true;
    public Context appContext;
    private GcmTokenManager tokenManager;

    public static void setEnabled(boolean enabled2) {
        enabled = enabled2;
    }

    public XgPushRegistrar(Context context) {
        this.appContext = context.getApplicationContext();
        this.tokenManager = GcmTokenManager.getInstance();
        // The callback is installed at construction, before bindTokenManager can request a token,
        // so a token that arrives later is saved under "sp_key_gcm_token".
        this.tokenManager.setTokenCallback(new GcmTokenManager.TokenCallback() {
            @Override
            public void onTokenReceived(String token) {
                AppLog.log("onGetTokenSuc:" + token);
                appContext.getSharedPreferences("SHAREDPERENCES_NAME", 0).edit().putString("sp_key_gcm_token", token).commit();
            }

            @Override
            public void onTimeout() {
                AppLog.log("onGetTokenTimeOut");
            }
        });
    }

    @Override
    public void onLogouted(String actName, String s1) {
        if (enabled) {
        }
        // Logout resets the alarm flag and drops the cached account and device data whatever the
        // account type, local accounts included.
        appContext.getSharedPreferences("SHAREDPERENCES_NAME", 0).edit().putBoolean("sp_key_alarm_logout", false).commit();
        PelrelioApplication.getInstance().setAccountData(null);
        PelrelioApplication.getInstance().setDeviceData(null);
    }

    @Override
    public void onLogined(String actName, final String checkStr) {
        // Local accounts skip every push step, and the alarm flag is left as it was.
        if (!XmSystemImpl.getInstance().xmGetCurAccount().isLocal()) {
            appContext.getSharedPreferences("SHAREDPERENCES_NAME", 0).edit().putBoolean("sp_key_alarm_logout", true).commit();
            if (XmSystemImpl.getInstance().xmGetCurAccount().getmTokenType() == 1) {
                // checkStr, not actName, is what gets registered as the XG account name.
                registerXgPush(checkStr);
            } else if (XmSystemImpl.getInstance().xmGetCurAccount().getmTokenType() == 2) {
                bindTokenManager();
            } else if (XmSystemImpl.getInstance().xmGetCurAccount().getmTokenType() == 3) {
                AppStartup.release(appContext);
                // Release followed by init restarts AppStartup for the newly logged-in account.
                AppStartup.init(appContext);
            }
        }
    }

    /**
     * Resets the XG registration to "*" first, then registers the given account
     * whether or not the reset succeeded.
     */
    public void registerXgPush(final String accountName) {
        // The account registration starts from inside these callbacks, so it never begins before
        // the "*" reset has reported a result.
        XGPushManager.registerPush(appContext, "*", new XGIOperateCallback() {
            @Override
            public void onFail(Object token, int errorCode, String msg) {
                LogUtil.error("XgPush", "registerCurUserXgPush unregisterPush onFail");
                registerAccountXgPush(accountName);
            }

            @Override
            public void onSuccess(Object token, int flag) {
                LogUtil.error("XgPush", "registerCurUserXgPush unregisterPush onSuccess");
                registerAccountXgPush(accountName);
            }
        });
        LogUtil.error("XgPush", "registerCurUserXgPush over " + accountName + " " + appContext);
    }

    public void bindTokenManager() {
        if (this.tokenManager != null) {
            this.tokenManager.requestToken(this.appContext);
        }
    }

    public void register(String token) {
        // The argument is used as the XG account name and is lowercased inside
        // registerAccountXgPush.
        registerAccountXgPush(token);
    }

    public void unregister() {
        unregisterXgPush();
    }

    public void registerListeners() {
        IXmSystem xmSysetm = XmSystemImpl.getInstance();
        xmSysetm.xmGetSysEventDistributor().registerOnLogoutedListener(this);
        xmSysetm.xmGetSysEventDistributor().registerOnLoginedListener(this);
    }

    public void unregisterXgPush() {
        LogUtil.error("XgPush", "---unregisterXgPush---");
        final SharedPreferences sp = appContext.getSharedPreferences("SHAREDPERENCES_NAME", 0);
        String account = sp.getString("xg_push_account", "");
        boolean isAccountEmpty = TextUtils.isEmpty(account);
        LogUtil.error("XgPush", "account:" + isAccountEmpty);
        // With no saved account no call is made. The saved account is cleared only on success, so
        // after a failed reset the next call tries again.
        if (!TextUtils.isEmpty(account)) {
            LogUtil.error("XgPush", "---unregisterPush before---");
            XGPushManager.registerPush(appContext, "*", new XGIOperateCallback() {
                @Override
                public void onSuccess(Object token, int flag) {
                    LogUtil.error("XgPush", "registerCurUserXgPush unregisterPush onSuccess");
                    sp.edit().putString("xg_push_account", "").apply();
                    String logStr = "unregister xg success token:" + token + "  flag " + flag;
                    LogUtil.error("XgPush", logStr);
                    AppLog.log(logStr);
                }

                @Override
                public void onFail(Object token, int errorCode, String msg) {
                    LogUtil.error("XgPush", "registerCurUserXgPush unregisterPush onFail");
                    String logStr = "unregister xg Failure token:" + token + "  errcode " + errorCode + " msg " + msg;
                    LogUtil.error("XgPush", logStr);
                    AppLog.log(logStr);
                }
            });
        }
    }

    public void registerAccountXgPush(String accountName) {
        LogUtil.error("XgPush", "_registerCurUserXgPush begin");
        LogUtil.error("XgPush", "_registerCurUserXgPush mXgRegSem required");
        final XmAccount acc = XmSystemImpl.getInstance().xmGetCurAccount();
        // A null or demo account, or "xg_push_switch" set to false (default true), returns before
        // anything is registered.
        if (acc == null) {
            return;
        }
        if (acc.isDemo()) {
            return;
        }
        final SharedPreferences sharedPreferences = this.appContext.getSharedPreferences("SHAREDPERENCES_NAME", 0);

        if (!sharedPreferences.getBoolean("xg_push_switch", true)) {
            return;
        }
        LogUtil.error("XgPush", "_registerCurUserXgPush registerPush before");
        // The registered name is lowercased, but on success the saved value is the account's
        // getmUsername rather than that name. For example, "UserA" registers as "usera" while
        // "xg_push_account" stores whatever getmUsername returns. A null accountName throws
        // NullPointerException here.
        XGPushManager.registerPush(this.appContext, accountName.toLowerCase(), new XGIOperateCallback() {
            @Override
            public void onSuccess(Object token, int flag) {
                String logStr = "register xg success token:" + token + "  flag " + flag;
                LogUtil.error("XgPush", logStr);
                AppLog.log(logStr);
                sharedPreferences.edit().putString("xg_push_account", acc.getmUsername()).apply();
            }

            @Override
            public void onFail(Object token, int errorCode, String msg) {
                String logStr = "register xg Failure token:" + token + "  errcode " + errorCode + " msg " + msg;
                LogUtil.error("XgPush", logStr);
                AppLog.log(logStr);
            }
        });
    }
}
