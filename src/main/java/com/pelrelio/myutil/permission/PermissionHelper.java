/*
 * Maps permission kinds to groups of Android runtime permissions, checks whether a kind is held,
 * and asks the PermissionGen helper to request a group with a rationale string. onPermissionResult
 * switches on a PermissionType to a per-kind handler. The handlers that act pass the kind's array
 * and rationale resource to dispatchRequest, which calls PermissionGen for an Activity or a
 * support Fragment. hasPermission is static and checks one permission per kind. The two static
 * registration methods hand a callback to PermissionGen.
 */
package com.pelrelio.myutil.permission;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;

import com.pelrelio.R;
import com.pelrelio.myutil.permission.permissiongen.PermissionGen;

public class PermissionHelper {


    /**
     * Passes the callback to PermissionGen; no request is made here.
     */
    public static void requestPermission(PermissionCallback callback) {
        PermissionGen.addListener(callback);
    }

    /**
     * Makes the same call as requestPermission; the two differ only in name.
     */
    public static void requestWithRationale(PermissionCallback callback){
        PermissionGen.addListener(callback);
    }

    /**
     * The annotation only tells lint that the request targets API 23 and later; it does not guard
     * the call at run time.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void dispatchRequest(Object o, String[] permissions, int requestCode, int rationaleRes) {
        // At most one branch applies, since a support Fragment is not an Activity. Any other
        // object makes no request at all.
        if (o instanceof Activity) {
            PermissionGen.requestPermissions((Activity) o, requestCode, permissions, rationaleRes);
        }
        if (o instanceof Fragment) {
            PermissionGen.requestPermissions((Fragment) o, requestCode, permissions, rationaleRes);
        }
    }

    /**
     * 相机权限处理
     *
     * @param o           Activity或Fragment实例
     * @param requestCode 操作码
     */
    public void onCameraGranted(Object o, int requestCode) {
    }

    /**
     * 日历权限处理
     *
     * @param o           Activity或Fragment实例
     * @param requestCode 操作码
     */
    public void onCalendarGranted(Object o, int requestCode) {
    }

    /**
     * 手机权限处理
     *
     * @param o           Activity或Fragment实例
     * @param requestCode 操作码
     */
    public void onPhoneGranted(Object o, int requestCode) {
        // Requests READ_PHONE_STATE with the phone rationale text.
        dispatchRequest(o, PHONE_PERMISSIONS, requestCode, R.string.permission_phone);
    }

    /**
     * 地点权限处理
     *
     * @param o           Activity或Fragment实例
     * @param requestCode 操作码
     */
    public void onLocationGranted(Object o, int requestCode) {
        // Requests fine and coarse location together as one group.
        dispatchRequest(o, LOCATION_PERMISSIONS, requestCode, R.string.permission_location);
    }


    /**
     * 传感器权限处理
     *
     * @param o           Activity或Fragment实例
     * @param requestCode 操作码
     */
    public void onSensorsGranted(Object o, int requestCode) {
    }

    /**
     * 麦克风权限处理
     *
     * @param o           Activity或Fragment实例
     * @param requestCode 操作码
     */
    public void onMicrophoneGranted(Object o, int requestCode) {
        // Requests RECORD_AUDIO with the microphone rationale text.
        dispatchRequest(o, MICROPHONE_PERMISSIONS, requestCode, R.string.permission_microphone);
    }

    /**
     * 通讯录权限处理
     *
     * @param o           Activity或Fragment实例
     * @param requestCode 操作码
     */
    public void onContactsGranted(Object o, int requestCode) {
    }

    /**
     * 存储控件权限处理
     *
     * @param o           Activity或Fragment实例
     * @param requestCode 操作码
     */
    public void onStorageGranted(Object o, int requestCode) {
        // Requests read and write external storage together as one group.
        dispatchRequest(o, STORAGE_PERMISSIONS, requestCode, R.string.permission_storage);
    }

    /**
     * 短信权限处理
     *
     * @param o           Activity或Fragment实例
     * @param requestCode 操作码
     */
    public void onSmsGranted(Object o, int requestCode) {
    }


    /**
     * 按权限类型处理权限请求
     *
     * @param o           Activity或Fragment实例
     * @param ptype       权限类型
     * @param requestCode 操作码
     */
    public void onPermissionResult(Object o, PermissionType ptype, int requestCode) {
        // The handlers are public instance methods, so a subclass can override one kind's handling
        // while this switch only routes. Location and Location_wifi ask for the same permissions
        // and differ only in the rationale string.
        switch (ptype) {
            case Camera:
                onCameraGranted(o, requestCode);
                break;
            case Calendar:
                onCalendarGranted(o, requestCode);
                break;
            case Phone:
                onPhoneGranted(o, requestCode);
                break;
            case Location:
                onLocationGranted(o, requestCode);
                break;
            case Location_wifi:
                // Calls dispatchRequest directly because this kind has no handler method. It
                // reuses the location group with the Wi-Fi rationale text.
                dispatchRequest(o, LOCATION_PERMISSIONS, requestCode, R.string.permission_location_wifi);
                break;
            case Sensors:
                onSensorsGranted(o, requestCode);
                break;
            case Sms:
                onSmsGranted(o, requestCode);
                break;
            case Contacts:
                onContactsGranted(o, requestCode);
                break;
            case Micro:
                onMicrophoneGranted(o, requestCode);
                break;
            case Storage:
                onStorageGranted(o, requestCode);
                break;
        }
    }

    /**
     * Checks only the first permission of the kind's array, so a group counts as held when that
     * one is granted. For example, Storage checks READ_EXTERNAL_STORAGE, Contacts checks
     * WRITE_CONTACTS and Sms checks READ_SMS.
     */
    public static boolean hasPermission(Activity activity, PermissionType ptype){
        switch (ptype) {
            case Camera: {
                if (ActivityCompat.checkSelfPermission(activity, CAMERA_PERMISSIONS[0]) == PackageManager.PERMISSION_GRANTED) {
                    return true;
                } else {
                    return false;
                }
            }
            case Calendar: {
                if (ActivityCompat.checkSelfPermission(activity, CALENDAR_PERMISSIONS[0]) == PackageManager.PERMISSION_GRANTED) {
                    return true;
                } else {
                    return false;
                }
            }
            case Phone: {
                if (ActivityCompat.checkSelfPermission(activity, PHONE_PERMISSIONS[0]) == PackageManager.PERMISSION_GRANTED) {
                    return true;
                } else {
                    return false;
                }
            }
            case Location:
            // Both location kinds check ACCESS_FINE_LOCATION.
            case Location_wifi: {
                if (ActivityCompat.checkSelfPermission(activity, LOCATION_PERMISSIONS[0]) == PackageManager.PERMISSION_GRANTED) {
                    return true;
                } else {
                    return false;
                }
            }
            case Sensors: {
                if (ActivityCompat.checkSelfPermission(activity, SENSORS_PERMISSIONS[0]) == PackageManager.PERMISSION_GRANTED) {
                    return true;
                } else {
                    return false;
                }
            }
            case Sms: {
                if (ActivityCompat.checkSelfPermission(activity, SMS_PERMISSIONS[0]) == PackageManager.PERMISSION_GRANTED) {
                    return true;
                } else {
                    return false;
                }
            }
            case Contacts: {
                if (ActivityCompat.checkSelfPermission(activity, CONTACTS_PERMISSIONS[0]) == PackageManager.PERMISSION_GRANTED) {
                    return true;
                } else {
                    return false;
                }
            }
            case Micro: {
                if (ActivityCompat.checkSelfPermission(activity, MICROPHONE_PERMISSIONS[0]) == PackageManager.PERMISSION_GRANTED) {
                    return true;
                } else {
                    return false;
                }
            }
            case Storage: {
                if (ActivityCompat.checkSelfPermission(activity, STORAGE_PERMISSIONS[0]) == PackageManager.PERMISSION_GRANTED) {
                    return true;
                } else {
                    return false;
                }
            }
        }
        // Reached only for a value with no case above; every current enum constant returns
        // earlier.
        return false;
    }

    /**
     * 权限类型
     */
    public enum PermissionType {
        /**
         * 日历权限
         */
        Calendar,
        /**
         * 相机权限
         */
        Camera,
        /**
         * 通讯录权限
         */
        Contacts,
        /**
         * 地点权限
         */
        Location,
        /**
         * 麦克风权限
         */
        Micro,
        /**
         * 手机权限
         */
        Phone,
        /**
         * 传感器权限
         */
        Sensors,
        /**
         * 短信权限
         */
        Sms,
        /**
         * 存储控件权限
         */
        Storage,
        /**
         * 获取Wifi权限
         */
        Location_wifi
    }

    /**
     * One permission group per kind. The first entry of each array is the one hasPermission
     * checks, so reordering an array changes that check.
     */
    private static String[] CALENDAR_PERMISSIONS = new String[]{
            Manifest.permission.READ_CALENDAR,
            Manifest.permission.WRITE_CALENDAR};

    private static String[] CAMERA_PERMISSIONS = new String[]{
            Manifest.permission.CAMERA};

    private static String[] CONTACTS_PERMISSIONS = new String[]{
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.GET_ACCOUNTS,
            Manifest.permission.READ_CONTACTS};

    /**
     * Shared by the Location and Location_wifi kinds.
     */
    private static String[] LOCATION_PERMISSIONS = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};

    private static String[] MICROPHONE_PERMISSIONS = new String[]{
            Manifest.permission.RECORD_AUDIO};

    private static String[] PHONE_PERMISSIONS = new String[]{
            Manifest.permission.READ_PHONE_STATE};

    private static String[] SENSORS_PERMISSIONS = new String[]{
            Manifest.permission.BODY_SENSORS};

    /**
     * Requested as one group, but hasPermission checks only READ_SMS.
     */
    private static String[] SMS_PERMISSIONS = new String[]{
            Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_WAP_PUSH,
            Manifest.permission.RECEIVE_MMS, Manifest.permission.RECEIVE_SMS,
            Manifest.permission.SEND_SMS};

    private static String[] STORAGE_PERMISSIONS = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

}
