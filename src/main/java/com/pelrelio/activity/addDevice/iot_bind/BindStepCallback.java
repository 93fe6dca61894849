package com.pelrelio.activity.addDevice.iot_bind;

/**
 * 绑定过程回调
 */
public interface BindStepCallback {

    // 需要请求绑定
    void onBindRequested();
}
