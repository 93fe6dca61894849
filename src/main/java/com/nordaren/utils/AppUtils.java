/*
 * Static helpers over an Android Context. They read package, manifest and process details, check
 * whether an intent resolves, read the ringer mode, compare dotted versions, open the app settings
 * page and probe once for an H.264 decoder. The version and meta-data readers return "" when the
 * package manager lookup throws instead of letting the exception through. Several methods delegate
 * to one implementation: the three meta-data suffix getters to getMetaDataString, and the three
 * intent checks to canResolve. The only state is the decoder cache, filled under the class lock.
 */
package com.nordaren.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;

import java.util.List;

public class AppUtils {
    /**
     * A null value means the codec list has not been probed yet; after the first probe it holds
     * the answer for the life of the process.
     */
    private static Boolean forceSoftDecode;

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            // With "" the version comparison treats the installed version as all zeros, so any
            // update with a non-zero number counts as newer.
            return "";
        }
    }

    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static String getProcessName(Context context) {
        // Matches this process by pid; when the service, the list or a match is missing, it falls
        // back to the application's default process name.
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo p : processes) {
                if (p.pid == Process.myPid()) {
                    return p.processName;
                }
            }
        }
        return context.getApplicationInfo().processName;
    }

    public static boolean isInProcess(Context context, String processName) {
        // A null name gives false rather than matching.
        return processName != null && processName.equals(getProcessName(context));
    }

    public static String getMetaDataString(Context context, String key) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle md = ai.metaData;
            // Any value type is turned into text by toString, so an integer entry comes back as
            // its digits; a missing bundle or key gives "".
            Object v = md == null ? null : md.get(key);
            return v == null ? "" : v.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The app type prefix from the manifest; it names this app's SDK preference files.
     */
    public static String getAppTag(Context context) {
        return getMetaDataString(context, "XM_OS_TYPE_PREFIX_KEY");
    }

    public static String getPrefsSuffix(Context context) {
        return getAppTag(context);
    }

    public static String getSpSuffix(Context context) {
        return getAppTag(context);
    }

    public static boolean canResolve(Context context, Intent intent) {
        // True when at least one activity can handle the intent.
        return intent.resolveActivity(context.getPackageManager()) != null;
    }

    public static boolean isIntentAvailable(Context context, Intent intent) {
        return canResolve(context, intent);
    }

    public static boolean canHandleIntent(Context context, Intent intent) {
        return canResolve(context, intent);
    }

    public static boolean isMuted(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Every mode other than normal counts as muted, so vibrate does too; false when the audio
        // service is unavailable.
        return am != null && am.getRingerMode() != AudioManager.RINGER_MODE_NORMAL;
    }

    /**
     * True when newVersion is a higher dotted version than the installed one.
     */
    public static boolean hasNewVersion(Context context, String newVersion) {
        return isVersionNewer(context, getVersionName(context), newVersion);
    }

    /**
     * Compares dotted versions number by number, e.g. "1.10.0" is newer than "1.9.3".
     */
    public static boolean isVersionNewer(Context context, String oldVersion, String newVersion) {
        // Everything except digits and dots is stripped first, so "v2.1-beta" compares as "2.1".
        String[] a = oldVersion == null ? new String[0] : oldVersion.replaceAll("[^0-9.]", "").split("\\.");
        String[] b = newVersion == null ? new String[0] : newVersion.replaceAll("[^0-9.]", "").split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            // Missing or empty parts count as 0, so "1.2" equals "1.2.0", while old "2.0" against
            // new "2.0.1" differs at the third part (0 vs 1) and gives true.
            int x = i < a.length && !a[i].isEmpty() ? Integer.parseInt(a[i]) : 0;
            int y = i < b.length && !b[i].isEmpty() ? Integer.parseInt(b[i]) : 0;
            if (x != y) {
                return y > x;
            }
        }
        // Equal versions are not newer.
        return false;
    }

    /**
     * Before Android 6 permissions cannot be asked for at run time, only granted in settings.
     */
    public static boolean shouldGoToSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
    }

    public static void openAppSettings(Context context) {
        // Opens the system details page for this app's own package.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.getPackageName(), null));
        context.startActivity(intent);
    }

    /**
     * True when the device has no H.264 decoder, so video must go to the software decoder.
     */
    public static synchronized boolean isForceSoftDecode() {
        // The synchronized method makes concurrent first callers run the codec scan only once.
        if (forceSoftDecode == null) {
            // Starts as true and flips to false as soon as any decoder, never an encoder, lists
            // video/avc.
            forceSoftDecode = true;
            for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
                for (String type : info.getSupportedTypes()) {
                    if (!info.isEncoder() && "video/avc".equalsIgnoreCase(type)) {
                        forceSoftDecode = false;
                    }
                }
            }
        }
        return forceSoftDecode;
    }
}
