package com.nordaren.core.model;

/**
 * Public fields with no accessors. version starts at 1, and every other field starts null or zero.
 */
public class XmBindInfo {
    public String bindIp;                           /*绑定后获取的ip*/
    public int bindIpInt;                           /*绑定后获取的ip*/
    public int bindPort;                            /*绑定后获取的port*/
    public String domain;                           /*域名*/
    public int version = 1;                         /*获取 ip  端口  域名 需要的版本*/
    public String mgrIp;                            /*云的ip*/
    public int userId;
    public String ssid;                             /*获取到的 SSID*/
    public String password;                        /*获取到的 密码*/

}
