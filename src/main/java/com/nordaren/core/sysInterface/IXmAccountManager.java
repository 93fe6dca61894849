/*
 * Account calls: checking that a username exists, getting and checking a verify code, registering,
 * and resetting the password by the old password or by a verify code.
 */
package com.nordaren.core.sysInterface;

public interface IXmAccountManager {
    /**
     * The countdown before another code may be requested goes to this one listener.
     */
    void setOnVerifyCodeTimeLimitListener(OnXmVerifyCodeTimeLimitListener listener);

    boolean xmCheckAccountExist(String username, OnXmListener<Boolean> callback);

    boolean xmCheckVerifyCode(String username, String code, OnCheckVerifyCodeListener listener);

    boolean xmGetVerifycode(String username, OnXmSimpleListener listener);

    boolean xmRegisterAccount(String username, String password, String verifyCode, OnXmSimpleListener listener);

    boolean xmResetPswByOldPsw(String username, String oldPsw, String newPsw, OnXmSimpleListener listener);

    boolean xmResetPswByVerifycode(String username, String verifyCode, String newPsw, OnXmSimpleListener listener);
}
