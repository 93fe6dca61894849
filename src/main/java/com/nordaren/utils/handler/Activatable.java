package com.nordaren.utils.handler;

/**
 * WeakHandler drops messages for a target that implements this while isActive() returns false.
 */
public interface Activatable {
    /**
     *
     * @return true:  Activatable还在活动时
     */
    boolean isActive();
}
