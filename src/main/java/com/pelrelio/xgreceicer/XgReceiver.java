package com.pelrelio.xgreceicer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelrelio.activity.login.V2SpalshActivity;

/**
 * A tapped push notification (extra "detail": "call" or "alarm"): remembers what to show and opens
 * the app, whose main screen then shows the call dialog or the alarm tab.
 */
public class XgReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String jump = "call".equals(intent.getStringExtra("detail")) ? "call" : "xgpush";
        context.getSharedPreferences("INTENT_KEY_PUSH", 0).edit().putString("xgpush", jump).commit();
        Intent launch = new Intent(context, V2SpalshActivity.class);
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(launch);
    }
}
