package com.nordaren.core.model;

/**
 * Result of a native JPEG check: whether it can be shown, its security type and version, and the
 * error code of a failed decryption.
 */
public class XmJpgCheckAck {
    private boolean checkRet;
    private int securityType;
    private int securityVersion;
    private int decriptErrCode;

    public boolean isCheckRet() {
        return checkRet;
    }

    public int getSecurityType() {
        return securityType;
    }

    public int getSecurityVersion() {
        return securityVersion;
    }

    public int getDecriptErrCode() {
        return decriptErrCode;
    }

    public void setDecriptErrCode(int decriptErrCode) {
        this.decriptErrCode = decriptErrCode;
    }

    public void setCheckRet(boolean checkRet) {
        this.checkRet = checkRet;
    }

    public void setSecurityType(int securityType) {
        this.securityType = securityType;
    }

    public void setSecurityVersion(int securityVersion) {
        this.securityVersion = securityVersion;
    }
}
