package com.nordaren.core.permission;

public interface PermissionChecker {
    void addRule(PermissionRule rule);

    /**
     * @return true when every rule allows the request
     */
    boolean check(PermissionRequest request);
}
