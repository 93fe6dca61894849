/*
 * Runs Android runtime-permission requests for an Activity or a support Fragment and reports the
 * outcome to every PermissionCallback in one shared static list. A request starts through the
 * rationaleMessage overloads. Below API 23, or when every permission is already held, they report
 * granted at once; otherwise they show a rationale dialog or ask the system directly. The caller
 * must then pass the onRequestPermissionsResult data to the grantResults overloads, which turn the
 * arrays into a single granted or denied notification. Listeners get only a boolean and the
 * request code, so each must filter by request code itself.
 */
package com.pelrelio.myutil.permission.permissiongen;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;

import com.pelrelio.R;
import com.pelrelio.myutil.log.AppLog;
import com.pelrelio.myutil.permission.PermissionCallback;
import com.pelrelio.myutil.permission.permissiongen.compat.PermissionCompat;
import com.pelrelio.widget.dialog.ConfirmListener;
import com.pelrelio.widget.dialog.MessageDialog;

import java.util.ArrayList;
import java.util.List;

public class PermissionGen {
    /**
     * Static, so every registered callback hears every request's result, and each callback stays
     * referenced here until removeListener removes it.
     */
    private static List<PermissionCallback> listeners = new ArrayList<>();

    /**
     * Starts a request from an Activity; rationaleMessage is a string resource id shown in the
     * explanation dialog.
     */
    public static void requestPermissions(Activity activity, int requestCode, String[] permissions,
                                          int rationaleMessage) {

        checkAndRequest(activity, requestCode, permissions, rationaleMessage);
    }

    /**
     * Same name as the request overload, but this one consumes the system's result arrays and
     * sends a notification instead of requesting.
     */
    public static void requestPermissions(Activity activity, int requestCode, String[] permissions,
                                          int[] grantResults) {

        handleResults(activity, requestCode, permissions, grantResults);
    }

    /**
     * Only a confirm button is set, and touching outside doesn't close the dialog; the permission
     * request is issued only from onConfirm.
     */
    private static void showRationaleDialog(Context context, int rationaleId,
                                            final ConfirmListener confirmListener) {
        final MessageDialog dialog = new MessageDialog(context);
        dialog.setMessageText(rationaleId);
        dialog.setConfirmButton(R.string.confirm, confirmListener);
        dialog.initContent();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    public static void requestPermissions(Fragment fragment, int requestCode, String[] permissions,
                                          int rationaleMessage) {

        checkAndRequest(fragment, requestCode, permissions, rationaleMessage);
    }

    public static void requestPermissions(Fragment fragment, int requestCode, String[] permissions,
                                          int[] grantResults) {

        handleResults(fragment, requestCode, permissions, grantResults);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private static void checkAndRequest(final Object object, final int requestCode, String[] permissions,
                                        int rationaleMessage) {
        // Below API 23 permissions are granted at install time, so success is reported without
        // checking anything.
        if (!PermissionCompat.isAtLeastMarshmallow()) {
            notifyGranted(object, requestCode);
            return;
        }

        // Only permissions not yet held are requested. For example, asking for CAMERA and a
        // storage permission with CAMERA already granted requests just the storage one.
        final List<String> deniedPermission = PermissionCompat.getDeniedPermissions(
                PermissionCompat.getActivity(object), permissions);
        int size = deniedPermission.size();

        if (size > 0) {
            if (object instanceof Activity) {//Activity判断
                // Logs the rationale flag for the first denied permission only; the Activity
                // branch shows the dialog whatever that flag is.
                AppLog.log("AAAAA  ===shouldShowRequestPermissionRationale:" + ActivityCompat.shouldShowRequestPermissionRationale((Activity) object, deniedPermission.get(0)));
                showRationaleDialog((Context) object, rationaleMessage, new ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        ActivityCompat.requestPermissions((Activity) object, deniedPermission.toArray(new
                                        String[deniedPermission.size()]), requestCode
                        );
                    }

                });
            } else if (object instanceof Fragment) {//Fragment判断
                // For a Fragment, when the system says a rationale should be shown, the dialog is
                // skipped and the request goes out directly; otherwise the app's dialog comes
                // first.
                if (ActivityCompat.shouldShowRequestPermissionRationale(((Fragment) object).getActivity(), deniedPermission.get(0))) {//之前被拒绝过，直接再次请求
                    ((Fragment) object).requestPermissions(deniedPermission.toArray(new
                            String[deniedPermission.size()]), requestCode);
                    return;
                }
                showRationaleDialog(((Fragment) object).getActivity(), rationaleMessage, new ConfirmListener() {

                    @Override
                    public void onConfirm() {
                        ((Fragment) object).requestPermissions(deniedPermission.toArray(new
                                String[deniedPermission.size()]), requestCode);
                    }
                });

            } else {
                throw new IllegalArgumentException(object.getClass().getName() + " is not supported");
            }
        } else {
            // Nothing is missing, so no system request is made and listeners hear granted
            // immediately.
            notifyGranted(object, requestCode);
        }

    }

    private static void handleResults(Object object, int requestCode, String[] permissions,
                                      int[] grantResults) {
        List<String> deniedList = new ArrayList<>();
        // Pairs grantResults and permissions by index, so both arrays must be the parallel ones
        // the system delivers.
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                deniedList.add(permissions[i]);
            }
        }

        // An empty grantResults array, as a cancelled request yields, counts as denied rather than
        // granted.
        if (deniedList.size() > 0 || grantResults.length == 0) {
            notifyDenied(object, requestCode);
        } else {
            notifyGranted(object, requestCode);
        }

    }

    public static void addListener(PermissionCallback listener) {
        if (listeners != null) {
            // Duplicates aren't filtered, so a callback added twice hears each result twice.
            listeners.add(listener);
        }
    }

    public static void removeListener(PermissionCallback listener) {
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    private static void notifyGranted(Object object, int requestCode) {
        if (listeners != null) {
            // Loops over a copy, so a callback may add or remove listeners inside onResult without
            // a ConcurrentModificationException.
            for (PermissionCallback listener : new ArrayList<>(listeners)) {
                listener.onResult(true, requestCode);
            }
        }
    }

    private static void notifyDenied(Object object, int requestCode) {
        if (listeners != null) {
            for (PermissionCallback listener : new ArrayList<>(listeners)) {
                listener.onResult(false, requestCode);
            }
        }
    }
}
