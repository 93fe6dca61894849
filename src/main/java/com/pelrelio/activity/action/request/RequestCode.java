/*
 * Names the request kinds: lamp settings and schedules, a single schedule, wake-up, manual
 * wireless setup, binding, IoT control, cloud alarm deletion, the smart socket and manual binding.
 */
package com.pelrelio.activity.action.request;

public enum RequestCode {

    /**
     * 台灯设置页面
     */
    REQUEST_LAMP_SETTING,

    /**
     * 所有定时
     */
    REQUEST_LAMP_SCHEDULERS,

    /**
     * 编辑某个定时
     */
    REQUEST_LAMP_ONE_SCHEDULER,

    /**
     * 唤醒页面
     */
    REQUEST_LAMP_WAKEUP,

    /**
     * 手动连接无线
     */
    REQUEST_SMART_CONFIG_MANUAL,

    /**
     * 绑定过程
     */
    REQUEST_BIND_PROCESS,

    /**
     * 手动绑定的详细页面
     */
    REQUEST_BIND_MANUAL_DETAIL,

    /**
     * 物联网控制页面
     */
    REQUEST_IOT_CONTROL,

    /**
     * 删除云告警
     */
    REQUEST_DELETE_CLOUD_ALARM,

    /**
     * 智能插座
     */
    REQUEST_SMART_SOCKET,

    /**
     * 手动绑定
     */
    REQUEST_BIND_MANUAL,
}
