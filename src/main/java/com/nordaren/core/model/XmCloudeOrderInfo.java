/*
 * Holds one cloud storage order for a device: user, device and provider ids, whether cloud storage
 * is enabled, a storage mode, order start and end times, and a config string. getValidDays is the
 * only method that reads a value out of the config string.
 */
package com.nordaren.core.model;

public class XmCloudeOrderInfo {

	int user_id;

	int device_id;

	int cloud_provider_id;

	public boolean getCloud_enable_state() {
		return cloud_enable_state;
	}

	public void setCloud_enable_state(boolean cloud_enable_state) {
		this.cloud_enable_state = cloud_enable_state;
	}

	boolean cloud_enable_state;

	public int getUser_id() {
		return user_id;
	}

	public void setUser_id(int user_id) {
		this.user_id = user_id;
	}

	public int getDevice_id() {
		return device_id;
	}

	public void setDevice_id(int device_id) {
		this.device_id = device_id;
	}

	public int getCloud_provider_id() {
		return cloud_provider_id;
	}

	public void setCloud_provider_id(int cloud_provider_id) {
		this.cloud_provider_id = cloud_provider_id;
	}

	public int getStorage_mode() {
		return storage_mode;
	}

	public void setStorage_mode(int storage_mode) {
		this.storage_mode = storage_mode;
	}

	public int getOrder_start_time() {
		return order_start_time;
	}

	public void setOrder_start_time(int order_start_time) {
		this.order_start_time = order_start_time;
	}

	public int getOrder_end_time() {
		return order_end_time;
	}

	public void setOrder_end_time(int order_end_time) {
		this.order_end_time = order_end_time;
	}

	public String getConfig() {
		return config;
	}

	public void setConfig(String config) {
		this.config = config;
	}

	int storage_mode;
	int order_start_time;
	int order_end_time;

	String config;


	@Override
	public String toString() {
		return "user_id="+user_id+"-device_id="+device_id+"-cloud_provider_id="+cloud_provider_id+"-storage_mode="+storage_mode+"-cloud_enable_state="+cloud_enable_state+"-order_start_time="+order_start_time+"-order_end_time="+order_end_time+"-config="+config;
	}

	/**
	 * Splits config on a literal '|', escaped because split takes a regex, and parses the second
	 * field as an int. "plan|30|x" gives 30. It returns -1 for null or empty config, for "30"
	 * (only one field), for "plan||" (trailing empty fields are dropped), and for "plan| 30" or
	 * "plan|abc", which fail to parse because the text is not trimmed.
	 */
	public int getValidDays() {
		if (this.config == null || this.config.isEmpty()) {
			return -1;
		} else {
			String[] configs = this.config.split("\\|");
			if (configs == null || configs.length < 2) {
				return -1;
			}
			try {
				return Integer.valueOf(configs[1]);
			} catch (NumberFormatException e) {
				return -1;
			}

		}
	}

}
