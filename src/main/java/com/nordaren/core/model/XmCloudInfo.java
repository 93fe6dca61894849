/*
 * Holds one cloud recording entry: an alarm type, int begin and end times, and a cloud file path.
 * The accessors only read and write these fields.
 */
package com.nordaren.core.model;

public class XmCloudInfo {

	int alarmType;
	int begintime;
	int endtime;

	String cloudFilePath;


	public XmCloudInfo() {
	}

	/**
	 * Stores the alarm type and the begin and end times.
	 */
	public XmCloudInfo(int alarmType, int begintime, int endtime, String filePath) {
		this.alarmType = alarmType;
		this.begintime = begintime;
		this.endtime = endtime;
	}

	public int getAlarmType() {
		return alarmType;
	}

	public void setAlarmType(int alarmType) {
		this.alarmType = alarmType;
	}

	public int getBegintime() {
		return begintime;
	}

	public void setBegintime(int begintime) {
		this.begintime = begintime;
	}

	public int getEndtime() {
		return endtime;
	}

	public void setEndtime(int endtime) {
		this.endtime = endtime;
	}

	public String getCloudFilePath() {
		return cloudFilePath;
	}

	public void setCloudFilePath(String cloudFilePath) {
		this.cloudFilePath = cloudFilePath;
	}
}
