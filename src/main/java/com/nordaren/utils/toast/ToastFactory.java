package com.nordaren.utils.toast;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.view.View;

import com.nordaren.utils.log.LogUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ToastFactory implements ToastBuilder {

    /**
     * Cached for the process: -1 means not yet checked, 0 means allowed (SystemToast) and 1 means
     * blocked (WindowToast below Android 8.0; from 8.0 the platform refuses a toast window that an
     * app adds itself, so SystemToast serves there too). Because the check runs once, a later
     * change to the setting is not seen.
     */
    private static int compatState = -1;
    private ToastBuilder delegate;

    public ToastFactory(Context context) {
        // Passes null text and a duration of -1. Callers set both afterwards.
        this(context, null, -1);
    }

    ToastFactory(Context context, String text, int duration) {
        if (compatState == -1) {
            compatState = areNotificationsEnabled(context) ? 0 : 1;
        }
        // The delegate is fixed here. Each setter forwards to it and returns the delegate's
        // builder, not this factory.
        delegate = compatState == 1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                ? WindowToast.makeText(context, text, duration)
                : SystemToast.makeText(context, text, duration);
    }

    public static ToastBuilder create(Context context, String text, int duration) {
        return new ToastFactory(context, text, duration);
    }

    /**
     * app 是否允许弹出通知
     */
    public static boolean areNotificationsEnabled(Context context) {
        try {
            AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            ApplicationInfo appInfo = context.getApplicationInfo();
            String pkg = context.getApplicationContext().getPackageName();
            int uid = appInfo.uid;
            Class<?> appOpsClass = Class.forName(AppOpsManager.class.getName());
            // Looked up by reflection because this overload and OP_POST_NOTIFICATION are hidden
            // from the public SDK.
            Method checkOpNoThrowMethod = appOpsClass.getMethod("checkOpNoThrow", Integer.TYPE, Integer.TYPE, String.class);
            Field opPostNotificationValue = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION");
            // The field is static, so the argument passed to get is ignored.
            int value = (Integer) opPostNotificationValue.get(Integer.class);
            return ((Integer) checkOpNoThrowMethod.invoke(appOps, value, uid, pkg) == AppOpsManager.MODE_ALLOWED);
        } catch (NoClassDefFoundError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Any failure, such as a missing class, method or field, counts as notifications disabled,
        // which selects WindowToast.
        return false;
    }

    /**
     * @return the layout view
     */
    @Override
    public View getView() {
        return delegate.getView();
    }

    /**
     * Set the text for this {@link ToastBuilder} with a string resource id
     */
    @Override
    public ToastBuilder setText(int resId) {
        // Logs only when LogUtil is enabled.
        LogUtil.error("Toast","-----compat texRes------");
        return delegate.setText(resId);
    }

    /**
     * Set the location at which the {@link ToastBuilder} should appear on the screen
     */
    @Override
    public ToastBuilder setGravity(int gravity, int xOffset, int yOffset) {
        return delegate.setGravity(gravity, xOffset, yOffset);
    }

    /**
     * Set how long to show the view for.
     */
    @Override
    public ToastBuilder setDuration(long duration) {
        return delegate.setDuration(duration);
    }

    /**
     * Set the view to show.
     */
    @Override
    public ToastBuilder setView(View v) {
        return delegate.setView(v);
    }

    @Override
    public ToastBuilder setText(String text) {
        LogUtil.error("Toast","-----compat settext------");
        return delegate.setText(text);
    }

    /**
     * Show a view
     */
    @Override
    public void show() {
        delegate.show();
    }
}
