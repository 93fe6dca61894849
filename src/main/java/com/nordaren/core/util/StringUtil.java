/*
 * Converts user names to and from UTF-8 URL encoding. If encoding or decoding throws, the input
 * comes back unchanged. Also maps the phone's locale language onto the SDK's language constants.
 */
package com.nordaren.core.util;

import android.content.Context;
import android.text.TextUtils;

import com.nordaren.core.model.XmSysDataDef;

import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * User names travel to the servers URL-encoded (UTF-8); names coming back are decoded.
 */
public class StringUtil {

    /**
     * Trims before encoding, so outer spaces never reach the server. Example: " a b " becomes
     * "a+b". A null input throws inside the try, and the catch returns null.
     */
    public static String encode(String str) {
        try {
            return URLEncoder.encode(str.trim(), "UTF-8");
        } catch (Exception e) {
            return str;
        }
    }

    /**
     * A malformed escape such as a lone "%" makes URLDecoder throw, and the text then comes back
     * undecoded.
     */
    public static String decode(String str) {
        try {
            return URLDecoder.decode(str, "UTF-8");
        } catch (Exception e) {
            return str;
        }
    }

    /**
     * normalize, format and parse are aliases of encode, encode and decode respectively.
     */
    public static String normalize(String str) {
        return encode(str);
    }

    public static String format(String str) {
        return encode(str);
    }

    public static String parse(String str) {
        return decode(str);
    }

    public static boolean isNotEmpty(String str) {
        return !TextUtils.isEmpty(str);
    }

    /**
     * The XmLangType of the phone's language; English for languages the SDK does not know.
     */
    public static int getLocaleLang(Context context) {
        // Only the language code is compared and the region is ignored. So zh_TW and zh_CN both
        // map to Locale_CN, and pt_BR maps to Locale_PT.
        String lang = context.getResources().getConfiguration().locale.getLanguage();
        if ("zh".equals(lang)) {
            return XmSysDataDef.XmLangType.Locale_CN;
        } else if ("ja".equals(lang)) {
            return XmSysDataDef.XmLangType.Locale_JP;
        } else if ("pt".equals(lang)) {
            return XmSysDataDef.XmLangType.Locale_PT;
        }
        return XmSysDataDef.XmLangType.Locale_EN;
    }
}
