/*
 * Holds one account-verification request: user name, password, language, user type, a padding int,
 * a token string and a token type, each with a getter and setter.
 */
package com.nordaren.core.model;

public class xmVerifyAccountREQ {

    public xmVerifyAccountREQ()
    {
    }
    /**
     * Arguments map by position: customid is stored as padding and sessionid as token, so
     * getPadding and getToken return those values.
     */
    public xmVerifyAccountREQ(String username,String password, int lang, int type, int customid,String sessionid,int token_type)
    {
        user_name = username;
        pass = password;
        this.lang = lang;
        user_type = type;
        padding = customid;
        token = sessionid;
        this.token_type = token_type;
    }

    private String  user_name; //用户名
    private String  pass;   //密码

    private int lang;   //语言
    private int user_type;   //用户类型
    /**
     * Filled only from the customid argument or from setPadding.
     */
    private int padding;
    private String token; //token
    private int token_type; //token类型

    public int getPadding() {
        return padding;
    }

    public int getLang() {
        return lang;
    }

    public int getToken_type() {
        return token_type;
    }

    public int getUser_type() {
        return user_type;
    }

    public String getPass() {
        return pass;
    }

    public String getToken() {
        return token;
    }

    public void setPadding(int padding) {
        this.padding = padding;
    }

    public void setLang(int lang) {
        this.lang = lang;
    }

    public void setToken_type(int token_type) {
        this.token_type = token_type;
    }

    public void setUser_type(int user_type) {
        this.user_type = user_type;
    }

    public void setPass(String pass) {
        this.pass = pass;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getUser_name() {
        return user_name;
    }

    public void setUser_name(String user_name) {
        this.user_name = user_name;
    }

}
