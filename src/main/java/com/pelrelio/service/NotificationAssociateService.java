/*
 * Listens for status-bar notifications being posted or removed and only writes a log line for each
 * event; the notification passed in is never read.
 */
package com.pelrelio.service;

import android.annotation.TargetApi;
import android.os.Build;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.nordaren.utils.log.LogUtil;

/**
 * NotificationListenerService exists from API 18, the level named here.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class NotificationAssociateService extends NotificationListenerService {

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        LogUtil.info("SevenNLS", "Notification posted");
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        LogUtil.info("SevenNLS", "Notification removed");
    }
}
