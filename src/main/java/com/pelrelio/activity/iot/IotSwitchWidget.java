/*
 * Home-screen widget provider for an IoT switch. onUpdate gives every widget id the iot_widget
 * layout, with a button that sends a broadcast with action "ACTION_00" back to this provider.
 * onReceive leaves every intent to the AppWidgetProvider base class, and the other lifecycle
 * callbacks only write debug logs.
 */
package com.pelrelio.activity.iot;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.pelrelio.R;
import com.nordaren.utils.log.LogUtil;

public class IotSwitchWidget extends AppWidgetProvider{
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        LogUtil.debug("12345","IotSwitchWidget onAppWidgetOptionsChanged");
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        LogUtil.debug("12345","IotSwitchWidget onDeleted");
    }

    @Override
    public void onDisabled(Context context) {
        LogUtil.debug("12345","IotSwitchWidget onDisabled");
    }

    @Override
    public void onEnabled(Context context) {
        LogUtil.debug("12345","IotSwitchWidget onEnabled");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }

    @Override
    public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {
        LogUtil.debug("12345","IotSwitchWidget onRestored");
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // An explicit intent aimed at this receiver class, so the click broadcast comes back here.
        Intent intent=new Intent(context,IotSwitchWidget.class);
        intent.setAction("ACTION_00");
        // Request code 0 gives every widget instance the same PendingIntent; Android 12+ requires
        // the mutability flag.
        PendingIntent pendingIntent=PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        RemoteViews remoteViews=new RemoteViews(context.getPackageName(), R.layout.iot_widget);
        remoteViews.setOnClickPendingIntent(R.id.vWidgetButton, pendingIntent);
        // One RemoteViews is applied to all ids in a single call.
        appWidgetManager.updateAppWidget(appWidgetIds,remoteViews);
    }
}
