/*
 * Reduces the default locale to two codes: language zh becomes cn and every other language becomes
 * en, whatever the country.
 */
package com.pelrelio.myutil;

import java.util.Locale;

public class LocaleUtils {
    /**
     * 获取本地语言码。
     * @return 中文时为"cn"，否则为"en"
     */
    public static String getLanguageCode(){
        return Locale.getDefault().getLanguage().equals("zh") ? "cn" : "en";
    }
}
