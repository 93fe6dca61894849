/*
 * Holds one request for a verification code: the user name, what the code is for, how it is sent,
 * the language, the user system, an expiry value and one more string. Constants give the allowed
 * codes for lang, user_type, notice_way and notice_type.
 */
package com.nordaren.core.model;

public class xmVerifycodeREQ {

    public final static int LANG_TYPE_CN = 0;     //表示语言为中文
    public final static int LANG_TYPE_EN = 1;     //表示语言为英文
    public final static int LANG_TYPE_JP = 2;     //表示语言为日语
    public final static int LANG_TYPE_PT = 3;     //表示语言为葡萄牙语

    /**
     * Uses the same numbering, 0 to 2, as XmLoginInfo's UserType_* constants.
     */
    public final static int USER_TYPE_IPC365 = 0;     //用户表示使用ipc365用户系统
    public final static int USER_TYPE_PELRELIO = 1;     //展陌用户表示使用showmo用户系统
    public final static int USER_TYPE_IPC360 = 2;     //360用户表示ipc360用户系统

    /**
     * Notice ways start at 1 rather than 0, so a field left at its default of 0 matches neither
     * way.
     */
    public final static int NOTICE_WAY_PHONE_MESSAGE = 1; //验证码以短信的方式发送到手机上
    public final static int NOTICE_WAY_EMAIL = 2; //验证码以邮件的方式发送到邮箱上

    /**
     * This is the only notice type defined, and it shares the value 1 with
     * NOTICE_WAY_PHONE_MESSAGE, so the two fields cannot be told apart by value alone.
     */
    public final static int NOTICE_TYPE_VERIFY_CODE = 1; //验证码的业务为修改密码 注册



    public xmVerifycodeREQ()  {}
    /**
     * Arguments map by position: data becomes userName, and the last argument, unused, is stored
     * in not_used and returned by getNot_used; expire is stored as given with no unit applied.
     */
    public xmVerifycodeREQ(String data,int notice_type,int way,int lang,int type,int expire,String unused)  {
       userName = data;
      this.notice_type = notice_type;
      notice_way = way;
      this.lang = lang;
      user_type = type;
      this.expire = expire;
      not_used = unused;
    }

    private String  userName; //用户名
    private int notice_type;   //通知类型
    private int notice_way;    //通知方式
    private int lang;   //语言
    private int user_type;   //用户类型
    private int expire;
    private String not_used; //unused field

    public int getExpire() {
        return expire;
    }

    public int getLang() {
        return lang;
    }

    public String getNot_used() {
        return not_used;
    }

     public int getNotice_type() {
        return notice_type;
    }

    public int getNotice_way() {
        return notice_way;
    }

    public String getUserName() {
        return userName;
    }

    public int getUser_type() {
        return user_type;
    }


    public void setExpire(int expire) {
        this.expire = expire;
    }

    public void setLang(int lang) {
        this.lang = lang;
    }

    public void setNot_used(String not_used) {
        this.not_used = not_used;
    }

    public void setNotice_type(int notice) {
        this.notice_type = notice;
    }

    public void setNotice_way(int notice_way) {
        this.notice_way = notice_way;
    }

    public void setUserName(String data) {
        this.userName = data;
    }

     public void setUser_type(int type) {
        this.user_type = type;
    }

}
