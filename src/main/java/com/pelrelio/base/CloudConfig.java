/*
 * Holds static app configuration. It picks the app download link for a ship name and a country
 * code, loads the localized cloud manual text from assets, and answers feature switches.
 * getAppDownloadUrl prefers a link saved in the "SHAREDPERENCES_NAME" preferences and falls back
 * to a fixed store link when the saved value is empty. getDownloadUrl is the same lookup with the
 * default ship name. Every flag method returns true with no condition.
 */
package com.pelrelio.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.text.TextUtils;

import com.pelrelio.myutil.PrivacyTextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class CloudConfig {
    public static String getAppDownloadUrl(Context context, String actcty, String shipName) {
        SharedPreferences sp = context.getSharedPreferences("SHAREDPERENCES_NAME", 0);
        // A null or empty ship name becomes "pelrelio"; this is how getDownloadUrl reaches the
        // first branch.
        if (TextUtils.isEmpty(shipName)) {
            shipName = "pelrelio";
        }
        if (shipName.equals("pelrelio")) {
            // The country is compared with "CN" exactly, so lowercase "cn" takes the non-CN path
            // and a null country throws NullPointerException. For example, ship "pelrelio",
            // country "US" and no saved "com_pelrelio_key_en" value return the fixed store page
            // link.
            if (actcty.equals("CN")) {
                String url_cn = sp.getString("com_pelrelio_key_cn", "");
                if (!TextUtils.isEmpty(url_cn)) {
                    return url_cn;
                }
                return "http://a.app.qq.com/o/simple.jsp?pkgname=com.pelrelio";
            }
            String url_en = sp.getString("com_pelrelio_key_en", "");
            if (!TextUtils.isEmpty(url_en)) {
                return url_en;
            }
            return "https://play.google.com/store/apps/details?id=com.pelrelio";
        } else if (shipName.equals("ipc360")) {
            if (actcty.equals("CN")) {
                String url_cn = sp.getString("com_ipc360_key_cn", "");
                if (!TextUtils.isEmpty(url_cn)) {
                    return url_cn;
                }
                return "http://a.app.qq.com/o/simple.jsp?pkgname=com.ipc360";
            }
            String url_cn2 = sp.getString("com_ipc360_key_cn", "");
            if (!TextUtils.isEmpty(url_cn2)) {
                return url_cn2;
            }
            return "http://a.app.qq.com/o/simple.jsp?pkgname=com.ipc360";
        } else {
            // Any other ship name yields an empty string rather than null.
            return "";
        }
    }

    public static String getDownloadUrl(Context context, String actcty) {
        return getAppDownloadUrl(context, actcty, "");
    }

    public static boolean isFlagA() {
        return true;
    }

    public static boolean isZhLocale(Context context) {
        // Only the language part of the locale is compared, so Chinese locales of every region,
        // such as zh_CN and zh_TW, return true.
        String lang = context.getResources().getConfiguration().locale.getLanguage();
        if (lang.equals("zh")) {
            return true;
        }
        return false;
    }

    public static boolean isChineseLocale(Context context) {
        // Same test as isZhLocale.
        String lang = context.getResources().getConfiguration().locale.getLanguage();
        if (lang.equals("zh")) {
            return true;
        }
        return false;
    }

    public static String loadCloudConfig(Context context) {
        String lang = context.getResources().getConfiguration().locale.getLanguage();
        InputStream is = null;
        AssetManager assetManager;
        try {
            assetManager = context.getAssets();
            // Chinese locales read cloudmanul.txt; every other language, Russian included, reads
            // cloudmanul-en.txt.
            if (lang.equals("zh")) {
                is = assetManager.open("cloudmanul.txt");
            } else {
                String locale = lang;
                locale.equals(Locale.JAPAN.getLanguage());
                boolean isRuLanguage = locale.equals("ru");
                if (isRuLanguage) {
                    is = context.getAssets().open("cloudmanul-en.txt");
                } else {
                    is = assetManager.open("cloudmanul-en.txt");
                }
            }
            // The whole asset is read into one buffer sized by available(), decoded as UTF-8, and
            // then passed through PrivacyTextUtils.replacePlaceholders before it is returned.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            return PrivacyTextUtils.replacePlaceholders(context, new String(buffer, "utf-8"));
        } catch (IOException e1) {
            // An IOException, such as a missing asset, is rethrown unchecked, so callers get a
            // RuntimeException instead of a default text.
            throw new RuntimeException(e1);
        }
    }

    public static boolean isFlagF() {
        return true;
    }

    public static boolean isFlagC() {
        return true;
    }

    public static boolean isFlagE() {
        return true;
    }

    public static boolean isFlagB() {
        return true;
    }

    public static boolean isFlagG() {
        return true;
    }

    public static boolean isFlagD() {
        return true;
    }

    // Callers' names for the switches above; like them, always on.
    public static boolean isShowManual() {
        return true;
    }

    public static boolean isGuideEnabled() {
        return true;
    }

    public static boolean isPrivacyMailEnabled() {
        return true;
    }
}
