/*
 * Converts between list positions, repeat codes and display text for repeat schedules. As
 * describeRepeat reads it, a repeat code is a day bit mask: bit 0 is Monday through bit 5
 * Saturday, and bit 6 is Sunday. 128 marks a one-time trigger and 0 means none. toRepeatCode and
 * toRepeatIndex convert between the four preset rows and their codes, and describeRepeat turns any
 * code into one label or a space-separated list of days.
 */
package com.pelrelio.activity.iot;

import android.content.Context;
import android.content.res.Resources;

import com.pelrelio.R;

import java.util.ArrayList;

public class RepeatTypeUtil {


    /**
     * The order is the row order of the list dialog: index i here matches case i of toRepeatCode,
     * and the custom entry comes last.
     */
    private static ArrayList<Integer> repeatTypeLabels = new ArrayList<Integer>(){{
        add(R.string.iot_repeat_type_one_trigger);
        add(R.string.iot_repeat_type_every_day);
        add(R.string.iot_repeat_type_working_day);
        add(R.string.iot_repeat_type_weekend);
        add(R.string.iot_repeat_type_custom);
    }};

    /**
     * Returns the shared static list itself, so a change made by one caller is seen by every later
     * caller.
     */
    public static ArrayList<Integer> getRepeatTypeLabels() {
        return repeatTypeLabels;
    }

    /**
     * Sunday comes first here, while in the repeat code Sunday is bit 6.
     */
    private static ArrayList<Integer> weekdayLabels = new ArrayList<Integer>(){{
        add(R.string.sunday);
        add(R.string.monday);
        add(R.string.tuesday);
        add(R.string.wednesday);
        add(R.string.thursday);
        add(R.string.friday);
        add(R.string.saturday);
    }};
    public static ArrayList<Integer> getWeekdayLabels() {
        return weekdayLabels;
    }


    /**
     * 96 sets bits 5 and 6 (Saturday and Sunday), 127 sets bits 0 to 6 (all days), and 31 sets
     * bits 0 to 4 (Monday to Friday).
     */
    private static final int REPEAT_WEEKEND = 96;
    private static final int REPEAT_EVERY_DAY = 127;
    private static final int REPEAT_WORKING_DAY = 31;

    /**
     * 将弹窗选择的序号转换为重复类型码
     * @param selectIndex 0，1，2，3，4
     * @return 重复类型码，无对应时为0
     */
    public static int toRepeatCode(int selectIndex) {
        // Index 4, the custom row, and any out-of-range index return 0.
        int code = 0;
        switch (selectIndex) {
            case 0:
                code = 128;
                break;
            case 1:
                code = REPEAT_EVERY_DAY;
                break;
            case 2:
                code = REPEAT_WORKING_DAY;
                break;
            case 3:
                code = REPEAT_WEEKEND;
                break;
        }
        return code;
    }

    public static int toRepeatIndex(int repeatCode) {
        // Custom day masks, 0 and other unlisted codes have no preset row and return -1.
        int index = -1;
        switch (repeatCode) {
            case 128:
                index = 0;
                break;
            case REPEAT_EVERY_DAY:
                index = 1;
                break;
            case REPEAT_WORKING_DAY:
                index = 2;
                break;
            case REPEAT_WEEKEND:
                index = 3;
                break;
        }
        return index;
    }


    public static String describeRepeat(Context context, int repeatCode) {
        Resources res = context.getResources();
        String str = "";
        if (repeatCode == 0){
            str = "";
        }else if(repeatCode >= 128) {
            str = res.getString(R.string.iot_repeat_type_one_trigger);
        } else if (repeatCode == REPEAT_EVERY_DAY) {
            str = res.getString(R.string.iot_repeat_type_every_day);
        } else if (repeatCode == REPEAT_WORKING_DAY) {
            str = res.getString(R.string.iot_repeat_type_working_day);
        } else if (repeatCode == REPEAT_WEEKEND) {
            str = res.getString(R.string.iot_repeat_type_weekend);
        } else{
            // Other masks list their days, Sunday first and then Monday to Saturday. For example,
            // 5 sets bits 0 and 2 and gives the Monday and Wednesday labels joined by a space; the
            // trailing space is trimmed.
            StringBuilder builder = new StringBuilder();
            if((repeatCode & (0x01<<6)) > 0)
                builder.append(res.getString(R.string.sunday)).append(" ");
            if((repeatCode & (0x01<<0)) > 0)
                builder.append(res.getString(R.string.monday)).append(" ");
            if((repeatCode & (0x01<<1)) > 0)
                builder.append(res.getString(R.string.tuesday)).append(" ");
            if((repeatCode & (0x01<<2)) > 0)
                builder.append(res.getString(R.string.wednesday)).append(" ");
            if((repeatCode & (0x01<<3)) > 0)
                builder.append(res.getString(R.string.thursday)).append(" ");
            if((repeatCode & (0x01<<4)) > 0)
                builder.append(res.getString(R.string.friday)).append(" ");
            if((repeatCode & (0x01<<5)) > 0)
                builder.append(res.getString(R.string.saturday)).append(" ");

            str = builder.toString().trim();
        }

        return str;
    }
}
