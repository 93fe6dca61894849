/*
 * Keeps a shared-preferences login flag in step with account events from the XmSystemImpl event
 * distributor. A login records the flag as true along with the account name, while a logout or a
 * password change sets the flag to false. registerListeners must be called once after construction
 * before any callback fires. All three callbacks write to the same "SHAREDPERENCES_NAME"
 * preference file.
 */
package com.pelrelio.base;

import android.content.Context;
import android.content.SharedPreferences;

import com.nordaren.core.event.XmSysEvent;
import com.nordaren.core.sys.XmSystemImpl;
import com.nordaren.core.sysInterface.IXmSystem;

public class AccountEventListener implements XmSysEvent.LoginedListener, XmSysEvent.LogoutedListener, XmSysEvent.PswModifyListener {
    /**
     * Global switch shared by every instance; only onLogouted checks it, so logins and password
     * changes are recorded even when it is false.
     */
    public static boolean enabled = true;
    public Context appContext;

    public static void setEnabled(boolean enabled2) {
        enabled = enabled2;
    }

    public AccountEventListener(Context context) {
        // Keeping the application context instead of the passed one means the listener never holds
        // on to a caller's activity.
        this.appContext = context.getApplicationContext();
    }

    public void registerListeners() {
        IXmSystem xmSysetm = XmSystemImpl.getInstance();
        xmSysetm.xmGetSysEventDistributor().registerOnLogoutedListener(this);
        xmSysetm.xmGetSysEventDistributor().registerOnLoginedListener(this);
        xmSysetm.xmGetSysEventDistributor().registerOnPswModifyListener(this);
    }

    @Override
    public void onLogined(String actName, String checkStr) {
        SharedPreferences sp = appContext.getSharedPreferences("SHAREDPERENCES_NAME", 0);
        // The "_local_" account is skipped, so a local session neither marks the user as logged in
        // nor overwrites the stored last account.
        if (!actName.equals("_local_")) {
            sp.edit().putBoolean(CommonConstants.keyLoggedIn, true).putString(CommonConstants.keyLastAccount, actName).apply();
        }
    }

    @Override
    public void onPswModified(String actName) {
        SharedPreferences preferences = appContext.getSharedPreferences("SHAREDPERENCES_NAME",
                Context.MODE_PRIVATE);
        // Uses commit, which writes synchronously, unlike the asynchronous apply used on login.
        preferences.edit().putBoolean(CommonConstants.keyLoggedIn, false).commit();
    }

    @Override
    public void onLogouted(String actName, String checkStr) {
        if (enabled) {
            appContext.
                    getSharedPreferences("SHAREDPERENCES_NAME", Context.MODE_PRIVATE).edit().putBoolean(CommonConstants.keyLoggedIn, false).commit();
        }
    }
}
