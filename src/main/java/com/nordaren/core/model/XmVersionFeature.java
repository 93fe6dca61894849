/*
 * Lists seven version features, each carrying an explicit int code from 0 to 6 that matches its
 * declaration order.
 */
package com.nordaren.core.model;

//成员变量的位置不能随便变动
public enum  XmVersionFeature {
        //加密
        Version_Encryption(0),

        //震动
        Version_ShakeTrace(1),

        Version_TfAndMicro(2),

        Version_PTZGuardAndAp(3),

        Version_NetTfIndexFile(4),

        Version_FireSmart(5),

        Version_MinCloudIPCVersion6(6);

        XmVersionFeature(int i){
        value = i;
    }

    public int value;
}
