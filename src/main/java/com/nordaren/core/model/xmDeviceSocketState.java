/*
 * Records a device socket's parameter text, version text and current status, and isOpen turns the
 * status into a yes-or-no answer.
 */
package com.nordaren.core.model;

public class xmDeviceSocketState {

    private String device_params;
    private String device_version;
    private int cur_status;   // 0为关闭； 1为打开 2：睡眠状态

    public xmDeviceSocketState(){
    }
    public xmDeviceSocketState(String device_params, String device_version, int cur_status)
    {
        this.device_params = device_params;
        this.device_version = device_version;
        this.cur_status = cur_status;
    }
    public int getCur_status() {
        return cur_status;
    }

    public String getDevice_version() {
        return device_version;
    }

    public String getDevice_params() {
        return device_params;
    }

    /**
     * Returns true only for status 1; closed (0), sleeping (2) and any other value all count as
     * not open.
     */
    public boolean isOpen() {
        return cur_status == 1;
    }

    public void setCur_status(int cur_status) {
        this.cur_status = cur_status;
    }

    public void setDevice_version(String device_version) {
        this.device_version = device_version;
    }

    public void setDevice_params(String device_params) {
        this.device_params = device_params;
    }

}
