package com.nordaren.core.sysInterface;

public interface OnXmVerifyCodeTimeLimitListener {
    /**
     * Seconds left before another verify code may be requested for the account.
     */
    void onTimeChange(String account, int seconds);
}
