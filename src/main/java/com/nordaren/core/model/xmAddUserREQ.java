/*
 * Holds one add-user request, made up of a user name, two code strings, a device serial string and
 * a user type, read and written through accessors.
 */
package com.nordaren.core.model;

public class xmAddUserREQ {

    public xmAddUserREQ(){
    }
    /**
     * Arguments map by position, not by name: data goes to userName, imei to code1, satoken to
     * code2, statoken to device_sn and type to user_type.
     */
    public xmAddUserREQ(String data,String imei, String satoken, String statoken, int type)
    {
       userName = data;
       code1 = imei;
       code2 = satoken;
       device_sn = statoken;
       user_type = type;
    }
    private String  userName; //用户名
    private String  code1;   //验证码
    private String  code2;   //验证码
    private String  device_sn;
    private int user_type;   //用户类型
    public String getCode1() {
        return code1;
    }

    public String getCode2() {
        return code2;
    }

    public String getDevice_sn() {
        return device_sn;
    }

    public String getUserName() {
        return userName;
    }

    public int getUser_type() {
        return user_type;
    }

     public void setCode1(String code) {
        this.code1 = code;
    }

    public void setCode2(String code) {
        this.code2 = code;
    }

    public void setDevice_sn(String statoken) {
        this.device_sn = statoken;
    }

    public void setUserName(String data) {
        this.userName = data;
    }

     public void setUser_type(int type) {
        this.user_type = type;
    }

}
