package com.pelrelio.app;

import android.content.Context;
import android.content.Intent;

import com.pelrelio.base.AccountEventListener;
import com.pelrelio.base.PelrelioApplication;
import com.pelrelio.service.XmPersistentMsgDealService;

/**
 * Process start-up from the splash screen: the account and push listeners once per application, then
 * the service that stores incoming alarms (restarted per account by release/init).
 */
public class AppStartup {
    private static Context prepared;

    public static synchronized void prepare(Context context) {
        if (prepared == context.getApplicationContext()) {
            return;
        }
        prepared = context.getApplicationContext();
        new AccountEventListener(context).registerListeners();
        PelrelioApplication.getInstance().getPushManager().registerListeners();
    }

    public static void start(Context context) {
        context.startService(new Intent(context, XmPersistentMsgDealService.class));
    }

    public static void init(Context context) {
        prepare(context);
        start(context);
    }

    public static void release(Context context) {
        context.stopService(new Intent(context, XmPersistentMsgDealService.class));
    }
}
