/*
 * Lists the result kinds: default, lamp deleted, and wake-up succeeded.
 */
package com.pelrelio.activity.action.result;

public enum ResultCode {

    /**
     * 默认
     */
    RESULT_DEFAULT,

    /**
     * 台灯被删除了
     */
    RESULT_LAMP_DELETE,

    /**
     * 表示唤醒成功了
     */
    RESULT_WAKEUP_SUCCESS,
}
