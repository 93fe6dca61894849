/*
 * Adds and removes listeners for the per-second video and audio amounts.
 */
package com.nordaren.core.sysInterface;

public interface INordaRenStreamCalculator {
    void registerOnStreamRateListener(OnStreamRateListener listener);

    void unregisterOnStreamRateListener(OnStreamRateListener listener);
}
