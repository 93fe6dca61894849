/*
 * Serializable, cloneable account record. The five-argument constructor fills the username,
 * password, user id, mMgrIp and token type; only the username and the local and demo flags have
 * setters, so the rest are fixed once constructed.
 */
package com.nordaren.core.model;

import java.io.Serializable;

public class XmAccount implements Serializable, Cloneable {
    private String mUsername;
    private String mPsw;
    private int mUserId;
    private long mMgrIp;
    private int mTokenType;
    private boolean isLocal;
    private boolean isDemo;

    public XmAccount() {
    }

    /**
     * isLocal and isDemo start false with either constructor; only their setters change them.
     */
    public XmAccount(String username, String psw, int userId, long mgrIp, int tokenType) {
        this.mUsername = username;
        this.mPsw = psw;
        this.mUserId = userId;
        this.mMgrIp = mgrIp;
        this.mTokenType = tokenType;
    }

    public String getmUsername() {
        return mUsername;
    }

    public void setmUsername(String mUsername) {
        this.mUsername = mUsername;
    }

    public String getmPsw() {
        return mPsw;
    }

    public int getmUserId() {
        return mUserId;
    }

    public long getmMgrIp() {
        return mMgrIp;
    }

    public int getmTokenType() {
        return mTokenType;
    }

    public boolean isLocal() {
        return isLocal;
    }

    public void setLocal(boolean local) {
        isLocal = local;
    }

    public boolean isDemo() {
        return isDemo;
    }

    public void setDemo(boolean demo) {
        isDemo = demo;
    }

    /**
     * Shallow copy: the clone shares the username and password String references, which are
     * immutable.
     */
    @Override
    public XmAccount clone() {
        try {
            return (XmAccount) super.clone();
        } catch (CloneNotSupportedException e) {
            // Unreachable while the class implements Cloneable.
            return null;
        }
    }
}
