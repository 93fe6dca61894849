/*
 * Static string checks and file-name helpers. Most are one-line regex or null checks. getNamePart
 * builds on split, and toDisplayText masks account names.
 */
package com.nordaren.utils;

import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * String checks for names, accounts and passwords, and small file-name helpers.
 */
public class FileNameUtils {

    public static List<String> split(String str, char separator) {
        List<String> parts = new ArrayList<>();
        if (str == null) {
            return parts;
        }
        int start = 0;
        // The loop runs one step past the end so the last part is added; empty parts are kept, so
        // "a__b" gives "a", "", "b", "" gives one empty part and null gives an empty list.
        for (int i = 0; i <= str.length(); i++) {
            if (i == str.length() || str.charAt(i) == separator) {
                parts.add(str.substring(start, i));
                start = i + 1;
            }
        }
        return parts;
    }

    public static boolean isEmpty(String str) {
        return TextUtils.isEmpty(str);
    }

    public static boolean isNotEmpty(String str) {
        return !TextUtils.isEmpty(str);
    }

    /**
     * Not null and not blank.
     */
    public static boolean isValid(String str) {
        return str != null && str.trim().length() > 0;
    }

    public static boolean isValidName(String name) {
        return isValid(name);
    }

    public static boolean isValidText(String text) {
        return isValid(text);
    }

    /**
     * 8 to 18 letters or digits.
     */
    public static boolean isValidPassword(String psw) {
        // matches tests the whole string, so a space or symbol anywhere fails.
        return psw != null && psw.matches("[A-Za-z0-9]{8,18}");
    }

    public static boolean isEqual(String a, String b) {
        return TextUtils.equals(a, b);
    }

    public static boolean isPhoneNumber(String str) {
        // Digits only, so a leading '+' fails.
        return str != null && str.matches("\\d{5,15}");
    }

    public static boolean isEmail(String str) {
        // The domain needs at least one dot, so "a@host" fails.
        return str != null && str.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
    }

    public static boolean isVerifyCode(String str) {
        return str != null && str.matches("\\d{6}");
    }

    public static boolean exists(String path) {
        return path != null && new File(path).exists();
    }

    public static boolean fileExists(String path) {
        return exists(path);
    }

    /**
     * type is the file suffix, e.g. ".jpg".
     */
    public static boolean isFileType(String path, String type) {
        // The suffix check ignores case, so ".JPG" matches ".jpg".
        return path != null && type != null && path.toLowerCase().endsWith(type.toLowerCase());
    }

    /**
     * Part index of a name made of '_'-separated parts, without the file extension.
     */
    public static String getNamePart(String name, int index) {
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a name that starts with its only dot whole; for "cam_front_x.mp4", index 1
        // gives "front", and an index past the last part gives "".
        List<String> parts = split(dot > 0 ? name.substring(0, dot) : name, '_');
        return index < parts.size() ? parts.get(index) : "";
    }

    public static String trimTail(String str, int count) {
        // Drops the last count characters, and returns "" when nothing would remain: "abc" with 3
        // gives "".
        return str.length() > count ? str.substring(0, str.length() - count) : "";
    }

    public static String removeChars(String str, String chars) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < str.length(); i++) {
            // Removes every occurrence of any character listed in chars.
            if (chars.indexOf(str.charAt(i)) < 0) {
                sb.append(str.charAt(i));
            }
        }
        return sb.toString();
    }

    /**
     * Masks the middle of an account name for display: "13812345678" gives "138****5678",
     * "abcdef@mail.com" gives "ab***@mail.com".
     */
    public static String toDisplayText(String name) {
        if (name == null) {
            return "";
        }
        int at = name.indexOf('@');
        if (at > 0) {
            return name.substring(0, Math.min(2, at)) + "***" + name.substring(at);
        }
        // Names of seven or fewer characters are shown unmasked.
        return name.length() > 7 ? name.substring(0, 3) + "****" + name.substring(name.length() - 4) : name;
    }

    public static String formatName(String name) {
        return toDisplayText(name);
    }
}
