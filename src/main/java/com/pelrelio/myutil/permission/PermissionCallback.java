package com.pelrelio.myutil.permission;

/**
 * Result of a permission request. PermissionGen calls onResult; implementers override
 * onPermissionResult or onRequestResult.
 */
public interface PermissionCallback {
    default void onResult(boolean granted, int requestCode) {
        onPermissionResult(granted, requestCode);
    }

    default void onPermissionResult(boolean granted, int requestCode) {
        onRequestResult(granted, requestCode);
    }

    default void onRequestResult(boolean granted, int requestCode) {
    }
}
