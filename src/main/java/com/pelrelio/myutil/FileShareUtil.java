package com.pelrelio.myutil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;

import java.io.File;

/**
 * Files are handed to other apps as content: URIs of the FileProvider with authority
 * "<package>.fileprovider".
 */
public class FileShareUtil {

    public static void shareFile(Activity activity, File file) {
        // A name like clip.mp4 yields the extension mp4, which the system MIME map turns into
        // video/mp4.
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(type != null ? type : "*/*");
        intent.putExtra(Intent.EXTRA_STREAM, getUri(activity, file));
        // Without this grant, the receiving app could not open the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, file.getName()));
    }

    public static Uri getUri(Context context, File file) {
        // FileProvider throws IllegalArgumentException when the file lies outside its configured
        // paths.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }
}
