package com.pelrelio.myutil.mail;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.pelrelio.myutil.FileShareUtil;

import java.io.File;
import java.util.ArrayList;

/**
 * Hands a mail to the user's mail app through the system chooser. Attachments that do not exist
 * are left out.
 */
public class MailSender {

    /**
     * Returns false when the mail could not be handed over: an attachment outside the
     * FileProvider's paths, or no activity to start.
     */
    public static boolean send(Context context, String subject, String body, String to, String[] files) {
        ArrayList<Uri> uris = new ArrayList<>();
        try {
            for (String name : files) {
                File file = new File(name);
                if (file.exists()) {
                    uris.add(FileShareUtil.getUri(context, file));
                }
            }
        } catch (IllegalArgumentException e) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(intent, subject);
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.getApplicationContext().startActivity(chooser);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
