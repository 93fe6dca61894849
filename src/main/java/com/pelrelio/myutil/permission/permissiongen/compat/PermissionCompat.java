package com.pelrelio.myutil.permission.permissiongen.compat;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 一些通过版本的判断
 */

public final class PermissionCompat {

    /**
     * 判断系统是否为6.0及以上版本
     *
     * @return 是否为6.0及以上版本
     */
    public static boolean isAtLeastMarshmallow() {
        return Build.VERSION.SDK_INT >= 23;
    }

    public static Activity getActivity(Object object) {
        if (object instanceof Fragment) {
            return ((Fragment) object).getActivity();
        } else if (object instanceof Activity) {
            return (Activity) object;
        }
        return null;
    }

    /**
     * Get a list of permissions to be requested
     *
     * @param activity    the activity instance
     * @param permissions Permission list that need to request
     * @return The list of denied permissions
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static List<String> getDeniedPermissions(Activity activity, String... permissions) {
        List<String> deniedList = new ArrayList<>();

        if (Build.VERSION.SDK_INT < 23) {
            return deniedList;
        }

        for (String permission : permissions) {
            // checkSelfPermission every time
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                deniedList.add(permission);
            }
        }
        return deniedList;
    }
}
