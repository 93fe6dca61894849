/*
 * Date and time helpers. They parse and format fixed patterns with SimpleDateFormat in the default
 * time zone, compute today's bounds and daily and weekly ranges from the system clock, build
 * recent date labels, and match the device zone against a list of offset strings. getTodayBounds
 * and getWeeklyRanges parse local wall-clock times and then add the zone and DST offset, so each
 * bound is that wall-clock time read as UTC seconds. getAlarmTimeRange is built from
 * getWeeklyRanges, and the one-argument indexOfClosestZone uses the display names from the last
 * two methods.
 */
package com.pelrelio.myutil;

import android.content.Context;
import android.text.format.Time;

import com.pelrelio.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class TimeUtils {
    public static int indexOfClosestZone(String [] timesZones){
        // Uses the daylight-time display name only while the current DST offset is positive, so
        // the comparison matches the offset in effect now.
        String suitTimeZone = Calendar.getInstance().get(Calendar.DST_OFFSET) > 0 ?
                getTimeZoneDisplayNameDst() : getTimeZoneDisplayName();
        return indexOfClosestZone(timesZones,suitTimeZone);
    }

    public static int indexOfClosestZone(String [] timesZones,String compareTimeZone){
        int closestIndex = -1;
        // Only entries within 99 minutes of the target count. If none qualify, or the array is
        // empty or null, the result is -1.
        int minStep = 100;
        if(timesZones == null || timesZones.length == 0){
            return closestIndex;
        }
        int len = timesZones.length;
        for(int i = 0;i < len;i++){
            // The strict < keeps the first of equally close entries. Example: target GMT+08:00
            // against {GMT+09:00, GMT+08:00} picks index 1, because distance 0 beats 60.
            if(Math.abs(parseUtcOffsetMinutes(timesZones[i]) - parseUtcOffsetMinutes(compareTimeZone)) < minStep){
                minStep = Math.abs(parseUtcOffsetMinutes(timesZones[i]) - parseUtcOffsetMinutes(compareTimeZone));
                closestIndex = i;
            }
        }
        return closestIndex;
    }

    /**
     * Expects a string shaped like GMT+08:00: the sign at index 3, hours at 4-5 and minutes at
     * 7-8. GMT-05:30 gives -330. Any sign other than + counts as negative, and a shorter string
     * throws StringIndexOutOfBoundsException.
     */
    private static int parseUtcOffsetMinutes(String utcOffset){
        String symbol = utcOffset.substring(3,4);
        boolean subOrAdd = symbol.equals("+");
        int suffix = subOrAdd ? 1 : -1;
        int hour = Integer.valueOf(utcOffset.substring(4,6));
        int minute = Integer.valueOf(utcOffset.substring(7,9));
        return suffix * (hour * 60 + minute);
    }

    /**
     * String类型时间转为long类型(单位：秒（s）)
     *
     * @param strTime 要转换的String类型的时间，格式为"yyyy-MM-dd HH:mm:ss"
     * @return long类型的时间 (单位：秒（s）)
     * @throws ParseException
     */
    public static long parseDateTimeToSeconds(String strTime) throws ParseException {
        String type = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat sdf = new SimpleDateFormat(type);
        Date d;
        // Parsed in the default time zone, so the same text gives different seconds on devices set
        // to different zones.
        d = sdf.parse(strTime);
        return d.getTime() / 1000;
    }

    /**
     * long类型时间转为String类型
     *
     * @param strTime 要转换的long类型的时间 (单位：毫秒（ms）)
     * @return String类型的时间
     */
    public static String formatDateTime(long strTime) {
        String type = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat sdf = new SimpleDateFormat(type);
        Date d = new Date(strTime);
        return sdf.format(d);
    }

    /**
     * 判断给定时间是否早于今天零点4天以上
     *
     * @param compareTime 要比较的时间，单位(秒s)
     * @return true代表早于今天零点4天以上
     * @throws ParseException
     */
    public static boolean isOlderThanFourDays(long compareTime) throws ParseException {
        Time t = new Time();
        t.setToNow(); // 取得系统时间。
        int month = t.month + 1;// 系统月份会少一个月
        int day = t.monthDay;
        int year = t.year;
        // Rebuilds today's date at 00:00:00 and parses it in the default zone, which gives local
        // midnight in epoch seconds.
        String sTime = month + "/" + day + "/" + year + " 00:00:00";
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        long nowTime = sdf.parse(sTime).getTime() / 1000;

       // The test is strictly more than 345600 s. A time exactly four days before midnight returns
       // false; one second earlier returns true.
       return (nowTime - compareTime) > 4 * 24 * 60 * 60;
    }

    /**
     * 判断给定时间是否早于今天零点days天以上
     *
     * @param compareTime 要比较的时间，单位(秒s)
     * @param days 天数
     * @return true代表早于今天零点days天以上
     * @throws ParseException
     */
    public static boolean isOlderThanDays(long compareTime,int days) throws ParseException {
        Time t = new Time();
        t.setToNow(); // 取得系统时间。
        int month = t.month + 1;// 系统月份会少一个月
        int day = t.monthDay;
        int year = t.year;

        String sTime = month + "/" + day + "/" + year + " 00:00:00";
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        long nowTime = sdf.parse(sTime).getTime() / 1000;

        // Same rule with days in place of 4. With days = 1, only times before yesterday's midnight
        // count as older.
        return (nowTime - compareTime) > days * 24 * 60 * 60;
    }


    /**
     * Names some callers use: isOverFiveDays = isOlderThanFourDays (today and the four days
     * before count as five), isOverDays = isOlderThanDays.
     */
    public static boolean isOverFiveDays(long compareTime) throws ParseException {
        return isOlderThanFourDays(compareTime);
    }

    public static boolean isOverDays(long compareTime, int days) throws ParseException {
        return isOlderThanDays(compareTime, days);
    }

    /**
     * The span the alarm list covers, as getWeeklyRanges gives it: from the start of its oldest
     * range (13 days back) to the end of today, in seconds.
     */
    public static long[] getAlarmTimeRange() throws ParseException {
        long[][] ranges = getWeeklyRanges();
        return new long[]{ranges[0][ranges[0].length - 1], ranges[1][0]};
    }

    /**
     * 得到今天的时间段
     * @return Array 包含两个时间类型是秒（s）
     * @throws ParseException
     */
    public static long[] getTodayBounds() throws ParseException{
        long[] bounds = new long[2];
        Time t = new Time();
        t.setToNow(); // 取得系统时间。
        int month = t.month + 1;// 系统月份会少一个月
        int day = t.monthDay;
        int year = t.year;
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        String startTime = month + "/" + day + "/" + year + " 00:00:00";
        String endTime = month + "/" + day + "/" + year + " 23:59:59";
        Calendar cal = Calendar.getInstance();
        // The offset is taken at the current moment. Adding it turns local midnight into the epoch
        // second of 00:00:00 UTC on today's date; at UTC+8 it moves the start forward by 28800 s.
        int offset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
        long fistSeconds = (sdf.parse(startTime).getTime() + offset) / 1000L;
        long lastSeconds = (sdf.parse(endTime).getTime()+ offset) / 1000L;
        bounds[0] = fistSeconds;
        bounds[1] = lastSeconds;
        return bounds;
    }

    /**
     * 获取今天及之前六天的日期字符串(增加"Other"选项)
     */
    public static String[] getRecentDateStrings(Context context){
        // Seven dated labels (today, then six days back) plus a final localized "other" label,
        // eight in all.
        String[] dates = new String[8];
        Time t = new Time();
        t.setToNow(); // 取得系统时间。
        int month = -1;
        int day = -1;
        int year = -1;
        month = t.month + 1;// 系统月份会少一个月
        day = t.monthDay;
        year = t.year;
        for(int i = 0; i < dates.length; ++i){
            if(i == dates.length - 1){
                dates[i] = context.getResources().getString(R.string.alarm_data_other);
            }else {
                if(i == 0){
                    dates[i] = year + "-" + (month <= 9 ? "0" + month : String.valueOf(month))
                            +  "-" + (day <= 9 ? "0" + day : String.valueOf(day));
                }else {
                    // When day is 1, stepping back sets day to the length of the previous month.
                    // That is 31 after months 2, 4, 6, 8, 9, 11 and 1 (month 1 also rolls back the
                    // year), and 30 after months 5, 7, 10 and 12.
                    if (month == 2 || month == 4 || month == 6 || month == 8 || month == 9 || month == 11 || month == 1) {
                        if (day != 1) {
                            day -= 1;
                        } else {
                            if (month == 1) {
                                day = 31;
                                month = 12;
                                year -= 1;
                            } else {
                                day = 31;
                                month -= 1;
                            }
                        }
                    } else if (month == 5 || month == 7 || month == 10 || month == 12) {
                        if (day != 1) {
                            day -= 1;
                        } else {
                            day = 30;
                            month -= 1;
                        }
                    } else if (month == 3) {
                        if (day != 1) {
                            day -= 1;
                        } else {
                            // The February length follows the Gregorian leap rule: years divisible
                            // by 4 but not by 100, or divisible by 400, get 29 days.
                            if (year % 4 == 0 && year % 100 != 0 || year % 400 == 0) {
                                day = 29;
                            } else {
                                day = 28;
                            }
                            month -= 1;
                        }
                    }
                    // Zero-padded to yyyy-MM-dd, the same format as entry 0.
                    dates[i] = year + "-" + (month <= 9 ? "0" + month : String.valueOf(month))
                            +  "-" + (day <= 9 ? "0" + day : String.valueOf(day));
                }
            }
        }
        return dates;
    }

    /**
     * 转为long类型(单位：秒（s）)
     * @param strTime 要转换的String类型的时间，格式为"yyyyMMdd HH:mm:ss"
     * @return long类型的时间, 单位：秒（s）
     * @throws ParseException
     */
    public static long parseCompactDateTime(String strTime) throws ParseException {
        String type = "yyyyMMdd HH:mm:ss";
        SimpleDateFormat sdf = new SimpleDateFormat(type);
        // Pattern yyyyMMdd HH:mm:ss, parsed in the default time zone. It throws ParseException
        // when the text does not match.
        Date d = sdf.parse(strTime);
        return d.getTime() / 1000;
    }

    /**
     * 类型时间转为String类型
     *
     * @param strTime 要转换的long类型的时间 (单位：毫秒（ms）)
     * @return String类型的时间
     */
    public static String formatDate(long strTime) {
        String type = "yyyy-MM-dd";
        SimpleDateFormat sdf = new SimpleDateFormat(type);
        // Formats milliseconds in the default time zone. Values in seconds from the methods above
        // must be multiplied by 1000 first.
        Date d = new Date(strTime);
        return sdf.format(d);
    }

    /**
     * 获取YYYYMMDD 日期格式
     * @param strTime 日期的毫秒数
     */
    public static String formatDateCompact(long strTime) {
        String type = "yyyyMMdd";
        SimpleDateFormat sdf = new SimpleDateFormat(type);
        // Same as formatDate, without separators.
        Date d = new Date(strTime);
        return sdf.format(d);
    }

    /**
     * long时间转为String类型(为天)
     *
     * @param strTime 要转换的long类型的时间 (单位：毫秒（ms）)
     * @return String类型的时间，时，分，秒
     */
    public static String formatTimeOfDay(long strTime) {
        String type = "HH:mm:ss";
        SimpleDateFormat sdf = new SimpleDateFormat(type);
        Date d = new Date(strTime);
        // Only the time of day in the default zone; the date part is dropped.
        return sdf.format(d);
    }

    /**
     * @return 2行8列的时间区域(单位：秒)：第一行为起始时间，第二行为结束时间；
     * 前七列为今天及之前六天，最后一列为再往前的七天
     * @throws ParseException
     */
    public static long[][] getWeeklyRanges() throws ParseException {
        long[][] weeklyBounds = new long[2][8];
        Time t = new Time();
        t.setToNow(); // 取得系统时间。
        int month = t.month + 1;// 系统月份会少一个月
        int day = t.monthDay;
        int year = t.year;
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        String startTime = month + "/" + day + "/" + year + " 00:00:00";
        String endTime = month + "/" + day + "/" + year + " 23:59:59";
        Calendar cal = Calendar.getInstance();
        int offset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
        // Same UTC-shifted bounds as in getTodayBounds.
        long fistSeconds = (sdf.parse(startTime).getTime() + offset) / 1000L;
        long lastSeconds = (sdf.parse(endTime).getTime()+ offset) / 1000L;
        for(int i = 0; i < weeklyBounds.length; ++i){
            for(int j = 0; j < weeklyBounds[i].length; ++j){
                if(i == 0){
                    if(j == 0){
                        weeklyBounds[i][j] = fistSeconds;
                    }else if(j == weeklyBounds[i].length - 1){
                        // Column 7 steps back a further seven days from column 6, so its start is
                        // 13 days before today's start.
                        weeklyBounds[i][j] = fistSeconds -= 7 * 24 * 60 * 60;
                    }else {
                        // Columns 1 to 6 each step back one day from the previous start, and every
                        // day is taken as 86400 s.
                        weeklyBounds[i][j] = fistSeconds -= 24 * 60 * 60;
                    }
                }
                if(i == 1){
                    if(j == 0){
                        weeklyBounds[i][j] = lastSeconds;
                    }else if(j == weeklyBounds[i].length - 1){
                        // Column 7 ends one day before column 6's end, which is the end of the day
                        // 7 days back. So it covers the seven days before the first seven columns.
                        weeklyBounds[i][j] = lastSeconds - 24 * 60 * 60;
                    }else {
                        weeklyBounds[i][j] =  lastSeconds -= 24 * 60 * 60;
                    }
                }
            }
        }
        return weeklyBounds;
    }

    public static String getTimeZoneDisplayName(){
        // Short name of the default zone in standard time. indexOfClosestZone passes it to
        // parseUtcOffsetMinutes.
        return TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT);
    }

    public static String getTimeZoneDisplayNameDst(){
        // The daylight-time counterpart, picked by indexOfClosestZone while DST is in effect.
        return TimeZone.getDefault().getDisplayName(true, TimeZone.SHORT);
    }
}
