/*
 * Fills placeholders #1#, #2# and #3# in a privacy text from string resources. It then keeps or
 * cuts the span marked off by "//", depending on the privacy mail setting.
 */
package com.pelrelio.myutil;

import android.content.Context;
import android.text.TextUtils;

import com.pelrelio.R;
import com.pelrelio.base.CloudConfig;

public class PrivacyTextUtils {
    public static String replacePlaceholders(Context context, String sourceString){
        if(!TextUtils.isEmpty(sourceString)) {
            sourceString = sourceString.replaceAll("#1#",context.getResources().getString(R.string.privacy_name));
            sourceString = sourceString.replaceAll("#2#",context.getResources().getString(R.string.technical_assistance));
            if (CloudConfig.isPrivacyMailEnabled()) {
                sourceString = sourceString.replaceAll("#3#",context.getResources().getString(R.string.privace_mail));
                // With mail on, only the "//" markers are removed: a//b #3#//c becomes ab, then
                // the mail text, then c.
                sourceString =sourceString.replaceAll("//","");

            } else {
                // 去掉第一个"//"到最后一个"//"之间的内容
                int left = sourceString.indexOf("//");
                int right = sourceString.lastIndexOf("//");
                if (left >= 0 && right >= 0 && right >= left) {
                    // With mail off, everything from the first "//" through the last one is
                    // removed: a//b #3#//c becomes ac. replace drops every copy of that span.
                    sourceString = sourceString.replace(sourceString.substring(left, right + 2), "");
                }
            }
        }
        return sourceString;
    }



    public static String getDayIndexFileName(String indexTime){
        return "puwell_day_"+indexTime+".index";
    }
}
