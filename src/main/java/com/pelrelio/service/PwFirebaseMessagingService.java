/*
 * Handles incoming Firebase Cloud Messaging messages. Each message first appends a timestamp to a
 * private file; then, only when a stored preference flag is true, a system notification is built
 * from the data payload. The notification appears only while the app is in the background. Tapping
 * it broadcasts to XgReceiver with a "detail" extra of "call" or "alarm", taken from the payload's
 * messageType. Type 1 plays a bundled call sound, and every other type plays the default sound.
 */
package com.pelrelio.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.pelrelio.R;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.myutil.log.AppLog;
import com.pelrelio.xgreceicer.XgReceiver;
import com.nordaren.utils.log.LogUtil;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * fcm notification from cloud
 * 1.message type :0:alarm message (default)
 * 2.message type :1:call message
 */
public class PwFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        AppLog.log("GCM MESSAGE RECEIEVE");

        // The timestamp is written for every message before the preference check, so messages that
        // are dropped still leave a line in the file.
        writeLogFile();
        SharedPreferences sp = getSharedPreferences("SHAREDPERENCES_NAME", Context.MODE_PRIVATE);
        boolean alarmLogout = sp.getBoolean("sp_key_alarm_logout", false);
        // When the flag is missing or false, the message is dropped here and none of the logging
        // below runs.
        if(!alarmLogout){
            return;
        }

        sendNotification(remoteMessage);

        String from = remoteMessage.getFrom();
        LogUtil.error("MyFirebaseMsgService", "From: " + from);

        if (remoteMessage.getData().size() > 0) {
            LogUtil.debug("MyFirebaseMsgService", "Message data payload: " + remoteMessage.getData());
        }

        if (remoteMessage.getNotification() != null) {
            LogUtil.debug("MyFirebaseMsgService", "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    private void sendNotification(RemoteMessage remoteMessage) {
        LogUtil.debug("AAAAAEEEEE", "PwFireBase===sendNotification===");
        // Notifications are shown only when BaseActivity reports the app in the background; in the
        // foreground this method does nothing.
        if (!BaseActivity.isAppInForeground()) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            Intent intent = new Intent(this, XgReceiver.class);
            intent.setAction(getPackageName() + ".xg.staticreceiver");

            // A missing messageType counts as 0. For example, "1" gives detail "call", while an
            // absent value or "0" gives "alarm".
            int msgTypeKey = remoteMessage.getData().get("messageType") != null ? Integer.valueOf(remoteMessage.getData().get("messageType")) : 0;
            int msgType = msgTypeKey;
            intent.putExtra("detail", msgTypeKey == 1 ? "call" : "alarm");

            // Channels exist from API 26. Creating one again with an existing ID keeps that
            // channel's user-changed settings, so this can run on every message.
            if (android.os.Build.VERSION.SDK_INT >= 26) {

                NotificationChannel mChannel = new NotificationChannel("my_channal_2",
                        getString(R.string.app_name),
                        android.app.NotificationManager.IMPORTANCE_DEFAULT);

                //Configure the notification channel
                mChannel.enableLights(true);
                mChannel.setLightColor(Color.RED);
                mChannel.enableVibration(true);

                notificationManager.createNotificationChannel(mChannel);
            }

            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
            // extras, so any tap delivers the latest message's detail.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            Bitmap largeIcon = BitmapFactory.decodeResource(getResources(),R.drawable.app_launcher);//获得通知上的大图标

    /* 使用NotificationCompat.Builder封装好需要显示的参数，标题、小图标、文字、Intent等 */
            Notification notification = new NotificationCompat.Builder(this,"my_channal_2")
                    .setContentTitle(remoteMessage.getData().get("title"))
                    .setSmallIcon(R.drawable.app_launcher,100)
                    .setLargeIcon(largeIcon)

                    .setContentText(remoteMessage.getData().get("message"))
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setWhen(System.currentTimeMillis())
                    .build();
            // On API 26 and above, the channel's sound applies instead of these per-notification
            // sound settings.
            if(msgType == 1){
                Uri alarmSound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
                        + getPackageName() + "/" + R.raw.call);
                notification.sound = alarmSound;
            }else{
                notification.defaults |= Notification.DEFAULT_SOUND;
            }

            // The fixed ID 0 makes each new notification replace the one shown before.
            notificationManager.notify(0, notification);
        }
    }

    /**
     * Appends the current local time to the app-private file named data, formatted as year, month,
     * day and time with Chinese unit characters and followed by a newline.
     */
    private void writeLogFile()
    {
        String formatString = "yyyy年MM月dd日HH:mm:ss";
        SimpleDateFormat formatter = new SimpleDateFormat(formatString);

        Date date = new Date(System.currentTimeMillis());

        String dateTime = formatter.format(date);
        dateTime += "\n";

        BufferedWriter writer = null;
        try {
            // MODE_APPEND keeps earlier lines, so the file grows by one line per message. I/O
            // errors are printed and otherwise ignored.
            FileOutputStream out = openFileOutput("data", Context.MODE_APPEND);
            writer = new BufferedWriter(new OutputStreamWriter(out));
            writer.write(dateTime);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
                try {
                    // The writer stays null if opening the file failed. Closing the BufferedWriter
                    // also closes the stream beneath it.
                    if (writer != null) {
                        writer.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
    }
}
