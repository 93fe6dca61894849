/*
 * Carries one security event: an event type, meant to be one of the five codes 0 to 4 below, and a
 * security version. Both are plain ints set and read through accessors with no checking.
 */
package com.nordaren.core.model;

/**
 * 告诉用户的安全事件信息结构体
 */
public class XmSecurityEvent {

    //获取成功
    public static final  int EventSecurityOK = 0;
    //需要设置初始密码
    public static final  int EventSecurityNeedDefaultPsw = 1;
    //初始密码错误
    public static final  int EventSecurityDefaultPswError = 2;
    //需要设置新的密码
    public static final  int EventSecurityNeedCustomPsw = 3;
    //设置时新的密码错误
    public static final  int EventSecurityCustomPswError = 4;

    /**
     * Holds one of the Event* codes above, but any int can be set.
     */
    private int mEventType;
    private int mSecurityVersion;

    public int getmEventType() {
        return mEventType;
    }

    public int getmSecurityVersion() {
        return mSecurityVersion;
    }

    public void setmEventType(int mEventType) {
        this.mEventType = mEventType;
    }

    public void setmSecurityVersion(int mSecurityVersion) {
        this.mSecurityVersion = mSecurityVersion;
    }

}
