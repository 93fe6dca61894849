/*
 * Serializable wrapper of a device time-zone type held as one zoneType int. The zone name comes
 * from looking zoneType up in the shared TimeZoneArrays table. For example, zoneType 14 gives
 * GMT+00:00 and 27 gives GMT+08:00.
 */
package com.nordaren.core.model;

import java.io.Serializable;

public class XmTimezone implements Serializable {
    /**
     * The device zone type is an index into this list. Entries keep the "GMT+HH:MM" layout that
     * TimeUtils.indexOfClosestZone parses.
     */
    public static final String[] TimeZoneArrays = {"GMT-12:00", "GMT-11:00", "GMT-10:00", "GMT-09:30", "GMT-09:00",
            "GMT-08:00", "GMT-07:00", "GMT-06:00", "GMT-05:00", "GMT-04:00", "GMT-03:30", "GMT-03:00", "GMT-02:00",
            "GMT-01:00", "GMT+00:00", "GMT+01:00", "GMT+02:00", "GMT+03:00", "GMT+03:30", "GMT+04:00", "GMT+04:30",
            "GMT+05:00", "GMT+05:30", "GMT+05:45", "GMT+06:00", "GMT+06:30", "GMT+07:00", "GMT+08:00", "GMT+09:00",
            "GMT+09:30", "GMT+10:00", "GMT+11:00", "GMT+12:00", "GMT+13:00", "GMT+14:00"};

    /**
     * Not range-checked: a value outside 0 to 34 throws ArrayIndexOutOfBoundsException when used
     * to index TimeZoneArrays. The no-argument constructor leaves it 0, which is GMT-12:00.
     */
    private int zoneType;

    public XmTimezone() {
    }

    public XmTimezone(int zoneType) {
        this.zoneType = zoneType;
    }

    public int getZoneType() {
        return zoneType;
    }

    public void setZoneType(int zoneType) {
        this.zoneType = zoneType;
    }
}
