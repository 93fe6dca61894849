/*
 * Every public method, aliases included, ends in the private start helper with a fixed screen and
 * RequestCode. Adding a screen therefore means one more start call. Methods that share a name or a
 * params type are told apart only by their static argument type or by the method called.
 * Result-code ints come from the same ordinal rule that produces request codes.
 */
package com.pelrelio.activity.action;

import android.content.Intent;

import com.pelrelio.activity.action.request.BindTypeParams;
import com.pelrelio.activity.action.request.CameraBindParams;
import com.pelrelio.activity.action.request.CameraInfoParams;
import com.pelrelio.activity.action.request.CameraIotParams;
import com.pelrelio.activity.action.request.IotDeviceParams;
import com.pelrelio.activity.action.request.IotModeParams;
import com.pelrelio.activity.action.request.IotTimerParams;
import com.pelrelio.activity.action.request.IotTypeParams;
import com.pelrelio.activity.action.request.RequestCode;
import com.pelrelio.activity.action.request.WakeupParams;
import com.pelrelio.activity.action.result.ResultCode;
import com.pelrelio.activity.addDevice.iot_bind.BindManualActivity;
import com.pelrelio.activity.addDevice.iot_bind.BindManualDetailActivity;
import com.pelrelio.activity.addDevice.iot_bind.BindProcessActivity;
import com.pelrelio.activity.device.CloudAlarmDeleteActivity;
import com.pelrelio.activity.iot.IotControlActivity;
import com.pelrelio.activity.iot.IotOneSchedulerActivity;
import com.pelrelio.activity.iot.IotSchedulersActivity;
import com.pelrelio.activity.iot.IotSettingActivity;
import com.pelrelio.activity.iot.IotSmartSocketControl;
import com.pelrelio.activity.iot.IotWakeupActivity;
import com.pelrelio.base.BaseActivity;

/**
 * Starts a screen with its params as extras and the RequestCode's ordinal as request code; the
 * result goes to the callback through the host's onActivityResult. Result codes are ResultCode
 * ordinals.
 */
public class ActionLauncher {

    private static void start(BaseActivity host, Class<?> target, RequestCode requestCode, ActionParams params,
                              BaseActivity.ActivityResultCallback callback) {
        // params must not be null, since toBundle is called on it directly. The screen reads back
        // only the keys that the params class writes.
        Intent intent = new Intent(host, target);
        intent.putExtras(params.toBundle());
        // An ordinal depends on the constant's position in RequestCode, so reordering or inserting
        // constants changes the number that any code comparing request codes sees.
        host.startActivityForResult(intent, requestCode.ordinal(), callback);
    }

    public static int getResultCode(ResultCode resultCode) {
        // Example: the first ResultCode constant gives 0. That is the same number as
        // Activity.RESULT_CANCELED, which a screen that finishes without setResult also returns.
        return resultCode.ordinal();
    }

    public static int toResultCode(ResultCode resultCode) {
        // Alias of getResultCode; the sender and the receiver must both use the same enum order.
        return getResultCode(resultCode);
    }

    public static void launch(BaseActivity host, IotTypeParams params, BaseActivity.ActivityResultCallback callback) {
        // The launch overloads are picked at compile time by the params type: IotTypeParams
        // reaches this screen, and CameraBindParams reaches the one below.
        start(host, BindManualActivity.class, RequestCode.REQUEST_BIND_MANUAL, params, callback);
    }

    public static void launch(BaseActivity host, CameraBindParams params, BaseActivity.ActivityResultCallback callback) {
        start(host, CloudAlarmDeleteActivity.class, RequestCode.REQUEST_DELETE_CLOUD_ALARM, params, callback);
    }

    public static void startBind(BaseActivity host, BindTypeParams params, BaseActivity.ActivityResultCallback callback) {
        start(host, BindProcessActivity.class, RequestCode.REQUEST_BIND_PROCESS, params, callback);
    }

    public static void launchBindType(BaseActivity host, BindTypeParams params, BaseActivity.ActivityResultCallback callback) {
        // Alias of startBind, with the same screen and request code.
        startBind(host, params, callback);
    }

    public static void startIotMode(BaseActivity host, IotModeParams params, BaseActivity.ActivityResultCallback callback) {
        start(host, BindManualDetailActivity.class, RequestCode.REQUEST_BIND_MANUAL_DETAIL, params, callback);
    }

    public static void launchIotMode(BaseActivity host, IotModeParams params, BaseActivity.ActivityResultCallback callback) {
        // Alias of startIotMode, with the same screen and request code.
        startIotMode(host, params, callback);
    }

    public static void startForResult(BaseActivity host, IotDeviceParams params, BaseActivity.ActivityResultCallback callback) {
        // IotDeviceParams opens the settings screen under REQUEST_LAMP_SETTING;
        // startDeviceSettings reaches here as well.
        start(host, IotSettingActivity.class, RequestCode.REQUEST_LAMP_SETTING, params, callback);
    }

    public static void startDeviceSettings(BaseActivity host, IotDeviceParams params, BaseActivity.ActivityResultCallback callback) {
        startForResult(host, params, callback);
    }

    public static void startCameraIot(BaseActivity host, CameraIotParams params, BaseActivity.ActivityResultCallback callback) {
        // CameraIotParams opens the schedulers list; a single schedule uses IotTimerParams and the
        // method below.
        start(host, IotSchedulersActivity.class, RequestCode.REQUEST_LAMP_SCHEDULERS, params, callback);
    }

    public static void startIotOneScheduler(BaseActivity host, IotTimerParams params, BaseActivity.ActivityResultCallback callback) {
        start(host, IotOneSchedulerActivity.class, RequestCode.REQUEST_LAMP_ONE_SCHEDULER, params, callback);
    }

    public static void startWakeupAction(BaseActivity host, WakeupParams params, BaseActivity.ActivityResultCallback callback) {
        start(host, IotWakeupActivity.class, RequestCode.REQUEST_LAMP_WAKEUP, params, callback);
    }

    /** The device list calls this for iotType 1, which is the smart socket. */
    public static void launchLamp(BaseActivity host, CameraInfoParams params, BaseActivity.ActivityResultCallback callback) {
        // This method and launchSwan take the same CameraInfoParams, so only the method chosen
        // decides between the two screens and their request codes.
        start(host, IotSmartSocketControl.class, RequestCode.REQUEST_SMART_SOCKET, params, callback);
    }

    /** The device list calls this for iotType 3, which is the lamp. */
    public static void launchSwan(BaseActivity host, CameraInfoParams params, BaseActivity.ActivityResultCallback callback) {
        // It shares CameraInfoParams with launchLamp, and the result arrives under
        // REQUEST_IOT_CONTROL.
        start(host, IotControlActivity.class, RequestCode.REQUEST_IOT_CONTROL, params, callback);
    }
}
