/*
 * Grants a request only if every added PermissionRule allows it. Both methods lock the instance,
 * so adding a rule and checking never interleave.
 */
package com.nordaren.core.permission;

import java.util.ArrayList;
import java.util.List;

public class DefaultPermissionChecker implements PermissionChecker {
    private final List<PermissionRule> rules = new ArrayList<>();

    @Override
    public synchronized void addRule(PermissionRule rule) {
        rules.add(rule);
    }

    @Override
    public synchronized boolean check(PermissionRequest request) {
        // The first refusal ends the check; with no rules added, the loop is skipped and the
        // request is allowed.
        for (PermissionRule rule : rules) {
            if (!rule.allows(request)) {
                return false;
            }
        }
        return true;
    }
}
