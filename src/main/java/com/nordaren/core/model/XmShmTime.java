/*
 * Serializable calendar time split into year, month, day, hour, minute and second ints. The fields
 * are independent, and setters neither check ranges nor carry over, so a month of 13 or a second
 * of 60 is stored as given. Whether months count from 0 or from 1 depends on whoever fills the
 * object.
 */
package com.nordaren.core.model;

import java.io.Serializable;

public class XmShmTime implements Serializable {
    private int nYear;
    private int nMonth;
    private int nDay;
    private int nHour;
    private int nMinute;
    private int nSecond;

    public int getnYear() {
        return nYear;
    }

    public void setnYear(int nYear) {
        this.nYear = nYear;
    }

    public int getnMonth() {
        return nMonth;
    }

    public void setnMonth(int nMonth) {
        this.nMonth = nMonth;
    }

    public int getnDay() {
        return nDay;
    }

    public void setnDay(int nDay) {
        this.nDay = nDay;
    }

    public int getnHour() {
        return nHour;
    }

    public void setnHour(int nHour) {
        this.nHour = nHour;
    }

    public int getnMinute() {
        return nMinute;
    }

    public void setnMinute(int nMinute) {
        this.nMinute = nMinute;
    }

    public int getnSecond() {
        return nSecond;
    }

    public void setnSecond(int nSecond) {
        this.nSecond = nSecond;
    }
}
