/*
 * Pairs a device id with an ownership type code, the same pair of values that appears in the
 * fuller device record.
 */
package com.nordaren.core.model;

public class XmDeviceBriefInfo {
	private int mCameraId;        /**< 设备id*/

	private int mOwnerType;

	public int getOwnerType() {
		return mOwnerType;
	}

	public void setOwnerType(int mOwnerType) {
		this.mOwnerType = mOwnerType;
	}

	public int getmCameraId() {
		return mCameraId;
	}

	public void setmCameraId(int mCameraId) {
		this.mCameraId = mCameraId;
	}

}
