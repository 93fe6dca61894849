/*
 * Describes one timed on/off schedule: an id, an enable flag, a weekday bit mask and a time-zone
 * offset. It also holds separate open and close entries, each with its own enable flag, a start
 * time in seconds of the day and a duration in seconds. It is a plain holder with accessors, and
 * no field is checked or tied to another.
 */
package com.nordaren.core.model;

public class xmIotTimeSchedule {

    private int timezoneOffset;    //时区偏差值
    private int scheduleId; // 计划id
    private int scheduleEnable; //计划开关（0 关闭， 1 打开）
    /**
     * Going by its note, seven of the bits mark Monday to Sunday, but this class does not fix
     * which bit stands for which day.
     */
    private int weekDayOpts;    //每周的适用日期（周一到周日剩余7bit）

    /**
     * This is a boolean, although its note speaks of 0 and 1, while scheduleEnable above stays an
     * int.
     */
    private boolean openEnable; //开时间序列是否启用（0 未启用， 1 启用）
    /**
     * Counts seconds from the start of the day, so an 08:00 start is 8 × 3600 = 28800; an
     * openDuration of 1800 would then keep it open for half an hour.
     */
    private int openTimeInterval; //开启时间（一天计算，单位s）
    private int openDuration; //开启时长（单位s）

    private boolean closeEnable; //关时间序列是否启用（0 未启用， 1 启用）
    private int closeTimeInterval; //关闭时间（一天计算，单位s）
    private int closeDuration; //关闭时长（单位s）




    public xmIotTimeSchedule(){
    }
    /**
     * The parameter order differs from the field order: timezoneOffset is the fourth argument,
     * after weekDayOpts, even though it is the first field.
     */
    public xmIotTimeSchedule(int scheduleId,
            int scheduleEnable,
            int weekDayOpts,
            int timezoneOffset,
            boolean openEnable,
            int openTimeInterval,
            int openDuration,
            boolean closeEnable,
            int closeTimeInterval,
            int closeDuration)
    {
        this.timezoneOffset = timezoneOffset;
        this.scheduleId = scheduleId;
        this.scheduleEnable = scheduleEnable;
        this.weekDayOpts = weekDayOpts;
        this.openEnable = openEnable;
        this.openTimeInterval = openTimeInterval;
        this.openDuration = openDuration;

        this.closeEnable = closeEnable;
        this.closeTimeInterval = closeTimeInterval;
        this.closeDuration = closeDuration;
    }
    public int getCloseDuration() {
        return closeDuration;
    }

    public int getCloseTimeInterval() {
        return closeTimeInterval;
    }

    public int getOpenDuration() {
        return openDuration;
    }

    public int getOpenTimeInterval() {
        return openTimeInterval;
    }

    public int getScheduleEnable() {
        return scheduleEnable;
    }

    public int getWeekDayOpts() {
        return weekDayOpts;
    }

    public int getTimezoneOffset() {
        return timezoneOffset;
    }

    public int getScheduleId() {
        return scheduleId;
    }

    public boolean isCloseEnable() {
        return closeEnable;
    }

    public boolean isOpenEnable() {
        return openEnable;
    }

    public void setCloseDuration(int closeDuration) {
        this.closeDuration = closeDuration;
    }

    public void setCloseEnable(boolean closeEnable) {
        this.closeEnable = closeEnable;
    }

    public void setCloseTimeInterval(int closeTimeInterval) {
        this.closeTimeInterval = closeTimeInterval;
    }

    public void setOpenDuration(int openDuration) {
        this.openDuration = openDuration;
    }

    public void setOpenEnable(boolean openEnable) {
        this.openEnable = openEnable;
    }

    public void setOpenTimeInterval(int openTimeInterval) {
        this.openTimeInterval = openTimeInterval;
    }

    public void setScheduleEnable(int scheduleEnable) {
        this.scheduleEnable = scheduleEnable;
    }

    public void setScheduleId(int scheduleId) {
        this.scheduleId = scheduleId;
    }

    public void setTimezoneOffset(int timezoneOffset) {
        this.timezoneOffset = timezoneOffset;
    }

    public void setWeekDayOpts(int weekDayOpts) {
        this.weekDayOpts = weekDayOpts;
    }
}
